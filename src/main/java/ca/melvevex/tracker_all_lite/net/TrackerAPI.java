package ca.melvevex.tracker_all_lite.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client for the NextBus public XML feed and BART's API. One shared instance holds the selected
 * agency and the lists it last handed out, since callers come back with spinner positions.
 * Spinner arrays have a placeholder at index 0. A failed download gives an empty list or array.
 * Downloads are synchronized; the getters the UI thread calls read fields that are only ever
 * replaced whole, so they never wait for a download.
 */
public class TrackerAPI {

	private static final String NEXTBUS_PROPERTY = "tracker.nextbus.url";
	private static final String NEXTBUS_DEFAULT = "http://webservices.nextbus.com/service/publicXMLFeed";
	private static final String BART_PROPERTY = "tracker.bart.url";
	private static final String BART_DEFAULT = "http://api.bart.gov/api";
	// BART's published public key
	private static final String BART_KEY = "MW9S-E7SL-26DU-VV8V";

	private static final String BART_TAG = "bart";
	private static final String[] BART_AGENCY = { BART_TAG, "Bay Area Rapid Transit(BART)", "BART", "" };
	private static final String[] BART_DIRECTIONS = { "North", "South" };

	private static final String PLACEHOLDER = "";
	private static final String INVALID_STOP = "invalid stopId";
	private static final int TIMEOUT = 10000;
	private static final double EARTH_RADIUS_KM = 6371.0;

	private static TrackerAPI instance;

	/** Selected agency tag. */
	private volatile String agency;
	/** Agencies last downloaded, BART included: {tag, title, shortTitle, regionTitle}. */
	private volatile List<String[]> agencies = new ArrayList<String[]>();
	/** Routes last handed out: {tag, title, x}. */
	private volatile List<String[]> routes = new ArrayList<String[]>();
	/** Route config last loaded. */
	private volatile RouteConfig config;
	/** Stop list last handed out: {tag, title, dirTag, lat, lon, stopId, trackTitle}. */
	private volatile List<String[]> stops = new ArrayList<String[]>();
	/** BART stations last read. */
	private volatile List<Station> stations = new ArrayList<Station>();

	private static class RouteConfig {
		String agency;
		String route;
		/** {tag, title, lat, lon, stopId} in feed order. */
		List<String[]> stops = new ArrayList<String[]>();
		Map<String, String[]> stopsByTag = new HashMap<String, String[]>();
		List<Direction> directions = new ArrayList<Direction>();
		List<Direction> uiDirections = new ArrayList<Direction>();
	}

	private static class Direction {
		String tag;
		String title;
		List<String> stopTags = new ArrayList<String>();
	}

	private static class Station {
		String name;
		String abbr;
		String lat;
		String lon;
		List<String> routes = new ArrayList<String>();
	}

	private TrackerAPI() {
	}

	public static synchronized TrackerAPI getInstance() {
		if (instance == null) {
			instance = new TrackerAPI();
		}
		return instance;
	}

	/* Agencies ================================================================================ */

	/** {placeholder, titles...} of the feed's agencies plus BART, in title order. */
	public synchronized String[] getAgenciesForSchedule() {
		loadAgencies();
		return titles(agencies, 1);
	}

	public void setAgencyURL(int position) {
		String[] row = at(agencies, position - 1);
		if (row != null) {
			agency = row[0];
		}
	}

	public void setAgency(String agencyTag) {
		agency = agencyTag;
	}

	public boolean isBart() {
		return BART_TAG.equals(agency);
	}

	/** {tag, title, shortTitle} of the agency at that spinner position. */
	public String[] getAgency(int position) {
		String[] row = at(agencies, position - 1);
		if (row == null) {
			return new String[] { "", "", "" };
		}
		return new String[] { row[0], row[1], row[2] };
	}

	/**
	 * {tag, title, shortTitle} of the first agency whose title or region holds the city of the
	 * location, or {"", "", ""}.
	 */
	public String[] getLocationBasedTransit(Location location) {
		String[] none = new String[] { "", "", "" };
		String city = cityOf(location);
		if (city == null || city.length() == 0) {
			return none;
		}
		for (String[] row : agencies) {
			if (row[1].contains(city) || row[3].contains(city)) {
				return new String[] { row[0], row[1], row[2] };
			}
		}
		return none;
	}

