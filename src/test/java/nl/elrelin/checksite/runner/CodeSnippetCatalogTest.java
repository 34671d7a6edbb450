/*
 * Feeds parsed responses to CodeSnippetCatalog and checks the numbered line snippets, marker
 * ranges and stored text it returns for occurrences on a line, in a whole page and in an HTML
 * element.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import nl.elrelin.util.Range;
import nl.elrelin.util.Relation;
import nl.elrelin.util.Tuple;

import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

class CodeSnippetCatalogTest {

	private static final Href PAGE = new Href("http://example.com/");

	@Test
	void showsTheMarkedLinesWithPadding() throws IOException {
		CodeSnippetCatalog catalog = new CodeSnippetCatalog(1);
		catalog.addPage(PAGE, Response.parse("a\nb\nc\nd\ne\n", "text/plain"));

		Relation<Integer, String> snippet = catalog.getCodeSnippet(Occurrence.onLine(PAGE, 3));
		assertEquals(Tuple.of(2, "b"), snippet.first());
		assertEquals(Tuple.of(4, "d"), snippet.last());
		assertEquals(new Range(3, 3), catalog.getMarker(Occurrence.onLine(PAGE, 3)));
		// A whole-page occurrence marks every line, 1 to 5, and the final newline adds no sixth
		// line.
		assertEquals(new Range(1, 5), catalog.getMarker(Occurrence.inFullPage(PAGE)));
		assertEquals("a\nb\nc\nd\ne\n", catalog.getPageResponse(PAGE));
		// A page never added yields an empty snippet rather than an error.
		assertTrue(catalog.getCodeSnippet(Occurrence.onLine(new Href("http://other.com/"), 1)).isEmpty());
	}

	@Test
	void showsAMarkerOnTheLastLine() throws IOException {
		CodeSnippetCatalog catalog = new CodeSnippetCatalog();
		catalog.addPage(PAGE, Response.parse("User-agent: *\nDisallow: /\n", "text/plain"));

		Relation<Integer, String> snippet = catalog.getCodeSnippet(Occurrence.onLine(PAGE, 2));
		assertEquals(2, snippet.size());
		assertEquals(Tuple.of(2, "Disallow: /"), snippet.last());
	}

	@Test
	void marksTheElementOnItsOwnLine() throws IOException {
		String html = "<html>\n<head><title>T</title></head>\n<body>\n<ul>\n<li>\n" +
				"<a href=\"a.html\" class=\"nav\">A</a>\n" +
				"<a href=\"b.html\" class=\"nav\">B</a>\n" +
				"<a href=\"c.html\" class=\"nav\">C</a>\n" +
				"</li>\n</ul>\n</body>\n</html>\n";
		Response response = Response.parse(html, "text/html");
		CodeSnippetCatalog catalog = new CodeSnippetCatalog();
		catalog.addPage(PAGE, response);

		Element third = response.getHtmlDOM().select("a").get(2);
		assertEquals(new Range(8, 8), catalog.getMarker(Occurrence.inElement(PAGE, third)));
		Element body = response.getHtmlDOM().body();
		assertEquals(new Range(3, 3), catalog.getMarker(Occurrence.inElement(PAGE, body)));
	}
}
