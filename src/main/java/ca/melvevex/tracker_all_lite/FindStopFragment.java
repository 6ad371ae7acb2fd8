/*
 * Lets the user pick a transit agency and then a route, and opens FindStopMap for the choice.
 * onCreateView starts DownloadAgencies, which fetches agencies off the main thread, fills the
 * spinner and can preselect an agency from the device's last known location. Picking a spinner
 * entry passes its position to the TrackerAPI singleton and either starts the map at once (when
 * isBart() holds) or runs DownloadRoutes, whose list items each start the map with agency and
 * route extras. The tasks hand data back through the agencyList and routeList fields and share one
 * loadingDialog field; context must be set in onCreate before onCreateView uses it.
 */
package ca.melvevex.tracker_all_lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.melvevex.tracker_all_lite.mapstuff.LocationItemizedOverlay;
import ca.melvevex.tracker_all_lite.net.TrackerAPI;
import ca.melvevex.tracker_all_lite.util.TrackerUtil;

import com.google.android.maps.GeoPoint;

public class FindStopFragment extends Fragment {

private Context context;
	
	private ProgressDialog loadingDialog;
	
	private LocationManager locationManager;
	private Location currentLocation;
	private LocationListener locationListener;
	private LocationItemizedOverlay overlayHere;
	GeoPoint currentStopPosition;
	
	private Spinner ui_transit;
	private TextView ui_route;
	private ListView listView;
	
	private ArrayAdapter<String> transitAdapter;
	private ArrayAdapter<String> routeAdapter;
	
	/**
	 * Read in onResume; when true, DownloadAgencies preselects an agency from location once the
	 * list has loaded.
	 */
	private boolean pref_locationBasedSearch;
	
