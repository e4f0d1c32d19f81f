/*
 * Binds comment FeedItems to list rows and lets each row reply to, like or open the profile of its
 * author. getView inflates or recycles a row, caches its subviews in a ViewHolder stored as the
 * row's tag, fills them from posts at the row's position and attaches listeners that capture that
 * position. A like flips the item's liked flag and count at once, redraws, then starts
 * LikeClickHandler, which sends that flag to the server and flips it back in onPostExecute unless
 * the reply reports success. Replies write into the shared commentBox, and a profile tap dismisses
 * the dialog before swapping fragments.
 */
package com.alderia.android;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentArrayAdapter extends ArrayAdapter<FeedItem> {

	Context context;


	List<FeedItem> posts;
	EditText commentBox;
	/**
	 * Set to this in the constructor so the anonymous listeners and LikeClickHandler can call
	 * notifyDataSetChanged on the adapter.
	 */
	CommentArrayAdapter adapter;
	FragmentActivity activity;
	Dialog dialog;


	public CommentArrayAdapter(FragmentActivity activity,Context context, List<FeedItem> posts, EditText commentBox,Dialog dialog) {
		super(context, R.layout.comment_list_item, posts);
		this.activity = activity;
		this.context = context;
		this.commentBox = commentBox;
		this.posts = posts;	
		this.dialog = dialog;
		if(this.context == null){
			Log.v("Nav","Context null");
		}
		adapter = this;
		this.posts = posts;	
	}

	/**
	 * Filled once per inflated row and kept as its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder{
		TextView username;
		SmartImageView image;
		ProgressBar progress;
		TextView text;
		TextView footer;
		LinearLayout gallery;
		ImageView[] photo;
		TextView posted;
		LinearLayout liked;
		Button comment;
		LinearLayout buttonBox;
		TextView likeTxt;
		RelativeLayout infoBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) { 
		View rowView = convertView;
		ViewHolder viewHolder;


		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.comment_list_item, null);


			// configure view holder
			viewHolder = new ViewHolder();

			viewHolder.text = (TextView) rowView.findViewById(R.id.content);
			viewHolder.username = (TextView) rowView.findViewById(R.id.name);
			viewHolder.posted = (TextView) rowView.findViewById(R.id.posted);
			viewHolder.image = (SmartImageView) rowView.findViewById(R.id.imageView);
			viewHolder.progress = (ProgressBar) rowView.findViewById(R.id.progressBar1);
			viewHolder.liked = (LinearLayout) rowView.findViewById(R.id.like_btn);
			viewHolder.comment = (Button) rowView.findViewById(R.id.comment_btn);
			viewHolder.buttonBox = (LinearLayout) rowView.findViewById(R.id.button_box);
			viewHolder.likeTxt = (TextView) rowView.findViewById(R.id.like_txt);
			// Set only when the row is created; the movement method stays on the TextView when the
			// row is recycled for another item.
			viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
			viewHolder.infoBox = (RelativeLayout) rowView.findViewById(R.id.info_box);
			rowView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		// A recycled row still shows the previous item's state, so the spinner is hidden and the
		// old avatar cleared before the new URL loads.
		viewHolder.progress.setVisibility(View.GONE);
		viewHolder.image.setImageResource(0);
		viewHolder.image.setImageUrl(posts.get(position).image);
		viewHolder.username.setText(posts.get(position).username);

		// Items without a postID get no like and reply buttons; their listeners are still attached
		// below but stay hidden.
		if(posts.get(position).postID == null){
			viewHolder.buttonBox.setVisibility(View.GONE);
			viewHolder.posted.setText(posts.get(position).updated_when);
		}else{
			viewHolder.buttonBox.setVisibility(View.VISIBLE);
			viewHolder.posted.setText(posts.get(position).updated_when);
			// With 3 likes the label reads " • 3 " followed by the likes_text string.
			viewHolder.likeTxt.setText(" \u2022 "+posts.get(position).likes+" "+getContext().getResources().getString(R.string.likes_text));
		}

		AppSettings.stripUnderlines(viewHolder.text, activity, posts.get(position).content,posts.get(position).rawContent,false);

		viewHolder.comment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// append a mention of the comment's author and open the keyboard
				commentBox.setText(commentBox.getText()+"@[1:"+posts.get(position).userID+"] ");
				// Moving the cursor to the end lets typing continue after the mention, e.g.
				// "@[1:42] " for userID 42.
				commentBox.setSelection(commentBox.length());
				commentBox.requestFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(commentBox, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		viewHolder.liked.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Optimistic update: liked false with 5 likes becomes liked true with 6, shown
				// before the server answers.
				posts.get(position).liked = !posts.get(position).liked;
				if(posts.get(position).liked){
					posts.get(position).likes = posts.get(position).likes + 1;
				}else{
					posts.get(position).likes = posts.get(position).likes - 1;
				}
				adapter.notifyDataSetChanged();
				// The task reads posts at this position in the background, so it sends the flag as
				// just flipped.
				new LikeClickHandler(position).execute();

			}
		});



		// Runs on every bind because a recycled row may still show the previous item's like state.
		setLikeButton(viewHolder.liked,posts.get(position).liked);
		viewHolder.infoBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed first, then ProfileFragment replaces content_frame and
				// the step is put on the back stack so Back returns here.
				dialog.dismiss();
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment fragment = new ProfileFragment().create(context.getResources().getString(R.string.loading_text), posts.get(position).userID, ProfileFragment.USER_PROFILE,false);
				fragment.setRetainInstance(true);
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();


			}	
		});

		return rowView;
	}

	private void setLikeButton(LinearLayout liked,boolean toggle){
		if(toggle){
			((TextView)liked.findViewById(R.id.like_btn_txt)).setText(getContext().getResources().getString(R.string.liked_text));
			((ImageView)liked.findViewById(R.id.like_img)).setImageResource(R.drawable.ic_check_pink);
		}else{
			((TextView)liked.findViewById(R.id.like_btn_txt)).setText(getContext().getResources().getString(R.string.like_text));
			((ImageView)liked.findViewById(R.id.like_img)).setImageResource(R.drawable.ic_heart_pink);
		}
	}

	private class LikeClickHandler extends AsyncTask<Void, Void, Void> {

		int position;
		boolean success = false;
		String response = "";
		public LikeClickHandler(int position){
			this.position = position;
		}
		@Override
		protected Void doInBackground(Void... voids) {

			List<NameValuePair> attr = new ArrayList<NameValuePair>();
			// Status "1" asks for a like and "0" for an unlike, matching the flag after the toggle
			// in the click listener.
			if(posts.get(position).liked){
				attr.add(new BasicNameValuePair("status", "1"));
			}else{
				attr.add(new BasicNameValuePair("status", "0"));
			}

			response = AppSettings.postURL("api/posts/"+posts.get(position).postID+"/comments/"+posts.get(position).commentID+"/like",attr,true,true);

			Log.v("LIKE",response);

			// success stays true only when the body parses as JSON with status_code 200; a missing
			// key or non-JSON reply throws and counts as failure.
			try{
				JSONObject json = new JSONObject(response);
				if (json.getInt("status_code") == 200) {
					success = true;
				}


			}catch(Exception e){
				success = false;
			}
			return null;
		}

		protected void onPostExecute(Void voids) {
			// undo the optimistic like toggle when the request failed
			if(!success){
				// Applies the same toggle again, so liked true with 6 likes goes back to false
				// with 5.
				posts.get(position).liked = !posts.get(position).liked;
				if(posts.get(position).liked){
					posts.get(position).likes = posts.get(position).likes + 1;
				}else{
					posts.get(position).likes = posts.get(position).likes - 1;
				}

			}

			// Called on both outcomes so the row shows either the confirmed or the restored state.
			adapter.notifyDataSetChanged();

			super.onPostExecute(voids);
		}

	}


}
