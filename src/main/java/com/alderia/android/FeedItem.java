/*
 * Plain data holder for one feed entry, with package-visible fields that other code sets and reads
 * directly. Nested FeedItem lists let an entry carry its own comments, links and likers, and
 * postStatus holds a posting state.
 */
package com.alderia.android;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedItem {
	
	String content, rawContent, image, username, userID, postID, created_when, updated_when, shareUrl, postedTo, postedToId, commentID, slug;
	int likes;
	Long created_long;
	int itemType, postedToType;
	Date created_date, updated_date;
	boolean liked=false, isEmpty=false, isNewPost=false;
	Drawable displayImage, userImage;
	Drawable[] displayImages;
	List<FeedItem> links;
	ArrayList<String> photos;
	ArrayList<FeedItem> comments, peopleLiked;
	String products;
	boolean postToFacebook=false;
	String followers, following;
	int comments_count;
	
	
	/**
	 * The four posting states stored in postStatus. Nothing in this class moves between them, so
	 * callers set and compare postStatus themselves.
	 */
	public static final int STATUS_PROCESSING=0;
	public static final int STATUS_UNSTARTED=1;
	public static final int STATUS_FAILED=2;
	public static final int STATUS_SUCCESS=3;
	int postStatus;
}
