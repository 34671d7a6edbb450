/*
 * Runs the check runner against a local TestSite, started fresh for each test, and asserts which
 * pages are visited and which checks are found. The tests cover link following, page and time
 * limits, exclude filters, disabled checks and request headers. They also cover a validation
 * service reached through a proxy, several threads and cancellation. The found and visited helpers
 * reduce a SiteReport to sorted sets of check names and of paths relative to the report's base, so
 * assertions compare plain strings. Validation is off unless a test turns it on.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.elrelin.checksite.Stubs;
import nl.elrelin.checksite.TestSite;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.ValidationCheck;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckRunnerTest {

	/**
	 * The three placeholders are title, heading and body; page passes the title twice so the
	 * heading repeats it.
	 */
	private static final String VALID = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n" +
			"<title>%s</title>\n</head>\n<body>\n<h1>%s</h1>\n%s\n</body>\n</html>\n";

	private TestSite site;

	@BeforeEach
	void startSite() throws Exception {
		site = new TestSite();
	}

	@AfterEach
	void stopSite() {
		site.close();
	}

	private static String page(String title, String body) {
		return String.format(VALID, title, title, body);
	}

	private static CheckCatalog catalog() {
		CheckCatalog catalog = new CheckCatalog();
		// Every test starts from this catalog, so no check reaches the validation service unless a
		// test turns it on.
		catalog.setValidationEnabled(false);
		return catalog;
	}

	private static Set<String> found(SiteReport report, String page) {
		Set<String> names = new TreeSet<>();
		for (Href visited : report.getVisitedPages()) {
			// Matching on the relative path lets callers write "/about.html" instead of an Href
			// carrying the test server's port.
			if (visited.toRelative(report.getBase()).equals(page)) {
				for (Check check : report.getPageReport(visited).getFound()) {
					names.add(check.getName());
				}
			}
		}
		return names;
	}

	private static Set<String> visited(SiteReport report) {
		Set<String> pages = new TreeSet<>();
		for (Href page : report.getVisitedPages()) {
			pages.add(page.toRelative(report.getBase()));
		}
		return pages;
	}

	@Test
	void checksEveryPageOfTheSite() {
		// Each resource triggers one finding. The about page lacks a doctype and lang, style.css
		// uses flex and robots.txt disallows everything. missing.html is not served, error.html
		// answers 500 and loop.html redirects to itself.
		site.page("/", page("Home", "<a href=\"about.html\">a</a> <a href=\"blog/post.html\">b</a>\n" +
						"<a href=\"missing.html\">m</a> <a href=\"error.html\">e</a> <a href=\"loop.html\">l</a>")
						.replace("</head>", "<link rel=\"stylesheet\" href=\"style.css\">\n</head>"))
				.page("/about.html", "<html><head><title>About</title></head><body><p>About</p></body></html>")
				.page("/blog/post.html", "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>Post" +
						"</title></head><body><h1>Post</h1><a href=\"./other.html\">o</a></body></html>")
				.page("/blog/other.html", page("Other", ""))
				.add("/style.css", "200", "text/css", "body { display: flex; }\n")
				.add("/robots.txt", "200", "text/plain", "User-agent: *\nDisallow: /\n")
				.add("/error.html", "500", "text/html", "<p>Error</p>")
				.add("/loop.html", "302", "text/html", "", "Location", site.url("/loop.html"));

		SiteReport report = catalog().buildRunner().checkWebsite(site.href("/"));

		// Pages that fail, stylesheets and robots.txt all count as visited, not only reachable
		// HTML pages.
		assertEquals(Set.of("/", "/about.html", "/blog/post.html", "/blog/other.html", "/style.css", "/robots.txt",
				"/missing.html", "/error.html", "/loop.html"), visited(report));
		assertTrue(found(report, "/about.html").containsAll(Set.of("HTMLCheck.MISSING_DOCTYPE", "HTMLCheck.LANG_ATTRIBUTE")));
		assertFalse(found(report, "/blog/post.html").contains("HTMLCheck.TITLE_MISSING"));
		assertEquals(Set.of("CSSCheck.FLEX_LAYOUT"), found(report, "/style.css"));
		assertTrue(found(report, "/robots.txt").contains("RobotsTxtCheck.DISALLOWS_EVERYTHING"));
		assertEquals(Set.of("PreliminaryCheck.BROKEN_LINK"), found(report, "/missing.html"));
		assertEquals(Set.of("PreliminaryCheck.CONNECTION_ERROR"), found(report, "/error.html"));
		assertEquals(Set.of("PreliminaryCheck.CIRCULAR_REDIRECT"), found(report, "/loop.html"));
		assertEquals("Home", report.getPageReport(site.href("/")).getTitle());
		assertEquals("text/css", report.getPageReport(site.href("/style.css")).getMimeType());
		assertEquals(Verdict.SOME_ISSUES, report.getVerdict());
	}

	@Test
	void obeysTheCrawlerSettings() {
		site.page("/", page("Home", "<a href=\"a.html\">a</a> <a href=\"blog/b.html\">b</a> <a href=\"c.html\">c</a>"))
				.page("/a.html", page("A", "")).page("/blog/b.html", page("B", "")).page("/c.html", page("C", ""));

		CheckCatalog homeOnly = catalog();
		// Without link following only the start page is visited.
		homeOnly.setFollowLinks(false);
		assertEquals(Set.of("/"), visited(homeOnly.buildRunner().checkWebsite(site.href("/"))));

		CheckCatalog limited = catalog();
		// The "blog" filter drops /blog/b.html, and with robots.txt off the limit of 3 is filled
		// by /, a.html and c.html.
		limited.setPageLimit(3);
		limited.setExcludeFilters(Set.of("blog"));
		limited.setVisitRobotsTxt(false);
		// Disabling one check removes only that check; other HTML checks such as FAVICON_MISSING
		// still run on the same page.
		limited.setDisabledChecks(Set.of("HTMLCheck.DESCRIPTION_MISSING"));
		SiteReport report = limited.buildRunner().checkWebsite(site.href("/"));
		assertEquals(Set.of("/", "/a.html", "/c.html"), visited(report));
		assertFalse(found(report, "/").contains("HTMLCheck.DESCRIPTION_MISSING"));
		assertTrue(found(report, "/").contains("HTMLCheck.FAVICON_MISSING"));

		CheckCatalog noTime = catalog();
		// A time limit of zero stops the crawl before even the start page is visited.
		noTime.setTimeLimit(0);
		assertEquals(Set.of(), visited(noTime.buildRunner().checkWebsite(site.href("/"))));
	}

	@Test
	void sendsTheHeadersOfTheSettings() {
		// The home page's response sets a cookie, which the next request must send back when
		// cookies are kept.
		site.add("/", "200", "text/html", page("Home", "<a href=\"a.html\">a</a>"), "Set-Cookie", "session=42")
				.page("/a.html", page("A", ""));
		CheckCatalog catalog = catalog();
		catalog.setFollowLinks(true);
		catalog.setVisitRobotsTxt(false);
		catalog.setUserAgent("TestAgent/1.0");
		catalog.setKeepCookies(true);
		catalog.setDoNotTrack(true);

		SiteReport report = catalog.buildRunner().checkWebsite(site.href("/"));

		// Index 1 is the second request the server received, the one for a.html, so it shows the
		// headers sent after the first response.
		Headers second = site.requests.get(1);
		assertEquals("TestAgent/1.0", second.getFirst("User-Agent"));
		assertEquals("1", second.getFirst("DNT"));
		assertEquals("session=42", second.getFirst("Cookie"));
		assertTrue(found(report, "/").contains("PreliminaryCheck.DNT_COMPLIANCE"));
	}

	@Test
	void validatesThroughTheValidationService() {
		// The proxy is set as the program's proxy preference sets it, and put back afterwards.
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "localhost");
		// The proxy points at the stub validation server, so both services are answered locally.
		System.setProperty("http.proxyPort", String.valueOf(Stubs.validationPort()));
		site.page("/", page("Home", "<a href=\"bad.html\">bad</a>"))
				.page("/bad.html", "<html><body><p>Stray</span></body></html>");

		try {
			// Each service is checked in turn; the service name is the assertion message, so a
			// failure names the service that broke it.
			for (String service : List.of(ValidationCheck.VALIDATOR_W3C, ValidationCheck.VALIDATOR_NU)) {
				CheckCatalog catalog = catalog();
				catalog.setValidationEnabled(true);
				catalog.setValidationService(service);
				catalog.setVisitRobotsTxt(false);
				SiteReport report = catalog.buildRunner().checkWebsite(site.href("/"));

				assertFalse(found(report, "/").contains("ValidationCheck.VALIDATION_FAILED"), service);
				// The stray closing span makes bad.html fail validation while the valid home page
				// passes.
				assertTrue(found(report, "/bad.html").contains("ValidationCheck.VALIDATION_FAILED"), service);
			}
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
	}

	private static void restore(String property, String value) {
		// A property that was unset beforehand is cleared, because System.setProperty throws
		// NullPointerException on a null value.
		if (value == null) {
			System.clearProperty(property);
		} else {
			System.setProperty(property, value);
		}
	}

	@Test
	void visitsEachPageOnceWithinTheLimitOnSeveralThreads() {
		StringBuilder links = new StringBuilder();
		// Home and all 30 pages link to all 30 pages, so many links to the same pages are found
		// while the threads crawl.
		for (int i = 1; i <= 30; i++) {
			links.append("<a href=\"p").append(i).append(".html\">").append(i).append("</a>\n");
		}
		site.page("/", page("Home", links.toString()));
		for (int i = 1; i <= 30; i++) {
			site.page("/p" + i + ".html", page("P" + i, links.toString()));
		}
		CheckCatalog catalog = catalog();
		catalog.setPageLimit(10);
		catalog.setThreads(4);
		catalog.setVisitRobotsTxt(false);

		Runner runner = catalog.buildRunner();
		// Asking for more than one thread makes buildRunner return the concurrent runner.
		assertTrue(runner instanceof ConcurrentCheckRunner);
		SiteReport report = runner.checkWebsite(site.href("/"));

		assertEquals(10, report.getVisitedPages().size());
		// Exactly 10 requests shows that no page was fetched twice and none beyond the limit, even
		// with four threads working.
		assertEquals(10, site.requests.size());
	}

	@Test
	void waitsForAPageThatTakesLongerThanTheWaitOnSeveralThreads() {
		site.page("/", page("Home", "<a href=\"slow.html\">s</a>"))
				.page("/slow.html", page("Slow", "<a href=\"after.html\">a</a>")).page("/after.html", page("After", ""));
		// The slow page answers after 11000 ms.
		site.delays.put("/slow.html", 11000L);
		CheckCatalog catalog = catalog();
		catalog.setThreads(2);
		catalog.setVisitRobotsTxt(false);

		// after.html is linked only from the slow page, so finding it proves the runner waited for
		// that slow response.
		assertEquals(Set.of("/", "/slow.html", "/after.html"), visited(catalog.buildRunner().checkWebsite(site.href("/"))));
	}

	@Test
	void stopsWhenCancelled() {
		site.page("/", page("Home", "<a href=\"a.html\">a</a> <a href=\"b.html\">b</a>"))
				.page("/a.html", page("A", "")).page("/b.html", page("B", ""));
		final Runner runner = catalog().buildRunner();
		final List<String> events = new ArrayList<>();
		// Records each phase and cancels on the first finished phase, so the home page completes
		// and nothing more is visited.
		runner.registerSubscriber(new Object() {
			@Subscribe
			public void onEvent(PageCheckEvent event) {
				events.add(event.getPhase());
				if (event.getPhase().equals(PageCheckEvent.PHASE_FINISHED)) {
					runner.cancel();
				}
			}
		});

		SiteReport report = runner.checkWebsite(site.href("/"));

		assertEquals(List.of(site.href("/")), report.getVisitedPages());
		assertEquals("started", events.get(0));
		assertTrue(events.contains("parsed"));
	}
}
