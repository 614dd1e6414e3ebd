/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. A plain Activity base for screens that hold a MapView; the stand-in map needs no service
 * connection, so the only thing left is the question every subclass must answer.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the screen currently shows route information (driving directions).
	 */
	protected abstract boolean isRouteDisplayed();
}
