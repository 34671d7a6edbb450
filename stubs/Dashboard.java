/*
 * Stand-in for the CheckSite dashboard (https://www.reports-service.example/rest/...), which
 * takes usage and crash reports and feedback, tells the latest version and its changelog, and
 * activates licence keys. It can't be reached here.
 *
 * It serves, under /rest/application/CheckSite/:
 *   POST report              appends the report's parameters to the reports file, answers 200
 *   POST licensekey/activate always refuses with HTTP 412: it never activates a key
 *   GET  updates             <version>[latest version]</version>
 *   GET  changelog           <changelog>[changelog]</changelog>
 * The latest version and the changelog are start arguments, so an older and a newer version can
 * both be tried. The program is pointed at it with -Dchecksite.dashboard=http://localhost:[port].
 *
 * Start: java stubs/Dashboard.java [port] [latest version] [changelog] [reports file]
 *        (defaults: 8091, 1.0.0, "No changes.", dashboard-reports.txt)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public final class Dashboard {

	private static final String API = "/rest/application/CheckSite/";

	private final String latestVersion;
	private final String changelog;
	private final File reportsFile;

	private Dashboard(String latestVersion, String changelog, File reportsFile) {
		this.latestVersion = latestVersion;
		this.changelog = changelog;
		this.reportsFile = reportsFile;
	}

	/**
	 * Starts the dashboard on the port, or on a free port for 0, and returns the server.
	 */
	public static HttpServer start(int port, String latestVersion, String changelog, File reportsFile)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new Dashboard(latestVersion, changelog, reportsFile)::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();

		if (method.equals("POST") && path.equals(API + "report")) {
			storeReport(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(exchange, 200, "<result>ok</result>");
		} else if (method.equals("POST") && path.equals(API + "licensekey/activate")) {
			answer(exchange, 412, "<result>refused</result>");
		} else if (method.equals("GET") && path.equals(API + "updates")) {
			answer(exchange, 200, "<updates><version>" + escape(latestVersion) + "</version></updates>");
		} else if (method.equals("GET") && path.equals(API + "changelog")) {
			answer(exchange, 200, "<changelog>" + escape(changelog) + "</changelog>");
		} else {
			answer(exchange, 404, "<result>not found</result>");
		}
	}

	/**
	 * Appends the form-encoded report to the reports file, one "name: value" line per parameter.
	 */
	private synchronized void storeReport(String form) throws IOException {
		StringBuilder report = new StringBuilder("--- report " + new Date() + "\n");
		for (String param : form.split("&")) {
			String[] pair = param.split("=", 2);
			report.append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append(": ")
					.append(pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "")
					.append('\n');
		}
		try (Writer writer = Files.newBufferedWriter(reportsFile.toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			writer.write(report.toString());
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		String latestVersion = args.length > 1 ? args[1] : "1.0.0";
		String changelog = args.length > 2 ? args[2] : "No changes.";
		File reportsFile = new File(args.length > 3 ? args[3] : "dashboard-reports.txt");
		start(port, latestVersion, changelog, reportsFile);
		System.out.println("Dashboard stand-in on http://localhost:" + port + ", latest version " +
				latestVersion + ", reports appended to " + reportsFile.getAbsolutePath());
	}
}
