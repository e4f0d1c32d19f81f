package com.alderia.android;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Main screen and drawer, newsfeed, world and country feeds, explore, lists (issue 7). */
public class FeedsAndListsTest extends JobTestBase {
	private MainActivity main;

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void drawerShowsUserAndOpensEachScreen() throws Exception {
		open(register("Ann", "Lee"));
		ListView d = (ListView) main.findViewById(R.id.left_drawer);
		View head = d.getAdapter().getView(0, null, d);
		assertEquals("Ann Lee", text(head, R.id.text1));
		ImageView pic = (ImageView) head.findViewById(R.id.imageView);
		// the server's avatars are 64 px wide, the loading art 48
		waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64);
		String[] titles = { "Profile", "Newsfeed", "Explore", "Popular", "Everything", null, "People", "Brands",
				"Products", "Hashtags", null, "Settings" };
		for (int i = 0; i < titles.length; i++) {
			Fragment before = shown();
			drawer(i);
			if (titles[i] == null)
				assertSame(before, shown());
			else
				assertEquals(titles[i], main.getTitle().toString());
			idleFor(100);
			// after Explore, longer titles still show in full in the action bar
			if (i > 2 && titles[i] != null) {
				TextView bar = barTitle((ViewGroup) main.findViewById(R.id.action_bar), titles[i]);
				assertTrue(titles[i], bar.getLayout() != null && bar.getLayout().getEllipsisCount(0) == 0
						&& bar.getWidth() >= bar.getPaint().measureText(titles[i]));
			}
		}
		assertTrue(shown() instanceof SettingsFragment);
	}

	@Test
	public void newsfeedShowsFollowedAndOwnPostsNewestFirst() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan"), c = register("Cat", "Ong");
		api("POST", "api/users/" + b.id + "/follow", a, "status", "1");
		api("POST", "api/brands/2/like", a, "status", "1");
		post(b, "from Bea");
		post(c, "from a stranger");
		post(a, "my own");
		open(a);
		loaded();
		assertEquals("my own|from Bea|", contents());
		assertEquals("1/5", text(shown().getView(), R.id.todo1_progress));
		assertEquals("1/5", text(shown().getView(), R.id.todo2_progress));
		assertEquals("0/5", text(shown().getView(), R.id.todo3_progress));
	}

	@Test
	public void newsfeedPagesOnScrollShowsPhotoGridAndRefreshes() throws Exception {
		Account a = register("Ann", "Lee");
		for (int i = 0; i < 17; i++)
			post(a, "p" + i, i < 7 ? new File[] { photo("g" + i + ".jpg") } : new File[0]);
		open(a);
		loaded();
		assertEquals(15, rows().getCount());
		ListView lv = list(shown());
		lay(lv);
		lv.setSelection(lv.getCount() - 3);
		lay(lv);
		loaded();
		assertEquals("p16", ((FeedItem) rows().getItem(0)).rawContent);
		assertEquals(17, rows().getCount());
		shown().getView().findViewById(R.id.gridButton).performClick();
		loaded();
		assertEquals(3, rows().getCount());
		FeedItem[] last = (FeedItem[]) rows().getItem(2);
		assertEquals("p0", last[0].rawContent);
		assertNull(last[1]);
		shown().getView().findViewById(R.id.listButton).performClick();
		loaded();
		post(a, "fresh");
		pull();
		loaded();
		assertEquals("fresh", ((FeedItem) rows().getItem(0)).rawContent);
	}

	@Test
	public void welcomeGuideListsFollowOrLikeAndGoBack() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		open(a);
		loaded();
		assertEquals(View.VISIBLE, rows().getView(0, null, list(shown())).findViewById(R.id.empty).getVisibility());
		Fragment feed = shown();
		feed.getView().findViewById(R.id.todo1).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Follow 5 people", main.getTitle().toString());
		loaded();
		rows().getView(0, null, list(shown())).findViewById(R.id.info_box).performClick();
		waitFor(() -> api("GET", "api/users/" + b.id, a).getJSONObject("results").getBoolean("following"));
		main.getSupportFragmentManager().popBackStackImmediate();
		feed.getView().findViewById(R.id.todo2).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		loaded();
		rows().getView(1, null, list(shown())).findViewById(R.id.info_box).performClick();
		assertSame(feed, shown());
		waitFor(() -> api("GET", "api/brands/2", a).getJSONObject("results").getBoolean("like"));
		pull();
		loaded();
		assertEquals("1/5", text(shown().getView(), R.id.todo1_progress));
		assertEquals("1/5", text(shown().getView(), R.id.todo2_progress));
	}

	@Test
	public void everythingAndPopularFeeds() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan", "my");
		post(b, "from Malaysia", photo("m.jpg"));
		post(a, "from Singapore");
		open(a);
		drawer(4);
		loaded();
		assertEquals("from Singapore|from Malaysia|", contents());
		shown().getView().findViewById(R.id.gridButton).performClick();
		loaded();
		assertEquals("from Malaysia", ((FeedItem[]) rows().getItem(0))[0].rawContent);
		drawer(3);
		loaded();
		assertEquals("from Singapore|", contents());
	}

	@Test
	public void gridWithNoPhotosFallsBackToAllPosts() throws Exception {
		post(register("Ann", "Lee"), "words only");
		open(register("Bea", "Tan"));
		drawer(3);
		loaded();
		shown().getView().findViewById(R.id.gridButton).performClick();
		loaded();
		assertEquals("words only|", contents());
	}

	@Test
	public void exploreShowsHashtagTabsTheirGridsAndMore() throws Exception {
		Account a = register("Ann", "Lee");
		post(a, "Red #nailart", photo("n.jpg"));
		post(a, "Words only #nailart");
		post(a, "#supercalifragilisticexpialidocious");
		open(a);
		drawer(2);
		ViewPager pager = tabs();
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("#nailart", pager.getAdapter().getPageTitle(0));
		assertEquals("#supercalifragil...", pager.getAdapter().getPageTitle(6));
		assertEquals("More", pager.getAdapter().getPageTitle(7));
		ProfileFragment tab = (ProfileFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
		lay(main.getWindow().getDecorView());
		waitFor(() -> tab.getView() != null && !tab.isLoading);
		FeedItem[] row = (FeedItem[]) rows(tab).getItem(0);
		assertEquals("Red #nailart", row[0].rawContent);
		assertNull(row[1]);
		pager.setCurrentItem(7);
		lay(main.getWindow().getDecorView());
		ProfileFragment more = (ProfileFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(7);
		waitFor(() -> more.getView() != null && !more.isLoading);
		View skincare = rows(more).getView(1, null, list(more));
		assertEquals("skincare", text(skincare, R.id.name));
		skincare.findViewById(R.id.info_box).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> main.getTitle().toString().equals("#skincare"));
		main.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(8, tabs().getAdapter().getCount());
	}

	@Test
	public void failedHashtagLoadShowsErrorBoxAndATapRetries() throws Exception {
		open(register("Ann", "Lee"));
		AppSettings.baseURL = "http://127.0.0.1:9/";
		drawer(2);
		View error = shown().getView().findViewById(R.id.error_box);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, shown().getView().findViewById(R.id.progress).getVisibility());
		AppSettings.baseURL = server.url();
		error.performClick();
		assertEquals(7, tabs().getAdapter().getCount());
	}

	@Test
	public void peopleListFollowsAndOpensProfiles() throws Exception {
		Account a = register("Ann", "Lee"), b = register("Bea", "Tan");
		post(b, "hi");
		open(a);
		drawer(6);
		loaded();
		View row = rows().getView(0, null, list(shown()));
		assertEquals("0 Followers \u2022 1 posts", text(row, R.id.posted));
		row.findViewById(R.id.follow_btn).performClick();
		waitFor(() -> api("GET", "api/users/" + b.id, a).getJSONObject("results").getBoolean("following"));
		drawer(6);
		loaded();
		assertTrue(((FeedItem) rows().getItem(0)).liked);
		rows().getView(0, null, list(shown())).findViewById(R.id.info_box).performClick();
		waitFor(() -> main.getTitle().toString().equals("Bea Tan"));
	}

	@Test
	public void brandAndProductListsLikeAndOpenProfiles() throws Exception {
		Account a = register("Ann", "Lee");
		open(a);
		for (int kind = 7; kind <= 8; kind++) {
			drawer(kind);
			loaded();
			View row = rows().getView(0, null, list(shown()));
			String name = text(row, R.id.name), path = kind == 7 ? "api/brands/1" : "api/products/1";
			row.findViewById(R.id.follow_btn).performClick();
			waitFor(() -> api("GET", path, a).getJSONObject("results").getBoolean("like"));
			drawer(kind);
			loaded();
			assertTrue(((FeedItem) rows().getItem(0)).liked);
			assertTrue(text(rows().getView(0, null, list(shown())), R.id.posted).startsWith("1 likes"));
			rows().getView(0, null, list(shown())).findViewById(R.id.info_box).performClick();
			waitFor(() -> main.getTitle().toString().equals(name));
		}
	}

	@Test
	public void newsfeedLeftBeforeItLoadsWithFiveBrandLikes() throws Exception {
		Account a = register("Ann", "Lee");
		for (int b = 1; b <= 5; b++)
			api("POST", "api/brands/" + b + "/like", a, "status", "1");
		open(a);
		drawer(1);
		ProfileFragment feed = (ProfileFragment) shown();
		drawer(6);
		loaded();
		waitFor(() -> !feed.isLoading);
	}

	@Test
	public void failedProfileRefreshCanBeRetried() throws Exception {
		post(register("Bea", "Tan"), "hi");
		open(register("Ann", "Lee"));
		drawer(6);
		loaded();
		rows().getView(0, null, list(shown())).findViewById(R.id.info_box).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !((ProfileFragment) shown()).isLoading && rows().getCount() == 1);
		AppSettings.baseURL = "http://127.0.0.1:9/";
		pull();
		View error = shown().getView().findViewById(R.id.error_box);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		ListView lv = list(shown());
		lv.setSelection(lv.getCount() - 1);
		lay(lv);
		AppSettings.baseURL = server.url();
		error.performClick();
		assertEquals(View.GONE, error.getVisibility());
		loaded();
	}

	@Test
	public void gridPhotoThatFailedIsFetchedAgain() throws Exception {
		open(register("Ann", "Lee"));
		FeedItem f = new FeedItem();
		f.photos = new ArrayList<>(Arrays.asList("http://127.0.0.1:9/x.jpg"));
		ProfileGridArrayAdapter grid = new ProfileGridArrayAdapter(main, main, Arrays.asList(new FeedItem[][] { { f, null, null } }), 6, null);
		View row = grid.getView(0, null, null);
		View spinner = row.findViewById(R.id.progressBar1);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		grid.getView(0, row, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}

	private void open(Account a) throws Exception {
		signIn(a);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		main = (MainActivity) startNext();
	}

	private TextView barTitle(ViewGroup bar, String title) {
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView && title.equals(((TextView) bar.getChildAt(i)).getText().toString()))
				return (TextView) bar.getChildAt(i);
		return null;
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void drawer(int position) {
		ListView d = (ListView) main.findViewById(R.id.left_drawer);
		d.performItemClick(null, position, position);
		main.getSupportFragmentManager().executePendingTransactions();
	}

	private void loaded() throws Exception {
		waitFor(() -> !((ProfileFragment) shown()).isLoading);
	}

	private ListView list(Fragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.feed)).getRefreshableView();
	}

	private ListAdapter rows() {
		return rows(shown());
	}

	private ListAdapter rows(Fragment f) {
		return ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter();
	}

	private String contents() {
		String s = "";
		for (int i = 0; i < rows().getCount(); i++)
			s += ((FeedItem) rows().getItem(i)).rawContent + "|";
		return s;
	}

	private ViewPager tabs() throws Exception {
		waitFor(() -> shown().getView().findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, shown().getView().findViewById(R.id.progress).getVisibility());
		return (ViewPager) shown().getView().findViewById(R.id.pager);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void lay(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Pulls the shown list down from its top and lets go, as a finger does. */
	private void pull() {
		View p = shown().getView().findViewById(R.id.feed);
		lay(main.getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		for (int y = 100; y <= 700; y += 50)
			p.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 700, 0));
	}
}
