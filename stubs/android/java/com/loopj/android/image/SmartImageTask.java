// Stand-in for loopj's SmartImageTask: a small working replacement written for this project.
// The Runnable that downloads one image (HttpURLConnection) and hands it to its view on the
// main thread; also holds the OnCompleteListener the app passes to SmartImageView.
package com.loopj.android.image;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class SmartImageTask implements Runnable {

	public interface OnCompleteListener {
		public void onComplete();
	}

	private final SmartImageView view;
	private final int request;
	private final String url;
	private final Integer fallbackResource;
	private final OnCompleteListener completeListener;

	SmartImageTask(SmartImageView view, int request, String url, Integer fallbackResource,
			OnCompleteListener completeListener) {
		this.view = view;
		this.request = request;
		this.url = url;
		this.fallbackResource = fallbackResource;
		this.completeListener = completeListener;
	}

	@Override
	public void run() {
		// There is no memory or disk cache, unlike loopj's WebImageCache, so every load downloads
		// again.
		final Bitmap bitmap = url == null ? null : download(url);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				view.finish(request, bitmap, fallbackResource, completeListener);
			}
		});
	}

	// The decoded image, or null on any failure (bad URL, time-out, non-2xx answer, not an image).
	static Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setInstanceFollowRedirects(true);
			try {
				if (connection.getResponseCode() / 100 != 2) {
					return null;
				}
				InputStream in = new BufferedInputStream(connection.getInputStream());
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}
}
