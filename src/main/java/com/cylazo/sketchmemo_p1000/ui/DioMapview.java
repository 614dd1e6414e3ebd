/*
 * Shows a map centred on the device's position, lets the user place start and end markers through
 * the options menu, draws a route downloaded as KML between them, and can capture the visible map
 * as a PNG handed back to the launching activity. onResume registers a media receiver and calls
 * findLocation, which starts location updates and, the first time only, builds the map controller
 * and overlays; onPause undoes the receiver and the updates. Storage state is shared through
 * mMemosRemaining, isSDcardFull and isSDcardNotAvail, which checkStorage refreshes and
 * onPrepareOptionsMenu reads. Results go back through setResult on the launching intent: either
 * the captured file URI or an SDCardUnmounted flag.
 */
package com.cylazo.sketchmemo_p1000.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.cylazo.sketchmemo_p1000.DioMemo_Application;
import com.cylazo.sketchmemo_p1000.R;
import com.cylazo.sketchmemo_p1000.ui.widget.MapItemizedOverlay;
import com.cylazo.sketchmemo_p1000.ui.widget.OnScreenHint;
import com.cylazo.sketchmemo_p1000.ui.widget.PathOverlay;
import com.cylazo.sketchmemo_p1000.util.MenuHelper;
import com.cylazo.sketchmemo_p1000.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DioMapview extends MapActivity {
	/**
	 * Mode values passed to MapItemizedOverlay.setMode; every path that changes mode sets exactly
	 * one of the four to true and the other three to false.
	 */
	private static final int SRC_MODE = 1000;
	private static final int DEST_MODE = 1001;
	private static final int DRAW_MODE = 1002;
	private static final int NONE_MODE = 1003;

	/**
	 * Converted to its decimal string, this is the extra key that carries the captured image URI
	 * back to the caller.
	 */
	private static final int MAP_VIEW = 5001;

	private Menu mMenu;
	private MapController mMapCtrl;
	private MapView mMapView;
	private MapItemizedOverlay mMapItemOverlay;
	private List<Overlay> mOverlays;

	/**
	 * Set to true in onDestroy only when the activity is finishing, just before release nulls
	 * fields; findLocation and the first-fix callback skip their work once it is true.
	 */
	private boolean bFinished;

	/**
	 * Ensures the animate message is sent at most once per activity instance.
	 */
	private boolean m_firstFind;
	private MyLocationOverlay mMyLocationOverlay;

	private LocationManager mLocationManager;
	
	/**
	 * Storage presence read in onCreate and compared with the value the previous instance saved in
	 * MapviewSaveData.
	 */
	private boolean afterStatusSDcard = true; 
	private boolean isSDcardFull = false;
	private boolean isSDcardNotAvail = false;
	/**
	 * -1 means unknown because the media scanner is running; otherwise it holds
	 * MenuHelper.calculateMemosRemaining(). updateStorageHint turns it into the two flags above.
	 */
	private int mMemosRemaining;
	private OnScreenHint mStorageHint;

	/**
	 * Moves the first-fix event onto the thread that owns the map, where the controller animates
	 * to the current position and the view is redrawn.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10001:
					mMapCtrl.animateTo(mMyLocationOverlay.getMyLocation());
					mMapView.postInvalidate();
					break;
			}
		}
	};

	/**
	 * Location listener for a single provider. It remembers the last
	 * non-zero location; current() returns it as long as the provider
	 * is valid, otherwise null.
	 */
	private class LocationListener implements android.location.LocationListener {
		/**
		 * Created empty with the provider name and then updated in place by set(), so current()
		 * always hands out the same object.
		 */
		Location  mLastLocation;
		boolean   mValid = false;
		String mProvider;

		public LocationListener(String provider) {
			mProvider = provider;
			mLastLocation = new Location(mProvider);
		}

		public void onLocationChanged(Location newLocation) {

			if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
				// Hack to filter out 0.0,0.0 locations
				return;
			}

			if ("gps".equals(mProvider)) {
			}

			// From here on current() returns this location, until the provider is disabled or
			// reports an unavailable status.
			mLastLocation.set(newLocation);
			mValid = true;
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
			// Only a new non-zero fix in onLocationChanged makes the listener valid again.
			mValid = false;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE invalidate the last fix; AVAILABLE does
			// not restore it, so a new fix is still needed.
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mValid = false;
				if ("gps".equals(provider)) {
				}
				break;

				case LocationProvider.AVAILABLE:
				break;
			}
		}

		public Location current()
		{
			return mValid ? mLastLocation : null;
		}
	}
	
	/**
	 * Index 0 is gps and index 1 is network; findLocation relies on this order both when
	 * registering and when preferring gps in current().
	 */
	LocationListener[] mLocationListeners = new LocationListener[] {
			new LocationListener("gps"),
			new LocationListener(LocationManager.NETWORK_PROVIDER)
	};

	/**
	 * Carries the storage state across a configuration change through
	 * onRetainNonConfigurationInstance.
	 */
	public class MapviewSaveData {
		public boolean beforeStatusSDcard = true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Records whether storage was present when the old instance was torn down.
		final MapviewSaveData save_data = new MapviewSaveData();
		save_data.beforeStatusSDcard = MenuHelper.hasStorage(true);
		return save_data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapviewSaveData saveData = (MapviewSaveData) getLastNonConfigurationInstance();
		
		afterStatusSDcard = MenuHelper.hasStorage(true);
		
		// If storage was present before a rotation but is gone now, the caller gets
		// SDCardUnmounted and the activity finishes without building the map. On first launch
		// saveData is null, so the else branch always runs.
		if (saveData != null && saveData.beforeStatusSDcard && !afterStatusSDcard) {
			throwIntent("SDCardUnmounted", true);
			finish();
		} else {		
			Intent intent = getIntent();
			// -1 is the default when the caller passed no orientation, and then the current
			// orientation is kept.
			int orientation = intent.getIntExtra("SCREEN_ROTATE_INFO", -1);
			if( orientation != -1 ) {
				setRequestedOrientation(orientation);
			}
			
			doInitMapView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs only on a real finish, not on a configuration change. release sets
		// mLocationListeners to null, so nothing may use the listeners after this.
		if( isFinishing() ) {
			bFinished = true;
			release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay balanced.
		unregisterReceiver(mReceiver);
		if (mLocationManager != null) {
			for (int i =0; i < mLocationListeners.length; i++) {
				try {
					// Each removal has its own try, so a failure on one listener still lets the
					// other be removed.
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i("[CYLAZO]", "fail to remove location listners, ignore", ex);
					//ignore
				}
			}
		}
		
		if (mMyLocationOverlay != null) {
			// Stop the redraw.
			mMyLocationOverlay.disableMyLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.setDefaultView(this, DioMemo_Application.ACTIVITY_MAPVIEW);
		
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iFilter.addDataScheme("file");
		// Media broadcasts carry a file: URI as data, and a filter without a data scheme would not
		// match them.
		registerReceiver(mReceiver, iFilter);
		
		// Registers location updates again on every resume, matching the removal in onPause.
		findLocation();

		if (mMyLocationOverlay != null) {
			// Only receive location events while in resumed state
			mMyLocationOverlay.enableMyLocation();
		}
	}
	
	/**
	 * Checks the storage state after a short delay.
	 **/
	@Override
	protected void onPostResume() {
		super.onPostResume();		
		// checkStorage runs about 500 ms later on the Timer's background thread; each resume's
		// Timer ends after that one run.
		final Timer timer = new Timer();
		TimerTask alarmTask = new TimerTask() {
			@Override
			public void run() {
				checkStorage();
				timer.cancel();
			}
		};
		timer.schedule(alarmTask, 500);		
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Called from onCreate only. It must run before findLocation, which dereferences mMapView and
	 * mLocationManager.
	 */
	public void doInitMapView(){
		bFinished = false;

		setContentView(R.layout.mapview);

		// MapView loaded from the layout resource.
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		
		// Disallows satellite view
		mMapView.setSatellite(false);
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Drops references so they can be collected. After this, mLocationListeners is null, so
	 * onPause and findLocation must not run again.
	 */
	public void release()
	{
		if(mMenu != null) {
			mMenu.clear();
			mMenu = null;
		}

		mMapCtrl = null;

		mMapItemOverlay = null;

		if(mOverlays != null) {
			mOverlays.clear();
			mOverlays = null;
		}

		mLocationListeners = null;
		mMapView = null;
	}

	/**
	 * Requests updates from both providers with a 1000 ms minimum time and a 0 m minimum distance,
	 * then reads the first valid fix, preferring gps. On the first call it also builds the
	 * controller at zoom 16 and the two base overlays. It always returns true.
	 */
	public boolean findLocation(){
		if (mLocationManager != null) {
			try {
				// Network is registered first, then GPS. Each sits in its own try, so a missing
				// provider or a denied permission does not stop the other.
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						1000,
						0,
						mLocationListeners[1]);
			} catch (SecurityException ex) {
				Log.i("[CYLAZO]", "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
                Log.d("[CYLAZO]", "provider does not exist "  + ex.getMessage());
            }

			try {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						1000,
						0,
						mLocationListeners[0]);
			} catch (SecurityException ex) {
				Log.i("[CYLAZO]", "fail to request location update, ignore", ex);
			} catch (IllegalArgumentException ex) {
                Log.d("[CYLAZO]", "provider does not exist "  + ex.getMessage());
            }
				
		}

		Location loc = null;
		// The loop stops at the first non-null result, so index 0 (gps) wins over network when
		// both are valid.
		for (int i = 0; null == loc && i < mLocationListeners.length; i++) {
			loc = mLocationListeners[i].current();
		}

		if (bFinished == false) {
			double lat, lon;
			boolean bError = true;
			lat = (null != loc) ? loc.getLatitude() : 0.0;
			lon = (null != loc) ? loc.getLongitude() : 0.0;

			if (lat != 0.0 || lon != 0.0) {
				bError = false;
			}

			if (true == bError) {
				Toast.makeText(this, R.string.map_gps_error, Toast.LENGTH_SHORT).show();	 
			}
		}

		// A null controller marks the first run. Later resumes skip this block, so the overlays
		// are not added twice.
		if(mMapCtrl == null) {
			mMapCtrl = mMapView.getController();

			mMapView.setSatellite(false);
			mMapView.displayZoomControls(false);

			mMapCtrl.setZoom(16);

			mOverlays = mMapView.getOverlays();

			// 내위치 표시하는 colored dot.
			{
				if(mMyLocationOverlay==null)
					mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
				
				mMyLocationOverlay.enableMyLocation();
				// If no fix exists yet, the callback fires once one arrives and posts message
				// 10001 to mHandler, unless the activity has finished.
				mMyLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						if (m_firstFind == false){
							if (bFinished == false){
								mHandler.sendEmptyMessage(10001);
								m_firstFind = true;
							}
						}
					}
				});


				if( bFinished == false ) {

					mOverlays.add(mMyLocationOverlay);
					Drawable marker = getResources().getDrawable(R.drawable.marker);
					// Bounds of -16..16 horizontally and -32..0 vertically put the bottom-centre
					// of a 32x32 marker on the geo point.
					marker.setBounds(-16, -32, 16, 0);
					// The my-location overlay is added before the item overlay, so markers draw
					// above the location dot. The Clear menu case rebuilds the list in the same
					// order.
					if(mMapItemOverlay == null) {
						mMapItemOverlay = new MapItemizedOverlay(marker, this);
						mOverlays.add(mMapItemOverlay);
						mMapItemOverlay.setMode(NONE_MODE, true);
						mMapItemOverlay.setMode(SRC_MODE, false);
						mMapItemOverlay.setMode(DEST_MODE, false);
						mMapItemOverlay.setMode(DRAW_MODE, false);
					}
				}
			}						
		}
		
		mMapView.postInvalidate();
		
		return true;
	}

	/**
	 * Checks connectivity, asks the Google Maps directions service for a KML route between src and
	 * dest, parses it, and adds one PathOverlay per segment. It must run on a thread allowed to
	 * touch the map view, because it changes its overlays.
	 */
	private void DrawPath(GeoPoint src, GeoPoint dest, int color) {
		//connect to map web service
		
		ConnectivityManager connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfoWifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		      

		NetworkInfo netInfoMobile = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo netInfoWimax = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		
		// The request is abandoned only when all three network infos exist and none is connected.
		// If any of them is null, the check is skipped and the request is still attempted.
		if ((netInfoWifi != null) && (netInfoWifi.isConnected() == false)  && 
			(netInfoMobile != null) && (netInfoMobile.isConnected() == false)  && 
			(netInfoWimax != null) && (netInfoWimax.isConnected() == false) ) {
			Toast.makeText(DioMapview.this, R.string.map_data_error, Toast.LENGTH_LONG).show();
			return;
		}
		
		StringBuilder urlString = new StringBuilder();
		// The system property sketchmemo.route.url replaces the service address (tests point it at
		// the route stand-in on loopback, stubs/route/RouteStub.java).
		urlString.append(System.getProperty("sketchmemo.route.url", "http://maps.google.com/maps"));
		urlString.append("?f=d&hl=en");
		urlString.append("&saddr=");
		// GeoPoint stores microdegrees, so dividing by 1.0E6 gives degrees; for example, 37566500
		// becomes 37.5665.
		urlString.append(Double.toString((double) src.getLatitudeE6()/1.0E6));
		urlString.append(",");
		urlString.append(Double.toString((double) src.getLongitudeE6()/1.0E6));
		urlString.append("&daddr=");
		urlString.append(Double.toString((double) dest.getLatitudeE6()/1.0E6));
		urlString.append(",");
		urlString.append(Double.toString((double) dest.getLongitudeE6()/1.0E6));
		urlString.append("&ie=UTF8&0&om=0&output=kml");

		try {
			URL url = new URL(urlString.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DTDs and entity expansion in the downloaded document
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(conn.getInputStream());
			conn.disconnect();

			// Expects GeometryCollection, then first child, first child and a text node holding
			// space-separated "lng,lat,height" triples. If the element is missing, nothing is
			// drawn and no message is shown.
			if(doc.getElementsByTagName("GeometryCollection").getLength()>0 ){
				String path = doc.getElementsByTagName("GeometryCollection")
				.item(0).getFirstChild().getFirstChild().getFirstChild()
				.getNodeValue() ;
				String [] pairs = path.split(" ");
				// KML lists longitude first, so index 1 becomes the GeoPoint latitude.
				String[] lngLat = pairs[0].split(","); // lngLat[0]=longitude
				// lngLat[1]=latitude
				// lngLat[2]=height
				// src
				GeoPoint startGP = new GeoPoint(
						(int)(Double.parseDouble(lngLat[1])*1E6), 
						(int)(Double.parseDouble(lngLat[0])*1E6));
				mMapView.getOverlays().add(new PathOverlay(startGP, startGP, PathOverlay.MODE_START));

				GeoPoint prevGP;
				GeoPoint nextGP = startGP;
				// Each pass pairs the previous point with the new one, so n parsed points give n-1
				// coloured segments after the start overlay.
				for(int i=1;i<pairs.length;i++)
				{
					lngLat = pairs[i].split(",");
					prevGP = nextGP;

					nextGP = new GeoPoint(
							(int)(Double.parseDouble(lngLat[1])*1E6),
							(int)(Double.parseDouble(lngLat[0])*1E6));

					mMapView.getOverlays().add(new PathOverlay(prevGP, nextGP, PathOverlay.MODE_SEGMENT, color));
				}
				
				// The end overlay uses the dest argument, not the last point parsed from the KML.
				mMapView.getOverlays().add(new PathOverlay(dest, dest, PathOverlay.MODE_END));
				mMapView.postInvalidate();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(DioMapview.this, R.string.map_route_error, Toast.LENGTH_LONG).show();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			Toast.makeText(DioMapview.this, R.string.map_route_error, Toast.LENGTH_LONG).show();
			return;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept so release can clear it.
		mMenu = menu;
		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.mapmode_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Clearing and re-inflating resets every item to its resource state before the enabled
		// flags are worked out again.
		menu.clear(); 
	    MenuInflater menuInfl = getMenuInflater();
	    menuInfl.inflate(R.menu.mapmode_menu, menu);
		
		// Route needs both isSrcAssigned and isDestAssigned to be true; Clear is disabled only when both
		// are false.
		if((mMapItemOverlay.isSrcAssigned() == false) || (mMapItemOverlay.isDestAssigned() == false))
			menu.findItem(R.id.MapModeMenu_Route).setEnabled(false);
		if(mMapItemOverlay.isSrcAssigned() == false  && mMapItemOverlay.isDestAssigned() == false )
			menu.findItem(R.id.MapModeMenu_Clear).setEnabled(false);
		
		// Refreshes the storage flags synchronously, so Capture reflects the state at the moment
		// the menu opens.
		checkStorage();		
		if (isSDcardNotAvail || isSDcardFull) {
			menu.findItem(R.id.MapModeMenu_Capture).setEnabled(false);
		} else {
			menu.findItem(R.id.MapModeMenu_Capture).setEnabled(true);
		}
		
		return true;
	}
	
	/**
	 * MapActivity requires this; it reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Handled cases fall through to return false, and Capture can also return false early. Only
	 * unhandled items without a submenu return true, after a toast with their title.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.MapModeMenu_Src:
			{
				mMapItemOverlay.setMode(SRC_MODE, true);
				mMapItemOverlay.setMode(DEST_MODE, false);
				mMapItemOverlay.setMode(DRAW_MODE, false);
				mMapItemOverlay.setMode(NONE_MODE, false);
			}
			break;

			case R.id.MapModeMenu_Dest:
			{
				mMapItemOverlay.setMode(SRC_MODE, false);
				mMapItemOverlay.setMode(DEST_MODE, true);
				mMapItemOverlay.setMode(DRAW_MODE, false);
				mMapItemOverlay.setMode(NONE_MODE, false);
			}
			break;

			case R.id.MapModeMenu_Route:
			{
				mMapItemOverlay.setMode(SRC_MODE, false);
				mMapItemOverlay.setMode(DEST_MODE, false);
				mMapItemOverlay.setMode(DRAW_MODE, true);
				mMapItemOverlay.setMode(NONE_MODE, false);

				// This stops with a toast only when neither isSrcAssigned nor isDestAssigned is true;
				// otherwise getSrcGP and getDestGP go to DrawPath in red.
				if((mMapItemOverlay.isSrcAssigned() == false)
						&& (mMapItemOverlay.isDestAssigned() == false)){

					Toast.makeText(this, R.string.map_pos_error, Toast.LENGTH_LONG).show();
					break;
				}

				DrawPath(mMapItemOverlay.getSrcGP(), mMapItemOverlay.getDestGP(), Color.RED);
			}
			break;

			case R.id.MapModeMenu_Clear:
			{
				mMapItemOverlay.setMode(SRC_MODE, false);
				mMapItemOverlay.setMode(DEST_MODE, false);
				mMapItemOverlay.setMode(DRAW_MODE, false);
				mMapItemOverlay.setMode(NONE_MODE, true);
				mMapItemOverlay.clearMarkers();
				
				// Removes every overlay, including the route segments added by DrawPath, then adds
				// the two base overlays back in their original order.
				mOverlays.clear();
				
				mOverlays.add(mMyLocationOverlay);
				mOverlays.add(mMapItemOverlay);
				mMapView.postInvalidate();
			}
			break;

			case R.id.MapModeMenu_Capture :
			{	         
				final File sdCard = android.os.Environment.getExternalStorageDirectory();
				if (!sdCard.canWrite()) {
					//error				
					return false;
				}
	 
				// mkdir creates only the last level, so if Sketch_Memo does not exist the capture
				// returns false.
				final File dir = new File(sdCard, "Sketch_Memo/temp");
				if (!dir.exists()) {
					if (dir.mkdir() == false) {
						//error
						return false;
					}
				}
	 
				mMapView.setDrawingCacheEnabled(true);
	 
				Intent intent = getIntent();
				// Both sizes default to 0 when the caller sent no canvas size.
				int canvas_width = intent.getIntExtra("CANVAS_SIZE_WIDTH", 0);	
				int canvas_height = intent.getIntExtra("CANVAS_SIZE_HEIGHT", 0);
	
				Rect bitmapSize = new Rect(0, 0, 0, 0);
				Rect mapSize = new Rect(0, 0, mMapView.getWidth(),	mMapView.getHeight());
				
				// The capture is clamped to the smaller of map and canvas. For example, an
				// 800x1232 map with a 600x900 canvas gives 600x900. If either side ends up 0, the
				// full display size is used instead.
				if (mapSize.width() > canvas_width)
					bitmapSize.right = canvas_width;				
				else				
					bitmapSize.right = mapSize.width();
	 
				if (mapSize.height() > canvas_height)
					bitmapSize.bottom = canvas_height;				
				else				
					bitmapSize.bottom = mapSize.height();
				
				if (bitmapSize.width() <= 0 || bitmapSize.height() <= 0) {				
					int width = this.getResources().getDisplayMetrics().widthPixels;
					int height = this.getResources().getDisplayMetrics().heightPixels;
					bitmapSize = new Rect(0, 0, width, height);				
				}
				
				// The arguments are x, y, width and height. Since left and top are 0, right and
				// bottom serve as the width and height.
				final Bitmap bmp = Bitmap.createBitmap(mMapView.getDrawingCache(),  
											bitmapSize.left, bitmapSize.top,										
											bitmapSize.right, bitmapSize.bottom );
	
				String filename = Utils.getUniqueFilename(dir, "TempMap", "png");
				final File map = new File(dir, filename);
	
				FileOutputStream of = null;
				try {
					of = new FileOutputStream(map.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				bmp.compress(Bitmap.CompressFormat.PNG, 100, of);
				mMapView.setDrawingCacheEnabled(false);
				
				try {
					of.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	 
				bmp.recycle();
				
				intent = getIntent();
				// Stored under the key "5001" as a file URI string and returned with RESULT_OK
				// before finishing.
				intent.putExtra(Integer.toString(MAP_VIEW), map.toURI().toString()); 
				setResult(RESULT_OK, intent);		
				checkStorage();
				finish();	

				break ;
			}

			default:
				if (!item.hasSubMenu()) {
					// Toast a message in case we selected a menu entry but it wasn't handled above.
					Toast.makeText(this, item.getTitle(), Toast.LENGTH_LONG).show();
					return true;
				}
				break;
		}

		return false;
	}
	/*
	 * intent를 부모에게 날리는 일을 함.
	 **/
	private void throwIntent(String msg, boolean trueOrFalse) {
		Intent intent = getIntent();
		intent.putExtra(msg, trueOrFalse);
		setResult(RESULT_OK, intent);
	}
	
	private boolean canSaveMemo() {
		return mMemosRemaining > 0;
	}


	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Mounted, checking and scanner broadcasts are ignored. Only an unmount reports
			// SDCardUnmounted and closes the activity.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_CHECKING) ||
				action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED) ||
				action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) ) {
				
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				throwIntent("SDCardUnmounted", true);
				finish();
			} 
			}
		};
	
	/**
	 * While the media scanner runs, the count is set to -1 (unknown) instead of being computed,
	 * and the hint and flags are updated either way.
	 */
	private void checkStorage() {
		final boolean scanning = MenuHelper.isMediaScannerScanning(getContentResolver());
		
		if (scanning) {
			// save some time - just show the unknow state
			mMemosRemaining = -1;
		} else {
			calculateMemosRemaining();
		}
		updateStorageHint(mMemosRemaining);
	}
	
	private int calculateMemosRemaining() {
		mMemosRemaining = MenuHelper.calculateMemosRemaining();
		return mMemosRemaining;
	}
	
	private void updateStorageHint() {
		updateStorageHint(MenuHelper.calculateMemosRemaining());
	}	
	
	/**
	 * Maps the count onto the hint and flags. -1 sets both flags, with a "preparing" text while
	 * storage is checking or scanning and "no storage" otherwise. A count below 1 (for example 0)
	 * marks storage full with "not enough space". Any positive count clears both flags.
	 */
	private void updateStorageHint(int remaining) {
		String noStorageText = null;
	
		if (remaining == -1) {
			if ( !Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState())
				&& !MenuHelper.isMediaScannerScanning(getContentResolver()) ) {
				noStorageText = getString(R.string.no_storage);
			} else {
				noStorageText = getString(R.string.preparing_sd);
			}
			isSDcardNotAvail = true;
			isSDcardFull = isSDcardNotAvail;
		} else if (remaining < 1) {
			noStorageText = getString(R.string.not_enough_space);
			isSDcardNotAvail = false;
			isSDcardFull = true;
		} else {
			isSDcardNotAvail = false;
			isSDcardFull = false;
		}
	
	
		if (noStorageText != null) {
			// An existing hint is reused with new text; when storage is fine it is cancelled and
			// dropped, so the next problem creates a new one.
			if (mStorageHint == null) {
				mStorageHint = OnScreenHint.makeText(this, noStorageText);
			} else {
				mStorageHint.setText(noStorageText);
			}
			mStorageHint.show();
		} else if (mStorageHint != null) {
			mStorageHint.cancel();
			mStorageHint = null;
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search consumes the search key.
		return true; // pretend we handled it
	}
}
