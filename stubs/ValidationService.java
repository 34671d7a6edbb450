/*
 * Stand-in for the online validation services that CheckSite's ValidationCheck calls: the W3C
 * Markup Validation Service (http://validator.w3.org/check?uri=...) and Validator.nu
 * (http://html5.validator.nu/?doc=...). Those can't be reached here.
 *
 * It is an HTTP proxy for those two hosts only: the program reaches it through its proxy
 * preference (host localhost, this port). It fetches the page named in the request, validates it
 * with jsoup's HTML parser, which reports the parse errors, plus a check for the doctype, and
 * answers a results page. A valid page gets the success sentence of the service that was asked;
 * a page with errors, or one that can't be fetched, gets the list of errors.
 *
 * Start: java -cp <jsoup jar> stubs/ValidationService.java [port]   (default port 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Entities;
import org.jsoup.parser.ParseError;
import org.jsoup.parser.Parser;

public final class ValidationService {

	private static final int MAX_ERRORS = 100;

	private ValidationService() {
	}

	/**
	 * Starts the service on the port, or on a free port for 0, and returns the server.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ValidationService::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String page;
		String success;

		if ("validator.w3.org".equals(host) && uri.getPath().equals("/check")) {
			page = getParam(uri, "uri");
			success = "This document was successfully checked as HTML!";
		} else if ("html5.validator.nu".equals(host)) {
			page = getParam(uri, "doc");
			success = "The document is valid HTML.";
		} else {
			answer(exchange, 404, "<p>Unknown validation service: " + host + uri.getPath() + "</p>");
			return;
		}
		if (page == null) {
			answer(exchange, 400, "<p>No document given.</p>");
			return;
		}

		List<String> errors;
		try {
			errors = validate(fetch(page));
		} catch (IOException e) {
			errors = List.of("The document could not be fetched: " + e.getMessage());
		}

		StringBuilder body = new StringBuilder("<h1>Results for " + Entities.escape(page) + "</h1>\n");
		if (errors.isEmpty()) {
			body.append("<p>").append(success).append("</p>\n");
		} else {
			body.append("<p>Errors found while checking this document: ").append(errors.size()).append("</p>\n<ol>\n");
			for (String error : errors) {
				body.append("<li>").append(Entities.escape(error)).append("</li>\n");
			}
			body.append("</ol>\n");
		}
		answer(exchange, 200, body.toString());
	}

	private static String getParam(URI uri, String name) {
		if (uri.getRawQuery() == null) {
			return null;
		}
		for (String param : uri.getRawQuery().split("&")) {
			String[] pair = param.split("=", 2);
			if (pair.length == 2 && pair[0].equals(name)) {
				return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * Fetches the page directly, not through any proxy.
	 */
	private static String fetch(String page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection(Proxy.NO_PROXY);
		int status = connection.getResponseCode();
		if (status >= 400) {
			throw new IOException("HTTP status " + status);
		}
		try (InputStream body = connection.getInputStream()) {
			// The body is always decoded as UTF-8, ignoring the charset the page declares, unlike
			// the W3C and Validator.nu services, which detect the document's encoding.
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the errors in the page: a missing doctype, and every parse error of the HTML parser.
	 */
	static List<String> validate(String html) {
		List<String> errors = new ArrayList<String>();
		if (!html.stripLeading().toLowerCase().startsWith("<!doctype")) {
			errors.add("The document type declaration is missing.");
		}

		// Only parse errors count here, capped at MAX_ERRORS. A page that parses cleanly passes,
		// whereas the real services also report markup that breaks the document type's content
		// rules.
		Parser parser = Parser.htmlParser().setTrackErrors(MAX_ERRORS).setTrackPosition(true);
		parser.parseInput(html, "");
		for (ParseError error : parser.getErrors()) {
			errors.add(error.getCursorPos() + ": " + error.getErrorMessage());
		}
		return errors;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<!DOCTYPE html>\n<html><head><title>Validation results</title></head><body>\n" +
				body + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("Validation service stand-in: proxy on localhost:" + port);
	}
}
