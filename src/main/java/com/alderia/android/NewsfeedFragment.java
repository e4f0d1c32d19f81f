/*
 * Shows trending hashtags as swipeable tabs, each backed by a ProfileFragment. fragments,
 * trendingHashtags and trendingHashtagsId are parallel lists indexed by tab position; being
 * fields, they survive a recreated view, which then skips the download. NewDataTask fetches the
 * tags off the UI thread and appends to the three lists only in onPostExecute, then refreshes the
 * pager and tab strip. On the first load and on each tab selection, MainActivity.handler receives
 * a 503 message followed by a 501 message carrying that tab's id, type and name.
 */
package com.alderia.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedFragment extends Fragment {
	public static boolean showGrid=true;
	private ArrayList<String> trendingHashtags;
	private ArrayList<String> trendingHashtagsId;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private ArrayList<Fragment> fragments;
	private PagerSlidingTabStrip tabs;
	private int startPos=2;
	private ProgressBar progress;
	private TextView errorBox;
	
	/**
	 * Stores the start page and returns this so it can be chained after the constructor; startPos
	 * defaults to 2.
	 */
	public NewsfeedFragment create(int startPos) {
		this.startPos=startPos;
		return this;
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showGrid=true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Set up arrays if needed
		if(trendingHashtags==null) {
			trendingHashtags=new ArrayList<String>();
			trendingHashtagsId=new ArrayList<String>();
		}
		if(fragments==null) {
			fragments=new ArrayList<Fragment>();
		}
		
		//Set up view
		View rootView = inflater.inflate(R.layout.frame_tabbednewsfeed, container, false);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);
		errorBox = (TextView) rootView.findViewById(R.id.error_box);
		// The error box appears only after a failed load, which adds nothing to the lists, so the
		// rerun starts from empty lists.
		errorBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry: get data again
				progress.setVisibility(View.VISIBLE);
				errorBox.setVisibility(View.GONE);
				new NewDataTask().execute();
			}
			
		});
		
		progress.setVisibility(View.VISIBLE);
		errorBox.setVisibility(View.GONE);
		
		//Views
		mPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        mPager.setVisibility(View.GONE);
		tabs.setVisibility(View.GONE);
        
        //Set up pager
        if(mPagerAdapter==null)
        	mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        // The adapter is kept across view recreation and attached to each new pager, since its
        // getItem and getCount read the fragments field.
        mPager.setAdapter(mPagerAdapter);
        
        // configure UI
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
        // 20dp converted to pixels for the screen density, e.g. 40px at density 2.0.
        mPager.setPageMargin(pageMargin);
        
        //Load the hashtags if there are none yet
        if(trendingHashtags.size()<=0) {
			// An empty tag list means no load has succeeded yet; otherwise the earlier tabs are
			// shown again at once.
			new NewDataTask().execute();
        } else {
        	progress.setVisibility(View.GONE);
        	tabs.setViewPager(mPager);
            mPager.setVisibility(View.VISIBLE);
    		tabs.setVisibility(View.VISIBLE);
        }
        
        //Tab change listener
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.v("SHow", "Test: "+position);
				
				//Clear data on right bar
		     	MainActivity.handler.sendEmptyMessage(503);
		     	
				// Load the selected hashtag
				Bundle b=new Bundle();
				// The position indexes both lists directly; selecting the last tab sends id "?"
				// and name "More".
				b.putString("userID", trendingHashtagsId.get(position));
				b.putInt("type", ProfileFragment.HASHTAG);
				b.putString("name", trendingHashtags.get(position));
				Message msg=new Message();
				msg.what=501;
				msg.setData(b);
				MainActivity.handler.sendMessage(msg);
			}
        });
        
        //Return
		return rootView;
	}
	
	/**
	 * Dereferences mPager, so it may only be called after onCreateView.
	 */
	public void setTab(int startPos) {
		this.startPos=startPos;
        mPager.setCurrentItem(startPos);
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private final String[] TITLES = { "World", AppSettings.country, "Newsfeed" };
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
	    public CharSequence getPageTitle(int position) {
			// The last entry is the appended More tab and gets no "#"; e.g. tags java and android
			// give titles #java, #android, More.
			return position==(trendingHashtags.size()-1)?trendingHashtags.get(position):("#" + trendingHashtags.get(position));
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	/**
	 * success and error are written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs on the UI thread afterwards.
	 */
	private class NewDataTask extends AsyncTask<Void, Void, Void> {
		private static final int UNKNOWN_ERROR = 1;
		private static final int TIMEOUT_ERROR = 2;
		ArrayList<Fragment> newFragments;
		ArrayList<String> newHashtags, newHashtagsId;
		int error=0;
    	boolean success=false;
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    		JSONArray array;
	    		newFragments=new ArrayList<Fragment>();
	    		newHashtags=new ArrayList<String>();
	    		newHashtagsId=new ArrayList<String>();
	    		String response=AppSettings.getURL("api/tags", true, true, "&page=1&results=10");
	    		try {
					JSONObject json = new JSONObject(response);
					array=json.getJSONArray("results");
					for(int i=0;i<array.length();i++) {
						JSONObject get = array.getJSONObject(i);
						String check = get.getString("tagword");
						// Long titles are cut, e.g. a 20-character tag becomes its first 15
						// characters plus "..." (18 characters); the fragment below still gets the
						// full tagword.
						if(check.length()>15) {
							check = check.substring(0,15) + "...";
						}
						// Ids and titles are collected here and join the shared lists on the UI
						// thread with their fragments, so a parse that fails halfway adds none.
						newHashtagsId.add(get.getString("id"));
						newHashtags.add(check);
						newFragments.add(new ProfileFragment().
								create(getResources().getString( R.string.loading_text ), get.getString("tagword"), ProfileFragment.HASHTAG,true));
					}
					// The More tab always sits last, which getPageTitle relies on; its fragment
					// lists hashtags for AppSettings.account_id.
					newHashtags.add("More");
					newHashtagsId.add("?");
					newFragments.add(new ProfileFragment().
							create(getResources().getString( R.string.loading_text ), AppSettings.account_id, ProfileFragment.LIST_HASHTAGS,true));
					success=true;
				} catch (Exception e) {
					// A response equal to AppSettings.TIMEOUT_ERROR is classed as a timeout; any
					// other failure as unknown.
					if(response.equals(AppSettings.TIMEOUT_ERROR)) {
						error=TIMEOUT_ERROR;
					} else {
						error=UNKNOWN_ERROR;
					}
				}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Appending keeps the three lists index-aligned because all three received the same
	    	// number of entries.
	    	if(success) {
	    		fragments.addAll(newFragments);
	    		trendingHashtags.addAll(newHashtags);
	    		trendingHashtagsId.addAll(newHashtagsId);
	    		progress.setVisibility(View.GONE);
	    		mPager.setVisibility(View.VISIBLE);
	    		tabs.setVisibility(View.VISIBLE);
	    		
	    		//Clear data on right bar
	        	MainActivity.handler.sendEmptyMessage(503);
	        	
	    		//Load first fragment
	        	Bundle b=new Bundle();
				// Index 0 is the first trending tag, or the More tab when the request returned no
				// tags.
				b.putString("userID", trendingHashtagsId.get(0));
				b.putInt("type", ProfileFragment.HASHTAG);
				b.putString("name", trendingHashtags.get(0));
				Message msg=new Message();
				msg.what=501;
				msg.setData(b);
				MainActivity.handler.sendMessage(msg);
	    	} else {
	    		progress.setVisibility(View.GONE);
	    		errorBox.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// Runs on both branches; setViewPager is called again so the strip rebuilds its tabs
	    	// from the adapter's new count.
	    	mPagerAdapter.notifyDataSetChanged();
	        tabs.setViewPager(mPager);
	        tabs.notifyDataSetChanged();
	    }
	}
}
