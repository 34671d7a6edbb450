/*
 * Runs Crawler.findLinks on small HTML pages and collects the result as sorted strings, checking
 * how links are resolved and which are kept.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class CrawlerTest {

	private static Set<String> findLinks(String base, String page, String html) throws IOException {
		Set<String> links = new TreeSet<>();
		for (Href link : new Crawler(new Href(base)).findLinks(new Href(page), Response.parse(html, "text/html"))) {
			links.add(link.toString());
		}
		return links;
	}

	@Test
	void findsTheLinksWithinTheBase() throws IOException {
		String html = "<html><head><link rel=\"stylesheet\" href=\"/style.css\"></head><body>\n" +
				"<a href=\"./other.html\">other</a>\n" +
				"<a href=\"../about.html#team\">about</a>\n" +
				"<a href=\"?p=2\">next</a>\n" +
				"<a href=\"//example.com/abs.html\">abs</a>\n" +
				"<a href=\"http://elsewhere.com/\">elsewhere</a>\n" +
				"<a href=\"mailto:me@example.com\">mail</a>\n" +
				"<a href=\"#top\">top</a> <a href=\"post.html\">self</a>\n" +
				"<script src=\"app.js\"></script></body></html>";

		// Relative paths resolve against /blog/ and fragments are dropped. A bare query attaches
		// to the current page, and a protocol-relative link on the same host is kept. Other hosts,
		// mailto links, #top and the plain link back to the page itself are left out, while
		// stylesheet and script sources count as links.
		assertEquals(Set.of("http://example.com/style.css", "http://example.com/blog/other.html",
				"http://example.com/about.html", "http://example.com/blog/post.html?p=2",
				"http://example.com/abs.html", "http://example.com/blog/app.js"),
				findLinks("http://example.com/", "http://example.com/blog/post.html", html));
	}

	@Test
	void resolvesAgainstTheBaseTagAndStaysOnOnePageForAFileBase() throws IOException {
		String html = "<html><head><base href=\"http://example.com/docs\"></head>" +
				"<body><a href=\"a.html\">a</a></body></html>";

		// The base tag replaces the page address for resolving, and its path "docs" is treated as
		// a folder, giving /docs/a.html.
		assertEquals(Set.of("http://example.com/docs/a.html"),
				findLinks("http://example.com/", "http://example.com/", html));
		// When the crawl base is a file rather than a folder, no links are returned.
		assertTrue(findLinks("http://example.com/index.html", "http://example.com/index.html", html).isEmpty());
	}
}
