/*
 * Composes a new feed post made of text with @-mentions, a strip of attached photos, a target wall
 * and an optional Facebook share. As the user types, the text watcher finds the last "@" before
 * the edit, searches for the typed term and fills the suggestion grid. Choosing a suggestion ends
 * in a message to the static handler, which swaps the highlighted term for a FeedSpan. On the post
 * action the spans become "@[type:id]" tokens, the post is stored through AppSettings.source, and
 * toPost uploads it while recording processing, failed or success status. The static fields are
 * shared between the activity and the static handler, so they point at the most recently created
 * instance.
 */
package com.alderia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.AdapterView.OnItemClickListener;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostActivity extends ActionBarActivity {

	/**
	 * Each search request captures this counter's value, so only the response to the latest text
	 * change may replace the suggestions.
	 */
	static int mentionTick = 0;
	/**
	 * Static so the static handler can show, hide and edit these views without an activity
	 * reference.
	 */
	static ExpandableHeightGridView contentFrame;
	static EditText contents;
	static BackgroundColorSpan currentSpan;
	Button changeBtn;
	Button deleteBtn;
	/**
	 * Index of the selected photo-strip item; 0 means nothing is selected, because index 0 is
	 * always the "ADD" tile.
	 */
	int currentDelete;
	ProfileArrayAdapter adapter;
	List<FeedItem> posts;
	ArrayList<FeedItem> findUsers;
	int dpSize = 75;
	TextView postingTo;
	CheckBox postToFB;
	/**
	 * feedObj is the target type code ("1" to "4") sent as feed_obj, and feedObjId is the target
	 * id; a null id means the post goes to the user's own wall.
	 */
	String feedObj;
	String feedObjId;
	ArrayAdapter<String> hArrayAdapter;
	/**
	 * Index 0 always holds the "ADD" placeholder; every later entry is an image file path.
	 */
	List<String> img;
	HListView strip;
	/**
	 * Set by toPost to the path of the last photo that was put into the upload params.
	 */
	static String firstPhoto;
	
	/**
	 * Each lifecycle override below forwards to the matching method on this helper, as the
	 * Facebook SDK expects.
	 */
	private UiLifecycleHelper uiHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_new_post);
		
		feedObj = null;
		feedObjId = null;
		
		atStart = -1;
		
		currentDelete = 0;
		
		
		// callback is a field initializer, so it is already set when onCreate runs and the helper
		// receives a non-null listener.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    
		// Kept in a static field so the static handler and the session callback can build FeedSpan
		// objects and permission requests.
		activity = this;

		contentFrame = (ExpandableHeightGridView)findViewById(R.id.content_frame);
		
		posts = new ArrayList<FeedItem>();
		// The adapter is given the static handler; the handler's default branch expects the chosen
		// FeedItem in Message.obj.
		adapter = new ProfileArrayAdapter(this, getBaseContext(), posts, ProfileFragment.AT_MENTION, AppSettings.account_id, null, handler, false);
		contentFrame.setAdapter(adapter);
		
		changeBtn = (Button)findViewById(R.id.change_btn);
		
		currentDelete = 0;
		deleteBtn = (Button)findViewById(R.id.deleteBtn);
		deleteBtn.setVisibility(View.GONE);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps the "ADD" placeholder at index 0 from ever being removed.
				if(currentDelete != 0){
					img.remove(currentDelete);
					hArrayAdapter.notifyDataSetChanged();
					
					deleteBtn.setVisibility(View.GONE);
					currentDelete = 0;
				}
			}
		});
		
		img = new ArrayList<String>();
		img.add("ADD");
		
		strip = (HListView)this.findViewById(R.id.hscroll);
		hArrayAdapter = new ArrayAdapter<String>(this, R.layout.post_image_item, img){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				// reuse views
				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.post_image_item, null);
				}
				
				Button add = (Button)rowView.findViewById(R.id.add);
				ImageView im = (ImageView)rowView.findViewById(R.id.imageView1);
				
				// Position 0 renders the add button, which opens CameraActivity2 for several
				// photos; the chosen path comes back through onActivityResult under MORE_PHOTOS.
				if(position == 0){
					add.setVisibility(View.VISIBLE);
					im.setVisibility(View.GONE);
					add.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(PostActivity.this, CameraActivity2.class);
							i.putExtra("isMultiple", true);
							startActivityForResult(i, MORE_PHOTOS);	
						}
					});
					
				} else {
					// Any other position holds a file path, which is decoded into a bitmap each
					// time the row is bound.
					Bitmap bitmap = BitmapFactory.decodeFile(getItem(position));
					im.setImageBitmap(bitmap);
					add.setVisibility(View.GONE);
					im.setVisibility(View.VISIBLE);
				}
				
				return rowView;
			}
		};
		strip.setAdapter(hArrayAdapter);
		strip.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Tapping the selected item again clears the selection; tapping any other item
				// selects it.
				if(currentDelete == pos){
					view.setSelected(false);
					currentDelete = 0;
				} else {
					view.setSelected(true);
					currentDelete = (int)id;
				}
				
				// The delete button appears only when a real photo, not the "ADD" tile, is
				// selected.
				if(pos == 0 || currentDelete == 0){
					deleteBtn.setVisibility(View.GONE);
				} else {
					deleteBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	
		findUsers = new ArrayList<FeedItem>();
		
		contents = (EditText)findViewById(R.id.contents);
		contents.addTextChangedListener(new TextWatcher() {
			// hStart and hEnd mark the mention term found in onTextChanged; afterTextChanged
			// highlights that range when highlight is true.
			boolean highlight = false;
			int hStart = 0;
			int hEnd = 0;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mentionTick++;
				// The search runs backwards from the end of the changed region. Example: typing
				// "n" to make "hi @an" gives start 5 and count 1, so the search starts at 6, finds
				// "@" at 3, and the term range is 3 to 6 ("@an").
				if(s.toString().lastIndexOf("@", start+count) !=-1 ){
	                hStart = s.toString().lastIndexOf("@", start+count);
	                hEnd = start+count;
	                highlight = true;
	                
	                CharSequence get = s.subSequence(hStart, hEnd);
	                
	                // A bare "@" (trimmed length 1) starts no search and hides the grid instead.
	                if(get.toString().trim().length() > 1){
		                String term = "";
		                try{
		                	// The "@" is dropped and the rest trimmed and URL-encoded; if encoding
		                	// throws, the term stays empty.
		                	term = URLEncoder.encode(get.toString().substring(1).trim(), "UTF-8");
		                } catch(Exception e){}
		                
		                final int currTick = mentionTick;
		                get.toString().substring(1).trim();
		                
		                // The query asks for object types 1, 2 and 3, with at most 15 results.
		                AppSettings.agetURL(getApplicationContext(), "api/search",
		        				true, true, 
		        				"&obj=1,2,3&term=" + term + "&results=15",
		        				null, new AsyncHttpResponseHandler(){
		        					@Override
		        					public void onFailure(int statusCode,
		        							Header[] headers, byte[] bites,
		        							Throwable error) {

		        					}

		        					@Override
		        					public void onSuccess(int statusCode,
		        							Header[] headers, byte[] bites) {
		        						List<FeedItem> newList = new ArrayList<FeedItem>();
		        						// Stale replies are dropped. Example: quick typing gives
		        						// ticks 7 and 8, so a late reply for tick 7 changes
		        						// nothing.
		        						if(mentionTick == currTick){
			        						String response = new String(bites);
			        						try {
			        							JSONObject jObj = new JSONObject(
			        									response);
			        							
			        							int status_code = jObj.getInt("status_code");
			        							if(status_code == 200){
			        								JSONArray results = jObj.getJSONArray("results");
			        								for(int i = 0; i< results.length(); i++){
			        									FeedItem newObj = new FeedItem();
			        									JSONObject get = results.getJSONObject(i);
			        									
			        									// The obj code picks the nested object: 1 user, 2
			        									// brand, 3 product, 4 hashtag. Its name and image go
			        									// into username and image.
			        									newObj.itemType = get.getInt("obj");
			        									
			        									switch(get.getInt("obj")){
			        										case 1:
			        											JSONObject user = get.getJSONObject("user");
			        											
			        											newObj.username = user.getString("full_name");
			        											newObj.image = user.getString("profile");
			        											
			        											break;
			        										case 2:
			        											JSONObject brand = get.getJSONObject("brand");
			        											
			        											newObj.username = brand.getString("name");
			        											newObj.image = brand.getString("logo_url");
			        											
			        											break;
			        										case 3:
			        											JSONObject product = get.getJSONObject("product");
			        											
			        											newObj.username = product.getString("fullname");
					        									newObj.image = product.getString("image_url");
			        											break;
			        										case 4:
			        											JSONObject tag = get.getJSONObject("hashtag");
			        											
			        											newObj.username = tag.getString("tagword");
					        									newObj.image = tag.getString("image_url");
			        										break;	
			        									}
			        									
			        									// obj_id is stored in userID for every type; the
			        									// handler later passes it to FeedSpan as the
			        									// mentioned id.
			        									newObj.userID = get.getString("obj_id");
			        									
			        									newList.add(newObj);
			        								}
			        							}
			        						
			        						} catch (Exception e) {
			        							// Items parsed before an exception stay in newList,
			        							// so a partly valid reply still shows those results.
			        							e.printStackTrace();
			        						}
			        						
			        						if(newList.size() == 0){
			        							contentFrame.setVisibility(View.GONE);
			        						} else {
			        							contentFrame.setVisibility(View.VISIBLE);
			        						}
			        						
			        						// The list is refilled in place because the adapter
			        						// holds this same posts reference.
			        						posts.removeAll(posts);
			        						posts.addAll(newList);
			        						adapter.notifyDataSetChanged();
		        						}
		        					}
		        					
		        				});
	                } else {
	                	findViewById(R.id.content_frame).setVisibility(View.GONE);
	                }
	                
	            } else {
	                // With no "@" before the edit, highlight is turned off and afterTextChanged
	                // sets no new highlight.
	                hStart = 0;
	                hEnd = 0;
	                highlight = false;
	            }
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(highlight){
					// A single white background span marks the term being completed; the static
					// currentSpan tracks it so the handler can later replace exactly that range.
					Spannable span = s;
					if(currentSpan != null){
						span.removeSpan(currentSpan);
						currentSpan = null;
					}
					currentSpan = new BackgroundColorSpan(Color.argb(255, 255, 255, 255));
					span.setSpan(currentSpan, hStart, hEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				
				// The cast holds because an EditText's default editable is a
				// SpannableStringBuilder.
				SpannableStringBuilder span = (SpannableStringBuilder)s;
				
				// Every background span other than currentSpan is removed, so at most one
				// highlight remains.
				BackgroundColorSpan[] back_spans = span.getSpans(0, span.length(), BackgroundColorSpan.class);
				for(BackgroundColorSpan b : back_spans){
					if(b!=currentSpan){
						span.removeSpan(b);
					}
				}
				
				// A mention whose covered length no longer equals its name has been edited, so its
				// remaining text is deleted. Example: backspacing inside "Ann Lee" (7) leaves a
				// span of 6, and those 6 characters are removed.
				FeedSpan[] fspan= span.getSpans(0, span.length(), FeedSpan.class);
				for(FeedSpan f : fspan){
					int start = span.getSpanStart(f);
					int end = span.getSpanEnd(f);
					
					int length = end-start;
					if(length != f.name.length()){
						span.removeSpan(f);
						span.delete(start, end);
					}
				}
			}
		});

		//post location
		postingTo = (TextView)findViewById(R.id.posting_location);
		// MY_PROFILE, MY_FEED, WORLD and COUNTRY always post to the user's own wall; other types post to the named
		// object's wall when a name is set.
		if(
				MainActivity.feedObjType != ProfileFragment.MY_FEED &&
				MainActivity.feedObjType != ProfileFragment.MY_PROFILE &&
				MainActivity.feedObjType != ProfileFragment.COUNTRY &&
				MainActivity.feedObjType != ProfileFragment.WORLD
			){
			// With no name set, the change button is hidden, feedObj and feedObjId stay null, and
			// the post goes to the user's own wall.
			if(MainActivity.feedObjName == null){
				changeBtn.setVisibility(View.GONE);
			} else {
				postingTo.setText((new StringBuilder(String.valueOf(
						MainActivity.feedObjName))).append(getBaseContext().getResources().getString(R.string.person_s_wall_text)).toString());
				feedObjId = MainActivity.feedObjID;
				
				// Users map to "1", brands to "2" and products to "3". Any other type is treated
				// as a hashtag ("4") and labelled "#name".
				if(MainActivity.feedObjType == ProfileFragment.USER_PROFILE){
					feedObj = "1";
				} else if(MainActivity.feedObjType == ProfileFragment.BRAND_PROFILE){
					feedObj = "2";
				} else if(MainActivity.feedObjType == ProfileFragment.PRODUCT_PROFILE){
					feedObj = "3";
				}else{
					postingTo.setText("#" + MainActivity.feedObjName);
					feedObj = "4";
				} 
				
				changeBtn.setVisibility(View.VISIBLE);
				// The button toggles between the target wall and the user's own wall by clearing
				// or restoring feedObjId only. "X" shows while the target is selected and "O"
				// while the own wall is.
				changeBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(feedObjId == null){
							changeBtn.setText("X");
							postingTo.setText((new StringBuilder(String.valueOf(
									MainActivity.feedObjName))).append(getBaseContext().getResources().getString(R.string.person_s_wall_text)).toString());
							feedObjId = MainActivity.feedObjID;
						} else {
							changeBtn.setText("O");
							postingTo.setText(getBaseContext().getResources().getString(R.string.your_wall_text));
							feedObjId = null;
						}
					}
				});
			}
		} else {
			postingTo.setText(getBaseContext().getResources().getString(R.string.your_wall_text));
			changeBtn.setVisibility(View.GONE);
		}
		
		// An optional "newImage" extra preloads the first photo; a missing extras bundle raises an
		// exception, which the catch swallows.
		Bundle bdl = this.getIntent().getExtras();
		String getImg = null;
		try{
			getImg = bdl.getString("newImage");
		} catch(Exception e){}
		if(getImg != null){
			img.add(getImg);
			hArrayAdapter.notifyDataSetChanged();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		getSupportActionBar().setTitle(getBaseContext().getResources().getString(R.string.new_post_text));
		
		// Tapping anywhere in the scroll area focuses the text field and asks for the soft
		// keyboard.
		ScrollView activate = (ScrollView)findViewById(R.id.activate);
		activate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(contents.requestFocus()){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(contents, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
		postToFB = (CheckBox)findViewById(R.id.share_to_fb);
		postToFB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking the box first tries the cached session and otherwise opens one with a
				// login prompt. An open session without publish_actions requests that permission
				// and returns, and callback ticks the box once granted. With no session at all,
				// the box is unticked.
				if(postToFB.isChecked()){
					Session session = Session.openActiveSessionFromCache(getApplicationContext());
					
					if(session == null){
						session = Session.openActiveSession(PostActivity.this.activity, true, callback);
					}
					
					if(session != null){
						if(session.isOpened()){
							List<String> permissions = session.getPermissions();
							
							List<String> PERMISSIONS = Arrays.asList("publish_actions");
							if (!isSubsetOf(PERMISSIONS, permissions)) {
							    Session.NewPermissionsRequest newPermissionsRequest = new Session
							            .NewPermissionsRequest(PostActivity.this.activity, PERMISSIONS);
							    session.requestNewPublishPermissions(newPermissionsRequest);
							    return;
							}
						}
					} else {
						postToFB.setChecked(false);
						Toast.makeText(getBaseContext(), "Not logged into Facebook", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when every element of subset is in superset; an empty subset returns true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.post, menu);
	    return super.onCreateOptionsMenu(menu);

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    	
	        case android.R.id.home:
	        	finish();
	            return true;
	            
	        case R.id.action_post:
	        	// img always holds the "ADD" placeholder at index 0
	        	if(img.size() <= 1 && contents.getText().toString().trim().length() == 0){
					
				}else {
					Toast.makeText(this, getBaseContext().getResources().getString(R.string.posting_text), Toast.LENGTH_LONG).show();
					
					// rawComment keeps the plain text, which becomes the Facebook caption. Each
					// FeedSpan is replaced by a "@[type:id]" token. Example: "hi Ann Lee" with a
					// span of type 1 and id 42 becomes "hi @[1:42]".
					String rawComment = contents.getText().toString();
					SpannableStringBuilder spans = new SpannableStringBuilder(contents.getText());
					FeedSpan[] getSpans = spans.getSpans(0, spans.length(), FeedSpan.class);
					for(FeedSpan f : getSpans){
						// Start and end are read again for each span, because earlier replacements
						// shift the later span positions.
						int start = spans.getSpanStart(f);
						int end = spans.getSpanEnd(f);
						spans.replace(start, end, "@[" + f.type + ":" + f.userId + "]");
					}
					String getComment = spans.toString();
					
					String listPhotos = "";
					// The paths are joined with a trailing ";" and the placeholder is skipped.
					// Example: two photos give "a.jpg;b.jpg;".
					for(String s : img){
						if(!s.equals("ADD")){
							Log.v("Test", "A: " + s);
							listPhotos+= s + ";";
						}
					}
					// The post is saved locally, then read back as a FeedItem for upload. toPost
					// is static and its callbacks do not use this activity, so the upload goes on
					// after finish().
					int postId = (int)AppSettings.source.newPost(listPhotos, getComment, rawComment, feedObjId, feedObj, postToFB.isChecked());
					FeedItem feed = AppSettings.source.getPost(postId + "");
					if(feed != null){	
						toPost(this, feed, feed.postToFacebook);
					}
					
					setResult(Activity.RESULT_OK);
					finish();
				}
	            
	            
	            return true;
	    }

	        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Forwarded first so the Facebook helper sees every result, including camera results.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// A MORE_PHOTOS result carries the new path in "uri"; every other request code goes to the
		// active Facebook session.
		if(requestCode == MORE_PHOTOS){
			if(resultCode == RESULT_OK){
				String getImg = null;
				try{
					getImg = data.getExtras().getString("uri");
				} catch(Exception e){}
				if(getImg != null){
					img.add(getImg);
					hArrayAdapter.notifyDataSetChanged();
				}
			}
		} else {
			if (Session.getActiveSession() != null) {
		        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		    }
		}
	}
	
	private static final String POST_ACTION_PATH = "me/vanitytroveandroid:a_photo";
	/**
	 * The request code that tells camera results apart from Facebook login results in
	 * onActivityResult.
	 */
	private static final int MORE_PHOTOS = 9872;
	
	/**
	 * Builds multipart params with photos[0..n-1] from feed.photos, attach_text from feed.content,
	 * and feed_obj_id and feed_obj when a target is set. A missing file is skipped without using
	 * an index, so the indices stay contiguous.
	 */
	public static void toPost(final Context context, final FeedItem feed, final boolean toFacebook){
		RequestParams params = new RequestParams();
		int i = 0;
		for(String s : feed.photos){
			try {
				params.put("photos[" + i + "]", new File(s), "image/jpeg");
				firstPhoto = s;
				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
		} 
		final String content = feed.content;
		final String rawContent = feed.rawContent;
		
		params.put("attach_text", feed.content);
		if(feed.postedToId != null){
			params.put("feed_obj_id", feed.postedToId);
			params.put("feed_obj", feed.postedToType + "");
		}
		// The stored post is keyed by feed.userID; each status update below uses this key.
		final String postId = feed.userID;
		
		AppSettings.apostURL("/api/posts", true, true,
				params, 
				new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					Log.v("UPLOAD","Uploading START!");
					// Status moves from processing to either failed or success.
					AppSettings.source.update(postId, FeedItem.STATUS_PROCESSING, null);
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					if(totalSize>0){
						Message m = new Message();
						m.what = 701;
						// Upload percentage. Example: 512 of 2048 bytes gives 25.
						m.arg1 = (int)((float)bytesWritten/totalSize*100);
					}
				}
				
				@Override
				public void onFinish() {
					Log.v("UPLOAD","Uploading END");
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers, byte[] responseBody,
						Throwable error) {
					Log.v("UPLOAD","Uploading FAILED: " + statusCode);
					AppSettings.source.update(postId, FeedItem.STATUS_FAILED, null);
				}
			
				@Override
				public void onSuccess(int statusCode,
						Header[] headers, byte[] responseBody) {
					Log.v("UPLOAD","Uploading SUCCESS!");
					
					String postTo = null;
					try {
						String response = new String(responseBody);
						// The server's "results" object is saved as a JSON string. If parsing
						// throws, the Facebook share is skipped and postTo stays null, but the
						// status still becomes success.
						postTo = new JSONObject(response).getJSONObject("results").toString();
						
						// Each photo becomes one upload request captioned with rawContent, and all
						// of them go out as a single async batch on the active session; a post
						// with no photos adds no requests.
						if(toFacebook){
							final RequestBatch requestBatch;
							
							requestBatch = new RequestBatch();
							for(String s : feed.photos){
								
								// collect a batch of requests
								Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), BitmapFactory.decodeFile(s), new Request.Callback(){
									        @Override
									        public void onCompleted(Response response) {
									        	Log.v("SUCCESS", "YES: " + response.toString());	
									        }
								});
								Bundle params = request.getParameters();
							    params.putString("name", rawContent);
							    request.setParameters(params);
							    requestBatch.add(request);
							}
							// execute it
							Request.executeBatchAsync(requestBatch);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					AppSettings.source.update(postId, FeedItem.STATUS_SUCCESS, postTo);
				}
				});
	}
	
	/**
	 * Reports activity start and stop to Google Analytics.
	 */
	@Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	  
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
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
	public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
	    uiHelper.onSaveInstanceState(savedState);
	}
	
	static Activity activity;
	/**
	 * When the session is open, this callback requests publish_actions if it is missing and
	 * otherwise ticks the checkbox; in any other state it unticks the box.
	 */
	private com.facebook.Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			Log.v("IZ", "OPENPLZ");
			if (state.isOpened()) {
				Log.v("IZ", "OPENED");
				
				List<String> permissions = session.getPermissions();
				List<String> PERMISSIONS = Arrays.asList("publish_actions");
				if (!isSubsetOf(PERMISSIONS, permissions)) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							activity, PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
				} else {
					postToFB.setChecked(true);
				}
				Log.v("Perms", permissions.toString());
			}
			else {
				Log.v("IZ", "CLOSED: " + exception);
				postToFB.setChecked(false);
			}
		}
	};
	
	int atStart = -1;
	
	public static Handler handler = new Handler() {
	    public void handleMessage(Message inputMessage) {
	    	if(inputMessage.what == 101){
	    		contentFrame.setVisibility(View.GONE);
	    	} else if(inputMessage.what == 102){
	    		contentFrame.setVisibility(View.VISIBLE);
	    	} else {
		    	SpannableStringBuilder s = new SpannableStringBuilder(contents.getText());
		    	int start = s.getSpanStart(currentSpan);
		    	int end = s.getSpanEnd(currentSpan);
		    	s.removeSpan(currentSpan);
		    	s.delete(start, end);
		    	
		    	FeedItem item = (FeedItem)inputMessage.obj;
		    	String newName = item.username;
		    	s.insert(start, newName);
		    	s.insert(start+newName.length(), " ");
		    	s.setSpan(new FeedSpan(activity, item.itemType, item.userID, item.username),
		    			start, start+newName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
		    	contents.setText(s);
		    	contents.setSelection(start+newName.length()+1);
		    	currentSpan = null;
		    	
		    	contentFrame.setVisibility(View.GONE);
	    	}
	    }
	};
}
