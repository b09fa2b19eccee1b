package lt.drabeto.flirtas;

import android.os.Environment;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test helper: the site on this machine. HTTPS on 127.0.0.1:443 with the key whose certificate is
 * in res/raw/trusted, plain HTTP on port 80; the hosts file of the surefire argLine points the
 * site's hosts here. A test sets the answer for a path and reads the requests that came. The
 * device has a mounted card with room, and AsyncTasks run in line.
 */
public final class LocalSite {

	/** One request as the site got it. */
	public static final class Request {
		public String method, path, query, body;
		public Headers headers;

		public Map<String, String> form() {
			Map<String, String> fields = new HashMap<>();
			String text = "GET".equals(method) ? query : body;
			if (text != null && !text.isEmpty()) {
				for (String pair : text.split("&")) {
					String[] keyValue = pair.split("=", 2);
					fields.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
				}
			}
			return fields;
		}
	}

	private static final class Answer {
		int code, delayMs;
		byte[] body;
		String[] headers;
	}

	public static final List<Request> requests = new CopyOnWriteArrayList<>();
	private static final Map<String, Answer> sAnswers = new ConcurrentHashMap<>();
	private static HttpsServer sHttps;
	private static HttpServer sHttp;

	public static void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mountCard();
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = LocalSite.class.getResourceAsStream("/server.p12")) {
			key.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] {sHttps, sHttp}) {
			server.createContext("/", LocalSite::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** A mounted card with room at the external storage directory. */
	public static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	public static void stop() {
		sHttps.stop(0);
		sHttp.stop(0);
		requests.clear();
		sAnswers.clear();
	}

	/** The answer to every request for path; headers are name, value pairs. Other paths get 404. */
	public static void answer(String path, int code, byte[] body, String... headers) {
		answerLate(path, 0, code, body, headers);
	}

	public static void answer(String path, int code, String body) {
		answer(path, code, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void answerLate(String path, int delayMs, int code, byte[] body, String... headers) {
		Answer answer = new Answer();
		answer.code = code;
		answer.delayMs = delayMs;
		answer.body = body;
		answer.headers = headers;
		sAnswers.put(path, answer);
	}

	/** The requests that came for path, oldest first. */
	public static List<Request> requestsFor(String path) {
		List<Request> found = new CopyOnWriteArrayList<>();
		for (Request request : requests) {
			if (request.path.equals(path)) found.add(request);
		}
		return found;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		request.query = exchange.getRequestURI().getRawQuery();
		request.headers = exchange.getRequestHeaders();
		request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(request);

		Answer answer = sAnswers.get(request.path);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		try {
			Thread.sleep(answer.delayMs);
		} catch (InterruptedException e) {
			return;
		}
		for (int i = 0; i < answer.headers.length; i += 2) {
			exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
		}
		// A Transfer-Encoding header of the answer sends the body chunked, with no length.
		boolean chunked = exchange.getResponseHeaders().containsKey("Transfer-Encoding");
		exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : chunked ? 0 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
