package com.alderia.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds the device's location off the UI thread: the newest last known fix, else one fresh update
 * within TIMEOUT; without the permission or an enabled provider the result is null.
 */
public class MyLocation {

	static final int TIMEOUT = 10000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public void getLocation(final Context context, final LocationResult result) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Location location = null;
				if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					try {
						location = find(lm);
					} catch (Exception e) {
						location = null;
					}
				}
				result.gotLocation(location);
			}
		}).start();
	}

	private Location find(LocationManager lm) throws InterruptedException {
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && (best == null || last.getTime() > best.getTime()))
				best = last;
		}
		if (best != null || lm.getProviders(true).isEmpty())
			return best;
		final Location[] fresh = new Location[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				fresh[0] = location;
				latch.countDown();
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};
		lm.requestSingleUpdate(lm.getProviders(true).get(0), listener, Looper.getMainLooper());
		latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
		lm.removeUpdates(listener);
		return fresh[0];
	}
}
