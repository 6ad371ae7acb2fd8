// Plain stand-in for the Google Maps v1 class GeoPoint (no tiles), for running the app under Robolectric.
package com.google.android.maps;

/**
 * A point in integer microdegrees. For example, 43.651 degrees is 43651000.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
