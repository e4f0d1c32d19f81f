/*
 * Binds FeedItem rows for many kinds of list, all chosen by one profile type: feed posts, people,
 * brand, product and hashtag lists, search results, notifications, at-mention suggestions and
 * upload status entries. getView inflates one of three layouts for a new row and keeps its views
 * in a ViewHolder. It then fills the row in passes, image first, then click handlers, then text,
 * and branches on the profile type and the item's itemType. Clicks flip state on the shared posts
 * list at once and call notifyDataSetChanged, so getView redraws from the new state;
 * FollowClickHandler or LikeClickHandler then sends the change, and only LikeClickHandler undoes
 * the flip when the server does not confirm. Navigation either replaces content_frame under the
 * back-stack name "next", returns the tapped item as the activity result, or posts it to
 * activeSearchHandler; drawables loaded over the network are stored back on the FeedItem so later
 * binds reuse them.
 */
package com.alderia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageTask.OnCompleteListener;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The ArrayAdapter is built over the same list that the posts field keeps, so an item removed or
 * edited through posts is what the adapter counts and shows after notifyDataSetChanged.
 */
public class ProfileArrayAdapter extends ArrayAdapter<FeedItem> {
	
	View.OnClickListener onLikeListener;
	Context context;
	/**
	 * Points at this adapter so the anonymous listeners and the AsyncTask inner classes, where
	 * "this" means the listener or the task, can call notifyDataSetChanged and can pass the
	 * adapter to CommentFragment.
	 */
	ProfileArrayAdapter adapter;
	List<FeedItem> posts;
	/**
	 * Set in the constructor and read in getView to pick the layout, so a recycled convertView
	 * carries a ViewHolder built for the same layout as long as this value stays the same.
	 */
	int profileType;
	String userID;
	/**
	 * When true, tapping the body of a brand, product or people row toggles its like or follow
	 * instead of opening the profile or returning a result.
	 */
	boolean isFollowOnly;
	/**
	 * Serves both as the source of the support FragmentManager for navigation and as the target of
	 * setResult and finish when a row is picked.
	 */
	FragmentActivity activity;
	
	// Receives the tapped item when the list is used for an active search
	Handler activeSearchHandler = null;
	
	// Dismissed when a notification entry opens its post
	Dialog dialog;  
	
	/**
	 * The same FragmentActivity is used both to navigate (fragment transactions, setResult/finish)
	 * and to start share and comment screens. dialog is dereferenced only by NOTIFICATIONS rows.
	 * activeSearchHandler may be null, and then search rows fall back to their own click
	 * behaviour.
	 */
	public ProfileArrayAdapter(FragmentActivity activity, Context context, List<FeedItem> posts, int type, String userID, Dialog dialog, Handler activeSearchHandler, boolean isFollowOnly) {
		// getView inflates its own layouts, and posts is both the adapter's backing list and the
		// list every listener reads, so both see the same removals and edits.
		super(context, R.layout.feed_list_item, posts);
		
		this.activeSearchHandler = activeSearchHandler;
		this.dialog = dialog;
		this.activity = activity;
		this.context = context;
		this.profileType = type;
		this.posts = posts;
		this.userID = userID;
		this.isFollowOnly = isFollowOnly;
		this.adapter = this;
	}

	/**
	 * Holds the views of one inflated row in the row's tag. Only the fields the chosen layout
	 * binds get set and the rest stay null: text, gallery, links, footer and the like bar exist
	 * only in the feed layout, and followBtn, refreshBtn and uploadProgress only in the search
	 * layout.
	 */
	class ViewHolder {
        TextView empty;
        TextView text;
        TextView username;
        TextView footer;
        TextView posted;
        LinearLayout top;
        LinearLayout buttons;
        RelativeLayout infoBox;
        LinearLayout followBtn;
        LinearLayout refreshBtn;
        LinearLayout links;
        LinearLayout comment;
        LinearLayout share;
        LinearLayout liked;
        SmartImageView refreshImg;
        SmartImageView followImg;
        ProgressBar progress;
        ProgressBar uploadProgress;
        SmartImageView image;
        SmartImageView[] photo;
        ViewPager gallery;
    }
	
	/**
	 * Only ever decremented by the brand like listener in follow-only lists. Starting at 0, the
	 * first like makes it -1, which already meets the pop condition.
	 */
	int clickLikes = 0;
	
