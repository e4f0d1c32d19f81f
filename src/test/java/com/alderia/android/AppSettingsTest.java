package com.alderia.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	@Test
	public void urlsCarryFlagsExtrasAndOneQuery() {
		AppSettings.baseURL = "http://host/";
		AppSettings.clientSecret = "s";
		AppSettings.access_token = "t";
		assertEquals("http://host/api/me?client_secret=s&access_token=t", AppSettings.buildURL("api/me", true, true, ""));
		assertEquals("http://host/api/auth/token?client_secret=s", AppSettings.buildURL("api/auth/token", true, false, ""));
		assertEquals("http://host/api/posts?client_secret=s&access_token=t&a=1", AppSettings.buildURL("/api/posts", true, true, "&a=1"));
		assertEquals("http://host/api/tags?page=1&results=10", AppSettings.buildURL("api/tags", false, false, "&page=1&results=10"));
		assertEquals("http://host/api/accounts/5?x=1&client_secret=s&access_token=t", AppSettings.buildURL("api/accounts/5?x=1", true, true, ""));
	}

	@Test
	public void everyLinkBecomesAnInAppSpan() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TextView text = new TextView(activity);
		AppSettings.stripUnderlines(text, activity, "<a href=\"http://vtandroid/1/5\">Ann</a> loves "
				+ "<a href=\"https://www.alderia.com/tag/nails\">#nails</a> and <a href=\"https://example.org/x\">this</a>", "", false);
		Spanned shown = (Spanned) text.getText();
		URLSpan[] spans = shown.getSpans(0, shown.length(), URLSpan.class);
		assertEquals("Ann loves #nails and this", shown.toString());
		assertEquals(3, spans.length);
		for (URLSpan span : spans)
			assertTrue(span instanceof URLSpanNoUnderline);
	}

	@Test
	public void storedUserSurvivesRestartUntilLogout() {
		Context app = RuntimeEnvironment.getApplication();
		AppSettings.name = "Ann Lee";
		AppSettings.account_id = "4";
		AppSettings.access_token = "t";
		AppSettings.country = "Singapore";
		AppSettings.country2 = "sg";
		AppSettings.writeUser(app);
		AppSettings.name = AppSettings.account_id = AppSettings.access_token = null;

		AppSQLiteSource restarted = new AppSQLiteSource(app);
		restarted.open();
		assertTrue(restarted.readUser());
		assertEquals("Ann Lee", AppSettings.name);
		assertEquals("4", AppSettings.account_id);
		assertEquals("sg", AppSettings.country2);

		app.getSharedPreferences("ad", Context.MODE_PRIVATE).edit().putString("ad", "true").commit();
		AppSettings.logout(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		assertNull(AppSettings.access_token);
		assertNull(app.getSharedPreferences("ad", Context.MODE_PRIVATE).getString("ad", null));
		assertFalse(restarted.readUser());
	}
}
