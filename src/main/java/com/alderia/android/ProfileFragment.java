/*
 * Shows one paged list inside a full-window DialogFragment. The list is chosen by profileType: a
 * user, brand, product or hashtag header above its activity feed, a newsfeed, a directory of
 * people, brands, products or tags, search results, notifications, or the local upload queue.
 * create() and the chained setters fix identity and options before the fragment is added.
 * onCreateView then either redisplays lists handed in through set() or calls onPrepareRefresh,
 * which runs loadProfile (profile object, or follow counts for MY_FEED) and then loadProcess,
 * which fetches pages into the flat mItems and the three-per-row mGItems. The shared flags
 * isLoading and thisIsTheEnd gate every fetch, while current_page_count and max_page_count track
 * paging. For MY_FEED and UPLOAD_PROGRESS, a thread started in onStart posts to the static
 * updateHandler every two seconds until onStop interrupts it.
 */
package com.alderia.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends DialogFragment {

	/**
	 * Values for profileType. Each value picks the header built in onCreateView, the profile URL
	 * in loadProfile, the page URL in loadProcess and how each JSON row is parsed. MY_PROFILE and
	 * MY_FEED hold the lowest values even though they are declared last. FROM_SLUG and
	 * WISHLIST_FROM_SLUG never stay in profileType: loadProfile replaces them with the resolved
	 * type once the slug is split.
	 */
	public final static int USER_PROFILE = 3;
	public final static int PRODUCT_PROFILE = 4;
	public final static int BRAND_PROFILE = 5;
	public final static int HASHTAG = 6;
	public final static int FROM_SLUG = 7;
	public final static int FOLLOWERS = 8;
	public final static int FOLLOWING = 9;
	public final static int WORLD = 10;
	public final static int COUNTRY = 11;
	public final static int LIST_BRANDS = 12;
	public final static int LIST_PRODUCTS = 13;
	public final static int LIST_HASHTAGS = 14;
	public final static int LIST_PEOPLE = 15;
	public final static int GRID = 16;
	public final static int SINGLE_POST = 17;
	public final static int SEARCH = 18;
	public final static int WISHLIST_FROM_SLUG = 19;
	public final static int WISHLIST = 20;
	public final static int NOTIFICATIONS = 21;
	public final static int UPLOAD_PROGRESS = 22;
	public final static int MY_FEED = 2;
	public final static int MY_PROFILE = 1;
	public final static int AT_MENTION = 23;
	public final static int USER_PRODUCTS = 24;
	public final static int BRAND_PRODUCTS = 25;
	
	
	/**
	 * Total page count reported by the server, or -1 while unknown. loadProcess(true) resets it to
	 * -1, and the first successful page then sets it from pagination.total_pages. It becomes 0
	 * when pagination is null or "[]", which makes that response count as having no rows.
	 */
	public int max_page_count = -1;
	/**
	 * Page size sent as results=. A page with fewer rows than this marks the end of the list. The
	 * same value turns a handed-in list size back into a page number in onCreateView.
	 */
	public int entry_count = 15;
	public int page_count = 4;
	public int next_page_count = 4;
	/**
	 * One-based page number sent as page=. It is reset to 1 by loadProcess(true) and incremented
	 * after every successful page.
	 */
	public int current_page_count = 1;
	
	/**
	 * Raw JSON of the last loaded profile result. When it is non-null and the type is not HASHTAG,
	 * the more-info button sends it as a string to MoreInfoActivity.
	 */
	JSONObject profileObj = null;
	
	Thread updateThread;
	FragmentManager fragmentManager;
	 private ProfileArrayAdapter adapter;
	 private ProfileGridArrayAdapter gadapter;
		 /**
		  * Grid rows of exactly three slots, where trailing slots of the last row may be null. The
		  * same list object is handed to gadapter, so it is cleared and refilled in place rather
		  * than replaced; that way the adapter keeps seeing the current data.
		  */
		 private List<FeedItem[]> mGItems;
		 /**
		  * Flat list behind adapter. As with mGItems, the object given to the adapter is kept for
		  * the fragment's lifetime, so loads use removeAll and addAll on it instead of assigning a
		  * new list.
		  */
		 private List<FeedItem> mItems;
		 /**
		  * Current user's relation to the shown profile, read from the profile response. Each flag
		  * flips at once when its button is tapped, and prepareProfile uses it to pick the on or
		  * off look of that button.
		  */
		 boolean isFollowing = false, isLike = false, isWish = false, isUsed = false,
				 isUsing = false, isSubscribed = false;
		 boolean isChild = false;

		FeedItem loadMoreItem;
	 boolean appendTop = true;
	 /**
	  * Set once a short page, the last known page, an empty result or an error arrives.
	  * onPrepareLoadMore does nothing while it is true. Only onPrepareRefresh clears it, so paging
	  * resumes only after a full reload.
	  */
	 boolean thisIsTheEnd = false;
	/**
	 * True from the moment a request is started until its completion path clears it.
	 * onPrepareRefresh and onPrepareLoadMore both refuse to start another request while it is set.
	 */
	boolean isLoading = false;
	/**
	 * Holds the body of the last response that failed to parse.
	 */
	String getResponse ="";
	int profileType;
	String name, userID, title, firstName, lastName, mobileNo, country, email;
	/**
	 * Display strings copied from the profile response. Counts are kept as the server's text and
	 * shown as-is in the info grid.
	 */
	String picture, desc, posts, followers, following, brand_likes, product_likes,
			wishlist, reviews, product, tag_subscriptions,
			beautytable;
	boolean isFirstRefresh = true;
    /**
     * Set for every type whose list gets some header. After a profile loads, profileTop inside
     * profileView is made visible only when this is true.
     */
    boolean showProfile = false;
    /**
     * True while rListView shows gadapter rather than adapter. The scroll checks use it to measure
     * mGItems instead of mItems.
     */
    boolean showGrid = false;
    /**
     * Set by onCreateDialog. That method runs only when the fragment is shown as a dialog, and it
     * runs before onCreateView, so the close button and the dialog-aware adapter are chosen
     * correctly.
     */
    boolean isDialog = false;
    /**
     * Post id from openComment. While it is non-null, the first successful page opens a
     * CommentFragment on the first list item.
     */
    String commentId = null;
    /**
     * Marks that setActiveSearchHandler supplied activeSearchHandler. The adapter is then built
     * with the handler instead of a dialog.
     */
    boolean isActiveSearch = false;
	/**
	 * True only while a FROM_SLUG or WISHLIST_FROM_SLUG lookup is in flight. The response is then
	 * read from results[0].<slugType> instead of results.
	 */
	boolean fromSlug = false;
	String slugType="";
	String slug="";
	Handler activeSearchHandler;
	/**
	 * Passed to ProfileArrayAdapter. setFollowOnly turns it on for the welcome-guide directories.
	 */
	boolean isFollowOnly = false;
	/**
	 * When true, every page request carries &photo=1. The grid button sets it and the list button
	 * clears it.
	 */
	boolean photosOnly = false;
	/**
	 * Makes onStart run the polling thread and onStop interrupt it. It is set for UPLOAD_PROGRESS
	 * and MY_FEED in onCreateView.
	 */
	boolean toUpdateThread = false;
	/**
	 * Search object filter. A non-zero value is appended as obj=<value> to SEARCH requests.
	 */
	int filterType = 0;
	/**
	 * Index of the tip last shown by prepareFirstPostGuide, or -1 before the first call. Each
	 * later call advances it by one, wrapping around the tip array.
	 */
	int firstpostTip = -1;
	/**
	 * follow_count and the two like counts come from getFollowCounts and drive the MY_FEED welcome
	 * guide while any of them is below 5. posts_count comes from a user profile and drives the
	 * first-post guide on MY_PROFILE.
	 */
	int follow_count = 0,
			products_like_count = 0,
			brands_like_count = 0,
			posts_count = 0;
    /**
     * Set by create(), or by onCreateView when state is restored. A null value at that point tells
     * onCreateView that the fields still need to be read from the saved Bundle. CheckHandler also
     * reaches the fragment through it.
     */
    ProfileFragment thisFragment;
    /**
     * Click count given to the adapter when non-zero, set by the welcome guide from the matching
     * progress count.
     */
    public int clickLikes = 0;
    
    /**
     * The style must be set before super.onCreate and before any dialog is built, so that a dialog
     * instance also gets no frame and the AppCompat theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat);
        super.onCreate(savedInstanceState);
        
    }
    /**
     * Initializer that returns this so setters can be chained after new ProfileFragment(). It must
     * run before the fragment is added, because onCreateView reads these fields. Setting
     * thisFragment here also stops onCreateView from overwriting them with saved state.
     */
    public ProfileFragment create(String title, String userID, int profileType, boolean isChild){
    	this.title = title;
    	this.userID = userID;
    	this.profileType = profileType;
    	this.isChild = isChild;
    	this.thisFragment = this;
    	return this;
    }
    public ProfileFragment setFilter(int filterType){
    	this.filterType = filterType;
    	return this;
    }
    /**
     * Hands in an already-loaded list together with its name. When name is non-null and the list
     * is non-empty, onCreateView redisplays it without a network refresh. The given list object
     * itself becomes mItems, so later loads change the caller's list.
     */
    public ProfileFragment set(String name, List<FeedItem> mItems){
    	this.name = name;
    	this.mItems = mItems;
    	return this;
    }
    /**
     * Asks the fragment to open a comment view on the first item after its first successful page.
     * loadProcess clears the id once the view is shown.
     */
    public ProfileFragment openComment(String commentId){
    	this.commentId = commentId;
    	return this;
    }
    /**
     * The handler receives message 101 after a page that ends with an empty result and 102 after
     * any other successful page. Its presence also restricts SEARCH requests with obj=1,2,3.
     */
    public ProfileFragment setActiveSearchHandler(Handler handler){
    	isActiveSearch = true;
    	this.activeSearchHandler = handler;
    	return this;
    }
    public ProfileFragment setFollowOnly(){
    	isFollowOnly = true;
    	return this;
    }
    public ProfileFragment setNumberClicks(int clicks){
    	this.clickLikes = clicks;
    	return this;
    }
    /**
     * Runs only when the fragment is shown through show(), not when it is added to a container.
     * The window feature must be requested before content is set. Setting isDialog here makes
     * onCreateView add the close button and give the Dialog to the adapter.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
    	Dialog d = super.onCreateDialog(savedInstanceState);
    	d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	d.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    	this.isDialog = true;
    	return d;
    }
	LinearLayout moreInfoBtn;
	LinearLayout likeBtn, followBtn, pmBtn, usedBtn, usingBtn, wishBtn, 
	subscribeBtn;
	LinearLayout changePhotoBtn;
	LinearLayout headerLayout;
	LinearLayout profileView;
	LinearLayout info;
	LinearLayout infoDesc;
	TextView errorBox;

	LinearLayout empty_guide_list_item;
	LinearLayout post_guide_list_item;
	
	 PullToRefreshListView rListView;
	 ProgressBar loadMore;
	/**
	 * Builds the list, its header for the current type and both adapters. It then either starts a
	 * refresh or redisplays data the instance already holds, which happens after set() or when a
	 * retained instance is shown again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Only title, isChild, userID and profileType survive recreation; everything else is
		// rebuilt by the next load. A fragment made through create() keeps its own values, even
		// when a pager hands it the saved state of the page it replaces.
		if(savedInstanceState!=null&&thisFragment==null){
			title = savedInstanceState.getString("title");
			isChild = savedInstanceState.getBoolean("isChild");
			userID = savedInstanceState.getString("userID");
			profileType = savedInstanceState.getInt("profileType");	
			thisFragment = this;
		}
		// Top-level fragments, apart from notifications and the upload list, send 502 to
		// MainActivity.handler before inflating.
		if(!isChild){
			if(profileType!=NOTIFICATIONS
					&&profileType!=UPLOAD_PROGRESS){
				MainActivity.handler.sendEmptyMessage(502);
			}
		}
        View rootView = inflater.inflate(R.layout.frame_profile, container, false);
        fragmentManager = getActivity().getSupportFragmentManager();

        errorBox = (TextView) rootView.findViewById(R.id.error_box);
        
		// Tapping the error text retries the whole load through onPrepareRefresh. That method is
		// the only way, besides pull-to-refresh, to clear thisIsTheEnd after a failure.
		errorBox.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				onPrepareRefresh();
			}});
		profileView = (LinearLayout)View.inflate(getActivity(), R.layout.profile_info, null);
		// Spinner used as the list footer. Its visibility, not its presence, shows whether a page
		// request is running.
		loadMore = new ProgressBar(getActivity());
		// Placeholder item marked with "LOADING" content.
		loadMoreItem = new FeedItem();
		loadMoreItem.content = "LOADING";
        likeBtn = (LinearLayout) profileView.findViewById(R.id.like_btn);
        followBtn = (LinearLayout) profileView.findViewById(R.id.follow_btn);
        pmBtn = (LinearLayout) profileView.findViewById(R.id.pm_btn);
        usedBtn = (LinearLayout) profileView.findViewById(R.id.used_btn);
        usingBtn = (LinearLayout) profileView.findViewById(R.id.using_btn);
        wishBtn = (LinearLayout) profileView.findViewById(R.id.wish_btn);
        subscribeBtn = (LinearLayout) profileView.findViewById(R.id.subscribe_btn);
        changePhotoBtn = (LinearLayout) profileView.findViewById(R.id.change_photo_btn);
        info = (LinearLayout) profileView.findViewById(R.id.info_grid);
        infoDesc = (LinearLayout) profileView.findViewById(R.id.info_grid_desc);
        // Every action button starts hidden. prepareProfile shows only the ones that fit the
        // resolved type once a profile has loaded.
        likeBtn.setVisibility(View.GONE);
        followBtn.setVisibility(View.GONE);
         pmBtn.setVisibility(View.GONE);
        usedBtn.setVisibility(View.GONE);
        usingBtn.setVisibility(View.GONE);
        wishBtn.setVisibility(View.GONE);
        subscribeBtn.setVisibility(View.GONE);
        changePhotoBtn.setVisibility(View.GONE);
        
         // layoutButtons holds the grid toggle, the list toggle and the more-info button. A View
         // can have only one parent, so the types that put it inside profileView below must stay
         // disjoint from MY_FEED, child HASHTAG, WORLD and COUNTRY, which add it as a list header
         // further down.
         layoutButtons = (LinearLayout) View.inflate(getActivity(), R.layout.layout_buttons, null);
		gridBtn = (LinearLayout) layoutButtons.findViewById(R.id.gridButton);
		listBtn = (LinearLayout) layoutButtons.findViewById(R.id.listButton);
		moreInfoBtn = (LinearLayout) layoutButtons.findViewById(R.id.infoButton);
		moreInfoBtn.setVisibility(View.GONE);
		if(profileType!=FOLLOWERS
				&&profileType!=FOLLOWING
				&&profileType!=WISHLIST
				&&profileType!=WISHLIST_FROM_SLUG
				&&profileType!=NOTIFICATIONS
				&&profileType!=UPLOAD_PROGRESS
				&&profileType!=WORLD
				&&profileType!=COUNTRY&&
				profileType!=MY_FEED
				&& profileType!=LIST_PRODUCTS
				&& profileType!=LIST_PEOPLE
				&& profileType!=LIST_BRANDS
				&& profileType!=LIST_HASHTAGS
				&&profileType!=SINGLE_POST&&
				profileType!=SEARCH
				&&profileType!=NOTIFICATIONS
				&&profileType!=UPLOAD_PROGRESS
				&&!(profileType==HASHTAG&&isChild)){
		   ((LinearLayout) profileView.findViewById(R.id.moreinfo)).addView(layoutButtons);
		}
				
	       // Switches to the grid and reloads with the photo filter. photosOnly is set before
	       // onPrepareRefresh so that the new request already carries &photo=1. The CheckHandler
	       // message checks whether the rows on screen already reach the end of the list.
	       gridBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					showGrid = true;
					rListView.setAdapter(gadapter);

					((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid_on);
					((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list);
					gadapter.notifyDataSetChanged();
					new CheckHandler(thisFragment).sendEmptyMessage(0);
					photosOnly = true;
					onPrepareRefresh();
				}
		       });

		       // Reverse of the grid button: back to the flat adapter, the photo filter cleared
		       // and a fresh reload. listBtn is also clicked from code by loadProcess after an
		       // empty grid falls back to the list.
		       listBtn.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						showGrid = false;
						rListView.setAdapter(adapter);

						((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid);
						((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list_on);
						gadapter.notifyDataSetChanged();
						new CheckHandler(thisFragment).sendEmptyMessage(0);
						photosOnly = false;
						onPrepareRefresh();
					}
			       });

		   // Lists already present from set() or from a retained instance are kept, so their
		   // content survives a new view.
		   if(mItems==null) mItems = new ArrayList<FeedItem>();
		   if(mGItems==null) mGItems = new ArrayList<FeedItem[]>();
		// Only one of the search handler or the Dialog reaches the adapter. An active search wins
		// even when the fragment is also a dialog, and then no close button is added.
		if(isActiveSearch){
			adapter = new ProfileArrayAdapter(getActivity(), getActivity().getBaseContext(), mItems,
					profileType, userID, null, activeSearchHandler, isFollowOnly);
		}
		else if(isDialog){
			adapter = new ProfileArrayAdapter(getActivity(), getActivity().getBaseContext(), mItems,
					profileType, userID, getDialog(), null, this.isFollowOnly);
        	Button closeBtn = (Button)rootView.findViewById(R.id.closeBtn);
        	closeBtn.setVisibility(View.VISIBLE);
        	closeBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					getDialog().dismiss();
					
				}});
		}
		else
			adapter = new ProfileArrayAdapter(getActivity(), getActivity().getBaseContext(), mItems,
					profileType, userID, null, null, isFollowOnly);
		// Copies the welcome-guide click count into the adapter only when setNumberClicks gave a
		// non-zero value.
		if(clickLikes!=0)adapter.clickLikes = clickLikes;
		 gadapter = new ProfileGridArrayAdapter(getActivity(), getActivity().getBaseContext(), mGItems,
				profileType, userID);

		 rListView = (PullToRefreshListView) rootView.findViewById(R.id.feed);
		 ListView lv = rListView.getRefreshableView();   
		 // The footer is added before any setAdapter call, which older ListView versions require
		 // for footers to appear.
		 lv.addFooterView(loadMore);
		 rListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState){
		        	
		        	
		        }

				// Starts the next page when the last visible position comes within about two rows
				// of the data size. For example, with 15 rows in mItems, a last visible position
				// of 13 gives 13 - 2 + 4 = 15, which is at least 15, so a page is requested.
				// onPrepareLoadMore ignores the repeated calls while a load runs or after the end.
				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					
					int listSize;
		        	if(showGrid)listSize = mGItems.size();
		        	else listSize = mItems.size();
                    if ((rListView.getRefreshableView().getLastVisiblePosition() - 2 + 4) >= listSize)
                    {
                        onPrepareLoadMore();
                    }
                    
				}
		    });

	       // The MY_FEED header holds a one-column grid of pending uploads, expanded to its full
	       // height so it does not scroll on its own, with the toggles below it. uploadFeed is a
	       // new list filled from AppSettings.source, and updateHandler rebuilds it on every poll.
	       if(profileType==MY_FEED){
	    	   headerLayout = new LinearLayout(getActivity());
	    	   headerLayout.setOrientation(LinearLayout.VERTICAL);
	    	   uploadGrid = new ExpandableHeightGridView(getActivity());
	    	   uploadGrid.setNumColumns(1);
	    	   uploadGrid.setExpanded(true);
	    	   headerLayout.addView(uploadGrid);
	    		showProfile = true;
			   headerLayout.addView(layoutButtons);
			   
			   lv.addHeaderView(headerLayout);
			   uploadFeed = new ArrayList<FeedItem>();
			   uploadFeed.addAll(AppSettings.source.getAll());
			   uploadAdapter = new ProfileArrayAdapter(getActivity(), getActivity(), uploadFeed, UPLOAD_PROGRESS,
					   AppSettings.account_id, null, null, false);
			   uploadGrid.setAdapter(uploadAdapter);
	       }
	       else if(profileType==HASHTAG&&isChild){
	    	   // A child hashtag list shows only the grid and list toggles as its header, without
	    	   // a profile block.
	    	   showProfile = true;
			   lv.addHeaderView(layoutButtons); 
	       }
	       else if((profileType!=WORLD&&profileType!=COUNTRY&&!(profileType==MY_FEED)&&
	    		   profileType!=LIST_PRODUCTS
	    		   && profileType!=LIST_BRANDS
	    		   && profileType!=LIST_HASHTAGS
	    		   && profileType!=LIST_PEOPLE
	    		   && profileType!=SINGLE_POST&&
	    		   profileType!=SEARCH
	    		   &&profileType!=NOTIFICATIONS
	    		   && profileType != FOLLOWERS
	    		   && profileType != FOLLOWING)){
	    	   // Every remaining type that has a profile gets profileView inside headerLayout. The
	    	   // guide views are added to the same wrapper later. profileTop stays hidden until a
	    	   // profile response arrives.
	    	   showProfile = true;
	    	   headerLayout = new LinearLayout(getActivity());
	    	   headerLayout.setOrientation(LinearLayout.VERTICAL);
	    	   headerLayout.addView(profileView);
	    	   lv.addHeaderView(headerLayout);
	    	   ((LinearLayout)profileView.findViewById(R.id.profileTop)).setVisibility(View.GONE);

	       }
	       else if(profileType==WORLD||profileType==COUNTRY){
	    		// World and country feeds get only the toggles as their header.
	    		showProfile = true;
				   lv.addHeaderView(layoutButtons);
	       }

	       // Hashtags open on the grid adapter. The photo filter and showGrid are turned on only
	       // for a fresh open with no name. For a list handed in through set(), showGrid stays
	       // false and the reuse branch below puts the flat adapter back.
	       if(profileType==HASHTAG){
	    	   rListView.setAdapter(gadapter);
	              ((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid_on);
	              ((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list);
	              if(this.name==null){
	            	  showGrid = true;  
	            	  photosOnly = true;
	              }
	       }
	       else {
	    	   rListView.setAdapter(adapter);

	              ((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid);
	              ((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list_on);
	       }

	    	   // Pull-to-refresh and reaching the last item both go through the same guarded entry
	    	   // points. A pull while a load runs therefore starts nothing new.
	    	   rListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> listView) {
					
					onPrepareRefresh();
					 
				}
			});
	    	   rListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){

				@Override
				public void onLastItemVisible() {

					onPrepareLoadMore();
				}
	    		   
	    	   });
	       // The dialog header text appears only for notifications and uploads. Other types set
	       // the activity title instead, unless they are shown as a dialog.
	       TextView dialogHeader = (TextView) rootView.findViewById(R.id.dialog_header);
	       if(this.profileType==NOTIFICATIONS){
	    	   dialogHeader.setVisibility(View.VISIBLE);
	    	   dialogHeader.setText(getActivity().getResources().getString(R.string.notifications_text));
	       }
	       else if(this.profileType==UPLOAD_PROGRESS){
	    	   dialogHeader.setVisibility(View.VISIBLE);
	    	   dialogHeader.setText(getActivity().getResources().getString(R.string.uploads_text));
	    	   // The upload list is never paged: it is marked as finished with pull-to-refresh
	    	   // disabled and polling enabled. The first fill still happens because
	    	   // onPrepareRefresh below clears thisIsTheEnd and loadProcess copies the local
	    	   // upload source.
	    	   this.isFirstRefresh = false;
	    	   thisIsTheEnd = true;
	    	   isLoading = false;
	    	   loadMore.setVisibility(View.GONE);
	    	   rListView.setMode(Mode.DISABLED);
	    	   toUpdateThread = true;
	       }
	       
	       else if(!isDialog){
	    	   // A child fragment titles the activity with the explore text rather than its own
	    	   // title.
	    	   if(isChild) getActivity().setTitle(getActivity().getResources().getString(R.string.explore_text));
		       else getActivity().setTitle(title);
	       }
	       
	       // Inflated here but attached to headerLayout only by prepareWelcomeGuide or
	       // prepareFirstPostGuide. They are inflated fresh with each view, so they have no parent
	       // yet.
	       empty_guide_list_item = (LinearLayout) inflater.inflate(R.layout.empty_guide_list_item, null);
	       post_guide_list_item = (LinearLayout) inflater.inflate(R.layout.post_guide_list_item, null);
	       // The MY_FEED upload grid is refreshed by the polling thread.
	       if(profileType==MY_FEED)toUpdateThread = true;
	       // Without a name or without rows there is nothing to redisplay, so a full load starts
	       // with the pull indicator shown.
	       if(this.name==null||this.mItems.size()==0){
	    	   isFirstRefresh = true;
		       isLoading = false;
		       rListView.setRefreshing();
		      onPrepareRefresh();
	       }
	       else {
	    	   // Redisplay path: the header, guides and paging state are rebuilt from fields kept
	    	   // by the instance, without any request.
	    	   if((this.follow_count<5
		    	       	||this.products_like_count<5||
		    	       	this.brands_like_count<5)
		    	       	&&this.profileType==MY_FEED) prepareWelcomeGuide();
	    	   if(this.posts_count==0&&this.profileType==MY_PROFILE){
	    		   prepareFirstPostGuide();
	    	   }
	    	   ((LinearLayout)profileView.findViewById(R.id.profileTop)).setVisibility(View.VISIBLE);	
	    	   // Top-level feed and profile types send 503 and then 501 to MainActivity.handler,
	    	   // with userID, type and name in the Bundle of the second message.
	    	   if((this.profileType==WORLD||this.profileType==COUNTRY||this.profileType==MY_FEED||
		    		   this.profileType==MY_PROFILE||this.profileType==USER_PROFILE||
		    		   this.profileType==BRAND_PROFILE||this.profileType==PRODUCT_PROFILE
		    		   ||this.profileType==HASHTAG)
		    		   &&!isChild){
			    		Message msg;
		   	       		msg = new Message();
		   	   			msg.what = 503;
		   	   			MainActivity.handler.sendMessage(msg);
		   	   		    Bundle b = new Bundle();
		   	   		    b.putString("userID", this.userID);
		   	   		    b.putInt("type", this.profileType);
		   	   		    b.putString("name", this.name);
    			   		msg = new Message();
    			   		msg.what = 501;
    			   		msg.setData(b);
    			   		MainActivity.handler.sendMessage(msg);
	    	   }
	    	   // Fills the header from the stored profile fields and removes the header for list
	    	   // types.
	    	   prepareProfile();
	    	   
	    	   // Page to request next, taken from the number of rows kept. For example, 30 rows
	    	   // with entry_count 15 gives 30 / 15 + 1 = 3. With 20 rows, integer division gives
	    	   // 2, so page 2 is asked for again.
	    	   this.current_page_count = this.mItems.size()/this.entry_count + 1;
	    	   // A single post never pages, so the footer is hidden and load-more is blocked.
	    	   if(this.profileType==SINGLE_POST){
	    		   isFirstRefresh = false;
	    	   thisIsTheEnd = true;
	    	   isLoading = false;
	    	   loadMore.setVisibility(View.GONE);
	    	   }
	    	   
	    	   else isFirstRefresh = true;
	    	   // The footer follows isLoading, so a request that was already running when the view
	    	   // was rebuilt still shows its spinner.
	    	   if(!this.isLoading) loadMore.setVisibility(View.GONE);
	    	   else loadMore.setVisibility(View.VISIBLE);
	    	   // The adapter and toggle icons are set again from showGrid, because the HASHTAG
	    	   // branch above may have picked the grid adapter before the kept mode was known.
	    	   if(this.showGrid){
				   rListView.setAdapter(gadapter);

				      ((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid_on);
				      ((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list);
			       }
			       else {
			    	   rListView.setAdapter(adapter);

					      ((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid);
					      ((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list_on);
				       }
		       
		       adapter.notifyDataSetChanged();
		       gadapter.notifyDataSetChanged();
	       }
	       return rootView;
	}
	/**
	 * Full reload from page 1. It is ignored while any request runs. Clearing thisIsTheEnd here is
	 * what lets paging resume after an error or the end of a list.
	 */
	private void onPrepareRefresh(){
		if(!isLoading){
			errorBox.setVisibility(View.GONE);
			   this.thisIsTheEnd = false;
	      	   isLoading = true;
	      	   loadMore.setVisibility(View.VISIBLE);
	      	   loadProfile();			
		}
	}
	/**
	 * Requests the next page only when no request runs and the end has not been reached.
	 */
	private void onPrepareLoadMore(){
		if (!isLoading && !thisIsTheEnd) {
			errorBox.setVisibility(View.GONE);
	           isLoading = true;
	           loadMore.setVisibility(View.VISIBLE);
	           // Requests only while the page number lies within the known total, or while the
	           // total is still unknown (-1).
	           if(current_page_count<=max_page_count||max_page_count==-1)loadProcess(false);      }
	  }
	/**
	 * First half of a load. Feed and list types skip the profile request and call loadProcess
	 * directly; MY_FEED first fetches follow counts. Profile types fetch their profile object,
	 * fill the header fields, and call loadProcess(true) from the success callback.
	 */
	private void loadProfile(){
		if(profileType==WORLD||profileType==COUNTRY||profileType==MY_FEED
				||profileType==SINGLE_POST||profileType==SEARCH
				  || profileType == FOLLOWERS
				|| profileType==UPLOAD_PROGRESS
				|| profileType==NOTIFICATIONS
				|| profileType == FOLLOWING){
			// Feed-style types have no profile, so the current activity title becomes name.
			this.name = (String) this.getActivity().getTitle();
			if((this.profileType==WORLD||this.profileType==COUNTRY||this.profileType==MY_FEED)&&
		    		   !isChild){
			    		Message msg;
	   	       		msg = new Message();
	   	   			msg.what = 503;
	   	   			MainActivity.handler.sendMessage(msg);
	   	   		    Bundle b = new Bundle();
	   	   		    b.putString("userID", this.userID);
	   	   		    b.putInt("type", this.profileType);
	   	   		    b.putString("name", this.name);
			   		msg = new Message();
			   		msg.what = 501;
			   		msg.setData(b);
			   		MainActivity.handler.sendMessage(msg);
				}
		     // MY_FEED needs the follow and like counts for its welcome guide first.
		     // getFollowCounts starts the page load itself once the counts arrive.
		     if(profileType==MY_FEED){
		       	  getFollowCounts();
		     }
		     else{
		    	 loadProcess(true);
		     }
	     }else {
	    	 	// Directory types use fixed names and go straight to page loading.
	    	 	if(profileType==LIST_BRANDS){
	    	 		this.name = "Brands";
	    	 		loadProcess(true);
	    	 	}
	    	 	else if(profileType==LIST_PRODUCTS){
	    	 		this.name = "Products";
	    	 		loadProcess(true);
	    	 	}
	    	 	else if(profileType==LIST_HASHTAGS){
	    	 		this.name = "Hashtags";
	    	 		loadProcess(true);
	    	 	}
	    	 	else if(profileType==LIST_PEOPLE){
	    	 		this.name = "People";
	    	 		loadProcess(true);
	    	 	}
	    	 	else{
	    	 // extras is appended by AppSettings.agetURL to the query.
	    	 String getURL = "";
	    	 String extras = "";
	    	 fromSlug = false;
	    	 if(profileType==MY_PROFILE
	    			 ||profileType==WISHLIST){
	    		 getURL = "api/users/"+this.userID;}
	    	 else if(profileType==MY_FEED){
	    		 getURL = "api/me/";
	    	 }
	    	 else if(profileType==USER_PROFILE
	    			 ||profileType==FOLLOWERS
	    			 ||profileType==FOLLOWING
	    			 ||profileType==USER_PRODUCTS
	    			 ||profileType==BRAND_PRODUCTS){
	    		 getURL = "api/users/"+this.userID;
	    	 }
	    	 else if(profileType==BRAND_PROFILE){
	    		 getURL = "api/brands/"+this.userID;
	    	 }
	    	 else if(profileType==PRODUCT_PROFILE){
	    		 getURL = "api/products/"+this.userID;
	    	 }
	    	 else if(profileType==HASHTAG){
	    		 // A hashtag opened with only an id falls back to userID as the tag word.
	    		 // onSaveInstanceState stores the tag word in userID for this reason.
	    		 if(this.name==null) this.name = this.userID;
	    		 getURL = "api/tags/"+this.name;
	    	 }
	    	 else if(profileType==WORLD){
	    		 getURL = "api/newsfeed/";
	    	 }
	    	 else if(profileType==COUNTRY){
	    		 getURL = "api/newsfeed";
	    		 extras = "?country="+AppSettings.country2;
	    	 }
	    	 else if(profileType==FROM_SLUG||profileType==WISHLIST_FROM_SLUG){
	    		 fromSlug = true;
	    		 String[] getSlug = this.userID.split("/");
	    		 String type = getSlug[0];
	    		 String slug = getSlug[1];

	    		 // The wishlist variant looks the owner up as a user but keeps WISHLIST as the
	    		 // type, so the pages come from the wish-list endpoint.
	    		 if(profileType==WISHLIST_FROM_SLUG){
		    		 profileType = WISHLIST;
		    		 this.slugType = "user";
		    		 type = "1";
		    	 }
	    		 else if(type.equals("u")){
	    			 profileType = USER_PROFILE;
	    			 this.slugType = "user";
	    			 type = "1";
	    		 }
	    		 else if(type.equals("p")){
	    			 profileType = PRODUCT_PROFILE;
	    			 this.slugType = "product";
	    			 type = "3";
	    		 }
	    		 else if(type.equals("b")){
	    			 profileType = BRAND_PROFILE;
	    			 this.slugType = "brand";
	    			 type = "2";
	    		 }
	    		 else if(type.equals("tag")){
	    			 profileType = HASHTAG;
	    			 this.slugType = "hashtag";
	    			 type = "4";
	    		 }
	    		 else type = "";
	    		 getURL = "api/search";
	    		 extras = "&obj="+type+"&term="+slug;
	    	 }
	    	 AppSettings.agetURL(getActivity(), getURL, true, true, extras,
	    			 null, new AsyncHttpResponseHandler(){

					// Time between onStart and onFinish, logged only.
					long time;
			    		boolean success = false;
			    		@Override
			    		public void onStart() {
			    			time = System.currentTimeMillis();
			    		}
			    		
			    		@Override
			    		public void onFinish(){
			    			time = System.currentTimeMillis()-time;
			    			Log.v("TIME TAKEN", "Profile: "+time);
			    		}
						// A failed profile request ends the load with the error box shown.
						// thisIsTheEnd keeps scrolling from retrying until a refresh.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							adapter.notifyDataSetChanged();
							gadapter.notifyDataSetChanged();
							rListView.onRefreshComplete();
							errorBox.setVisibility(View.VISIBLE);
							loadMore.setVisibility(View.GONE);
							isLoading = false;
							thisIsTheEnd = true;
						}

						// Copies the profile fields for the resolved type, then redraws the header
						// and starts the first page. Any exception in parsing skips success, so
						// the error path below runs instead.
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
				                String response = new String(responseBody);

				                  try {
				                	  JSONObject jObj = new JSONObject(response);
				                	  // A response whose status_code is not 200 leaves every field
				                	  // as it was but still reaches success below, so the header
				                	  // is redrawn from old values and the feed load still runs.
				                	  if(jObj.getInt("status_code")==200){
				                		  JSONObject result;
				                		  // Slug lookups come back as search results, so the first
				                		  // result's object under slugType, for example "user", is
				                		  // taken.
				                		  if(fromSlug){
				                			  result = jObj.getJSONArray("results").getJSONObject(0).
				                					  getJSONObject(slugType);
				                		  }
				                		  else result = jObj.getJSONObject("results");
				                		  // The server id replaces userID. For slug lookups this
				                		  // turns "u/name" into the real id that every later URL
				                		  // and button call needs.
				                		  userID = result.getString("id");
				                		  profileObj = result;
				                		  // Hashtags expose tagword where other objects have slug.
				                		  // The slug is passed on to EditProfileActivity.
				                		  if(profileType==HASHTAG){
				                			slug = result.getString("tagword"); 
				                		  }
				                		  else slug = result.getString("slug"); 
				                		  // All user-based types share one field set, including
				                		  // the follower and following lists, the user's product
				                		  // lists and the wish list.
				                		  if(profileType == MY_PROFILE
				                				  ||profileType==USER_PROFILE
				                				  ||profileType == FOLLOWERS
				                				  ||profileType==FOLLOWING
				                				  ||profileType==WISHLIST
				                				  ||profileType==USER_PRODUCTS
				                				  ||profileType==BRAND_PRODUCTS){
				                			  // email is skipped when it is null, and contact1
				                			  // becomes "" when null. first_name, last_name and
				                			  // the other fields below are read without a null
				                			  // check, so a missing key throws and ends the load
				                			  // through the error path.
				                			  if(!result.isNull("email")) email = result.getString("email");
				                			  firstName = result.getString("first_name");
				                			  lastName = result.getString("last_name");
				                			  if(result.isNull("contact1")) mobileNo = "";
				                			  else mobileNo = result.getString("contact1");
				                			  // Only the two-letter alpha2 code of the country
				                			  // object is kept.
				                			  if(!result.isNull("country")){
				                			  JSONObject getCountry = result.getJSONObject("country");
				                			  country = getCountry.getString("alpha2");
				                			  }
				                			  name = result.getString("full_name");
					                		  picture = result.getString("profile");
					                		  desc = result.getString("profile_status");
					                		  // org.json returns the text "null" for a JSON null
					                		  // read with getString, so that text is also treated
					                		  // as empty.
					                		  if(desc == null)desc = "";
					                		  else if(desc.equals("null")) desc = "";
					                		 
					                 		  posts_count = result.getInt("posts_count");
					                 		 posts = result.getString("posts_count");
					                		  followers = result.getString("followers_count");
					                		  following = result.getString("following_count");
					                		  if(!result.isNull("following")&&result.getBoolean("following"))isFollowing = true;
					                		 
				                		  }
				                		  else if(profileType==PRODUCT_PROFILE){
				                			  name = result.getString("fullname");
				                			  if(!result.isNull("image_url")) picture = result.getString("image_url");
					                		  desc = result.getString("description");
					                		  if(desc == null)desc = "";
					                		  else if(desc.equals("null")) desc = "";
					                		  // Long descriptions are cut at the first space at or
					                		  // after index 160, or at 160 when no such space
					                		  // exists, and get "...". For example, a
					                		  // 300-character text with its first later space at
					                		  // 166 keeps 166 characters plus "...".
					                		  if(desc.length()>160){
					                			  int cut = desc.indexOf(" ", 160);
					                			  if(cut==-1) cut = 160;
					                			  desc = desc.substring(0, cut)+"...";
					                		  }
					                		  product_likes = result.getString("likes_count");
					                		  reviews = result.getString("review_count");
					                		  wishlist = result.getString("wish_list_count");
					                		  beautytable = result.getString("beauty_table_used_count");
					                		  // Each flag is set only when the key is present and
					                		  // true. A false value leaves the earlier state,
					                		  // which starts false.
					                		  if(!result.isNull("like")&&result.
					                				  getBoolean("like")) isLike = true;
					                		  if(!result.isNull("wish")&&result.
					                				  getBoolean("wish")) isWish = true;
					                		  if(!result.isNull("used")&&result.
					                				  getBoolean("used")) isUsed = true;
					                		  if(!result.isNull("using")&&result.
					                				  getBoolean("using")) isUsing = true;
				                		  }
				                		  else if(profileType==BRAND_PROFILE){
				                			  name = result.getString("name");
				                			  if(!result.isNull("logo_url")) picture = result.getString("logo_url");
				                			  desc = "";
				                			  brand_likes = result.getString("likes_count");
				                			  product = result.getString("products_count");
				                			  product_likes = result.getString("product_likes_count");
				                			  reviews = result.getString("product_reviews_count");
				                			  if(!result.isNull("like")&&result.
				                					  getBoolean("like")) isLike = true;
				                		  }
				                		  else if(profileType==HASHTAG){
				                			  name = result.getString("tagword");
				                			  if(!result.isNull("image_url")) picture = result.getString("image_url");
				                			  if(!result.isNull("description")) desc = result.getString("description");
				                			  else desc = "Hashtag";
				                			  // Subscription state is copied as given, so it can
				                			  // turn off as well as on.
				                			  if(!result.isNull("subscription"))isSubscribed = result.getBoolean("subscription");
				                			  tag_subscriptions = result.getString("subscribers");
				                			  posts = result.getString("posts_count");
				                		  }
				                	  }
				                	  // Reached when parsing finished without an exception.
				                	  success = true;
				                  } catch (Exception e) {

				                      e.printStackTrace();
				                      // The unparsed body is kept for inspection.
				                      getResponse = response; 

				                  }
				                  
				                  if(success){
				                	  // The fragment may have been detached while the request ran;
				                	  // without an activity, every UI step and the page load are
				                	  // skipped.
				                	  if(getActivity()!=null){
				                	   prepareProfile();
				                	   // Keeps the pull indicator showing while the first page
				                	   // loads.
				                	   rListView.setRefreshing();
									      if(showProfile){
										     ((LinearLayout)profileView.findViewById(R.id.profileTop)).setVisibility(View.VISIBLE);
										      }
									      // Same navigation messages as in onCreateView, sent once
									      // the real name and id are known, for a wider set of
									      // types.
									      if((profileType==WORLD||profileType==COUNTRY||profileType==MY_FEED||
								       		   profileType==MY_PROFILE||profileType==USER_PROFILE||
								       		   profileType==BRAND_PROFILE||profileType==PRODUCT_PROFILE
								       		   ||profileType==HASHTAG||profileType==USER_PRODUCTS
								       		   ||profileType==BRAND_PRODUCTS)
								       		   &&!isChild){
									    		Message msg;
								   	       		msg = new Message();
								   	   			msg.what = 503;
								   	   			MainActivity.handler.sendMessage(msg);
									    		Bundle b = new Bundle();
									    		b.putString("userID", userID);
									    		b.putInt("type", profileType);
									    		b.putString("name", name);
									    		msg = new Message();
									    		msg.what = 501;
									    		msg.setData(b);
									    		MainActivity.handler.sendMessage(msg);
								       	  }
									      loadProcess(true);
							             }						
				                  }
				                  else{
				                	// Parse failure: the load stops with the error box shown, and
				                	// paging stays blocked until a refresh.
				                	errorBox.setVisibility(View.VISIBLE);
				                	loadMore.setVisibility(View.GONE);
				 				   isLoading = false;
				 				   thisIsTheEnd = true;
				 				   rListView.onRefreshComplete();
				                  }
				                
				   
						}});
	    	 }
	     }
	}
	/**
	 * Reads the current user's following, product-like and brand-like counts for the welcome
	 * guide, then starts the first feed page. A parse error leaves the earlier counts, which start
	 * at 0, and still loads the feed.
	 */
	private void getFollowCounts(){
		AppSettings.agetURL(getActivity(), "api/me", true, true, "",
				null, new JsonHttpResponseHandler(){

					@Override
					public void onFinish() {
						
					}

			            @Override
			            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
			        		// On failure the feed is not loaded at all; the error box offers the
			        		// retry.
			        		adapter.notifyDataSetChanged();
							gadapter.notifyDataSetChanged();
							rListView.onRefreshComplete();
							errorBox.setVisibility(View.VISIBLE);
							loadMore.setVisibility(View.GONE);
							isLoading = false;
							thisIsTheEnd = true;

			            }

			            @Override
			            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
			            	try{
			            		JSONObject results = response.getJSONObject("results");
			            		follow_count = results.getInt("following_count");
		                		  products_like_count = results.getInt("product_likes_count");
		                		  brands_like_count = results.getInt("brand_likes_count");
		                		  
			            	}catch(Exception e){e.printStackTrace();}
			            	   loadProcess(true);
			            }
			        });
	}
	LinearLayout layoutButtons;
	LinearLayout gridBtn;
	LinearLayout listBtn;
	 /**
	  * Copies the stored profile fields into the header and wires each action button for the
	  * resolved type. List-style types instead drop the profile header. It runs after each profile
	  * response and on redisplay, so every listener and label is set again each time.
	  */
	 private void prepareProfile(){
		 if(profileType==MY_FEED||profileType==WORLD
				 || profileType==COUNTRY||profileType==LIST_BRANDS
					||profileType==LIST_PRODUCTS
					||profileType==LIST_HASHTAGS||profileType==LIST_PEOPLE
					||profileType==SINGLE_POST||profileType==SEARCH
					|| profileType==NOTIFICATIONS
					|| profileType==UPLOAD_PROGRESS)
		     {
			 // MY_FEED is left alone because its header holds the upload grid and toggles rather
			 // than profileView.
			 if(profileType!=MY_FEED) rListView.getRefreshableView().removeHeaderView(profileView);
		     }
		     else{
		    	 // Opening one's own user profile turns it into MY_PROFILE for good, so the
		    	 // change-photo button replaces follow and the first-post guide applies.
		    	 if(this.profileType==USER_PROFILE&&userID.equals(AppSettings.account_id)){
		    		 this.profileType = MY_PROFILE;
		    	 }
		    	 SmartImageView profileImage = (SmartImageView) profileView.findViewById(R.id.profile_image);
		    	 // Brand, product and hashtag images set turnOff on the CircularImageView and get
		    	 // a white background.
		    	 if(profileType==BRAND_PROFILE||this.profileType==PRODUCT_PROFILE||this.profileType==HASHTAG){
		    		 ((CircularImageView)profileImage).turnOff = true;
		    		 profileImage.setBackgroundColor(Color.WHITE);
				 }
		    	 // When an earlier load left a drawable in the view's tag, it is shown at once and
		    	 // the new image loads over it without the spinner. Otherwise the spinner and the
		    	 // loading placeholder show until completion.
		    	 if(picture!=null){
		    		
		    		 SmartImageTask.OnCompleteListener completeListener = new SmartImageTask.OnCompleteListener() {   
			    	   	    @Override
			    	   	    public void onComplete() {
			    	   		 ((ProgressBar)profileView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
			    	   		 // keep the loaded image so a later refresh can show it while reloading
			    	   		 profileImage.setTag(profileImage.getDrawable());
			    	   	    }
		    	   	};
						if(profileImage.getTag()!=null){
				   		 ((ProgressBar)profileView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				   		profileImage.setImageDrawable((Drawable) profileImage.getTag());
			    	   	profileImage.setImageUrl(this.picture, completeListener);}
						else{
							 ((ProgressBar)profileView.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
								profileImage.setImageUrl(this.picture, 
							    		   R.drawable.ic_loading,
							    		   R.drawable.ic_loading, completeListener);
						}
		    	   	
		    	 } 
		    	 else{
		    		 // Without a picture URL, a built-in icon matching the type is shown.
		    		 profileImage.setBackgroundColor(Color.TRANSPARENT);
		    		 ((ProgressBar)profileView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
		    		 if(this.profileType==BRAND_PROFILE){
		    				profileImage.setImageResource(R.drawable.ic_brands);
		    			 }
		    			 else if(this.profileType==PRODUCT_PROFILE){
		    				profileImage.setImageResource(R.drawable.ic_products);
		    			 }
		    			 else if(profileType==HASHTAG){
		    				 profileImage.setImageResource(R.drawable.ic_tags_black);
		    			 }
		    			 else profileImage.setImageResource(R.drawable.ic_vt_launcher);
		    	 }
		    	 // Html.fromHtml below needs a non-null string.
		    	 if(desc==null)desc = "";
		    	 if(profileType==HASHTAG) ((TextView)profileView.findViewById(R.id.name_txt)).
		    	 setText("#"+name);
		    	 else ((TextView)profileView.findViewById(R.id.name_txt)).setText(name);
		    	 // Follower and following lists label the header with the list kind instead of the
		    	 // description.
		    	 if(profileType==FOLLOWING)((TextView)profileView.findViewById(R.id.desc_txt)).
		    	 setText("Following");
		    	 else if(profileType==FOLLOWERS)((TextView)profileView.findViewById(R.id.desc_txt)).
		    	 setText("Followers");
		    	 else ((TextView)profileView.findViewById(R.id.desc_txt)).setText(Html.fromHtml(desc));
			      // Only full-screen top-level fragments change the activity title; hashtags get a
			      // "#" prefix.
			      if(!isChild&&!isDialog) {
			    	  if(profileType==MY_FEED) getActivity().setTitle("Newfeed");
			    	  else if(profileType==HASHTAG) getActivity().setTitle("#"+name);
			    	  else getActivity().setTitle(name);
			    	  }
			      // Each toggle listener flips its flag and the button look at once, then posts
			      // the new state with ButtonsTask: "1" sets and "0" clears. The request's result
			      // never changes the button afterwards.
			      View.OnClickListener likeListener = new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(isLike){
							new ButtonsTask().create(ButtonsTask.LIKE_TASK, userID, "0").execute();
							isLike = false;
	  	       		      		   ((TextView) likeBtn.findViewById(R.id.like_txt)).
	  	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.like_text));
	  	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	  	       		      		  setImageResource(R.drawable.ic_heart);
	  	       		      			likeBtn.setBackgroundResource(R.color.button_off);
						}
						else{
							new ButtonsTask().create(ButtonsTask.LIKE_TASK, userID, "1").execute();
							isLike = true;
	  	       		      		   ((TextView) likeBtn.findViewById(R.id.like_txt)).
	  	       		      		  setText(getActivity().getBaseContext().getResources().
	  	       		      				  getString(R.string.liked_text));
	  	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	  	       		      		  setImageResource(R.drawable.ic_check);
	  	       		      			likeBtn.setBackgroundResource(R.color.button_on);
						}
					}
			      };
			      
			      // Wish-list toggle for products, with the same pattern as the like toggle.
			      View.OnClickListener wishListener = new OnClickListener(){

						@Override
						public void onClick(View v) {
							if(isWish){
								new ButtonsTask().create(ButtonsTask.WISH_TASK, userID, "0").execute();
								isWish = false;
		  	       		      		   ((TextView) wishBtn.findViewById(R.id.wish_txt)).
		  	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.wish_text));
		  	       		      		   ((ImageView) wishBtn.findViewById(R.id.wish_img)).
		  	       		      		  setImageResource(R.drawable.ic_plus);
		  	       		      			wishBtn.setBackgroundResource(R.color.button_off);
							}
							else{
								new ButtonsTask().create(ButtonsTask.WISH_TASK, userID, "1").execute();
								isWish = true;
		  	       		      		   ((TextView) wishBtn.findViewById(R.id.wish_txt)).
		  	       		      		  setText(getActivity().getBaseContext().getResources().
		  	       		      				  getString(R.string.wished_text));
		  	       		      		   ((ImageView) wishBtn.findViewById(R.id.wish_img)).
		  	       		      		  setImageResource(R.drawable.ic_check);
		  	       		      			wishBtn.setBackgroundResource(R.color.button_on);
							}
						}
				      };
				      
				      // Used-it toggle for products; the on and off looks use the used texts and
				      // the check and plus icons.
				      View.OnClickListener usedListener = new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(isUsed){
									new ButtonsTask().create(ButtonsTask.USED_TASK, userID, "0").execute();
									isUsed = false;
			  	       		      		   ((TextView) usedBtn.findViewById(R.id.used_txt)).
			  	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.used_text));
			  	       		      		   ((ImageView) usedBtn.findViewById(R.id.used_img)).
			  	       		      		  setImageResource(R.drawable.ic_plus);
			  	       		      			usedBtn.setBackgroundResource(R.color.button_off);
								}
								else{
									new ButtonsTask().create(ButtonsTask.USED_TASK, userID, "1").execute();
									isUsed = true;
			  	       		      		   ((TextView) usedBtn.findViewById(R.id.used_txt)).
			  	       		      		  setText(getActivity().getBaseContext().getResources().
			  	       		      				  getString(R.string.used_checked_text));
			  	       		      		   ((ImageView) usedBtn.findViewById(R.id.used_img)).
			  	       		      		  setImageResource(R.drawable.ic_check);
			  	       		      			usedBtn.setBackgroundResource(R.color.button_on);
								}
							}
					      };
					      
					      // Currently-using toggle for products.
					      View.OnClickListener usingListener = new OnClickListener(){

								@Override
								public void onClick(View v) {
									if(isUsing){
										new ButtonsTask().create(ButtonsTask.USING_TASK, userID, "0").execute();
										isUsing = false;
				  	       		      		   ((TextView) usingBtn.findViewById(R.id.using_txt)).
				  	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.using_text));
				  	       		      		   ((ImageView) usingBtn.findViewById(R.id.using_img)).
				  	       		      		  setImageResource(R.drawable.ic_plus);
				  	       		      			usingBtn.setBackgroundResource(R.color.button_off);
									}
									else{
										new ButtonsTask().create(ButtonsTask.USING_TASK, userID, "1").execute();
										isUsing = true;
				  	       		      		   ((TextView) usingBtn.findViewById(R.id.using_txt)).
				  	       		      		  setText(getActivity().getBaseContext().getResources().
				  	       		      				  getString(R.string.using_checked_text));
				  	       		      		   ((ImageView) usingBtn.findViewById(R.id.using_img)).
				  	       		      		  setImageResource(R.drawable.ic_check);
				  	       		      			usingBtn.setBackgroundResource(R.color.button_on);
									}
								}
						      };
			      
				      // Follow toggle for user profiles, sent to the user follow endpoint by
				      // ButtonsTask.
				      View.OnClickListener followListener = new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(isFollowing){
									new ButtonsTask().create(ButtonsTask.FOLLOW_TASK, userID, "0").execute();
									isFollowing = false;
			  	       		      		   ((TextView) followBtn.findViewById(R.id.follow_txt)).
			  	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.follow_text));
			  	       		      		   ((ImageView) followBtn.findViewById(R.id.follow_img)).
			  	       		      		  setImageResource(R.drawable.ic_follow);
			  	       		      			followBtn.setBackgroundResource(R.color.button_off);
								}
								else{
									new ButtonsTask().create(ButtonsTask.FOLLOW_TASK, userID, "1").execute();
									isFollowing = true;
			  	       		      		   ((TextView) followBtn.findViewById(R.id.follow_txt)).
			  	       		      		  setText(getActivity().getBaseContext().getResources().
			  	       		      				  getString(R.string.following_text));
			  	       		      		   ((ImageView) followBtn.findViewById(R.id.follow_img)).
			  	       		      		  setImageResource(R.drawable.ic_check);
			  	       		      			followBtn.setBackgroundResource(R.color.button_on);
								}
							}
					      };
					      
					      // Subscribe toggle for hashtags. ButtonsTask posts it with the tag word
					      // in name rather than the id in userID.
					      View.OnClickListener subscribeListener = new OnClickListener(){

								@Override
								public void onClick(View v) {
									if(isSubscribed){
										new ButtonsTask().create(
												ButtonsTask.SUBSCRIBE_TASK, userID, "0").execute();
										isSubscribed = false;
				  	       		      		   ((TextView) subscribeBtn.findViewById(R.id.subscribe_txt)).
				  	       		      		  setText(getActivity().getBaseContext().getResources().
				  	       		      				getString(R.string.subscribe_text));
				  	       		      		   ((ImageView) subscribeBtn.findViewById(R.id.subscribe_img)).
				  	       		      		  setImageResource(R.drawable.ic_plus);
				  	       		      			subscribeBtn.setBackgroundResource(R.color.button_off);
									}
									else{
										new ButtonsTask().create(ButtonsTask.SUBSCRIBE_TASK, userID, "1").execute();
										isSubscribed = true;
				  	       		      		   ((TextView) subscribeBtn.findViewById(R.id.subscribe_txt)).
				  	       		      		  setText(getActivity().getBaseContext().getResources().
				  	       		      				  getString(R.string.subscribed_text));
				  	       		      		   ((ImageView) subscribeBtn.findViewById(R.id.subscribe_img)).
				  	       		      		  setImageResource(R.drawable.ic_check);
				  	       		      			subscribeBtn.setBackgroundResource(R.color.button_on);
									}
								}
						      };
			      
				      // Own profile: every action is hidden except change photo, which opens
				      // EditProfileActivity with the current fields.
				      if(profileType==MY_PROFILE){
		    			  likeBtn.setVisibility(View.GONE);
	                      followBtn.setVisibility(View.GONE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.GONE);
	                      usingBtn.setVisibility(View.GONE);
	                      wishBtn.setVisibility(View.GONE);
	                      subscribeBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.VISIBLE);
		    			  changePhotoBtn.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								
									Intent changePhoto = new Intent(getActivity(), EditProfileActivity.class);
									changePhoto.putExtra("picture", picture);
									changePhoto.putExtra("desc", desc);
									changePhoto.putExtra("firstName", firstName);
									changePhoto.putExtra("lastName", lastName);
									changePhoto.putExtra("slug", slug);
									changePhoto.putExtra("mobileNo", mobileNo);
									changePhoto.putExtra("country", country);
									changePhoto.putExtra("email", email);
									// Started through the activity, so the EDIT_PROFILE result
									// goes to the activity rather than to this fragment.
									getActivity().startActivityForResult(changePhoto, MainActivity.EDIT_PROFILE);
								
							
							}
		    				  
		    			  });
		    		  }
		    		  else if(profileType==USER_PROFILE){
		    			  // Another user's profile shows only the follow button, drawn from
		    			  // isFollowing.
		    			  likeBtn.setVisibility(View.GONE);
	                      followBtn.setVisibility(View.VISIBLE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.GONE);
	                      usingBtn.setVisibility(View.GONE);
	                      wishBtn.setVisibility(View.GONE);
	                      subscribeBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.GONE);
		    			  followBtn.setOnClickListener(followListener);
		    			  if(isFollowing){
		    				  ((TextView) followBtn.findViewById(R.id.follow_txt)).
		    				  setText(getActivity().getBaseContext().getResources().
		    						  getString(R.string.following_text));
			       		      		   ((ImageView) followBtn.findViewById(R.id.follow_img)).
			       		      		  setImageResource(R.drawable.ic_check);
			       		      		followBtn.setBackgroundResource(R.color.button_on);
		    			  }
		    			  else{
			    			  ((TextView) followBtn.findViewById(R.id.follow_txt)).
			    			  setText(getActivity().getBaseContext().getResources().
		                  	        	    					  getString(R.string.follow_text));
			       		      		   ((ImageView) followBtn.findViewById(R.id.follow_img)).
			       		      		  setImageResource(R.drawable.ic_follow);
			       		      			followBtn.setBackgroundResource(R.color.button_off);
		    			  }
		    		  }
		    		  else if(profileType==PRODUCT_PROFILE){
		    			  // Products show like, wish, used and using, each drawn from its flag.
		    			  likeBtn.setVisibility(View.VISIBLE);
	                      followBtn.setVisibility(View.GONE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.VISIBLE);
	                      usingBtn.setVisibility(View.VISIBLE);
	                      wishBtn.setVisibility(View.VISIBLE);
	                      subscribeBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.GONE);
		   	        	   likeBtn.setOnClickListener(likeListener);
		   	        	   wishBtn.setOnClickListener(wishListener);		   	        	   
		   	        	   usedBtn.setOnClickListener(usedListener);		   	        	   
		   	        	   usingBtn.setOnClickListener(usingListener);
		   	        	// The like button is laid out vertically for products and horizontally for
		   	        	// brands. It is set in both branches so either orientation is right
		   	        	// whichever type fills the header.
		   	        	likeBtn.setOrientation(LinearLayout.VERTICAL);  
		   	      if(isLike) {
		   	    	  ((TextView) likeBtn.findViewById(R.id.like_txt)).
			    		setText(getActivity().getBaseContext().getResources().
	                      	        	    					  getString(R.string.liked_text));
	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	       		      		  setImageResource(R.drawable.ic_check);
	       		      			likeBtn.setBackgroundResource(R.color.button_on);
	       		      }
	       		      else{
	       		      		   ((TextView) likeBtn.findViewById(R.id.like_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.like_text));
	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	       		      		  setImageResource(R.drawable.ic_heart);
	       		      			likeBtn.setBackgroundResource(R.color.button_off);
	       		      }
	       		      if(isWish) {
	       		      		   ((TextView) wishBtn.findViewById(R.id.wish_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().
	       		      				  getString(R.string.wished_text));
	       		      		   ((ImageView) wishBtn.findViewById(R.id.wish_img)).
	       		      		  setImageResource(R.drawable.ic_check);
	       		      			wishBtn.setBackgroundResource(R.color.button_on);
	       		      }
	       		      else{
	       		      		   ((TextView) wishBtn.findViewById(R.id.wish_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.wish_text));
	       		      		   ((ImageView) wishBtn.findViewById(R.id.wish_img)).
	       		      		  setImageResource(R.drawable.ic_plus);
	       		      			wishBtn.setBackgroundResource(R.color.button_off);
	       		      }
	       		      if(isUsing) {
	       		      		   ((TextView) usingBtn.findViewById(R.id.using_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().
	       		      				  getString(R.string.using_checked_text));
	       		      		   ((ImageView) usingBtn.findViewById(R.id.using_img)).
	       		      		  setImageResource(R.drawable.ic_check);
	       		      			usingBtn.setBackgroundResource(R.color.button_on);
	       		      }
	       		      else{
	       		      		   ((TextView) usingBtn.findViewById(R.id.using_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.using_text));
	       		      		   ((ImageView) usingBtn.findViewById(R.id.using_img)).
	       		      		  setImageResource(R.drawable.ic_plus);
	       		      			usingBtn.setBackgroundResource(R.color.button_off);
	       		      }
	       		      if(isUsed) {
	       		      		   ((TextView) usedBtn.findViewById(R.id.used_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().
	       		      				  getString(R.string.used_checked_text));
	       		      		   ((ImageView) usedBtn.findViewById(R.id.used_img)).
	       		      		  setImageResource(R.drawable.ic_check);
	       		      			usedBtn.setBackgroundResource(R.color.button_on);
	       		      }
	       		      else{
	       		      		   ((TextView) usedBtn.findViewById(R.id.used_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.used_text));
	       		      		   ((ImageView) usedBtn.findViewById(R.id.used_img)).
	       		      		  setImageResource(R.drawable.ic_plus);
	       		      			usedBtn.setBackgroundResource(R.color.button_off);
	       		      }
		    		  }
		    		  else if(profileType==BRAND_PROFILE){
		    			  // Brands show only the like button, which ButtonsTask sends to the brand
		    			  // endpoint because profileType is BRAND_PROFILE.
		    			  likeBtn.setVisibility(View.VISIBLE);
	                      followBtn.setVisibility(View.GONE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.GONE);
	                      usingBtn.setVisibility(View.GONE);
	                      wishBtn.setVisibility(View.GONE);
	                      subscribeBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.GONE);
		   	        	   likeBtn.setOnClickListener(likeListener);
		   	        	likeBtn.setOrientation(LinearLayout.HORIZONTAL);
		   	      if(isLike) {
		   	    	  ((TextView) likeBtn.findViewById(R.id.like_txt)).
			    		setText(getActivity().getBaseContext().getResources().
	                      	        	    					  getString(R.string.liked_text));
	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	       		      		  setImageResource(R.drawable.ic_check);
	       		      			likeBtn.setBackgroundResource(R.color.button_on);
	       		      }
	       		      else{
	       		      		   ((TextView) likeBtn.findViewById(R.id.like_txt)).
	       		      		  setText(getActivity().getBaseContext().getResources().getString(R.string.like_text));
	       		      		   ((ImageView) likeBtn.findViewById(R.id.like_img)).
	       		      		  setImageResource(R.drawable.ic_heart);
	       		      			likeBtn.setBackgroundResource(R.color.button_off);
	       		      }
		    		  }
		    		  else if(profileType==FOLLOWERS||profileType==FOLLOWING){
		    			 
		    			 ((TextView)profileView.findViewById(R.id.desc_txt)).setVisibility(View.VISIBLE);

		    			  // Follower and following lists show the description line with the list
		    			  // label and no actions.
		    			  likeBtn.setVisibility(View.GONE);
	                      followBtn.setVisibility(View.GONE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.GONE);
	                      usingBtn.setVisibility(View.GONE);
	                      wishBtn.setVisibility(View.GONE);
	                      subscribeBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.GONE);
		    		  }
		    		  else if(profileType==HASHTAG){
		    			 // Hashtags show only the subscribe button, drawn from isSubscribed.
		    			 likeBtn.setVisibility(View.GONE);
	                     followBtn.setVisibility(View.GONE);
	                     pmBtn.setVisibility(View.GONE);
	                     usedBtn.setVisibility(View.GONE);
	                     usingBtn.setVisibility(View.GONE);
	                     wishBtn.setVisibility(View.GONE);		    			
	                     subscribeBtn.setVisibility(View.VISIBLE);
	                     changePhotoBtn.setVisibility(View.GONE);
	                     subscribeBtn.setOnClickListener(subscribeListener);
		    			  if(isSubscribed){
		    				  ((TextView) subscribeBtn.findViewById(R.id.subscribe_txt)).
		    				  setText(getActivity().getBaseContext().getResources().
		    						  getString(R.string.subscribed_text));
			       		      		   ((ImageView) subscribeBtn.findViewById(R.id.subscribe_img)).
			       		      		  setImageResource(R.drawable.ic_check);
			       		      			subscribeBtn.setBackgroundResource(R.color.button_on);
		    			  }
		    			  else{
			    			  ((TextView) subscribeBtn.findViewById(R.id.subscribe_txt)).
			    			  setText(getActivity().getBaseContext().getResources().
		                  	        	    					  getString(R.string.subscribe_text));
			       		      		   ((ImageView) subscribeBtn.findViewById(R.id.subscribe_img)).
			       		      		  setImageResource(R.drawable.ic_plus);
			       		      			subscribeBtn.setBackgroundResource(R.color.button_off);
		    			  }
		    		  }
		    		  else{
		    			  // Every other type hides all actions.
		    			  likeBtn.setVisibility(View.GONE);
	                      followBtn.setVisibility(View.GONE);
	                      pmBtn.setVisibility(View.GONE);
		    			  usedBtn.setVisibility(View.GONE);
	                      usingBtn.setVisibility(View.GONE);
	                      wishBtn.setVisibility(View.GONE);
	                      changePhotoBtn.setVisibility(View.GONE);
		    		  }
		    		  TextView postsTxt = (TextView) profileView.findViewById(R.id.info_posts);
		    		  TextView postsDescTxt = (TextView) profileView.findViewById(R.id.info_posts_desc);
		    		  TextView followersTxt = (TextView) profileView.findViewById(R.id.info_followers);
		    		  TextView followersDescTxt = (TextView) profileView.findViewById(R.id.info_followers_desc);
		    		  TextView followingTxt = (TextView) profileView.findViewById(R.id.info_following);
		    		  TextView followingDescTxt = (TextView) profileView.findViewById(R.id.info_following_desc);
		    		  TextView brandLikesTxt = (TextView) profileView.findViewById(R.id.info_brandlikes);
		    		  TextView brandLikesDescTxt = (TextView) profileView.findViewById(R.id.info_brandlikes_desc);
		    		  TextView productsTxt = (TextView) profileView.findViewById(R.id.info_products);
		    		  TextView productsDescTxt = (TextView) profileView.findViewById(R.id.info_products_desc);
		    		  TextView productLikesTxt = (TextView) profileView.findViewById(R.id.info_productlikes);
		    		  TextView productLikesDescTxt = (TextView) profileView.findViewById(R.id.info_productlikes_desc);
		    		  TextView reviewsTxt = (TextView) profileView.findViewById(R.id.info_reviews);
		    		  TextView reviewsDescTxt = (TextView) profileView.findViewById(R.id.info_reviews_desc);
		    		  TextView wishlistTxt = (TextView) profileView.findViewById(R.id.info_wishlist);
		    		  TextView wishlistDescTxt = (TextView) profileView.findViewById(R.id.info_wishlist_desc);
		    		  TextView subscribersTxt = (TextView) profileView.findViewById(R.id.info_subscribers);
		    		  TextView subscribersDescTxt = (TextView) profileView.findViewById(R.id.info_subscribers_desc);
		    		  // Every count is hidden first, and then only the pairs for the current type
		    		  // are shown.
		    		  postsTxt.setVisibility(View.GONE);
		    		  postsDescTxt.setVisibility(View.GONE);
		    		  followersTxt.setVisibility(View.GONE);
		    		  followersDescTxt.setVisibility(View.GONE);
		    		  followingTxt.setVisibility(View.GONE);
		    		  followingDescTxt.setVisibility(View.GONE);
		    		  brandLikesTxt.setVisibility(View.GONE);
		    		  brandLikesDescTxt.setVisibility(View.GONE);
		    		  productsTxt.setVisibility(View.GONE);
		    		  productsDescTxt.setVisibility(View.GONE);
		    		  productLikesTxt.setVisibility(View.GONE);
		    		  productLikesDescTxt.setVisibility(View.GONE);
		    		  reviewsTxt.setVisibility(View.GONE);
		    		  reviewsDescTxt.setVisibility(View.GONE);
		    		  wishlistTxt.setVisibility(View.GONE);
		    		  wishlistDescTxt.setVisibility(View.GONE);
		    		  subscribersTxt.setVisibility(View.GONE);
		    		  subscribersDescTxt.setVisibility(View.GONE);
		    		  // Hashtags show subscribers and posts; products show likes, reviews and
		    		  // wish-list counts; brands show their likes, product likes and reviews.
		    		  if(profileType==HASHTAG){
		    			  subscribersTxt.setVisibility(View.VISIBLE);
			    		  subscribersDescTxt.setVisibility(View.VISIBLE);
			    		  postsTxt.setVisibility(View.VISIBLE);
			    		  postsDescTxt.setVisibility(View.VISIBLE);
			    		  subscribersTxt.setText(tag_subscriptions);
			    		  postsTxt.setText(posts);
		    		  }
		    		  else if(profileType==PRODUCT_PROFILE){
		    			  productLikesTxt.setVisibility(View.VISIBLE);
		        		  productLikesDescTxt.setVisibility(View.VISIBLE);
		        		  reviewsTxt.setVisibility(View.VISIBLE);
		        		  reviewsDescTxt.setVisibility(View.VISIBLE);
		        		  wishlistTxt.setVisibility(View.VISIBLE);
		        		  wishlistDescTxt.setVisibility(View.VISIBLE);
		        		  productLikesTxt.setText(product_likes);
		        		  reviewsTxt.setText(reviews);
		        		  wishlistTxt.setText(wishlist);
		    		  }
		    		  else if(profileType==BRAND_PROFILE){
		    			  brandLikesTxt.setVisibility(View.VISIBLE);
		        		  brandLikesDescTxt.setVisibility(View.VISIBLE);
		        		  productLikesTxt.setVisibility(View.VISIBLE);
		        		  productLikesDescTxt.setVisibility(View.VISIBLE);
		        		  reviewsTxt.setVisibility(View.VISIBLE);
		        		  reviewsDescTxt.setVisibility(View.VISIBLE);
		        		  brandLikesTxt.setText(brand_likes);
		        		  productLikesTxt.setText(product_likes);
		        		  reviewsTxt.setText(reviews);
		    		  }
		    		  else{
		    			  // User-style types show posts, followers and following. Each tap opens a
		    			  // list or reloads.
		    			  postsTxt.setVisibility(View.VISIBLE);
		        		  postsDescTxt.setVisibility(View.VISIBLE);
		        		  followersTxt.setVisibility(View.VISIBLE);
		        		  followersDescTxt.setVisibility(View.VISIBLE);
		        		  followingTxt.setVisibility(View.VISIBLE);
		        		  followingDescTxt.setVisibility(View.VISIBLE);
		        		  postsTxt.setText(posts);
		        		  followersTxt.setText(followers);
		        		  followingTxt.setText(following);
		        		  OnClickListener postsClick;
		        		  // Inside a follower or following list, tapping posts opens that user's
		        		  // own profile. Elsewhere it just reloads the current feed.
		        		  if(profileType==FOLLOWERS||profileType==FOLLOWING){
		        			  postsClick = new OnClickListener(){

								@Override
								public void onClick(View v) {

				        		  	Fragment fragment = new ProfileFragment().create(
				        		  		getActivity().getResources().getString(R.string.loading_text),
				        		  			userID,USER_PROFILE, false);
				        	   		// A retained fragment survives activity recreation with its
				        	   		// fields, which lets onCreateView redisplay its rows instead
				        	   		// of reloading.
				        	   		fragment.setRetainInstance(true);
				        	   		fragmentManager.beginTransaction()
					        	            .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
								}  
				        		  
				        	  };
		        		  }
		        		  else postsClick = new OnClickListener(){

								@Override
								public void onClick(View v) {

									onPrepareRefresh();
								}
				        		  
				        	  };
				        	  postsTxt.setOnClickListener(postsClick);
				        	  postsDescTxt.setOnClickListener(postsClick);
				        	  // Opens a new FOLLOWERS fragment for this user in content_frame, on
				        	  // the "next" back stack.
				        	  OnClickListener followersClick = new OnClickListener(){

								@Override
								public void onClick(View v) {

				        		  	Fragment fragment = new ProfileFragment().create(
				        		  		getActivity().getResources().getString(R.string.followers_text),
				        		  			userID,FOLLOWERS, false);
				        	   		fragment.setRetainInstance(true);
				        	   		fragmentManager.beginTransaction()
					        	            .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
								}
				        		  
				        	  };
				        	  followersTxt.setOnClickListener(followersClick);
				        	  followersDescTxt.setOnClickListener(followersClick);
				        	  // Opens a new FOLLOWING fragment the same way.
				        	  OnClickListener followingClick = new OnClickListener(){

								@Override
								public void onClick(View v) {

				        		  	Fragment fragment = new ProfileFragment().create(
				        		  		getActivity().getResources().getString(R.string.following_text),
				        		  			userID,FOLLOWING, false);
				        	   		fragment.setRetainInstance(true);
				        	   		fragmentManager.beginTransaction()
					        	            .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
								}
				        		  
				        	  };
				        	  followingTxt.setOnClickListener(followingClick);
				        	  followingDescTxt.setOnClickListener(followingClick);
		    		  }
		    		  // The more-info button appears only after a profile response has been stored
		    		  // and never for hashtags.
		    		  if(profileObj!=null&&profileType!=HASHTAG){
		    			   moreInfoBtn.setVisibility(View.VISIBLE);
		    			  moreInfoBtn.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									Intent i = new Intent(getActivity(), MoreInfoActivity.class);
									i.putExtra("profileObj", profileObj.toString());
									i.putExtra("userID", userID);
									i.putExtra("profileType", profileType);
									getActivity().startActivityForResult(i, MainActivity.MORE_INFO);
								}
		    				  
		    			  });
		    		  }
		    	 }
	}
	 
	/**
	 * Second half of a load. appendTop true restarts paging from page 1 and replaces both lists;
	 * false requests current_page_count and appends. The success callback updates paging, guides,
	 * empty markers and search notifications, and may chain another page.
	 */
	private void loadProcess(boolean appendTop){

		if(appendTop){
			this.max_page_count = -1;
			this.current_page_count = 1;
		}
		String getURL = "";
	 	String extras = "";
		 // Every paged type sends results and page. Only the base path differs by type, and the
		 // user's id or tag word is part of the path.
		 if(profileType==MY_PROFILE){
        	 getURL = "api/users/"+this.userID+"/activities";
        	 extras = "&results="+entry_count+"&page="+this.current_page_count;
         }
		 else if(profileType==MY_FEED){
			 getURL = "api/me/newsfeed";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==USER_PROFILE){
    		 getURL = "api/users/"+this.userID+"/activities";
    		 extras = "&results="+entry_count+"&page="+this.current_page_count;
    	 }
		 else if(profileType==BRAND_PROFILE){
    		 getURL = "api/brands/"+this.userID+"/activities";
    		 extras = "&results="+entry_count+"&page="+this.current_page_count;
    	 }
		 else if(profileType==PRODUCT_PROFILE){
    		 getURL = "api/products/"+this.userID+"/activities";
    		 extras = "&results="+entry_count+"&page="+this.current_page_count;
    	 }
		 else if(profileType==HASHTAG){
    		 getURL = "api/tags/"+this.name+"/activities";
    		 extras = "&results="+entry_count+"&page="+this.current_page_count;
    	 }
		 else if(profileType==FOLLOWERS){
			 getURL = "api/users/"+this.userID+"/followers";
			 extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==FOLLOWING){
			 getURL = "api/users/"+this.userID+"/following";
			 extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==WORLD){
			 getURL = "api/newsfeed";
			extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 
		 else if(profileType==COUNTRY){
			 getURL = "api/newsfeed";
				extras = "&country="+AppSettings.country2+"&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==LIST_BRANDS){
			 getURL = "api/brands";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==LIST_PRODUCTS){
			 getURL = "api/products";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==LIST_HASHTAGS){
			 getURL = "api/tags";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==LIST_PEOPLE){
			 getURL = "api/users";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==SINGLE_POST){
			 // A single post is fetched by id with no paging parameters.
			 getURL = "api/posts/"+this.userID;
		 }
		 else if(profileType==SEARCH){
			 // The search term is URL-encoded as UTF-8. An active search limits objects to
			 // obj=1,2,3, and a non-zero filterType adds a second obj= parameter after that.
			 try{
			 String searchExtra = "";
			 if(activeSearchHandler!=null) searchExtra="&obj=1,2,3";
			 getURL = "api/search";
			 extras = "&term="+URLEncoder.encode(this.userID, "UTF-8") + searchExtra +"&results="+entry_count+"&page="+this.current_page_count;
			 if(filterType!=0) extras+="&obj="+filterType;
			 }
			 catch(Exception e){
				 getURL = "ERROR";
			 }
		 }	
		 else if(profileType==USER_PRODUCTS){
			 getURL = "api/users/"+this.userID+"/currently-using";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==WISHLIST){
			 getURL = "api/users/"+this.userID+"/wish-list";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 else if(profileType==NOTIFICATIONS){
			 getURL = "api/notifications";
				extras = "&results="+entry_count+"&page="+this.current_page_count;
		 }
		 // The grid view asks only for posts with photos.
		 if(photosOnly) extras+="&photo=1";
		 
		 if(profileType == UPLOAD_PROGRESS){
			 // Upload progress comes from the local source, not the network. removeAll keeps the
			 // same list object the adapter holds, and the list is marked finished at once.
			 mItems.removeAll(mItems);
			 mItems.addAll(AppSettings.source.getAll());
			 adapter.notifyDataSetChanged();
			 gadapter.notifyDataSetChanged();
			 rListView.onRefreshComplete();
			 isLoading = false;
			 loadMore.setVisibility(View.GONE);
			 thisIsTheEnd = true;
		 }
		 else{
		 // The response handler below runs all list bookkeeping. Every path ends by clearing
		 // isLoading and finishing the pull indicator.
		 AppSettings.agetURL(getActivity(), getURL, true, true, extras, null, new AsyncHttpResponseHandler(){
 		
		    	long time;
		    	boolean success = false;
		    	@Override
		    	public void onStart() {
		    		time = System.currentTimeMillis();
		    	}
		    	
		    	@Override
		    	public void onFinish(){
		    		time = System.currentTimeMillis()-time;
		    		Log.v("TIME TAKEN", "Feed: "+time+"ms");
		    	}
				// Failure marks the end and shows the error box; paging resumes only after a
				// refresh.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
			         adapter.notifyDataSetChanged();
			         gadapter.notifyDataSetChanged();
			         rListView.onRefreshComplete();
			         errorBox.setVisibility(View.VISIBLE);
			         loadMore.setVisibility(View.GONE);
					   isLoading = false;
					   thisIsTheEnd = true;    
					
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					
				}
				
				// Parses one page into new rows, merges them into mItems and mGItems, and then
				// decides whether the list has ended.
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
	                String response = new String(responseBody);
	                try {
	                    JSONObject jObj = new JSONObject(response);
	                    if(jObj.getInt("status_code")==200){
	                    	// A single post always counts as exactly one page. Other types read
	                    	// the total only on the first page of a load, while it is still -1.
	                    	if(profileType==SINGLE_POST){
		                    	   max_page_count = 1;
		                       }
		                       else if(max_page_count==-1){
		                    	   // For example, total_pages 3 lets pages 1 to 3 load; after page
		                    	   // 3, current_page_count becomes 4, which is more than 3, so the
		                    	   // end is reached.
		                    	   if(jObj.isNull("pagination")) max_page_count = 0;
		                    	   else if(jObj.getString("pagination").equals("[]")) max_page_count = 0;
		                    	   else max_page_count = jObj.getJSONObject("pagination").getInt("total_pages");
		                       }
	                    	
	                    	JSONArray feed;
	                    	// A total of 0 means no rows, so an empty array stands in for the
	                    	// results.
	                    	if(max_page_count==0) {
	                    		feed = new JSONArray();
	                    		
	                    	}
	                    	else {
	                    		
		                    	if(profileType==SINGLE_POST) {

		                    		// A single post comes back as one object, so it is wrapped in
		                    		// brackets to form a one-element array for the loop below.
		                    		String results = "["+jObj.getString("results")+"]";
			                    	feed= new JSONArray(results);
			                    	
			                    	}
		                    	else feed = jObj.getJSONArray("results");
	                    	}
	                        // Object kind of a search row. It is set only for SEARCH and keeps its
	                        // last value between rows, so for other types it stays 0 and only
	                        // profileType selects the parser.
	                        int getType = 0;
	                        ArrayList<FeedItem> newItems = new ArrayList<FeedItem>();
	                        ArrayList<FeedItem> newGItems = new ArrayList<FeedItem>();
	                        boolean updatingCurrent = false;
	                        if(feed.length()!=0){
	                           for(int i=0;i<feed.length();i++){
			                    	 JSONObject getFeed= feed.getJSONObject(i);
			                    	 FeedItem item = new FeedItem();
		                	            // Each search row names its kind in obj (1 user, 2 brand,
		                	            // 3 product, 4 hashtag), and the nested object of that
		                	            // kind is parsed like a directory row.
		                	            if(profileType==SEARCH){
		                	            	  item.userID = getFeed.getString("obj_id");
			                				  getType = getFeed.getInt("obj");
			                				  item.itemType = getType;
			                				  if(getType==1)getFeed = getFeed.getJSONObject("user");
			                				  else if(getType==2)getFeed = getFeed.getJSONObject("brand");
			                				  else if(getType==3)getFeed = getFeed.getJSONObject("product");
			                				  else if(getType==4)getFeed = getFeed.getJSONObject("hashtag");
			                				  else{item.username = "[Unknown]";
			                				    // A row of any other kind is skipped by continue and
			                				    // never reaches the lists.
			                				    item.itemType = 0;
			                					  continue;
			                				  }
		                	        	  } 
			                		
				                      // People rows: item.liked holds the follow state,
				                      // item.followers holds followers_count and item.following
				                      // holds posts_count.
				                      if(profileType==FOLLOWERS
				                    		  ||profileType==FOLLOWING
				                    		  ||profileType==LIST_PEOPLE
				                    		  ||getType==1){
				                    	  item.userID = getFeed.getString("id");
				                    	  item.username = getFeed.getString("full_name");
				                    	  item.followers = getFeed.getString("followers_count");
				                    	  item.following = getFeed.getString("posts_count");
				                    	  if(!getFeed.isNull("following"))item.liked = getFeed.getBoolean("following");
				                    	  item.image = getFeed.getString("profile");
				                      }
				                      else if(profileType==LIST_BRANDS||getType==2){
				                    	  item.userID = getFeed.getString("id");
				                    	  item.username = getFeed.getString("name");
				                    	  item.likes = getFeed.getInt("likes_count");
				                    	  if(!getFeed.isNull("logo_url")) item.image = getFeed.getString("logo_url");
				                    	  item.products = getFeed.getString("products_count");
				                    	  item.liked = getFeed.getBoolean("like");
				                      }
				                      else if(profileType==LIST_PRODUCTS
				                    		  ||getType==3
				                    		  ||profileType==WISHLIST
				                    		  ||profileType==USER_PRODUCTS
				                    		  ||profileType==BRAND_PRODUCTS){
				                    	  item.userID = getFeed.getString("id");
				                    	  item.username = getFeed.getString("fullname");
				                    	  item.likes = getFeed.getInt("likes_count");
				                    	  if(!getFeed.isNull("image_url"))item.image = getFeed.getString("image_url");
				                    	  if(!getFeed.isNull("like")) item.liked = getFeed.getBoolean("like");
				                      }
				                      else if(profileType==LIST_HASHTAGS||getType==4){
				                    	  item.userID = getFeed.getString("id");
				                    	  item.username = getFeed.getString("tagword");
				                    	  if(!getFeed.isNull("description")) item.content = getFeed.getString("description");
				                    	  else item.content = "Hashtag";
				                    	  if(!getFeed.isNull("image_url")) item.image = getFeed.getString("image_url");
				                      }
				                      else if(profileType==NOTIFICATIONS){
				                    	  // Notification rows turn into one sentence in
				                    	  // item.username with the actor's picture and id. Below,
				                    	  // userID is overwritten with the actor's id, while
				                    	  // postID keeps the post and content keeps the time.
				                    	  item.userID = getFeed.getString("id");
				                    	  item.postID = getFeed.getString("post_id");
				                    	  item.postedToId = getFeed.getString("obj_id");
				                    	  item.postedToType = getFeed.getInt("obj");
				                    	  item.content = getFeed.getString("created_when");
				                    	  // 1: post, 2: post like, 3: comment, 4: comment like
				                    	  if(item.postedToType==1){
				                    		  // A wall post or mention: the actor is the post's
				                    		  // account. yourWall is true when the post's feed is
				                    		  // the current user.
				                    		  JSONObject post = getFeed.getJSONObject("post");
				                    		  JSONObject source = post.getJSONObject("account");
				                    		  item.image = source.getString("profile");
			                    			  item.userID = source.getString("id");
				                    		  boolean yourWall = false, yourPost = false;
				                    		  if(!post.isNull("feed")&& post.getJSONObject("feed").
				                    				  getString("id").equals(AppSettings.account_id)) yourWall = true;
				                    		  if(!post.isNull("account")&& post.getJSONObject("account").
				                    				  getString("id").equals(AppSettings.account_id)) yourPost = true;
				                    		  // A post with an action uses the server's action
				                    		  // text as the whole sentence.
				                    		  if(!post.isNull("action")){
				                    			  item.username = post.getString("action_text");
				                    		  }
				                    		  else{
				                    			  if(post.getInt("photos_count")!=0){
				                           		   item.photos = new ArrayList<String>();
				                         		   JSONArray getPhotos = post.
				                         				   getJSONArray("photos");
				 				                  for(int p=0; p<getPhotos.length(); p++){
				 				                	 JSONObject photo = getPhotos.getJSONObject(p);
				 				                	 item.photos.add(photo.getString("image"));
				 				                  }
				                    			  }
				                    			  String sum;
				                    			  // The post text is stripped of HTML, cut after 60
				                    			  // characters at the next space with "...", or
				                    			  // hard-cut at 60 when no space follows, and newlines
				                    			  // become spaces. The wording then depends on whether
				                    			  // it is on the user's wall or is a mention.
				                    			  if(!post.isNull("post_html")){
				                    				  sum= Html.fromHtml(post.getString("post_html")).toString();
					                    			 if(sum.length()>60) {
					                    			 if(sum.indexOf(" ", 60)!=-1) sum= sum.substring(0, sum.indexOf(" ", 60));
					                    			 else sum = sum.substring(0, 60);
					                    			 sum+="...";
					                    			 }
					                    			 sum=sum.replace("\n", " ");
					                    			 if(yourWall) sum=" posted on your wall: \""+sum+"\"";
					                    			  else sum=" mentioned you in a post: \""+sum+"\""; 
				                    			  }
				                    			  else if(post.getInt("photos_count")!=0){
				                    				  // With no text but photos, the sentence names a
				                    				  // photo instead.
				                    				  if(yourWall) sum= " posted a photo on your wall.";
				                    			  else sum= " mentioned you in a photo.";
				                    			  		   }
				                    			  else sum=" posted nothing on your wall...? Nothing is something, but that something is nothing?? I don't know. There's something (or nothing) on your wall. Go check it out.";
				                    			  item.username = source.getString("full_name") + sum;
	                    			  }
				                    	  }
				                    	  else if(item.postedToType==2){
				                    		  // A post like: the actor comes from post_like, and
				                    		  // the photos and text come from the liked post.
				                    		  JSONObject post = getFeed.getJSONObject("post_like");
				                    		  JSONObject source = post.getJSONObject("account");
				                    		  item.image = source.getString("profile");
				                    		  item.userID = source.getString("id");
				                    		  post = getFeed.getJSONObject("post");
					                		   if(post.getInt("photos_count")!=0){
				                   		   item.photos = new ArrayList<String>();
				                 		   JSONArray getPhotos = post.
				                 				   getJSONArray("photos");
				 				                  for(int p=0; p<getPhotos.length(); p++){
				 				                	 JSONObject photo = getPhotos.getJSONObject(p);
				 				                	 item.photos.add(photo.getString("image"));
				 				                  }
				                    		   }
				                    		   String sum;
				                    		   if(post.isNull("post_html")) sum = " liked your photo.";
				                    		   else{
				                    			   sum= Html.fromHtml(post.getString("post_html")).toString();
				                    			  // The else belongs to the inner if. Text over 60
				                    			  // characters with a later space is cut there and
				                    			  // gets "...", text without one is hard-cut at 60
				                    			  // with no "...", and shorter text stays whole.
				                    			  if(sum.length()>60) 
				                    			  if(sum.indexOf(" ", 60)!=-1)sum= sum.substring(0, sum.indexOf(" ", 60))+"...";
				                    			  else sum = sum.substring(0, 60);
				                    			sum=sum.replace("\n", " ").trim();
				                    			  sum = " liked your post: \""+sum+"\"";
				                    		   }
				                    		  item.username = source.getString("full_name") + sum;
				                    	  }
				                    	  
				                    	  else if(item.postedToType==4){
				                    		  // A comment like quotes the liked comment, cut by
				                    		  // the same 60-character rule.
				                    		  JSONObject post =getFeed.getJSONObject("post_comment_like");
				                    		  JSONObject source = post.getJSONObject("account");
				                    		  item.image = source.getString("profile");
				                    		  item.userID = source.getString("id");
				                    		  post =getFeed.getJSONObject("post_comment");
				                    		  String comment = Html.fromHtml(post.getString("comment_html")).toString();
				                    		  post = getFeed.getJSONObject("post");
				                    		  boolean yourPost = false;

				                    		  if(!post.isNull("account")&& post.getJSONObject("account").
				                    				  getString("id").equals(AppSettings.account_id)) yourPost = true;
				                    			if(post.getInt("photos_count")!=0){
				                     		   item.photos = new ArrayList<String>();
				                   		   JSONArray getPhotos = post.
				                   				   getJSONArray("photos");
				   				                  for(int p=0; p<getPhotos.length(); p++){
				   				                	 JSONObject photo = getPhotos.getJSONObject(p);
				   				                	 item.photos.add(photo.getString("image"));
				   				                  }
				                    			}
				                    			 if(comment.length()>60) 
						                    			 if(comment.indexOf(" ", 60)!=-1) comment= 
				                    		    			  comment.substring(0, comment.indexOf(" ", 60))+"...";
						                    			 else comment = comment.substring(0, 60);
				                    		    	  comment = comment.replace("\n", " ").trim();
				                    			  comment = ": \"" + comment + "\"";
				                    			  item.username = source.getString("full_name") + " liked your comment" + comment;
				                    	  }
				                    	  
				                    	  else if(item.postedToType==3){
				                    		  // A comment: the actor is the comment's account.
				                    		  // source_obj_id is kept so that the post author can
				                    		  // be checked against it.
				                    		  JSONObject post = getFeed.getJSONObject("post_comment");
				                    		  JSONObject source = post.getJSONObject("account");
				                    		  item.image = source.getString("profile");
				                    		  item.userID = source.getString("id");
				                    		  String comment= Html.fromHtml(post.getString("comment_html")).toString();
				                    		  String commentOrigin = post.getString("source_obj_id");
				                    		  post =getFeed.getJSONObject("post");
				                    		  if(post.getInt("photos_count")!=0){
					                     		   item.photos = new ArrayList<String>();
					                   		   JSONArray getPhotos = post.
					                   				   getJSONArray("photos");
					   				                  for(int p=0; p<getPhotos.length(); p++){
					   				                	 JSONObject photo = getPhotos.getJSONObject(p);
					   				                	 item.photos.add(photo.getString("image"));
					   				                  }
					                    			}
				                    		 
				                    		  String accountName = "";
				                    		  
				                    		  // The possessive depends on who wrote the post. It
				                    		  // is "your" for the current user, "her" or "his"
				                    		  // from gender when the post author matches
				                    		  // source_obj_id, and otherwise the author's name
				                    		  // with "'s". For example: <name> commented on her
				                    		  // post: "Nice". A post with no account gives just
				                    		  // "'s".
				                    		  boolean yourPost = false, theirPost = false;
				                    		  boolean isLady = true;
				                    		  JSONObject checkAccount;
				                    		  if(!post.isNull("account")){
				                    		   checkAccount = post.getJSONObject("account");
			                    			  if(checkAccount.getString("id").equals(AppSettings.account_id)) yourPost = true;
			                    			  else accountName = checkAccount.getString("full_name");
			                    			  if(checkAccount.getString("id").equals(commentOrigin)){
			                    				  theirPost = true;
			                    				  isLady = checkAccount.getString("gender").equals("F");
			                    			  }
				                    		  }
			                    			  String sum;
			                    			  if(yourPost) sum= "your";
			                    			  else if(theirPost)
			                    				  if(isLady) sum = "her";
			                    				  else sum = "his";
			                    			  else sum= accountName+"'s";
			                    			  // Posts without HTML text are called photos.
			                    			  if(post.isNull("post_html")) sum+=" photo";
			                    			  else sum+=" post";
			                    			 if(comment.length()>60) 
					                    			 if(comment.indexOf(" ", 60)!=-1) comment= 
			                    		    			  comment.substring(0, comment.indexOf(" ", 60))+"...";
					                    			 else comment = comment.substring(0, 60);
			                    		    	  comment = comment.replace("\n", " ");
			                    			  comment = "\""+comment+"\"";
			                    			  item.username = source.getString("full_name") + " commented on "+sum+": " + comment;
			                    	  }
				                      }
				                      else  {
				                    	  // Every other type holds ordinary feed rows, which
				                    	  // prepareSingleFeedItem parses.
				                    	  item = prepareSingleFeedItem(getFeed);
				                      }
				                      // updatingCurrent stays false, so every parsed row is kept;
				                      // rows with at least one photo also go to the grid list.
				                      if(!updatingCurrent) {
				                      newItems.add(item);
					                    if(item.photos!=null&& item.photos.size()>0) newGItems.add(item);
				                      }
			                      }
	                    	 }
	                        // A refresh replaces the list and the grid instead of appending; the
	                        // grid is rebuilt through transferItemsToGrid.
	                        if(appendTop){
			                    mItems.removeAll(mItems);
			                    mGItems.removeAll(mGItems);
			                 }
	                        // For example, 9 rows against entry_count 15 is a short page and ends
	                        // the list without waiting for the page count.
	                        if(newItems.size()!=0){
	                 		     mItems.addAll(newItems);
	    	   			   		 transferItemsToGrid(newGItems, appendTop);
	                 		  	if(newItems.size()<entry_count) thisIsTheEnd = true;
	                        }
	                        else {
		                	   thisIsTheEnd = true;
	                        }
	                    }
	                    // Also reached when status_code is not 200, which leaves the lists
	                    // untouched.
	                    success = true;
	                  } catch (JSONException e) {
	                      // Only JSONException is caught here; the page then counts as failed, so
	                      // the error box shows below.
	                      getResponse = response; 

	                      Log.v("ProfileFragment", "Error"+e.toString());
	                      e.printStackTrace();
	                      thisIsTheEnd = true;
	                 
	                  }
	                  boolean isEmpty = false;
	                  if(success){
		                   // With max_page_count still -1 after a non-200 first response, page 2
		                   // is already more than -1, so the list ends.
		                   current_page_count++;
		                   if(current_page_count>max_page_count)thisIsTheEnd = true;
		                   
		                   // The guides are removed before they are shown again. Adding a view
		                   // that still has a parent throws IllegalStateException, and removing
		                   // first also keeps only one copy in the header.
		                   if(empty_guide_list_item!=null&&profileType==MY_FEED)
		                   headerLayout.removeView(empty_guide_list_item);
		                   if(post_guide_list_item!=null&&profileType==MY_PROFILE)
			                   headerLayout.removeView(post_guide_list_item);
		                   // The welcome guide stays while any count is below 5; the first-post
		                   // guide stays while the user has fewer than 3 posts.
		                   if((follow_count<5
		    	       	||products_like_count<5||
		    	       	brands_like_count<5)
		    	       	&&profileType==MY_FEED) prepareWelcomeGuide();
		    	    	   if(posts_count<3&&profileType==MY_PROFILE){
		    	    		   prepareFirstPostGuide();
		    	    	   }
		                  if(thisIsTheEnd){
		                	   loadMore.setVisibility(View.GONE);
		                	   
		                	   // When paging ends with no photo rows in grid mode, the view falls
		                	   // back to the list, and an empty three-slot row is put in mGItems.
		                	   if(mGItems.size()==0&&showGrid){
		                		   mGItems.add(new FeedItem[3]);
		                		   rListView.setAdapter(adapter);
		                		   showGrid = false;

		                		  ((ImageView)gridBtn.findViewById(R.id.gridImage)).setImageResource(R.drawable.ic_grid);
		         			      ((ImageView)listBtn.findViewById(R.id.listImage)).setImageResource(R.drawable.ic_list_on);
		                	   }
		                	   
		                          // An empty result gets one item marked isEmpty, so the adapter
		                          // has a row for the empty state.
		                          if(mItems.size()==0){ 
		                        	  FeedItem f = new FeedItem();
		                        	  f.isEmpty = true;
		                              mItems.add(f);
		                              isEmpty = true;
		                          }
		                       }
		                  
		                  // Reports 101 when the page ended with the empty marker and 102
		                  // otherwise.
		                  if(activeSearchHandler!=null) {
		                	  if(isEmpty) activeSearchHandler.sendEmptyMessage(101);
		                	  else activeSearchHandler.sendEmptyMessage(102);
		                  }
		                  // Opens comments on the first item only while the fragment is attached.
		                  // After the empty marker, that first item is the marker.
		                  if(commentId!=null&&isAdded()){
		                	  FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

			                   	  CommentFragment fragment = new CommentFragment()
			                	    				.create(getActivity(), userID,
			                	    				getActivity().getResources().getString(R.string.comments_text)
			                	    				, mItems.get(0), adapter,
			                	    			mItems.get(0).liked, mItems.get(0).likes,	mItems.get(0).peopleLiked, false);
			                	  fragment.show(fragmentManager, "comment");
			                	  // Opened once; a later refresh does not open it again.
			                	  commentId = null;
		                  }
	                  }
	                  else {
	                	  // On a failed parse, the error box shows and the footer hides.
	                	  errorBox.setVisibility(View.VISIBLE);
	                	  loadMore.setVisibility(View.GONE);
	                  }
	                  adapter.notifyDataSetChanged();
			         gadapter.notifyDataSetChanged();
			         rListView.onRefreshComplete();
	                   isLoading = false;
	                   // After the fallback from an empty grid, the list loads all posts again, as
	                   // a tap on the list button does.
	                   if(photosOnly&&!showGrid) listBtn.performClick();
	                   // Both conditions reduce to an empty grid in grid mode, which asks for the
	                   // next page. onPrepareLoadMore ignores the call once the end is reached.
	                   if((mGItems.size()==0&&!thisIsTheEnd&&mItems.size()>0&&showGrid)
	                   ||(mGItems.size()==0)&&showGrid) 
	                	   onPrepareLoadMore();
	                   // While more pages remain, CheckHandler checks whether the rows shown
	                   // already reach the end of the list and loads the next page if so.
	                   if(!thisIsTheEnd){
	        				new CheckHandler(thisFragment).sendEmptyMessage(0);
	        			} 
		         }});
		 }
	}

	/**
	 * Adds the first-post guide to headerLayout, so the guide view must not be attached already;
	 * loadProcess removes it before each call. The title and intro depend on posts_count, for 0
	 * (or any other value), 1 or 2, and each call shows the next tip in order.
	 */
	private void prepareFirstPostGuide() {
		headerLayout.addView(post_guide_list_item);
		String[] tips;
		Resources rsc = getActivity().getResources();
		tips = rsc.getStringArray(R.array.first_post_intro_todo_array);
		TextView title = (TextView) post_guide_list_item.findViewById(R.id.title);
		TextView intro = (TextView) post_guide_list_item.findViewById(R.id.intro);
		if(posts_count==2){
			title.setText(rsc.getString(R.string.third_post_title));
			intro.setText(rsc.getString(R.string.third_post_intro_newsfeed));			
		}
		else if(posts_count==1){
			title.setText(rsc.getString(R.string.second_post_title));
			intro.setText(rsc.getString(R.string.second_post_intro_newsfeed));
		}
		else{
			title.setText(rsc.getString(R.string.first_post_title));
			intro.setText(rsc.getString(R.string.first_post_intro_newsfeed));
		}
		// The first call starts from posts_count - 1, and each call then advances by one and
		// wraps. For example, with 4 tips and posts_count 2, calls show tips 2, 3, 0, and so on;
		// with posts_count 0 they start at tip 0.
		if(firstpostTip==-1) firstpostTip = posts_count-1;
		firstpostTip++;
		firstpostTip = firstpostTip%tips.length;
		((TextView)post_guide_list_item.findViewById(R.id.todo1_txt)).setText(tips[firstpostTip]);

	}

	/**
	 * Adds the welcome guide with three tasks: follow people, like brands and like products. Each
	 * shows "n/5" progress or the done text, and a tap opens a follow-only directory fragment.
	 * Resource lookups are guarded by isAdded because this can run from a response after
	 * detachment.
	 */
	private void prepareWelcomeGuide() {
		headerLayout.addView(empty_guide_list_item);
		if(isAdded())
				((TextView) headerLayout.findViewById(R.id.intro)).
				setText(getActivity().getResources().getString(R.string.welcome_intro_newsfeed, 
			    				   AppSettings.name));
		if(follow_count<5){
			((TextView)empty_guide_list_item.findViewById(R.id.todo1_progress))
			.setText(follow_count+"/5");
		}
		else{ 
			if(isAdded())
			((TextView)empty_guide_list_item.findViewById(R.id.todo1_progress))
			.setText(getActivity().getResources().getString(R.string.done));
		}
			// The people directory gets the current follow count as its starting click count.
			empty_guide_list_item.findViewById(R.id.todo1).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				 Fragment fragment = new ProfileFragment().create(
			    			getActivity().getString(R.string.welcome_title_follow), AppSettings.account_id, LIST_PEOPLE, false)
			    			.setFollowOnly().setNumberClicks(follow_count);
		    				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		    				fragment.setRetainInstance(true);
		    				fragmentManager.beginTransaction()
		    			    .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
			}});
		if(brands_like_count<5){
			((TextView)empty_guide_list_item.findViewById(R.id.todo2_progress))
			.setText(brands_like_count+"/5");	
		}
		else if(isAdded()) ((TextView)empty_guide_list_item.findViewById(R.id.todo2_progress))
		.setText(getActivity().getResources().getString(R.string.done));
			// The brand directory starts from the brand-like count.
			empty_guide_list_item.findViewById(R.id.todo2).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Fragment fragment = new ProfileFragment().create(
			    			getActivity().getString(R.string.welcome_title_like_brands), AppSettings.account_id, LIST_BRANDS, false)
			    			.setFollowOnly().setNumberClicks(brands_like_count);
		    				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		    				fragment.setRetainInstance(true);
		    				fragmentManager.beginTransaction()
		    			    .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
			}});
		if(products_like_count<5){
			((TextView)empty_guide_list_item.findViewById(R.id.todo3_progress))
			.setText(products_like_count+"/5");			
		}
		else if(isAdded()) ((TextView)empty_guide_list_item.findViewById(R.id.todo3_progress))
		.setText(getActivity().getResources().getString(R.string.done));
			// The product directory starts from the product-like count.
			empty_guide_list_item.findViewById(R.id.todo3).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Fragment fragment = new ProfileFragment().create(
		    			getActivity().getString(R.string.welcome_title_like_products), AppSettings.account_id, LIST_PRODUCTS, false)
		    			.setFollowOnly().setNumberClicks(products_like_count);
		    				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		    				fragment.setRetainInstance(true);
		    				fragmentManager.beginTransaction()
		    			    .replace(R.id.content_frame, fragment).addToBackStack("next").commit();	
			}});
	}
	 /**
	  * Builds one feed item from a post row. Single-post responses are the post itself, while
	  * other feeds wrap it in "post". Any exception stops parsing, but the partly filled item is
	  * still returned, so a malformed row appears with the fields read so far.
	  */
	 private FeedItem prepareSingleFeedItem(JSONObject getFeed){
		 FeedItem item = new FeedItem();
		 try {
		 JSONObject getPost;
		 if(profileType==SINGLE_POST) getPost = getFeed;
		 else  getPost = getFeed.getJSONObject("post");
         // A post without an account gets the id "0" and the name "Unknown".
         if(!getPost.getString("account").equals("null")){
         JSONObject getAccount = getPost.getJSONObject("account");
         item.userID = getAccount.getString("id");
         item.username = getAccount.getString("full_name");
         item.image = getAccount.getString("profile");
         }
         else{
        	 item.userID = "0";
        	 item.username = "Unknown";
         }
         item.postID = getPost.getString("id");
         item.created_when = getPost.getString("created_when");
         item.updated_when = getPost.getString("updated_when");
         item.likes = getPost.getInt("likes_count");
         item.comments_count = getPost.getInt("comments_count");
		 // rawContent keeps the plain post text with newlines turned into <br>, apart from the
		 // HTML used for content.
		 item.rawContent = getPost.getString("post");
		 item.rawContent = item.rawContent.replaceAll("\n", "<br>");
		 item.shareUrl = getPost.getString("short_url");
		 // Where the post was made. postedTo is "(unknown)" when feed is null and "???" for an
		 // unlisted kind.
		 if(!getPost.isNull("feed_obj")){
			 item.postedToType = getPost.getInt("feed_obj");
			 item.postedToId = getPost.getString("feed_obj_id");
			 if(!getPost.isNull("feed")){
				 // feed_obj: 1 user, 2 brand, 3 product, 4 hashtag
				 if(item.postedToType==3){
					 JSONObject getPosted = getPost.getJSONObject("feed");
					 item.postedTo = getPosted.getString("fullname");
				 }
				 else if(item.postedToType==2){
					 JSONObject getPosted = getPost.getJSONObject("feed");
					 item.postedTo = getPosted.getString("name");
				 }
				 else if(item.postedToType==1){
					 JSONObject getPosted = getPost.getJSONObject("feed");
					 item.postedTo = getPosted.getString("full_name"); 
				 }
				 else if(item.postedToType==4){
					 JSONObject getPosted = getPost.getJSONObject("feed");
					 item.postedTo = getPosted.getString("tagword"); 
				 }
				 else{
					 item.postedTo = "???";
				 }
			 }
			 else{
				 item.postedTo = "(unknown)";
			 }
		 }
		 // Any value other than an empty list marks the post as liked. For example, "[]" stays
		 // false, while "[{...}]" becomes true.
		 if(!getPost.isNull("liked")) {
			 String check = getPost.getString("liked");
			 if(check.replace("[", "").replace("]", "").trim().length()!=0)item.liked = true;
		 }
		 // People who liked the post are parsed like people directory rows.
		 if(!getPost.isNull("likes")){
			 item.peopleLiked = new ArrayList<FeedItem>();
			 JSONArray likes = getPost.getJSONArray("likes");
			 for(int i=0;i<likes.length();i++){
				 JSONObject account = likes.getJSONObject(i);
				 account = account.getJSONObject("account");
				 FeedItem newItem = new FeedItem();
				 newItem.userID = account.getString("id");
				 newItem.username = account.getString("full_name");
				 newItem.followers = account.getString("followers_count");
				 newItem.following = account.getString("posts_count");
				 if(!account.isNull("following"))newItem.liked = account.getBoolean("following");
				 newItem.image = account.getString("profile");
				 item.peopleLiked.add(newItem);
			 }
		 }
		 if(getPost.getInt("photos_count")!=0){
		   JSONArray getPhotos = getPost.getJSONArray("photos");
		   item.photos = new ArrayList<String>();
		   for(int get=0; get<getPhotos.length(); get++){
			   item.photos.add(getPhotos.getJSONObject(get).getString("image"));
		   }
		 }
         // Content is chosen in order: the action HTML, then a blank post (empty when it has
         // photos, otherwise a placeholder), then post_html, and finally the placeholder. The
         // blank check relies on JSONObject.NULL equaling null.
         if(!getPost.isNull("action")){
        	 item.content = getPost.getString("action_html");
        	 item.content = item.content.replaceAll("\n", "<br>");
         }
         else if(getPost.get("post").equals(null)){
        	 if(getPost.getInt("photos_count")!=0) item.content = "";
        	 else item.content = "[This post is blank.]";
         }
         else if(!getPost.isNull("post_html")){
                      item.content = getPost.getString("post_html");
                      item.content = item.content.replaceAll("\n", "<br>");
             }
         else item.content = "[This post is blank.]";
         // Link previews strip HTML from the description and cut it at the first space at or after
         // 160 characters with "...".
         if(!getPost.isNull("links_count")&&getPost.getInt("links_count")!=0){
        	item.links = new ArrayList<FeedItem>();
        	JSONArray links= getPost.getJSONArray("links");
        	for(int i=0;i<links.length();i++){
        		JSONObject link= links.getJSONObject(i);
        		FeedItem linkItem = new FeedItem();
        		linkItem.username = link.getString("title");
        		if(!link.isNull("description")) {
        		linkItem.content = link.getString("description");
        		linkItem.content = Html.fromHtml(linkItem.content).toString();
        		if(linkItem.content.length()>160){
        				int cut = linkItem.content.indexOf(" ", 160);
        				if(cut==-1) cut = 160;
        				linkItem.content = linkItem.content
        				.substring(0, cut).trim()+"...";
        		}
        		}
        		if(!link.isNull("image")) {
        		linkItem.image = link.getString("image");
        		}
        		linkItem.shareUrl = link.getString("url");
        		item.links.add(linkItem);
        	}
         }
					  
		 }catch(Exception e){e.printStackTrace();}
		 // Returned even after a parse error, possibly with only some fields set.
		 return item;
	 }
	 
	 /**
	  * Packs items into rows of three in mGItems. With dropAll the grid starts over; otherwise
	  * filling resumes at the first empty slot of the last row. The parameter hides the mItems
	  * field, so only the items passed in are placed.
	  */
	 private void transferItemsToGrid(List<FeedItem> mItems, boolean dropAll){
		 int pos, cur;
		 if(dropAll){
			 mGItems.removeAll(mGItems);
			 // A fresh grid starts with one empty row to fill.
			 mGItems.add(new FeedItem[3]);
			 pos = 0;
			 cur = 0;
		 }
		 else{
			 pos = mGItems.size()-1;
			 cur = 0;
			 boolean full = true;
			 if(pos<0) pos = 0;
			 if(mGItems.size()>0){
				 // Finds the first free slot in the last row; a row with no free slot makes the
				 // loop below start on a new row.
				 for(int i=0; i<3; i++)
				 if(mGItems.get(pos)[i] == null){
					 cur = i;
					 full = false;
					 break;
				 }
			 }
			 else{
				 mGItems.add(new FeedItem[3]);
				 full = false;
			 }
			 if(full){
				 pos++;
				 cur = 0;
				 mGItems.add(new FeedItem[3]);
			 }
		 }
		 
        	 // A new row is opened as soon as one fills up, which can leave an empty row after an
        	 // exact multiple of three. For example, with rows [a,b,c] and [d,-,-], adding e, f
        	 // and g gives [d,e,f] and [g,-,-].
        	 for(FeedItem get : mItems){
        		 mGItems.get(pos)[cur] = get;
        		 cur++;
   			    if(cur==3){
   			    	pos++;
		  			 cur = 0;
  			    	mGItems.add(new FeedItem[3]);
  			    }
  		   }
        	 // Drops the trailing row when it got no item, for example after three items, or when
        	 // none were passed in. The setup above always leaves at least one row, so this lookup
        	 // has a row to read.
        	 if(mGItems.get(mGItems.size()-1)[0] == null){
        		 mGItems.remove(mGItems.size()-1);
        	 }

	 }
		/**
		 * Upload queue shown in the MY_FEED header, rebuilt by updateHandler on each poll.
		 */
		ExpandableHeightGridView uploadGrid;
		ProfileArrayAdapter uploadAdapter;
		List<FeedItem> uploadFeed;

	 /**
	  * Interrupting the polling thread while it sleeps throws InterruptedException inside its
	  * loop, which ends the loop.
	  */
	 @Override
	 public void onStop(){
		 super.onStop();
		 if(toUpdateThread) updateThread.interrupt();
	 }

	 /**
	  * The poller sends this fragment as obj to the shared static updateHandler every two seconds,
	  * and the handler acts on whichever fragment each message names. A new thread is created on
	  * every start.
	  */
	 @Override
	 public void onStart(){
		 super.onStart();
		 if(toUpdateThread){
			 // polls the upload list every 2 seconds until interrupted in onStop
			 updateThread = new Thread(new Runnable(){

				@Override
				public void run() {
					boolean toRun = true;
					while(toRun){
						try{
							Message msg = new Message();
							msg.obj = ProfileFragment.this;
							updateHandler.sendMessage(msg);
							Thread.sleep(2000);
						}catch(Exception e){
							e.printStackTrace();
							toRun = false;
						}
					}
				}});
			 updateThread.start();
		 }
	 }

	 /**
	  * Saves only the fields onCreateView restores. For hashtags, the tag word replaces userID,
	  * and this also changes the live field, so a restored fragment with no name reloads by tag
	  * word in loadProfile.
	  */
	 @Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			savedInstanceState.putString("title", title);
			savedInstanceState.putBoolean("isChild", isChild);
			if(profileType==HASHTAG) userID = name;
			savedInstanceState.putString("userID", userID);
			savedInstanceState.putInt("profileType", profileType);
			
			super.onSaveInstanceState(savedInstanceState);
		}
	 
	 private class ButtonsTask extends AsyncTask<Void, Void, Void>{
			/**
			 * Local codes that only pick which endpoint doInBackground posts to.
			 */
			public static final int LIKE_TASK = 1, FOLLOW_TASK = 2, WISH_TASK = 5,
					USING_TASK = 3, USED_TASK = 4,
					SUBSCRIBE_TASK = 6;
			String userID;
			String todo;
			int task;
			boolean success = false;

			public ButtonsTask create(int task, String userID, String todo){
				this.task = task;
				this.userID = userID;
				this.todo = todo;
				return this;
			}
			
			/**
			 * Any parse failure of the response is swallowed; success becomes true only for
			 * status_code 200.
			 */
			@Override
			protected Void doInBackground(Void... params) {

				String response = "";
				 List<NameValuePair> attr = new ArrayList<NameValuePair>();
				if(task==FOLLOW_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					response = AppSettings.postURL("api/users/"+userID+"/follow", attr, true, true);
				}
				else if(task==LIKE_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					// The same like task serves brands and products, chosen by the fragment's
					// current type.
					if(profileType==BRAND_PROFILE) response = AppSettings.postURL("api/brands/"+userID+"/like", attr, true, true);
					else response = AppSettings.postURL("api/products/"+userID+"/like", attr, true, true);
				}
				else if(task==WISH_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					response = AppSettings.postURL("api/products/"+userID+"/wish", attr, true, true);
				}
				else if(task==USING_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					response = AppSettings.postURL("api/products/"+userID+"/using", attr, true, true);
				}
				else if(task==USED_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					response = AppSettings.postURL("api/products/"+userID+"/used", attr, true, true);
				}
				else if(task==SUBSCRIBE_TASK){
					attr.add(new BasicNameValuePair("status", todo));
					// Subscriptions are addressed by tag word rather than id.
					response = AppSettings.postURL("api/tags/"+name+"/subscribe", attr, true, true);
				}
				try{
				if(new JSONObject(response).getInt("status_code")==200){
					success = true;
				}
				}
				catch(Exception e){
					
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
			}
				
		}
    
	/**
	 * Static handler holding its fragment directly and acting on it when a message arrives. It
	 * asks for the next page when the last visible position minus 2 reaches the data size. For
	 * example, with 15 rows it fires once position 17 is visible, which is a later point than the
	 * scroll listener's check.
	 */
	private static class CheckHandler extends Handler {
	    ProfileFragment profileFragment;
	    
	    public CheckHandler(ProfileFragment profileFragment){
	    	this.profileFragment = profileFragment;
	    }
	    
	    @Override
	    public void handleMessage(Message inputMessage) {
	    	                    int listSize;
	                        	if(profileFragment.showGrid)listSize = profileFragment.mGItems.size();
	                        	else listSize = profileFragment.mItems.size();
	                            if ((profileFragment.rListView.getRefreshableView().getLastVisiblePosition() - 2) >= listSize)
	                            {
	                                profileFragment.onPrepareLoadMore();
	                            }
	    }
	}
	
	/**
	 * Target of the polling thread. For MY_FEED it rebuilds the upload grid and moves uploads that
	 * finished more than two seconds ago into the top of the feed. For any other type, which here
	 * is the upload list, it reloads from the local source.
	 */
	static Handler updateHandler = new Handler(){
		@Override
	    public void handleMessage(Message inputMessage) {
			// The grid's bottom padding goes to 10 while any upload remains, and back to 0 when
			// there are none.
			if(((ProfileFragment)inputMessage.obj).profileType == MY_FEED){
				((ProfileFragment)inputMessage.obj).uploadGrid.setPadding(0, 0, 0, 0);
				((ProfileFragment)inputMessage.obj).uploadFeed.removeAll(((ProfileFragment)inputMessage.obj).uploadFeed);
				List<FeedItem> getFeeds = AppSettings.source.getAll();
				for(FeedItem feed: getFeeds){
					((ProfileFragment)inputMessage.obj).uploadGrid.setPadding(0, 0, 0, 10);
					// postStatus 3: upload finished; postedToId then holds the created post as JSON
					if(feed.postStatus==FeedItem.STATUS_SUCCESS
							&&System.currentTimeMillis()-feed.created_long>2000){

						FeedItem newPost;
						try {
							// The created post is parsed like a single feed row and put first in
							// mItems.
							newPost = ((ProfileFragment)inputMessage.obj).
									prepareSingleFeedItem(new JSONObject(feed.postedToId));
			            	((ProfileFragment)inputMessage.obj).mItems.add(0, newPost);
			            	((ProfileFragment)inputMessage.obj).adapter.notifyDataSetChanged();
						} catch (Exception e) {e.printStackTrace();}
			        	 // The upload is deleted even when parsing failed, so each finished upload
			        	 // is handled only once.
			        	 AppSettings.source.delete(feed.userID);
					}
				}
				((ProfileFragment)inputMessage.obj).uploadFeed.addAll(AppSettings.source.getAll());
				((ProfileFragment)inputMessage.obj).uploadAdapter.notifyDataSetChanged();
				((ProfileFragment)inputMessage.obj).uploadGrid.setExpanded(true);
			}
			else ((ProfileFragment)inputMessage.obj).loadProcess(true);
		}
	};
}
