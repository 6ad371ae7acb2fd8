/*
 * Robolectric tests for the vehicle map and the Find Stop map. Each test drives the main screen
 * until it starts a map activity, reads the intent Robolectric recorded, and builds the map
 * activity from that intent. Assertions inspect the map's overlays by simple class name and item
 * count. Markers are tapped by projecting a latitude and longitude to pixels. Tapping a balloon
 * must start ArrivalInfoRS with a STOPDATA array. Some tests count location listeners before and
 * after a map's life, to check that the map adds exactly one listener and that destroying the map
 * removes it.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends AppTestCase {

	/**
	 * Track Bus showing the predictions of N outbound at Judah St & 9th Ave, 13 minutes from the
	 * first stop: with buses every 8 minutes, the first row's bus is always on the road.
	 */
	private View trackBusStop() {
		return trackN("Judah St & 9th Ave");
	}

	/** The map opened by tapping the first prediction row; the user is north, clear of the stop. */
	private VehicleMap vehicleMap() {
		// The fix must exist before the map is built: without one the LocationItemizedOverlay is
		// absent, as vehicleMapWithoutFixPausedWhileRefreshing shows.
		setLocation(37.775, -122.466, "San Francisco");
		((View) trackBusStop().findViewById(R.id.trackbus_viewroutemap).getParent()).performClick();
		// Robolectric records startActivity instead of launching anything, so the recorded intent
		// is replayed into a freshly built VehicleMap.
		VehicleMap map = Robolectric.buildActivity(VehicleMap.class, started(main)).setup().get();
		// Called after setup, so work the map posted while starting has run before a test reads
		// its overlays.
		idle();
		return map;
	}

	/** The intent Find Stop sends for the agency and, unless null, the route. */
	private Intent findStop(String agency, String route) {
		startMain();
		View v = tab(2, "findStop");
		choose((Spinner) v.findViewById(R.id.track_findStopTransit), agency);
		ListView routes = (ListView) v.findViewById(android.R.id.list);
		// A null route skips the loop, so only the agency choice runs; every row whose title
		// equals the route is clicked.
		for (int i = 0; route != null && i < routes.getCount(); i++) {
			if (route.equals(routes.getItemAtPosition(i))) {
				routes.performItemClick(null, i, 0);
			}
		}
		return started(main);
	}

	private static Intent started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so repeated calls yield the
		// started intents in order, and null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> kinds(MapView map) {
		List<String> out = new ArrayList<String>();
		// Overlays keep their list order, so comparing these names checks both which overlays
		// exist and how they are stacked.
		for (Overlay o : map.getOverlays()) {
			out.add(o.getClass().getSimpleName());
		}
		return out;
	}

	private static int items(MapView map, int overlay) {
		// The overlay index comes from the kinds list; a non-itemized overlay at that index throws
		// ClassCastException.
		return ((ItemizedOverlay<?>) map.getOverlays().get(overlay)).size();
	}

	/** Taps the map on the marker of the point. */
	private static void tap(MapView map, double lat, double lon) {
		// GeoPoint takes integer microdegrees; the int cast truncates toward zero, so 37.5 becomes
		// 37500000 and -122.25 becomes -122250000.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
		// The touch goes 5 pixels above the projected point instead of exactly on it.
		touch(map, p.x, p.y - 5);
	}

	private static void touch(View v, int x, int y) {
		// A DOWN and an UP at the same spot, with no movement between them, form a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Lets whatever the tap triggered, such as opening a balloon or starting an activity, run
		// before the caller looks.
		idle();
	}

	private static View balloon(MapView map) {
		// Assumes the balloon is the last child added to the map view, so call this only after a
		// tap has opened one.
		return map.getChildAt(map.getChildCount() - 1);
	}

	/** Checks the balloon's ETA line, taps the balloon and returns the stop data it sends. */
	private static String[] tapBalloon(Activity map, View balloon) {
		// Text 0 of a balloon is its title and text 1 its ETA line.
		String eta = texts(balloon).get(1);
		// Accepts one or more comma-separated minute values, negatives included, for example "ETA:
		// 3, 11 MIN" or "ETA: -1 MIN".
		assertTrue(eta, eta.matches("ETA: -?\\d+(, -?\\d+)* MIN"));
		touch(balloon.findViewById(R.id.balloon_inner_layout), 1, 1);
		Intent info = started(map);
		assertEquals(ArrivalInfoRS.class.getName(), info.getComponent().getClassName());
		assertEquals("MAP", info.getStringExtra("BUNDLETYPE"));
		// In STOPDATA, index 6 holds the stop id and index 10 the displayed title, as the callers
		// assert.
		return info.getStringArrayExtra("STOPDATA");
	}

	@Test
	public void vehicleMapShowsStopBusAndUserAndTogglesRouteStops() {
		VehicleMap map = vehicleMap();
		// The default view shows the stop, the bus and the user, in that stacking order.
		assertEquals(Arrays.asList("BalloonizedMarker", "MapVehicleOverlay", "LocationItemizedOverlay"),
				kinds(map.mapView));
		// Index 4 of PREDICTION is the bus number; routeMapIconOpensTheRowsVehicleMap checks it
		// against the row's "Bus# " text.
		String bus = map.getIntent().getStringArrayExtra("PREDICTION")[4];
		boolean reported = false;
		// The reported age is not known in advance, so every value from 0 to 3599 seconds is
		// tried; for example s = 75 gives "1 MIN. 15 SEC. ago".
		for (int s = 0; s < 3600; s++) {
			reported |= ShadowToast.showedToast("Bus# " + bus + "'s location reported " + s / 60
					+ " MIN. " + s % 60 + " SEC. ago");
		}
		assertTrue(reported);

		View stopMode = map.findViewById(R.id.mapview_stopmode);
		// Stop mode puts a PathOverlay under everything and adds a second BalloonizedMarker
		// holding the route's other stops.
		stopMode.performClick();
		idle();
		assertEquals(Arrays.asList("PathOverlay", "BalloonizedMarker", "BalloonizedMarker",
				"MapVehicleOverlay", "LocationItemizedOverlay"), kinds(map.mapView));
		// The outbound stops other than the selected one.
		assertEquals(7, items(map.mapView, 2));
		// A second click turns stop mode off and brings back the default three overlays.
		stopMode.performClick();
		idle();
		assertEquals(Arrays.asList("BalloonizedMarker", "MapVehicleOverlay", "LocationItemizedOverlay"),
				kinds(map.mapView));
	}

	@Test
	public void vehicleMapWithoutFixPausedWhileRefreshing() {
		setLocation(37.775, -122.466, "San Francisco");
		((View) trackBusStop().findViewById(R.id.trackbus_viewroutemap).getParent()).performClick();
		// Main is paused and stopped, as it would be behind the map, before the baseline listener
		// count is taken.
		mainScreen.pause().stop();
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The last GPS fix is kept for simulateLocation below and then cleared, so the map starts
		// without a fix.
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		int others = listeners();
		// Downloads are held, so pauseDuringRefresh can pause the map while its refresh is still
		// outstanding.
		List<Runnable> downloads = holdDownloads();
		ActivityController<VehicleMap> screen = Robolectric.buildActivity(VehicleMap.class, started(main)).setup();
		pauseDuringRefresh(screen, downloads);

		// The stop and the bus; the user shows once a fix comes, to the one listener left.
		MapView map = screen.get().mapView;
		assertEquals(Arrays.asList("BalloonizedMarker", "MapVehicleOverlay"), kinds(map));
		// Exactly one listener more than the baseline: the map's own, still registered after the
		// pause.
		assertEquals(others + 1, listeners());
		// Delivering the saved fix to that listener is what adds the LocationItemizedOverlay.
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(Arrays.asList("BalloonizedMarker", "MapVehicleOverlay", "LocationItemizedOverlay"),
				kinds(map));
		screen.pause().stop().destroy();
		// Destroying the map unregisters its listener, bringing the count back to the baseline.
		assertEquals(others, listeners());
	}

	@Test
	public void vehicleMapStopBalloonSatelliteAndStreetView() {
		VehicleMap map = vehicleMap();
		// These are the coordinates of stop 14015, whose balloon title is checked next.
		tap(map.mapView, 37.76223, -122.46618);
		View balloon = balloon(map.mapView);
		assertEquals("N @ Judah St & 9th Ave (# 14015)", texts(balloon).get(0));
		String[] stop = tapBalloon(map, balloon);
		assertEquals("14015", stop[6]);
		assertEquals("N @ Judah St & 9th Ave", stop[10]);

		// The view-mode button switches the map to satellite.
		map.findViewById(R.id.mapview_viewmode).performClick();
		assertTrue(map.mapView.isSatellite());
		map.findViewById(R.id.mapview_streetview).performClick();
		Intent street = started(map);
		assertEquals(Intent.ACTION_VIEW, street.getAction());
		// Only the latitude prefix of the stop is checked, so digits past the fourth decimal do
		// not matter.
		assertTrue(street.getDataString(), street.getDataString().startsWith("google.streetview:cbll=37.7622"));
	}

	@Test
	public void routeMapIconOpensTheRowsVehicleMap() {
		View icon = trackBusStop().findViewById(R.id.trackbus_viewroutemap);
		// The icon is clicked before the row, so the first started() returns the icon's intent and
		// the second the row's.
		icon.performClick();
		Intent byIcon = started(main);
		View row = (View) icon.getParent();
		row.performClick();
		String[] prediction = started(main).getStringArrayExtra("PREDICTION");
		assertEquals(VehicleMap.class.getName(), byIcon.getComponent().getClassName());
		// Both the icon and the row must send the same prediction.
		assertArrayEquals(prediction, byIcon.getStringArrayExtra("PREDICTION"));
		assertTrue(texts(row).contains("Bus# " + prediction[4]));
	}

	@Test
	public void findStopMapShowsRouteStopsInRange() {
		// Choosing the agency and clicking the N-Judah row starts FindStopMap; the listener
		// baseline is taken after that.
		Intent intent = findStop("San Francisco Muni", "N-Judah");
		int others = listeners();
		ActivityController<FindStopMap> screen = Robolectric.buildActivity(FindStopMap.class, intent).setup();
		FindStopMap map = screen.get();
		idle();
		// The Find Stop map shows stops and the user but no vehicle overlay.
		assertEquals(Arrays.asList("BalloonizedMarker", "LocationItemizedOverlay"), kinds(map.mapView));
		assertEquals(others + 1, listeners());
		// 14005, 14006, 14007 and 14008; 14010 is 1.8 km away.
		assertEquals(4, items(map.mapView, 0));
		assertTrue(ShadowToast.showedToast("Tap on a bus stop to see predictions."));
		// These are the coordinates of stop 14007.
		tap(map.mapView, 37.76931, -122.43307);
		View balloon = balloon(map.mapView);
		assertEquals("N @ Duboce Ave & Noe St (# 14007)", texts(balloon).get(0));
		String[] stop = tapBalloon(map, balloon);
		// STOPDATA indexes 2 to 6 hold agency tag, agency title, route tag, route title and stop
		// id.
		assertEquals(Arrays.asList("sf-muni", "San Francisco Muni", "N", "N-Judah", "14007"),
				Arrays.asList(stop).subList(2, 7));
		screen.pause().stop().destroy();
		assertEquals(others, listeners());

		// The same route intent is reused from Toronto; no N stop lies within 1 mile (about 1.61
		// km) of there.
		setLocation(43.64, -79.4, "Toronto");
		Robolectric.buildActivity(FindStopMap.class, intent).setup();
		idle();
		assertEquals("No nearby bus stops detectable within 1 mile(s).", latestToast());
	}

	@Test
	public void findStopBartShowsStationsInRangeWithoutPredictions() {
		setLocation(37.792874, -122.397020, "San Francisco");
		// With a null route only the agency is chosen, and for BART that choice alone starts the
		// map read by started(main).
		Intent intent = findStop("Bay Area Rapid Transit(BART)", null);
		FindStopMap map = Robolectric.buildActivity(FindStopMap.class, intent).setup().get();
		idle();
		// Embarcadero and Powell St.
		assertEquals(2, items(map.mapView, 0));
		// These are the coordinates of Powell St. station.
		tap(map.mapView, 37.784471, -122.407974);
		// A BART balloon shows "Predictions unavailable." where a bus balloon shows its ETA line,
		// so tapBalloon would fail here.
		assertEquals(Arrays.asList("Powell St. (# POWL)", "Predictions unavailable."),
				texts(balloon(map.mapView)));
	}
}
