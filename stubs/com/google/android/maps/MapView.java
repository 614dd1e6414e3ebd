/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package registry
 * serves. No tiles are fetched or drawn: the view paints a plain background and then its overlays
 * (every overlay with shadow true, then every overlay with shadow false, in list order). It keeps a
 * centre point and a zoom level (1..21) that Projection turns into Mercator pixels. Touches go to
 * the overlays topmost first; if none consumes one, a drag pans the map and a tap (down and up
 * without moving past the touch slop) goes to the overlays' onTap, topmost first. With built-in
 * zoom controls on, a ZoomControls child at the bottom centre zooms in and out. Satellite mode is
 * remembered but changes nothing, there is no imagery. Inflated from a layout through the
 * (Context, AttributeSet) constructor.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	/** The plain background: a light land colour. */
	private static final int BACKGROUND_COLOR = Color.rgb(0xEE, 0xEB, 0xE3);

	/** Copy-on-write, so drawing never trips over an overlay added or cleared meanwhile. */
	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController;
	private final Projection mProjection;
	private final int mTouchSlop;

	private volatile GeoPoint mCenter = new GeoPoint(0, 0);
	private volatile int mZoom = MIN_ZOOM;
	private boolean mSatellite;
	private ZoomControls mZoomControls;

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mController = new MapController(this);
		mProjection = new Projection(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * The live overlay list: adding to it or clearing it changes what the map draws and who gets
	 * touches. Call postInvalidate afterwards to redraw.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	/**
	 * Adds (or removes) the ZoomControls child that zooms the map by one level per click.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(mZoom + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setZoomLevel(mZoom - 1);
				}
			});
			addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			updateZoomButtons();
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	/**
	 * Shows the built-in zoom controls, if there are any, and gives them focus when asked.
	 */
	public void displayZoomControls(boolean takeFocus) {
		if (mZoomControls != null) {
			mZoomControls.setVisibility(View.VISIBLE);
			if (takeFocus) {
				mZoomControls.requestFocus();
			}
		}
	}

	GeoPoint getCenterPoint() {
		return mCenter;
	}

	int getZoom() {
		return mZoom;
	}

	void setCenterPoint(GeoPoint center) {
		mCenter = center;
		postInvalidate();
	}

	int setZoomLevel(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (mZoomControls != null) {
			post(new Runnable() {
				public void run() {
					updateZoomButtons();
				}
			});
		}
		postInvalidate();
		return mZoom;
	}

	private void updateZoomButtons() {
		if (mZoomControls != null) {
			mZoomControls.setIsZoomInEnabled(mZoom < MAX_ZOOM);
			mZoomControls.setIsZoomOutEnabled(mZoom > MIN_ZOOM);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The only child is the zoom controls, placed at the bottom centre.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = (r - l - w) / 2;
			int top = b - t - h;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A snapshot, so an overlay may change the list while it handles the event.
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = mLastY = y;
				mDragging = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop
						|| Math.abs(y - mDownY) > mTouchSlop)) {
					mDragging = true;
				}
				if (mDragging) {
					// The point that was under the finger stays under it: the new centre is the
					// point now at the old centre moved by the finger's step the other way.
					int cx = Math.round(getWidth() / 2f + (mLastX - x));
					int cy = Math.round(getHeight() / 2f + (mLastY - y));
					setCenterPoint(mProjection.fromPixels(cx, cy));
					mLastX = x;
					mLastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					GeoPoint p = mProjection.fromPixels((int) x, (int) y);
					for (int i = overlays.length - 1; i >= 0; i--) {
						if (overlays[i].onTap(p, this)) {
							break;
						}
					}
					postInvalidate();
				}
				mDragging = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return true;
	}
}
