// Stand-in for the NextBus public XML feed and BART's API, for runs and tests on 127.0.0.1.
// Answers are computed from /feedserver/transit.xml (class path) and the clock.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves a NextBus-style public XML feed and BART-style route and departure answers over HTTP on
 * 127.0.0.1. The constructor reads /feedserver/transit.xml once, then starts the server; each
 * request is answered from that fixed timetable and the server clock. The clock is the system time
 * plus whatever shiftClock has added. Every trip repeats at its route's headway, counted from the
 * epoch. Unlike the real services, no vehicle is tracked: predictions, positions and departures
 * are all computed from the timetable, so equal inputs at the same shifted time always give the
 * same answer.
 */
public class FeedServer {

	private static final long MINUTE = 60000L;
	private static final long WINDOW = 60 * MINUTE;

	static class Stop {
		String tag, stopId, title;
		double lat, lon;
	}

	static class Direction {
		String tag, title, name;
		List<Stop> stops = new ArrayList<Stop>();
		List<Integer> at = new ArrayList<Integer>(); // minutes from the first stop
	}

	static class Route {
		String tag, title, color, oppositeColor;
		long headway;
		String[] vehicles;
		List<Direction> directions = new ArrayList<Direction>();
	}

	static class Agency {
		String tag, title, shortTitle, regionTitle;
		Map<String, Stop> stopsByTag = new HashMap<String, Stop>();
		Map<String, Stop> stopsById = new HashMap<String, Stop>();
		List<Route> routes = new ArrayList<Route>();
	}

	static class Station {
		String abbr, name, south, north;
	}

	static class BartRoute {
		String number, name, direction, color, hexcolor, length;
		List<Station> stations = new ArrayList<Station>();
		List<Integer> at = new ArrayList<Integer>();
	}

	/** A request the feed answers with its Error form. */
	static class Fail extends Exception {
		Fail(String message) {
			super(message);
		}
	}

	private final HttpServer server;
	private final List<Agency> agencies = new ArrayList<Agency>();
	private final Map<String, Station> stations = new HashMap<String, Station>();
	private final List<BartRoute> bartRoutes = new ArrayList<BartRoute>();
	private long bartHeadway;
	private volatile long clockShift;

