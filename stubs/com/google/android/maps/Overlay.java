/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. Base class for anything a MapView draws above its background. MapView calls draw twice
 * per frame, first with shadow true and then with shadow false, in list order; touches and taps go
 * to the overlays in reverse order (topmost first) until one returns true.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Sees every touch event on the map before the map pans; returning true consumes it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Called when the map is tapped (down and up without a drag) at the given point.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
