/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. Moves the centre and sets the zoom level of the MapView it belongs to. There is no
 * animation: animateTo moves the centre at once and the view redraws.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Centres the map on the point; a null point is ignored.
	 */
	public void animateTo(GeoPoint point) {
		if (point != null) {
			mMapView.setCenterPoint(point);
		}
	}

	/**
	 * Sets the zoom level, kept within MapView's range (1..21), and returns the level now in use.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}
}
