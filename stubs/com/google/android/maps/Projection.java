/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. Converts between GeoPoints and the map view's pixels with the spherical (web) Mercator
 * projection: at zoom level z the whole world is a square of 256 * 2^z pixels, longitude -180 on
 * its left edge, latitude about +85.05 at its top, and the map's centre point sits in the middle of
 * the view. The projection reads the map's current centre, zoom and size on every call, so one
 * taken before a pan or zoom still gives the right answer afterwards.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	/** Tile edge in pixels; the world at zoom 0 is one tile. */
	static final int TILE_SIZE = 256;
	/** Latitude where the Mercator square ends (the y of +-180 degrees). */
	static final double MAX_LATITUDE = 85.0511287798;
	/** WGS84 equatorial radius in metres. */
	static final double EARTH_RADIUS = 6378137.0;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Pixel of the point in the view, written into out (or a new Point when out is null). A point
	 * more than half a world away in longitude is taken on the side nearer the centre.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mMapView.getCenterPoint();
		double size = worldSize(mMapView.getZoom());

		double dx = worldX(in.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size);
		if (dx >= size / 2) {
			dx -= size;
		} else if (dx < -size / 2) {
			dx += size;
		}
		double dy = worldY(in.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size);

		out.x = (int) Math.round(mMapView.getWidth() / 2.0 + dx);
		out.y = (int) Math.round(mMapView.getHeight() / 2.0 + dy);
		return out;
	}

	/**
	 * GeoPoint under the view pixel (x, y). Longitude wraps into -180..180, latitude stops at the
	 * edge of the Mercator square.
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mMapView.getCenterPoint();
		double size = worldSize(mMapView.getZoom());

		double wx = worldX(center.getLongitudeE6(), size) + (x - mMapView.getWidth() / 2.0);
		double wy = worldY(center.getLatitudeE6(), size) + (y - mMapView.getHeight() / 2.0);

		double lon = wx / size * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		wy = Math.max(0.0, Math.min(size, wy));
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / size))));

		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/**
	 * Length in pixels of the given ground distance at the given latitude and the map's zoom.
	 */
	float metersToPixels(float meters, int latitudeE6) {
		double size = worldSize(mMapView.getZoom());
		double metersPerPixel = Math.cos(Math.toRadians(latitudeE6 / 1E6))
				* 2.0 * Math.PI * EARTH_RADIUS / size;
		return (float) (meters / metersPerPixel);
	}

	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2.0, zoom);
	}

	static double worldX(int longitudeE6, double size) {
		return (longitudeE6 / 1E6 + 180.0) / 360.0 * size;
	}

	static double worldY(int latitudeE6, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * size;
	}
}
