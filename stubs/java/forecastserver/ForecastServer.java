/*
 * Stand-in for the forecast server that the app's URLs name, which can't be had here: it serves
 * the image files of a folder laid out as the URL paths under /static/webapp/forecasts/images/,
 * and builds the previous-forecasts page from the files it finds there. HTTPS on 443 with the
 * certificate in stubs/forecast-server.jks, HTTP on 80; stubs/hosts points the server's names at
 * this machine. See README.md.
 */
package forecastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ForecastServer {
	private static final String IMAGES = "/static/webapp/forecasts/images/";
	private static final String KEYSTORE = "stubs/forecast-server.jks";
	private static final char[] PASSWORD = "changeit".toCharArray();
	/** The image folder of each product of the page. */
	private static final Map<String, String> FOLDERS = Map.of("weather", "meteo", "sea-state", "waves");
	/** Run folder yyyy/mm/dd, area, then the file: a prefix, the valid date yyyymmdd and hour (UTC). */
	private static final Pattern FILE = Pattern.compile(
			"(\\d{4})/(\\d{2})/(\\d{2})/([a-z]+)/[a-z]+(\\d{4})(\\d{2})(\\d{2})(\\d{2})\\.png");
	private static final DateTimeFormatter ENTRY = DateTimeFormatter.ofPattern(
			"'<td>'dd/MM/yyyy'</td><td>'EEE'</td><td>'HH:mm'</td>'", Locale.ENGLISH);
	private static final ZoneId GREECE = ZoneId.of("Europe/Athens");

	private final Path root;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	/** Serves the folder root over HTTPS on 443 and HTTP on 80. */
	public ForecastServer(Path root) throws IOException, GeneralSecurityException {
		this.root = root;
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		servers.add(https);
		servers.add(HttpServer.create(new InetSocketAddress(80), 0));
		for (HttpServer server : servers) {
			server.createContext(IMAGES, this::image);
			server.createContext("/webapp/previous_forecasts/gr/", this::page);
			server.start();
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void image(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(IMAGES.length()));
		if (Files.isRegularFile(file)) {
			send(exchange, 200, "image/png", Files.readAllBytes(file));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/** Lists each forecast time found among the product's files, with its run, in time order. */
	private void page(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		String folder = FOLDERS.get(query.get("product_id"));
		if (folder == null || !Files.isDirectory(root.resolve(folder))) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Path images = root.resolve(folder);
		TreeMap<String, String> rows = new TreeMap<String, String>();
		try (Stream<Path> files = Files.walk(images)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Matcher m = FILE.matcher(images.relativize(file).toString());
				if (m.matches() && m.group(4).equals(query.get("area_id"))) {
					ZonedDateTime valid = LocalDateTime.of(Integer.parseInt(m.group(5)),
							Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)),
							Integer.parseInt(m.group(8)), 0).atZone(ZoneOffset.UTC);
					String run = m.group(3) + "-" + m.group(2);
					rows.put(m.group(5) + m.group(6) + m.group(7) + m.group(8) + m.group(1) + m.group(2) + run,
							"<tr>" + ENTRY.format(valid.withZoneSameInstant(GREECE)) + "<td>" + run + "</td></tr>\n");
				}
			}
		}
		StringBuilder html = new StringBuilder("<html><body><table>\n"
				+ "<tr><th>Date</th><th>Day</th><th>Time</th><th>Run</th></tr>\n");
		for (String row : rows.values()) {
			html.append(row);
		}
		html.append("</table></body></html>\n");
		send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
