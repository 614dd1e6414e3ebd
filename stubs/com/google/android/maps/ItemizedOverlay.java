/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. An overlay of markers. The subclass owns the items: it answers size and createItem, and
 * calls populate after every change so the overlay copies the current items. Each item is drawn
 * with its own marker or else the default one, the drawable's bounds taken relative to the item's
 * pixel. A tap on the map is tested against the markers' bounds, last drawn (topmost) first; a hit
 * becomes the last focused item and is passed to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads size() items through createItem into the overlay's own list.
	 */
	protected final void populate() {
		mItems.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			mItems.add(createItem(i));
		}
		if (mLastFocusedIndex >= count) {
			mLastFocusedIndex = -1;
		}
	}

	/**
	 * Sets the index of the last focused item; -1 means none.
	 */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Called with the index of a tapped item; return true when the tap is handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				mLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : mItems) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker();
		return marker != null ? marker : mDefaultMarker;
	}
}
