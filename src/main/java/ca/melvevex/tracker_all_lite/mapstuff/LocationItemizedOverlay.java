/*
 * Keeps location markers for a VehicleMap or FindStopMap and, when one is tapped, marks it as the
 * selected stop, asks the activity for a prediction using the item's title and snippet, and
 * centres the map on it. It follows the same steps as the balloon overlay but shows no balloon, so
 * null is passed in place of the view. Items titled "here" stop the tap early. mPopulate lets
 * outside code refresh the overlay.
 */
package ca.melvevex.tracker_all_lite.mapstuff;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import ca.melvevex.tracker_all_lite.FindStopMap;
import ca.melvevex.tracker_all_lite.R;
import ca.melvevex.tracker_all_lite.VehicleMap;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class LocationItemizedOverlay extends ItemizedOverlay<OverlayItem> {
  private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
  private Activity map;

  public LocationItemizedOverlay(Drawable defaultMarker, Activity context) {
    // boundCenterBottom makes the default marker's bottom centre sit on each item's point.
    super(boundCenterBottom(defaultMarker));
    map = context;
  }
  
  protected OverlayItem createItem(int i) {
    return mOverlays.get(i);
  }

  public int size() {
    return mOverlays.size();
  }
  
  public void addOverlay(OverlayItem overlay) {
      mOverlays.add(overlay);
      this.populate();
  }

  protected boolean onTap(int index) {
    if(map instanceof VehicleMap){
      VehicleMap vmap = ((VehicleMap)map);
      Drawable marker = map.getResources().getDrawable(R.drawable.map_other_stop);
      marker.setBounds(0, 0, 
          marker.getIntrinsicWidth(), 
          marker.getIntrinsicHeight());
      // VehicleMap must already have a selected item here, because it is used without a null
      // check.
      vmap.currentSelectedOverlayItem.setMarker(boundCenterBottom(marker));

      // The "here" check comes after the old selection's marker has been reset, so tapping "here"
      // leaves that item showing map_other_stop while it stays recorded as
      // currentSelectedOverlayItem.
      OverlayItem o_item = mOverlays.get(index);

      //need this so user can click close location marker (current location) without crashing
      if(o_item.getTitle().equals("here")){ return true; }

      // null stands in for the balloon view, since this overlay shows none.
      vmap.fetchPrediction(o_item.getTitle(), o_item.getSnippet(), null);
  
      // scroll the map so the marker appears in the center
      vmap.mapView.getController().animateTo(o_item.getPoint());
  
      marker = map.getResources().getDrawable(R.drawable.map_stop);
      marker.setBounds(0, 0, 
        marker.getIntrinsicWidth(), 
        marker.getIntrinsicHeight());
      o_item.setMarker(boundCenterBottom(marker));
  
      // Remembered so the next tap can reset this item's marker.
      vmap.currentSelectedOverlayItem = o_item;
    }
    else if(map instanceof FindStopMap){
      FindStopMap fsmap = ((FindStopMap)map);
      Drawable marker = map.getResources().getDrawable(R.drawable.map_other_stop);
      marker.setBounds(0, 0, 
          marker.getIntrinsicWidth(), 
          marker.getIntrinsicHeight());
      if(fsmap.currentSelectedOverlayItem != null){
        fsmap.currentSelectedOverlayItem.setMarker(boundCenterBottom(marker));
      }
      OverlayItem o_item = mOverlays.get(index);
      
      //need this so user can click closest location marker (current location) without crashing
      if(o_item.getTitle().equals("here")){ return true; }
      
      fsmap.fetchPrediction(o_item.getTitle(), o_item.getSnippet(), null);
      
      // scroll the map so the marker appears in the center
      fsmap.mapView.getController().animateTo(o_item.getPoint());

      marker = map.getResources().getDrawable(R.drawable.map_stop);
      marker.setBounds(0, 0, 
        marker.getIntrinsicWidth(), 
        marker.getIntrinsicHeight());
      o_item.setMarker(boundCenterBottom(marker));
      
      fsmap.currentSelectedOverlayItem = o_item;

      // The street view control is shown only on Honeycomb or later, and bus mode only when the
      // API does not report Bart.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        fsmap.ui_streetView.setVisibility(View.VISIBLE);
      }
      if(!TrackerAPI.getInstance().isBart()){
        fsmap.ui_busMode.setVisibility(View.VISIBLE);
        fsmap.ui_busMode.setClickable(true);
        fsmap.ui_busMode.setEnabled(true);
      }
    }
    return true;
  }

  /**
   * populate is protected, so this public wrapper lets code outside the class refresh the overlay
   * after its items change.
   */
  public void mPopulate() {
    populate();
  }

}