	/**
	 * After loading, element 0 is overwritten with a prompt, so spinner position 0 stands for no
	 * agency.
	 */
	private String[] agencyList;
	/**
	 * First filled from location, then replaced in DownloadRoutes by the agency at the spinner's
	 * position; index 1 is compared with agency names and the whole array goes out as the AGENCY
	 * extra.
	 */
	private String[] locationBasedTransit;
	private String[] routeList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.findstop_fragment, container, false);
		
		listView = (ListView) view.findViewById(android.R.id.list);
		ui_route = (TextView) view.findViewById(R.id.track_findStopRouteLabel);
		ui_transit = (Spinner) view.findViewById(R.id.track_findStopTransit);
		
		// Check for network connection
		isNetworkAvailable(true);
		
		ui_route.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		ui_transit.setPrompt(getResources().getString(R.string.schedule_transit));
		ui_transit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				
				// Check for network connection
				if(isNetworkAvailable(true)) {
					
					// Hide the previously fetched routes
					ui_route.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					
					// Position 0 is the prompt written over agencyList[0], so picking it leaves
					// the route list hidden.
					if(position == 0) {
						return;
					} else {
						// Spinner positions line up with agencyList, since the adapter was built
						// from that array.
						TrackerAPI.getInstance().setAgencyURL(position);
						
						if(TrackerAPI.getInstance().isBart()) {
							// For this agency no route list is loaded; the map gets a fixed
							// three-element array of id, name and title, and an empty route
							// string.
							final String bart_id = "bart";
				    		final String bart_agency = "Bay Area Rapid Transit(BART)";
				    		final String bart_title = "BART";
				    		final String[] bart_transit = { bart_id, bart_agency, bart_title };
				    		String route_id = "";
				    		
				    		// Launch Find Stop Map activity
				    		final Intent intent = new Intent(context, FindStopMap.class);
				    		intent.putExtra("AGENCY", bart_transit);
				    		intent.putExtra("ROUTE", route_id);
				    		startActivity(intent);
						} else {
							new DownloadRoutes().execute();
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Don't do anything
			}
		});
		
		// The spinner has no adapter until this task finishes, so no selection can fire before
		// then.
		new DownloadAgencies().execute();
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StrictMode.enableDefaults();
		
		context = getActivity();
		
		isNetworkAvailable(true);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Applies the XML defaults once (readAgain is false); getBoolean then falls back to true
		// if the key is still absent.
		PreferenceManager.setDefaultValues(context,	R.xml.preferences, false);
		pref_locationBasedSearch = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("locationBasedTransit", true);
	}
	
	/**
	 * Stops updates started by getLocationBasedTransit; locationManager is set whenever
	 * locationListener is, so the listener check covers both.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener belongs to this view's agency load; the next view registers its own.
		if(locationListener != null) locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Returns true only when an active network reports connected; otherwise returns false and, if
	 * showToast is set, shows the no-network message.
	 */
	private boolean isNetworkAvailable(boolean showToast) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean isNetworkAvailable = false;
		if(networkInfo != null && networkInfo.isConnected()) {
			isNetworkAvailable = true;
		} else {
			if(showToast) {
				TrackerUtil.toast(context, getResources().getString(R.string.nonetwork));
			}
		}
		
		return isNetworkAvailable;
	}
	
	/**
	 * Linear search returning the index of the first element equal to keyword, or -1 when none
	 * matches; keyword must not be null because equals is called on it. Example: {"a","b","b"}
	 * with "b" gives 1.
	 */
	private int indexInArray(String[] array, String keyword) { 
		int position = -1;
		for(int i = 0; i < array.length; i++) {
			if(keyword.equals(array[i])) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	private String[] getLocationBasedTransit() {
		// Get current location
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Criteria criteria = new Criteria();
		// With enabledOnly true this returns only an enabled provider, or null when none is
		// enabled.
		String provider = locationManager.getBestProvider(criteria, true);
		// If there is no GPS or location(network) service disabled
		if(provider == null) provider = LocationManager.NETWORK_PROVIDER;
		// The lookup below depends on this cached fix, which can be null when the provider has
		// none.
		currentLocation = locationManager.getLastKnownLocation(provider);
		
		// Each load replaces the listener of the one before.
		if(locationListener != null) locationManager.removeUpdates(locationListener);
		locationListener = new MyLocationListener();
		// Updates come at most every 10,000 ms and after 100 m of movement; MyLocationListener
		// ignores the fixes, so only the last known location read above feeds the lookup.
		locationManager.requestLocationUpdates(provider, 10 * 1000, 100, locationListener);
		
		return TrackerAPI.getInstance().getLocationBasedTransit(currentLocation);
	}
	
	private class DownloadAgencies extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(true);
			// Indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
			loadingDialog = ProgressDialog.show(getActivity(), null, "loading agencies", true, false);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the main thread; the Integer result is unused and the list reaches
			// onPostExecute through the field.
			agencyList = TrackerAPI.getInstance().getAgenciesForSchedule();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if(getActivity() == null) return;
			getActivity().setProgressBarIndeterminateVisibility(false);
			loadingDialog.dismiss();
			
			if(agencyList == null || agencyList.length == 0) {
				TrackerUtil.toast(context, "Agency list is unavailable.");
			} else {
				// The first fetched entry is replaced by the prompt string, matching the position
				// == 0 check in the spinner listener.
				agencyList[0] = getResources().getString(R.string.schedule_spinner_transit);
				transitAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, agencyList);
				transitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ui_transit.setAdapter(transitAdapter);
				
				if(pref_locationBasedSearch) {
					locationBasedTransit = getLocationBasedTransit();
					// Selects the agency whose name equals element 1 of the location result; the
					// selection reaches the spinner listener as a user pick would, which then
					// loads that agency's routes.
					ui_transit.setSelection(indexInArray(agencyList, locationBasedTransit[1]));
					// The hint appears whenever GPS is off, even if another provider supplied the
					// fix.
					if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						TrackerUtil.toast(context, "Since your GPS is disabled, your last known location will be used to fetch nearby stops.");
					}
				}
			}
		}
	}
	
	private class DownloadRoutes extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(true);
			loadingDialog = ProgressDialog.show(getActivity(), null, "loading routes", true, false);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the main thread; results come back through routeList.
			routeList = TrackerAPI.getInstance().getRoutesForFindStop();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The fragment has left its activity (Back, rotation) while this loaded.
			if(getActivity() == null) return;
			getActivity().setProgressBarIndeterminateVisibility(false);
			loadingDialog.dismiss();
			
			if(routeList == null || routeList.length == 0) {
				TrackerUtil.toast(context, "Route list is unavailable.");
			} else {
				routeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, routeList);
				listView.setAdapter(routeAdapter);
				listView.setVisibility(View.VISIBLE);
				ui_route.setVisibility(View.VISIBLE);
				
				// Overwrites any location-based array with the agency at the current spinner
				// position, so route clicks carry the agency shown as selected.
				locationBasedTransit = TrackerAPI.getInstance().getAgency(ui_transit.getSelectedItemPosition());
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						final String[] route = TrackerAPI.getInstance().getSelectedRouteForFindStop(position);
						
						// Launch Find Stop Map activity
						final Intent intent = new Intent(context, FindStopMap.class);
						intent.putExtra("AGENCY", locationBasedTransit);
						TrackerUtil.debug("Agency from FindStopMapFragment: " + locationBasedTransit[0]);
						intent.putExtra("ROUTE", route);
						startActivity(intent);
					}
				});
			}
		}
	}
	
	// LocationListener class
	private class MyLocationListener implements LocationListener {
		/**
		 * Fixes are ignored; this listener only logs provider state changes.
		 */
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			TrackerUtil.debug("GPS disabled : " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			TrackerUtil.debug("GPS Enabled : " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			TrackerUtil.debug("onStatusChanged : " + provider + " & status = " + status);
		}
	}
}
