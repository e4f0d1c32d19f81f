// Plain stand-in for the Facebook SDK: no network. Registers the activity's StatusCallback with
// the stand-in Session while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Empty here, whereas the SDK's onCreate restores or creates the active session.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (callback != null) {
			Session.register(callback);
		}
	}

	public void onPause() {
		Session.unregister(callback);
	}

	public void onDestroy() {
		Session.unregister(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
