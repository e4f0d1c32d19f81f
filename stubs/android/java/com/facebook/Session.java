// Plain stand-in for the Facebook SDK: no network, no login screen. A session always belongs to
// the one identity of /facebook_identity.properties; state changes reach the callbacks on the
// main thread (posted, not inline).
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	private static Session active;
	private static int opened;
	// Callbacks of the UiLifecycleHelpers whose activity is resumed.
	private static final List<StatusCallback> registered = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private final String token;
	private SessionState state = SessionState.OPENED;

	private Session(List<String> readPermissions) {
		token = "fb-" + FacebookIdentity.get().getId() + "-" + (++opened);
		if (readPermissions != null) {
			permissions.addAll(readPermissions);
		}
	}

	/**
	 * Stand-in only (not an SDK call), used by widget.LoginButton: signs the identity in with
	 * these read permissions, makes it the active session and reports OPENED.
	 */
	public static Session openForLoginButton(List<String> readPermissions) {
		return open(readPermissions, null);
	}

	public static Session getActiveSession() {
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		if (active != null && active.isOpened()) {
			if (callback != null && !active.callbacks.contains(callback)) {
				active.callbacks.add(callback);
			}
			return active;
		}
		return allowLoginUI ? open(null, callback) : null;
	}

	/**
	 * Gives only the active session held in memory; the SDK also reads a stored token cache.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return active != null && active.isOpened() ? active : null;
	}

	private static Session open(List<String> readPermissions, StatusCallback callback) {
		if (active != null) {
			// The replaced session is marked closed, but its callbacks are not told.
			active.state = SessionState.CLOSED;
		}
		Session session = new Session(readPermissions);
		if (callback != null) {
			session.callbacks.add(callback);
		}
		active = session;
		session.report(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return isOpened() ? token : null;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	// Granted at once; reports OPENED_TOKEN_UPDATED.
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session is not open");
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		report(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		if (active == this) {
			active = null;
		}
		if (!state.isClosed()) {
			permissions.clear();
			report(SessionState.CLOSED);
		}
	}

	// There is no login activity, so there is never a result to take.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	static void register(StatusCallback callback) {
		if (!registered.contains(callback)) {
			registered.add(callback);
		}
	}

	static void unregister(StatusCallback callback) {
		registered.remove(callback);
	}

	// Sets the state and tells this session's callbacks and the registered ones (each once).
	private void report(final SessionState newState) {
		state = newState;
		final Set<StatusCallback> to = new LinkedHashSet<StatusCallback>(callbacks);
		to.addAll(registered);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : to) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
