/*
 * Shows a map centred on one stop of a transit route, with live vehicle markers, the device's own
 * location and, on request, the route path and its other stops. onCreate reads the stop and
 * prediction arrays from the launching Intent and wires the map buttons. onResume starts a Handler
 * countdown that runs DownloadVehicleLocations, whose onPostExecute restarts the countdown,
 * redraws the vehicles and, on the first load after a resume, fits the view to a shared
 * latitude/longitude bounding box. Tapping a stop balloon opens ArrivalInfoRS, and
 * DownloadPredictions fills a balloon with arrival times.
 */
package ca.melvevex.tracker_all_lite;

import android.app.ActionBar;
import android.app.ProgressDialog;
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
import ca.melvevex.tracker_all_lite.mapstuff.PathOverlay;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.settings.Settings;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays vehicle locations for the route. The user is able to view
 * a single vehicle or standardized browsing mode (limited version)
 * 
 * @category app
 * 
 */
public class VehicleMap extends MapActivity {
	private static final boolean USEMYLOCATION = true;

	/**
	 * Set from the PATHAVAILABLE extra; when false the stop-mode button is hidden, so the path and
	 * other stops can never be shown.
	 */
	private boolean pathAvailable;

	/**
	 * Latitude at index 0 and longitude at index 1, as decimal-degree strings that onCreate
	 * parses.
	 */
	private String[] stopLoc;
	private String[] prediction;
	private String[] agency;
	/**
	 * Rows for every stop on the route, downloaded once by DownloadStops and reused on later
	 * toggles of the stop-mode button.
	 */
	private List<String[]> stopList;
	/**
	 * Replaced on each DownloadVehicleLocations run; each row is read as id, report age in
	 * seconds, latitude, longitude, heading and a predictable flag at index 6.
	 */
	private List<String[]> vehicleLocations;

	private Handler mHandler;
	/**
	 * Refresh period in milliseconds, counted down in one-second steps by the handler that
	 * displayVehicles builds.
	 */
	private int pref_refreshRate;

	private ProgressDialog loadingDialog;

	public MapView mapView;
	private List<Overlay> mapOverlays;
	private PathOverlay pathOverlay;
	public OverlayItem currentSelectedOverlayItem;
	/**
	 * Position of the selected stop, built once from stopLatitude and stopLongitude on the first
	 * vehicle download.
	 */
	GeoPoint currentStopPosition;
	/**
	 * Overlay holding only the selected stop; removePath keeps it while removing the other stop
	 * markers.
	 */
	private BalloonizedMarker currentStopOverlay;
	/**
	 * The current "here" marker overlay; updateOverlay replaces it on each new fix so the map
	 * holds one at most.
	 */
	private LocationItemizedOverlay overlayHere;

	private boolean isSingleBus;
	/**
	 * True while only the selected stop is shown; false while the route path and other stops are
	 * on the map.
	 */
	private boolean isSingleStop;
	/**
	 * Set on each resume so the next vehicle download shows a loading dialog, adds the device
	 * location and fits the view once.
	 */
	private boolean isFirstShown;

	private LocationManager locationManager; // from system
	private Location currentLocation;
	private LocationListener locationListener; // the listener

	/**
	 * Bounding box in microdegrees (degrees times 1E6), grown by each point placed on the map and
	 * used to centre and zoom the view.
	 */
	private int maxLongitude, minLongitude, maxLatitude, minLatitude,
			stopLatitude, stopLongitude;

	private ImageButton ui_viewMode;
	private ImageButton ui_busMode;
	private ImageButton ui_stopMode;
	private ImageButton ui_streetView;

