// Plain stand-in for the Google Maps v1 interface Projection (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between geo points and pixels of a MapView.
 */
public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel of the point, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	/** Returns the geo point under the pixel x, y. */
	GeoPoint fromPixels(int x, int y);
}
