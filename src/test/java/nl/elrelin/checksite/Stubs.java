package nl.elrelin.checksite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.Dashboard;
import stubs.ValidationService;

/**
 * Starts the stand-ins once for all tests: the validation service, reached as the HTTP proxy the
 * way the program's proxy preference sets it, and the dashboard, which the program is pointed at
 * through the checksite.dashboard property.
 */
public final class Stubs {

	public static final File REPORTS = new File("target/test-dashboard-reports.txt");

	private static HttpServer validation;
	private static HttpServer dashboard;
	private static int dashboardPort;

	private Stubs() {
	}

	public static synchronized void start() {
		// The validation server doubles as the started flag. Later calls return at once, so every
		// test shares one pair of servers and one report file.
		if (validation != null) {
			return;
		}
		try {
			// Drops reports left by an earlier run, so reports() only sees this run.
			REPORTS.delete();
			// Port 0 lets the system pick free ports. The dashboard port is kept so
			// restartDashboard can bind the same port, and the checksite.dashboard URL set below
			// stays right.
			validation = ValidationService.start(0);
			dashboard = Dashboard.start(0, "9.9.9", "Test changelog", REPORTS);
			dashboardPort = dashboard.getAddress().getPort();
			System.setProperty("checksite.dashboard", "http://localhost:" + dashboardPort);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static int validationPort() {
		start();
		return validation.getAddress().getPort();
	}

	/**
	 * Starts the dashboard again on its port, now answering another latest version.
	 */
	public static synchronized void restartDashboard(String latestVersion) throws IOException {
		// Stop first, because the new server binds the same port. start() must have run already,
		// or dashboard is null.
		dashboard.stop(0);
		dashboard = Dashboard.start(dashboardPort, latestVersion, "Test changelog", REPORTS);
	}

	public static String reports() throws IOException {
		// Gives an empty string until the dashboard has written a report.
		return REPORTS.exists() ? new String(Files.readAllBytes(REPORTS.toPath()), StandardCharsets.UTF_8) : "";
	}
}
