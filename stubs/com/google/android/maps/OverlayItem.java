// Plain stand-in for the Google Maps v1 class OverlayItem (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker must have its bounds set, as boundCenterBottom does. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** Returns the marker given to setMarker, or null, whatever the state. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
