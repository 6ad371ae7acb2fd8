// Plain stand-in for the Google Maps v1 class MapView (no tiles), for running the app under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A blank map: no tiles, only the overlays, drawn in list order, and child views pinned to geo
 * points. The view shows latSpanE6 by lonSpanE6 microdegrees about the centre, mapped linearly
 * onto its width and height. Until the app sets them, the centre is 0,0 and both spans are
 * 1,000,000 (one degree).
 */
public class MapView extends ViewGroup {
	private static final int DEFAULT_SPAN_E6 = 1000000;

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = DEFAULT_SPAN_E6;
	int lonSpanE6 = DEFAULT_SPAN_E6;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			int w = getWidth();
			int h = getHeight();
			double dx = (double) (in.getLongitudeE6() - center.getLongitudeE6()) * w / lonSpanE6;
			// y grows southwards, so a larger latitude gives a smaller y.
			double dy = (double) (in.getLatitudeE6() - center.getLatitudeE6()) * h / latSpanE6;
			out.set((int) Math.round(w / 2.0 + dx), (int) Math.round(h / 2.0 - dy));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			int w = getWidth();
			int h = getHeight();
			double lon = center.getLongitudeE6() + (x - w / 2.0) * lonSpanE6 / w;
			double lat = center.getLatitudeE6() - (y - h / 2.0) * latSpanE6 / h;
			return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
		}
	};

	private boolean satellite;
	private float downX;
	private float downY;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** The live list of overlays; index 0 is drawn first and offered taps last. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** No zoom controls are shown. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Only remembered: there are no tiles to switch. */
	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Called by MapController after the centre or span changes. */
	void viewChanged() {
		requestLayout();
		invalidate();
	}

	/** Draws each overlay in list order. Children are drawn on top afterwards. */
	@Override
	protected void onDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (int i = 0; i < overlays.size(); i++) {
			// A true result (a request for another frame) is ignored.
			overlays.get(i).draw(canvas, this, false, when);
		}
	}

	/**
	 * A tap (down and up within the touch slop) is turned into a geo point and offered to the
	 * overlays from last to first until one returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (action == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child with MODE_MAP layout params is placed with its bottom centre on its projected point;
	 * any other child at the top left.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams && ((LayoutParams) lp).mode == LayoutParams.MODE_MAP) {
				Point p = projection.toPixels(((LayoutParams) lp).point, null);
				left = p.x - w / 2;
				top = p.y - h;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/**
	 * Layout params that pin a child to a geo point. Only BOTTOM_CENTER alignment is done.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = 81;

		public int mode;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
		}
	}
}
