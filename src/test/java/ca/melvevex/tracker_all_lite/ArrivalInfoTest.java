/*
 * Tests ArrivalInfoRS opened from a map stop: the agency, stop title and stop number head the
 * screen, and three prediction rows follow that refresh every 30 s. open builds the activity and
 * returns every text shown; rows reads the list and insists on exactly three rows. Pausing during
 * a refresh is checked through the shared pauseDuringRefresh. A BART station shows departures in
 * both directions, and a tap on one gives a toast instead of a map.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArrivalInfoTest extends AppTestCase {

	private ArrivalInfoRS a;

	/** Opens the screen as the map's stop balloon does. */
	private List<String> open(String... stopData) {
		Intent map = new Intent(app, ArrivalInfoRS.class).putExtra("BUNDLETYPE", "MAP")
				.putExtra("STOPDATA", stopData);
		a = Robolectric.buildActivity(ArrivalInfoRS.class, map).setup().get();
		idle();
		return texts(a.findViewById(android.R.id.content));
	}

	/** The prediction rows shown, each "route|time|vehicle|direction", all matching regex. */
	private List<String> rows(String regex) {
		List<String> out = rows(a.findViewById(R.id.arrivalinfo_prediction_list), regex);
		// The feed serves three predictions for each stop used here.
		assertEquals(3, out.size());
		return out;
	}

	@Test
	public void mapStopShowsPredictionsThatRefresh() {
		// "Both": clock time and remaining minutes
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timeDisplayFormat", "2").commit();
		List<String> t = open("sr", "alias", "sf-muni", "San Francisco Muni", "N", "N-Judah", "14007",
				"Duboce Ave & Noe St", "37.76931", "-122.43307", "N @ Duboce Ave & Noe St");
		assertEquals(Arrays.asList("San Francisco Muni", "N @ Duboce Ave & Noe St", "Stop# 14007"), t.subList(0, 3));
		// The timestamp line ends in two spaces.
		assertTrue(t.get(3), t.get(3).matches("As of \\d+:\\d\\d:\\d\\d [AP]M  "));
		// With format 2 a row shows the clock time followed by minutes in brackets, or ARRIVED.
		String row = "N\\|\\d+:\\d\\d [AP]M \\((\\d+ min|ARRIVED)\\)\\|Bus# \\d+\\|Outbound to Ocean Beach";
		List<String> before = rows(row);

		// Three feed minutes pass, but the screen changes only at its next 30 s refresh.
		feed.shiftClock(3 * 60000);
		idleFor(20);
		// At 20 s no refresh has run, so the rows are unchanged.
		assertEquals(before, rows(row));
		idleFor(11);
		// At 31 s one refresh has run and shows the shifted minutes.
		assertNotEquals(before, rows(row));
	}

	@Test
	public void pausedWhileRefreshingKeepsOneTimer() {
		List<Runnable> downloads = holdDownloads();
		Intent map = new Intent(app, ArrivalInfoRS.class).putExtra("BUNDLETYPE", "MAP").putExtra("STOPDATA",
				new String[] { "sr", "alias", "sf-muni", "San Francisco Muni", "N", "N-Judah", "14007",
						"Duboce Ave & Noe St", "37.76931", "-122.43307", "N @ Duboce Ave & Noe St" });
		// The stop data is the same as in the first test, opened with downloads held.
		pauseDuringRefresh(Robolectric.buildActivity(ArrivalInfoRS.class, map).setup(), downloads);
	}

	@Test
	public void bartStationShowsDeparturesBothWaysWithoutMap() {
		// BART has no route, so the route fields are empty and the station code stands in the
		// stop-number place.
		List<String> t = open("sr", "alias", "bart", "Bay Area Rapid Transit(BART)", "", "", "EMBR",
				"Embarcadero", "37.792874", "-122.39702", "Embarcadero");
		assertEquals("Departure Predictions", a.getTitle().toString());
		assertEquals(Arrays.asList("Bay Area Rapid Transit(BART)", "Embarcadero", "Station ID: EMBR"), t.subList(0, 3));
		String time = "\\|(Departs in \\d+ min|LEAVING)\\|Platform ";
		// Each row must be a Millbrae departure on platform 2 or a Richmond one on platform 1, and
		// both directions must appear.
		String all = rows("MLBR" + time + "2\\|To Millbrae|RICH" + time + "1\\|To Richmond").toString();
		assertTrue(all, all.contains("To Millbrae") && all.contains("To Richmond"));

		((ViewGroup) a.findViewById(R.id.arrivalinfo_prediction_list)).getChildAt(0).performClick();
		assertEquals("Map is not available for BART.", latestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
