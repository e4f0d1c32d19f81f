// Stand-in for loopj's SmartImageView: a small working replacement written for this project.
// An ImageView that loads a picture from a URL off the UI thread and shows it on the main thread.
package com.loopj.android.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

	// Shared by every view; daemon threads so a finished program can exit.
	static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SmartImageView");
			t.setDaemon(true);
			return t;
		}
	});

	// Bumped by every new load and by every image set from outside, so only the latest wins.
	// No initialiser: ImageView's constructor may already call setImageDrawable.
	private int request;
	private boolean applying;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null, null, null);
	}

	public void setImageUrl(String url, Integer fallbackResource) {
		setImageUrl(url, fallbackResource, null, null);
	}

	public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) {
		setImageUrl(url, null, null, completeListener);
	}

	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource,
			SmartImageTask.OnCompleteListener completeListener) {
		if (loadingResource != null) {
			setImageResource(loadingResource);
		}
		// A later load, or any image set from outside, drops this result; loopj only cancels the
		// running task when a new load starts.
		int id = ++request;
		POOL.execute(new SmartImageTask(this, id, url, fallbackResource, completeListener));
	}

	// Main thread: shows the result of load number id unless a later one replaced it.
	void finish(int id, Bitmap bitmap, Integer fallbackResource,
			SmartImageTask.OnCompleteListener completeListener) {
		if (id != request) {
			return;
		}
		applying = true;
		try {
			if (bitmap != null) {
				// A new drawable each time: ImageView.setImageBitmap reuses one drawable per view,
				// which would change drawables the app keeps from getDrawable().
				setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			} else if (fallbackResource != null) {
				setImageResource(fallbackResource);
			}
		} finally {
			applying = false;
		}
		if (completeListener != null) {
			completeListener.onComplete();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (!applying) {
			request++;
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		if (!applying) {
			request++;
		}
		super.setImageResource(resId);
	}
}