	/**
	 * Reuses convertView when given, otherwise inflates and tags a new row, then binds the item at
	 * position. Every listener captures position and calls posts.get(position) when it fires, so
	 * it acts on whichever item sits at that index at click time.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder viewHolder;
		if (rowView == null) {
			// Rows are inflated with no parent, so the list attaches them itself when getView
			// returns.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
			
			viewHolder = new ViewHolder();
			
			// AT_MENTION uses the smallest layout and binds only name and image. The types in the
			// next branch use the search layout with follow and refresh buttons. All other types
			// get the full feed layout.
			if (profileType == ProfileFragment.AT_MENTION) {
				rowView = inflater.inflate(R.layout.tiny_search_list_item, null);
				viewHolder.username = (TextView) rowView.findViewById(R.id.name);
	            viewHolder.image = (SmartImageView) rowView.findViewById(R.id.imageView);
			} else if (profileType == ProfileFragment.FOLLOWERS || profileType == ProfileFragment.FOLLOWING || profileType == ProfileFragment.LIST_BRANDS
					|| profileType == ProfileFragment.LIST_PRODUCTS || profileType == ProfileFragment.LIST_HASHTAGS
					|| profileType == ProfileFragment.LIST_PEOPLE || profileType == ProfileFragment.SEARCH 
					|| profileType == ProfileFragment.WISHLIST || profileType == ProfileFragment.WISHLIST_FROM_SLUG 
					|| profileType == ProfileFragment.NOTIFICATIONS || profileType == ProfileFragment.UPLOAD_PROGRESS
					|| profileType == ProfileFragment.USER_PRODUCTS || profileType == ProfileFragment.BRAND_PRODUCTS) {
				rowView = inflater.inflate(R.layout.search_list_item, null);
				viewHolder.username = (TextView) rowView.findViewById(R.id.name);
				viewHolder.posted = (TextView) rowView.findViewById(R.id.posted);
	            viewHolder.image = (SmartImageView) rowView.findViewById(R.id.imageView);
	            viewHolder.progress = (ProgressBar)rowView.findViewById(R.id.progressBar1);
	            viewHolder.followBtn = (LinearLayout)rowView.findViewById(R.id.follow_btn);
	            viewHolder.followImg = (SmartImageView)rowView.findViewById(R.id.follow_img);
	            viewHolder.refreshBtn = (LinearLayout)rowView.findViewById(R.id.refresh_btn);
	            viewHolder.refreshImg = (SmartImageView)rowView.findViewById(R.id.refresh_img);
	            viewHolder.uploadProgress = (ProgressBar)rowView.findViewById(R.id.progress);
			} else {
				rowView = inflater.inflate(R.layout.feed_list_item, null);
				viewHolder.text = (TextView) rowView.findViewById(R.id.content);
				viewHolder.username = (TextView) rowView.findViewById(R.id.name);
				viewHolder.posted = (TextView) rowView.findViewById(R.id.posted);
				viewHolder.image = (SmartImageView) rowView.findViewById(R.id.imageView);
				viewHolder.progress = (ProgressBar)rowView.findViewById(R.id.progressBar1);
				viewHolder.gallery = (ViewPager)rowView.findViewById(R.id.gallery);
				viewHolder.links = (LinearLayout)rowView.findViewById(R.id.links);
				viewHolder.footer =  (TextView) rowView.findViewById(R.id.footer_box);     
				viewHolder.liked = (LinearLayout)rowView.findViewById(R.id.like_btn);
				viewHolder.comment = (LinearLayout)rowView.findViewById(R.id.comment_btn);
				viewHolder.share = (LinearLayout)rowView.findViewById(R.id.share_btn);
				viewHolder.buttons = (LinearLayout)rowView.findViewById(R.id.button_box);
				// LinkMovementMethod is needed for the anchors that stripUnderlines puts into the
				// name and content text to respond to taps.
				viewHolder.username.setMovementMethod(LinkMovementMethod.getInstance());
	            viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
            
			}
			// These three views are looked up in every layout because each row needs the
			// placeholder switch below, whatever its type.
			viewHolder.empty = (TextView) rowView.findViewById(R.id.empty);
			viewHolder.top = (LinearLayout)rowView.findViewById(R.id.top);
			viewHolder.infoBox = (RelativeLayout)rowView.findViewById(R.id.info_box);
            rowView.setTag(viewHolder);
        } else {
        	// The tag was set when this row was first inflated, and getView sets nothing else on
        	// the row itself.
        	viewHolder = (ViewHolder) rowView.getTag();
        }
		
		// A placeholder item hides the normal row content. Only NOTIFICATIONS replaces the placeholder
		// text, with the no-notifications message.
		if (posts.get(position).isEmpty) {
			viewHolder.empty.setVisibility(View.VISIBLE);
			viewHolder.top.setVisibility(View.GONE);
			if (profileType == ProfileFragment.NOTIFICATIONS)
				viewHolder.empty.setText(context.getResources().getString(R.string.no_notifications_text));
		} else {
			viewHolder.empty.setVisibility(View.GONE);
			viewHolder.top.setVisibility(View.VISIBLE);
		
			// Upload status entries
			if (profileType == ProfileFragment.UPLOAD_PROGRESS) {
				// Upload entries get a grey background and hide the avatar spinner, because
				// uploadProgress shows the upload state instead.
				viewHolder.infoBox.setBackgroundColor(Color.rgb(220,220,220));
				((CircularImageView)viewHolder.image).turnOff = true;
				viewHolder.progress.setVisibility(View.GONE);
				// Only a failed upload shows the remove and retry controls; followImg is reused
				// here as the remove icon.
				if (posts.get(position).postStatus == FeedItem.STATUS_FAILED) {
					viewHolder.followImg.setImageResource(R.drawable.ic_remove);
					
					viewHolder.refreshBtn.setVisibility(View.VISIBLE);
		            viewHolder.followBtn.setVisibility(View.VISIBLE);
		            viewHolder.followBtn.setOnClickListener(new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// Dropping the listener first keeps a second tap, made before the
	                    	// rebind, from deleting again.
	                    	v.setOnClickListener(null);
	                    	// Deletes the stored upload, keyed by the item's userID field, and
	                    	// then removes the row from posts so the rebind no longer shows it.
	                    	AppSettings.source.delete(posts.get(position).userID);
	                    	posts.remove(position);
	                    	notifyDataSetChanged();
	                    }
	                });
		            
		            viewHolder.infoBox.setOnClickListener(new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// Hands the same item back to PostActivity with the item's own posting
	                    	// flag, then marks it unstarted so the rebind shows the uploading text
	                    	// and progress bar.
	                    	PostActivity.toPost(getContext(), posts.get(position), posts.get(position).postToFacebook);
	                    	posts.get(position).postStatus = FeedItem.STATUS_UNSTARTED;
	                    	notifyDataSetChanged();
	                    }
	                });
					
				} else {
					viewHolder.refreshBtn.setVisibility(View.GONE);
		            // Clearing both listeners matters because a recycled row may still carry the
		            // remove and retry handlers bound for a failed item.
		            viewHolder.followBtn.setOnClickListener(null);
		            viewHolder.infoBox.setOnClickListener(null);
		            viewHolder.followBtn.setVisibility(View.GONE);
					
				}
				
				final ImageView image = viewHolder.image;
				// The row's current item, so a decode that ends after the row is recycled is dropped
				final FeedItem item = posts.get(position);
				// The item object is the tag, so the handler below compares by identity with the
				// item that started the decode.
				image.setTag(item);
				
				// Decodes a downsampled preview of the first photo off the UI thread
				final Handler h = new Handler() {
					@Override
				    public void handleMessage(Message msg) {
				        if (image.getTag() == item)
				        	image.setImageBitmap((Bitmap)msg.obj);
				    }
				};
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size above 1 makes the decoder return a reduced fraction of
							// each dimension, so a full-size local photo becomes a small preview
							// that costs little memory.
							options.inSampleSize = 20;
							// The first photo is read from a local path. Any exception, such as an
							// empty photo list or an unreadable file, is swallowed and the image
							// keeps what it showed before.
							Bitmap b = BitmapFactory.decodeFile(posts.get(position).photos.get(0), options);
							Message m = new Message();
							m.obj = b;
							h.sendMessage(m);
						} catch (Exception ex) {
							
						}
					}
				});
				
				// A new thread is started on each bind of an upload row, so a row scrolled back
				// into view decodes its preview again.
				t.start();
				
				// Success and failure each show a title and a description with the bar hidden;
				// processing and unstarted share the uploading title with an empty description and
				// the bar visible. Any other status falls into the failed texts.
				if (posts.get(position).postStatus == FeedItem.STATUS_SUCCESS) {
					viewHolder.username.setText(context.getResources().getString(R.string.posting_done_text));
					viewHolder.posted.setText(context.getResources().getString(R.string.posting_done_desc_text));
					
					viewHolder.uploadProgress.setVisibility(View.GONE);
				} else if (posts.get(position).postStatus == FeedItem.STATUS_PROCESSING || posts.get(position).postStatus == FeedItem.STATUS_UNSTARTED) {
					viewHolder.username.setText(context.getResources().getString(R.string.uploading_text));
					viewHolder.posted.setText("");
					viewHolder.uploadProgress.setVisibility(View.VISIBLE);
				} else {
					viewHolder.username.setText(context.getResources().getString(R.string.posting_failed_text));
					viewHolder.posted.setText(context.getResources().getString(R.string.posting_failed_desc_text));
					
					viewHolder.uploadProgress.setVisibility(View.GONE);
					
				}
	        } else {
	        	// Image pass. At-mention rows load the URL directly. Avatar rows, which in SEARCH
	        	// means only itemType 1, cache the loaded drawable in userImage. Brand, product
	        	// and tag lists use the item's image URL when it has one and otherwise a fixed
	        	// icon for their kind.
	        	if (profileType == ProfileFragment.AT_MENTION) {
	        		
	        		viewHolder.image.setImageUrl(posts.get(position).image);
	        	} else if (profileType != ProfileFragment.LIST_BRANDS  
	        			&& profileType != ProfileFragment.LIST_PRODUCTS 
						&& profileType != ProfileFragment.LIST_HASHTAGS 
						&& profileType != ProfileFragment.WISHLIST
						&& profileType != ProfileFragment.WISHLIST_FROM_SLUG
						&& profileType != ProfileFragment.USER_PRODUCTS
						&& profileType != ProfileFragment.BRAND_PRODUCTS
						&& (profileType != ProfileFragment.SEARCH || posts.get(position).itemType == 1)
	        			){
	        		
	        		((CircularImageView)viewHolder.image).turnOff = false;
	        			
	        		// Captured by the completion listener, which hides this spinner and reads the
	        		// loaded drawable from this view.
	        		ImageView v = viewHolder.image;
	        		ProgressBar p = viewHolder.progress;
	        		// The drawable from the first successful load is cached on the item, so
	        		// rebinding does not fetch the image again.
	        		if (posts.get(position).userImage != null) {
	        			// A cached drawable is shown at once with no spinner and no network
	        			// request.
	        			viewHolder.progress.setVisibility(View.GONE);
        				viewHolder.image.setImageDrawable(posts.get(position).userImage);
	        		} else {
		        		viewHolder.progress.setVisibility(View.VISIBLE);
		        			
	        			viewHolder.image.setImageUrl(posts.get(position).image, R.drawable.ic_loading, R.drawable.ic_loading, new OnCompleteListener() {
		        			@Override
		        			public void onComplete() {
			        			p.setVisibility(View.GONE);
		        					
			        			try {
			        				// Both the fallback and the loading resource are ic_loading,
			        				// so comparing constant states tells a real picture from the
			        				// placeholder. Only a real picture is cached, and a failed
			        				// load is tried again on the next bind; any exception skips
			        				// caching.
			        				if (v.getDrawable().getConstantState() != context.getResources().getDrawable(R.drawable.ic_loading).getConstantState())
			        					posts.get(position).userImage = v.getDrawable();	
			        			} catch (Exception ex) {
			        					
			        			}
		        		    }
		        		});
	        		}
	        	} else if (posts.get(position).image != null) {
		        		
		        	((CircularImageView)viewHolder.image).turnOff = true;
	        		
	        		ImageView v = viewHolder.image;
	        		ProgressBar p = viewHolder.progress;
	        		// Same cache-or-load steps as the avatar branch, used by brand, product and
	        		// non-person search rows that carry an image URL.
	        		if (posts.get(position).userImage != null) {
	        			viewHolder.progress.setVisibility(View.GONE);
        				viewHolder.image.setImageDrawable(posts.get(position).userImage);
			        			
	        		} else {
		        		viewHolder.progress.setVisibility(View.VISIBLE);
		        			
	        			viewHolder.image.setImageUrl(posts.get(position).image, R.drawable.ic_loading, R.drawable.ic_loading, new OnCompleteListener() {
		        			@Override
		        			public void onComplete() {
			        			p.setVisibility(View.GONE);
		        					
			        			try {
			        				if (v.getDrawable().getConstantState() != context.getResources().getDrawable(R.drawable.ic_loading).getConstantState())
			        					posts.get(position).userImage = v.getDrawable();	
			        			} catch (Exception ex) {
			        					
			        			}
		        		    }
		        		});
	        		}
	        	} else if (profileType == ProfileFragment.LIST_HASHTAGS 
		        		|| posts.get(position).itemType == 4) {
		        			
		        	((CircularImageView)viewHolder.image).turnOff = true;
		        	// Hashtag rows, and search results with itemType 4, get a fixed tag icon
		        	// because they have no image URL.
		        	viewHolder.image.setImageResource(R.drawable.ic_tags_black);
		        	viewHolder.progress.setVisibility(View.GONE);
		        			
		        } else if (profileType == ProfileFragment.LIST_BRANDS 
		        		|| posts.get(position).itemType == 2) {
		        			
		        	((CircularImageView)viewHolder.image).turnOff = true;
		        	// Brand rows without an image URL fall back to the brand icon; the same holds
		        	// for search results with itemType 2.
		        	viewHolder.image.setImageResource(R.drawable.ic_brands);
		        	viewHolder.progress.setVisibility(View.GONE);
		        			
		        } else if (profileType == ProfileFragment.LIST_PRODUCTS
		        		|| profileType == ProfileFragment.WISHLIST 
		        		|| profileType == ProfileFragment.WISHLIST_FROM_SLUG 
		        		|| profileType == ProfileFragment.USER_PRODUCTS
		        		|| profileType == ProfileFragment.BRAND_PRODUCTS
		        		|| posts.get(position).itemType == 3) {
		        	((CircularImageView)viewHolder.image).turnOff = true;
		        	// Product-type lists and itemType 3 results without an image URL get the
		        	// product icon.
		        	viewHolder.image.setImageResource(R.drawable.ic_products);
		        	viewHolder.progress.setVisibility(View.GONE);
		        			
		        }
	        	
	        	//Button Based
	        	if (profileType == ProfileFragment.AT_MENTION) {
	        		// With a handler, tapping an at-mention row posts the item as the message
	        		// object. Without one, no listener is set here.
	        		if (activeSearchHandler != null) {
	        			viewHolder.infoBox.setOnClickListener(new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	Message msg = new Message();
								msg.obj = posts.get(position);
	        		        	activeSearchHandler.sendMessage(msg);

		                    }
		                });
	        		}
	        	} else if (posts.get(position).itemType != 0) {
	        		// A nonzero itemType marks a mixed result row. When a handler is present, the
	        		// tap only passes the item on and the follow button is hidden.
	        		if (activeSearchHandler != null) {
	        			viewHolder.followBtn.setVisibility(View.GONE);
	        			viewHolder.infoBox.setOnClickListener(new OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                        	Message msg = new Message();
	    						msg.obj = posts.get(position);
	                        	activeSearchHandler.sendMessage(msg);
	                        	
	                        }
	                    });
	        		} else {
	        		
	        		// The button is shown first and hidden again below when no case applies to the
	        		// row.
	        		viewHolder.followBtn.setVisibility(View.VISIBLE);
	        		
	        		//Make sure that this isn't the person that owns the logged in account
	        		if (posts.get(position).itemType == 1 &&
	        			!posts.get(position).userID.equals(AppSettings.account_id)) {
	        			
	        				// The logged-in account's own person row is left out, so nobody gets a
	        				// follow button for themselves.
	        				if (posts.get(position).liked) {
	                			viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
	                        } else {
	                        	viewHolder.followImg.setImageResource(R.drawable.ic_follow_pink);
	                        }
	        				
	        				final ViewHolder holder = viewHolder;
	                        viewHolder.followBtn.setOnClickListener(new OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        // Flips liked before calling notifyDataSetChanged, so the
			                        // rebind draws the icon from the new state. The task then
			                        // sends that state as "1" or "0".
			                        posts.get(position).liked = !posts.get(position).liked;
			                        if (!posts.get(position).liked) {
			                			holder.followImg.setImageResource(R.drawable.ic_check_pink);
			                        } else {
			        					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
			                        }
			                        
			                        adapter.notifyDataSetChanged();
			                        // FOLLOW_TASK posts to the users follow endpoint with the
			                        // item's userID.
			                        new FollowClickHandler(position, FollowClickHandler.FOLLOW_TASK, ProfileFragment.USER_PROFILE, posts.get(position).liked).execute();
	        					}
	                        });  
		                    
	        		} else if (posts.get(position).itemType == 2) {
	        			// Brand results show the check icon when already liked, otherwise the
	        			// heart.
	        			if (posts.get(position).liked) {
                			viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
                        } else {
                        	viewHolder.followImg.setImageResource(R.drawable.ic_heart_pink);
                        }
	        				
	        				final ViewHolder holder = viewHolder;
	                        viewHolder.followBtn.setOnClickListener(new OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        posts.get(position).liked = !posts.get(position).liked;
			                        if (!posts.get(position).liked) {
			                			holder.followImg.setImageResource(R.drawable.ic_check_pink);
			                        } else {
			        					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
			                        }
			                        
			                        adapter.notifyDataSetChanged();
			                        // Brands send LIKE_TASK, which FollowClickHandler sends to the
			                        // brands endpoint for a brand row in any list.
			                        new FollowClickHandler(position, FollowClickHandler.LIKE_TASK, ProfileFragment.BRAND_PROFILE, posts.get(position).liked).execute();
	        					}
	                        });
	        			
	        		} else if (posts.get(position).itemType == 3) {
	        			// Product results use the same icon choice as brands and send their like
	        			// through the product branch of FollowClickHandler.
	        			if (posts.get(position).liked) {
                			viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
                        } else {
                        	viewHolder.followImg.setImageResource(R.drawable.ic_heart_pink);
                        }
	        				
	        				final ViewHolder holder = viewHolder;
	                        viewHolder.followBtn.setOnClickListener(new OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        posts.get(position).liked = !posts.get(position).liked;
			                        if (!posts.get(position).liked) {
			                			holder.followImg.setImageResource(R.drawable.ic_check_pink);
			                        } else {
			        					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
			                        }
			                        
			                        adapter.notifyDataSetChanged();
			                        // Product rows fall into the products like endpoint because
			                        // their itemType is not 2 and the profile type is not a brand
			                        // list.
			                        new FollowClickHandler(position, FollowClickHandler.LIKE_TASK, ProfileFragment.PRODUCT_PROFILE, posts.get(position).liked).execute();
			                        
	        					}
	                        });
	        			
	        		} else {
	        			// Any other itemType, and a person row for the logged-in account, ends up
	        			// here with no button.
	        			viewHolder.followBtn.setVisibility(View.GONE);			
	        		}
	        		
	        		
	        		//Outside follow-only lists, tapping an item returns it as the activity result
	        		if (!isFollowOnly) {
	        			// Every nonzero itemType row gets this listener, including the account's
	        			// own person row.
	        			viewHolder.infoBox.setOnClickListener(new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	Intent resultIntent = new Intent();
		                    	Bundle b = new Bundle();
		                    	
		                    	//Tags use their name instead of an ID
		                    	if (posts.get(position).itemType == 4)
		                    		b.putString("userID", posts.get(position).username);
		                    	else
		                    		b.putString("userID", posts.get(position).userID);
		                    	
		                    	// The result bundle always carries two entries, "userID" (a tag
		                    	// name for itemType 4) and "itemType".
		                    	b.putInt("itemType", posts.get(position).itemType);
		                        resultIntent.putExtras(b);
		                        // The result is set before finish so that it is delivered to the
		                        // activity that started this one.
		                        activity.setResult(Activity.RESULT_OK, resultIntent);
		                        activity.finish();
		                    }
		                });
	        		}
	        		}
	        	} else if (profileType == ProfileFragment.LIST_BRANDS) {
        			
        			// Brand list rows show check when liked and heart otherwise; the listener
        			// below flips this on tap.
        			if (posts.get(position).liked) {
            			viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
                    } else {
                    	viewHolder.followImg.setImageResource(R.drawable.ic_heart_pink);
                    }
        				
        			final ViewHolder holder = viewHolder;
        			View.OnClickListener likeListener = new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        posts.get(position).liked = !posts.get(position).liked;
	                        if (!posts.get(position).liked) {
	                			holder.followImg.setImageResource(R.drawable.ic_check_pink);
	                        } else {
	        					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
	                        }
	                        
	                        adapter.notifyDataSetChanged();
	                        new FollowClickHandler(position, FollowClickHandler.LIKE_TASK, ProfileFragment.BRAND_PROFILE, posts.get(position).liked).execute();
	                        // Only in follow-only lists: each like decrements clickLikes, and at
	                        // zero or below the list is popped. Since it starts at 0, the first
	                        // like goes to -1 and pops at once.
	                        if (isFollowOnly)  {
		                		clickLikes--;
		                		if (clickLikes <= 0) {
			                		// Pops the "next" entry itself, the list, so the screen that
			                		// opened it shows again.
			                		activity.getSupportFragmentManager().popBackStackImmediate("next", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		                		}
	                		}
	                    }
	                };
        			
	                viewHolder.followBtn.setOnClickListener(likeListener);
        
	                // In follow-only mode the whole row acts as the like button, so one tap likes
	                // the brand and can close the list.
	                if (isFollowOnly)  {
	                	viewHolder.infoBox.setOnClickListener(likeListener);
	                } else {
	                
		                viewHolder.infoBox.setOnClickListener(new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	// Opens the brand profile in content_frame, with the loading text
		                    	// as its title until the profile loads.
		                    	ProfileFragment f =  new ProfileFragment();
		                        Fragment fragment = f.create(context.getResources().getString(R.string.loading_text), posts.get(position).userID, ProfileFragment.BRAND_PROFILE, false);
		                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
		                        // Retaining the instance keeps the fragment object across
		                        // configuration changes while it is on the back stack.
		                        fragment.setRetainInstance(true);
		                        // Every navigation in this adapter uses the back-stack name
		                        // "next", which is the name the follow-only brand branch pops
		                        // inclusively.
		                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
		                    }
		                });
	                }
        			
	        	} else if (profileType != ProfileFragment.LIST_PRODUCTS && profileType != ProfileFragment.WISHLIST 
					&& profileType != ProfileFragment.WISHLIST_FROM_SLUG && profileType != ProfileFragment.USER_PRODUCTS
					&& profileType != ProfileFragment.BRAND_PRODUCTS
					) {
	        		// Hashtag rows open a HASHTAG profile keyed by the tag name held in username,
	        		// not by an ID.
	        		if (profileType == ProfileFragment.LIST_HASHTAGS) {
	        			viewHolder.followBtn.setVisibility(View.GONE);
	        			viewHolder.infoBox.setOnClickListener(new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        ProfileFragment f =  new ProfileFragment();
		                        Fragment fragment = f.create(context.getResources().getString(R.string.loading_text), posts.get(position).username, ProfileFragment.HASHTAG, false);
		                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
		                        fragment.setRetainInstance(true);
		                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
		                    }
		                });
	        		} else if (profileType == ProfileFragment.NOTIFICATIONS) {
                    
                    // The thumbnail is sized from 90 dp. The factor is xdpi divided by
                    // DENSITY_DEFAULT (160), so for an xdpi of 320 the side is round(90 × 2) = 180
                    // px.
                    int dip = 90;
                    
                    Resources r = getContext().getResources();
                    int px = Math.round(dip * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
                    viewHolder.followImg.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        			// The thumbnail shows the first photo when there is one; an empty or missing
        			// photo list hides the button.
        			if (posts.get(position).photos != null) {
        				if (posts.get(position).photos.size() != 0) {
        					viewHolder.followBtn.setVisibility(View.VISIBLE);
        				
		        			// displayImage holds the thumbnail from an earlier successful load, so
		        			// a rebind shows it without another request.
		        			if (posts.get(position).displayImage != null)
		        				viewHolder.followImg.setImageDrawable(posts.get(position).displayImage);
		        			else {
		        				final ViewHolder holder = viewHolder;
		        				viewHolder.followImg.setImageUrl(posts.get(position).photos.get(0), R.drawable.ic_loading, R.drawable.ic_loading, new OnCompleteListener() {
		        				@Override
		        				public void onComplete() {
		        					try {
		        						// As with avatars, only a non-placeholder drawable is
		        						// stored, so a failed thumbnail load is tried again on the
		        						// next bind.
		        						if (holder.followImg.getDrawable().getConstantState() != context.getResources().getDrawable(R.drawable.ic_loading).getConstantState())
		        							posts.get(position).displayImage = holder.followImg.getDrawable();	
		        					} catch (Exception ex) {
		        						
		        					}
		        		        }
		        				});
		        			}
        				} else
        					viewHolder.followBtn.setVisibility(View.GONE);
        			} else
        				viewHolder.followBtn.setVisibility(View.GONE);
        			
                    viewHolder.infoBox.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	// The dialog is dismissed before the fragment transaction, so the post
                        	// opens behind no overlay; this needs a non-null dialog for
                        	// notification lists.
                        	dialog.dismiss();
                        	
                        	Fragment fragment;
                    		// For postedToType 3 or 4, openComment is also given postedToId; every
                    		// other type opens only the single post.
                    		if (posts.get(position).postedToType == 3 
                    			|| posts.get(position).postedToType == 4) {
                    		
                    			fragment = new ProfileFragment().create(getContext().getResources().getString(R.string.post_details_text), posts.get(position).postID, ProfileFragment.SINGLE_POST, false).openComment(posts.get(position).postedToId);
                    		} else {
                    			fragment = new ProfileFragment().create(getContext().getResources().getString(R.string.post_details_text), posts.get(position).postID, ProfileFragment.SINGLE_POST, false);
                    		}
                            fragment.setRetainInstance(true);
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
                        }
                    });
	        		} else  {
    			            
		                // People rows, from followers, following, people lists and plain search:
		                // one follow listener is shared by the button and, in follow-only mode, by
		                // the whole row.
		                final ViewHolder holder = viewHolder;
		                OnClickListener followListener = new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	posts.get(position).liked = !posts.get(position).liked;
                                if (!posts.get(position).liked) {
                        			holder.followImg.setImageResource(R.drawable.ic_check_pink);
                                } else {
                					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
                                }
                                
                                adapter.notifyDataSetChanged();
		                        // Follow toggles go through FOLLOW_TASK against the users endpoint
		                        // with the new status.
		                        new FollowClickHandler(position, FollowClickHandler.FOLLOW_TASK, ProfileFragment.USER_PROFILE, posts.get(position).liked).execute();
		                    }
		                };
		                
		                //followBtn only exists in the search list layout
		                if (viewHolder.followBtn != null) {
			        		// The logged-in account's own row hides the button and does not get
			        		// the listener.
			        		if (posts.get(position).userID.equals(AppSettings.account_id))
		                        viewHolder.followBtn.setVisibility(View.GONE);
			        		else {
			        			// Check when already followed, otherwise the follow icon; a tap
			        			// flips liked and the rebind redraws.
			        			if (posts.get(position).liked) {
			                        	viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
			                        } else
			                        	viewHolder.followImg.setImageResource(R.drawable.ic_follow_pink);

			                        viewHolder.followBtn.setOnClickListener(followListener);
			                        viewHolder.followBtn.setVisibility(View.VISIBLE);
			        		}
		                }
		                
		                // In follow-only mode a tap on the row follows or unfollows, except on the
		                // account's own row, where no listener is set here.
		                if (isFollowOnly) {
			        		if (!posts.get(position).userID.equals(AppSettings.account_id))
			                	viewHolder.infoBox.setOnClickListener(followListener);
		                } else {
		                	// Opens the person's USER_PROFILE in content_frame under the "next"
		                	// back-stack entry.
		                	OnClickListener gotoProfile = new OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                        	ProfileFragment f =  new ProfileFragment();
		                            Fragment fragment = f.create(context.getResources().getString(R.string.loading_text), posts.get(position).userID, ProfileFragment.USER_PROFILE, false);
		                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
		                            fragment.setRetainInstance(true);
		                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
		                        }
		                    };
		                    
		                    // FOLLOWERS, FOLLOWING and LIST_PEOPLE open the profile from the whole row. The remaining
		                    // types open it only from the avatar image.
		                    if (profileType == ProfileFragment.FOLLOWERS || profileType == ProfileFragment.FOLLOWING || profileType == ProfileFragment.LIST_PEOPLE) {
		                    	// The whole row opens the profile in these three list types.
		                    	viewHolder.infoBox.setOnClickListener(gotoProfile);
		                    } else {
			            		viewHolder.image.setOnClickListener(gotoProfile);
		                    }
		                }
	        		}
                } else {
        			if (posts.get(position).liked) {
            			viewHolder.followImg.setImageResource(R.drawable.ic_check_pink);
                    } else {
                    	viewHolder.followImg.setImageResource(R.drawable.ic_heart_pink);
                    }
        			
        			final ViewHolder holder = viewHolder;
        			View.OnClickListener likeListener = new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        posts.get(position).liked = !posts.get(position).liked;
	                        if (!posts.get(position).liked) {
	                			holder.followImg.setImageResource(R.drawable.ic_check_pink);
	                        } else {
	        					holder.followImg.setImageResource(R.drawable.ic_heart_pink);
	                        }
	                        
	                        adapter.notifyDataSetChanged();
	                        new FollowClickHandler(position, FollowClickHandler.LIKE_TASK, ProfileFragment.PRODUCT_PROFILE, posts.get(position).liked).execute();
	                    }
	                };
        			
	                viewHolder.followBtn.setOnClickListener(likeListener);
	                
	                if (isFollowOnly) 
	                	viewHolder.infoBox.setOnClickListener(likeListener);
	                else {
		                viewHolder.infoBox.setOnClickListener(new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        ProfileFragment f =  new ProfileFragment();
		                        Fragment fragment = f.create(context.getResources().getString(R.string.loading_text), posts.get(position).userID, ProfileFragment.PRODUCT_PROFILE, false);
		                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
		                        fragment.setRetainInstance(true);
		                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
		                    }
		                });
	                }

        		}
	        	
	        	//Text Based Information
        		if (profileType == ProfileFragment.AT_MENTION) {
    				// Text pass. At-mention rows show only the name because their layout has no
    				// second line.
    				viewHolder.username.setText(posts.get(position).username);
    			} else if (profileType == ProfileFragment.FOLLOWERS 
    					|| profileType == ProfileFragment.FOLLOWING || profileType == ProfileFragment.LIST_PEOPLE
    					|| posts.get(position).itemType == 1
    					) {
	        		// People rows show "<followers> <followers_text> • <following> <posts_text>",
	        		// with the follower and following counts joined by a bullet.
	        		viewHolder.username.setText(posts.get(position).username);
	        		viewHolder.posted.setText(posts.get(position).followers + " " + context.getResources().getString(R.string.followers_text) + " \u2022 " + posts.get(position).following + " " + context.getResources().getString(R.string.posts_text));
				} else if (profileType == ProfileFragment.LIST_BRANDS 
						|| posts.get(position).itemType == 2) { 
    				// Brand rows show their like count and product count joined by a bullet.
    				viewHolder.username.setText(posts.get(position).username);
    				viewHolder.posted.setText(posts.get(position).likes + " " + context.getResources().getString(R.string.likes_text) + " \u2022 " + posts.get(position).products + " " + context.getResources().getString(R.string.products_text)); 
				} else if (profileType == ProfileFragment.LIST_PRODUCTS || posts.get(position).itemType == 3
						|| profileType == ProfileFragment.WISHLIST || profileType == ProfileFragment.WISHLIST_FROM_SLUG
						|| profileType == ProfileFragment.USER_PRODUCTS || profileType == ProfileFragment.BRAND_PRODUCTS) {
					// Product-type rows show only their like count.
					viewHolder.username.setText(posts.get(position).username);
    				viewHolder.posted.setText(posts.get(position).likes + " " + context.getResources().getString(R.string.likes_text)); 
    			} else if (profileType == ProfileFragment.LIST_HASHTAGS || posts.get(position).itemType == 4) {
    				// Tag rows use content for the second line; appending "" turns it into its
    				// String value.
    				viewHolder.username.setText(posts.get(position).username);
    				viewHolder.posted.setText(posts.get(position).content + ""); 
    			} else if (profileType == ProfileFragment.NOTIFICATIONS) {
    				// Notification rows show the actor's name and the notification text from
    				// content.
    				viewHolder.username.setText(posts.get(position).username);
	    			viewHolder.posted.setText(posts.get(position).content + "");
    			} else {
	    				// Feed post: the content HTML and rawContent go through stripUnderlines
	    				// into the text view with its link handling.
	    				AppSettings.stripUnderlines(viewHolder.text, activity, posts.get(position).content, posts.get(position).rawContent, false);
	    				
    					// The author becomes a bold anchor whose href has the type 1 and the
    					// userID. Both values are HTML-encoded, so characters such as < or & in a
    					// name keep the markup intact.
    					String setUsername = "<a href=\"http://vtandroid/1/" + TextUtils.htmlEncode("" + posts.get(position).userID) + "\"><strong>" + TextUtils.htmlEncode("" + posts.get(position).username) + "</strong></a>";
    	    			// A post to a hashtag adds "#tag" linked by tag name. Other targets add a
    	    			// wall link by postedToId, except when postedToType is 0 or when a type 1
    	    			// target is the author's own wall.
    	    			if (posts.get(position).postedToType == 4) {
        					setUsername += " " + context.getResources().getString(R.string.posted_on_text) + " <a href=\"http://vtandroid/" + posts.get(position).postedToType + "/" + TextUtils.htmlEncode("" + posts.get(position).postedTo) + "\">#" + TextUtils.htmlEncode("" + posts.get(position).postedTo) + "</a>";
        				} else if (posts.get(position).postedToType != 0 && 
        					!(posts.get(position).postedToType == 1 && posts.get(position).postedToId.equals(posts.get(position).userID)) &&
        					!(posts.get(position).postedToType == 1 && posts.get(position).postedToId.equals("" + AppSettings.account_id) && posts.get(position).userID.equals("" + AppSettings.account_id)))
        					setUsername += " " + context.getResources().getString(R.string.posted_on_text) + " <a href='http://vtandroid/" + posts.get(position).postedToType + "/" + TextUtils.htmlEncode("" + posts.get(position).postedToId) + "'>" + TextUtils.htmlEncode("" + posts.get(position).postedTo) + "</a>" + context.getResources().getString(R.string.person_s_wall_text);
        					
        				// The final true flag sets this call apart from the content call above,
        				// which passes false and the raw content.
        				AppSettings.stripUnderlines(viewHolder.username, activity, setUsername, "", true);
    					// created_when is shown as stored, with no formatting here.
    					viewHolder.posted.setText(posts.get(position).created_when);
    				
    					// Old pages from the item that last used this row are removed before a new
    					// pager adapter is set below.
    					viewHolder.gallery.removeAllViews();
    					
    					// The footer shows likes and comment count; tapping it opens the same
    					// comment dialog as the comment button.
    					viewHolder.footer.setText(posts.get(position).likes + " " + context.getResources().getString(R.string.likes_text) + " \u2022 " + posts.get(position).comments_count + " " + context.getResources().getString(R.string.comments_text));
	    				viewHolder.footer.setOnClickListener(new OnClickListener() {
	    					  @Override
	    					  public void onClick(View v) {
	    						  
	    						  FragmentManager fragmentManager = activity.getSupportFragmentManager();
	    		            	  // CommentFragment gets the item, this adapter and the like
	    		            	  // state, so it can work with the same data the row shows.
	    		            	  new CommentFragment().create(activity, posts.get(position).postID, getContext().getResources().getString(R.string.comments_text), posts.get(position), adapter, posts.get(position).liked, posts.get(position).likes, posts.get(position).peopleLiked, false).show(fragmentManager, "comment");
	    					  }
	    				});
	        			
				        viewHolder.liked.setOnClickListener(new OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	
				            	// Optimistic like: for example liked false with 5 likes becomes
				            	// liked true with 6 at once. LikeClickHandler then sends the state
				            	// and flips it back if the server does not confirm.
				            	posts.get(position).liked = !posts.get(position).liked;
				            	if (posts.get(position).liked) {
				            		posts.get(position).likes++;
				            	} else
				            		posts.get(position).likes--;
				            	
				            	adapter.notifyDataSetChanged();
	                            
	                            new LikeClickHandler(position).execute();
				            }
				        });
				        
	        			//Plain text versions of the post for sharing
	        			final String cleanUsername = Html.fromHtml(setUsername).toString();
	        			// Content is reduced to plain text for sharing; text longer than 70
	        			// characters keeps its first 70 and gets "..." appended.
	        			String checkContent = Html.fromHtml(posts.get(position).content).toString();
	        			if (checkContent.length() > 70)
	        				checkContent = checkContent.substring(0, 70) + "...";
	        			final String cleanContent = checkContent;
	        			
	        			//add the appropriate callbacks for this like bar
	        			viewHolder.share.setOnClickListener(new OnClickListener() {
	     				   @Override
	     				   public void onClick(View v) {
	     	        		
	     	        		   // Shares a plain-text chooser message made of the author line, the
	     	        		   // shortened content and the item's shareUrl, with a subject built
	     	        		   // from AppSettings.name.
	     	        		   Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	     	        		   intent.setType("text/plain");
	     	        		   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	     	        		   // set intent message here for the subject
	     	        		   intent.putExtra(Intent.EXTRA_SUBJECT, AppSettings.name + " shared something with you from ShelfGlow");
	     	        		   // set the text that will actually be shared
	     	        		   intent.putExtra(Intent.EXTRA_TEXT, cleanUsername + "\n\n" + cleanContent + "\n\n" + posts.get(position).shareUrl);
	     	        		   
	     	        		   // NEW_TASK is added along with CLEAR_WHEN_TASK_RESET before the
	     	        		   // chooser is started from the activity.
	     	        		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     	        		   activity.startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.share_post_text)));
	     				   }
	     				});
	        			
	        			
	        			// The like bar reflects the current liked flag on each bind, including
	        			// after the optimistic flip.
	        			setLikeButton(viewHolder.liked, posts.get(position).liked);
				        viewHolder.comment.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								FragmentManager fragmentManager = activity.getSupportFragmentManager();
			            		new CommentFragment().create(activity, posts.get(position).postID, getContext().getResources().getString(R.string.comments_text), posts.get(position), adapter, posts.get(position).liked, posts.get(position).likes, posts.get(position).peopleLiked, false).show(fragmentManager, "comment");
							}
						});
	    				
	    				// A null photo list hides the gallery; otherwise one page is built per
	    				// photo.
	    				if (posts.get(position).photos != null) {
	    					
	    					ArrayList<RelativeLayout> layouts = new ArrayList<RelativeLayout>();
	    					
	    					viewHolder.gallery.setVisibility(View.VISIBLE);

	    					// One photo keeps scale 1 and a full-width square. Two or more use
	    					// 1.15, so each page is narrower than the screen and its neighbours
	    					// show at the edges.
	    					float scale = posts.get(position).photos.size();
	    					//Padding for the next and previous images
	    					int padding = 0;
	    					//Several photos share one reduced scale so neighbouring pages show at the edges
	    					if (scale >= 2)
	    						scale = 1.15f;
	    					
	    				
	    					// displayImages is created once per item with one slot per photo, and
	    					// later binds reuse the slots filled by earlier loads.
	    					if (posts.get(position).displayImages == null) {
	    						posts.get(position).displayImages = new Drawable[posts.get(position).photos.size()];

	    					}
	    					
	    						int i = 0;
		    					for (String photo : posts.get(position).photos) {
		    						// Replaces the file name with "sq600" and keeps the extension,
		    						// for example "a/b/x.jpg" becomes "a/b/sq600.jpg".
		    						photo = photo.substring(0, photo.lastIndexOf("/")) + "/sq600" + photo.substring(photo.lastIndexOf("."));
		    						
		    						// Each page is a RelativeLayout holding the image and, while
		    						// loading, a centred spinner.
		    						final RelativeLayout layout = new RelativeLayout(context);
		    						final SmartImageView image = new SmartImageView(context);
		    						layout.addView(image);
		    						
	    							// The photo index is stored as the tag, so both the click
	    							// handler and the completion listener know which photo this
	    							// view shows.
	    							image.setTag(i);
		    							
	    							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    							image.setLayoutParams(lp);
	    							image.setAdjustViewBounds(true);
	    							image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    							// Width and height are both screen width divided by scale; a
	    							// 1080 px screen with 1.15 gives int(939.13) = 939 px.
	    							image.getLayoutParams().width = (int)(AppSettings.getWidth(context) / scale);
	    							image.getLayoutParams().height = (int)(AppSettings.getWidth(context) / scale);
	    							// Side margin is half the leftover width: (1080 − 939) / 2 =
	    							// 70 px on each side. It is then doubled to 140 for the page
	    							// margin below.
	    							padding =  (AppSettings.getWidth(context) - image.getLayoutParams().width) / 2;
	    							lp.setMargins(padding, 0, padding, 0);
	    							padding *= 2;

	    							
	    							image.setOnClickListener(new OnClickListener() {
	    							   @Override
	    							   public void onClick(View v) {
	    								  FragmentManager fragmentManager = activity.getSupportFragmentManager();
	    								  // The gallery dialog opens at this photo's index over
	    								  // the full photo list, not the rewritten square URLs.
	    								  new GalleryDialog().create(Integer.parseInt(image.getTag().toString()), posts.get(position).photos.toArray(new String[posts.get(position).photos.size()])).show(fragmentManager, "gallery");
	    							   }
	    							});
	    							layouts.add(layout);
	    						
	    							
		    						photo = photo.substring(0, photo.lastIndexOf("/")) + "/sq600" + photo.substring(photo.lastIndexOf("."));
			    					
			    					photo.substring(photo.lastIndexOf(".")).equals(".gif");
			    					
		    						// The item's drawable slot array is captured so the listener
		    						// can fill it after the load.
		    						final Drawable[] d = posts.get(position).displayImages;
		    							
		    						// A filled slot is shown directly and skips both the spinner
		    						// and the request.
		    						if (posts.get(position).displayImages[i] != null) {
		    							image.setImageDrawable(posts.get(position).displayImages[i]);
		    						} else {
		    								
		    							final ProgressBar pb = new ProgressBar(context);
	    								RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    								// -1 is RelativeLayout.TRUE, so the spinner is centred in
	    								// the page.
	    								plp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
	    								pb.setLayoutParams(plp);
			    							
			    						layout.addView(pb);
			    							
			    						image.setImageUrl(photo, R.drawable.ic_loading, R.drawable.ic_loading, new OnCompleteListener() {
		    				            	@Override
		    				            	public void onComplete() {
		    				            			
		    				            		// A real picture is stored into its slot by the
		    				            		// index tag; the spinner is removed in either case.
		    				            		if (image.getDrawable().getConstantState() != context.getResources().getDrawable(R.drawable.ic_loading).getConstantState())
		    				            			d[(int)image.getTag()] = image.getDrawable();
		    				            	    layout.removeView(pb);
		    				            	}
		    				            });
		    						}
			    					i++;
    						}
	    						
	    						// The pager is as tall as one square page, so a single photo gives
	    						// a full-width square.
	    						viewHolder.gallery.getLayoutParams().height = (int)(AppSettings.getWidth(context) / scale);
	    					
	    				    	
	    				    	// With two or more photos, a negative margin pulls neighbours in:
	    				    	// 140 / 1.2 gives −116 px. The offscreen limit of 2 keeps the
	    				    	// nearby pages attached.
	    				    	if (posts.get(position).photos.size() >= 2) {
	    				    		viewHolder.gallery.setPageMargin(-(int)(padding / 1.2));
	    				    		viewHolder.gallery.setHorizontalFadingEdgeEnabled(true);
	    				    		viewHolder.gallery.setFadingEdgeLength(-(int)(padding / 1.2f)); 
	    				    		viewHolder.gallery.setOffscreenPageLimit(2);
	    				    	}
	    				    	// A new pager adapter over this bind's pages replaces any from the
	    				    	// item that last used this row.
	    				    	viewHolder.gallery.setAdapter(new GalleryPager(layouts));
	    				} else {
	    					viewHolder.gallery.setVisibility(View.GONE);
	    				}
	    				
	    				// Link cards from the previous item are cleared before the new ones are
	    				// inflated.
	    				viewHolder.links.removeAllViews();
	    				if (posts.get(position).links != null) {
	    					viewHolder.links.setVisibility(View.VISIBLE);
	    					
	    					// Each link is itself a FeedItem: username is the title, shareUrl the
	    					// address opened on tap, content the description and image an optional
	    					// thumbnail.
	    					for (final FeedItem link : posts.get(position).links) {
	    						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    						final LinearLayout linksLayout = (LinearLayout)inflater.inflate(R.layout.link_item, null, false);
	    						linksLayout.setOnClickListener(new OnClickListener() {
	    						    @Override
	    						    public void onClick(View v) {
	    						    	// The link opens in whatever activity handles ACTION_VIEW
	    						    	// for the URL; NEW_TASK is set because it starts from the
	    						    	// adapter's context.
	    						    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.shareUrl));
	    								browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    							    getContext().startActivity(browserIntent);
	    						    }
	    						});
	    						final SmartImageView linkImg = (SmartImageView) linksLayout.findViewById(R.id.image);
	    						// A link with no image hides its thumbnail view.
	    						if (link.image != null) {
	    							
	    							if (linkImg.getTag() != null) { 
	    								linkImg.setImageDrawable((Drawable)linkImg.getTag());
	    							} else {
	    								linkImg.setImageUrl(link.image, R.drawable.ic_loading, R.drawable.ic_loading, new OnCompleteListener() {
		    								@Override
		    								public void onComplete() {
		    									// The loaded drawable is stored as the view's tag,
		    									// and the branch above uses it when the tag is
		    									// present.
		    									linkImg.setTag(linkImg.getDrawable());
		    						        }
		    							});
	    							}
	    							
	    							linkImg.setVisibility(View.VISIBLE);
	    						} else
	    							linkImg.setVisibility(View.GONE);
	    						
	    						((TextView)linksLayout.findViewById(R.id.title)).setText(link.username);
	    						((TextView)linksLayout.findViewById(R.id.url)).setText(link.shareUrl);
	    						((TextView)linksLayout.findViewById(R.id.content)).setText(link.content);
	    						// Cards are added in list order below any cards already in the
	    						// container.
	    						viewHolder.links.addView(linksLayout);
	    					}
	    				} else {
	    					viewHolder.links.setVisibility(View.GONE);
	    				}
    				
				}
	        }
        }
		return rowView;
	}
	
	/**
	 * Pages are built ahead of time in getView. This adapter only adds a page to the pager when
	 * asked and removes it when the pager drops it, so the same layout object is both the page key
	 * and its view.
	 */
	private class GalleryPager extends PagerAdapter  {
		ArrayList<RelativeLayout> layouts;
		public GalleryPager(ArrayList<RelativeLayout> layouts) {
			this.layouts = layouts;
		}
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // A page's key object is its layout, so identity comparison is enough.
	        return view == ((RelativeLayout)object);
	    }
	    
