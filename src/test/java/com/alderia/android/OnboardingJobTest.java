/*
 * Walks the four-page PostRegisterActivity pager shown after registration, through its dot
 * markers, a brand-liking page, a people-following page, search and the closing page. Effects are
 * checked through the server's API or by the MainActivity start request. Each page's list lives in
 * its own ProfileFragment, so the helpers scan the fragment manager and pick fragments by
 * profileType. Every test signs in before building the activity.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the onboarding pager after registration. */
public class OnboardingJobTest extends JobTestBase {

	@Test
	public void onboardingLikesFollowsSearchesAndBegins() throws Exception {
		Account me = register("Fay", "Koh");
		Account other = register("Gia", "Ho");
		signIn(me);
		PostRegisterActivity pages = Robolectric.buildActivity(PostRegisterActivity.class).setup().get();
		TextView title = pages.findViewById(R.id.title);
		LinearLayout dots = pages.findViewById(R.id.image_count);
		assertEquals("Welcome to AldeRia", title.getText().toString());
		// One dot for each page; the dot of the current page is white and the others are gray.
		assertEquals(4, dots.getChildCount());
		assertEquals(Color.WHITE, ((TextView) dots.getChildAt(0)).getCurrentTextColor());

		pages.findViewById(R.id.next_btn).performClick();
		assertEquals("Like Your Favourite Brands", title.getText().toString());
		assertEquals(Color.GRAY, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
		// Tapping info_box on a brand row likes brand 1, as the server then reports.
		tapRow(pages, ProfileFragment.LIST_BRANDS, "Petal & Pine");
		waitFor(() -> api("GET", "api/brands/1", me).getJSONObject("results").getBoolean("like"));

		pages.findViewById(R.id.next_btn).performClick();
		assertEquals("Follow Beauty Influencers", title.getText().toString());
		tapRow(pages, ProfileFragment.LIST_PEOPLE, "Gia Ho");
		// Tapping a person row follows that account.
		waitFor(() -> api("GET", "api/users/" + other.id, me).getJSONObject("results").getBoolean("following"));

		// Typed text shows the SEARCH list; clearing it brings back the people list.
		EditText search = pages.findViewById(R.id.search);
		search.setText("gia");
		waitFor(() -> row(pages, ProfileFragment.SEARCH, "Gia Ho") != null);
		search.setText("");
		waitFor(() -> row(pages, ProfileFragment.LIST_PEOPLE, "Gia Ho") != null);

		pages.findViewById(R.id.next_btn).performClick();
		assertEquals("Start using now!", title.getText().toString());
		// The begin button may appear only after the last page loads, so it is waited for.
		waitFor(() -> visible(pages, R.id.begin) != null);
		visible(pages, R.id.begin).performClick();
		assertOpensMain(pages);
	}

	@Test
	public void brandSearchLikesTheBrand() throws Exception {
		Account me = register("Ivy", "Lau");
		signIn(me);
		PostRegisterActivity pages = Robolectric.buildActivity(PostRegisterActivity.class).setup().get();
		pages.findViewById(R.id.next_btn).performClick();
		((EditText) pages.findViewById(R.id.search)).setText("velvet");
		waitFor(() -> row(pages, ProfileFragment.SEARCH, "Velvet Moss") != null);
		// follow_btn on a brand search row likes brand 2 only; product 2 shares the id but stays
		// unliked.
		row(pages, ProfileFragment.SEARCH, "Velvet Moss").findViewById(R.id.follow_btn).performClick();
		waitFor(() -> api("GET", "api/brands/2", me).getJSONObject("results").getBoolean("like"));
		assertFalse(api("GET", "api/products/2", me).getJSONObject("results").getBoolean("like"));
	}

	@Test
	public void searchOnFirstAndLastPagesKeepsThem() throws Exception {
		signIn(register("Jo", "Tay"));
		PostRegisterActivity pages = Robolectric.buildActivity(PostRegisterActivity.class).setup().get();
		EditText search = pages.findViewById(R.id.search);
		// Pages 0 and 3, the first and last. Typing and clearing there must leave a
		// WelcomeFragment with its view, and begin must still be found afterwards.
		for (int page = 0; page <= 3; page += 3) {
			((ViewPager) pages.findViewById(R.id.pager)).setCurrentItem(page, false);
			search.setText("gia");
			search.setText("");
			idleFor(100);
			assertTrue(pages.getSupportFragmentManager().getFragments().stream()
					.anyMatch(f -> f instanceof WelcomeFragment && f.getView() != null));
		}
		assertNotNull(visible(pages, R.id.begin));
	}

	@Test
	public void skipAndNextOnLastPageOpenMain() throws Exception {
		signIn(register("Hana", "Yeo"));
		PostRegisterActivity skipped = Robolectric.buildActivity(PostRegisterActivity.class).setup().get();
		skipped.findViewById(R.id.skip_btn).performClick();
		assertOpensMain(skipped);
		PostRegisterActivity pages = Robolectric.buildActivity(PostRegisterActivity.class).setup().get();
		// Next on pages 0 to 2 only moves the pager and starts no activity; the fourth tap opens
		// the main screen.
		for (int page = 1; page <= 3; page++) {
			pages.findViewById(R.id.next_btn).performClick();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertEquals(page, ((ViewPager) pages.findViewById(R.id.pager)).getCurrentItem());
		}
		pages.findViewById(R.id.next_btn).performClick();
		assertOpensMain(pages);
	}

	private void assertOpensMain(PostRegisterActivity pages) {
		// The screen must be finishing and its last start request must name MainActivity.
		assertTrue(pages.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The shown list of the given type, its row with that name, tapped once it has loaded. */
	private void tapRow(PostRegisterActivity pages, int type, String name) throws Exception {
		waitFor(() -> row(pages, type, name) != null);
		row(pages, type, name).findViewById(R.id.info_box).performClick();
	}

	private View row(PostRegisterActivity pages, int type, String name) {
		for (Fragment f : pages.getSupportFragmentManager().getFragments()) {
			// Fragments of other types and fragments without a view are skipped.
			if (!(f instanceof ProfileFragment) || ((ProfileFragment) f).profileType != type || f.getView() == null)
				continue;
			ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.feed)).getRefreshableView();
			ListAdapter adapter = list.getAdapter();
			// The adapter is null before the list loads, and rows without a name label are passed
			// over.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// A freshly built row, so clicks reach the listeners the adapter sets.
				View row = adapter.getView(i, null, list);
				TextView label = row.findViewById(R.id.name);
				if (label != null && label.getText().toString().equals(name))
					return row;
			}
		}
		return null;
	}

	private View visible(PostRegisterActivity pages, int id) {
		// Null entries in the fragment list are skipped; the first fragment whose view shows the
		// id wins.
		for (Fragment f : pages.getSupportFragmentManager().getFragments())
			if (f != null && f.getView() != null && f.getView().findViewById(id) != null
					&& f.getView().findViewById(id).getVisibility() == View.VISIBLE)
				return f.getView().findViewById(id);
		return null;
	}
}
