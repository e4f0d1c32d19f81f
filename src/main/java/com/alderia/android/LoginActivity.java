/*
 * Runs the sign-in screen, which switches between a welcome view, an email login form and a
 * registration form inside one layout by toggling view visibility. currentEvent and dialogMessage
 * record the active mode, and processStart reads them to show a progress dialog and call
 * loginProcess. loginProcess posts either Facebook or form credentials to a token or accounts
 * endpoint. A successful answer stores the account id and access token, then loadProfile fetches
 * the profile with retries and opens the next activity. Facebook session changes arrive through
 * UiLifecycleHelper, and an unrecognised Facebook id reopens the registration form filled from the
 * Graph user.
 */
package com.alderia.android;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class LoginActivity extends ActionBarActivity {

	/**
	 * Mode codes kept in currentEvent and passed to loginProcess, where they pick the request
	 * parameters, the URL and the response branch. resetLayout sets EVENT_FACEBOOK_LOGIN for the
	 * welcome view, so onKeyDown also reads it as "at the top screen".
	 */
	private static final int EVENT_FACEBOOK_LOGIN = 1;
	private static final int EVENT_LOGIN = 2;
	private static final int EVENT_REGISTER = 3;
	private static final int EVENT_GET_COUNTRY = 4;
	
	/**
	 * Assigned in onCreate. The static dateFormat and several toasts inside response handlers use
	 * it to reach resources and locale settings.
	 */
	private static Context context;
	
	/**
	 * Static so the nested static DatePickerFragment can clear it in onDismiss.
	 */
	private static boolean dob_dialog_open = false;
	private UiLifecycleHelper uiHelper;
	private String facebookToken;
	private String facebookID;
	/**
	 * Set to true only after the server rejects a Facebook id and the registration form is
	 * prefilled. It makes a registration request also send the Facebook token and id;
	 * registerViewListener resets it for a plain sign-up.
	 */
	private boolean facebookRegister = false;
	private GraphUser fbUser;
	
	private ProgressDialog dialog;
	private String dialogMessage;
	
	private EditText usernameBox;
	private EditText passwordBox;
	private EditText passwordAgainBox;
	private EditText firstNameBox;
	private EditText lastNameBox;
	private static TextView birthdateTxt;
	/**
	 * dob_month is 1-based (1 to 12), unlike the 0-based months of Calendar and DatePicker.
	 * dob_day of 0 means no date has been chosen, and the picker then defaults to today.
	 */
	private static int dob_day, dob_month, dob_year;
	private Spinner genderBox;
	private static Spinner countryBox;
	
	private ScrollView loginView;
	private LinearLayout registerView;
	private ImageView logo;
	private LoginButton facebookBtn;
	private Button loginBtn;
	private Button registerBtn;
	
	private View.OnClickListener registerViewListener;
	private View.OnClickListener processListener;
	private View.OnClickListener loginViewListener;
	
	private int currentEvent;
	
	private String locale;
	private List<String> countries;
	private List<String> countriesAlpha;
	/**
	 * Index of the device's country in the server-supplied country list. It is stored as i+1
	 * because a placeholder entry takes position 0, and it stays -1 when nothing matched.
	 */
	private int findLocale = -1;
	private ArrayAdapter<String> countryAdapter;
	
	/**
	 * Guards against a second Facebook token request when the Graph "me" callback runs again for
	 * the same session. Every failure path and a finished profile load set it back to false.
	 */
	private boolean isLogging = false;
	/**
	 * Moves a spinner selection onto this handler's looper. The message's what field carries the
	 * country index, so the location callback never touches the spinner directly.
	 */
	private static Handler handle = new Handler(){
		public void handleMessage(Message inputMessage) {
			countryBox.setSelection(inputMessage.what);
		}
	};
	 
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// uiHelper must receive each lifecycle call forwarded below (resume, pause, result, save,
		// destroy) so the Facebook session is restored and the login dialog's result reaches
		// callback.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		LoginActivity.context = this;
		this.usernameBox = (EditText) this.findViewById(R.id.username);
		this.passwordBox = (EditText) this.findViewById(R.id.password);
		this.passwordAgainBox = (EditText) this.findViewById(R.id.password_again);
		this.firstNameBox = (EditText) this.findViewById(R.id.first_name);
		this.lastNameBox = (EditText) this.findViewById(R.id.last_name);
		
		this.genderBox = (Spinner) this.findViewById(R.id.gender);
		
		this.countryBox = (Spinner) this.findViewById(R.id.country);
		
		// Device region in lower case, for example a GB locale gives "gb". It is looked up in
		// countriesAlpha, and the matching position selects the same entry in the country spinner.
		this.locale = this.getResources().getConfiguration().locale.getCountry().toLowerCase(); 
		
		this.countries = new ArrayList<String>();
		this.countriesAlpha = new ArrayList<String>();
		// Both lists are replaced by resource arrays that must have the same length and order,
		// because a position in one is used as an index into the other (see the country parameter
		// in loginProcess).
		this.countries = Arrays.asList(getResources().getStringArray(R.array.country_array));
		this.countriesAlpha = Arrays.asList(getResources().getStringArray(R.array.countryAlpha_array));
		this.countryAdapter = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_spinner_item, this.countries);
        this.countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.countryBox.setAdapter(this.countryAdapter);
        
        // This local variable shadows the findLocale field; the field is only written by the
        // country-list response.
        int findLocale = this.countriesAlpha.indexOf(this.locale);
        if(findLocale!=-1){
        	this.countryBox.setSelection(findLocale);
        }
		
		LoginActivity.birthdateTxt = (TextView) this.findViewById(R.id.dob);
		// Returning false lets the touch continue to the text view's normal handling after the
		// picker is opened.
		LoginActivity.birthdateTxt.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Touch events arrive repeatedly, both down and up. This flag keeps a second
				// picker from stacking on the first. The picker clears it when it closes.
				if(!dob_dialog_open){
					dob_dialog_open = true;
					showDatePickerDialog(view);
				}
				return false;
			}
       });
		
		//===========================
		// Login/Register Clicking
		//===========================
		this.processListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStart();
			}
		};
		
		// Switches the welcome screen into email login. The login button is rebound to
		// processListener, so its next tap submits the form instead of opening the form again.
		this.loginViewListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//Title 
				getSupportActionBar().setTitle("Login");
				//Content
				loginView.setVisibility(View.VISIBLE);
				registerView.setVisibility(View.GONE);
				logo.setVisibility(View.GONE);
				facebookBtn.setVisibility(View.GONE);
				loginBtn.setVisibility(View.VISIBLE);
				registerBtn.setVisibility(View.GONE);
				//Settings
				loginBtn.setOnClickListener(processListener);
				passwordBox.setImeOptions(EditorInfo.IME_ACTION_GO);
				// Pressing the keyboard's Go key on the password box submits the same way the
				// login button does; other editor actions are not consumed.
				passwordBox.setOnEditorActionListener( new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if(actionId==EditorInfo.IME_ACTION_GO){
							processStart();
							return true;
						}else{
							return false;
						}						
					}
				});
				//Current Event
				currentEvent = LoginActivity.EVENT_LOGIN;
				dialogMessage = getResources().getString(R.string.logging_in_text);
				
				// The support action bar: under the AppCompat theme the framework one is
				// hidden and getActionBar returns null.
				if(Build.VERSION.SDK_INT > 11){
					 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				 }
			}
		};
		
		// Clearing facebookRegister keeps a plain sign-up from sending a Facebook token left over
		// from an earlier attempt.
		this.registerViewListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				facebookRegister = false;
				setRegisterLayout();
			}
		};
		
		//===========================
		// Set Views
		//===========================
		this.logo = (ImageView) this.findViewById(R.id.vt_logo);
		this.facebookBtn = (LoginButton) this.findViewById(R.id.facebook_login_btn);
		this.loginBtn = (Button) this.findViewById(R.id.login_btn);
		this.registerBtn = (Button) this.findViewById(R.id.register_btn);
		this.loginView = (ScrollView) this.findViewById(R.id.login_view);
		this.registerView = (LinearLayout) this.findViewById(R.id.register_view);
		// Email and birthday are requested so that, when the server does not know the Facebook id,
		// the registration form can be filled from the Graph user.
		this.facebookBtn.setReadPermissions(Arrays.asList(
                "email", "basic_info", "user_location", "user_birthday"));
		// Passing true closes and clears any cached Facebook session, so each start shows the
		// welcome view rather than resuming a Facebook login. The welcome state also sets
		// currentEvent and the button listeners.
		this.resetLayout(true);
		
		//Find location
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		    @Override
		    public void gotLocation(Location location){
		    	if(location!=null){
		    		Geocoder geocoder = new Geocoder(getBaseContext());
			        List<Address> addresses = null;
			        try {
			            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
			                    // Get just a single address.
			                    1);
			        } catch (IOException e) {
			        	e.printStackTrace();
			        }
			        if (addresses != null && addresses.size() > 0) {
			        	Address address = addresses.get(0);
			        	String countryCode = address.getCountryCode().toLowerCase();
			        	int findLocale = countriesAlpha.indexOf(countryCode);
			        	if(findLocale!=-1){
			        		handle.sendEmptyMessage(findLocale);
			        	}
			        }
		    	}
		    }
		};
		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(this, locationResult);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Registration is refused silently when no countries are loaded. In Facebook mode only the
	 * dialog is shown here, because the Facebook button performs the login and
	 * onSessionStateChange sends the token request once the session opens.
	 */
	private void processStart(){
		if(this.countries.size()==0 && this.currentEvent==LoginActivity.EVENT_REGISTER){
			return;
		}
		
		this.dialog = ProgressDialog.show(this, "", this.dialogMessage, true);
		
		if(currentEvent!=LoginActivity.EVENT_FACEBOOK_LOGIN){
			startDialogDelayTimer();
			loginProcess(this.currentEvent);
		}
	}
	
	/**
	 * Schedules six checks on the current dialog, at 10 to 50 seconds each appending a longer
	 * waiting text to the base message. At 60 seconds the dialog is dismissed with a failure
	 * toast. Each check does nothing to a dialog that is no longer showing, so an answer that
	 * dismisses the dialog earlier makes the later steps quiet.
	 */
	private void startDialogDelayTimer(){
		timerDelayRemoveDialog(10000, dialog, dialogMessage+"\n"+
				this.getResources().getString(R.string.waiting_text), false);
		timerDelayRemoveDialog(20000, dialog, dialogMessage+"\n"+
				this.getResources().getString(R.string.waiting_long_text), false);
		timerDelayRemoveDialog(30000, dialog, dialogMessage+"\n"+
				this.getResources().getString(R.string.waiting_really_long_text), false);
		timerDelayRemoveDialog(40000, dialog, dialogMessage+"\n"+
				this.getResources().getString(R.string.waiting_really_really_long_text), false);
		timerDelayRemoveDialog(50000, dialog, dialogMessage+"\n"+
				this.getResources().getString(R.string.waiting_too_long_text), false);
		timerDelayRemoveDialog(60000, dialog, "", true);
	}
	
	/**
	 * Keeps loginView visible together with registerView, so the email and password boxes of the
	 * login form also serve registration, as loginProcess reads them for both modes. The register
	 * button is rebound to submit.
	 */
	private void setRegisterLayout(){
		//Title 
		 getSupportActionBar().setTitle(this.getResources().getString(R.string.register_text));
		//Content
		loginView.setVisibility(View.VISIBLE);
		registerView.setVisibility(View.VISIBLE);
		logo.setVisibility(View.GONE);
		facebookBtn.setVisibility(View.GONE);
		loginBtn.setVisibility(View.GONE);
		registerBtn.setVisibility(View.VISIBLE);
		//Settings
		registerBtn.setOnClickListener(processListener);
		//Current Event
		currentEvent = LoginActivity.EVENT_REGISTER;
		dialogMessage = this.getResources().getString(R.string.registering_text);

		if(Build.VERSION.SDK_INT > 11){
		   	 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Returns to the welcome view. Callers pass false when switching to Facebook registration so
	 * the session, and therefore facebookToken, stays valid for the accounts request. Any
	 * exception from closing the session, such as when there is none, is ignored.
	 */
	private void resetLayout(boolean forgetSession){
		if(forgetSession){
			try {
				Session.getActiveSession().closeAndClearTokenInformation();
			} catch (Exception e) {
			}
		}
		
		//Title 
		getSupportActionBar().setTitle(this.getResources().getString(R.string.welcome_vt_text));
		 if(Build.VERSION.SDK_INT > 11){
		    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		 }
		  
		//Content
		logo.setVisibility(View.VISIBLE);
		loginView.setVisibility(View.GONE);
		registerView.setVisibility(View.GONE);
		this.facebookBtn.setVisibility(View.VISIBLE);
		loginBtn.setVisibility(View.VISIBLE);
		registerBtn.setVisibility(View.VISIBLE);
		//Current Event
		currentEvent = LoginActivity.EVENT_FACEBOOK_LOGIN;
		dialogMessage = this.getResources().getString(R.string.fb_logging_in_text);
		//Settings
		loginBtn.setOnClickListener(loginViewListener);
		registerBtn.setOnClickListener(registerViewListener);
		// Puts the Next key back on the password box. The Go listener added by the login view
		// stays attached but only reacts to the Go action.
		passwordBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
	}
	
	/**
	 * Called by the UiLifecycleHelper on every session change. The same opened session can be
	 * reported more than once, so a progress dialog that is still showing is kept.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		// The same open session can be reported more than once. The Graph callback's isLogging
		// check ensures only the first user result starts startDialogDelayTimer and the token
		// request.
		if (state.isOpened()) {
			
			facebookBtn.setText(this.getResources().getString(R.string.logging_in_text));
			if(dialog == null || !dialog.isShowing())
				this.dialog = ProgressDialog.show(this, "", dialogMessage, true);
			final String getFacebookToken = session.getAccessToken();
			
			if(state!=SessionState.CLOSED_LOGIN_FAILED && state!=SessionState.CLOSED){
				Request request = Request.newMeRequest(session,
					    new Request.GraphUserCallback() {
					      @Override
					      public void onCompleted(GraphUser user, Response response) {
					        if (user != null && !isLogging) {
					        	isLogging = true;
					        	facebookToken = getFacebookToken;
					        	facebookID = user.getId();
					        	fbUser = user;
					        	
					        	startDialogDelayTimer();
					        	loginProcess(LoginActivity.EVENT_FACEBOOK_LOGIN);
					        }
					      }
					});
				// Sends the "me" request asynchronously; onCompleted runs later, and a null user
				// leaves the dialog to the delay timer.
				Request.executeBatchAsync(request);
			}else{
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			
		} else if (state.isClosed()) {
			
		} 
	}
	
	/**
	 * Shows the date picker as a fragment tagged "datePicker"; the touch listener on the birth
	 * date text calls it.
	 */
	public void showDatePickerDialog(View v) {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	/**
	 * Static nested fragment with no fields of its own. It reads and writes the activity's static
	 * date fields and the birth date text view, and clears dob_dialog_open when dismissed.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	//Default Date = Today
	    	if (dob_day==0 ) {
	    		final Calendar c = Calendar.getInstance();
		    	dob_year = c.get(Calendar.YEAR);
		    	dob_month = c.get(Calendar.MONTH)+1;
		    	dob_day = c.get(Calendar.DAY_OF_MONTH);
	    	}
	    	// DatePickerDialog expects a 0-based month, so a stored March (3) is passed as 2.
	    	return new DatePickerDialog(getActivity(), this, dob_year, dob_month-1, dob_day);
	    }

	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	// The picker reports 0-based months, so February 15 1990 arrives as (1990, 1, 15) and
	    	// is shown through dateFormat("15/2/1990") and stored as month 2.
	    	month++;
	    	birthdateTxt.setText(dateFormat(day+"/"+month+"/"+year));
	    	dob_year = year;
	    	dob_month = month;
	    	dob_day = day;
	    }

	    @Override
	    public void onDismiss(DialogInterface dialog) {
	    	super.onDismiss(dialog);
	    	// Re-enables opening the picker, whether a date was set or it was cancelled.
	    	dob_dialog_open = false;
	    }
	}
	
	/**
	 * Posts one delayed step on a Handler bound to the calling thread's looper. A non-null message
	 * replaces the dialog text, which needs d to be a ProgressDialog. With dismiss set, a
	 * still-showing dialog is closed with a toast, and in Facebook mode the active session is also
	 * closed and cleared.
	 */
	public void timerDelayRemoveDialog(long time, final Dialog d, final String message, final boolean dismiss){
	    new Handler().postDelayed(new Runnable() {
	      public void run() {            
	        if(d.isShowing()){
	        	if(message!=null){
	        		ProgressDialog pd = (ProgressDialog) d;
	        		pd.setMessage(message);
	        	}
	        	if(dismiss){
		        	d.dismiss();
		        	Toast.makeText(LoginActivity.this, LoginActivity.this.getResources()
		        			.getString(R.string.failed_facebook_connect_text),Toast.LENGTH_LONG).show();
	        	}
	        }
	        
	        if(dismiss && currentEvent==LoginActivity.EVENT_FACEBOOK_LOGIN){
	        	try {
					Session.getActiveSession().closeAndClearTokenInformation();
				} catch (Exception e) { }
	        }
	      }
	    }, time);
	}
	
	
	/**
	 * Builds the form for the given mode. Facebook and password logins go to the token endpoint
	 * with a grant_type, and registration goes to the accounts endpoint. The URL is relative and
	 * handed to AppSettings.apostURL.
	 */
	private void loginProcess(final int event){
		RequestParams p = new RequestParams();
		String url = "api/auth/token";
		
		if(event==LoginActivity.EVENT_FACEBOOK_LOGIN){
			p.add("grant_type", "facebook");
			p.add("facebook_token", this.facebookToken);
			p.add("facebook_id", this.facebookID);
		}else if(event==LoginActivity.EVENT_LOGIN){
			p.add("grant_type", "password");
			p.add("email", usernameBox.getText().toString());
			p.add("password", passwordBox.getText().toString());
		}else if(event==LoginActivity.EVENT_REGISTER){
			if(this.facebookRegister){
				p.add("facebook_token", this.facebookToken);
				p.add("facebook_id", this.facebookID);
			}
			p.add("email", usernameBox.getText().toString());
			p.add("password", passwordBox.getText().toString());
			p.add("retype_password", passwordAgainBox.getText().toString());
			p.add("first_name", firstNameBox.getText().toString());
			p.add("last_name", lastNameBox.getText().toString());
			if(this.genderBox.getSelectedItemPosition()==0){
				p.add("gender", "f");
			}else{
				p.add("gender", "m");
			}
			// Month and day are sent as two digits: month 3 becomes "03" and day 12 stays "12".
			// The year is sent as it stands.
			String checkMonth = (dob_month)+"";
			String checkDay = (dob_day)+"";
			if(checkMonth.length()==1){
				checkMonth = "0"+checkMonth;
			}
			if(checkDay.length()==1){
				checkDay = "0"+checkDay;
			}
			p.add("dob_year", (dob_year)+"");
			p.add("dob_month", checkMonth);
			p.add("dob_day", checkDay);
			
			// Sends the two-letter code at the spinner's position, relying on the two country
			// lists being parallel.
			p.add("country", this.countriesAlpha.get(countryBox.getSelectedItemPosition()));
			
			url = "api/accounts";
		}else{
			p.add("", "");
			url = "api/countries";
		}

		
		if(event!=LoginActivity.EVENT_GET_COUNTRY)
		{
			Log.v("Event","GETTING");
			AppSettings.apostURL(url, true, false, p, new AsyncHttpResponseHandler(){
				// State for this one request. errors collects the message shown for a 400 answer,
				// and error holds one of the codes below to choose the toast after parsing.
				String errors;
				boolean success = false;
				int error = 0;
				
				final int MISSING_PARAMETERS_ERROR = 1;
				final int PLEASE_REGISTER_ERROR = 2;
				final int UNKNOWN_ERROR = 3;
				final int TIMEOUT_ERROR = 4;
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable exception) {
					Toast.makeText(context,getResources().getString(R.string.connection_unstable_text),
							Toast.LENGTH_LONG).show(); 
					if(dialog!=null) dialog.dismiss();
					isLogging = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					Log.v("SUCCESS","SUCCESS");
					try {    
						JSONObject jObj = new JSONObject(new String(response));
						Log.v("Json", "Status Code: "+jObj.get("status_code"));
						// The outcome is read from the status_code field in the JSON body, not
						// from the HTTP status.
						if(jObj.getLong("status_code")==200L){
							if(event==LoginActivity.EVENT_GET_COUNTRY){
								JSONArray countryArray = jObj.getJSONArray("results");
								// The placeholder at index 0 shifts every server country up by
								// one, so the locale match is stored as i+1.
								countries.add("Country");
								countriesAlpha.add("??");
								for(int i=0; i<countryArray.length(); i++){
									JSONObject getCountry = new JSONObject(countryArray.getString(i));
									countries.add(getCountry.getString("country"));
									countriesAlpha.add(getCountry.getString("alpha2"));
									if(getCountry.getString("alpha2").equals(locale)){
										findLocale = i+1;
									}
								}
								success = true;
							}else{
								// The account id and access token go both into AppSettings statics
								// for this run and into the "config" preferences, where commit
								// writes them synchronously before the profile load starts.
								JSONObject results = jObj.getJSONObject("results");
								AppSettings.account_id = results.getString("account_id");
								AppSettings.access_token = results.getString("access_token");
								
								SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("account_id", AppSettings.account_id);
								editor.putString("access_token", AppSettings.access_token);
								editor.commit();
								success = true;
							}
							
						}else if(jObj.getLong("status_code")==400L){
							errors = getResources().getString(R.string.pre_error_text);
							String checkErrors = jObj.getString("errors");
							
							//Register Error
							if(checkErrors.substring(0,1).equals("[")){
								error = MISSING_PARAMETERS_ERROR;
								JSONArray errorArray = jObj.getJSONArray("errors");
								boolean dobError = false;
								// Each entry is an object whose first key names a field. The loop
								// appends the value of the first entry's first key and stops. For
								// example [{"email":"Email taken"}] gives the pre-error text plus
								// a new line and "Email taken".
								for(int i=0; i< errorArray.length(); i++ ){
									JSONObject getError = new JSONObject(errorArray.getString(i));
									if((getError.names().get(0).equals("dob_day") || getError.names().get(0).equals("dob_month")
											|| getError.names().get(0).equals("dob_year")) && dobError){
										continue;
									}
									errors += "\n"+getError.get(getError.names().get(0).toString());
									break;
								}
							//Login Error	
							}else{
								error = MISSING_PARAMETERS_ERROR;
								if(checkErrors.equals("password_invalid") || checkErrors.equals("email_invalid")){
									errors+= getResources().getString(R.string.incorrect_login_text);
								}else if((checkErrors.equals("missing_parameters"))){
									errors+= getResources().getString(R.string.blank_login_text);
								}else if(checkErrors.equals("facebook_id_invalid")){
									errors = "";
									error = PLEASE_REGISTER_ERROR;
								}else{
									errors+= getResources().getString(R.string.unknown_error_text);
								}
							}
						}else{
							error = UNKNOWN_ERROR;
						}
					}catch (JSONException e){
						Log.e("JSON Parser", "Error parsing data "+ e.toString());
						success = false;
						// A body that is not JSON is compared with AppSettings.TIMEOUT_ERROR to
						// tell a timeout apart from any other bad answer.
						if(new String(response).equals(AppSettings.TIMEOUT_ERROR)){
				    		error = TIMEOUT_ERROR;
				    	}else{
				    		error = UNKNOWN_ERROR;
				    	}
					}
					
					if(event==LoginActivity.EVENT_GET_COUNTRY){
						if(success){
							countryAdapter.notifyDataSetChanged();
							if(findLocale!=-1){
								countryBox.setSelection(findLocale);
							}else{
								countryBox.setSelection(0);
							}
						}else if(error==TIMEOUT_ERROR){
							Toast.makeText(getBaseContext(), 
									getResources().getString(R.string.connection_unstable_text),
									Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getBaseContext(), 
									getResources().getString(R.string.unknown_error_text),Toast.LENGTH_LONG).show();
						}
					}else{
						if(success){
							loadProfile(0,event);
						}else if(error==PLEASE_REGISTER_ERROR){
							// resetLayout(false) keeps the Facebook session open so the later
							// registration can send its token. The Graph birthday is split as
							// month/day/year, so "07/04/1985" yields month 7, day 4 and year 1985.
							resetLayout(false);
							setRegisterLayout();
							usernameBox.setText(fbUser.asMap().get("email").toString());
							firstNameBox.setText(fbUser.getFirstName());
							lastNameBox.setText(fbUser.getLastName());
							if(fbUser.asMap().get("gender").toString().equals("male")){
								genderBox.setSelection(1);
							}else{
								genderBox.setSelection(0);
							}
							String[] birthday = fbUser.asMap().get("birthday").toString().split("/");
							dob_year = Integer.parseInt(birthday[2]);
							dob_day = Integer.parseInt(birthday[1]);
							dob_month = Integer.parseInt(birthday[0]);
							birthdateTxt.setText(dateFormat(dob_day+"/"+dob_month+"/"+dob_year));
							
							Toast.makeText(getBaseContext(), getResources().getString(R.string.welcome_vt_text)+"\n"+
									  getResources().getString(R.string.register_account_text),Toast.LENGTH_LONG).show();
							facebookRegister = true;
							
						}else if(error==MISSING_PARAMETERS_ERROR){
							Toast.makeText(getBaseContext(), errors,Toast.LENGTH_LONG).show();
						}else if(error==TIMEOUT_ERROR){
							Toast.makeText(context,getResources().getString(R.string.connection_unstable_text),
									Toast.LENGTH_LONG).show(); 
						}else{
							Toast.makeText(getBaseContext(), 
									getResources().getString(R.string.unknown_error_text),
							Toast.LENGTH_LONG).show();
							if(event==LoginActivity.EVENT_FACEBOOK_LOGIN){
					        	try {
									Session.getActiveSession().closeAndClearTokenInformation();
								} catch (Exception e) { }
					        }
						}
					}
					
					// On any failure the dialog is closed and a new attempt is allowed. On success
					// they stay set until loadProfile finishes or gives up.
					if(!success){
						if(dialog!=null) dialog.dismiss();
						isLogging = false;
					}				
				}
			});
		}
		
	}
	
	
	/**
	 * Fetches the profile after a token is stored. A failed request or an unparsable body calls
	 * retry, which recurses with tries+1 until tries exceeds 3, so starting from 0 at most five
	 * requests are made before an error toast.
	 */
	private void loadProfile(final int tries, final int event) {
		  AppSettings.agetURL(getBaseContext(), "api/me", true, true, "", null, new AsyncHttpResponseHandler(){
				boolean success = false;

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
					retry();
				}

		        @Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		        	try {      
		        		success = true;
		        		JSONObject jObj = new JSONObject(new String(response));
		        		JSONObject result = jObj.getJSONObject("results");
		        		AppSettings.name = result.getString("full_name");
		        		AppSettings.country = result.getJSONObject("country").getString("country");
		        		AppSettings.country2 = result.getJSONObject("country").getString("alpha2");
		        		AppSettings.writeUser(context);
		        		SharedPreferences pref = getSharedPreferences("ad", Context.MODE_PRIVATE);
		        		// Saves is_admin under "ad" as a string, or removes the value when the
		        		// field is JSON null, since putString with null removes the key.
		        		pref.edit().putString("ad", (result.isNull("is_admin") ? null : result.getString("is_admin"))).apply();
		        	}catch (Exception e){
		        		success = false;
		        	}
		        	
		        	if(success){
		        		// A new registration goes to PostRegisterActivity and a login goes to
		        		// MainActivity. finish removes this screen so Back does not return to it.
		        		if(event==LoginActivity.EVENT_REGISTER){
			              	Intent i = new Intent(LoginActivity.this, PostRegisterActivity.class);
				            startActivity(i);
				            finish();
			            }else{
			            	Intent i = new Intent(LoginActivity.this, MainActivity.class);
				            startActivity(i);
				            finish();
			            }
					   	if(dialog!=null) dialog.dismiss();
					   	isLogging = false; 
				    }else{
				    	retry();
				    }
		        }
		        
		        public void retry(){
		        	 if(tries>3){
		        		 Toast.makeText(getBaseContext(),getResources().getString(R.string.unknown_error_text),Toast.LENGTH_SHORT).show();
		        		 if(dialog!=null) dialog.dismiss();
		        		 isLogging = false; 
		        	 }else{
		        		 loadProfile(tries+1,event);
		        	 }
		        }

		    });
		}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The keyboard is hidden first, and any exception, such as no focused view, is ignored. In
        // the login or register form Back returns to the welcome view and is consumed; on the
        // welcome view it gets default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
           try{
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
           }catch(Exception e){}
           
           if(currentEvent!=LoginActivity.EVENT_FACEBOOK_LOGIN){
        	   resetLayout(true);
           }else{
        	   return super.onKeyDown(keyCode,event);
           }

           return true;
        } else {
           return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           try{
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
           }catch(Exception e){}

           // Any menu item, including the Up arrow enabled by the form layouts, returns to the
           // welcome view and closes the Facebook session.
           resetLayout(true);
           return true;
    }
	
    /**
     * Parses a "d/M/yyyy" string and formats it with the device's short date format through the
     * static context. For example, "5/3/2001" is shown as 3/5/2001 under a US format.
     */
    public static String dateFormat(String dateOfBirth) {
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        Date date = null;
        try {
            date = sdf.parse(dateOfBirth);
        } catch (Exception e) {

        }
        return DateFormat.getDateFormat(context).format(date);
    }
  
    
    //============================
    // Google Analytics
    //============================
  	@Override
	  public void onStart() {
	    // Reports the activity's start and stop to Google Analytics through EasyTracker.
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
    
  	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
  		
  		@Override
  		protected Void doInBackground(Void... params) {
  			return null;
  		}
  		
  		@Override
  		protected void onPostExecute(Void result) {
  		}
  	}
}