	private void loadAgencies() {
		List<String[]> list = new ArrayList<String[]>();
		Document doc = fetch(nextbus("agencyList"));
		if (doc != null) {
			for (Element e : children(doc.getDocumentElement(), "agency")) {
				list.add(new String[] { e.getAttribute("tag"), e.getAttribute("title"),
						e.getAttribute("shortTitle"), e.getAttribute("regionTitle") });
			}
		}
		if (!list.isEmpty()) {
			list.add(BART_AGENCY);
			Collections.sort(list, new Comparator<String[]>() {
				@Override
				public int compare(String[] a, String[] b) {
					return a[1].compareToIgnoreCase(b[1]);
				}
			});
		}
		agencies = list;
	}

	/** Locality of the location from the platform geocoder, or null. */
	@SuppressWarnings("deprecation")
	private static String cityOf(Location location) {
		if (location == null) {
			return null;
		}
		try {
			Context context = currentApplication();
			if (context == null || !Geocoder.isPresent()) {
				return null;
			}
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			return found.get(0).getLocality();
		} catch (Exception e) {
			return null;
		}
	}

	/** The running Application; Geocoder needs a Context and callers pass none. */
	private static Context currentApplication() throws Exception {
		return (Context) Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication").invoke(null);
	}

	/* Routes, directions and stops ============================================================ */

	/** {placeholder, route titles...} of the selected agency. */
	public synchronized String[] getRoutesForSchedule() {
		loadRoutes();
		return titles(routes, 1);
	}

	/** Route titles of the selected agency, no placeholder. */
	public synchronized String[] getRoutesForFindStop() {
		loadRoutes();
		String[] result = new String[routes.size()];
		for (int i = 0; i < routes.size(); i++) {
			result[i] = routes.get(i)[1];
		}
		return result;
	}

	/** {tag, title, x}: x is the tag, or the routeID ("ROUTE 7") for BART. */
	public String[] getSelectedRouteForSchedule(int position) {
		String[] row = at(routes, position - 1);
		if (row == null) {
			return new String[] { "", "", "" };
		}
		return new String[] { row[0], row[1], row[2] };
	}

	public String[] getSelectedRouteForFindStop(int position) {
		String[] row = at(routes, position);
		if (row == null) {
			return new String[] { "", "" };
		}
		return new String[] { row[0], row[1] };
	}

