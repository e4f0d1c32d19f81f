/*
 * A link span that draws without an underline, optionally in black, and routes in-app links to
 * ProfileFragment screens instead of a browser. The constructor parses the URL once into the
 * direct, isVT and wishlist flags plus a type, id or slug. onClick reads those fields and opens
 * the matching screen in content_frame. Any other URL falls back to URLSpan's default click
 * handling.
 */
package com.alderia.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class URLSpanNoUnderline extends URLSpan {

	boolean isVT = false;
    boolean direct = false;
    boolean wishlist = false;
    int type = 0;
    boolean color;
    Context context;
    String userID;
    String slug;
    FragmentActivity activity;

    public URLSpanNoUnderline(String url, FragmentActivity activity, String getAt, boolean color) {
        super(url);
        this.color = color;
        this.activity = activity;
        context = activity.getBaseContext();
        // The URL is split on "/" and its last segments are read. A URL with too few segments has
        // no such index and throws, so this branch needs at least two segments, and wish-list URLs
        // need three.
        if(url.contains("alderia.com")) {
            isVT = true;
            String[] getSlug = url.split("/");
            // ".../tag/<name>" opens HASHTAG with the tag as id.
            if(getSlug[getSlug.length-2].equals("tag")) {
            	direct = true;
            	type = ProfileFragment.HASHTAG;
            	userID = getSlug[getSlug.length-1];
            } else if(getSlug[getSlug.length-1].equals("wish-list")) {
                wishlist = true;
                // For example, ".../x/y/wish-list" gives the slug "x/y".
                slug = getSlug[getSlug.length-3] + "/" + getSlug[getSlug.length-2];
            } else {
                // For example, ".../x/y" gives the slug "x/y".
                slug = getSlug[getSlug.length-2] + "/" + getSlug[getSlug.length-1];
            }
        } else if(url.contains("vtandroid/")) {
        	direct = true;
        	String getSlug[] = url.split("/");
        	// The second-to-last segment must parse as an int, or Integer.parseInt throws
        	// NumberFormatException. For example, ".../vtandroid/2/abc" gives type 2, which
        	// becomes BRAND_PROFILE, with userID "abc".
        	type = Integer.parseInt(getSlug[getSlug.length-2]);
        	userID = getSlug[getSlug.length-1];
        	// map the link type onto the profile screen type
        	if(type == 1)
        		type = ProfileFragment.USER_PROFILE;
        	else if(type == 2)
        		type = ProfileFragment.BRAND_PROFILE;
        	else if(type == 3)
        		type = ProfileFragment.PRODUCT_PROFILE;
        	else
        		type = ProfileFragment.HASHTAG;
        			
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The underline is always removed. Black is applied only when color is set; otherwise the
        // link color chosen by super remains.
        ds.setUnderlineText(false);
        if(color)
            ds.setColor(Color.BLACK);
    }

    @Override
    public void onClick(View widget) {
        // Direct links are checked before isVT, so tag links use their id and HASHTAG, not the
        // slug.
        if(direct) {
            Fragment fragment = new ProfileFragment().create(context.getResources().getString(R.string.loading_text), 
                    userID, type, false);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();        
            fragment.setRetainInstance(true);
            // Retains the fragment instance and pushes it onto the back stack as "next", so Back
            // returns to the text that held the link; the isVT branch below does the same.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
        } else if(isVT) {
            // Site links open FROM_SLUG, or WISHLIST_FROM_SLUG for wish lists, keyed by slug.
            int vtType = ProfileFragment.FROM_SLUG;
            if(wishlist)
                vtType = ProfileFragment.WISHLIST_FROM_SLUG;

            Fragment fragment = new ProfileFragment().create(context.getResources().getString(R.string.loading_text), 
                    slug, vtType, false);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();        
            fragment.setRetainInstance(true);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
        } else {
            try {
               // URLSpan's default opens the URL in another app. Any exception it throws, such as
               // when no app handles the link, is swallowed, so the click then does nothing.
               super.onClick(widget);
            }
            catch (Exception e) {
            	
            }
        }
    }
}
