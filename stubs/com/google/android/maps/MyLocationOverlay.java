/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. Follows the device's position through LocationManager and draws it as a blue dot with a
 * pale circle for the fix's accuracy. enableMyLocation asks the gps and network providers for
 * updates (and starts from the newest last known fix, if any); disableMyLocation stops them. A gps
 * fix is kept over a network one until it is ten seconds old. Runnables given to runOnFirstFix run
 * once, on the thread that delivers the first fix (at once when a fix is already known).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	/** Age in ms after which a network fix may replace a gps fix. */
	private static final long GPS_PREFERRED_MS = 10000;

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Location mFix;
	private long mFixTime;
	private boolean mEnabled;

	/** One listener per provider: a listener registered again would replace its first request. */
	private final LocationListener[] mListeners = new LocationListener[PROVIDERS.length];

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < mListeners.length; i++) {
			mListeners[i] = new LocationListener() {
				public void onLocationChanged(Location location) {
					onFix(location);
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
		}
	}

	/**
	 * Starts location updates; returns true when at least one provider accepted the request.
	 * Calling it again while enabled changes nothing.
	 */
	public boolean enableMyLocation() {
		synchronized (this) {
			if (mEnabled || mLocationManager == null) {
				return mEnabled;
			}
		}
		boolean requested = false;
		Location newest = null;
		for (int i = 0; i < PROVIDERS.length; i++) {
			String provider = PROVIDERS[i];
			try {
				mLocationManager.requestLocationUpdates(provider, 1000, 0, mListeners[i]);
				requested = true;
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			}
		}
		synchronized (this) {
			mEnabled = requested;
		}
		if (newest != null) {
			onFix(newest);
		}
		return requested;
	}

	public void disableMyLocation() {
		synchronized (this) {
			if (!mEnabled) {
				return;
			}
			mEnabled = false;
		}
		for (LocationListener listener : mListeners) {
			mLocationManager.removeUpdates(listener);
		}
	}

	/**
	 * The last fix as a GeoPoint, or null while there is none.
	 */
	public synchronized GeoPoint getMyLocation() {
		if (mFix == null) {
			return null;
		}
		return new GeoPoint((int) Math.round(mFix.getLatitude() * 1E6),
				(int) Math.round(mFix.getLongitude() * 1E6));
	}

	/**
	 * Runs the runnable now and returns true if a fix is known; otherwise keeps it for the first
	 * fix and returns false.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (this) {
			if (mFix == null) {
				mFirstFixRunnables.add(runnable);
				return false;
			}
		}
		runnable.run();
		return true;
	}

	private void onFix(Location location) {
		List<Runnable> toRun = null;
		long now = SystemClock.elapsedRealtime();
		synchronized (this) {
			if (mFix != null && LocationManager.GPS_PROVIDER.equals(mFix.getProvider())
					&& !LocationManager.GPS_PROVIDER.equals(location.getProvider())
					&& now - mFixTime < GPS_PREFERRED_MS) {
				return;
			}
			if (mFix == null) {
				toRun = new ArrayList<Runnable>(mFirstFixRunnables);
				mFirstFixRunnables.clear();
			}
			mFix = new Location(location);
			mFixTime = now;
		}
		if (toRun != null) {
			for (Runnable runnable : toRun) {
				runnable.run();
			}
		}
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix;
		synchronized (this) {
			fix = mFix;
		}
		if (shadow || fix == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		GeoPoint point = new GeoPoint((int) Math.round(fix.getLatitude() * 1E6),
				(int) Math.round(fix.getLongitude() * 1E6));
		Point at = projection.toPixels(point, null);

		if (fix.hasAccuracy()) {
			float radius = projection.metersToPixels(fix.getAccuracy(), point.getLatitudeE6());
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(0x30, 0x33, 0x66, 0xFF));
			canvas.drawCircle(at.x, at.y, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(1);
			mPaint.setColor(Color.argb(0x90, 0x33, 0x66, 0xFF));
			canvas.drawCircle(at.x, at.y, radius, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(at.x, at.y, 9, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0x66, 0xFF));
		canvas.drawCircle(at.x, at.y, 6, mPaint);
	}
}
