// Plain stand-in for the Google Maps v1 class Overlay (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView. MapView draws each overlay through the four-argument draw and
 * offers taps through onTap.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Calls the three-argument draw. Returns whether the overlay asks for another frame. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true when the tap was handled, so no overlay below sees it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
