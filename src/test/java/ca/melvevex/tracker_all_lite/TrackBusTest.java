/*
 * Tests the Track Bus tab: route stops with refreshing predictions and track-all, the stop-number
 * search and its errors, and BART stations. Results and prediction rows are read as text lists
 * from the tab view v. The rows helper asserts that every row matches a regex and returns the
 * rows.
 */
package ca.melvevex.tracker_all_lite;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TrackBusTest extends AppTestCase {

	/**
	 * Matches for example "As of 3:07:45 PM  ", with two trailing spaces.
	 */
	private static final String AS_OF = "As of \\d+:\\d\\d:\\d\\d [AP]M  ";
	/**
	 * Matches an outbound N row such as "N|5 min left|Bus# 1501|Outbound to Ocean Beach" or one
	 * with "ARRIVED" as the time.
	 */
	private static final String N_OUT = "N\\|(\\d+ min left|ARRIVED)\\|Bus# \\d+\\|Outbound to Ocean Beach";

	/**
	 * The Track Bus tab view, set by trackBusTab or trackN before any helper reads it.
	 */
	private View v;

	private void trackBusTab() {
		startMain();
		v = tab(1, "trackBus");
	}

	private void choose(int spinner, String title) {
		choose((Spinner) v.findViewById(spinner), title);
	}

	/** Texts of the results: stop title, stop number, "As of", track all, then the rows. */
	private List<String> results() {
		return texts(v.findViewById(R.id.track_scheduleResults));
	}

	/** The prediction rows shown, each "route|time|vehicle|direction", all matching regex. */
	private List<String> rows(String regex) {
		return rows(v.findViewById(R.id.predictionList), regex);
	}

	@Test
	public void stopShowsPredictionsThatRefreshAndTrackAllRoutes() {
		v = trackN("Duboce Ave & Noe St");
		List<String> t = results();
		assertEquals(Arrays.asList("Duboce Ave & Noe St", "Stop# 14007"), t.subList(0, 2));
		assertTrue(t.get(2), t.get(2).matches(AS_OF));
		List<String> before = rows(N_OUT);
		// Three outbound N predictions are shown.
		assertEquals(3, before.size());

		// The feed clock moves 3 minutes, so a refresh will change the rows; they must not change
		// within the first 20 of idleFor but must within 11 more.
		feed.shiftClock(3 * 60000);
		idleFor(20);
		assertEquals(before, rows(N_OUT));
		idleFor(11);
		assertNotEquals(before, rows(N_OUT));

		// 14006 is the first stop of N and J: departures, and J only with track all
		choose(R.id.track_scheduleStop, "Church St & Duboce Ave");
		// Matches for example "|Departs in 4 min|Bus# 1501|Outbound to " or "|Departs NOW|...".
		String dep = "\\|Departs (in \\d+ min|NOW)\\|Bus# \\d+\\|Outbound to ";
		assertEquals("Stop# 14006", results().get(1));
		// Only the match is checked here; the list returned is not used.
		rows("N" + dep + "Ocean Beach");
		v.findViewById(R.id.track_scheduleTrackAll).performClick();
		idle();
		// After track all, every row must be an N departure or a J departure toward Balboa Park,
		// and both routes must appear.
		String all = rows("(N" + dep + "Ocean Beach|J" + dep + "Balboa Park)").toString();
		assertTrue(all, all.contains("N|") && all.contains("J|"));
	}

	@Test
	public void stopNumberSearch() {
		trackBusTab();
		EditText number = (EditText) v.findViewById(R.id.track_scheduleStopNoText);
		View search = v.findViewById(R.id.track_scheduleStopNoButton);
		number.setText("14007");
		search.performClick();
		idle();
		List<String> t = results();
		assertEquals(Arrays.asList("Duboce Ave & Noe St", "Stop# 14007"), t.subList(0, 2));
		assertFalse(t.contains("Track all routes at this stop"));
		rows(N_OUT);

		// An empty number triggers the toast with no download, so no idle is needed.
		number.setText("");
		search.performClick();
		assertEquals("Enter a stop number!", latestToast());

		// An unknown stop number ends the results with the no-match message and shows no stop.
		number.setText("99999");
		search.performClick();
		idle();
		t = results();
		assertEquals("No matching stop. Make sure that you entered a correct stop number.",
				t.get(t.size() - 1));
		assertFalse(t.contains("Stop# 14007"));
	}

	@Test
	public void bartStationShowsDeparturesWithoutStopNumberSearch() {
		trackBusTab();
		View searchBox = v.findViewById(R.id.track_scheduleSearchBox);
		assertEquals(View.VISIBLE, searchBox.getVisibility());
		choose(R.id.track_scheduleTransit, "Bay Area Rapid Transit(BART)");
		// Choosing BART hides the stop-number search box.
		assertEquals(View.GONE, searchBox.getVisibility());
		choose(R.id.track_scheduleRoute, "Richmond - Millbrae");
		choose(R.id.track_scheduleDirection, "South");
		choose(R.id.track_scheduleStop, "Embarcadero");
		List<String> t = results();
		assertEquals(Arrays.asList("Embarcadero", "Station ID: EMBR"), t.subList(0, 2));
		assertFalse(t.contains("Track all routes at this stop"));
		// EMBR has northbound departures too; only South ones show
		rows("MLBR\\|(Departs in \\d+ min|LEAVING)\\|Platform 2\\|To Millbrae");
	}
}