	    @Override
	    public int getCount() {
	        return layouts.size();
	    }

	    /**
	     * Adds the prebuilt layout at index 0 of the pager's children and returns it as the page
	     * key.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup collection, int position) {
	        ((ViewPager) collection).addView(layouts.get(position), 0);
	        
	        return layouts.get(position);
	    }

	    /**
	     * Removes the layout from the pager; the list keeps it, so it can be added again when the
	     * page comes back.
	     */
	    @Override
	    public void destroyItem(ViewGroup collection, int position, Object view) {
	        ((ViewPager) collection).removeView((RelativeLayout) view);
	    }
	    
	}
	
	// Sends follow and like requests for list items
	private class FollowClickHandler extends AsyncTask<Void,Void,Void> {
		/**
		 * Only LIKE_TASK and FOLLOW_TASK make a request in doInBackground; any other value posts
		 * nothing and logs an empty response.
		 */
		public static final int LIKE_TASK = 1;
		public static final int FOLLOW_TASK = 2;
		public static final int USING_TASK = 3;
		public static final int USED_TASK = 4;
		public static final int WISH_TASK = 5;
		boolean success = false;
		String response = "";
		/**
		 * The status sent to the server, "1" for the new on state and "0" for off.
		 */
		String todo;
		int position;
		int type;
		int task;
	
		/**
		 * Stores the list position, not the item, so doInBackground reads posts.get(position) when
		 * it runs. The type argument is kept but not read; the endpoint choice uses profileType
		 * and itemType instead.
		 */
		public FollowClickHandler(int position, int task, int type, boolean status) {
			this.task = task;
			this.position = position;  
			this.type = type;
			if (status)
				todo = "1";
			else
				todo = "0";
		}
		
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	List<NameValuePair> attr = new ArrayList<NameValuePair>();
	    	// Follow posts the status to the users follow endpoint with the item's userID.
	    	if (task == FOLLOW_TASK) {
	    		attr.add(new BasicNameValuePair("status", todo));
	    		response = AppSettings.postURL("api/users/" + posts.get(position).userID + "/follow", attr, true, true);
	    	} else if (task == LIKE_TASK) {
	    		attr.add(new BasicNameValuePair("status", todo));
	    		// The brands like endpoint is used for the brand profile, the brand list, or any
	    		// itemType 2 row. Everything else, for example a product row, goes to the products
	    		// endpoint.
	    		if (profileType == ProfileFragment.BRAND_PROFILE || profileType == ProfileFragment.LIST_BRANDS || posts.get(position).itemType == 2)
	    			response = AppSettings.postURL("api/brands/" + posts.get(position).userID + "/like", attr, true, true);
	    		else
	    			response = AppSettings.postURL("api/products/" + posts.get(position).userID + "/like", attr, true, true);
	    	}
	    	
	    	// The raw response is only logged; success is never set from it.
	    	Log.v("A", "R: " + response);
	    	
	        return null;
	    }

	    /**
	     * Nothing runs after the request, so the flip made by the click stays whatever the server
	     * answered.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}
	
	/**
	 * true shows the liked text and pink heart, false the like text and grey heart; it looks the
	 * two views up inside the given bar.
	 */
	public void setLikeButton(LinearLayout liked, boolean toggle) {
		if (toggle) {
			((TextView)liked.findViewById(R.id.like_txt)).setText(context.getResources().getString(R.string.liked_text));
			((ImageView)liked.findViewById(R.id.like_img)).setImageResource(R.drawable.ic_heart_pink);
		} else {
			((TextView)liked.findViewById(R.id.like_txt)).setText(context.getResources().getString(R.string.like_text));
			((ImageView)liked.findViewById(R.id.like_img)).setImageResource(R.drawable.ic_heart_grey);
		}
	}
	
	/**
	 * Sends a post like or unlike for the item at position and, after completion, undoes the
	 * optimistic toggle when the server did not confirm it.
	 */
	private class LikeClickHandler extends AsyncTask<Void,Void,Void> {
		boolean success = false;
		String response = "";
		int position;
	
		public LikeClickHandler(int position) {
			this.position = position;
		}
		
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	List<NameValuePair> attr = new ArrayList<NameValuePair>();
    		
    		// liked is read when the task runs, so the request carries the state left by the click
    		// that started it.
    		if (posts.get(position).liked)
    			attr.add(new BasicNameValuePair("status", "1"));
        	else 
        		attr.add(new BasicNameValuePair("status", "0"));
    		response = AppSettings.postURL("api/posts/" + posts.get(position).postID + "/like", attr, true, true);
    		
	    	try {
	        	// success is set only when the response parses as JSON with status_code 200; a
	        	// parse error or any other code leaves it false.
	        	JSONObject reader = new JSONObject(response);
	    		if (reader.getInt("status_code") == 200)
	    			success = true;
	    	} catch (Exception ex) {
	    		
	    	}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Roll back the optimistic toggle when the request failed
	    	if (!success) {
	    		// Rollback trace: liked true with 6 likes becomes liked false with 5, the values
	    		// from before the tap.
	    		posts.get(position).liked = !posts.get(position).liked;
			    if (posts.get(position).liked)
			       posts.get(position).likes++;
			   else
			       posts.get(position).likes--;
	    	}
	    	
	    	// Rebinding runs either way, so a rolled-back like shows its old text, icon and count.
	    	adapter.notifyDataSetChanged();
	    	
	        super.onPostExecute(result);
	    }
	}
}
