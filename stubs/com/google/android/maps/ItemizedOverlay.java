// Plain stand-in for the Google Maps v1 class ItemizedOverlay (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers, one for each item. The subclass keeps the items and calls populate()
 * after each change; drawing and taps use the items read by the last populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Pixels added on every side of a marker's bounds when testing a tap. */
	private static final int TOUCH_SLOP = 20;

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	/** The marker must have its bounds set, as boundCenterBottom does. */
	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds from the intrinsic size so that the bottom centre is at 0,0, which is where
	 * the item's point is drawn.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Called when item index is tapped. Returns true when the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Draws each item's marker at its point, in item order. Nothing is drawn for the shadow. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(i);
			projection.toPixels(item.getPoint(), pt);
			Drawable marker = markerOf(item);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the last item whose marker, placed at the item's point and widened by TOUCH_SLOP,
	 * holds the tapped pixel, and passes its index to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pt = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			projection.toPixels(item.getPoint(), pt);
			Rect hit = new Rect(markerOf(item).getBounds());
			// A marker with no intrinsic size gets inverted bounds; sort() makes them a proper rect.
			hit.sort();
			hit.inset(-TOUCH_SLOP, -TOUCH_SLOP);
			if (hit.contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
