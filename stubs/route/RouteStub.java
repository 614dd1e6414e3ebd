/*
 * Stand-in for the online route service that DioMapview asks for a KML route. It is not part of
 * the app: a tiny HTTP server on loopback (127.0.0.1) built on the JDK's com.sun.net.httpserver,
 * for tests and local runs. Any path answers a GET carrying saddr and daddr ("lat,lng" in degrees)
 * with a KML document whose GeometryCollection holds one LineString: a straight line of
 * SEGMENTS + 1 evenly spaced points from saddr to daddr, written as space-separated
 * "lng,lat,0" triples with no whitespace between the elements, which is the shape DioMapview
 * parses. Missing or bad parameters get 400.
 *
 * Point the app at it with the system property DioMapview reads when it builds the request:
 *   -Dsketchmemo.route.url=http://127.0.0.1:<port>/maps
 * Start it on its own with `java stubs/route/RouteStub.java [port]` (default port 8089), or in a
 * test with RouteStub.start(0) (any free port) and url().
 */
package route;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RouteStub {
	/** The system property DioMapview reads for the route service address. */
	public static final String URL_PROPERTY = "sketchmemo.route.url";
	/** Number of line segments in every answered route. */
	public static final int SEGMENTS = 5;

	private final HttpServer mServer;

	private RouteStub(HttpServer server) {
		mServer = server;
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one).
	 */
	public static RouteStub start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return new RouteStub(server);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for URL_PROPERTY that points the app at this server. */
	public String url() {
		return "http://127.0.0.1:" + getPort() + "/maps";
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The KML route for the two points, each given as {latitude, longitude} in degrees.
	 */
	public static String routeKml(double[] from, double[] to) {
		StringBuilder coordinates = new StringBuilder();
		for (int i = 0; i <= SEGMENTS; i++) {
			double t = (double) i / SEGMENTS;
			double lat = from[0] + (to[0] - from[0]) * t;
			double lng = from[1] + (to[1] - from[1]) * t;
			if (i > 0) {
				coordinates.append(' ');
			}
			coordinates.append(String.format(Locale.ROOT, "%.6f,%.6f,0", lng, lat));
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>"
				+ "<name>Route</name><Placemark><name>Route</name>"
				+ "<GeometryCollection><LineString><coordinates>"
				+ coordinates
				+ "</coordinates></LineString></GeometryCollection>"
				+ "</Placemark></Document></kml>\n";
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		double[] from = parsePoint(query.get("saddr"));
		double[] to = parsePoint(query.get("daddr"));

		int status;
		String contentType;
		String body;
		if (from == null || to == null) {
			status = 400;
			contentType = "text/plain; charset=UTF-8";
			body = "saddr and daddr must be given as lat,lng\n";
		} else {
			status = 200;
			contentType = "application/vnd.google-earth.kml+xml; charset=UTF-8";
			body = routeKml(from, to);
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** "lat,lng" in degrees as {lat, lng}, or null when it is not that. */
	private static double[] parsePoint(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
				return null;
			}
			return new double[] { lat, lng };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		RouteStub stub = start(port);
		System.out.println("Route stand-in listening on " + stub.url());
		System.out.println("Point the app at it with -D" + URL_PROPERTY + "=" + stub.url());
	}
}
