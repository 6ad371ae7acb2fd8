package ca.melvevex.tracker_all_lite.mapstuff;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a vehicle icon and, when a heading is known, a rotated arrow above the icon.
 */
public class MapVehicleOverlay extends Overlay {
    GeoPoint position;
    int direction;
    Bitmap busIcon;
    Bitmap headingIcon;
    
    public MapVehicleOverlay(GeoPoint geoPoint, int headto, Bitmap vicon, Bitmap headingArrow) {
        position = geoPoint;
        direction = headto;
        busIcon = vicon;
        headingIcon = headingArrow;
    }
    
    // should refactor this so the direction overlay passed in as argv (so it does't have to be constructed with every draw() call)
    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        super.draw(canvas, mapView, true);
        
        // convert point to pixels
        Point screenPts = new Point();
        mapView.getProjection().toPixels(position, screenPts);

        // draw vehicle icon
        canvas.drawBitmap(busIcon, screenPts.x-15, screenPts.y-18, null);
        
        // A direction of -1 means no heading, so no arrow is drawn.
        if(direction != -1) {
            Matrix matrix=new Matrix();
            matrix.postRotate(direction);
            // A new rotated bitmap is built on every draw. Its size can grow with the angle, while
            // the offset of -7,-40 stays fixed.
            Bitmap myImage = Bitmap.createBitmap(headingIcon, 0, 0, headingIcon.getWidth(), headingIcon.getHeight(), matrix, true);
            canvas.drawBitmap(myImage, screenPts.x-7, screenPts.y-40, null);
        }
        
        // Returning true asks the map to redraw right away.
        return true;
    }
    
}
