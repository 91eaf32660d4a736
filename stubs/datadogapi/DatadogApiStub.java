/*
 * Stand-in for the Datadog HTTP API, for the tests and the example only: the real service can't be
 * reached from here. It listens on 127.0.0.1:443 with a self-signed certificate for
 * app.datadoghq.com, made with keytool into target/ when none is there yet. A POST to
 * /api/v1/series or /api/v1/events with the key it was started with is parsed as JSON, recorded,
 * printed and answered 202; another key is answered 403, a body that is not JSON 400.
 */
package datadogapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DatadogApiStub {

	public static final String KEYSTORE = "target/stub-keystore.p12";
	public static final String PASSWORD = "changeit";
	private static final Gson STRICT = new GsonBuilder().setStrictness(Strictness.STRICT).create();

	public record Request(String path, JsonElement body) {}

	public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
	private final String key;
	private final HttpsServer server;

	public DatadogApiStub(String key) throws Exception {
		this.key = key;
		File keystore = new File(KEYSTORE);
		if (!keystore.exists()) {
			keystore.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=app.datadoghq.com",
					"-ext", "SAN=dns:app.datadoghq.com", "-storetype", "PKCS12", "-keystore", KEYSTORE,
					"-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool could not make " + KEYSTORE);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/v1/series", this::handle);
		server.createContext("/api/v1/events", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getHttpContext().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		List<String> params = Arrays.asList(String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"));
		int status = 202;
		// Only the api_key query parameter is checked here. The Datadog API also takes the key in
		// a DD-API-KEY header, which this stub refuses with 403.
		if (!params.contains("api_key=" + key))
			status = 403;
		else {
			JsonElement json = null;
			try {
				json = STRICT.fromJson(body, JsonElement.class);
			} catch (JsonParseException e) {
				// answered 400 below
			}
			if (json == null)
				status = 400;
			else {
				received.add(new Request(path, json));
				System.out.println(path + " " + json);
			}
		}
		byte[] answer = ("{\"status\":\"" + (status == 202 ? "ok" : "error") + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new DatadogApiStub(args[0]);
		System.out.println("Datadog API stand-in listening on 127.0.0.1:443");
	}
}