	/**
	 * Reads the launch extras, where STOPLOCATION, PREDICTION and AGENCY must be present, because
	 * their arrays are indexed without checks here and in the tasks.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// =========================================================================
		// Initialize UI
		setContentView(R.layout.vehicle_map);

		// ActionBar Display Option
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Settings - create preference default value for first time user
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// Must run after setDefaultValues so the mapRefreshRate preference already holds a value
		// to parse.
		getPreferences();

		ui_viewMode = (ImageButton) findViewById(R.id.mapview_viewmode);
		ui_busMode = (ImageButton) findViewById(R.id.mapview_busmode);
		ui_stopMode = (ImageButton) findViewById(R.id.mapview_stopmode);
		ui_streetView = (ImageButton) findViewById(R.id.mapview_streetview);

		// The street-view button is hidden below Honeycomb, so its click handler runs only on
		// newer releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ui_streetView.setVisibility(View.GONE);
		}

		overlayHere = null;

		// =========================================================================
		// Get bundles
		Bundle bundle = getIntent().getExtras();
		isSingleBus = bundle.getBoolean("VIEW");
		// The map starts with only the selected stop; the stop-mode button switches the full path
		// on.
		isSingleStop = true;
		stopLoc = bundle.getStringArray("STOPLOCATION");
		prediction = bundle.getStringArray("PREDICTION");
		pathAvailable = bundle.getBoolean("PATHAVAILABLE");
		agency = bundle.getStringArray("AGENCY");

		if (!pathAvailable) {
			ui_stopMode.setVisibility(View.GONE);
		}

		// Converting to integer microdegrees, 43.6532 becomes 43653200; the box starts as that
		// single point so later min and max calls only widen it.
		stopLatitude = (int) (Double.parseDouble(stopLoc[0]) * 1E6);
		minLatitude = maxLatitude = stopLatitude;
		stopLongitude = (int) (Double.parseDouble(stopLoc[1]) * 1E6);
		minLongitude = maxLongitude = stopLongitude;

		// =========================================================================
		// Initialize MapView
		mapView = (MapView) findViewById(R.id.vehicle_map);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		mapOverlays = mapView.getOverlays();

		// Switches between satellite and street tiles; the button then shows the image of the mode
		// a further tap selects.
		ui_viewMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView.isSatellite()) {
					mapView.setSatellite(false);
					ui_viewMode.setBackgroundResource(R.drawable.map_satellite);
				} else {
					mapView.setSatellite(true);
					ui_viewMode.setBackgroundResource(R.drawable.map_map);
				}
			}
		});

		ui_busMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackerUtil.toast(VehicleMap.this,
						"Viewing all buses is not available in Lite version.");
			}
		});

		// Each tap alternates: the first downloads and draws the path, the next removes it and
		// restores the location marker if missing.
		ui_stopMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSingleStop) {
					isSingleStop = false;
					ui_stopMode
							.setBackgroundResource(R.drawable.map_singlestop);
					displayPath();
				} else {
					isSingleStop = true;
					ui_stopMode.setBackgroundResource(R.drawable.map_stops);
					removePath();
					if (!mapOverlays.contains(overlayHere))
						displayMyLocation();
				}
			}
		});

		ui_streetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the stop item set by the first vehicle download and converts its
				// microdegrees back to decimal degrees for the street-view URI.
				GeoPoint p = currentSelectedOverlayItem.getPoint();
				double lat = p.getLatitudeE6() / 1.0E6;
				double lon = p.getLongitudeE6() / 1.0E6;

				String uriString = "google.streetview:cbll=" + lat + "," + lon
						+ "&cbp=1,99.56,," + "1,-5.27&mz=21";
				TrackerUtil.debug("StreetView: " + uriString);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
				startActivity(i);

			}
		});

	}

	// =========================================================================
	// Load data for balloon overlay data
	public void fetchPrediction(String stopId, String stopListName,
			BalloonOverlayView balloonView) {
		// Shows a header built from prediction[6], the stop name and the id at once, then fetches
		// times in the background so the balloon fills in later.
		balloonView.setStopData(prediction[6] + " @ " + stopListName + " (# "
				+ stopId + ")");
		new DownloadPredictions(stopId, balloonView).execute();
	}

	// =========================================================================
	// Initialize map min max latitude/longitude values
	private void initLocations() {
		// The extreme sentinels make the first Math.max or Math.min call take any real coordinate.
		maxLongitude = Integer.MIN_VALUE;
		maxLatitude = Integer.MIN_VALUE;
		minLongitude = Integer.MAX_VALUE;
		minLatitude = Integer.MAX_VALUE;
	}

	/**
	 * Reads the mapRefreshRate preference in seconds and stores it in milliseconds, so "30"
	 * becomes 30000.
	 */
	private void getPreferences() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String mapRefreshRate = mPref.getString("mapRefreshRate", null);
		pref_refreshRate = Integer.parseInt(mapRefreshRate) * 1000;
		// A rate of 0 becomes Integer.MAX_VALUE, which the countdown never equals because it steps
		// by 1000 and that value is not a multiple of 1000, so no refresh follows the first
		// download.
		if (pref_refreshRate == 0) {
			pref_refreshRate = Integer.MAX_VALUE;
		}
	}

	// =========================================================================
	// Display the entire route path with all stops
	private void displayPath() {
		// Drawing happens in DownloadStops.onPostExecute on the UI thread after the stop list is
		// loaded.
		new DownloadStops().execute();
	}

	private void removePath() {
		// Relies on DownloadStops having inserted the path polyline at index 0, beneath every
		// other overlay.
		mapOverlays.remove(0);

		for (int i = 0; i < mapOverlays.size(); i++) {
			Overlay overlay = mapOverlays.get(i);
			if (overlay instanceof BalloonizedMarker) {
				BalloonizedMarker overlayTemp = (BalloonizedMarker) overlay;
				if (overlayTemp != currentStopOverlay) {
					// Decrementing i after a removal makes the loop check the element that slid
					// into this index.
					mapOverlays.remove(i--);
				}
			}
		}
		mapView.postInvalidate();
	}

	private void removeVehicles() {
		for (int i = 0; i < mapOverlays.size(); i++) {
			Overlay overlay = mapOverlays.get(i);
			if (overlay instanceof MapVehicleOverlay) {
				// Clears all vehicle markers so each download redraws them from scratch instead of
				// stacking stale positions.
				mapOverlays.remove(i--);
			}
		}
	}

	// =========================================================================
	// Handler to track map/bus refresh rate
	private void displayVehicles() {
		// A new handler is built on every resume; its value field counts milliseconds elapsed
		// since the last download.
		mHandler = new Handler() {
			private int value = 0;

			@Override
			public void handleMessage(Message msg) {
				// Message 0 starts a download and resets the count; message 1 is a one-second
				// tick; any other code cancels pending ticks.
				if (msg.what == 0) {
					TrackerUtil
							.debug("msg.what=0, Retrieving predictions.");
					new DownloadVehicleLocations().execute();
					value = 0;
				} else if (msg.what == 1) {
					// With a 15000 ms rate, 15 ticks of one second each raise value to 15000, and
					// the tick after that sends message 0.
					if (value != pref_refreshRate) {
						value += 1000;
						TrackerUtil.debug("msg.what=1, "
								+ value / 1000 + "s elapsed.");
						TrackerUtil
								.debug("mHandler called from handler at timeelapse - msg 1");
						sendEmptyMessageDelayed(1, 1000);
					} else {
						TrackerUtil.debug("msg.what=1, value="
								+ value / 1000 + "="
								+ pref_refreshRate);
						TrackerUtil
								.debug("mHandler called from handler at match- msg 0");
						sendEmptyMessage(0);
					}
				} else {
					// e.g. mHandler.sendEmptyMessage(2)
					removeMessages(1);

					TrackerUtil.debug("Timer Stopped");
				}
			}
		};

		TrackerUtil
				.debug("mHandler called from displaySchedule() - msg 1");
		// The first download runs at once; its onPostExecute sends message 1 to begin the
		// countdown to the next refresh.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Returns whether an active network is connected; when alert is true, a toast tells the user
	 * if not.
	 */
	private boolean isNetworkAvailable(boolean alert) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		}
		if (alert) {
			TrackerUtil.toast(this, getResources()
					.getString(R.string.nonetwork));
		}
		return false;
	}

	// =========================================================================
	// Handle application activity states
	@Override
	protected void onResume() {
		super.onResume();

		// The result is only used for the toast; the vehicle download is started either way.
		isNetworkAvailable(true);

		isFirstShown = true;

		displayVehicles();

	}

	/**
	 * Dismiss dialog if app is halted
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stop the refresh countdown while the activity is not visible; onResume builds a new
		// handler and starts again. The idle handler in its place keeps a download that is
		// already running from restarting the countdown.
		mHandler.sendEmptyMessage(2);
		mHandler = new Handler();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// At this point mHandler is the plain Handler set in onPause, whose handleMessage does
		// nothing with this code.
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Unset mHandler when activity ends
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field makes mHandler == timer false in any download still running, so it
		// sends no message 1.
		mHandler = null;
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Required by MapActivity; reports that no driving route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent i;
		int itemId = item.getItemId();
		// The home and settings items start their activities with CLEAR_TOP, so an instance
		// already on the back stack is brought forward and the ones above it are closed.
		if (itemId == android.R.id.home) {
			i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else if (itemId == R.id.actionbar_settings) {
			i = new Intent(this, Settings.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			handled = false;
		}
		return handled;
		
	}

	// *************************************************************************
	// For My Location Overlay
	// =========================================================================
	private void displayMyLocation() {
		// Setup
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Picks the best enabled provider and falls back to the network provider when none
		// matches.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null)
			provider = LocationManager.NETWORK_PROVIDER;
		currentLocation = locationManager.getLastKnownLocation(provider);

		// One listener at a time: the one registered before is replaced.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new MyLocationListener();
		// Asks for updates at most every 10000 ms and after a move of 100 m; each update reaches
		// updateOverlay through MyLocationListener.
		locationManager.requestLocationUpdates(provider, 10000, 100,
				locationListener);
		// With no fix yet the marker waits for the listener's first location.
		if (currentLocation == null)
			return;

		// Add overlay to map
		GeoPoint curLoc = new GeoPoint(
				(int) (currentLocation.getLatitude() * 1E6),
				(int) (currentLocation.getLongitude() * 1E6));
		// Widens the bounding box so the later fit includes the device's position as well as the
		// stop.
		maxLatitude = Math.max(curLoc.getLatitudeE6(), maxLatitude);
		minLatitude = Math.min(curLoc.getLatitudeE6(), minLatitude);
		maxLongitude = Math.max(curLoc.getLongitudeE6(), maxLongitude);
		minLongitude = Math.min(curLoc.getLongitudeE6(), minLongitude);

		updateOverlay(currentLocation);
	}

	protected void updateOverlay(Location location) {

		// get latitude and longitude
		GeoPoint geopoint = getGeoPoint(location);

		// get the drawable
		Drawable drawable = this.getResources().getDrawable(
				R.drawable.mylocation_marker);
		// Drops the previous marker so the map never holds more than one location overlay.
		if (overlayHere != null && mapOverlays.contains(overlayHere)) {
			mapOverlays.remove(overlayHere);
		}
		// A fresh overlay is made per fix and populated, then given its single item.
		overlayHere = new LocationItemizedOverlay(drawable, this);

		overlayHere.mPopulate();

		// create the new overlay item
		OverlayItem overlayitem = new OverlayItem(geopoint, "here", "");
		overlayHere.addOverlay(overlayitem);

		// add the overlay
		mapOverlays.add(overlayHere);
	}

	/**
	 * Converts a Location to microdegrees; returns null for a null location.
	 */
	private GeoPoint getGeoPoint(Location location) {
		GeoPoint point = null;
		if (location == null) {
			point = null;
		} else {
			point = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
		}

		return point;
	}

	// *************************************************************************
	// ASYNCTASK
	// 01 - Stops in the route
	// =========================================================================
	/**
	 * Use AsyncTask to retrieve stop location list from the server before
	 * populating map overlay
	 * 
	 * 
	 */
	private class DownloadStops extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
			loadingDialog = ProgressDialog.show(VehicleMap.this, null,
					"loading stop locations...", true, false);
			setProgressBarIndeterminateVisibility(true);
		}

		// load data @ background thread
		@Override
		protected Integer doInBackground(Integer... params) {

			// Downloads only when no list is cached; a second display of the path reuses the first
			// list.
			if (stopList == null) {
				stopList = TrackerAPI.getInstance().getStops(
						prediction[6], prediction[11]);
			}

			return null;
		}

		/**
		 * After loading data, update UI components
		 * 
		 * @param result
		 *            ignored
		 */
		@Override
		protected void onPostExecute(Integer result) {
			setProgressBarIndeterminateVisibility(false);
			if (loadingDialog != null || loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			// With no stops the path is not drawn, and isSingleStop and the icon go back to
			// single-stop mode so the next tap downloads again.
			if (!(stopList.size() == 0)) {
				List<GeoPoint> points = new ArrayList<GeoPoint>();

				Drawable markerOtherStop = getResources().getDrawable(
						R.drawable.map_other_stop);
				BalloonizedMarker otherStopsOverlay = new BalloonizedMarker(
						markerOtherStop);

				otherStopsOverlay.mPopulate();

				// Populate map overlays with stops
				for (String[] stop : stopList) {
					// Stop rows hold latitude at index 3 and longitude at index 4, converted to
					// microdegrees like the other points.
					GeoPoint geopoint = new GeoPoint(
							(int) (Double.parseDouble(stop[3]) * 1E6),
							(int) (Double.parseDouble(stop[4]) * 1E6));
					points.add(geopoint);

					// A stop whose index-5 value matches prediction[2] is left out, since
					// currentStopOverlay already marks it with that title; it still adds a point
					// to the polyline.
					if (!stop[5].equals(prediction[2])) {
						OverlayItem mapItemTemp = new OverlayItem(geopoint,
								stop[5], stop[1]);
						otherStopsOverlay.addOverlay(mapItemTemp);
					}
				}
				// Inserted at index 1 and the path at index 0 after it, so the polyline lies under
				// the stop markers and removePath can find it at index 0.
				mapOverlays.add(1, otherStopsOverlay);

				// Populate map overlays with path polyline
				pathOverlay = new PathOverlay(points);
				mapOverlays.add(0, pathOverlay);
				mapView.postInvalidate();
			} else {
				TrackerUtil.toast(VehicleMap.this,
						"ERROR: Unable to retrieve route data from server.");
				isSingleStop = true;
				ui_stopMode.setBackgroundResource(R.drawable.map_stops);
			}
		}
	}

	// =========================================================================
	// 02 - Vehicle Locations
	// =========================================================================
	/**
	 * Handler to async retrieve vehicle location(s)
	 * 
	 * 
	 */
	private class DownloadVehicleLocations extends
			AsyncTask<Integer, Integer, Integer> {

		// The handler whose countdown started this download.
		private final Handler timer = mHandler;

		@Override
		protected void onPreExecute() {
			// The blocking dialog appears only on the first load after a resume; later refreshes
			// show just the progress indicator.
			if (isFirstShown) {
				loadingDialog = ProgressDialog.show(VehicleMap.this, null,
						"loading vehicle locations...", true, false);
			}

			setProgressBarIndeterminateVisibility(true);

			// The mode buttons are disabled while a download runs and enabled again in
			// onPostExecute.
			ui_busMode.setClickable(false);
			ui_busMode.setEnabled(false);
			ui_stopMode.setClickable(false);
			ui_stopMode.setEnabled(false);
		}

		// load data @ background thread
		@Override
		protected Integer doInBackground(Integer... params) {

			// In single-bus mode the vehicle id in prediction[4] restricts the request; otherwise
			// every vehicle for prediction[6] is requested.
			if (isSingleBus) {
				vehicleLocations = TrackerAPI.getInstance().getVehicles(
						prediction[4], null, prediction[6]);
			} else {
				vehicleLocations = TrackerAPI.getInstance().getVehicles(
						null, null, prediction[6]);
			}

			return null;
		}

		/**
		 * After loading data, update UI components
		 * 
		 * @param result
		 *            ignored
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// restart the refresh timer
			if (mHandler == timer) {
				// mHandler is null after onDestroy and another handler after onPause or a resume,
				// so a download that finishes late does not restart a countdown.
				mHandler.sendEmptyMessage(1);
			}

			setProgressBarIndeterminateVisibility(false);

			ui_busMode.setClickable(true);
			ui_busMode.setEnabled(true);
			ui_stopMode.setClickable(true);
			ui_stopMode.setEnabled(true);

			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			// Remove buses from the map to prepare for the new location
			removeVehicles();

			// populate the selected stop
			if (currentStopOverlay == null) {
				// Created only on the first download, then kept; it also becomes the item the
				// street-view button uses.
				currentStopPosition = new GeoPoint(stopLatitude,
						stopLongitude);
				Drawable stopMarkerDrawable = getResources().getDrawable(
						R.drawable.map_stop);
				currentStopOverlay = new BalloonizedMarker(stopMarkerDrawable);

				OverlayItem mapItem = new OverlayItem(currentStopPosition,
						prediction[2], prediction[3]);
				currentStopOverlay.addOverlay(mapItem);
				mapOverlays.add(currentStopOverlay);

				currentSelectedOverlayItem = mapItem;
			}

			// population map with vehicle location(s)
			maxLatitude = Math.max(currentStopPosition
					.getLatitudeE6(), maxLatitude);
			// The stop joins the bounding box on every refresh so the fit always keeps the stop in
			// view.
			minLatitude = Math.min(currentStopPosition
					.getLatitudeE6(), minLatitude);
			maxLongitude = Math.max(currentStopPosition
					.getLongitudeE6(), maxLongitude);
			minLongitude = Math.min(currentStopPosition
					.getLongitudeE6(), minLongitude);
			// An empty result shows a single toast naming prediction[4] and leaves the map with no
			// vehicle markers.
			if (!(vehicleLocations.size() == 0)) {

				// Load icons for map display
				Bitmap bmpHeadingBar = BitmapFactory.decodeResource(
						getResources(), R.drawable.heading_arrow);

				for (int i = 0; i < vehicleLocations.size(); i++) {

					String[] vehicle = vehicleLocations.get(i);

					if (isSingleBus) {
						TrackerUtil.toast(
								VehicleMap.this, "Bus# " + vehicle[0]
										+ "'s location reported "
										+ getReportTime(vehicle[1]) + " ago");
					}

					// check if the vehicle is predictable
					if ("false".equals(vehicle[6])) {
						// A vehicle flagged "false" at index 6 gets a toast but no marker and does
						// not widen the bounding box.
						TrackerUtil.toast(
								VehicleMap.this,
								"Bus# " + vehicle[0]
										+ " is not predictable at the moment.");
					} else {

						GeoPoint geopoint = new GeoPoint(
								(int) (Double.parseDouble(vehicle[2]) * 1E6),
								(int) (Double.parseDouble(vehicle[3]) * 1E6));
						Bitmap image;
						// The vehicle whose id equals prediction[4] gets the map_bus icon; every
						// other one gets map_other_bus.
						if (!prediction[4].equals(vehicle[0])) {
							image = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.map_other_bus);
						} else {
							image = BitmapFactory.decodeResource(
									getResources(), R.drawable.map_bus);
						}

						// The heading at index 4 is passed with the arrow bitmap so the overlay
						// can point the marker in the direction of travel.
						MapVehicleOverlay overlay = new MapVehicleOverlay(
								geopoint, Integer.parseInt(vehicle[4]), image,
								bmpHeadingBar);
						mapOverlays.add(overlay);

						maxLatitude = Math.max(maxLatitude, geopoint
								.getLatitudeE6());
						minLatitude = Math.min(minLatitude, geopoint
								.getLatitudeE6());
						maxLongitude = Math.max(maxLongitude, geopoint
								.getLongitudeE6());
						minLongitude = Math.min(minLongitude, geopoint
								.getLongitudeE6());
					}
				}

				// Runs once per resume, and only when the download returned at least one vehicle.
				if (isFirstShown) {
					TrackerUtil.toast(VehicleMap.this,
							"Tap on the bus stop to see predictions");

					// This sets currentLocation, which is read just below; it is null while the
					// device has no fix.
					if (!mapOverlays.contains(overlayHere))
						displayMyLocation();

					isFirstShown = false;

					if (currentLocation != null) {
						GeoPoint curLoc = new GeoPoint(
								(int) (currentLocation.getLatitude() * 1E6),
								(int) (currentLocation.getLongitude() * 1E6));
						maxLatitude = Math
								.max(curLoc.getLatitudeE6(), maxLatitude);
						minLatitude = Math
								.min(curLoc.getLatitudeE6(), minLatitude);
						maxLongitude = Math.max(curLoc.getLongitudeE6(),
								maxLongitude);
						minLongitude = Math.min(curLoc.getLongitudeE6(),
								minLongitude);
					}

					// Set Center and Zoom
					MapController mc = mapView.getController();
					// Centre is the box midpoint: latitudes 43650000 and 43660000 give 43655000.
					GeoPoint center = new GeoPoint(
							(maxLatitude + minLatitude) / 2,
							(maxLongitude + minLongitude) / 2);
					mc.animateTo(center);

					int latitudeSpan = maxLatitude - minLatitude;
					int longitudeSpan = maxLongitude - minLongitude;

					// Adding 1000 microdegrees (0.001 degrees) keeps a margin and gives a nonzero
					// span when the stop is the only point.
					mc.zoomToSpan(latitudeSpan + 1000, longitudeSpan + 1000);
				}
			} else {
				TrackerUtil.toast(VehicleMap.this,
						"Bus# " + prediction[4]
								+ " is not predictable at the moment.");
			}
		}

		/**
		 * Splits a report age in seconds into minutes and seconds: "125" gives "2 MIN. 5 SEC.".
		 */
		private String getReportTime(String seconds) {

			int sec = Integer.parseInt(seconds);
			int min = sec / 60;
			int s = sec % 60;

			return (min + " MIN. " + s + " SEC.");
		}
	}

	// =========================================================================
	// MyLocationListener
	// =========================================================================
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Each fix replaces the location marker through updateOverlay.
			updateOverlay(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			TrackerUtil
					.debug("GPS disabled : " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			TrackerUtil
					.debug("GPS Enabled : " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			TrackerUtil.debug("onStatusChanged : "
					+ provider + " & status = " + status);

		}

	}

	// =========================================================================
	// BalloonizedMarker
	// =========================================================================
	/**
	 * Internal BalloonItemizedOverlay class
	 * 
	 * 
	 */
	private class BalloonizedMarker extends BalloonItemizedOverlay<OverlayItem> {

		/**
		 * boundCenterBottom anchors each marker image so its bottom centre sits on the stop's
		 * position.
		 */
		public BalloonizedMarker(Drawable defaultMarker) {
			super(defaultMarker, VehicleMap.this);
			boundCenterBottom(defaultMarker);
		}

		/**
		 * When balloon marker is touched, trigger new activity
		 */
		@Override
		protected boolean onBalloonTap(int index) {
			// Builds the 11-entry stop record ArrivalInfoRS reads: two fixed tags, agency fields,
			// route fields from prediction, then the tapped item's title, snippet, decimal
			// latitude and longitude, and a display name.
			String[] bundleArray = {
					"sr",
					"alias",
					agency[0],
					agency[1],
					prediction[6],
					prediction[7],
					createItem(index).getTitle(),
					createItem(index).getSnippet(),
					createItem(index).getPoint()
							.getLatitudeE6() / 1.0e6 + "",
					createItem(index).getPoint()
							.getLongitudeE6() / 1.0e6 + "",
					prediction[6] + " @ "
							+ createItem(index).getSnippet() };
			// BUNDLETYPE "MAP" marks the record as coming from this map.
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLETYPE", "MAP");
			bundle.putStringArray("STOPDATA", bundleArray);

			Intent intent = new Intent(VehicleMap.this,
					ArrivalInfoRS.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtras(bundle);
			startActivity(intent);

			return true;
		}

		/**
		 * Exposes the protected populate so callers here can populate an overlay before items are
		 * added.
		 */
		public void mPopulate() {
			this.populate();
		}
	}

	// *************************************************************************
	// ASYNC TASK
	// 01 - Load predictions when selecting an individual bus stop
	// =========================================================================
	/**
	 * Handler to async retrieve prediction at selected stop
	 * 
	 * 
	 */
	private class DownloadPredictions extends
			AsyncTask<Integer, Integer, Integer> {

		/**
		 * Stop whose arrival times are fetched and the balloon view that shows them.
		 */
		private String stopId;
		private BalloonOverlayView balloonView;
		// Each balloon's own result, so that two downloads cannot swap them.
		private List<String[]> fetchedPredictions;

		DownloadPredictions(String stopId, BalloonOverlayView balloonView) {
			this.stopId = stopId;
			this.balloonView = balloonView;
		}

		@Override
		protected void onPreExecute() {
			// force status to "Fetching Prediction..."
			balloonView.setPredData("Fetching predictions...");
		}

		// inBackground thread
		@Override
		protected Integer doInBackground(Integer... params) {

			// Requests predictions for route prediction[6] at this stop, passing 100 and false as
			// the remaining arguments.
			fetchedPredictions = TrackerAPI
					.getInstance().getPredictions(prediction[6],
							null, stopId, 100, false);

			return null;
		}

		/**
		 * Update balloon UI
		 * 
		 * @param result
		 *            ignored
		 */
		@Override
		protected void onPostExecute(Integer result) {

			String pred = "";
			// Joins index 10 of each row, so rows with "3" and "12" give "ETA: 3, 12 MIN"; no rows
			// give the unavailable text.
			if (!(fetchedPredictions.size() == 0)) {
				StringBuffer preArray = new StringBuffer();
				for (int i = 0; i < fetchedPredictions.size(); i++) {
					// A separator goes only between entries, so the list has no trailing comma.
					preArray.append(fetchedPredictions.get(i)[10]);
					if (i < fetchedPredictions.size() - 1)
						preArray.append(", ");
				}
				pred = "ETA: " + preArray.toString() + " MIN";
			} else {
				pred = "Predictions unavailable.";
			}
			balloonView.setPredData(pred);
		}
	}
}
