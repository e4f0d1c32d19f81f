/*
 * Covers the Settings screen reached from the drawer after an e-mail sign-in: app version, three
 * web pages, share, feedback mail, logout and the admin link. settingsAfterSignIn goes from
 * Welcome to Login to Main and picks drawer row 11. The tests then click Settings buttons and read
 * the intent each click records in the Robolectric shadow. Where the content of the next activity
 * matters, they build it by hand.
 */
package com.alderia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends JobTestBase {

	/** Signs in through the sign-in screen's e-mail form and opens Settings from the drawer. */
	private MainActivity settingsAfterSignIn(String email) throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final LoginActivity login = (LoginActivity) startNext();
		// The first click shows the e-mail form, and the second click, after the fields are
		// filled, submits it.
		login.findViewById(R.id.login_btn).performClick();
		((EditText) login.findViewById(R.id.username)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		// Login must be finishing before startNext, whose result is then cast to MainActivity.
		waitFor(() -> login.isFinishing());
		MainActivity main = (MainActivity) startNext();
		// Position and id 11 pick Settings; row 0 of this list is the header with the user's name.
		main.drawerList.performItemClick(null, 11, 11);
		idleFor(100);
		return main;
	}

	@Test
	public void settingsJob() throws Exception {
		register("Ann", "Lee");
		MainActivity main = settingsAfterSignIn("ann.lee@example.com");
		assertEquals("1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.adminBox).getVisibility());
		int[] buttons = { R.id.about, R.id.terms, R.id.privacy };
		String[][] pages = { { "about-alderia", "About Us" }, { "terms-of-use", "Terms of Use" }, { "privacy-policy", "Privacy Policy" } };
		for (int b = 0; b < 3; b++) {
			main.findViewById(buttons[b]).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass checks only
			// its own button's intent.
			Intent i = shadowOf(main).getNextStartedActivity();
			assertEquals(SettingsWebView.class.getName(), i.getComponent().getClassName());
			assertEquals("https://www.app.example/sg/" + pages[b][0] + "?mobile=1", i.getStringExtra("url"));
			SettingsWebView web = Robolectric.buildActivity(SettingsWebView.class, i).setup().get();
			assertEquals(pages[b][1], web.getTitle().toString());
			// The page is the content root's first child and must have loaded the intent's URL.
			WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(i.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
		}
		main.findViewById(R.id.share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", inner.getType());
		assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.app.example/"));
		main.findViewById(R.id.feedback).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Feedback on AldeRia Android 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Logout must finish Main, clear the account id and start Welcome, which then sends the
		// user on to Login.
		main.findViewById(R.id.logout).performClick();
		assertTrue(main.isFinishing());
		assertNull(AppSettings.account_id);
		Intent welcome = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackWithNoMailAppSaysSoAndStays() throws Exception {
		register("Ann", "Lee");
		MainActivity main = settingsAfterSignIn("ann.lee@example.com");
		// With activity checking on, Robolectric makes startActivity fail when no activity
		// resolves the intent, as when no mail app exists; the screen must then show the toast and
		// stay open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.feedback).performClick();
		assertEquals("No mail app is installed.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void adminLinkOnlyAfterIsAdmin() throws Exception {
		// The admin account is created straight through the API rather than by register, and it
		// signs in with the same password as the others.
		api("POST", "api/accounts", null, "email", "admin@alderia.example", "password", "secret1", "retype_password", "secret1",
				"first_name", "Ada", "last_name", "Min", "gender", "f", "dob_year", "1990", "dob_month", "03", "dob_day", "07", "country", "sg");
		register("Ann", "Lee");
		MainActivity main = settingsAfterSignIn("admin@alderia.example");
		assertEquals(View.VISIBLE, main.findViewById(R.id.adminBox).getVisibility());
		main.findViewById(R.id.admin).performClick();
		Intent admin = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, admin.getAction());
		assertEquals("https://www.app.example/admin", admin.getDataString());
		main.findViewById(R.id.logout).performClick();
		// Drains the Welcome intent that logout recorded before signing in again as Ann.
		shadowOf(main).getNextStartedActivity();
		main = settingsAfterSignIn("ann.lee@example.com");
		// Ann's sign-in in the same process hides the box again, so its visibility follows the
		// account now signed in.
		assertEquals(View.GONE, main.findViewById(R.id.adminBox).getVisibility());
	}
}
