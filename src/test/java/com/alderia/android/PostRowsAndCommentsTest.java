/*
 * Robolectric tests for the newsfeed rows and the comments dialog in MainActivity, run against the
 * test server that JobTestBase provides. Each test seeds accounts, follows, posts, comments and
 * likes through api(), opens one user's feed with openFeed, and then clicks the rendered views.
 * Rows and comments are rebuilt through their adapters' getView, so every read shows the adapter's
 * current item state. Local updates are asserted right after a click, before the server answers;
 * server-side results are checked by polling with waitFor.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: post rows (links, photos, previews, share, like) and the comments dialog. */
public class PostRowsAndCommentsTest extends JobTestBase {
	/**
	 * Set by openFeed and reassigned after a recreate, because the controller then holds a new
	 * activity instance.
	 */
	private MainActivity main;
	/**
	 * Kept so that tests can recreate the activity and fetch the new instance from it.
	 */
	private ActivityController<MainActivity> screen;

	@Test
	public void rowShowsPostPhotosPreviewAndShare() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), c = register("Cat", "Ong");
		follow(a, b);
		// The @[1:id] token mentions c, and the row renders it as "Cat Ong" (see the content
		// assertion). The two photos become the two pages of the gallery pager.
		post(b, "Hi @[1:" + c.id + "] #nails https://example.com/page", photo("x.jpg"), photo("y.jpg"));
		openFeed(a);
		View row = row(0);
		assertEquals("Bea Tan", text(row, R.id.name));
		assertEquals("just now", text(row, R.id.posted));
		assertEquals("Hi Cat Ong #nails https://example.com/page", text(row, R.id.content));
		assertEquals("0 likes \u2022 0 comments", text(row, R.id.footer_box));
		ViewPager gallery = (ViewPager) row.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// instantiateItem builds page 0 outside layout. Its first child is the ImageView whose
		// click opens the full-screen dialog.
		ImageView first = (ImageView) ((ViewGroup) gallery.getAdapter().instantiateItem(gallery, 0)).getChildAt(0);
		waitFor(() -> isPhoto(first));
		first.performClick();
		// Runs the queued main-thread work so that the "gallery" dialog fragment is added and can
		// be found by its tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GalleryDialog full = (GalleryDialog) main.getSupportFragmentManager().findFragmentByTag("gallery");
		assertTrue(full.IMAGE[1].endsWith("/photos/2/or800.jpg"));
		ViewGroup pager = (ViewGroup) ((ViewGroup) full.getView()).getChildAt(0);
		waitFor(() -> isPhoto((ImageView) pager.getChildAt(0)));
		full.dismiss();

		ViewGroup links = (ViewGroup) row.findViewById(R.id.links);
		assertEquals("example.com/page", text(links.getChildAt(0), R.id.title));
		links.getChildAt(0).performClick();
		// getNextStartedActivity removes the recorded intent from the queue, so the share click
		// further down is checked against its own intent.
		Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://example.com/page", browse.getDataString());
		row.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text joins the author name, the content and the post's address on the test
		// server with blank lines. Post 1 is the only post created here.
		assertEquals("Bea Tan\n\nHi Cat Ong #nails https://example.com/page\n\n" + server.url() + "p/1", shared);
	}

	@Test
	public void wallAndTextLinksOpenTheirScreens() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), c = register("Cat", "Ong");
		follow(a, b);
		// A wall post (feed_obj 1 with c's id) and a tag post (feed_obj 4 with "nailart"). The row
		// headers asserted below show how each one renders.
		api("POST", "api/posts", b, "attach_text", "Yo @[2:1] @[3:2] #nails", "feed_obj", "1", "feed_obj_id", c.id);
		api("POST", "api/posts", b, "attach_text", "Tag", "feed_obj", "4", "feed_obj_id", "nailart");
		openFeed(a);
		// The newest post comes first, so row 0 is the tag post and row 1 is the wall post.
		View tag = row(0), wall = row(1);
		assertEquals("Bea Tan posted on #nailart", text(tag, R.id.name));
		assertEquals("Bea Tan posted on Cat Ong's wall", text(wall, R.id.name));
		// n indexes the URL spans of the chosen TextView. The tag row's name has the author and
		// the tag, the wall row's name has both users, and the wall content has two mentions and a
		// hashtag.
		String[] opened = { clickLink(tag, R.id.name, 1), clickLink(wall, R.id.name, 0), clickLink(wall, R.id.name, 1),
				clickLink(wall, R.id.content, 0), clickLink(wall, R.id.content, 1), clickLink(wall, R.id.content, 2) };
		// Each entry is the opened ProfileFragment's profileType and slug, joined by a space.
		assertArrayEquals(new String[] { "6 nailart", "3 bea-tan", "3 cat-ong", "5 petal-and-pine",
				"4 petal-and-pine-cedar-night-balm", "6 nails" }, opened);
	}

	@Test
	public void likeAndUnlikeStayAfterRefresh() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		follow(a, b);
		post(b, "Hello");
		openFeed(a);
		// The row flips to Liked with 1 like before any reply comes back. The waitFor below then
		// confirms that the server stored the like.
		row(0).findViewById(R.id.like_btn).performClick();
		assertLike(row(0), "Liked", 1);
		waitFor(() -> postOf(a).getInt("likes_count") == 1);
		// Holds on to the current item so the wait below can tell when the refresh has replaced it
		// with a reloaded one.
		FeedItem before = adapter().getItem(0);
		main.findViewById(R.id.listButton).performClick();
		waitFor(() -> adapter().getItem(0) != before && adapter().getItem(0).postID != null);
		assertLike(row(0), "Liked", 1);
		row(0).findViewById(R.id.like_btn).performClick();
		assertLike(row(0), "Like", 0);
		waitFor(() -> postOf(a).isNull("liked") && postOf(a).getInt("likes_count") == 0);
		// Gives late responses time to run, to show that none of them brings back the old like.
		idleFor(300);
		assertLike(row(0), "Like", 0);
	}

	@Test
	public void refusedLikeAndUnlikeGoBack() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		follow(a, b);
		post(b, "One");
		// "Two" is the newer post, so it is row 0, and a likes it beforehand. Row 0 therefore
		// starts as Liked and row 1 as Like.
		String liked = post(b, "Two").getJSONObject("results").getJSONObject("post").getString("id");
		api("POST", "api/posts/" + liked + "/like", a, "status", "1");
		openFeed(a);
		// From here on, requests carry an invalid token. The server refuses both the unlike and
		// the like, so each row must roll back to its first state.
		AppSettings.access_token = "bad";
		row(0).findViewById(R.id.like_btn).performClick();
		row(1).findViewById(R.id.like_btn).performClick();
		assertLike(row(0), "Like", 0);
		assertLike(row(1), "Liked", 1);
		waitFor(() -> text(row(0), R.id.like_txt).equals("Liked") && text(row(1), R.id.like_txt).equals("Like"));
		assertLike(row(0), "Liked", 1);
		assertLike(row(1), "Like", 0);
	}

	@Test
	public void commentsLoadNewestThenOlderAndSendWithMention() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), n = register("Nadia", "Koh");
		follow(a, b);
		post(b, "Hello");
		for (int i = 1; i <= 12; i++)
			api("POST", "api/posts/1/comment", n, "comment", "c" + i);
		openFeed(a);
		CommentFragment cf = openComments(R.id.footer_box);
		// The first load brings at least ten comments. Selecting position 0 moves the list to its
		// top, and the test then waits for the older comments until all 12 are loaded.
		waitFor(() -> cf.mItems.size() >= 10);
		cf.rListView.getRefreshableView().setSelection(0);
		waitFor(() -> cf.mItems.size() == 12 && !cf.isLoading);
		// Index 0 holds the oldest comment and index 11 the newest.
		View first = comment(cf, 0), last = comment(cf, 11);
		assertEquals("Nadia Koh c1", text(first, R.id.name) + " " + text(first, R.id.content));
		assertEquals("c12", text(last, R.id.content));

		EditText box = (EditText) cf.getView().findViewById(R.id.chat_txt);
		// Typing "@na" shows the mention suggestions inside the static contentFrame.
		box.setText("Hi @na");
		waitFor(() -> CommentFragment.contentFrame.getVisibility() == View.VISIBLE);
		View suggestion = cf.mentionAdapter.getView(0, null, CommentFragment.contentFrame);
		assertEquals("Nadia Koh", text(suggestion, R.id.name));
		suggestion.findViewById(R.id.info_box).performClick();
		// Choosing the suggestion replaces "@na" with the display name and a trailing space.
		waitFor(() -> box.getText().toString().equals("Hi Nadia Koh "));
		box.append("thanks");
		cf.post.performClick();
		waitFor(() -> cf.mItems.get(cf.mItems.size() - 1).commentID != null
				&& text(comment(cf, cf.mItems.size() - 1), R.id.content).equals("Hi Nadia Koh thanks"));
		// The box shows the name, but the server stores it as an @[1:id] mention token.
		assertEquals("Hi @[1:" + n.id + "] thanks",
				api("GET", "api/posts/1/comments", a).getJSONArray("results").getJSONObject(0).getString("comment"));
	}

	@Test
	public void noCommentsAndFailedSendKeepsText() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		follow(a, b);
		post(b, "Hello");
		openFeed(a);
		CommentFragment cf = openComments(R.id.comment_btn);
		assertEquals(View.VISIBLE, cf.top.getVisibility());
		assertEquals("No comments yet. Be the first!", cf.top.getText().toString());
		AppSettings.access_token = "bad";
		CommentFragment.comment.setText("Nice one");
		cf.post.performClick();
		// The box is cleared at once when send is clicked. The refused request then puts the text
		// back and adds no comment item.
		assertEquals("", CommentFragment.comment.getText().toString());
		waitFor(() -> "Unstable connection. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Nice one", CommentFragment.comment.getText().toString());
		assertEquals(0, cf.mItems.size());
	}

	@Test
	public void replyAndLikeACommentWithRollback() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		follow(a, b);
		post(b, "Hello");
		api("POST", "api/posts/1/comment", b, "comment", "Mine");
		openFeed(a);
		CommentFragment cf = openComments(R.id.footer_box);
		comment(cf, 0).findViewById(R.id.comment_btn).performClick();
		// Reply fills the shared static comment box with a mention token for the comment's author.
		assertEquals("@[1:" + b.id + "] ", CommentFragment.comment.getText().toString());
		comment(cf, 0).findViewById(R.id.like_btn).performClick();
		assertEquals("Liked \u2022 1 likes", text(comment(cf, 0), R.id.like_btn_txt) + text(comment(cf, 0), R.id.like_txt));
		waitFor(() -> api("GET", "api/posts/1/comments", a).getJSONArray("results").getJSONObject(0).getInt("likes_count") == 1);
		// The invalid token makes the unlike fail, so the local "Like • 0 likes" must turn back
		// into "Liked • 1 likes".
		AppSettings.access_token = "bad";
		comment(cf, 0).findViewById(R.id.like_btn).performClick();
		assertEquals("Like \u2022 0 likes", text(comment(cf, 0), R.id.like_btn_txt) + text(comment(cf, 0), R.id.like_txt));
		waitFor(() -> (text(comment(cf, 0), R.id.like_btn_txt) + text(comment(cf, 0), R.id.like_txt)).equals("Liked \u2022 1 likes"));
	}

	@Test
	public void likePostFromDialogAndFollowALiker() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), n = register("Nadia", "Koh");
		follow(a, b);
		post(b, "Hello");
		api("POST", "api/posts/1/like", n, "status", "1");
		openFeed(a);
		CommentFragment cf = openComments(R.id.footer_box);
		assertEquals("1 people like this", cf.likeTxt.getText().toString());
		cf.likeBtn.performClick();
		// The count includes the viewer's own like, and a second line says so. The feed row behind
		// the dialog updates too.
		assertEquals("2 people like this\nYou like this", cf.likeTxt.getText().toString());
		assertLike(row(0), "Liked", 2);
		waitFor(() -> postOf(a).getInt("likes_count") == 2);

		// Tapping the like text shows the list of likers, and the second tap below hides it again.
		cf.likeTxt.performClick();
		assertEquals(View.VISIBLE, cf.likedListView.getVisibility());
		View liker = cf.likedAdapter.getView(0, null, cf.likedListView.getRefreshableView());
		assertEquals("Nadia Koh", text(liker, R.id.name));
		liker.findViewById(R.id.follow_btn).performClick();
		waitFor(() -> api("GET", "api/users/" + n.id, a).getJSONObject("results").getBoolean("following"));
		cf.likeTxt.performClick();
		assertEquals(View.GONE, cf.likedListView.getVisibility());
	}

	@Test
	public void postLikeFailingAfterTheDialogClosedGoesBack() throws Exception {
		feedWithOnePost();
		CommentFragment cf = openComments(R.id.footer_box);
		// Binds a free local port and never accepts on it, so the like request gets no reply while
		// the socket is open.
		ServerSocket silent = new ServerSocket(0);
		AppSettings.baseURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
		cf.likeBtn.performClick();
		// The dialog is closed while the request is still pending. The rollback has to reach the
		// feed row without the dialog.
		cf.getView().findViewById(R.id.closeBtn).performClick();
		idleFor(100);
		assertLike(row(0), "Liked", 1);
		// Closing the socket makes the pending request fail, and that failure turns the row back
		// to Like.
		silent.close();
		waitFor(() -> text(row(0), R.id.like_txt).equals("Like"));
		assertLike(row(0), "Like", 0);
	}

	@Test
	public void commentsDialogWorksAfterRecreate() throws Exception {
		Account a = feedWithOnePost("Mine");
		openComments(R.id.footer_box);
		// After the recreate, comments() looks the dialog up by its tag again and so reaches the
		// restored instance. The stale cf reference is not used.
		screen.recreate();
		main = screen.get();
		waitFor(() -> comments().mItems.size() == 1 && !comments().isLoading);
		assertEquals("Mine", text(comment(comments(), 0), R.id.content));
		comments().likeBtn.performClick();
		assertEquals("1 people like this\nYou like this", comments().likeTxt.getText().toString());
		waitFor(() -> postOf(a).getInt("likes_count") == 1);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void commentsDialogShowsSeveralCommentsAndLikersAboveTheCommentBox() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), n = register("Nadia", "Koh");
		follow(a, b);
		post(b, "Hello");
		api("POST", "api/posts/1/like", n, "status", "1");
		for (int i = 1; i <= 13; i++)
			api("POST", "api/posts/1/comment", n, "comment", "c" + i);
		openFeed(a);
		CommentFragment cf = openComments(R.id.footer_box);
		idleFor(100);
		assertTrue(cf.rListView.getRefreshableView().getChildCount() >= 3);
		int[] at = new int[2];
		cf.post.getLocationInWindow(at);
		// The bottom of the post button has to lie inside the root view, so the comments list must
		// not push the comment box off screen.
		assertTrue(cf.post.isShown() && at[1] + cf.post.getHeight() <= cf.getView().getRootView().getHeight());
		cf.likeTxt.performClick();
		idleFor(100);
		ListView likers = cf.likedListView.getRefreshableView();
		// The last visible position has to reach past the header views, so at least one liker row
		// is visible and not only the headers.
		assertTrue(likers.getLastVisiblePosition() >= likers.getHeaderViewsCount());
	}

	@Test
	public void fullScreenGalleryShowsAgainAfterRecreation() throws Exception {
		Account a = register("Ann", "Lee");
		post(a, "Hi", photo("x.jpg"));
		openFeed(a);
		ViewPager gallery = (ViewPager) row(0).findViewById(R.id.gallery);
		((ViewGroup) gallery.getAdapter().instantiateItem(gallery, 0)).getChildAt(0).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// recreate returns the controller, and get gives the new activity. Its restored gallery
		// dialog must load the photo again.
		main = screen.recreate().get();
		GalleryDialog full = (GalleryDialog) main.getSupportFragmentManager().findFragmentByTag("gallery");
		ViewGroup pager = (ViewGroup) ((ViewGroup) full.getView()).getChildAt(0);
		waitFor(() -> isPhoto((ImageView) pager.getChildAt(0)));
	}

	private void follow(Account who, Account whom) throws Exception {
		api("POST", "api/users/" + whom.id + "/follow", who, "status", "1");
	}

	/** Ann follows Bea, who posts "Hello" and comments on it; Ann's newsfeed opens. */
	private Account feedWithOnePost(String... comments) throws Exception {
		// Returns Ann's account, the viewer of the feed.
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		follow(a, b);
		post(b, "Hello");
		for (String c : comments)
			api("POST", "api/posts/1/comment", b, "comment", c);
		openFeed(a);
		return a;
	}

	/**
	 * Starting WelcomeActivity for the signed-in user records an intent for MainActivity. The main
	 * screen is built from that exact intent.
	 */
	private void openFeed(Account a) throws Exception {
		signIn(a);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		screen = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		main = screen.get();
		// A postID on the first item shows that the feed has loaded from the server and is not
		// still empty or in a placeholder state.
		waitFor(() -> adapter().getCount() > 0 && adapter().getItem(0).postID != null);
	}

	private ProfileArrayAdapter adapter() {
		// The feed ListView wraps its adapter in a HeaderViewListAdapter. The wrapped
		// ProfileArrayAdapter holds the items and builds the rows.
		return (ProfileArrayAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private ListView list() {
		return ((PullToRefreshListView) main.findViewById(R.id.feed)).getRefreshableView();
	}

	private View row(int i) {
		// A null convertView makes a new row each time, bound to the item's current state. The
		// view is not attached to the list.
		return adapter().getView(i, null, list());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean isPhoto(ImageView v) {
		// True only when the drawable is a BitmapDrawable whose bitmap is 16 pixels wide. waitFor
		// polls this until the image shows.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 16;
	}

	private void assertLike(View row, String button, int likes) {
		assertEquals(button, text(row, R.id.like_txt));
		// The footer text assumes that the post has no comments.
		assertEquals(likes + " likes \u2022 0 comments", text(row, R.id.footer_box));
	}

	private JSONObject postOf(Account viewer) throws Exception {
		// Reads the row-0 post as the given viewer sees it, including likes_count and liked.
		return api("GET", "api/posts/" + adapter().getItem(0).postID, viewer).getJSONObject("results");
	}

	/** Clicks the n-th link of the text view; returns the type of the screen it opened and the slug it loaded. */
	private String clickLink(View row, int id, int n) throws Exception {
		// Calls the span's onClick directly and then waits until the ProfileFragment it opens has
		// loaded profileObj.
		TextView t = (TextView) row.findViewById(id);
		((Spanned) t.getText()).getSpans(0, t.length(), URLSpanNoUnderline.class)[n].onClick(t);
		waitFor(() -> screen().profileObj != null);
		return screen().profileType + " " + screen().slug;
	}

	private ProfileFragment screen() {
		return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private CommentFragment openComments(int button) throws Exception {
		// The dialog is ready once its list exists and it is no longer loading.
		row(0).findViewById(button).performClick();
		waitFor(() -> comments() != null && comments().rListView != null && !comments().isLoading);
		return comments();
	}

	private CommentFragment comments() {
		return (CommentFragment) main.getSupportFragmentManager().findFragmentByTag("comment");
	}

	private View comment(CommentFragment cf, int i) {
		// Builds a comment row from the dialog's adapter without a convertView.
		return cf.adapter.getView(i, null, cf.rListView.getRefreshableView());
	}
}
