/*
 * Robolectric tests for the user, brand, product and hashtag profiles shown in MainActivity's
 * content_frame, and for the more-info and edit-profile screens. Each test seeds the test server
 * through api(), opens the main screen for one account and moves through drawer items, list rows
 * and post links. It then checks the rendered header views and, through GET calls, what the server
 * stored. The helpers always read the fragment currently in content_frame, so after each
 * navigation or back press they see the newest screen. Screens started for a result are built from
 * the recorded intent, and their results are handed back with receiveResult.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs of issue 10: user, brand, product and hashtag profiles, links to them, more info, edit profile. */
public class ProfileJobsTest extends JobTestBase {

	private static ProfileFragment top(MainActivity m) {
		return (ProfileFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The shown profile once its header holds the name. */
	private ProfileFragment shown(MainActivity m, String name) throws Exception {
		// The fragment exists before its profile loads, so the wait is on the header's name text
		// and not on the fragment itself.
		waitFor(() -> name.equals(text(top(m).profileView, R.id.name_txt)));
		return top(m);
	}

	/** Waits for the shown list's row to hold the text, then clicks the row (the user's tap). */
	private void tapRow(MainActivity m, int i, String name) throws Exception {
		// The row is built again after the wait, so the click goes to a view bound to the loaded
		// item.
		waitFor(() -> text(row(top(m), i), R.id.name).equals(name));
		row(top(m), i).findViewById(R.id.info_box).performClick();
	}

	private View row(ProfileFragment f, int i) {
		ListView lv = f.rListView.getRefreshableView();
		// Adds the header count so that i counts list items only and skips the profile header
		// views.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private JSONObject get(String path, Account as) throws Exception {
		return api("GET", path, as).getJSONObject("results");
	}

	private void back(MainActivity m) throws Exception {
		m.onBackPressed();
		// A short idle lets the back navigation finish before the next lookup.
		idleFor(50);
	}

	/** Clicks the link of the first feed row whose address ends so. */
	private void link(MainActivity m, String href) throws Exception {
		// Every post opened this way starts with "Hi". The test fails if no URL span ends with
		// href.
		waitFor(() -> text(row(top(m), 0), R.id.content).contains("Hi"));
		TextView t = (TextView) row(top(m), 0).findViewById(R.id.content);
		Spanned s = (Spanned) t.getText();
		for (URLSpanNoUnderline u : s.getSpans(0, s.length(), URLSpanNoUnderline.class))
			if (u.getURL().endsWith(href)) {
				u.onClick(t);
				return;
			}
		fail("no link " + href);
	}

	private MoreInfoActivity moreInfo(MainActivity m, ProfileFragment p, Intent[] asked) {
		p.moreInfoBtn.performClick();
		// The popped intent is stored in asked so that the result can later be delivered for the
		// same request.
		asked[0] = shadowOf(m).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MoreInfoActivity.class, asked[0]).setup().get();
	}

	private static String cell(GridView g, int i) {
		// A grid cell's text is in the first child of its view.
		return ((TextView) ((ViewGroup) g.getAdapter().getView(i, null, g)).getChildAt(0)).getText().toString();
	}

	@Test
	public void userProfileFollowListsAndOwnProfile() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		post(b, "Hello from Bea", photo("b.jpg"));
		post(b, "Just text");
		MainActivity m = main(a);
		m.drawerList.performItemClick(null, 6, 6);
		tapRow(m, 0, "Bea Tan");
		ProfileFragment p = shown(m, "Bea Tan");
		// Two posts and no followers before Ann follows.
		assertEquals("2", text(p.profileView, R.id.info_posts));
		assertEquals("0", text(p.profileView, R.id.info_followers));
		assertTrue(p.picture.endsWith("/avatars/u" + b.id + ".png"));
		// The newer "Just text" post is row 0, so the photo post is row 1.
		waitFor(() -> text(row(p, 1), R.id.content).contains("Hello from Bea"));
		// Three clicks toggle follow, unfollow and follow again, and each waitFor confirms the
		// server state, so Ann ends up following Bea.
		p.followBtn.performClick();
		assertEquals("Following", text(p.followBtn, R.id.follow_txt));
		waitFor(() -> get("api/users/" + b.id, a).getBoolean("following"));
		assertEquals("1", get("api/users/" + b.id, a).getString("followers_count"));
		assertEquals("1", get("api/users/" + a.id, a).getString("following_count"));
		p.followBtn.performClick();
		assertEquals("Follow", text(p.followBtn, R.id.follow_txt));
		waitFor(() -> !get("api/users/" + b.id, a).getBoolean("following"));
		p.followBtn.performClick();
		waitFor(() -> get("api/users/" + b.id, a).getBoolean("following"));
		// Only one of Bea's posts has a photo, so the grid shows one item.
		p.gridBtn.performClick();
		waitFor(() -> {
			android.widget.Adapter g = ((android.widget.HeaderViewListAdapter) p.rListView.getRefreshableView().getAdapter()).getWrappedAdapter();
			return g instanceof ProfileGridArrayAdapter && g.getCount() == 1 && !p.isLoading;
		});
		// Ann now follows Bea and appears in Bea's followers list. Tapping her opens her own
		// profile.
		p.profileView.findViewById(R.id.info_followers).performClick();
		tapRow(m, 0, "Ann Lee");
		ProfileFragment own = shown(m, "Ann Lee");
		// Your own profile shows the change-photo button and hides follow.
		assertEquals(View.VISIBLE, own.changePhotoBtn.getVisibility());
		assertEquals(View.GONE, own.followBtn.getVisibility());
		own.profileView.findViewById(R.id.info_following).performClick();
		waitFor(() -> text(row(top(m), 0), R.id.name).equals("Bea Tan"));
	}

