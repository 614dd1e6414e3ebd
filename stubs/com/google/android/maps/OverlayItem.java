/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. One marker of an ItemizedOverlay: a point, a title, a snippet and an optional marker
 * drawable that replaces the overlay's default one. The drawable's bounds are taken relative to the
 * point's pixel, so bounds of (-16, -42, 16, 0) put the bottom centre on the point.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	GeoPoint getPoint() {
		return mPoint;
	}

	/**
	 * The item's own marker, or null when the overlay's default marker applies.
	 */
	Drawable getMarker() {
		return mMarker;
	}
}
