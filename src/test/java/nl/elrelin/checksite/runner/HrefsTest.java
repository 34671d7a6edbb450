/*
 * Checks Href parsing, rejection of bad addresses, completion of typed addresses, relative-path
 * handling, base membership and the small helpers in Hrefs.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HrefsTest {

	@Test
	void parsesTheParts() {
		// The host keeps its port, and the doubled slash in the path is collapsed to one.
		Href href = new Href("http://www.example.com:8080/a//b/page.html?x=1");
		assertEquals("www.example.com:8080", href.getHost());
		assertEquals(8080, href.getPort());
		assertEquals("/a/b/page.html", href.getPath());
		assertEquals("x=1", href.getQueryString());
		assertEquals("http://www.example.com:8080/a/b/page.html?x=1", href.toString());
		// An empty query string counts as no query.
		assertEquals(new Href("http://example.com/x"), new Href("http://example.com/x?"));
	}

	@Test
	void rejectsMalformedLinks() {
		// Each case is rejected for a different reason: a non-http scheme, no scheme, an unknown
		// domain suffix and a port above 65535.
		assertThrows(MalformedLinkException.class, () -> new Href("ftp://example.com/"));
		assertThrows(MalformedLinkException.class, () -> new Href("example.com"));
		assertThrows(MalformedLinkException.class, () -> new Href("http://example.nosuchsuffix/"));
		assertThrows(MalformedLinkException.class, () -> new Href("http://example.com:99999/"));
	}

	@Test
	void completesTypedAddresses() {
		assertEquals("http://localhost:8000/", Hrefs.attemptParse("localhost:8000").toString());
		assertEquals("http://www.example.com/news/", Hrefs.attemptParse(" www.example.com/news ").toString());
		assertEquals("http://example.com/page.html", Hrefs.attemptParse("example.com/page.html").toString());
		assertEquals("http://example.com/search/?q=a", Hrefs.attemptParse("example.com/search?q=a").toString());
		assertEquals("https://example.com/", Hrefs.attemptParse("https://example.com").toString());
		assertNull(Hrefs.attemptParse("foo"));
		assertNull(Hrefs.attemptParse("foo:bar"));
	}

	@Test
	void resolvesRelativePaths() {
		Href base = new Href("http://example.com/blog/");
		// A leading slash is read relative to the base's path, not the host root, and an absolute
		// link on another host is rejected.
		assertEquals("http://example.com/blog/a.html", Hrefs.concat(base, "/a.html").toString());
		assertEquals("http://example.com/c.html",
				Hrefs.normalize(new Href("http://example.com/blog/../x/./../c.html")).toString());
		assertThrows(MalformedLinkException.class, () -> Hrefs.concat(base, "http://other.com/"));
		// A www prefix does not count against base membership, but a different top folder does.
		assertTrue(Hrefs.isWithinBase(new Href("http://www.example.com/blog/x/y.html"), base));
		assertFalse(Hrefs.isWithinBase(new Href("http://example.com/shop/"), base));
		assertEquals("/blog/a.html", new Href("http://www.example.com/blog/a.html").toRelative(new Href("http://example.com/")));
		// A link outside the base stays absolute.
		assertEquals("http://other.com/", new Href("http://other.com/").toRelative(base));
	}

	@Test
	void tellsFilesExtensionsAndLocalHosts() {
		// A last segment with an extension counts as a file; a trailing slash does not.
		assertTrue(Hrefs.isFile(new Href("http://example.com/a/page.html")));
		assertFalse(Hrefs.isFile(new Href("http://example.com/a/")));
		// The extension is lowercased, and a folder has an empty one.
		assertEquals("png", Hrefs.getFileExtension(new Href("http://example.com/img/Logo.PNG")));
		assertEquals("", Hrefs.getFileExtension(new Href("http://example.com/img/")));
		assertTrue(Hrefs.isLocalHost(new Href("http://localhost:8000/")));
		assertTrue(Hrefs.isLocalHost(new Href("http://[::1]/")));
		assertFalse(Hrefs.isLocalHost(new Href("http://example.com/")));
		// The short form drops the scheme, the www prefix and the query, and lowercases the host.
		assertEquals("example.com/a", Hrefs.getShortForm(new Href("http://www.Example.com/a?q=1")));
	}
}
