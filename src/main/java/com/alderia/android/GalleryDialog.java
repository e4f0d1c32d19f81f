/*
 * Full-screen dialog that pages through a set of image URLs, starting at a given index, with a
 * 40dp close button pinned top-right over the pager. create() stores the start page and URLs,
 * onCreate reads them back from the arguments, and onCreateView rewrites each URL to its 800px
 * form before handing the list to the pager adapter.
 */
package com.alderia.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class GalleryDialog extends DialogFragment {
	private GalleryViewPager mViewPager;
	int NUM_PAGES = 1;
	String[] IMAGE;
	int position;
	Button close;
	DialogFragment dialog;

	/**
	 * Keeps the start page and URLs in the arguments too, so a recreated fragment still has them.
	 */
	public GalleryDialog create(int position, String[] IMAGE) {
		this.position = position;
		this.IMAGE = IMAGE;
		dialog = this;
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putStringArray("IMAGE", IMAGE);
		setArguments(args);
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads only from the arguments, so create() must run before the fragment is shown, or
		// getArguments() returns nothing to read.
		position = getArguments().getInt("position");
		IMAGE = getArguments().getStringArray("IMAGE");
		// The style has to be set before super.onCreate, because the dialog is built from it
		// afterwards.
		setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be requested before any content is attached to the window, which is why it comes
		// first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout layout = new RelativeLayout(getActivity());
		
		
		close=new Button(getActivity());
		close.setBackgroundColor(getActivity().getResources().getColor(R.color.button_off));
		// Converts 40dp to pixels for the square button; on a screen with density 2.0 this gives
		// 80px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40,
                getActivity().getResources().getDisplayMetrics()
		);
		close.setLayoutParams(new RelativeLayout.LayoutParams(px, px));
		((RelativeLayout.LayoutParams)close.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout.LayoutParams)close.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				
			}
		});
		mViewPager = new GalleryViewPager(getActivity());
		
		// Swap the size segment of each image URL for the 800px version
		for (int i=0; i<IMAGE.length; i++){
			// Everything after the last slash is replaced, keeping only the extension:
			// "a/b/small.jpg" becomes "a/b/or800.jpg". Applying it again gives the same string.
			// Each URL needs both a slash and a dot, or substring throws.
			IMAGE[i]=IMAGE[i].substring(0,IMAGE[i].lastIndexOf("/"))+"/or800"+IMAGE[i].substring(IMAGE[i].lastIndexOf("."));
		}
		
		List<String> IMAGES = new ArrayList<String>();
		Collections.addAll(IMAGES, IMAGE);

		
		UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(getActivity(),
				IMAGES);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(position);

		layout.addView(mViewPager);
		// Added after the pager so the RelativeLayout draws the button on top of the images.
		layout.addView(close);
		
		return layout;
	}

}
