// Stand-in for the dispatch API server: a small JDK HttpServer on loopback that takes the app's
// PUTs for one driver. Run on its own:
//   java stubs/dispatchapi/DispatchApiServer.java PORT DRIVER_ID AUTH_STRING LOCATION_UPDATE_FREQUENCY
package dispatchapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchApiServer {
	static final Pattern PATH = Pattern.compile("/api/v1/drivers/([^/]+)/(location|sign_off)\\.json");

	final HttpServer server;
	final String driverId;
	final String authString;
	final int locationUpdateFrequency;
	/** The form fields of the driver's last location PUT. */
	volatile Map<String, String> lastLocation;
	volatile boolean signedOff;

	public DispatchApiServer(int port, String driverId, String authString, int locationUpdateFrequency)
			throws IOException {
		this.driverId = driverId;
		this.authString = authString;
		this.locationUpdateFrequency = locationUpdateFrequency;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v1/drivers/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public Map<String, String> getLastLocation() {
		return lastLocation;
	}

	public boolean isSignedOff() {
		return signedOff;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String version = ex.getRequestHeaders().getFirst("ZenroTec-Authorization-Version");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " Authorization=" + auth
				+ " ZenroTec-Authorization-Version=" + version + " " + body);
		Matcher m = PATH.matcher(ex.getRequestURI().getPath());
		if (!"PUT".equals(ex.getRequestMethod()) || !m.matches()) {
			reply(ex, 404, "{\"error\":\"not found\"}");
		} else if (!authString.equals(auth) || !"2".equals(version)) {
			reply(ex, 401, "{\"error\":\"unauthorized\"}");
		} else if (!driverId.equals(m.group(1))) {
			reply(ex, 404, "{\"error\":\"no such driver\"}");
		} else if (m.group(2).equals("location")) {
			lastLocation = parseForm(body);
			reply(ex, 200, "{\"location_update_frequency\":" + locationUpdateFrequency + "}");
		} else {
			signedOff = true;
			reply(ex, 200, "{}");
		}
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println("  -> " + status + " " + json);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: DispatchApiServer PORT DRIVER_ID AUTH_STRING LOCATION_UPDATE_FREQUENCY");
			System.exit(2);
		}
		DispatchApiServer s = new DispatchApiServer(Integer.parseInt(args[0]), args[1], args[2],
				Integer.parseInt(args[3]));
		System.out.println("dispatch API stand-in on http://127.0.0.1:" + s.getPort() + " for driver " + args[1]);
	}
}
