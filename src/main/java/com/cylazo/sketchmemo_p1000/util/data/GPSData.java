/*
 * Immutable latitude and longitude pair; clone just builds a new instance with the same two
 * values.
 */
package com.cylazo.sketchmemo_p1000.util.data;

public class GPSData implements Cloneable {

	public final float mLatitude;
	public final float mLongitude;

	public GPSData(float la, float lo) {
		mLatitude = la;
		mLongitude = lo;

	}

	@Override
	public Object clone() {
		return new GPSData(mLatitude, mLongitude);
	}

}
