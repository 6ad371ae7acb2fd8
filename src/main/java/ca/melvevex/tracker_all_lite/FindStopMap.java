/*
 * Shows a map of transit stops near the device's location for the agency and route passed in the
 * intent extras. It can also show live vehicle positions and arrival predictions. onCreate reads
 * the preferences, checks the network and wires the map buttons, then fetchNearbyStops registers
 * for location updates and runs DownloadNearbyStops. That task loads the stops off the UI thread,
 * draws them as a tappable balloon overlay, and centres and zooms the map on a bounding box. The
 * box is held in the min/max fields, reset by initLocations and grown by each stop, vehicle and
 * location pass. displayVehicles drives a Handler timer whose DownloadVehicleLocations pass
 * redraws the vehicle overlays and re-arms the timer. DownloadPredictions fills one balloon with
 * arrival times.
 */
package ca.melvevex.tracker_all_lite;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import ca.melvevex.tracker_all_lite.mapstuff.BalloonItemizedOverlay;
import ca.melvevex.tracker_all_lite.mapstuff.BalloonOverlayView;
import ca.melvevex.tracker_all_lite.mapstuff.LocationItemizedOverlay;
import ca.melvevex.tracker_all_lite.mapstuff.MapVehicleOverlay;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.settings.Settings;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FindStopMap extends MapActivity
{ 	
	private static final boolean USEMYLOCATION = true;
	
	private LocationManager locationManager;
	private Location currentLocation;
	private LocationItemizedOverlay overlayHere;
	private LocationListener locationListener;
	private LocationItemizedOverlay currentStopOverlay;
	
	/**
	 * Each stop is a string array where index 3 and 4 are latitude and longitude in degrees, 5 is
	 * the item title and 1 the snippet. It is fetched once, and later downloads reuse it while it
	 * is non-null.
	 */
	private List<String[]> stopList;
	/**
	 * Each vehicle is a string array where index 2 and 3 are latitude and longitude in degrees,
	 * and 4 is an integer handed to MapVehicleOverlay together with the heading arrow bitmap.
	 */
	private List<String[]> vehicleLocations; 
	
	/**
	 * Both come from the intent extras; index 0 is passed to the API calls, and index 1 is only
	 * copied into the stop data sent to ArrivalInfoRS.
	 */
	private String[] agency;
	private String[] route;
	
	private ProgressDialog loadingDialog;
	
	/**
	 * Bounding box in microdegrees (degrees times 1E6) of everything that the map should fit;
	 * initLocations resets it so that the first point sets both bounds.
	 */
	private int minLatitude;
	private int maxLatitude;
	private int minLongitude;
	private int maxLongitude;
	
	private int stopLatitude;
	private int stopLongitude;
	
	/**
	 * onResume restarts the vehicle timer only while this is true; an empty vehicle result clears
	 * it.
	 */
	private boolean isBusShowing;
	/**
	 * Only the first vehicle pass recentres and zooms the map, so later refreshes keep the user's
	 * own pan and zoom.
	 */
	private boolean isFirstShown;
	
	private List<Overlay> mapOverlays;
	
    public MapView mapView;
    public ImageButton ui_viewMode;
    public ImageButton ui_busMode;
    public ImageButton ui_streetView;
    
    /**
     * The refresh timer; displayVehicles replaces it, and onDestroy sets it to null so that a late
     * download cannot re-arm it.
     */
    private Handler mHandler;
    
    /**
     * Read by the street view button, which builds its URI from this item's point.
     */
    public OverlayItem currentSelectedOverlayItem;
    
    GeoPoint currentStopPosition;
    
    /* Preferences */
    private int pref_refreshRate;
    private int pref_numOfPredictions;
    private int pref_timeDisplayFormat;
    private double pref_searchRadius;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findstop_map);
				
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
        // With false, defaults are only written if they were never applied before, so the keys
        // that getPreferences reads are normally present.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        getPreferences();
        
        // Without a connection, only a toast is shown, and no buttons, map setup or download
        // happen.
        if (isNetworkAvailable(true)) {
        	
			isBusShowing = false;
			isFirstShown = true;
					        
	        ui_viewMode = (ImageButton) findViewById(R.id.mapview_viewmode);
	        ui_busMode = (ImageButton) findViewById(R.id.mapview_busmode);
	        ui_streetView = (ImageButton) findViewById(R.id.mapview_streetview);
	        overlayHere = null;
	        	
	        Bundle extras = getIntent().getExtras();
			agency = extras.getStringArray("AGENCY");
			route = extras.getStringArray("ROUTE");
			
			//hide all bus until full version is used.
			ui_busMode.setVisibility(View.GONE);
			ui_streetView.setVisibility(View.GONE);
			
	        mapView = (MapView) findViewById(R.id.vehicle_map);
			mapView.setBuiltInZoomControls(true);
			mapView.setSatellite(false);					
			mapOverlays = mapView.getOverlays();
	
			// Toggles satellite mode; the button background then shows the mode that the next tap
			// switches to.
			ui_viewMode.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {				
					if (mapView.isSatellite()){
						mapView.setSatellite(false);
						ui_viewMode.setBackgroundResource(R.drawable.map_satellite);
					} else {
						mapView.setSatellite(true);
						ui_viewMode.setBackgroundResource(R.drawable.map_map);	
					}
				}			
			});
			ui_busMode.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					TrackerUtil.toast(FindStopMap.this, "Viewing all buses is not available in Lite version.");
				}			
			});
			ui_streetView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					GeoPoint p = currentSelectedOverlayItem.getPoint();
					// Microdegrees are turned back into degrees, e.g. 37774900 becomes 37.7749.
					double lat = p.getLatitudeE6() / 1e6;
					double lng = p.getLongitudeE6() / 1e6;

					String uriString = "google.streetview:cbll=" + lat + "," + lng + "&cbp=1,99.56,,1,-5.27&mz=21";

					TrackerUtil.debug("StreetView: " + uriString);
					Intent streetView = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(uriString));
					startActivity(streetView);				
				}
			});
			fetchNearbyStops();
        }
	}    	
	
    private void fetchNearbyStops() {
    	
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Passing true limits the choice to enabled providers, so null means none is enabled and
		// the network provider is used instead.
		String bestProvider = locationManager.getBestProvider(new Criteria(),true);
		
		if (bestProvider == null) {
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		// May be null when the provider has no fix yet; it is set before the download starts
		// because doInBackground uses it as the search centre.
		currentLocation = locationManager.getLastKnownLocation(bestProvider);
		locationListener = new MyLocationListener();
		// Updates come at most every 10000 ms and only after 100 m of movement; each one moves the
		// location marker but does not re-fetch stops.
		locationManager.requestLocationUpdates(bestProvider, 10000, 100.0f, locationListener);
						
		new DownloadNearbyStops().execute();
    }
    
    /**
     * Fills a stop's balloon; for BART only the title and id are shown, otherwise a route-prefixed
     * title is set and DownloadPredictions writes the times into the same view.
     */
    public void fetchPrediction(String stopId, String stopTitle, BalloonOverlayView bvo) {
		if(TrackerAPI.getInstance().isBart()) {
			bvo.setStopData(stopTitle + " (# " + stopId + ")");
			bvo.setPredData("Predictions unavailable.");
		} else {
			bvo.setStopData(route[0] + " @ " + stopTitle + " (# " + stopId + ")");		
			new DownloadPredictions(stopId, bvo).execute();
		}						
    }
	
	private void initLocations() {
		// Extreme sentinels so that the first Math.max or Math.min call with a real point replaces
		// them.
		maxLongitude = Integer.MIN_VALUE;
		maxLatitude = Integer.MIN_VALUE;
		minLongitude = Integer.MAX_VALUE;
		minLatitude = Integer.MAX_VALUE;
	}
	
    /* get preferences from settings */
    private void getPreferences() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	String mapRefreshRate = settings.getString("mapRefreshRate", null);
    	String numOfPredictions = settings.getString("numOfPredictions", null);
    	String timeDisplayFormat = settings.getString("timeDisplayFormat", null);
    	String searchRadius = settings.getString("stopSearchRange", null);
    	
    	// Seconds become milliseconds, e.g. "30" gives 30000. A setting of 0 becomes
    	// Integer.MAX_VALUE, which a count in steps of 1000 never equals, so the timer keeps
    	// ticking without refreshing.
    	pref_refreshRate = Integer.parseInt(mapRefreshRate) * 1000;
    	if(pref_refreshRate == 0) {
    		pref_refreshRate = Integer.MAX_VALUE;
    	}
    	pref_numOfPredictions = Integer.parseInt(numOfPredictions);
    	pref_timeDisplayFormat = Integer.parseInt(timeDisplayFormat);
    	pref_searchRadius = Double.parseDouble(searchRadius);
    	
    	return;
    }
    
	private void removeVehicles() {
		// Stepping i back after a removal keeps the index on the element that shifted into the
		// freed slot. For example, in [stops, v1, v2] removing v1 at 1 sets i to 0, and the loop
		// then checks v2 at 1.
		for (int i = 0; i < mapOverlays.size(); i++) {
			Overlay overlay = mapOverlays.get(i);
			if ( (overlay instanceof MapVehicleOverlay) ) {
				mapOverlays.remove(i--);
			}
		}
	}		
	
	private void stopTimer() {
		if (mHandler != null) {
			// Any value other than 0 or 1 reaches the handler's stop branch.
			mHandler.sendEmptyMessage(2);
		}
	}
	
	public void displayVehicles () {

		stopTimer();
		// Timer protocol: message 0 starts a download and resets the count, message 1 is a
		// one-second tick, and any other message stops the ticks. The download's onPostExecute
		// sends 1, so counting starts only after each download ends.
		mHandler = new Handler() {
			int value = 0;

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					TrackerUtil.debug("msg.what=0, Retrieving predictions.");
					new DownloadVehicleLocations().execute();
					value = 0;
				} else if (msg.what == 1) {

					// With 30000 the ticks raise value from 0 to 30000 one second apart, and the
					// tick that finds them equal sends 0, about 30 s after the previous download
					// finished.
					if (value != pref_refreshRate) {
						value += 1000;
						TrackerUtil.debug("msg.what=1, " + (value / 1000) + "s elapsed.");
						TrackerUtil.debug("mHandler called from handler at timeelapse - msg 1");
						sendEmptyMessageDelayed(1, 1000);
					} else {
						TrackerUtil.debug("msg.what=1, value=" + (value / 1000) + "=" +	pref_refreshRate);
						TrackerUtil.debug("mHandler called from handler at match- msg 0");
						sendEmptyMessage(0);
					}
				} else {
					// Only pending ticks are dropped; a download already running still sends 1
					// when it finishes if mHandler is not null.
					removeMessages(1);
					TrackerUtil.debug("Timer Stopped");
				}
			}
		};

		TrackerUtil.debug("mHandler called from displaySchedule() - msg 1");
		// The first message downloads at once instead of waiting a full refresh period.
		mHandler.sendEmptyMessage(0);				
	}		

	/* check if network available */
	private boolean isNetworkAvailable(boolean showToast) {
	    
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	   
		// True only when there is an active network that reports itself connected.
		if(networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			if(showToast) {
				TrackerUtil.toast(FindStopMap.this, getResources().getString(R.string.nonetwork));					
			}
			return false;
		}
	}	
	
	/**
	 * Keeps only the location marker current; the stop list and the bounding box are not touched
	 * here.
	 */
	private class MyLocationListener implements LocationListener {
		
	
		public void onLocationChanged(Location location) 
		{
			updateOverlay(location);
		}

		public void onProviderDisabled(String provider) 
		{
			TrackerUtil.debug("GPS disabled : " + provider);
		}

		public void onProviderEnabled(String provider) 
		{
			TrackerUtil.debug("GPS Enabled : " + provider);
		}

		public void onStatusChanged(String provider, int status,Bundle extras) 
		{
			TrackerUtil.debug("onStatusChanged : " + provider + " & status = " + status);
		}
	}	
	
	/**
	 * MapActivity requires this; false reports that no route is being displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // onPause stopped the timer, so it is rebuilt here, and it starts with an immediate
        // download.
        if(isBusShowing) {
        	 displayVehicles();
        }
	}  
	
    @Override
    public void onPause() {
    	super.onPause();
       	stopTimer();
       	// The loading dialog is closed if the activity pauses while stops are still downloading.
       	if(loadingDialog != null && loadingDialog.isShowing()) {
       		loadingDialog.dismiss();
       	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
       	stopTimer();
    }    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mHandler = null;
    	if (locationListener != null) {
    		// Stops the location updates that fetchNearbyStops or displayMyLocation registered.
    		locationManager.removeUpdates(locationListener);
    	}
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}    
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity and closes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		case R.id.actionbar_settings:
			intent = new Intent(this, Settings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled;
    }  
	
	/**
	 * Draws the location marker and adds the current fix to the bounding box, also re-registering
	 * the location listener.
	 */
	private void displayMyLocation(){		

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		String bestProvider = locationManager.getBestProvider(new Criteria(), true);
		// The same fallback as in fetchNearbyStops when no provider is enabled.
		if (bestProvider == null) {
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		currentLocation = locationManager.getLastKnownLocation(bestProvider);
		// The listener registered before is replaced, not kept beside the new one.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new MyLocationListener();
		locationManager.requestLocationUpdates(bestProvider, 10000, 100.0f, locationListener);
		// With no fix the marker waits for the listener's first location.
		if (currentLocation == null) {
			return;
		}
		
		GeoPoint curLoc = new GeoPoint((int)(currentLocation.getLatitude() * 1E6),
    			(int)(currentLocation.getLongitude() * 1E6));
		
		// The fix is added to the box before the caller computes the map centre and span.
		maxLatitude = Math.max(curLoc.getLatitudeE6(), maxLatitude);
		minLatitude = Math.min(curLoc.getLatitudeE6(), minLatitude);
		maxLongitude = Math.max(curLoc.getLongitudeE6(), maxLongitude);
		minLongitude = Math.min(curLoc.getLongitudeE6(), minLongitude);

		updateOverlay(currentLocation);				
	}
	
	protected void updateOverlay(Location location){
		
		// Null when there is no location; the item is then built with a null point.
		GeoPoint geoPoint = getGeoPoint(location);
		
		Drawable marker = getResources().getDrawable(R.drawable.mylocation_marker);
		
		// Only one location marker is kept on the map, so the old overlay is removed before a new
		// one is added.
		if(overlayHere != null && mapOverlays.contains(overlayHere))
		{
			mapOverlays.remove(overlayHere);
		}
		
		overlayHere = new LocationItemizedOverlay(marker,this);
		overlayHere.mPopulate();

		OverlayItem overlayitem = new OverlayItem(geoPoint, "here", "");				
		overlayHere.addOverlay(overlayitem);
		mapOverlays.add(overlayHere);
		mapView.postInvalidate();
	}	
 	
	private GeoPoint getGeoPoint(Location location) 
	{
			GeoPoint p = null;
			
			if (location != null) 
			{
        		// Degrees are scaled by 1E6 and truncated, e.g. 37.774929 becomes 37774929.
        		p = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			}
			
		    return p;
	}
	
	/* Loads nearby stops off the UI thread so the UI stays responsive */
	private class DownloadNearbyStops extends AsyncTask<Integer, Integer, Integer> 
	{
        @Override
        protected void onPreExecute() 
        {
        	// Indeterminate and not cancelable, so it stays until onPostExecute or onPause closes
        	// it.
        	loadingDialog = ProgressDialog.show(FindStopMap.this, null,
					"loading nearby stops...", true, false);
			setProgressBarIndeterminateVisibility(true);

        	// The box is reset on the UI thread before the download, so that only this result
        	// defines the initial view.
        	initLocations();
        }
        @Override
        protected Integer doInBackground(Integer... arg) 
        {
    		// Only the first run fetches; any later run returns at once and onPostExecute redraws
    		// the same list.
    		if (stopList == null) {	
    			
    			/* determine the TrackerAPI to use based on selected agency */
    			TrackerAPI.getInstance().setAgency(agency[0]);  			
    			TrackerUtil.debug("agency: " + agency[0]);
    		
    			try {  				
    				// Load the local BART XML document  			
    				InputStream bartStations = getResources().getAssets().open("bartstn.xml");
    				
	        		// Both branches search around currentLocation within pref_searchRadius; the
	        		// asset stream is opened either way but only BART reads it.
	        		if(TrackerAPI.getInstance().isBart()) {
	        			stopList = TrackerAPI.getInstance().getNearbyBartStops(bartStations, currentLocation, pref_searchRadius);
	        		} else {
	        			stopList = TrackerAPI.getInstance().getNearbyStops(route[0], currentLocation, pref_searchRadius);
	        		}
	        		bartStations.close();

    			} catch (IOException e) {
    				// No stops, so onPostExecute tells the user instead of failing on a null list.
    				stopList = new ArrayList<String[]>();
    			}  			
    			
    			TrackerUtil.debug("stopList.size(): " + stopList.size());
    			
    		}							
            return null;
        }
        

        @Override
        protected void onPostExecute(Integer result) 
        {
        	setProgressBarIndeterminateVisibility(false);
    		if(loadingDialog != null || loadingDialog.isShowing()) {
    			loadingDialog.dismiss();
    		} 	
    		
    		// An empty list, including one left by an IOException, shows the "no stops" toast
    		// instead of drawing.
    		if(stopList.size() != 0) {
    	   			
    			TrackerUtil.toast(FindStopMap.this, "Tap on a bus stop to see predictions.");
			
	        	List<GeoPoint> busStopGeopoints = new ArrayList<GeoPoint>();
	        	
				Drawable stopdrawable = getResources().getDrawable(R.drawable.map_other_stop);
				BalloonizedMarker disStopOverlay = new BalloonizedMarker(stopdrawable);
	        	disStopOverlay.mPopulate();
				
				for (String[] stop : stopList) {
									
					// Degrees from the stop array become microdegrees for GeoPoint.
					GeoPoint stopgeopoint = new GeoPoint((int) (Double.parseDouble(stop[3])*1E6), (int) (Double.parseDouble(stop[4])*1E6));
					busStopGeopoints.add(stopgeopoint);
					
					// Title and snippet are stored here so that onBalloonTap can read them back
					// into the stop data.
					OverlayItem overlayStopItem = new OverlayItem(stopgeopoint, stop[5], stop[1]);
					disStopOverlay.addOverlay(overlayStopItem);
					
					maxLatitude = Math.max(maxLatitude, stopgeopoint.getLatitudeE6());
					minLatitude = Math.min(minLatitude, stopgeopoint.getLatitudeE6());
					maxLongitude = Math.max(maxLongitude, stopgeopoint.getLongitudeE6());
					minLongitude = Math.min(minLongitude, stopgeopoint.getLongitudeE6());
				}
				
				mapOverlays.add(disStopOverlay);
				
				//update overlays to accomdate for my location.

				GeoPoint curLoc = new GeoPoint((int)(currentLocation.getLatitude() * 1E6),
		    			(int)(currentLocation.getLongitude() * 1E6));
				
				// The user's position joins the box so that both the user and the stops are in
				// view.
				maxLatitude = Math.max(curLoc.getLatitudeE6(), maxLatitude);
				minLatitude = Math.min(curLoc.getLatitudeE6(), minLatitude);
				maxLongitude = Math.max(curLoc.getLongitudeE6(), maxLongitude);
				minLongitude = Math.min(curLoc.getLongitudeE6(), minLongitude);				
			
				// The marker is drawn only if none is on the map yet; a marker from the location
				// listener is kept as it is.
				if(mapOverlays.contains(overlayHere) != true) {	
					displayMyLocation();
				}	    		
				
				//determine initial map zoom properties
				MapController mapController = mapView.getController();
				// The centre is the midpoint of the box, e.g. latitudes 37770000 and 37790000 give
				// 37780000.
				mapController.animateTo(new GeoPoint((maxLatitude + minLatitude)/2,
						(maxLongitude + minLongitude)/2 ));
				
				// A margin of 1000 microdegrees is added to each span, so that a span of 20000
				// becomes 21000 and a single point still gets a non-zero span.
				mapController.zoomToSpan(maxLatitude - minLatitude +1000, maxLongitude - minLongitude +1000);
				mapView.postInvalidate();    		
    		} else { 
    			// The radius is treated as kilometres and rounded to miles, e.g. 2.0 gives 1.24
    			// and shows 1.
    			TrackerUtil.toast(FindStopMap.this, "No nearby bus stops detectable within " + Math.round(pref_searchRadius*0.621371) + " mile(s).");
    		}     	
       	}
    }    
    
	/**
	 * Overlay for the stop markers; tapping a balloon opens ArrivalInfoRS for that stop.
	 */
	private class BalloonizedMarker 
	extends BalloonItemizedOverlay<OverlayItem> {

		private Context context;
		
		public BalloonizedMarker(Drawable marker) {
			super(marker, FindStopMap.this);
			// Anchors each marker image by its bottom centre on the stop's point.
			boundCenterBottom(marker);
			context = FindStopMap.this;
		}

		@Override
		protected boolean onBalloonTap(int index) {
			
			String[] stopdata;
			
			if(TrackerAPI.getInstance().isBart()) {
				
				// The 11 fields are in a fixed order: 6 and 7 are the title and snippet, 8 and 9
				// are latitude and longitude in degrees, and 10 is the label. BART leaves the two
				// route fields empty.
				String[] stopdataBart = {"sr", "alias", agency[0], agency[1], "", "", 
										createItem(index).getTitle(),
										createItem(index).getSnippet(),
										(createItem(index).getPoint().getLatitudeE6()/1E6) + "",
										(createItem(index).getPoint().getLongitudeE6()/1E6) + "",
										createItem(index).getSnippet()};
				stopdata = stopdataBart;
				
			} else {		
				String[] stopdataNonBart = {"sr", "alias", agency[0], agency[1], route[0], route[1], 
										createItem(index).getTitle(),
										createItem(index).getSnippet(),
										(createItem(index).getPoint().getLatitudeE6()/1E6) + "",
										(createItem(index).getPoint().getLongitudeE6()/1E6) + "",
										route[0] + " @ " + createItem(index).getSnippet()};
				stopdata = stopdataNonBart;
			}
			
			
			Bundle extras = new Bundle();
			extras.putString("BUNDLETYPE", "MAP");
			extras.putStringArray("STOPDATA", stopdata);
			
			Intent arrivalInfoRS = new Intent(FindStopMap.this, ArrivalInfoRS.class);			
			arrivalInfoRS.putExtras(extras);
			startActivity(arrivalInfoRS);
			return true;
		}
		
		/**
		 * Makes the protected populate() callable from the enclosing activity.
		 */
		public void mPopulate() {
			populate();
		}
	}	   
    
	
	/* Loads vehicle locations off the UI thread so the UI stays responsive */
	private class DownloadVehicleLocations extends AsyncTask<Integer, Integer, Integer> 
	{
        @Override
        protected void onPreExecute() 
        {
        	setProgressBarIndeterminateVisibility(true);
        	//disable button when in progress
        	ui_busMode.setClickable(false);
        	ui_busMode.setEnabled(false);
        	
        }
        @Override
        protected Integer doInBackground(Integer... arg) 
        {
        	// The list for route[0] replaces the previous one; onPostExecute reads it on the UI
        	// thread.
        	vehicleLocations = TrackerAPI.getInstance().getVehicles(null, null, route[0]);
           	return null;
        }
        

        @Override
        protected void onPostExecute(Integer result) 
        {
			if(mHandler != null) {
				 // The timer is re-armed before drawing, so the next refresh is counted from the
				 // end of this download.
				 mHandler.sendEmptyMessage(1);
			}
			
			setProgressBarIndeterminateVisibility(false);
        	
    		if(loadingDialog != null && loadingDialog.isShowing()) {
    			loadingDialog.dismiss();
    		}    	
    		    	
        	//Display icons for vehicle locations
    		removeVehicles();
    		    		
    		if(vehicleLocations.size() != 0) {
	        	
				// The heading arrow is decoded once per refresh and shared, while the bus image is
				// decoded per vehicle.
				Bitmap headImage = BitmapFactory.decodeResource(getResources(), R.drawable.heading_arrow);
				
	    		for (int i=0; i< vehicleLocations.size(); i++) {
	    			
	    			String[] vehicle = vehicleLocations.get(i);
	    			GeoPoint busPosition = new GeoPoint((int) (Double.parseDouble(vehicle[2])*1E6), (int) (Double.parseDouble(vehicle[3])*1E6));
					
					Bitmap mOverlayBusImage = BitmapFactory.decodeResource(getResources(), R.drawable.map_other_bus);
					
					MapVehicleOverlay mapOverlay = new MapVehicleOverlay(busPosition, Integer.parseInt(vehicle[4]), 
							mOverlayBusImage, headImage);
	    			mapOverlays.add(mapOverlay);
	    			
	    			maxLatitude = Math.max(maxLatitude, busPosition.getLatitudeE6());
	    			minLatitude = Math.min(minLatitude, busPosition.getLatitudeE6());
	    			maxLongitude = Math.max(maxLongitude, busPosition.getLongitudeE6());
	    			minLongitude = Math.min(minLongitude, busPosition.getLongitudeE6());
	    		}
				
				//update overlays to accomdate for my location.
	
				if(mapOverlays.contains(overlayHere) != true) {	
					displayMyLocation();
				}	
				
	    		// The location is added after the vehicles, so that the first zoom covers both the
	    		// user and all vehicles.
	    		GeoPoint curLoc = new GeoPoint((int)(currentLocation.getLatitude() * 1E6),
					    			(int)(currentLocation.getLongitude() * 1E6));
				
				maxLatitude = Math.max(curLoc.getLatitudeE6(), maxLatitude);
				minLatitude = Math.min(curLoc.getLatitudeE6(), minLatitude);
				maxLongitude = Math.max(curLoc.getLongitudeE6(), maxLongitude);
				minLongitude = Math.min(curLoc.getLongitudeE6(), minLongitude);
				
				//determine initial map zoom properties for the first time...
				if(isFirstShown) {
					isFirstShown = false;
					MapController mapController = mapView.getController();
					mapController.animateTo(new GeoPoint((maxLatitude + minLatitude)/2,
							(maxLongitude + minLongitude)/2 ));
					mapController.zoomToSpan(maxLatitude - minLatitude +1000, maxLongitude - minLongitude +1000);
				}
			
				//enable button when complete
	        	ui_busMode.setClickable(true);
	        	ui_busMode.setEnabled(true);
    		} else { 
    			TrackerUtil.toast(FindStopMap.this,"Vehicle locations are not available at the moment.");
    			// An empty result stops the timer, so no refresh happens until displayVehicles
    			// runs again.
    			isBusShowing = false;
    			ui_busMode.setBackgroundResource(R.drawable.map_multi);
    			stopTimer();
    		 	//enable button when complete
	        	ui_busMode.setClickable(true);
	        	ui_busMode.setEnabled(true);
    		}   		
    	}
    }  
 
	/* Downloading predictions */
	private class DownloadPredictions extends AsyncTask<Integer, Integer, Integer> {
		
		private String stopId;
		private BalloonOverlayView balloonView;
		// Each balloon's own result, so that two downloads cannot swap them.
		private List<String[]> fetchedPredictions;
		
        DownloadPredictions(String stpid, BalloonOverlayView bv) {
                stopId = stpid;
                balloonView = bv;
        }
        
        @Override
        protected void onPreExecute() 
        {
        	// Placeholder text shown until onPostExecute replaces it with the times or a notice.
        	balloonView.setPredData("Fetching predictions...");
        }
        
        @Override
        protected Integer doInBackground(Integer... arg) 
        {
           	// Each task keeps its own stop id and list, so the result goes back to the balloon
           	// that asked for it.
           	fetchedPredictions = TrackerAPI.getInstance().getPredictions(route[0], null, stopId, 100, false);
          	return null;
        }
        
        @Override
        protected void onPostExecute(Integer result) 
        {
        	String temp;
        	if(fetchedPredictions.size() != 0) {        		
        		
        		StringBuffer allETA = new StringBuffer();
        		
        		 for (int i = 0; i < fetchedPredictions.size(); i++) {
        			 // Field 10 of each prediction is joined with commas, e.g. "3" and "12" give
        			 // "ETA: 3, 12 MIN".
        			 allETA.append(fetchedPredictions.get(i)[10]);
        			 if (i < fetchedPredictions.size() - 1) {
        				 allETA.append(", ");
        			 }
        		 }
        		 temp = "ETA: " + allETA.toString() + " MIN";
         	} else {
         		temp = "Predictions unavailable.";
         	}
        	 balloonView.setPredData(temp);
         }
	}
}
