/*
 * Builds the rows of a twelve-entry navigation drawer: a profile header at position 0, grey
 * non-clickable section headers at positions 5 and 10, and icon-plus-label entries elsewhere. The
 * static arrays menu, isSubtitle and icon are read in parallel by position, so an entry added to
 * one must be added at the same index in the others. The header picture comes from the stored URL
 * or, when none is stored, from an api/me request whose result is cached in profileImage.
 */
package com.alderia.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class NavArrayAdapter extends ArrayAdapter<String> {
	Context context;
	/**
	 * Twelve placeholders; this array reaches ArrayAdapter through super and fixes the row count,
	 * before the constructor swaps the static field for localized labels that getView reads by
	 * index.
	 */
	public static String[] menu = { "", "", "", "", "", "", "", "", "", "", "", "" };
	public static boolean[] isSubtitle = { false, false, false, false, false, true, false, false, false, false, true, false };
	/**
	 * Zeros sit at positions 0, 5 and 10, which take the profile and header branches in getView
	 * and never read this array.
	 */
	public static int[] icon = { 0, R.drawable.bt_news_feed, R.drawable.ic_explore, R.drawable.ic_star, R.drawable.ic_worldwide, 0, R.drawable.bt_people, R.drawable.ic_brands, R.drawable.ic_products, R.drawable.ic_tags, 0, android.R.drawable.ic_menu_preferences };
	String profileImage;
	SmartImageView image;
	
	public NavArrayAdapter(Context context, String profileImage) {
		super(context, R.layout.drawer_list_item, menu);
		this.context = context;
		this.profileImage=profileImage;
		if(this.context==null)
			Log.v("Nav","Context null");
		
		Resources resource = context.getResources();
		
		// Assigned after super, in the same order as isSubtitle and icon; the labels at 5 and 10
		// become the grey headers.
		menu=new String[]{resource.getString( R.string.profile_text ),resource.getString( R.string.newsfeed_text ),resource.getString( R.string.explore_text ),resource.getString( R.string.popular_text ),resource.getString( R.string.everything_text ),resource.getString( R.string.discover_text ),resource.getString( R.string.people_text ),resource.getString( R.string.brands_text ),resource.getString( R.string.products_text ),resource.getString( R.string.hashtags_text ),resource.getString( R.string.misc_text ),resource.getString( R.string.settings_text )};
	}
	
	static class ViewHolder {
		public TextView text;
		public TextView subtext;
		public SmartImageView image;
		public ProgressBar progress;
	}
	
	/**
	 * A new row is built on every call and convertView is not read. Header rows are a plain
	 * LinearLayout with one padded TextView, so their holder has only text set; other rows inflate
	 * drawer_list_item and expect text1, text2, imageView and progressBar1 in it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		ViewHolder viewHolder;

		if (isSubtitle[position]) {
			LinearLayout ll = new LinearLayout(context);
			TextView tv = new TextView(context);
			tv.setPadding(10, 0, 0, 0);
			ll.addView(tv);
			rowView = ll;
			
			viewHolder = new ViewHolder();
			viewHolder.text = tv;
		} else {
			rowView = inflater.inflate(R.layout.drawer_list_item, null);
			
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.text1);
			viewHolder.subtext = (TextView) rowView.findViewById(R.id.text2);
			viewHolder.image = (SmartImageView)rowView.findViewById(R.id.imageView);
			viewHolder.progress=(ProgressBar) rowView.findViewById(R.id.progressBar1);
			rowView.setTag(viewHolder);
		}
		
		//Create each item
		if(position==0) {
			viewHolder.progress.setVisibility(View.GONE);
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.subtext.setVisibility(View.GONE);
			
			// Kept in a field so the anonymous response handler below can set the picture after
			// getView has returned.
			image=viewHolder.image;
			
			if(profileImage==null)
				profileImage="";
			
			// Null was folded to empty just above, so one length test covers both cases; after a
			// successful fetch profileImage holds the URL and later calls take the else branch
			// without a request.
			if(profileImage.length()==0) {
				// No profile image yet: fetch it from the API
				AppSettings.agetURL(getContext(),"api/me",true,true,"",null,new AsyncHttpResponseHandler() {
					@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						 try {
							// If the body lacks results.profile the catch runs before profileImage
							// is assigned, so the next getView for position 0 requests again.
							JSONObject results = (new JSONObject(response)).getJSONObject("results");
							profileImage=results.getString("profile");
							image.setImageUrl(
									profileImage,
									R.drawable.ic_loading,
									R.drawable.ic_loading,
									new SmartImageTask.OnCompleteListener() {
										@Override
										public void onComplete() {
										}
									});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
						}
				});
			} else {
				viewHolder.image.
				setImageUrl(
						profileImage,
						R.drawable.ic_loading,
						R.drawable.ic_loading,
						new SmartImageTask.OnCompleteListener() {
							@Override
							public void onComplete() {
							}
						});	
			}
			viewHolder.text.setText(AppSettings.name);
			viewHolder.subtext.setText(AppSettings.access_token);
			
			viewHolder.image.setVisibility(View.VISIBLE);
			rowView.setBackgroundColor(Color.TRANSPARENT);
		} else if (isSubtitle[position]) {
			viewHolder.text.setText(menu[position]);
			rowView.setBackgroundColor(Color.GRAY);
		} else {
			// The image view is cast to CircularImageView below, so the layout's imageView must be
			// of that type or a ClassCastException is thrown.
			viewHolder.progress.setVisibility(View.GONE);
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.subtext.setVisibility(View.GONE);
			
			((CircularImageView)viewHolder.image).turnOff=true;
			viewHolder.image.setImageDrawable(context.getResources()
					.getDrawable(icon[position]));
			viewHolder.text.setText(menu[position]);
			rowView.setBackgroundColor(Color.TRANSPARENT);
		}

		return rowView;
	}
	
	/**
	 * False at positions 5 and 10, so header rows ignore taps; a position outside 0..11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isEnabled(int position) {
		return !isSubtitle[position];
	}
}
