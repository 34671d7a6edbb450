/*
 * Checks that each family of checks reports the expected rules on hand-made responses:
 * preliminary, HTML, HTML5, CSS and robots.txt. A response is built by parsing a string together
 * with a Content-Type header. The found helper runs every check of an array that accepts the URL
 * and MIME type, and collects the names of those that return occurrences, so most assertions
 * compare sets of names. A few assertions also look at the exact occurrences one check returns,
 * such as a line number or the whole page.
 */
package nl.elrelin.checksite.runner.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;

import org.junit.jupiter.api.Test;

class ChecksTest {

	/**
	 * A root URL, not a robots.txt path, so the robots.txt checks do not apply to it.
	 */
	private static final Href PAGE = new Href("http://example.com/");

	/**
	 * The source is encoded as UTF-8 and only a Content-Type header is supplied; the helper is
	 * used for CSS and plain-text bodies as well.
	 */
	private static Response html(String source, String contentType) throws IOException {
		return Response.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)),
				Map.of("Content-Type", contentType));
	}

	/**
	 * Returns the names of the checks that report something on the response.
	 */
	private static Set<String> found(Href url, Response response, Check[] checks) {
		// Set equality ignores order and implementation, so this TreeSet compares equal to a
		// Set.of or TreeSet with the same names.
		Set<String> names = new TreeSet<>();
		for (Check check : checks) {
			// canPerform is tested first, so a check is never performed on a URL or MIME type it
			// does not accept, and it counts only when its occurrence list is non-empty.
			if (check.canPerform(url, response.getMimeType()) && !check.perform(url, response).isEmpty()) {
				names.add(check.toString());
			}
		}
		return names;
	}

	@Test
	void preliminaryChecksLookAtTheURLAndHeaders() throws IOException {
		Response plain = Response.parse("<p>x</p>", "text/html");
		// An empty body whose only extra header sets a cookie.
		Response cookie = Response.parse(new ByteArrayInputStream(new byte[0]),
				Map.of("Content-Type", "text/html", "Set-Cookie", "id=1"));

		// Port 8080, the capital letters and the underscore each trip one rule.
		assertEquals(Set.of("PORT_NUMBER_IN_URL", "PREFER_LOWERCASE_URLS", "PREFER_HYPHENS_IN_URLS"),
				found(new Href("http://example.com:8080/My_Page.html"), plain, PreliminaryCheck.values()));
		// A localhost URL with a port and a lowercase, hyphenated path is expected to report
		// nothing.
		assertEquals(Set.of(), found(new Href("http://localhost:8000/my-page.html"), plain, PreliminaryCheck.values()));
		// Setting a cookie is enough to report DNT_COMPLIANCE.
		assertEquals(Set.of("DNT_COMPLIANCE"), found(PAGE, cookie, PreliminaryCheck.values()));
	}

	@Test
	void htmlChecksReportTheRulesThePageBreaks() throws IOException {
		// The page breaks many rules at once: an overlong title, a keywords meta, an
		// X-UA-Compatible meta, a PNG favicon with a relative href and no type, and a base href
		// without a trailing slash. It also has an image without alt text, an empty paragraph, an
		// inline style, error text, a javascript link, an input whose id and name differ, a script
		// language attribute, no headings, no lang attribute and no doctype.
		String page = "<html>\n<head>\n<title>" + "A title that goes on and on, much longer than any title should ever be" +
				"</title>\n<meta name=\"keywords\" content=\"a, b\">\n" +
				"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
				"<link rel=\"icon\" href=\"favicon.png\">\n<base href=\"/docs\">\n</head>\n<body>\n" +
				"<img src=\"a.png\">\n<p></p>\n<p style=\"color: red\">Fatal error: x</p>\n" +
				"<a href=\"javascript:go()\">go</a>\n<input id=\"a\" name=\"b\">\n" +
				"<script language=\"javascript\">x()</script>\n</body>\n</html>\n";

		assertEquals(new TreeSet<>(List.of("MISSING_DOCTYPE", "TITLE_TOO_LONG", "DESCRIPTION_MISSING",
				"USELESS_KEYWORDS", "CONTENT_TYPE_MISSING", "LEGACY_IE_HEADER", "FAVICON_WRONG_MIME_TYPE",
				"FAVICON_NOT_ICO", "FAVICON_NOT_ABSOLUTE", "INCOMPLETE_BASE_URL", "BASE_URL_WITHOUT_TRAILING_SLASH",
				"IMAGE_WITHOUT_ALT_TEXT", "IMAGE_NOT_RETINA_READY", "EMPTY_PARAGRAPH", "INLINE_CSS_STYLES",
				"DISPLAYS_ERROR_MESSAGE", "INLINE_JAVASCRIPT_LINKS", "ID_AND_NAME_DIFFER",
				"REDUNDANT_SCRIPT_LANGUAGE", "NO_GOOGLE_ANALYTICS", "NO_HEADINGS", "LANG_ATTRIBUTE")),
				found(PAGE, html(page, "text/html"), HTMLCheck.values()));

		// The page is built to satisfy every HTML check: a doctype, a lang attribute, a meta
		// charset, a short title, a description, an ICO favicon with a type and an absolute path,
		// an h1 heading and an analytics script.
		String clean = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>Home</title>\n" +
				"<meta name=\"description\" content=\"Home\">\n<link rel=\"icon\" type=\"image/x-icon\" href=\"/favicon.ico\">\n" +
				"</head>\n<body>\n<h1>Home</h1>\n<script src=\"http://www.google-analytics.com/ga.js\"></script>\n" +
				"</body>\n</html>\n";
		// The header charset matches the meta charset, so no charset rule fires either.
		assertEquals(Set.of(), found(PAGE, html(clean, "text/html; charset=utf-8"), HTMLCheck.values()));
		// NO_HEADINGS points at the whole page rather than at a line.
		assertTrue(HTMLCheck.NO_HEADINGS.perform(PAGE, html(page, "text/html")).contains(Occurrence.inFullPage(PAGE)));
	}

	@Test
	void htmlChecksCompareTheCharsets() throws IOException {
		String html4 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n<html>\n<head>\n" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<title>T</title>\n</head>\n" +
				"<body><h1>T</h1></body>\n</html>\n";
		// The latin variant declares iso-8859-1 in the page while the header says utf-8.
		String latin = html4.replace("utf-8", "iso-8859-1");
		Check[] charsetChecks = {HTMLCheck.INCONSISTENT_CHARSETS, HTMLCheck.CONTENT_TYPE_NOT_UTF8,
				HTMLCheck.CONTENT_TYPE_MISSING, HTMLCheck.TITLE_ABOVE_CONTENT_TYPE};

		// The header says UTF-8 and the meta says utf-8, and nothing is reported, so the charsets
		// are expected to be compared regardless of case.
		assertEquals(Set.of(), found(PAGE, html(html4, "text/html; charset=UTF-8"), charsetChecks));
		assertEquals(Set.of("INCONSISTENT_CHARSETS", "CONTENT_TYPE_NOT_UTF8"),
				found(PAGE, html(latin, "text/html; charset=utf-8"), charsetChecks));
		// Moving the title above the charset meta trips only TITLE_ABOVE_CONTENT_TYPE. Here the
		// header carries no charset.
		assertEquals(Set.of("TITLE_ABOVE_CONTENT_TYPE"), found(PAGE, html(html4.replace(
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<title>T</title>",
				"<title>T</title>\n<meta charset=\"utf-8\">"), "text/html"), charsetChecks));
	}

	@Test
	void html5ChecksRunOnHtml5PagesOnly() throws IOException {
		// The viewport fixes a width, disables scaling and separates its values with semicolons.
		// The section holds an obsolete center and a deprecated b, and there are video, canvas and
		// WebGL use but no meta charset.
		String page = "<!DOCTYPE html>\n<html>\n<head>\n" +
				"<meta name=\"viewport\" content=\"width=320; user-scalable=no\">\n</head>\n<body>\n" +
				"<section><center>old</center> <b>bold</b></section>\n<video><source src=\"a.mp4\"></video>\n" +
				"<canvas></canvas>\n<script>c.getContext('webgl')</script>\n</body>\n</html>\n";

		assertEquals(new TreeSet<>(List.of("HTML5_TAGS_USED", "ELEMENT_OBSOLETE_IN_HTML5",
				"ELEMENT_DEPRECATED_IN_HTML5", "VIDEO_FORMATS", "CANVAS_SUPPORT", "NO_META_CHARSET",
				"HARDCODED_VIEWPORT_SIZE", "INITIAL_VIEWPORT_SCALE_NOT_SET", "DO_NOT_USE_SEMICOLONS_IN_VIEWPORT",
				"WEBGL_SUPPORT")), found(PAGE, html(page, "text/html"), HTML5Check.values()));
		// An HTML5 tag with a non-HTML5 doctype gives NO_HTML5_DOCTYPE, while the next case, with
		// no doctype at all, gives MISSING_HTML5_DOCTYPE instead.
		assertEquals(Set.of("HTML5_TAGS_USED", "NO_HTML5_DOCTYPE", "NO_META_CHARSET"), found(PAGE, html(
				"<!DOCTYPE html PUBLIC \"x\">\n<html><body><nav>x</nav></body></html>", "text/html"), HTML5Check.values()));
		assertEquals(Set.of("HTML5_TAGS_USED", "MISSING_HTML5_DOCTYPE", "NO_META_CHARSET"),
				found(PAGE, html("<html><body><nav>x</nav></body></html>", "text/html"), HTML5Check.values()));
		// Without HTML5 tags or an HTML5 doctype even center goes unreported, so these checks are
		// expected to skip such pages.
		assertEquals(Set.of(), found(PAGE, html("<html><body><center>x</center></body></html>", "text/html"),
				HTML5Check.values()));
	}

	@Test
	void cssChecksReadStylesheetsAndStyleElements() throws IOException {
		String css = "@charset \"utf-8\";\n.a {\n  -webkit-box-shadow: none;\n  height: 50%;\n  right: 0;\n}\n" +
				".b { display: flex; background: linear-gradient(red, blue); }\n" +
				"@media screen and (max-width: 600px) { .c { background-image: url(c.png); } }\n";
		Response stylesheet = html(css, "text/css");

		assertEquals(new TreeSet<>(List.of("CHARSET_DECLARATION", "PROPRIETARY_RULE", "HEIGHT_IS_PERCENTAGE",
				"BOTTOM_OR_RIGHT_POSITIONING", "FLEX_LAYOUT", "GRADIENTS", "MEDIA_QUERIES",
				"BACKGROUND_NOT_RETINA_READY")), found(PAGE, stylesheet, CSSCheck.values()));
		assertEquals(List.of(Occurrence.onLine(PAGE, 7)), CSSCheck.FLEX_LAYOUT.perform(PAGE, stylesheet));
		assertEquals(Set.of("CSS_IS_EMPTY"), found(PAGE, html("", "text/css"), CSSCheck.values()));
		// 501 one-line rules trip the size limit and nothing else.
		assertEquals(Set.of("CSS_TOO_LARGE"), found(PAGE, html("p {}\n".repeat(501), "text/css"), CSSCheck.values()));

		// CSS inside a style element of an HTML page is checked too.
		Response page = html("<html><head><style>\n.x { column-count: 2; }\n</style></head><body></body></html>",
				"text/html");
		assertEquals(Set.of("COLUMN_LAYOUT"), found(PAGE, page, CSSCheck.values()));
		// The word flex in body text is not reported, so only style content is read.
		assertEquals(Set.of(), found(PAGE, html("<html><body>flex</body></html>", "text/html"), CSSCheck.values()));
	}

	@Test
	void robotsTxtChecksReportTheFirstOffendingLine() throws IOException {
		Href robots = new Href("http://example.com/robots.txt");

		assertEquals(List.of(Occurrence.onLine(robots, 2)), RobotsTxtCheck.DISALLOWS_EVERYTHING.perform(robots,
				html("User-agent: *\nDisallow: /\n", "text/plain")));
		// The relative path admin trips START_WITH_SLASH, and the Sitemap line keeps
		// REFER_TO_SITEMAP quiet.
		assertEquals(Set.of("START_WITH_SLASH"), found(robots,
				html("User-agent: *\nDisallow: admin\nSitemap: http://example.com/sitemap.xml\n", "text/plain"),
				RobotsTxtCheck.values()));
		assertEquals(Set.of("EMPTY", "REFER_TO_SITEMAP"), found(robots, html("\n", "text/plain"), RobotsTxtCheck.values()));
		// canPerform needs both a robots.txt URL and the text/plain type.
		assertFalse(RobotsTxtCheck.EMPTY.canPerform(PAGE, "text/plain"));
		assertFalse(RobotsTxtCheck.EMPTY.canPerform(robots, "text/html"));
	}
}
