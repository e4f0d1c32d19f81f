package com.alderia.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends JobTestBase {
	@Test
	public void startShowsLogin() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		LoginActivity login = (LoginActivity) startNext();
		assertEquals(View.VISIBLE, login.findViewById(R.id.vt_logo).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.facebook_login_btn).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_view).getVisibility());
	}

	@Test
	public void mainShowsFeed() throws Exception {
		Account a = register("Ann", "Lee");
		Account b = register("Bea", "Tan");
		api("POST", "api/users/" + b.id + "/follow", a, "status", "1");
		JSONObject p = post(b, "Hello #nails", photo("p.jpg"));
		signIn(a);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final MainActivity main = (MainActivity) startNext();
		waitFor(() -> main.findViewById(R.id.feed) != null && ((TextView) main.findViewById(R.id.content)) != null
				&& ((TextView) main.findViewById(R.id.content)).getText().toString().contains("Hello"));
	}
}
