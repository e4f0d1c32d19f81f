package com.alderia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher and logout target: a stored user goes straight to the main screen, anyone else to the
 * sign-in screen.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, AppSettings.source.readUser() ? MainActivity.class : LoginActivity.class);
		startActivity(i);
		finish();
	}
}
