// Plain stand-in for the Facebook SDK: no network. A "me" request delivers the identity of
// /facebook_identity.properties; a photo upload only describes what would have been sent.
// Callbacks run on the main thread, posted, never inline.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	private static int uploaded;

	private final Session session;
	private final String graphPath;
	private final Bitmap photo;
	private final GraphUserCallback userCallback;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, Bitmap photo, GraphUserCallback userCallback,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.photo = photo;
		this.userCallback = userCallback;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "me", null, callback, null);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, "me/photos", image, null, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters == null ? new Bundle() : parameters;
	}

	/**
	 * Unlike the SDK's executeBatchAsync, which returns the RequestAsyncTask it starts, this
	 * returns nothing and sends nothing over the network.
	 */
	public static void executeBatchAsync(Request... requests) {
		RequestBatch batch = new RequestBatch();
		for (Request request : requests) {
			batch.add(request);
		}
		executeBatchAsync(batch);
	}

	public static void executeBatchAsync(RequestBatch requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request request : requests.getRequests()) {
			main.post(new Runnable() {
				@Override
				public void run() {
					request.complete();
				}
			});
		}
	}

	private void complete() {
		boolean isMe = userCallback != null;
		String what = (isMe ? "GET " : "POST ") + graphPath + " " + describe(parameters);
		String result;
		GraphUser user = null;
		if (session == null || !session.isOpened()) {
			result = "error: no open Facebook session";
		} else if (isMe) {
			user = FacebookIdentity.get();
			result = "user " + user.getId();
		} else if (photo == null) {
			result = "error: no photo";
		} else if (!session.getPermissions().contains("publish_actions")) {
			result = "error: publish_actions not granted";
		} else {
			// The SDK passes back the id Facebook gives the photo; here the result only names an
			// id built from the access token and a running count.
			result = "uploaded photo " + photo.getWidth() + "x" + photo.getHeight() + " as photo "
					+ session.getAccessToken() + "-photo-" + (++uploaded);
		}
		Response response = new Response(what, result);
		if (userCallback != null) {
			userCallback.onCompleted(user, response);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	@SuppressWarnings("deprecation")
	private static String describe(Bundle bundle) {
		List<String> keys = new ArrayList<String>(bundle.keySet());
		Collections.sort(keys);
		StringBuilder text = new StringBuilder("{");
		for (String key : keys) {
			text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
		}
		return text.append('}').toString();
	}
}