	private void loadRoutes() {
		List<String[]> list = new ArrayList<String[]>();
		if (BART_TAG.equals(agency)) {
			Document doc = fetch(bart("route.aspx?cmd=routes"));
			if (doc != null) {
				NodeList nodes = doc.getElementsByTagName("route");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					list.add(new String[] { text(e, "abbr"), text(e, "name"), text(e, "routeID") });
				}
			}
		} else {
			Document doc = fetch(nextbus("routeList") + "&a=" + encode(agency));
			if (doc != null) {
				for (Element e : children(doc.getDocumentElement(), "route")) {
					String tag = e.getAttribute("tag");
					list.add(new String[] { tag, e.getAttribute("title"), tag });
				}
			}
		}
		routes = list;
	}

	/** {placeholder, direction titles...}; BART has North and South. */
	public synchronized String[] getDirectionsForSchedule(int routePosition) {
		if (BART_TAG.equals(agency)) {
			return new String[] { PLACEHOLDER, BART_DIRECTIONS[0], BART_DIRECTIONS[1] };
		}
		RouteConfig rc = routeConfigAt(routePosition);
		if (rc == null || rc.uiDirections.isEmpty()) {
			return new String[0];
		}
		String[] result = new String[rc.uiDirections.size() + 1];
		result[0] = PLACEHOLDER;
		for (int i = 0; i < rc.uiDirections.size(); i++) {
			result[i + 1] = rc.uiDirections.get(i).title;
		}
		return result;
	}

	/** {placeholder, stop titles...} of that direction, kept as the last stop list. */
	public synchronized String[] getStopsForSchedule(int routePosition, int directionPosition) {
		List<String[]> list = new ArrayList<String[]>();
		RouteConfig rc = routeConfigAt(routePosition);
		Direction dir = rc == null ? null : at(rc.uiDirections, directionPosition - 1);
		if (dir != null) {
			for (String tag : dir.stopTags) {
				String[] s = rc.stopsByTag.get(tag);
				if (s != null) {
					list.add(new String[] { s[0], s[1], dir.tag, s[2], s[3], s[4],
							rc.route + " @ " + s[1] });
				}
			}
		}
		stops = list;
		return titles(list, 1);
	}

	/** Row of the last stop list at that spinner position. */
	public String[] getStopInquiry(int stopPosition) {
		String[] row = at(stops, stopPosition - 1);
		if (row == null) {
			return new String[] { "", "", "", "", "", "", "" };
		}
		return row.clone();
	}

	private RouteConfig routeConfigAt(int routePosition) {
		String[] route = at(routes, routePosition - 1);
		return route == null ? null : routeConfig(route[0]);
	}

	/** Route config of the selected agency, reused while it is the last one loaded. */
	private RouteConfig routeConfig(String routeTag) {
		if (config != null && config.route.equals(routeTag) && config.agency.equals(agency)) {
			return config;
		}
		Document doc = fetch(nextbus("routeConfig") + "&a=" + encode(agency) + "&r=" + encode(routeTag));
		if (doc == null) {
			return null;
		}
		List<Element> routeElements = children(doc.getDocumentElement(), "route");
		if (routeElements.isEmpty()) {
			return null;
		}
		Element route = routeElements.get(0);
		RouteConfig rc = new RouteConfig();
		rc.agency = String.valueOf(agency);
		rc.route = routeTag;
		for (Element e : children(route, "stop")) {
			String[] s = new String[] { e.getAttribute("tag"), e.getAttribute("title"),
					e.getAttribute("lat"), e.getAttribute("lon"), e.getAttribute("stopId") };
			rc.stops.add(s);
			rc.stopsByTag.put(s[0], s);
		}
		for (Element e : children(route, "direction")) {
			Direction d = new Direction();
			d.tag = e.getAttribute("tag");
			d.title = e.getAttribute("title");
			for (Element s : children(e, "stop")) {
				d.stopTags.add(s.getAttribute("tag"));
			}
			rc.directions.add(d);
			if ("true".equals(e.getAttribute("useForUI"))) {
				rc.uiDirections.add(d);
			}
		}
		config = rc;
		return rc;
	}

	/* Map data ================================================================================ */

	/** {tag, title, dirTag, lat, lon, stopId} of the stops of that direction of the route. */
	public synchronized List<String[]> getStops(String routeTag, String dirTag) {
		List<String[]> list = new ArrayList<String[]>();
		RouteConfig rc = routeConfig(routeTag);
		if (rc == null) {
			return list;
		}
		for (Direction d : rc.directions) {
			if (d.tag.equals(dirTag)) {
				for (String tag : d.stopTags) {
					String[] s = rc.stopsByTag.get(tag);
					if (s != null) {
						list.add(new String[] { s[0], s[1], d.tag, s[2], s[3], s[4] });
					}
				}
				break;
			}
		}
		return list;
	}

	/** {tag, title, "", lat, lon, stopId} of the route's stops within radiusKm of the location. */
	public synchronized List<String[]> getNearbyStops(String routeTag, Location location, double radiusKm) {
		List<String[]> list = new ArrayList<String[]>();
		if (location == null) {
			return list;
		}
		RouteConfig rc = routeConfig(routeTag);
		if (rc == null) {
			return list;
		}
		for (String[] s : rc.stops) {
			if (within(location, s[2], s[3], radiusKm)) {
				list.add(new String[] { s[0], s[1], "", s[2], s[3], s[4] });
			}
		}
		return list;
	}

	/**
	 * {id, secsSinceReport, lat, lon, heading, dirTag, predictable} of the route's vehicles, or of
	 * the one vehicle given. Heading is a whole number, -1 when unknown.
	 */
	public synchronized List<String[]> getVehicles(String vehicleId, String x, String routeTag) {
		List<String[]> list = new ArrayList<String[]>();
		Document doc = fetch(nextbus("vehicleLocations") + "&a=" + encode(agency) + "&r="
				+ encode(routeTag) + "&t=0");
		if (doc == null) {
			return list;
		}
		for (Element e : children(doc.getDocumentElement(), "vehicle")) {
			String id = e.getAttribute("id");
			if (vehicleId != null && !vehicleId.equals(id)) {
				continue;
			}
			int heading;
			try {
				heading = (int) Double.parseDouble(e.getAttribute("heading"));
			} catch (NumberFormatException ex) {
				heading = -1;
			}
			if (heading < 0) {
				heading = -1;
			}
			list.add(new String[] { id, e.getAttribute("secsSinceReport"), e.getAttribute("lat"),
					e.getAttribute("lon"), String.valueOf(heading), e.getAttribute("dirTag"),
					e.getAttribute("predictable") });
		}
		return list;
	}

	/* Predictions ============================================================================= */

	/** Predictions at a stop number; routeTag null = every route. dirTag and flag are unused. */
	public synchronized List<String[]> getPredictions(String routeTag, String dirTag, String stopNumber,
			int num, boolean flag) {
		return cap(fetchPredictions(routeTag, stopNumber), num);
	}

	/** -1/-1 = every route at the stop of the last stop list; else that route and direction. */
	public synchronized List<String[]> getPredictionsForSchedule(int routePosition, int directionPosition,
			int stopPosition, int num) {
		List<String[]> list = new ArrayList<String[]>();
		String[] stop = at(stops, stopPosition - 1);
		if (stop == null) {
			return list;
		}
		if (routePosition == -1 && directionPosition == -1) {
			return cap(fetchPredictions(null, stop[5]), num);
		}
		String[] route = at(routes, routePosition - 1);
		RouteConfig rc = route == null ? null : routeConfig(route[0]);
		Direction dir = rc == null ? null : at(rc.uiDirections, directionPosition - 1);
		if (dir == null) {
			return list;
		}
		List<String[]> all = fetchPredictions(route[0], stop[5]);
		if (isInvalidStop(all)) {
			return all;
		}
		for (String[] row : all) {
			if (dir.tag.equals(row[11])) {
				list.add(row);
			}
		}
		return cap(list, num);
	}

	/** Every route at that stop number; the positions are unused (callers pass -1). */
	public synchronized List<String[]> getPredictionsForCurrLocSchedule(int routePosition,
			int directionPosition, String stopNumber, int num) {
		return cap(fetchPredictions(null, stopNumber), num);
	}

	/** Departures at the station of the last stop list, in the direction at that position. */
	public synchronized List<String[]> getBartPredictionsForSchedule(int stopPosition, int directionPosition,
			int num) {
		List<String[]> list = new ArrayList<String[]>();
		String[] stop = at(stops, stopPosition - 1);
		if (stop == null || directionPosition < 1 || directionPosition > BART_DIRECTIONS.length) {
			return list;
		}
		String direction = BART_DIRECTIONS[directionPosition - 1];
		for (String[] row : fetchBartPredictions(stop[5])) {
			if (direction.equals(row[11])) {
				list.add(row);
			}
		}
		return cap(list, num);
	}

	/** Every departure at the station. */
	public List<String[]> getBartPredictionsForCurrLocSchedule(String abbr, String x, int num) {
		return cap(fetchBartPredictions(abbr), num);
	}

	/** Every departure at the station; flag is unused. */
	public List<String[]> getBartPredictions(String abbr, String x, int num, boolean flag) {
		return getBartPredictionsForCurrLocSchedule(abbr, x, num);
	}

	/** Unsorted rows of a NextBus predictions request, or the single invalid-stop row. */
	private List<String[]> fetchPredictions(String routeTag, String stopNumber) {
		List<String[]> list = new ArrayList<String[]>();
		String address = nextbus("predictions") + "&a=" + encode(agency) + "&stopId=" + encode(stopNumber);
		if (routeTag != null) {
			address += "&routeTag=" + encode(routeTag);
		}
		Document doc = fetch(address);
		if (doc == null) {
			return list;
		}
		Element body = doc.getDocumentElement();
		if (!children(body, "Error").isEmpty()) {
			list.add(new String[] { "", "", "", INVALID_STOP, "", "", "", "", "", "", "0", "" });
			return list;
		}
		for (Element p : children(body, "predictions")) {
			for (Element d : children(p, "direction")) {
				String dirTitle = d.getAttribute("title");
				for (Element e : children(d, "prediction")) {
					list.add(new String[] { String.valueOf(agency),
							"true".equals(e.getAttribute("isDeparture")) ? "D" : "",
							stopNumber, p.getAttribute("stopTitle"), e.getAttribute("vehicle"),
							e.getAttribute("block"), p.getAttribute("routeTag"),
							p.getAttribute("routeTitle"), dirTitle, dirTitle,
							e.getAttribute("minutes"), e.getAttribute("dirTag") });
				}
			}
		}
		return list;
	}

	/** Unsorted rows of every BART estimate at the station; empty on an error answer. */
	private static List<String[]> fetchBartPredictions(String abbr) {
		List<String[]> list = new ArrayList<String[]>();
		Document doc = fetch(bart("etd.aspx?cmd=etd&orig=" + encode(abbr)));
		if (doc == null || doc.getElementsByTagName("error").getLength() > 0) {
			return list;
		}
		NodeList stationNodes = doc.getElementsByTagName("station");
		if (stationNodes.getLength() == 0) {
			return list;
		}
		Element station = (Element) stationNodes.item(0);
		String name = text(station, "name");
		String stationAbbr = text(station, "abbr");
		for (Element etd : children(station, "etd")) {
			String destination = text(etd, "destination");
			String destinationAbbr = text(etd, "abbreviation");
			for (Element e : children(etd, "estimate")) {
				String minutes = text(e, "minutes");
				if ("Leaving".equalsIgnoreCase(minutes)) {
					minutes = "-2";
				}
				String direction = text(e, "direction");
				list.add(new String[] { BART_TAG, "D", stationAbbr, name, "Platform " + text(e, "platform"),
						"", destinationAbbr, destination, destination, direction, minutes, direction });
			}
		}
		return list;
	}

	private static boolean isInvalidStop(List<String[]> rows) {
		return rows.size() == 1 && INVALID_STOP.equals(rows.get(0)[3]);
	}

	/** Sorts rows by minutes, ascending, and keeps the first num. */
	private static List<String[]> cap(List<String[]> rows, int num) {
		List<String[]> sorted = new ArrayList<String[]>(rows);
		Collections.sort(sorted, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				int ma = minutes(a[10]);
				int mb = minutes(b[10]);
				return ma < mb ? -1 : (ma == mb ? 0 : 1);
			}
		});
		List<String[]> result = new ArrayList<String[]>();
		for (int i = 0; i < sorted.size() && i < num; i++) {
			result.add(sorted.get(i));
		}
		return result;
	}

	private static int minutes(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/* BART stations =========================================================================== */

	/** Reads the station asset into the known stations and closes the stream. */
	public synchronized void getBartDetailedStops(InputStream bartStations) {
		stations = readStations(bartStations);
	}

	/** {placeholder, names...} of the stations the route stops at, kept as the last stop list. */
	public synchronized String[] getBartStopsForSchedule(String routeId) {
		List<String[]> list = new ArrayList<String[]>();
		for (Station s : stations) {
			if (s.routes.contains(routeId)) {
				list.add(new String[] { s.abbr, s.name, "", s.lat, s.lon, s.abbr, s.name });
			}
		}
		stops = list;
		return titles(list, 1);
	}

	/** {abbr, name, "", lat, lon, abbr} of the stations within radiusKm of the location. */
	public synchronized List<String[]> getNearbyBartStops(InputStream bartStations, Location location,
			double radiusKm) {
		stations = readStations(bartStations);
		List<String[]> list = new ArrayList<String[]>();
		if (location == null) {
			return list;
		}
		for (Station s : stations) {
			if (within(location, s.lat, s.lon, radiusKm)) {
				list.add(new String[] { s.abbr, s.name, "", s.lat, s.lon, s.abbr });
			}
		}
		return list;
	}

	private static List<Station> readStations(InputStream in) {
		List<Station> list = new ArrayList<Station>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			NodeList nodes = doc.getElementsByTagName("station");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Station s = new Station();
				s.name = text(e, "name");
				s.abbr = text(e, "abbr");
				s.lat = text(e, "gtfs_latitude");
				s.lon = text(e, "gtfs_longitude");
				for (String side : new String[] { "north_routes", "south_routes" }) {
					for (Element group : children(e, side)) {
						for (Element r : children(group, "route")) {
							s.routes.add(r.getTextContent().trim());
						}
					}
				}
				list.add(s);
			}
		} catch (Exception e) {
			list.clear();
		} finally {
			close(in);
		}
		return list;
	}

	/* Times =================================================================================== */

	/** The clock now, "h:mm:ss a". */
	public String getSystemTime() {
		return new SimpleDateFormat("h:mm:ss a", Locale.US).format(new Date());
	}

	/** The clock time that many minutes from now, "h:mm a"; negative counts as 0. */
	public String getPredictedTime(String minutes) {
		int m;
		try {
			m = Integer.parseInt(minutes.trim());
		} catch (NumberFormatException e) {
			return minutes;
		}
		if (m < 0) {
			m = 0;
		}
		Date at = new Date(System.currentTimeMillis() + m * 60000L);
		return new SimpleDateFormat("h:mm a", Locale.US).format(at);
	}

	/**
	 * Remaining time. format=false: the bare number. Otherwise "ARRIVED" at 0 or less, else
	 * "N min", or "N min left" in the long form (shortForm=false) with left=true.
	 */
	public String getRemainingTime(String minutes, boolean format, boolean shortForm, boolean left) {
		int m;
		try {
			m = Integer.parseInt(minutes.trim());
		} catch (NumberFormatException e) {
			return minutes;
		}
		if (!format) {
			return String.valueOf(m);
		}
		if (m <= 0) {
			return "ARRIVED";
		}
		if (shortForm) {
			return m + " min";
		}
		return left ? m + " min left" : m + " min";
	}

	/* Helpers ================================================================================= */

	private static String nextbus(String command) {
		return System.getProperty(NEXTBUS_PROPERTY, NEXTBUS_DEFAULT) + "?command=" + command;
	}

	private static String bart(String pathAndQuery) {
		return System.getProperty(BART_PROPERTY, BART_DEFAULT) + "/" + pathAndQuery + "&key=" + BART_KEY;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/** GETs the address and parses the answer; null on any failure. */
	private static Document fetch(String address) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			in = conn.getInputStream();
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Direct child elements with that name. */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Trimmed text of the first direct child with that name, or "". */
	private static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
	}

	private static <T> T at(List<T> list, int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/** {placeholder, field of each row...}, or an empty array for no rows. */
	private static String[] titles(List<String[]> rows, int field) {
		if (rows.isEmpty()) {
			return new String[0];
		}
		String[] result = new String[rows.size() + 1];
		result[0] = PLACEHOLDER;
		for (int i = 0; i < rows.size(); i++) {
			result[i + 1] = rows.get(i)[field];
		}
		return result;
	}

	/** Great-circle (haversine) distance from the location is at most radiusKm. */
	private static boolean within(Location location, String lat, String lon, double radiusKm) {
		double lat2;
		double lon2;
		try {
			lat2 = Double.parseDouble(lat);
			lon2 = Double.parseDouble(lon);
		} catch (NumberFormatException e) {
			return false;
		}
		double phi1 = Math.toRadians(location.getLatitude());
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - location.getLongitude());
		double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		double distance = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
		return distance <= radiusKm;
	}
}
