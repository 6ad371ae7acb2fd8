/*
 * Tests how the Track Bus and Find Stop tabs pick an agency and open the map. A GPS fix in Toronto
 * makes the geocoder name Toronto, and both tabs preselect TTC unless location-based search is
 * off. Agency lists are downloaded per tab, and only the tab shown listens to the location.
 * Tapping a route, or choosing BART, starts FindStopMap with agency and route extras.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FindStopTest extends AppTestCase {

	private static final String TTC = "Toronto Transit Commission";

	/**
	 * A fresh main screen showing Find Stop, its fragment's view returned.
	 */
	private View findStopTab() {
		startMain();
		return tab(2, "findStop");
	}

	/**
	 * The next activity started must be FindStopMap.
	 */
	private Intent startedMap() {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FindStopMap.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void locationPreselectsAgencyInTrackBusAndFindStop() {
		// Set before startMain so the geocoder names Toronto when the tabs ask.
		setLocation(43.64, -79.4, "Toronto");
		startMain();
		View v = tab(1, "trackBus");
		assertEquals(TTC, ((Spinner) v.findViewById(R.id.track_scheduleTransit)).getSelectedItem());
		assertEquals("504-King", ((Spinner) v.findViewById(R.id.track_scheduleRoute)).getItemAtPosition(1));
		v = tab(2, "findStop");
		assertEquals(TTC, ((Spinner) v.findViewById(R.id.track_findStopTransit)).getSelectedItem());
		// The list shows only TTC's single route.
		assertEquals(Arrays.asList("504-King"), texts(v.findViewById(android.R.id.list)));
		// Only the tab shown listens to the location.
		assertEquals(1, listeners());
		tab(1, "trackBus");
		// Back on Track Bus, the count is still one, so Find Stop's listener went.
		assertEquals(1, listeners());

		// location-based search off: both stay on the prompt
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("locationBasedTransit", false).commit();
		startMain();
		// Position 0 is the spinner's first entry, left unselected by location.
		assertEquals(0, ((Spinner) tab(1, "trackBus").findViewById(R.id.track_scheduleTransit)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) tab(2, "findStop").findViewById(R.id.track_findStopTransit)).getSelectedItemPosition());
	}

	@Test
	public void leavingWhileAgenciesLoad() {
		List<Runnable> downloads = holdDownloads();
		startMain();
		tab(1, "trackBus");
		tab(2, "findStop");
		// One held agency download for each tab shown.
		assertEquals(2, downloads.size());
		mainScreen.pause().stop().destroy();
		// The downloads finish after the screen is destroyed, and their late results must not
		// leave any location listener registered.
		finish(downloads);
		assertEquals(0, listeners());
	}

	@Test
	public void tappingRouteStartsMapWithAgencyAndRoute() {
		View v = findStopTab();
		choose((Spinner) v.findViewById(R.id.track_findStopTransit), TTC);
		ListView routes = (ListView) v.findViewById(android.R.id.list);
		// Text 0 of the tab is skipped; then the ROUTES heading and the one route follow.
		assertEquals(Arrays.asList("ROUTES", "504-King"), texts(v).subList(1, 3));
		routes.performItemClick(routes.getChildAt(0), 0, 0);
		Intent map = startedMap();
		// AGENCY holds tag, title and short name; ROUTE holds tag and title.
		assertArrayEquals(new String[] { "ttc", TTC, "TTC" }, map.getStringArrayExtra("AGENCY"));
		assertArrayEquals(new String[] { "504", "504-King" }, map.getStringArrayExtra("ROUTE"));
	}

	@Test
	public void bartStartsMapAtOnce() {
		View v = findStopTab();
		choose((Spinner) v.findViewById(R.id.track_findStopTransit), "Bay Area Rapid Transit(BART)");
		assertArrayEquals(new String[] { "bart", "Bay Area Rapid Transit(BART)", "BART" },
				startedMap().getStringArrayExtra("AGENCY"));
		// For BART the route list is hidden, as the map opens without a route.
		assertEquals(View.GONE, v.findViewById(android.R.id.list).getVisibility());
	}
}
