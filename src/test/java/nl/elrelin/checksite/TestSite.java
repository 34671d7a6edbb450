/*
 * Runs a JDK HttpServer on a free localhost port with a cached thread pool, so requests are
 * answered on separate threads. Resources registered through add or page are stored by path.
 * handle answers each request from that map after it records the request headers and sleeps for
 * any delay set for the path. close stops the server at once.
 */
package nl.elrelin.checksite;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import nl.elrelin.checksite.runner.Href;

/**
 * A website served on localhost for the tests. Paths that were not added answer 404. The
 * headers of every request are kept. A path in delays is answered after that many milliseconds.
 */
public final class TestSite implements AutoCloseable {

	private final HttpServer server;
	/**
	 * Each value holds the status, content type and body at indexes 0 to 2, then alternating
	 * header names and values from index 3 on.
	 */
	private final Map<String, String[]> resources = new ConcurrentHashMap<>();
	public final List<Headers> requests = new CopyOnWriteArrayList<>();
	public final Map<String, Long> delays = new ConcurrentHashMap<>();

	public TestSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public TestSite page(String path, String html) {
		return add(path, "200", "text/html; charset=utf-8", html);
	}

	/**
	 * Adds a resource answered with the status, the content type and the body; more headers
	 * follow as name, value pairs.
	 */
	public TestSite add(String path, String status, String contentType, String body, String... headers) {
		// Three fixed slots plus the extra headers; for example, the header pair "Location", "/x"
		// gives an array of length 5.
		String[] resource = new String[3 + headers.length];
		resource[0] = status;
		resource[1] = contentType;
		resource[2] = body;
		System.arraycopy(headers, 0, resource, 3, headers.length);
		resources.put(path, resource);
		return this;
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public Href href(String path) {
		return new Href(url(path));
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestHeaders());
		try {
			// A path with no delay sleeps 0 ms; an interrupt restores the flag and the request is
			// still answered.
			Thread.sleep(delays.getOrDefault(exchange.getRequestURI().getPath(), 0L));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The default is not stored, so every unknown path gets the same 404 page.
		String[] resource = resources.getOrDefault(exchange.getRequestURI().getPath(),
				new String[] {"404", "text/html", "<p>Not found</p>"});
		byte[] body = resource[2].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", resource[1]);
		// Stepping by two while i + 1 is in range skips an unpaired trailing name; with length 5,
		// only indexes 3 and 4 are read.
		for (int i = 3; i + 1 < resource.length; i += 2) {
			exchange.getResponseHeaders().add(resource[i], resource[i + 1]);
		}
		// A length of -1 tells HttpServer that no body follows, which it needs for an empty body.
		exchange.sendResponseHeaders(Integer.parseInt(resource[0]), body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