	private FeedServer(int port) throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/publicXMLFeed", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (!"/service/publicXMLFeed".equals(ex.getRequestURI().getPath())) {
					send(ex, 404, "Not found");
					return;
				}
				Map<String, String> q = query(ex);
				String body;
				try {
					body = nextbus(q, now());
				} catch (Fail f) {
					// Every error is sent with HTTP 200 and shouldRetry="false"; the real feed
					// marks some errors as retryable.
					body = "<Error shouldRetry=\"false\">" + esc(f.getMessage()) + "</Error>";
				}
				send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>" + body + "</body>");
			}
		});
		server.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				Map<String, String> q = query(ex);
				String body = null;
				// Any key parameter is ignored here, while the real BART API requires a valid key.
				// Only the routes and etd commands are answered.
				if (path.equals("/api/route.aspx") && "routes".equals(q.get("cmd"))) {
					body = bartRoutes();
				} else if (path.equals("/api/etd.aspx") && "etd".equals(q.get("cmd"))) {
					body = etd(q.get("orig"), now());
				}
				if (body == null) {
					send(ex, 404, "Not found");
				} else {
					send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + body + "</root>");
				}
			}
		});
		server.start();
	}

	public static FeedServer start(int port) throws IOException {
		return new FeedServer(port);
	}

	/** Moves this server's clock, so a run or test can see later answers without waiting. */
	public void shiftClock(long millis) {
		clockShift += millis;
	}

	private long now() {
		return System.currentTimeMillis() + clockShift;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String nextbusUrl() {
		return "http://127.0.0.1:" + getPort() + "/service/publicXMLFeed";
	}

	public String bartUrl() {
		return "http://127.0.0.1:" + getPort() + "/api";
	}

	public static void main(String[] args) throws IOException {
		FeedServer fs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("tracker.nextbus.url=" + fs.nextbusUrl());
		System.out.println("tracker.bart.url=" + fs.bartUrl());
	}

	// ---- data ----

	private void load() throws IOException {
		InputStream in = FeedServer.class.getResourceAsStream("/feedserver/transit.xml");
		if (in == null) {
			throw new IOException("/feedserver/transit.xml not on the class path");
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("cannot read transit.xml: " + e);
		} finally {
			in.close();
		}
		for (Element ae : children(doc.getDocumentElement(), "agency")) {
			Agency a = new Agency();
			a.tag = ae.getAttribute("tag");
			a.title = ae.getAttribute("title");
			a.shortTitle = ae.getAttribute("shortTitle");
			a.regionTitle = ae.getAttribute("regionTitle");
			for (Element se : children(ae, "stop")) {
				Stop s = new Stop();
				s.tag = se.getAttribute("tag");
				s.stopId = se.getAttribute("stopId");
				s.title = se.getAttribute("title");
				s.lat = Double.parseDouble(se.getAttribute("lat"));
				s.lon = Double.parseDouble(se.getAttribute("lon"));
				a.stopsByTag.put(s.tag, s);
				a.stopsById.put(s.stopId, s);
			}
			for (Element re : children(ae, "route")) {
				Route r = new Route();
				r.tag = re.getAttribute("tag");
				r.title = re.getAttribute("title");
				r.color = re.getAttribute("color");
				r.oppositeColor = re.getAttribute("oppositeColor");
				r.headway = Long.parseLong(re.getAttribute("headway")) * MINUTE;
				r.vehicles = re.getAttribute("vehicles").trim().split("\\s+");
				for (Element de : children(re, "direction")) {
					Direction d = new Direction();
					d.tag = de.getAttribute("tag");
					d.title = de.getAttribute("title");
					d.name = de.getAttribute("name");
					int t = 0;
					for (Element se : children(de, "stop")) {
						t += Integer.parseInt(se.getAttribute("min"));
						d.stops.add(a.stopsByTag.get(se.getAttribute("tag")));
						d.at.add(t);
					}
					r.directions.add(d);
				}
				a.routes.add(r);
			}
			agencies.add(a);
		}
		Element be = children(doc.getDocumentElement(), "bart").get(0);
		bartHeadway = Long.parseLong(be.getAttribute("headway")) * MINUTE;
		for (Element se : children(be, "station")) {
			Station s = new Station();
			s.abbr = se.getAttribute("abbr");
			s.name = se.getAttribute("name");
			s.south = se.getAttribute("south");
			s.north = se.getAttribute("north");
			stations.put(s.abbr, s);
		}
		for (Element re : children(be, "route")) {
			BartRoute r = new BartRoute();
			r.number = re.getAttribute("number");
			r.name = re.getAttribute("name");
			r.direction = re.getAttribute("direction");
			r.color = re.getAttribute("color");
			r.hexcolor = re.getAttribute("hexcolor");
			r.length = re.getAttribute("length");
			int t = 0;
			for (Element se : children(re, "stop")) {
				t += Integer.parseInt(se.getAttribute("min"));
				r.stations.add(stations.get(se.getAttribute("abbr")));
				r.at.add(t);
			}
			bartRoutes.add(r);
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(name)) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	// ---- NextBus ----

	private String nextbus(Map<String, String> q, long now) throws Fail {
		String command = q.get("command");
		if ("agencyList".equals(command)) {
			List<Agency> sorted = new ArrayList<Agency>(agencies);
			Collections.sort(sorted, new Comparator<Agency>() {
				public int compare(Agency x, Agency y) {
					return x.title.compareTo(y.title);
				}
			});
			StringBuilder sb = new StringBuilder();
			for (Agency a : sorted) {
				sb.append("<agency").append(attr("tag", a.tag)).append(attr("title", a.title))
						.append(attr("shortTitle", a.shortTitle)).append(attr("regionTitle", a.regionTitle)).append("/>");
			}
			return sb.toString();
		}
		if (!"routeList".equals(command) && !"routeConfig".equals(command)
				&& !"predictions".equals(command) && !"vehicleLocations".equals(command)) {
			throw new Fail("command \"" + command + "\" is not valid.");
		}
		Agency a = null;
		for (Agency x : agencies) {
			if (x.tag.equals(q.get("a"))) {
				a = x;
			}
		}
		if (a == null) {
			throw new Fail("Agency parameter \"a=" + q.get("a") + "\" is not valid.");
		}
		if ("routeList".equals(command)) {
			StringBuilder sb = new StringBuilder();
			for (Route r : a.routes) {
				sb.append("<route").append(attr("tag", r.tag)).append(attr("title", r.title)).append("/>");
			}
			return sb.toString();
		}
		if ("predictions".equals(command)) {
			return predictions(a, q.get("stopId"), q.get("routeTag"), now);
		}
		Route r = route(a, q.get("r"));
		if ("routeConfig".equals(command)) {
			return routeConfig(r);
		}
		return vehicleLocations(r, now);
	}

	private static Route route(Agency a, String tag) throws Fail {
		for (Route r : a.routes) {
			if (r.tag.equals(tag)) {
				return r;
			}
		}
		throw new Fail("route r=" + tag + " is not valid for agency=" + a.tag);
	}

	private static String routeConfig(Route r) {
		List<Stop> stops = new ArrayList<Stop>();
		double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
		for (Direction d : r.directions) {
			for (Stop s : d.stops) {
				if (!stops.contains(s)) {
					stops.add(s);
				}
				latMin = Math.min(latMin, s.lat);
				latMax = Math.max(latMax, s.lat);
				lonMin = Math.min(lonMin, s.lon);
				lonMax = Math.max(lonMax, s.lon);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<route").append(attr("tag", r.tag)).append(attr("title", r.title))
				.append(attr("color", r.color)).append(attr("oppositeColor", r.oppositeColor))
				.append(attr("latMin", String.valueOf(latMin))).append(attr("latMax", String.valueOf(latMax)))
				.append(attr("lonMin", String.valueOf(lonMin))).append(attr("lonMax", String.valueOf(lonMax))).append(">");
		for (Stop s : stops) {
			sb.append("<stop").append(attr("tag", s.tag)).append(attr("title", s.title))
					.append(attr("lat", String.valueOf(s.lat))).append(attr("lon", String.valueOf(s.lon)))
					.append(attr("stopId", s.stopId)).append("/>");
		}
		for (Direction d : r.directions) {
			sb.append("<direction").append(attr("tag", d.tag)).append(attr("title", d.title))
					.append(attr("name", d.name)).append(attr("useForUI", "true")).append(">");
			for (Stop s : d.stops) {
				sb.append("<stop").append(attr("tag", s.tag)).append("/>");
			}
			sb.append("</direction>");
		}
		for (Direction d : r.directions) {
			sb.append("<path>");
			for (Stop s : d.stops) {
				sb.append("<point").append(attr("lat", String.valueOf(s.lat))).append(attr("lon", String.valueOf(s.lon))).append("/>");
			}
			sb.append("</path>");
		}
		return sb.append("</route>").toString();
	}

	private static String predictions(Agency a, String stopId, String routeTag, long now) throws Fail {
		Stop stop = stopId == null ? null : a.stopsById.get(stopId);
		if (stop == null) {
			throw new Fail("stopId=" + stopId + " is not valid for agency=" + a.tag);
		}
		List<Route> routes = new ArrayList<Route>();
		if (routeTag != null) {
			routes.add(route(a, routeTag));
		} else {
			routes.addAll(a.routes);
		}
		StringBuilder sb = new StringBuilder();
		for (Route r : routes) {
			String firstTitle = null;
			StringBuilder dirs = new StringBuilder();
			for (int di = 0; di < r.directions.size(); di++) {
				Direction d = r.directions.get(di);
				int k = d.stops.indexOf(stop);
				if (k < 0) {
					continue;
				}
				if (firstTitle == null) {
					firstTitle = d.title;
				}
				long offset = d.at.get(k) * MINUTE;
				// first trip whose arrival at stop k is not before now
				long n = -Math.floorDiv(-(now - offset), r.headway);
				StringBuilder ps = new StringBuilder();
				for (long arrival = n * r.headway + offset; arrival - now <= WINDOW; n++, arrival += r.headway) {
					long seconds = (arrival - now) / 1000;
					int vi = vehicleIndex(r, n, di);
					ps.append("<prediction").append(attr("epochTime", String.valueOf(arrival)))
							.append(attr("seconds", String.valueOf(seconds))).append(attr("minutes", String.valueOf(seconds / 60)))
							.append(attr("isDeparture", String.valueOf(k == 0))).append(attr("dirTag", d.tag))
							.append(attr("vehicle", r.vehicles[vi])).append(attr("block", String.valueOf(9701 + vi)))
							.append(attr("tripTag", String.valueOf(2 * n + di))).append("/>");
				}
				if (ps.length() > 0) {
					dirs.append("<direction").append(attr("title", d.title)).append(">").append(ps).append("</direction>");
				}
			}
			if (firstTitle == null) {
				if (routeTag != null) {
					throw new Fail("stopId=" + stopId + " is not served by route r=" + routeTag + " of agency=" + a.tag);
				}
				continue;
			}
			sb.append("<predictions").append(attr("agencyTitle", a.title)).append(attr("routeTitle", r.title))
					.append(attr("routeTag", r.tag)).append(attr("stopTitle", stop.title)).append(attr("stopTag", stop.tag));
			if (dirs.length() == 0) {
				sb.append(attr("dirTitleBecauseNoPredictions", firstTitle)).append("/>");
			} else {
				sb.append(">").append(dirs).append("</predictions>");
			}
		}
		return sb.toString();
	}

	/**
	 * A vehicle runs trip n one way and, half a fleet later, a trip the other way, so the two
	 * directions never share one and a bus comes back to a stop only after a round trip.
	 */
	private static int vehicleIndex(Route r, long n, int di) {
		return (int) ((n + di * (r.vehicles.length / 2)) % r.vehicles.length);
	}

	private static String vehicleLocations(Route r, long now) {
		StringBuilder sb = new StringBuilder();
		for (int di = 0; di < r.directions.size(); di++) {
			Direction d = r.directions.get(di);
			long run = d.at.get(d.at.size() - 1) * MINUTE;
			// trips started in (now - run, now]
			for (long n = Math.floorDiv(now - run, r.headway) + 1; n * r.headway <= now; n++) {
				long elapsed = now - n * r.headway;
				int k = 0;
				while (d.at.get(k + 1) * MINUTE <= elapsed) {
					k++;
				}
				Stop from = d.stops.get(k);
				Stop to = d.stops.get(k + 1);
				long segment = (d.at.get(k + 1) - d.at.get(k)) * MINUTE;
				double f = (elapsed - d.at.get(k) * MINUTE) / (double) segment;
				double lat = from.lat + f * (to.lat - from.lat);
				double lon = from.lon + f * (to.lon - from.lon);
				long speed = Math.round(distanceKm(from, to) / (segment / 3600000.0));
				sb.append("<vehicle").append(attr("id", r.vehicles[vehicleIndex(r, n, di)]))
						.append(attr("routeTag", r.tag)).append(attr("dirTag", d.tag))
						.append(attr("lat", String.format(Locale.US, "%.6f", lat)))
						.append(attr("lon", String.format(Locale.US, "%.6f", lon)))
						.append(attr("secsSinceReport", String.valueOf(now / 1000 % 20)))
						.append(attr("predictable", "true")).append(attr("heading", String.valueOf(bearing(from, to))))
						.append(attr("speedKmHr", String.valueOf(speed))).append("/>");
			}
		}
		return sb.append("<lastTime").append(attr("time", String.valueOf(now))).append("/>").toString();
	}

	private static int bearing(Stop a, Stop b) {
		double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lon - a.lon);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (int) Math.round(Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	private static double distanceKm(Stop a, Stop b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	// ---- BART ----

	private String bartRoutes() {
		StringBuilder sb = new StringBuilder("<routes>");
		for (BartRoute r : bartRoutes) {
			sb.append("<route>").append(el("name", r.name))
					.append(el("abbr", r.stations.get(0).abbr + "-" + r.stations.get(r.stations.size() - 1).abbr))
					.append(el("routeID", "ROUTE " + r.number)).append(el("number", r.number))
					.append(el("hexcolor", r.hexcolor)).append(el("color", r.color)).append("</route>");
		}
		return sb.append("</routes>").toString();
	}

	private String etd(String orig, long now) {
		Station st = orig == null ? null : stations.get(orig.toUpperCase(Locale.US));
		if (st == null) {
			return "<message><error><text>Invalid orig</text><details>The orig station parameter "
					+ esc(orig == null ? "" : orig) + " is missing or invalid.</details></error></message>";
		}
		// destination name -> estimates; each estimate is {departure ms, route}
		Map<String, List<Object[]>> byDest = new TreeMap<String, List<Object[]>>();
		for (BartRoute r : bartRoutes) {
			int k = r.stations.indexOf(st);
			if (k < 0 || k == r.stations.size() - 1) {
				continue;
			}
			Station dest = r.stations.get(r.stations.size() - 1);
			String key = dest.name + "\n" + dest.abbr;
			if (!byDest.containsKey(key)) {
				byDest.put(key, new ArrayList<Object[]>());
			}
			long offset = r.at.get(k) * MINUTE;
			// Every BART route shares one headway, and departures are timetable times, not live
			// estimates. A station that is the last stop of a route gets no departures from that
			// route.
			long n = -Math.floorDiv(-(now - offset), bartHeadway);
			for (long dep = n * bartHeadway + offset; dep - now <= WINDOW; dep += bartHeadway) {
				byDest.get(key).add(new Object[] { Long.valueOf(dep), r });
			}
		}
		SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("hh:mm:ss a z", Locale.US);
		TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
		date.setTimeZone(tz);
		time.setTimeZone(tz);
		StringBuilder sb = new StringBuilder();
		sb.append(el("date", date.format(new Date(now)))).append(el("time", time.format(new Date(now))));
		sb.append("<station>").append(el("name", st.name)).append(el("abbr", st.abbr));
		for (Map.Entry<String, List<Object[]>> e : byDest.entrySet()) {
			String[] dest = e.getKey().split("\n");
			List<Object[]> list = e.getValue();
			Collections.sort(list, new Comparator<Object[]>() {
				public int compare(Object[] x, Object[] y) {
					return ((Long) x[0]).compareTo((Long) y[0]);
				}
			});
			// limited is always 0, and at 924 bikeflag is always 1, whereas the real API varies
			// both per train.
			sb.append("<etd>").append(el("destination", dest[0])).append(el("abbreviation", dest[1])).append(el("limited", "0"));
			for (Object[] est : list) {
				BartRoute r = (BartRoute) est[1];
				long minutes = (((Long) est[0]).longValue() - now) / MINUTE;
				sb.append("<estimate>").append(el("minutes", minutes == 0 ? "Leaving" : String.valueOf(minutes)))
						.append(el("platform", "South".equals(r.direction) ? st.south : st.north))
						.append(el("direction", r.direction)).append(el("length", r.length))
						.append(el("color", r.color)).append(el("hexcolor", r.hexcolor))
						.append(el("bikeflag", "1")).append("</estimate>");
			}
			sb.append("</etd>");
		}
		return sb.append("</station><message/>").toString();
	}

	// ---- HTTP and XML helpers ----

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + esc(value) + "\"";
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
