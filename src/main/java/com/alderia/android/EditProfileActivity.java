/*
 * Edits the signed-in user's profile text fields and photo and tells the caller whether anything
 * was saved. onCreate reads the current values from intent extras, shows most as hints so the
 * fields start empty, and keeps a live counter for the description. The photo button starts
 * CameraActivity2 for request 1024; onActivityResult uploads the returned file and drives a
 * progress bar from the upload callbacks. The update menu action posts only the fields that differ
 * from the stored values and, on success, moves the new values into those fields and hints.
 * profileUpdated, set by either successful save, decides whether Up or Back returns RESULT_OK.
 */
package com.alderia.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditProfileActivity extends ActionBarActivity{

	LinearLayout changePhoto;
	ProgressBar progress;
	String picture;
	SmartImageView profileImage;
	EditText descTxt;
	TextView descCount;
	EditText displayNameTxt;
	EditText firstNameTxt;
	EditText lastNameTxt;
	EditText mobileNoTxt;
	EditText emailTxt;
	Spinner countrySpinner;
	String slug;

	/**
	 * Last saved values; onOptionsItemSelected compares edits against them and replaces them after
	 * a successful update.
	 */
	String displayName;
	String firstName;
	String lastName;
	String mobileNo;
	String country;
	String email;
	String desc;

	ProgressDialog pd;

	/**
	 * Set after a successful photo upload or field update and read on exit to choose the result
	 * code.
	 */
	boolean profileUpdated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_edit_profile);
		setTitle(getResources().getString(R.string.profile_edit_text));



		// getExtras() returns null when the intent carries no extras, so the caller must pass a
		// bundle or these reads throw.
		picture = this.getIntent().getExtras().getString("picture");
		slug = this.getIntent().getExtras().getString("slug");
		desc = this.getIntent().getExtras().getString("desc");
		displayName = this.getIntent().getExtras().getString("slug");
		firstName = this.getIntent().getExtras().getString("firstName");
		lastName = this.getIntent().getExtras().getString("lastName");
		mobileNo = this.getIntent().getExtras().getString("mobileNo");
		country = this.getIntent().getExtras().getString("country");
		email = this.getIntent().getExtras().getString("email");


		profileImage = (SmartImageView) findViewById(R.id.profile_image);
		changePhoto = (LinearLayout) findViewById(R.id.change_photo_btn);
		progress = (ProgressBar) findViewById(R.id.progress);

		descTxt = (EditText) findViewById(R.id.profile_info);
		descCount = (TextView) findViewById(R.id.profile_info_count);
		descTxt.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {
				// The limit is only shown, not enforced: 165 characters shows "165/160" in red and
				// can still be sent.
				descCount.setText(descTxt.getText().toString().length()+"/160");
				if(descTxt.getText().toString().length() > 160){
					descCount.setTextColor(getResources().getColor(R.color.red));
				}else{
					descCount.setTextColor(getResources().getColor(R.color.ccc));
				}
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void  onTextChanged (CharSequence s, int start, int before, int count){}
		}); 


		displayNameTxt = (EditText) findViewById(R.id.username);
		firstNameTxt = (EditText) findViewById(R.id.first_name);
		lastNameTxt = (EditText) findViewById(R.id.last_name);
		mobileNoTxt = (EditText) findViewById(R.id.mobile_no);
		emailTxt = (EditText) findViewById(R.id.email);
		countrySpinner = (Spinner) findViewById(R.id.country);




		descTxt.setText(desc);
		descCount.setText(descTxt.getText().toString().length()+"/160");

		// Hints instead of text keep these fields empty, so an empty field means "no change" to
		// the update action.
		displayNameTxt.setHint(displayName);
		firstNameTxt.setHint(firstName);
		lastNameTxt.setHint(lastName);
		mobileNoTxt.setHint(mobileNo);
		emailTxt.setText(email);

		profileImage.setImageUrl(picture,R.drawable.ic_loading);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);



		changePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					Intent changePhoto = new Intent(EditProfileActivity.this, CameraActivity2.class);
					changePhoto.putExtra("isMultiple", true);
					// 1024 is the request code that onActivityResult checks before handling the
					// result.
					startActivityForResult(changePhoto, 1024);
			}
		});

		changePhoto.setEnabled(true);
		progress.setVisibility(View.GONE);

	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1024){
			if(resultCode == RESULT_OK){
				try{
					// A missing extras bundle or file path lands in the catch below and only shows
					// the failure toast.
					String file = data.getExtras().getString("uri");
					// The picked image is shown before the upload ends; a refused upload and
					// onFailure put the old picture URL back.
					profileImage.setImageDrawable(BitmapDrawable.createFromPath(file));
					RequestParams params = new RequestParams();
					params.put("picture",new File(file),"image/jpeg");

					progress.setVisibility(View.VISIBLE);
					AppSettings.apostURL("api/accounts/"+AppSettings.account_id+"?client_secret=YOUR_CLIENT_SECRET&access_token="+AppSettings.access_token, true, true, params,
							new AsyncHttpResponseHandler() {


						@Override
						public void onStart(){
							progress.setVisibility(View.VISIBLE);
							progress.setIndeterminate(true);
							// The button stays disabled until onFinish, so a second upload cannot
							// start while one is running.
							changePhoto.setEnabled(false);
							((TextView)changePhoto.findViewById(R.id.change_photo_txt)).setText(getResources().getString(R.string.uploading_text));
						}

						@Override
						public void onFinish(){
							progress.setVisibility(View.GONE);
							progress.setIndeterminate(true);
							changePhoto.setEnabled(true);
							((TextView)changePhoto.findViewById(R.id.change_photo_txt)).setText(getResources().getString(R.string.change_photo_text));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The photo counts as saved only when both the HTTP status and the
							// JSON status_code are 200.
							if(statusCode==200){
								String response = new String(responseBody);
								Log.v("REpsonse","A: "+response);
								try{
									JSONObject json = new JSONObject(response);

									int checkStatus = json.getInt("status_code");

									if(checkStatus != 200){
										profileImage.setImageUrl(picture,R.drawable.ic_loading);
										Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_failed_text), Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_success_text), Toast.LENGTH_SHORT).show();
										profileUpdated = true;
									}
								}catch(Exception e){
									Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_failed_text), Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_failed_text), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onProgress(int current, int total) {

							// A total of zero or less means the size is unknown, so the bar cannot
							// show a fraction.
							if(total<=0){
								progress.setIndeterminate(true);
							}else{

								// With 512 of 2048 bytes sent, percent is 25.0 and the bar shows
								// 25; at exactly 100 it turns indeterminate while the server's
								// reply is awaited.
								float percent = (float) current / (float) total * 100;

								if(percent == 100){
									progress.setIndeterminate(true);
								}else{
									progress.setIndeterminate(false);
									progress.setProgress((int) percent);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							profileImage.setImageUrl(picture,R.drawable.ic_loading);
							Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_failed_text), Toast.LENGTH_SHORT).show();
						}
					});
				}catch(Exception e){
					Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.change_photo_failed_text), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {     

		switch (item.getItemId())
		{
		case R.id.action_update:
			RequestParams params = new RequestParams();
			// The three arrays are parallel: index i pairs the trimmed edit, the stored value and
			// the request parameter name.
			String[] getField = {descTxt.getText().toString().trim(),firstNameTxt.getText().toString().trim(),lastNameTxt.getText().toString().trim(),displayNameTxt.getText().toString().trim(),mobileNoTxt.getText().toString().trim()};
			String[] checkField = {desc,firstName,lastName,displayName,mobileNo};
			String[] toField = {"profile_status","first_name","last_name","username","contact1"};
			boolean doYouHas = false;

			// send only changed fields; only the profile status may be sent empty
			for(int i = 0;i<getField.length;i++){
				if(getField[i].length()<=0&&!toField[i].equals("profile_status")){

				}else{
					// Trimmed text equal to the stored value is not sent; a null stored value
					// never equals the text, so any non-empty entry is sent.
					if(!getField[i].equals(checkField[i])){
						params.add(toField[i],getField[i]);
						doYouHas = true;
					}
				}
			}

			// Nothing is posted when no field changed; returning true still marks the menu item as
			// handled.
			if(!doYouHas){
				Toast.makeText(getBaseContext(), getResources().getString(R.string.change_profile_no_changes_text), Toast.LENGTH_SHORT).show();
				return true;
			}

			// The indeterminate dialog is dismissed in both onSuccess and onFailure.
			pd = ProgressDialog.show(EditProfileActivity.this, "", getResources().getString(R.string.updating_text), true);
			AppSettings.apostURL("api/accounts/"+AppSettings.account_id, true, true, params,
					new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					boolean success = false;
					String error = "";
					//getting the response
					String response = new String(responseBody);
					Log.v("RESPONSE", "response: "+response);
					//create a json object
					try
					{
						JSONObject json = new JSONObject(response);
						//get the status code
						if (json.getInt("status_code") == 200) {
							success = true;
						}
						else if (!json.isNull("errors")){
							JSONArray getErrors = json.getJSONArray("errors");
							for(int i = 0;i<getErrors.length();i++){
								JSONObject getError = getErrors.getJSONObject(i);
								if(!getError.isNull("profile_status")){
									error = getError.getString("profile_status");
									break;
								}

								if(!getError.isNull("first_name")){
									error = getError.getString("first_name");
									break;
								}

								if(!getError.isNull("last_name")){
									error = getError.getString("last_name");
									break;
								}
								if(!getError.isNull("contact1")){
									error = getError.getString("contact1");
									break;
								}
								if(!getError.isNull("username")){
									error = getError.getString("username");
									break;
								}



							}
						}
					}
					catch(Exception e)
					{
						success = false;
					}

					if(success){

						Toast.makeText(getBaseContext(), getResources().getString(R.string.change_profile_success_text), Toast.LENGTH_LONG).show();
						// Each non-empty field becomes the new stored value and hint and is then
						// cleared, so the next update compares against the saved value and starts
						// from an empty field.
						if(firstNameTxt.getText().toString().trim().length()>0){
							firstName = firstNameTxt.getText().toString().trim();
							firstNameTxt.setHint(firstNameTxt.getText().toString().trim());
							firstNameTxt.setText("");
						}
						if(lastNameTxt.getText().toString().trim().length()>0){
							lastName = lastNameTxt.getText().toString().trim();
							lastNameTxt.setHint(lastNameTxt.getText().toString().trim());
							lastNameTxt.setText("");
						}
						if(displayNameTxt.getText().toString().trim().length()>0){
							displayName = displayNameTxt.getText().toString().trim();
							displayNameTxt.setHint(displayNameTxt.getText().toString().trim());
							displayNameTxt.setText("");
						}
						if(mobileNoTxt.getText().toString().trim().length()>0){
							mobileNo = mobileNoTxt.getText().toString().trim();
							mobileNoTxt.setHint(mobileNoTxt.getText().toString().trim());
							mobileNoTxt.setText("");
						}
						// The description keeps its text, so it is stored even when empty;
						// clearing it counts as a change.
						desc = descTxt.getText().toString().trim();
						profileUpdated = true;

					}else{

						// Falls back to the generic message when the reply held no field error or
						// could not be parsed.
						if(error.length()!=0){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.pre_error_text)+"\n"+error, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getBaseContext(), getResources().getString(R.string.unknown_error_text), Toast.LENGTH_LONG).show();
						}


					}

					if(pd!=null){
						pd.dismiss();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					
					Toast.makeText(getBaseContext(), getResources().getString(R.string.unknown_error_text), Toast.LENGTH_LONG).show();
					
					if(pd!=null){
						pd.dismiss();
					}
				}            

			});
			return true;
		case android.R.id.home:
			// Up navigation leaves the result code unset when nothing was saved, so the caller
			// sees RESULT_CANCELED.
			if(profileUpdated){
				setResult(RESULT_OK);
			}
			finish();
			return true;
		}
		// Unhandled menu items return false so other handlers may process them.
		return false;

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile, menu);
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onBackPressed(){
		// Back gives the same result as the Up button, so the caller learns of a save either way.
		if(profileUpdated){
			setResult(RESULT_OK);
		}
		finish();
	}
}
