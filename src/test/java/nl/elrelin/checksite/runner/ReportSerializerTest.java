/*
 * Builds a two-page report by hand and serializes it in each of the four formats: XML, JSON, CSV
 * and sitemap. The output is then parsed back to check the base, version, pages, check names, the
 * bundle's descriptions and verdicts. The second page's URL contains double quotes, so each
 * format's escaping is exercised.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import nl.elrelin.checksite.runner.check.HTMLCheck;
import nl.elrelin.checksite.runner.check.PreliminaryCheck;
import nl.elrelin.util.DynamicResourceBundle;
import nl.elrelin.util.ResourceFile;
import nl.elrelin.util.Version;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class ReportSerializerTest {

	/**
	 * Check descriptions and verdict texts in the output come from this bundle.
	 */
	private static final DynamicResourceBundle BUNDLE =
			new DynamicResourceBundle(new ResourceFile("resources/checks.properties"), Charsets.UTF_8);
	private static final Version VERSION = new Version("1.0.0");

	private static SiteReport createReport() {
		SiteReport report = new SiteReport(new Href("http://example.com/"));
		PageReport home = new PageReport(new Href("http://example.com/"));
		home.setTitle("Home");
		home.addFound(HTMLCheck.TITLE_TOO_LONG);
		// The home page is recorded with one outgoing link, to b.html.
		report.addPageReport(home, Set.of(new Href("http://example.com/b.html")));
		// The quotes in the query string test how each format escapes them.
		PageReport other = new PageReport(new Href("http://example.com/b.html?q=\"x\""));
		other.addFound(PreliminaryCheck.BROKEN_LINK);
		report.addPageReport(other, Set.of());
		return report;
	}

	@Test
	void writesXML() throws Exception {
		Document xml = new SAXBuilder().build(new StringReader(
				ReportSerializer.xml(BUNDLE, VERSION).serializeToString(createReport())));

		Element root = xml.getRootElement();
		assertEquals("http://example.com/", root.getAttributeValue("base"));
		assertEquals("1.0.0", root.getAttributeValue("version"));
		Element home = root.getChild("visitedPages").getChildren("page").get(0);
		assertEquals("Home", home.getAttributeValue("title"));
		assertEquals("HTMLCheck.TITLE_TOO_LONG", home.getChild("found").getChildText("check"));
		assertEquals("The title is longer than 65 characters", home.getChild("found").getChildText("description"));
		// A page whose only problem is a too-long title gets the WEB_STANDARDS verdict.
		assertEquals("WEB_STANDARDS", home.getChild("verdict").getAttributeValue("name"));
	}

	@Test
	void writesJSON() {
		JsonObject json = JsonParser.parseString(ReportSerializer.json(BUNDLE, VERSION)
				.serializeToString(createReport())).getAsJsonObject();

		assertEquals("http://example.com/", json.get("base").getAsString());
		JsonObject other = json.getAsJsonArray("visitedPages").get(1).getAsJsonObject();
		assertEquals("http://example.com/b.html?q=\"x\"", other.get("url").getAsString());
		assertEquals("PreliminaryCheck.BROKEN_LINK",
				other.getAsJsonArray("found").get(0).getAsJsonObject().get("check").getAsString());
		// A broken link gives the page the "Serious problems" verdict.
		assertEquals("Serious problems", other.getAsJsonObject("verdict").get("description").getAsString());
	}

	@Test
	void writesCSVWithThePageURLs() {
		List<String> missingTexts = new ArrayList<>();
		// Every message the bundle's logger publishes during serialization is captured, and the
		// test requires there be none.
		Logger bundleLogger = Logger.getLogger(DynamicResourceBundle.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				missingTexts.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		bundleLogger.addHandler(handler);
		String csv;
		try {
			csv = ReportSerializer.excel(BUNDLE, VERSION).serializeToString(createReport());
		} finally {
			// The handler is removed in finally so it stays off this logger for later tests.
			bundleLogger.removeHandler(handler);
		}

		// Lines may end in CRLF or LF.
		String[] lines = csv.split("\r?\n");
		assertEquals("url,date,found,description,type,severity", lines[0]);
		// The date column is matched loosely, allowing only digits, dashes, spaces and colons.
		assertTrue(lines[1].matches("http://example.com/,[-0-9 :]+,HTMLCheck.TITLE_TOO_LONG," +
				"\"The title is longer than 65 characters\",HTML,MINOR"), lines[1]);
		// Quotes inside a CSV field are doubled and the whole field is quoted.
		assertTrue(lines[2].startsWith("http://example.com/b.html?q=\"\"x\"\","), lines[2]);
		assertEquals(List.of(), missingTexts);
	}

	@Test
	void writesASitemap() throws Exception {
		Document sitemap = new SAXBuilder().build(new StringReader(
				ReportSerializer.sitemap(BUNDLE, VERSION).serializeToString(createReport())));

		// Sitemap elements are in the sitemaps.org namespace and must be looked up with it; the
		// locations keep visited order and the raw quotes.
		Namespace ns = Namespace.getNamespace("http://www.sitemaps.org/schemas/sitemap/0.9");
		List<String> locs = new ArrayList<>();
		for (Element url : sitemap.getRootElement().getChildren("url", ns)) {
			locs.add(url.getChildText("loc", ns));
		}
		assertEquals(List.of("http://example.com/", "http://example.com/b.html?q=\"x\""), locs);
	}
}