	@Test
	public void brandProductHashtagButtonsReachServerAndShowAgain() throws Exception {
		Account a = register("Ann", "Lee");
		post(a, "Love @[3:2] by @[2:1] #nailart");
		MainActivity m = main(a);
		m.drawerList.performItemClick(null, 8, 8);
		tapRow(m, 1, "Petal & Pine Cedar Night Balm");
		ProfileFragment p = shown(m, "Petal & Pine Cedar Night Balm");
		String d = get("api/products/2", a).getString("description");
		// The description is cut at the first space at or after index 160, and "..." is added.
		assertEquals(d.substring(0, d.indexOf(' ', 160)) + "...", text(p.profileView, R.id.desc_txt));
		for (View v : new View[] { p.likeBtn, p.wishBtn, p.usingBtn, p.usedBtn })
			v.performClick();
		waitFor(() -> {
			JSONObject r = get("api/products/2", a);
			return r.getBoolean("like") && r.getBoolean("wish") && r.getBoolean("using") && r.getBoolean("used");
		});
		// Going back and reopening shows that the button states are loaded again from the server.
		back(m);
		tapRow(m, 1, "Petal & Pine Cedar Night Balm");
		p = shown(m, "Petal & Pine Cedar Night Balm");
		assertEquals("Liked Wished Using Used", text(p.likeBtn, R.id.like_txt) + " " + text(p.wishBtn, R.id.wish_txt)
				+ " " + text(p.usingBtn, R.id.using_txt) + " " + text(p.usedBtn, R.id.used_txt));
		assertEquals("1", text(p.profileView, R.id.info_productlikes));
		ProfileFragment product = p;
		waitFor(() -> text(row(product, 0), R.id.content).contains("Love"));

		m.drawerList.performItemClick(null, 7, 7);
		tapRow(m, 0, "Petal & Pine");
		shown(m, "Petal & Pine").likeBtn.performClick();
		waitFor(() -> get("api/brands/1", a).getBoolean("like"));
		back(m);
		tapRow(m, 0, "Petal & Pine");
		ProfileFragment brand = shown(m, "Petal & Pine");
		assertEquals("Liked", text(brand.likeBtn, R.id.like_txt));
		assertEquals("1", text(brand.profileView, R.id.info_brandlikes));
		waitFor(() -> text(row(brand, 0), R.id.content).contains("Love"));

		m.drawerList.performItemClick(null, 9, 9);
		tapRow(m, 0, "nailart");
		shown(m, "#nailart").subscribeBtn.performClick();
		waitFor(() -> get("api/tags/nailart", a).getBoolean("subscription"));
		back(m);
		tapRow(m, 0, "nailart");
		ProfileFragment tag = shown(m, "#nailart");
		assertEquals("Subscribed", text(tag.subscribeBtn, R.id.subscribe_txt));
		// One subscriber and one post for the tag.
		assertEquals("1 1", text(tag.profileView, R.id.info_subscribers) + " " + text(tag.profileView, R.id.info_posts));
		waitFor(() -> !tag.isLoading);
		tag.listBtn.performClick();
		waitFor(() -> text(row(tag, 0), R.id.content).contains("Love"));
	}

