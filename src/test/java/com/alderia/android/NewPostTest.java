/*
 * Exercises the new-post screen against the stub server. Each test signs an account in through
 * startMain, opens PostActivity through the main menu with newPost, and passes its result back to
 * the main screen by hand in send. The last two steps share the main and forPost fields, so send
 * always answers the request made by the latest newPost. The checks read the app's upload queue in
 * AppSettings.source, the rows of the fragment in content_frame, and what the server stored, read
 * back through its API.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class NewPostTest extends JobTestBase {

	/**
	 * Set by startMain; every helper reads it, so each test calls startMain before anything else.
	 */
	MainActivity main;
	/**
	 * The start request from the newest newPost; send replies to this request, so it must come
	 * after the matching newPost.
	 */
	ShadowActivity.IntentForResult forPost;

	@Test
	public void postWithMentionAndPhotosJoinsNewsfeed() throws Exception {
		Account a = register("Ann", "Lee");
		// A second account gives the mention search a person to suggest.
		register("Zoe", "Quill");
		startMain(a);
		PostActivity post = newPost();
		assertEquals("Your wall", text(post, R.id.posting_location));
		EditText contents = (EditText) post.findViewById(R.id.contents);
		contents.setText("Hi @Zoe");
		// The grid in content_frame holds the mention suggestions; the wait lasts until the typed
		// @-word matches exactly one entry.
		GridView suggestions = (GridView) post.findViewById(R.id.content_frame);
		waitFor(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter().getCount() == 1);
		// The row is built through the adapter and its info_box is clicked, as a tap on the
		// suggestion would be; the short idle then lets posted work run before the text is
		// checked.
		suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.info_box).performClick();
		idleFor(50);
		// The @-word is replaced by the full name followed by one space, so the text appended next
		// stays a separate word.
		assertEquals("Hi Zoe Quill ", contents.getText().toString());
		contents.append("look");

		String one = addPhoto(post, "one.jpg");
		addPhoto(post, "two.jpg");
		String three = addPhoto(post, "three.jpg");
		ViewGroup strip = (ViewGroup) ((ViewGroup) post.findViewById(R.id.hscroll)).getChildAt(0);
		// One add button at index 0 plus one thumbnail for each of the three photos.
		assertEquals(4, strip.getChildCount());
		// Child 2 is the second photo. The first tap selects it, the second unselects it and hides
		// the delete button, and the third selects it again so that delete removes it. post.img
		// keeps the "ADD" entry first, followed by the file paths.
		strip.getChildAt(2).performClick();
		strip.getChildAt(2).performClick();
		assertEquals("tapped again: unselected", View.GONE, post.findViewById(R.id.deleteBtn).getVisibility());
		strip.getChildAt(2).performClick();
		post.findViewById(R.id.deleteBtn).performClick();
		assertEquals(Arrays.asList("ADD", one, three), post.img);
		assertEquals(3, strip.getChildCount());

		post.findViewById(R.id.share_to_fb).performClick();
		idleFor(50);
		assertTrue(post.postToFB.isChecked());
		// Cleared so that only the SUCCESS logs of this send are counted.
		ShadowLog.clear();
		send(post, null);
		// the newsfeed takes the done upload from the queue onto its top
		waitFor(() -> AppSettings.source.getAll().isEmpty() && screen().uploadFeed.isEmpty()
				&& text(feedRow(screen(), 0), R.id.content).equals("Hi Zoe Quill look")
				&& ((ViewPager) feedRow(screen(), 0).findViewById(R.id.gallery)).getAdapter().getCount() == 2);
		// The finished post must replace its upload entry, not show up beside a copy of itself.
		assertNotEquals("shown once", "Hi Zoe Quill look", text(feedRow(screen(), 1), R.id.content));
		// Newest activity first; the server stores the mention in the @[1:id] form instead of the
		// shown name.
		JSONObject sent = api("GET", "api/users/" + a.id + "/activities", a).getJSONArray("results").getJSONObject(0).getJSONObject("post");
		assertEquals("Hi @[1:2] look", sent.getString("post"));
		assertEquals(2, sent.getInt("photos_count"));
		// With sharing checked there are two SUCCESS logs, and the second one names the post text
		// and the photo upload.
		assertEquals(2, ShadowLog.getLogsForTag("SUCCESS").size());
		assertTrue(ShadowLog.getLogsForTag("SUCCESS").get(1).msg.contains("{name=Hi Zoe Quill look}, result=uploaded photo"));
	}

	@Test
	public void emptyPostDoesNothingAndPostsGoToTheShownWall() throws Exception {
		Account a = register("Ann", "Lee");
		startMain(a);
		PostActivity post = newPost();
		// Empty text and no photos: the screen stays open, no toast appears and nothing is queued.
		post.onOptionsItemSelected(new RoboMenuItem(R.id.action_post));
		assertFalse("nothing to post", post.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.source.getAll().isEmpty());

		// A message with what 0 and a FeedItem on searchHandler switches the main screen to that
		// item. Here itemType 2 with userID "4" shows brand 4, and the wait ends when the static
		// feed fields match.
		FeedItem brand = new FeedItem();
		brand.itemType = 2;
		brand.userID = "4";
		main.searchHandler.sendMessage(Message.obtain(main.searchHandler, 0, brand));
		waitFor(() -> MainActivity.feedObjType == ProfileFragment.BRAND_PROFILE && "Kokoro Beauty".equals(MainActivity.feedObjName));
		post = newPost();
		assertEquals("Kokoro Beauty's wall", text(post, R.id.posting_location));
		send(post, "On the brand");
		waitFor(() -> AppSettings.source.getAll().isEmpty());
		JSONObject onBrand = api("GET", "api/brands/4/activities", a).getJSONArray("results").getJSONObject(0).getJSONObject("post");
		assertEquals("On the brand", onBrand.getString("post"));

		// itemType 4 with a username shows a hashtag feed instead.
		FeedItem tag = new FeedItem();
		tag.itemType = 4;
		tag.username = "nailart";
		main.searchHandler.sendMessage(Message.obtain(main.searchHandler, 0, tag));
		waitFor(() -> MainActivity.feedObjType == ProfileFragment.HASHTAG && "nailart".equals(MainActivity.feedObjName));
		post = newPost();
		assertEquals("#nailart", text(post, R.id.posting_location));
		// change_btn sets the target back to the user's own wall, so the post is stored with a
		// null feed_obj.
		post.findViewById(R.id.change_btn).performClick();
		assertEquals("Your wall", text(post, R.id.posting_location));
		send(post, "Back home");
		waitFor(() -> AppSettings.source.getAll().isEmpty());
		JSONObject own = api("GET", "api/users/" + a.id + "/activities", a).getJSONArray("results").getJSONObject(0).getJSONObject("post");
		assertEquals("Back home", own.getString("post"));
		assertTrue(own.isNull("feed_obj"));
		// Sharing was never checked in this test, so no share log is expected.
		assertTrue("no share unless checked", ShadowLog.getLogsForTag("SUCCESS").isEmpty());
	}

	@Test
	public void failedUploadCanBeRemovedOrRetried() throws Exception {
		Account a = register("Ann", "Lee");
		startMain(a);
		// a server that takes the requests and never answers, then goes down
		ServerSocket silent = new ServerSocket(0);
		// Nothing ever accepts connections on this socket, so both uploads stay pending and show
		// "Uploading…" until it is closed.
		AppSettings.baseURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
		send(newPost(), "keep me");
		send(newPost(), "drop me");
		waitFor(() -> screen().uploadAdapter.getCount() == 2);
		// Row 1 is the "drop me" upload, as the check after its removal shows.
		View uploading = screen().uploadAdapter.getView(1, null, screen().uploadGrid);
		assertEquals("Uploading…", text(uploading, R.id.name));
		assertEquals(View.GONE, uploading.findViewById(R.id.follow_btn).getVisibility());
		// Closing the socket makes both pending requests fail.
		silent.close();
		waitFor(() -> text(screen().uploadAdapter.getView(0, null, screen().uploadGrid), R.id.name).equals("Posting failed")
				&& text(screen().uploadAdapter.getView(1, null, screen().uploadGrid), R.id.name).equals("Posting failed"));
		View failed = screen().uploadAdapter.getView(1, null, screen().uploadGrid);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.refresh_btn).getVisibility());
		// On a failed row, follow_btn removes the upload from the queue and refresh_btn is shown
		// for retrying.
		failed.findViewById(R.id.follow_btn).performClick();
		assertEquals(1, AppSettings.source.getAll().size());
		assertEquals("keep me", AppSettings.source.getAll().get(0).content);

		// away from the newsfeed, the uploads dialog keeps showing the upload until it is done
		main.drawerList.performItemClick(null, 6, 6);
		// Drawer item 6 moves away from the newsfeed, and the menu item opens the dialog tagged
		// "uploads".
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_uploads));
		idleFor(100);
		ProfileFragment uploads = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("uploads");
		assertEquals("Posting failed", text(feedRow(uploads, 0), R.id.name));
		// The base URL must point at the stub server again before the retry tap, or the retry
		// would fail as well.
		AppSettings.baseURL = server.url();
		feedRow(uploads, 0).findViewById(R.id.info_box).performClick();
		assertEquals("Uploading…", text(feedRow(uploads, 0), R.id.name));
		waitFor(() -> text(feedRow(uploads, 0), R.id.name).equals("Posted"));
		// Drawer item 1 goes back to the newsfeed, which must now show the retried post at its
		// top.
		main.drawerList.performItemClick(null, 1, 1);
		waitFor(() -> AppSettings.source.getAll().isEmpty() && text(feedRow(screen(), 0), R.id.content).equals("keep me"));
		// Exactly one activity, so the removed upload was never sent and the retry posted only
		// once.
		assertEquals(1, api("GET", "api/users/" + a.id + "/activities", a).getJSONArray("results").length());
	}

	/**
	 * The wait for MY_FEED makes sure the main screen has shown the user's own feed before a post
	 * is started.
	 */
	private void startMain(Account a) throws Exception {
		main = main(a);
		waitFor(() -> MainActivity.feedObjType == ProfileFragment.MY_FEED);
	}

	private PostActivity newPost() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_post));
		forPost = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(PostActivity.class, forPost.intent).setup().get();
	}

	/** Posts (with this text, if any) and hands the result back to the main screen. */
	private void send(PostActivity post, String text) {
		if (text != null)
			((EditText) post.findViewById(R.id.contents)).setText(text);
		post.onOptionsItemSelected(new RoboMenuItem(R.id.action_post));
		assertTrue(post.isFinishing());
		// The result goes back with null data, so the main screen has only the result code to act
		// on.
		shadowOf(main).receiveResult(forPost.intent, shadowOf(post).getResultCode(), null);
	}

	/** Taps the strip's add button and picks a new image file through CameraActivity2; returns its path. */
	private String addPhoto(PostActivity post, String name) throws Exception {
		// Index 0 of the strip is the add button.
		ViewGroup strip = (ViewGroup) ((ViewGroup) post.findViewById(R.id.hscroll)).getChildAt(0);
		strip.getChildAt(0).findViewById(R.id.add).performClick();
		ShadowActivity.IntentForResult forCamera = shadowOf(post).getNextStartedActivityForResult();
		// The camera screen starts its own picker. The picker's reply carries the URI of a new
		// JPEG file, and the camera's result is then passed on to the post screen.
		CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class, forCamera.intent).setup().get();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(name))));
		shadowOf(post).receiveResult(forCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// The camera's "uri" extra is the path that post.img stores.
		return shadowOf(camera).getResultIntent().getStringExtra("uri");
	}

	private ProfileFragment screen() {
		// Looked up on each call, because drawer moves replace the fragment in content_frame.
		return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static View feedRow(ProfileFragment f, int i) {
		ListView list = f.rListView.getRefreshableView();
		// Header views are skipped, so i counts feed items, and each row is built fresh with no
		// view to reuse.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(Object in, int id) {
		// Accepts either an activity or a view to search in.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
