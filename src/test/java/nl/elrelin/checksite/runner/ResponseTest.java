/*
 * Parses page text and byte streams into Response objects and checks the DOM, the doctype text,
 * the kept lines, the MIME type, the charset and the size it reports.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResponseTest {

	@Test
	void keepsThePageWhenTheDoctypeSharesTheLineWithTheHtmlTag() throws IOException {
		// The whole page sits on one line with its doctype, the case where the doctype line is
		// also the html line.
		Response response = Response.parse("<!DOCTYPE html><html lang=\"en\"><head><title>Minified</title></head>" +
				"<body><a href=\"a.html\">a</a></body></html>", "text/html");

		assertEquals("Minified", response.getHtmlDOM().title());
		assertEquals("en", response.getHtmlDOM().select("html").attr("lang"));
		assertEquals(1, response.getHtmlDOM().select("a").size());
		// When the doctype shares its line with the html tag, getDocType returns that whole line.
		assertEquals("<!DOCTYPE html><html lang=\"en\"><head><title>Minified</title></head>" +
				"<body><a href=\"a.html\">a</a></body></html>", response.getDocType());
	}

	@Test
	void dropsTheLinesFromTheDoctypeToTheHtmlTag() throws IOException {
		// The doctype spans two lines before the html tag.
		Response response = Response.parse("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n" +
				"  \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n<html>\n<head><title>T</title></head>\n</html>\n",
				"text/html");

		assertEquals("T", response.getHtmlDOM().title());
		// All five source lines stay in getLines even though the DOM was built without the
		// doctype.
		assertEquals(5, response.getLines().size());
		assertNull(response.getHtmlDOM().documentType());
	}

	@Test
	void readsTheTypeAndCharsetFromTheHeaders() throws IOException {
		// Parsing from a stream reads the type and charset from the header map.
		Response response = Response.parse(new ByteArrayInputStream("body { }".getBytes(StandardCharsets.UTF_8)),
				Map.of("content-type", "Text/CSS; charset=UTF-8"));

		// The MIME type is lowercased with its parameters removed, the size is the 8 bytes read,
		// and a non-HTML response has no DOM.
		assertEquals("text/css", response.getMimeType());
		assertEquals("UTF-8", response.getCharset());
		assertEquals(8, response.getSize());
		assertNull(response.getHtmlDOM());
	}
}
