// Plain stand-in for the Google Maps v1 class MapController (no tiles), for running the app under Robolectric.
package com.google.android.maps;

/**
 * Moves the view of one MapView. Changes take effect at once, with no animation.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Makes the point the centre of the map. */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.viewChanged();
	}

	/** Makes the map's height show latSpanE6 and its width lonSpanE6, about the current centre. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		mapView.viewChanged();
	}
}
