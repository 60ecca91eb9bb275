// Stand-in for a Sentry server: listens on a loopback port, accepts the envelopes that io.sentry
// posts (gzip-compressed), keeps each event's JSON and prints it in short.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SentryServer {
	public final List<JSONObject> events = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public SentryServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", exchange -> {
			InputStream body = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				body = new GZIPInputStream(body);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
				receive(reader);
			} catch (JSONException e) {
				System.out.println("Sentry server: bad envelope: " + e);
			}
			// Every request gets 200, even a bad envelope.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** An envelope is a header line, then per item a header line and a payload line. */
	private void receive(BufferedReader reader) throws IOException, JSONException {
		reader.readLine();
		String header;
		while ((header = reader.readLine()) != null) {
			String payload = reader.readLine();
			// Items of any other type are read and dropped.
			if (payload != null && "event".equals(new JSONObject(header).optString("type"))) {
				JSONObject event = new JSONObject(payload);
				events.add(event);
				System.out.println("Sentry server: event " + event.getJSONObject("message").optString("message")
						+ " level=" + event.optString("level") + " tags=" + event.optJSONObject("tags"));
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
