/*
 * Tests the TrackerAPI singleton against canned XML served by a local HttpServer, whose URL is
 * placed in the system property the API reads for the feed. The cases are prediction merging,
 * sorting, capping and error handling; BART station lists and departures; remaining-time and
 * predicted-time text; radius searches for nearby stops; and choosing an agency from the current
 * city. After each test the server is stopped and both feed URLs are set back to the shared
 * feed's, so later tests use the regular feed.
 */
package ca.melvevex.tracker_all_lite.net;

import static org.junit.Assert.*;

import android.location.Location;

import ca.melvevex.tracker_all_lite.AppTestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class TrackerAPITest extends AppTestCase {

	/**
	 * One shared instance, so state such as the agency carries over between tests; tests that need
	 * an agency set it themselves.
	 */
	private final TrackerAPI api = TrackerAPI.getInstance();
	private HttpServer server;
	/**
	 * Both fields are volatile because the server's handler thread reads answer and writes asked
	 * while the test thread does the reverse.
	 */
	private volatile String answer;
	private volatile String asked;

	/** Serves the answer set in the test at the given feed property. */
	private void serve(String property) throws IOException {
		// Port 0 lets the OS pick a free port, which is then read back into the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The query string is kept so tests can assert parameters such as stopId=14006.
				asked = ex.getRequestURI().getQuery();
				byte[] b = answer.getBytes("UTF-8");
				// The content length is the exact count of UTF-8 bytes written.
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.start();
		// The "/" context matches any path, so the /f path of the URL is served too.
		System.setProperty(property, "http://127.0.0.1:" + server.getAddress().getPort() + "/f");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		// Both URLs are restored even if the test changed only one of them, or changed them
		// mid-test.
		System.setProperty("tracker.nextbus.url", feed.nextbusUrl());
		System.setProperty("tracker.bart.url", feed.bartUrl());
	}

	private static String p(int min, String vehicle, String dirTag, boolean departure) {
		// p(9, "1503", "N_O", true) gives <prediction minutes="9" isDeparture="true"
		// vehicle="1503" dirTag="N_O"/>.
		return "<prediction minutes=\"" + min + "\" isDeparture=\"" + departure + "\" vehicle=\"" + vehicle
				+ "\" dirTag=\"" + dirTag + "\"/>";
	}

	/** Fields 1-4 and 6-11 of each row, the ones callers read. */
	private static List<String> read(List<String[]> rows) {
		List<String> out = new ArrayList<String>();
		for (String[] r : rows) {
			// Field 5 is skipped, and the rest are joined with "|" for compact comparison.
			out.add(r[1] + "|" + r[2] + "|" + r[3] + "|" + r[4] + "|" + r[6] + "|" + r[7] + "|" + r[8] + "|"
					+ r[9] + "|" + r[10] + "|" + r[11]);
		}
		return out;
	}

	private static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	private static float metres(Location from, double lat, double lon) {
		float[] d = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), lat, lon, d);
		return d[0];
	}

	@Test
	public void predictionsMergedSortedCappedAndErrors() throws Exception {
		serve("tracker.nextbus.url");
		api.setAgency("sf-muni");
		String out = "Outbound to Ocean Beach";
		answer = "<body><predictions routeTag=\"N\" routeTitle=\"N-Judah\" stopTitle=\"Church St\"><direction title=\""
				+ out + "\">" + p(9, "1503", "N_O", true) + p(1, "1501", "N_O", true) + "</direction></predictions>"
				+ "<predictions routeTag=\"J\" routeTitle=\"J-Church\" stopTitle=\"Church St\"><direction title=\"In\">"
				+ p(15, "1422", "J_I", false) + p(4, "1420", "J_I", false) + "</direction></predictions></body>";
		// Four predictions from two routes are merged and sorted by minutes (1, 4, 9, 15) and
		// capped at 3, so 15 is dropped; field 1 is "D" for a departure and empty for an arrival.
		assertEquals(Arrays.asList("D|14006|Church St|1501|N|N-Judah|" + out + "|" + out + "|1|N_O",
				"|14006|Church St|1420|J|J-Church|In|In|4|J_I",
				"D|14006|Church St|1503|N|N-Judah|" + out + "|" + out + "|9|N_O"),
				read(api.getPredictions(null, null, "14006", 3, false)));
		assertTrue(asked.contains("stopId=14006"));

		answer = "<body><predictions routeTag=\"N\" routeTitle=\"N-Judah\" stopTitle=\"Church St\""
				+ " dirTitleBecauseNoPredictions=\"" + out + "\"/></body>";
		// A predictions element with no predictions, only a direction title, yields an empty list.
		assertTrue(api.getPredictionsForCurrLocSchedule(-1, -1, "14006", 5).isEmpty());

		answer = "<body><Error shouldRetry=\"false\">stopId=99999 is not valid</Error></body>";
		// A feed Error becomes a single row with "invalid stopId" at index 3.
		List<String[]> rows = api.getPredictions(null, null, "99999", 5, false);
		assertEquals(1, rows.size());
		assertEquals("invalid stopId", rows.get(0)[3]);

		// With the server gone the request fails, and an empty list comes back instead of an
		// exception.
		server.stop(0);
		assertTrue(api.getPredictions(null, null, "14006", 5, false).isEmpty());
	}

	@Test
	public void bartStationsAndDepartures() throws Exception {
		// The station list parsed from the asset begins with an empty entry, which puts
		// Embarcadero at index 5.
		api.getBartDetailedStops(app.getAssets().open("bartstn.xml"));
		assertEquals(Arrays.asList("", "Richmond", "Downtown Berkeley", "MacArthur", "12th St. Oakland City Center",
				"Embarcadero", "Powell St.", "24th St. Mission", "Daly City", "Millbrae"),
				Arrays.asList(api.getBartStopsForSchedule("ROUTE 7")));

		serve("tracker.bart.url");
		answer = "<root><station><name>Embarcadero</name><abbr>EMBR</abbr>"
				+ "<etd><destination>Millbrae</destination><abbreviation>MLBR</abbreviation>"
				+ "<estimate><minutes>12</minutes><platform>2</platform><direction>South</direction></estimate>"
				+ "<estimate><minutes>Leaving</minutes><platform>2</platform><direction>South</direction></estimate></etd>"
				+ "<etd><destination>Richmond</destination><abbreviation>RICH</abbreviation>"
				+ "<estimate><minutes>3</minutes><platform>1</platform><direction>North</direction></estimate></etd>"
				+ "</station></root>";
		// Station index 5 selects EMBR (checked via orig=EMBR), and 2 selects the platform-2 South
		// departures; "Leaving" becomes -2, so it sorts ahead of 12.
		assertEquals(Arrays.asList("D|EMBR|Embarcadero|Platform 2|MLBR|Millbrae|Millbrae|South|-2|South",
				"D|EMBR|Embarcadero|Platform 2|MLBR|Millbrae|Millbrae|South|12|South"),
				read(api.getBartPredictionsForSchedule(5, 2, 5)));
		assertTrue(asked.contains("orig=EMBR"));
		// Selector 1 returns only the platform-1 North departure to Richmond.
		assertEquals(Arrays.asList("D|EMBR|Embarcadero|Platform 1|RICH|Richmond|Richmond|North|3|North"),
				read(api.getBartPredictionsForSchedule(5, 1, 5)));

		System.setProperty("tracker.bart.url", feed.bartUrl());
		// The regular feed returns nothing for the unknown station XXXX.
		assertTrue(api.getBartPredictions("XXXX", null, 5, false).isEmpty());
	}

	@Test
	public void remainingAndPredictedTimes() {
		// Numbers are bare, "min" or "min left" depending on the flags; zero or below becomes
		// ARRIVED when the second flag is set; non-numeric text such as "soon" passes through.
		assertEquals("7", api.getRemainingTime("7", false, false, true));
		assertEquals("ARRIVED", api.getRemainingTime("0", true, false, true));
		assertEquals("ARRIVED", api.getRemainingTime("-1", true, false, false));
		assertEquals("7 min", api.getRemainingTime("7", true, true, false));
		assertEquals("7 min left", api.getRemainingTime("7", true, false, true));
		assertEquals("7 min", api.getRemainingTime("7", true, false, false));
		assertEquals("soon", api.getRemainingTime("soon", true, false, true));

		SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.US);
		// The expected time is formatted before and after the call, so a minute rollover during
		// the call still passes.
		String before = f.format(new Date(System.currentTimeMillis() + 10 * 60000L));
		String shown = api.getPredictedTime("10");
		String after = f.format(new Date(System.currentTimeMillis() + 10 * 60000L));
		assertTrue(shown, shown.equals(before) || shown.equals(after));
	}

	@Test
	public void nearbyStopsWithinRadius() throws Exception {
		api.setAgency("sf-muni");
		Location here = at(37.76942, -122.42902);
		// 14008 and 14007 lie about 340 m and 357 m away: the radius falls between them
		double km = (metres(here, 37.76944, -122.43289) + metres(here, 37.76931, -122.43307)) / 2000;
		List<String> ids = new ArrayList<String>();
		for (String[] s : api.getNearbyStops("N", here, km)) {
			ids.add(s[5]);
			if (s[5].equals("14008")) {
				// Index 1 is the stop title, 3 and 4 its latitude and longitude, and 5 the stop
				// id.
				assertEquals("Duboce Ave & Noe St|37.76944|-122.43289", s[1] + "|" + s[3] + "|" + s[4]);
			}
		}
		assertEquals(Arrays.asList("14005", "14006", "14008"), sorted(ids));
		// A null location yields an empty list.
		assertTrue(api.getNearbyStops("N", null, 5).isEmpty());

		Location embr = at(37.792874, -122.397020);
		// The radius lies midway between Powell St. and the next station's point, so only EMBR and
		// POWL fall inside it.
		km = (metres(embr, 37.784471, -122.407974) + metres(embr, 37.752470, -122.418143)) / 2000;
		ids.clear();
		for (String[] s : api.getNearbyBartStops(app.getAssets().open("bartstn.xml"), embr, km)) {
			ids.add(s[5]);
		}
		assertEquals(Arrays.asList("EMBR", "POWL"), sorted(ids));
		// A null location yields an empty list even with a 50 km radius.
		assertTrue(api.getNearbyBartStops(app.getAssets().open("bartstn.xml"), null, 50).isEmpty());
	}

	@Test
	public void locationBasedTransitFromCity() {
		// After setLocation places the device in Toronto, the result is agency tag, title and
		// short name for Toronto's transit.
		setLocation(43.64, -79.4, "Toronto");
		assertArrayEquals(new String[] { "ttc", "Toronto Transit Commission", "TTC" },
				api.getLocationBasedTransit(at(43.64, -79.4)));
		setLocation(48.85, 2.35, "Paris");
		// A city with no supported agency gives three empty strings, and so does a null location.
		assertArrayEquals(new String[] { "", "", "" }, api.getLocationBasedTransit(at(48.85, 2.35)));
		assertArrayEquals(new String[] { "", "", "" }, api.getLocationBasedTransit(null));
	}
}
