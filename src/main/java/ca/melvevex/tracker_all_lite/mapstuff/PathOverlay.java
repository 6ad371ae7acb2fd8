package ca.melvevex.tracker_all_lite.mapstuff;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class PathOverlay extends Overlay {
	/**
	 * The constructor keeps the caller's list itself, so changes to that list show up on the next
	 * draw.
	 */
	List<GeoPoint> geoPoints;

	public PathOverlay(List<GeoPoint> geoPoints) {
		this.geoPoints = geoPoints;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		Projection proj = mapView.getProjection();
		Path path = new Path();
		Paint mPaint = new Paint();
		
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(4);
		mPaint.setAntiAlias(true);

		
    // update the path contents
		updatePath(proj, path, geoPoints);

		// draw the path onto the map canvas
		canvas.drawPath(path, mPaint);
	}

	/**
	 * For each point after the first, the path draws a line to it and then moves to it. For points
	 * A, B and C that gives moveTo A, lineTo B, moveTo B, lineTo C, moveTo C, which is a chain of
	 * separate segments. An empty or one-point list draws nothing.
	 */
	protected void updatePath(Projection proj, Path path, List<GeoPoint> pathPts) {
		int i = 0;
		for(GeoPoint g : pathPts) {
			Point a = new Point();
			proj.toPixels(g, a);
			
			if(i++ > 0) {
				path.lineTo(a.x, a.y);
			}
			
			path.moveTo(a.x, a.y);
		}
	}
}
