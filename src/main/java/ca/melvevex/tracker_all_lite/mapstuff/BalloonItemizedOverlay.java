/*
 * Keeps a list of map markers and, when one is tapped, shows a balloon anchored at that marker's
 * point and passes the marker's title and snippet to the host activity's fetchPrediction together
 * with the balloon. The activity given to the constructor decides which onTap branch runs, and its
 * mapView is read once there. One static balloon is shared by every instance, so a tap on any
 * overlay removes the previous balloon before adding a new one. The tapped item gets the map_stop
 * marker and becomes the activity's currentSelectedOverlayItem, and the item selected before it
 * goes back to map_other_stop.
 */
package ca.melvevex.tracker_all_lite.mapstuff;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import ca.melvevex.tracker_all_lite.FindStopMap;
import ca.melvevex.tracker_all_lite.R;
import ca.melvevex.tracker_all_lite.VehicleMap;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class BalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem> {

	private MapView mapView;
	/**
	 * Static, so it is shared by all instances of this overlay; onTap relies on this to find and
	 * remove whichever balloon is currently shown.
	 */
	protected static BalloonOverlayView balloonView = null;
	private View clickRegion;
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

  private Activity mapActivity;

	/**
	 * If the activity is neither a VehicleMap nor a FindStopMap, mapView stays null and neither
	 * branch in onTap runs.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, Activity mapActivity) {
		super(defaultMarker);
		this.mapActivity = mapActivity;
		if(this.mapActivity instanceof VehicleMap){
		  this.mapView = ((VehicleMap)mapActivity).mapView;
		}
		else if(this.mapActivity instanceof FindStopMap){
			this.mapView = ((FindStopMap)mapActivity).mapView;			
		}
	}

	@Override
	protected final boolean onTap(final int index) {
		// createItem reads the same m_overlays list that the branches below index, so the balloon
		// and the prediction refer to the same item.
		final GeoPoint overlayGeoPoint = this.createItem(index).getPoint();
		// The earlier balloon is hidden and taken off the map view.
		if(balloonView != null){
		  balloonView.setVisibility(View.GONE);
		  mapView.removeView(balloonView);
		}
		balloonView = new BalloonOverlayView(this.mapView.getContext());		

		// The touch listener goes on this inner layout, so only presses inside it count as balloon
		// taps.
		this.clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
		
		final MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				overlayGeoPoint, 
				MapView.LayoutParams.BOTTOM_CENTER
				);
		// MODE_MAP with BOTTOM_CENTER pins the balloon's bottom centre to the item's GeoPoint, so
		// it moves with the map as it pans and zooms.
		params.mode = MapView.LayoutParams.MODE_MAP;
		
		// register balloon listener (if onBalloonTap defined in subclass)
		setBalloonTouchListener(index);
		
		balloonView.setVisibility(View.VISIBLE);
		mapView.addView(balloonView, params);
				
		if(this.mapActivity instanceof VehicleMap){
		  VehicleMap vmapActivity = ((VehicleMap)mapActivity);
		  Drawable marker = this.mapActivity.getResources().getDrawable(R.drawable.map_other_stop);
		  // Bounds are set to the drawable's own size before boundCenterBottom shifts them, so the
		  // marker's bottom centre sits on the item's point.
		  marker.setBounds(0, 0, 
				  marker.getIntrinsicWidth(), 
				  marker.getIntrinsicHeight());
		  // This branch dereferences currentSelectedOverlayItem without a check, so VehicleMap
		  // must already hold a selection when the first tap arrives.
		  vmapActivity.currentSelectedOverlayItem.setMarker(boundCenterBottom(marker));
		  
		  //the overlay item tapped
		  OverlayItem overlayItem = m_overlays.get(index);
		  // The balloon is passed along so that the activity can fill it with the fetched
		  // prediction.
		  vmapActivity.fetchPrediction(overlayItem.getTitle(), overlayItem.getSnippet(), balloonView);		  
	
		  // scroll the map so the marker appears in the center
      vmapActivity.mapView.getController().animateTo(overlayItem.getPoint());
      
      marker = vmapActivity.getResources().getDrawable(R.drawable.map_stop);
      marker.setBounds(0, 0, 
  		  marker.getIntrinsicWidth(), 
  		  marker.getIntrinsicHeight());
      overlayItem.setMarker(boundCenterBottom(marker));
      
      // Stored so the next tap can reset this item's marker to map_other_stop.
      vmapActivity.currentSelectedOverlayItem = overlayItem;
		}
		else if(this.mapActivity instanceof FindStopMap){
		  FindStopMap fsmapActivity = ((FindStopMap)mapActivity);
      Drawable marker = this.mapActivity.getResources().getDrawable(R.drawable.map_other_stop);
      marker.setBounds(0, 0, 
          marker.getIntrinsicWidth(), 
          marker.getIntrinsicHeight());
      if(fsmapActivity.currentSelectedOverlayItem != null){
        fsmapActivity.currentSelectedOverlayItem.setMarker(boundCenterBottom(marker));
      }

		  //the overlay item tapped
      OverlayItem overlayItem = m_overlays.get(index);
      fsmapActivity.fetchPrediction(overlayItem.getTitle(), overlayItem.getSnippet(), balloonView);
      // scroll the map so the marker appears in the center
      fsmapActivity.mapView.getController().animateTo(overlayItem.getPoint());
      
      marker = fsmapActivity.getResources().getDrawable(R.drawable.map_stop);
      marker.setBounds(0, 0, 
        marker.getIntrinsicWidth(), 
        marker.getIntrinsicHeight());
      overlayItem.setMarker(boundCenterBottom(marker));
      
      fsmapActivity.currentSelectedOverlayItem = overlayItem;

      // The street view control is shown only on Honeycomb or later.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        fsmapActivity.ui_streetView.setVisibility(View.VISIBLE);
      }
      // The bus mode control is shown and enabled only when the API does not report Bart.
      if(!TrackerAPI.getInstance().isBart()){
        fsmapActivity.ui_busMode.setVisibility(View.VISIBLE);
        fsmapActivity.ui_busMode.setClickable(true);
        fsmapActivity.ui_busMode.setEnabled(true);
      }
		}

		// Returning true consumes the tap, so overlays below this one do not receive it.
		return true;
	}
	
	private void setBalloonTouchListener(final int thisIndex) {	
		try {
			// getDeclaredMethod searches only the runtime class's own methods.
			// BalloonItemizedOverlay itself declares onBalloonTap, so the listener is registered
			// here too. It is skipped only for a subclass that does not redeclare the method.
			this.getClass().getDeclaredMethod("onBalloonTap", int.class);
			
			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {					
					// The pressed look is applied to the background of balloon_main_layout, found
					// through the touched view's parent; invalidateSelf runs only when setState
					// reports that the state changed.
					View l =  ((View)v.getParent()).findViewById(R.id.balloon_main_layout);
					Drawable d = l.getBackground();
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] states = {android.R.attr.state_pressed};
                        if(d.setState(states)) {d.invalidateSelf();}
                        
                        // Returning true on ACTION_DOWN is needed for the listener to receive the
                        // matching ACTION_UP, which is where the tap is reported.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        int newStates[] = {};
                        if(d.setState(newStates)) {d.invalidateSelf();}
                        
                        //call overriden method
                        onBalloonTap(thisIndex);
                        
                        return true;
                    } else
                        return false;  
				}
			});
		}
		catch(SecurityException e) {
			// On a SecurityException the event is only logged and no listener is attached, so
			// balloon taps are ignored.
			TrackerUtil.debug("setBalloonTouchListener reflection SecurityException");
		}
		catch(NoSuchMethodException e) {
			// method not overridden - do nothing
		}
	}
	
	/**
	 * If a class extends BalloonItemizedOverlay and implements onBalloonTap method,
	 * this method will be called when a user touches the balloon for this overlay.
	 * Override this to handle the event in your class.
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}
	
	/**
	 * populate runs after every add so that ItemizedOverlay re-reads size and createItem; indices
	 * passed to onTap are positions in m_overlays.
	 */
	public void addOverlay(OverlayItem overlay) {
	    m_overlays.add(overlay);
	    this.populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
	  return m_overlays.get(i);
	}

	@Override
	public int size() {
	  return m_overlays.size();
	}
} // END CLASS BalloonItemizedOverlay
