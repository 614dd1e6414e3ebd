/*
 * Drives the DioMapview screen under Robolectric with native graphics through one walk: no
 * location, then a simulated GPS position, start and destination pins, a route, a pixel check on
 * the drawn route, and a clear. Before each test IdleMediaProvider is registered under the "media"
 * authority and a RouteStub is started, with its url() put in the RouteStub.URL_PROPERTY system
 * property; after the test the property is cleared and the RouteStub stopped. The helpers idle(),
 * tap() and count() hold no state, and route is the only field.
 */
package com.cylazo.sketchmemo_p1000.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.MapItemizedOverlay;
import com.cylazo.sketchmemo_p1000.ui.widget.PathOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import route.RouteStub;

/** Map screen: own position, start and end pins by taps, route from the stand-in, clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DioMapviewTest {

	/**
	 * Set before each test and stopped after it; during the test its url() is the value of
	 * RouteStub.URL_PROPERTY.
	 */
	private RouteStub route;

	/** The host's media provider, as far as the screen asks it: the scanner is idle. */
	public static class IdleMediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers every query with an empty cursor whose one column is
			// MediaStore.MEDIA_SCANNER_VOLUME, so a scanner check finds no row; InkMemoScreensTest
			// registers this same class before it opens the map.
			return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored: insert gives null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startRouteStandIn() throws Exception {
		// Registered before the activity is built, so the screen's queries to the "media"
		// authority reach IdleMediaProvider.
		Robolectric.setupContentProvider(IdleMediaProvider.class, "media");
		route = RouteStub.start(0);
		// Must be set before the Route menu item is clicked, since the route is requested then.
		System.setProperty(RouteStub.URL_PROPERTY, route.url());
	}

	@After
	public void stopRouteStandIn() {
		// The property is cleared before the stop, so nothing after the test reads the URL of a
		// stopped RouteStub.
		System.clearProperty(RouteStub.URL_PROPERTY);
		route.stop();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted work such as menu handling and
		// location delivery finishes before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(MapView mapView, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, with no move between them.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static int count(MapView mapView, int mode) {
		int n = 0;
		for (Overlay o : mapView.getOverlays()) {
			// Counts PathOverlay items of one mode; the route assertions expect mode 1 once, mode
			// 2 RouteStub.SEGMENTS times and mode 3 once.
			if (o instanceof PathOverlay && ((PathOverlay) o).getMode() == mode) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void pinsRouteAndClear() throws Exception {
		// External storage must read as mounted before setup(), which creates and resumes the
		// screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		// The same three extras InkMemo sends when it opens the map, here a portrait 600 by 900
		// canvas.
		Intent intent = new Intent(app, DioMapview.class)
				.putExtra("SCREEN_ROTATE_INFO", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				.putExtra("CANVAS_SIZE_WIDTH", 600)
				.putExtra("CANVAS_SIZE_HEIGHT", 900);
		ActivityController<DioMapview> controller = Robolectric.buildActivity(DioMapview.class, intent).setup();
		DioMapview map = controller.get();
		idle();
		// No fix yet: the GPS check says so.
		assertEquals(map.getString(R.string.map_gps_error), ShadowToast.getTextOfLatestToast());

		// The host's location service gives a position; the map centres on it.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// 37.5665 and 126.978 degrees are 37566500 and 126978000 in the microdegree integers
		// GeoPoint takes, the point checked at the view's centre.
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		here.setAccuracy(30);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(here);
		idle();

		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		assertTrue(w > 0 && h > 0);
		Point centre = mapView.getProjection().toPixels(new GeoPoint(37566500, 126978000), null);
		// A 1-pixel delta allows for rounding; with a view 600 wide, x may be 299 to 301.
		assertEquals(w / 2, centre.x, 1);
		assertEquals(h / 2, centre.y, 1);

		// With a fix, resuming again shows no GPS error.
		int toasts = ShadowToast.shownToastCount();
		// Pause and resume run the resume-time GPS check again; an unchanged toast count shows no
		// new error was raised.
		controller.pause().resume();
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		// Keeps the last MapItemizedOverlay found; if there is none, pins stays null and the pin
		// assertions throw NullPointerException.
		MapItemizedOverlay pins = null;
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof MapItemizedOverlay) {
				pins = (MapItemizedOverlay) o;
			}
		}

		// Start pin: Src menu, then a tap; the map moves its centre to the pin.
		GeoPoint src = mapView.getProjection().fromPixels(w / 4, h / 4);
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Src);
		tap(mapView, w / 4, h / 4);
		assertEquals(src, pins.getSrcGP());
		assertTrue(pins.isSrcAssigned());

		// Taken after the recentring on the start pin, so it is the point under the second tap.
		GeoPoint dest = mapView.getProjection().fromPixels(w * 3 / 4, h * 3 / 4);
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Dest);
		tap(mapView, w * 3 / 4, h * 3 / 4);
		assertEquals(dest, pins.getDestGP());
		assertEquals(2, pins.size());

		// Route: start dot, one segment per step of the stand-in's line, end dot.
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Route);
		idle();
		assertEquals(1, count(mapView, 1));
		assertEquals(RouteStub.SEGMENTS, count(mapView, 2));
		assertEquals(1, count(mapView, 3));

		// The red line passes through the route's second inner point.
		GeoPoint inner = new GeoPoint(
				src.getLatitudeE6() + (dest.getLatitudeE6() - src.getLatitudeE6()) * 2 / RouteStub.SEGMENTS,
				src.getLongitudeE6() + (dest.getLongitudeE6() - src.getLongitudeE6()) * 2 / RouteStub.SEGMENTS);
		// inner lies 2/SEGMENTS of the way from src to dest in integer microdegrees; with SEGMENTS
		// 4 it would be the midpoint.
		Point p = mapView.getProjection().toPixels(inner, null);
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(shot));
		// Exact equality needs a fully opaque red pixel at that point, not a blended edge.
		assertEquals(Color.RED, shot.getPixel(p.x, p.y));

		// Clear removes the pins and the route.
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Clear);
		idle();
		assertEquals(0, count(mapView, 1) + count(mapView, 2) + count(mapView, 3));
		// Two overlays remain, none of them a PathOverlay, and the pins overlay holds no items.
		assertEquals(2, mapView.getOverlays().size());
		assertEquals(0, pins.size());
	}
}
