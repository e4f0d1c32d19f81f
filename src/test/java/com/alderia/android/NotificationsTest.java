/*
 * Checks the notifications dialog of the main screen. Each test has a second account act on the
 * first account's posts through the server's API, then opens the dialog and reads its rows. The
 * rows are built directly by the list adapter, so their text and images can be checked without
 * scrolling. The expected rows come newest first.
 */
package com.alderia.android;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class NotificationsTest extends JobTestBase {

	private ProfileFragment open(MainActivity main) throws Exception {
		// The idle gives the fragment transaction time to run; until it has run, the lookup by tag
		// "notifications" returns null.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
		idleFor(100);
		return (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
	}

	private static ListView list(Fragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.feed)).getRefreshableView();
	}

	/** How many items the fragment's list holds (headers and footers aside). */
	private static int count(Fragment f) {
		// The list carries headers or footers, so its adapter is a HeaderViewListAdapter that
		// wraps the real one.
		return ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter().getCount();
	}

	/** The rows of a fragment's list, each built by its adapter. */
	private static List<View> rows(Fragment f) {
		ListAdapter ad = ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		// Each row is built fresh with no view to reuse, so the rows do not share views.
		for (int i = 0; i < ad.getCount(); i++)
			rows.add(ad.getView(i, null, list(f)));
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Width of the bitmap an image view shows: 64 for the server's avatars, 16 for the test photo. */
	private static int width(View row, int id) {
		Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
		// -1 while no bitmap is shown yet, so waits keep polling until the image has loaded.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void notificationsShowEachKindAndOpenThePost() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		String mine = post(a, "My new look", photo("a.jpg")).getJSONObject("results").getJSONObject("post").getString("id");
		api("POST", "api/posts/" + mine + "/like", b, "status", "1");
		api("POST", "api/posts/" + mine + "/comment", b, "comment", "Gorgeous!");
		// The account's reply on its own post does not notify that account, which leaves five
		// notifications in all.
		String reply = api("POST", "api/posts/" + mine + "/comment", a, "comment", "Thanks").getJSONObject("results").getString("id");
		api("POST", "api/posts/" + mine + "/comments/" + reply + "/like", b, "status", "1");
		// feed_obj 1 with the first account's id makes this a post on that account's wall.
		api("POST", "api/posts", b, "attach_text", "Hello neighbour", "feed_obj", "1", "feed_obj_id", a.id);
		post(b, "Look @[1:" + a.id + "]");
		MainActivity main = main(a);
		ProfileFragment dialog = open(main);
		waitFor(() -> count(dialog) == 5);
		List<View> rows = rows(dialog);
		String[] texts = { "Bea Tan mentioned you in a post: \"Look Ann Lee\"", "Bea Tan posted on your wall: \"Hello neighbour\"",
				"Bea Tan liked your comment: \"Thanks\"", "Bea Tan commented on your post: \"Gorgeous!\"",
				"Bea Tan liked your post: \"My new look\"" };
		for (int i = 0; i < 5; i++) {
			View row = rows.get(i);
			assertEquals(texts[i], text(row, R.id.name));
			// The mention and wall-post rows hide follow_btn; the others show it with the post's
			// photo beside the avatar.
			assertEquals(i < 2 ? View.GONE : View.VISIBLE, row.findViewById(R.id.follow_btn).getVisibility());
			waitFor(() -> width(row, R.id.imageView) == 64 && (row.findViewById(R.id.follow_btn).getVisibility() == View.GONE || width(row, R.id.follow_img) == 16));
		}
		// Tapping the liked-comment row closes the dialog and opens the comment fragment over the
		// post in content_frame.
		rows.get(2).findViewById(R.id.info_box).performClick();
		waitFor(() -> dialog.getDialog() == null && main.getSupportFragmentManager().findFragmentByTag("comment") != null);
		assertEquals("My new look", text(rows(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).get(0), R.id.content));
		Fragment comments = main.getSupportFragmentManager().findFragmentByTag("comment");
		waitFor(() -> count(comments) == 2);
		assertEquals("Gorgeous!", text(rows(comments).get(0), R.id.content));
		assertEquals("Thanks", text(rows(comments).get(1), R.id.content));
	}

	@Test
	public void noneShowsTheEmptyRowAndLongTextsAndPhotosAreWorded() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		MainActivity main = main(a);
		ProfileFragment none = open(main);
		// With no notifications, the list holds a single row whose empty view shows the message.
		waitFor(() -> count(none) == 1);
		assertEquals(View.VISIBLE, rows(none).get(0).findViewById(R.id.empty).getVisibility());
		assertEquals("You have no notifications yet.", text(rows(none).get(0), R.id.empty));
		// The dialog is closed before the data is made, so the second open builds a new dialog.
		none.getView().findViewById(R.id.closeBtn).performClick();
		// An empty text with one photo makes the rows say "photo" instead of "post".
		String mine = post(a, "", photo("a.jpg")).getJSONObject("results").getJSONObject("post").getString("id");
		api("POST", "api/posts/" + mine + "/like", b, "status", "1");
		String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
		api("POST", "api/posts/" + mine + "/comment", b, "comment", words);
		api("POST", "api/posts", b, "attach_text", words, "feed_obj", "1", "feed_obj_id", a.id);
		ProfileFragment dialog = open(main);
		waitFor(() -> count(dialog) == 3);
		List<View> rows = rows(dialog);
		// The fifteen-word text is cut to its first twelve words plus "...".
		String cut = "\"one two three four five six seven eight nine ten eleven twelve...\"";
		assertEquals("Bea Tan posted on your wall: " + cut, text(rows.get(0), R.id.name));
		assertEquals("Bea Tan commented on your photo: " + cut, text(rows.get(1), R.id.name));
		assertEquals("Bea Tan liked your photo.", text(rows.get(2), R.id.name));
	}
}
