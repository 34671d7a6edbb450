/*
 * Runs HTML5-related checks on HTML responses and reports each offending element as an occurrence.
 * perform goes ahead only when the page looks like HTML5, either by its doctype or by containing
 * at least one tag from HTML5_TAGS, and only when the DOM has a head and a body; otherwise it
 * reports nothing. Each constant supplies findOccurrences, and toCodeSnippets wraps the elements
 * it returns as occurrences located in those elements. Shared static helpers select tags by name
 * list and find the viewport meta tags.
 */
package nl.elrelin.checksite.runner.check;

import static nl.elrelin.checksite.runner.check.Check.Severity.MAJOR;
import static nl.elrelin.checksite.runner.check.Check.Severity.MINOR;
import static nl.elrelin.checksite.runner.check.Check.Severity.TRIVIAL;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;
import nl.elrelin.checksite.runner.Selector;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

//TODO: check for "role" attribute on input elements (HTML5 Forms)
public enum HTML5Check implements Check {
	
	/**
	 * Every HTML5 tag found is reported, grouped in the order of HTML5_TAGS rather than in
	 * document order.
	 */
	HTML5_TAGS_USED(TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			return findHtml5Tags(dom);
		}
	},
	
	NO_HTML5_DOCTYPE(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			// Fires only when a doctype exists but is not "<!doctype html>" ignoring case. Because
			// perform requires isHTML5, such a page also has to use HTML5 tags.
			if (response.getDocType() != null && !usesHtml5DocType(response)) {
				// The head is reported as the location, since the result must be an element.
				return Collections.singletonList(dom.head());
			}
			return Collections.emptyList();
		}
	},
	
	MISSING_HTML5_DOCTYPE(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			// Because perform requires isHTML5, this only fires on pages that have no doctype but
			// use at least one HTML5 tag.
			if (response.getDocType() == null) {
				return Collections.singletonList(dom.head());
			} else {
				return Collections.emptyList();
			}
		}
	},
	
	ELEMENT_OBSOLETE_IN_HTML5(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			// font appears in both OBSOLETE_IN_HTML5 and DEPRECATED_IN_HTML5, so one font element
			// is reported by both checks.
			return findTags(dom, OBSOLETE_IN_HTML5);
		}
	},
	
	ELEMENT_DEPRECATED_IN_HTML5(MINOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			return findTags(dom, DEPRECATED_IN_HTML5);
		}
	},
	
	VIDEO_FORMATS(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			List<Element> occurrences = new ArrayList<>();
			for (Element video : dom.select("video")) {
				// Fewer than two nested source elements means at most one format is offered, so a
				// video that only uses a src attribute has zero and is reported.
				if (video.select("source").size() < 2) {
					occurrences.add(video);
				}
			}
			return occurrences;
		}
	},
	
	//TODO: provide more precise line information
	CANVAS_SUPPORT(MINOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			return dom.select("canvas");
		}
	},
	
	NO_META_CHARSET(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			// Any meta element with a charset attribute anywhere in the page clears the check.
			if (!Selector.from(dom).find("meta").withAttribute("charset").isEmpty()) {
				return Collections.emptyList();
			}
			return Collections.singletonList(dom.head());
		}
	},
	
	HARDCODED_VIEWPORT_SIZE(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			for (Element viewport : selectViewportTags(dom)) {
				// matches() needs the whole content to match: "width=320, initial-scale=1"
				// matches, while "width=device-width" does not because no digit follows "width=".
				// Only the first matching viewport is reported.
				if (VIEWPORT_WIDTH_PATTERN.matcher(viewport.attr("content")).matches()) {
					return Collections.singletonList(viewport);
				}
			}
			return Collections.emptyList();
		}
	},
	
	INITIAL_VIEWPORT_SCALE_NOT_SET(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			for (Element viewport : selectViewportTags(dom)) {
				// indexOf is case-sensitive, and only the first viewport tag without initial-scale
				// is reported.
				if (viewport.attr("content").indexOf("initial-scale") == -1) {
					return Collections.singletonList(viewport);
				}
			}
			return Collections.emptyList();
		}
	},
	
	DO_NOT_USE_SEMICOLONS_IN_VIEWPORT(MINOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			for (Element viewport : selectViewportTags(dom)) {
				// Fires on a semicolon anywhere in the content, for example "width=device-width;
				// initial-scale=1".
				if (viewport.attr("content").indexOf(';') != -1) {
					return Collections.singletonList(viewport);
				}
			}
			return Collections.emptyList();
		}
	},
	
	WEBGL_SUPPORT(MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response, Document dom) {
			// Looks for the literal text with single quotes and no spaces inside the parentheses.
			return Selector.from(dom).find("script").containsText("getContext('webgl')");
		}
	};
	
	private Severity severity;
	
	/**
	 * The reluctant prefix lets "width=" appear anywhere in the content, but a digit has to follow
	 * it directly.
	 */
	private static final Pattern VIEWPORT_WIDTH_PATTERN = Pattern.compile(".*?width=\\d+.*");
	
	private static final List<String> HTML5_TAGS = ImmutableList.of(
			"article", "aside", "bdi", "command", "details", "summary", "figure", "figcaption",
			"footer", "header", "hgroup", "mark", "meter", "nav", "progress", "ruby", "rt", "rp",
			"section", "time", "wbr", "audio", "video", "source", "embed", "track", "canvas",
			"datalist", "keygen", "output");
	
	private static final List<String> OBSOLETE_IN_HTML5 = ImmutableList.of(
			"applet", "acronym", "bgsound", "dir", "frame", "frameset", "noframes", "hgroup",
			"isindex", "listing", "nextid", "noembed", "plaintext", "rb", "strike", "xmp",
			"basefont", "big", "blink", "center", "font", "marquee", "multicol", "nobr",
			"spacer", "tt");
	
	private static final List<String> DEPRECATED_IN_HTML5 = ImmutableList.of(
			"b", "i", "u", "s", "font", "embed");
	
	private HTML5Check(Severity severity) {
		this.severity = severity;
	}
	
	@Override
	public boolean canPerform(Href url, String mimeType) {
		return Response.isHtmlMimeType(mimeType);
	}

	@Override
	public final List<Occurrence> perform(Href url, Response response) {
		Document dom = response.getHtmlDOM();
		// The head and body must both exist because several checks return dom.head() as their
		// location.
		if (isHTML5(response) && dom.head() != null && dom.body() != null) {
			List<Element> occurrences = findOccurrences(response, dom);
			return toCodeSnippets(url, response, occurrences);
		} else {
			return Collections.emptyList();
		}
	}
	
	public abstract List<Element> findOccurrences(Response response, Document dom);

	private List<Occurrence> toCodeSnippets(Href url, Response response, List<Element> occurrences) {
		List<Occurrence> snippets = new ArrayList<>();
		for (Element element : occurrences) {
			snippets.add(Occurrence.inElement(url, element));
		}
		return snippets;
	}

	@Override
	public String getName() {
		return "HTML5Check." + toString();
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getTechnology() {
		return "HTML5";
	}
	
	protected static boolean isHTML5(Response response) {
		// Either signal is enough: a matching doctype, or at least one HTML5 tag anywhere in the
		// DOM.
		return (usesHtml5DocType(response) || usesHtml5Tags(response.getHtmlDOM()));
	}
	
	private static List<Element> findHtml5Tags(Document dom) {
		return findTags(dom, HTML5_TAGS);
	}
	
	private static boolean usesHtml5Tags(Document dom) {
		return findHtml5Tags(dom).size() >= 1;
	}
	
	private static List<Element> findTags(Document dom, List<String> tags) {
		List<Element> found = new ArrayList<>();
		for (String tag : tags) {
			// Each name is used as a Jsoup selector, so the results come grouped by tag in list
			// order.
			found.addAll(dom.select(tag));
		}
		return found;
	}
	
	private static boolean usesHtml5DocType(Response response) {
		String docType = response.getDocType();
		// Compares the whole doctype string, so extra whitespace or a public identifier makes the
		// page count as not HTML5 by its doctype.
		return docType != null && docType.toLowerCase().equals("<!doctype html>");
	}
	
	private static List<Element> selectViewportTags(Document dom) {
		List<Element> viewports = new ArrayList<>();
		for (Element meta : dom.select("meta")) {
			// The name attribute must equal "viewport" exactly, including case.
			if (meta.attr("name").equals("viewport")) {
				viewports.add(meta);
			}
		}
		return viewports;
	}
}