	@Test
	public void postLinksOpenProfilesAndWishList() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		api("POST", "api/products/3/wish", b, "status", "1");
		post(a, "Hi @[1:" + b.id + "] @[2:1] @[3:2] #glow https://www.alderia.com/u/bea-tan"
				+ " https://www.alderia.com/p/velvet-moss-brow-pencil https://www.alderia.com/u/bea-tan/wish-list"
				+ " https://www.alderia.com/u/nobody");
		MainActivity m = main(a);
		// Each case pairs a link suffix with the header name that the opened profile must show.
		// The first four come from the mention and hashtag tokens, the rest from the web addresses
		// in the post.
		String[][] cases = { { "vtandroid/1/" + b.id, "Bea Tan" }, { "vtandroid/2/1", "Petal & Pine" },
				{ "vtandroid/3/2", "Petal & Pine Cedar Night Balm" }, { "vtandroid/4/glow", "#glow" },
				{ "/u/bea-tan", "Bea Tan" }, { "/p/velvet-moss-brow-pencil", "Velvet Moss Brow Pencil" } };
		for (String[] c : cases) {
			link(m, c[0]);
			shown(m, c[1]);
			back(m);
		}
		// The wish-list address opens a list whose first row is the product Bea wished for.
		link(m, "/u/bea-tan/wish-list");
		waitFor(() -> text(row(top(m), 0), R.id.name).equals("Velvet Moss Matte Lip Cream"));
		back(m);
		link(m, "/u/nobody");
		waitFor(() -> top(m).errorBox.getVisibility() == View.VISIBLE);
		// The error box must still be visible after another 300 ms; no later load replaces it.
		idleFor(300);
		assertEquals(View.VISIBLE, top(m).errorBox.getVisibility());
	}

	@Test
	public void moreInfoCountsAndListsForUserBrandProduct() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		api("POST", "api/users/" + b.id + "/follow", a, "status", "1");
		api("POST", "api/users/" + register("Cat", "Woo").id + "/follow", b, "status", "1");
		api("POST", "api/products/3/using", b, "status", "1");
		MainActivity m = main(a);
		m.drawerList.performItemClick(null, 6, 6);
		tapRow(m, 1, "Bea Tan");
		// Each entry gives the grid position to click, the expected screen title and the first
		// row's name.
		String[][] lists = { { "1", "Followers", "Ann Lee" }, { "2", "Following", "Cat Woo" },
				{ "3", "Currently Using", "Velvet Moss Matte Lip Cream" } };
		for (String[] l : lists) {
			Intent[] asked = new Intent[1];
			MoreInfoActivity mi = moreInfo(m, shown(m, "Bea Tan"), asked);
			GridView g = (GridView) mi.findViewById(R.id.world_info_grid);
			// Bea has 0 posts, 1 follower, 1 followed user and 1 product in use.
			assertEquals("0 1 1 1", cell(g, 0) + " " + cell(g, 1) + " " + cell(g, 2) + " " + cell(g, 3));
			int at = Integer.parseInt(l[0]);
			g.performItemClick(null, at, at);
			assertTrue(mi.isFinishing());
			// Hands the finished screen's result to MainActivity, which then opens the chosen
			// list.
			shadowOf(m).receiveResult(asked[0], shadowOf(mi).getResultCode(), shadowOf(mi).getResultIntent());
			// Runs the pending fragment transaction before the title and the rows are read.
			m.getSupportFragmentManager().executePendingTransactions();
			assertEquals(l[1], m.getTitle().toString());
			waitFor(() -> text(row(top(m), 0), R.id.name).equals(l[2]));
			back(m);
		}
		Intent[] asked = new Intent[1];
		MoreInfoActivity posts = moreInfo(m, shown(m, "Bea Tan"), asked);
		((GridView) posts.findViewById(R.id.world_info_grid)).performItemClick(null, 0, 0);
		// Position 0 finishes the screen with RESULT_CANCELED, so no list is opened.
		assertTrue(posts.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(posts).getResultCode());
		m.drawerList.performItemClick(null, 7, 7);
		tapRow(m, 1, "Velvet Moss");
		GridView g = (GridView) moreInfo(m, shown(m, "Velvet Moss"), asked).findViewById(R.id.world_info_grid);
		// A brand's grid has 7 cells and a product's has 5, and they count different things.
		assertEquals(7, g.getCount());
		assertEquals("2 1", cell(g, 0) + " " + cell(g, 6));
		m.drawerList.performItemClick(null, 8, 8);
		tapRow(m, 2, "Velvet Moss Matte Lip Cream");
		g = (GridView) moreInfo(m, shown(m, "Velvet Moss Matte Lip Cream"), asked).findViewById(R.id.world_info_grid);
		assertEquals(5, g.getCount());
		assertEquals("1", cell(g, 4));
	}

	private EditProfileActivity edit(MainActivity m, String name, Intent[] asked) throws Exception {
		// Drawer position 0 opens the signed-in user's own profile, as the name passed to shown
		// confirms.
		m.drawerList.performItemClick(null, 0, 0);
		shown(m, name).changePhotoBtn.performClick();
		asked[0] = shadowOf(m).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditProfileActivity.class, asked[0]).setup().get();
	}

	private void update(EditProfileActivity e, String toast) throws Exception {
		// Selects the update menu item and waits for its result toast.
		e.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void editProfileFieldsPhotoAndReload() throws Exception {
		Account a = register("Ann", "Lee");
		register("Cat", "Woo");
		MainActivity m = main(a);
		Intent[] asked = new Intent[1];
		EditProfileActivity e = edit(m, "Ann Lee", asked);
		// The hints show the saved first name, last name and username.
		assertEquals("Ann Lee ann-lee", e.firstNameTxt.getHint() + " " + e.lastNameTxt.getHint() + " " + e.displayNameTxt.getHint());
		assertEquals("ann.lee@example.com", e.emailTxt.getText().toString());
		update(e, "Nothing has changed.");
		e.displayNameTxt.setText("cat-woo");
		// Taking another user's username is refused with the server's message.
		update(e, "Please check the following: \nUsername already taken");
		e.displayNameTxt.setText("");
		e.firstNameTxt.setText("Anna");
		update(e, "Your profile has been updated.");
		assertEquals("Anna", get("api/users/" + a.id, a).getString("first_name"));
		// After saving, the hint shows the new stored value.
		assertEquals("Anna", e.firstNameTxt.getHint().toString());
		// The edit screen starts CameraActivity2, which starts a picker. The picked file comes
		// back through both activities, and the edit screen uploads it.
		e.changePhoto.performClick();
		Intent ci = shadowOf(e).getNextStartedActivityForResult().intent;
		CameraActivity2 cam = Robolectric.buildActivity(CameraActivity2.class, ci).setup().get();
		Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("me.jpg"))));
		shadowOf(e).receiveResult(ci, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
		waitFor(() -> "Your photo has been changed.".equals(ShadowToast.getTextOfLatestToast()));
		String picture = get("api/users/" + a.id, a).getString("profile");
		assertTrue(picture.contains("/photos/"));
		e.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Returning from the edit screen makes the main screen reload the profile, so it shows the
		// new name and picture.
		shadowOf(m).receiveResult(asked[0], shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals(picture, shown(m, "Anna Lee").picture);
	}

	@Test
	public void editProfileStatusIsSavedThenUnchangedThenCleared() throws Exception {
		Account a = register("Ann", "Lee");
		MainActivity m = main(a);
		EditProfileActivity e = edit(m, "Ann Lee", new Intent[1]);
		// The trailing space is dropped before saving, so the stored status is "Loves lipstick".
		e.descTxt.setText("Loves lipstick ");
		update(e, "Your profile has been updated.");
		assertEquals("Loves lipstick", get("api/users/" + a.id, a).getString("profile_status"));
		// The same text again counts as unchanged.
		update(e, "Nothing has changed.");
		e.descTxt.setText("");
		update(e, "Your profile has been updated.");
		// An empty status clears the stored value to null.
		assertTrue(get("api/users/" + a.id, a).isNull("profile_status"));
		e.onBackPressed();
		// Leaving after updates returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
	}
}
