/*
 * Each constant is one rule that inspects a page's parsed jsoup DOM and returns the elements that
 * break it, and perform turns those elements into Occurrence markers for the page URL. Before any
 * rule runs, perform drops responses without a document, head or body, and skips rules whose
 * appliesToHTML5 is false on HTML5 pages. Most rules implement findOccurrences(Document), which
 * the default findOccurrences(Response) delegates to. Rules that need the raw response, such as
 * its doctype or header charset, override the Response variant and return nothing from the
 * Document one. Shared static helpers locate meta, link and charset elements for the rules.
 */
package nl.elrelin.checksite.runner.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;
import nl.elrelin.checksite.runner.Selector;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Run-time HTML validation. Functionality:
 * <ul>
 * <li>Reports errors when parts of pages are not according to best practises, such as <em>title too
 * long</em> or <em>image has no alt attribute</em>
 * <li>Reports markers where violations were found on the page
 * </ul>
 */
public enum HTMLCheck implements Check {
	
	/**
	 * Needs the response's doctype, which the DOM alone does not expose, so the head is marked
	 * when none was found.
	 */
	MISSING_DOCTYPE(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Response response) {
			if(response.getDocType() == null){
				return Collections.singletonList(response.getHtmlDOM().head());
			}
			
			return Collections.emptyList();
		}
		
		// Returns nothing, so this rule only fires through the Response variant that perform
		// calls.
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Collections.emptyList();
		}
	},
	
	TITLE_MISSING(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// A page without any title element gets one marker on the head, since there is no
			// title to point at.
			if(dom.select("title").isEmpty()){
				return Collections.singletonList(dom.head());
			}

			return Collections.emptyList();
		}
	},
	
	TITLE_TOO_LONG(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element title : dom.select("title")){
				// Uses the rendered text of each title, so a 66-character title is marked and a
				// 65-character one is not.
				if(title.text().length() > MAX_TITLE_LENGTH){
					occurrences.add(title);
				}
			}

			return occurrences;
		}
	},
	
	DESCRIPTION_MISSING(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Any description meta with non-blank content satisfies the rule; whitespace-only
			// content or no such meta leaves the head marked.
			for(Element meta : selectMeta(dom, "description")){
				if(meta.attr("content").trim().length() > 0){
					return Collections.emptyList();
				}
			}

			return Collections.singletonList(dom.head());
		}
	},
	
	DESCRIPTION_TOO_LONG(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element meta : selectMeta(dom, "description")){
				// Measures the untrimmed content, unlike the missing-description rule, so
				// surrounding spaces count toward the 150 limit.
				if(meta.attr("content").length() > MAX_DESCRIPTION_LENGTH){
					occurrences.add(meta);
				}
			}

			return occurrences;
		}
	},
	
	USELESS_KEYWORDS(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Every keywords meta is reported, whatever its content.
			return selectMeta(dom, "keywords");
		}
	},
	
	CONTENT_TYPE_MISSING(Severity.MAJOR) {
		
		@Override
		public List<Element> findOccurrences(Document dom) {
			if(getMetaCharset(dom) == null){
				return Collections.singletonList(dom.head());
			}
			
			return Collections.emptyList();
		}
		
		// Disabled for HTML5 pages, which perform skips before findOccurrences is called.
		@Override
		public boolean appliesToHTML5() {
			return false;
		}
	},
	
	CONTENT_TYPE_NOT_UTF8(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			if(getMetaCharset(dom) != null){
				// Lowercased so the containment test matches UTF-8 in any case: 'text/html;
				// charset=UTF-8' passes, while 'iso-8859-1' gets its charset meta marked.
				String metaCharset = getMetaCharset(dom).toLowerCase();
				if(!metaCharset.contains("utf8") && !metaCharset.contains("utf-8")){
					return Collections.singletonList(getMetaCharsetElement(dom));
				}
			}
			
			return Collections.emptyList();
		}
	},
	
	INCONSISTENT_CHARSETS(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Collections.emptyList();
		}
		
		@Override
		public List<Element> findOccurrences(Response response) {
			String metaCharset = getMetaCharset(response.getHtmlDOM());
			String headerCharset = response.getCharset();
			
			// Without both a meta charset and a header charset there is nothing to compare.
			if(metaCharset == null || headerCharset == null){
				return Collections.emptyList();
			}
			// The HTML4 meta gives its whole content, such as "text/html; charset=utf-8", of which
			// only the charset is compared.
			metaCharset = metaCharset.replaceFirst("(?i)^.*charset=", "").trim();
			
			// Compared ignoring case, so a meta 'UTF-8' and a header 'utf-8' agree; a mismatch is
			// marked on the meta found by getMetaCharsetElement.
			if(!metaCharset.toLowerCase().equals(headerCharset.toLowerCase())){
				return Collections.singletonList(getMetaCharsetElement(response.getHtmlDOM()));
			} else {
				return Collections.emptyList();
			}
		}
	},
	
	CONDITIONAL_COMMENTS(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();
			
			// Walks each element's direct child nodes and marks the parent of every comment
			// starting with '<!--[', such as '<!--[if IE]>'; a parent holding two such comments is
			// added twice.
			for(Element element : dom.getAllElements()){
				for(Node childNode : element.childNodes()){
					if(childNode instanceof Comment && childNode.toString().trim().startsWith("<!--[")){
						occurrences.add(element);
					}
				}
			}
			
			return occurrences;
		}
	},
	
	RSS_NOT_ABSOLUTE(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();
			
			for(Element rss : selectRSS(dom)){
				// A href starting with '/' passes, which also covers protocol-relative
				// '//host/...' links; a bare 'feed.xml' is marked.
				if(!rss.attr("href").startsWith("http://") && !rss.attr("href").startsWith("https://")
						&& !rss.attr("href").startsWith("/")){
					occurrences.add(rss);
				}
			}
			return occurrences;
		}
	},
	
	INCOMPLETE_BASE_URL(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Stops at the first base element whose href lacks a scheme separator, so at most one
			// marker is returned.
			for(Element base : dom.select("base")){
				if(!base.attr("href").contains("://")){
					return Collections.singletonList(base);
				}
			}

			return Collections.emptyList();
		}
	},
	
	BASE_URL_WITHOUT_TRAILING_SLASH(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Like the incomplete-base rule, reports at most the first base whose href does not
			// end in '/', such as one ending in '/app'.
			for(Element base : dom.select("base")){
				if(!base.attr("href").endsWith("/")){
					return Collections.singletonList(base);
				}
			}

			return Collections.emptyList();
		}
	},
	
	TITLE_ABOVE_CONTENT_TYPE(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> titles = dom.select("title");
			Element meta = getMetaCharsetElement(dom);

			if(!titles.isEmpty() && meta != null){
				// Compares positions among the head's direct children for the first title and the
				// first charset meta; an element that is not a direct child gets -1, which counts
				// as earlier than any found one.
				if(getChildIndex(dom.head(), titles.get(0)) < getChildIndex(dom.head(), meta)){
					return Collections.singletonList(titles.get(0));
				}
			}

			return Collections.emptyList();
		}
	},
	
	FAVICON_MISSING(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Marks the head when no link has 'icon' in its rel.
			if(selectFavIcons(dom).isEmpty()){
				return Collections.singletonList(dom.head());
			}

			return Collections.emptyList();
		}
	},
	
	FAVICON_WRONG_MIME_TYPE(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element favicon : selectFavIcons(dom)){
				// Exact, case-sensitive match against 'image/x-icon'; a missing type attribute
				// reads as empty and is marked.
				if(!favicon.attr("type").equals(FAVICON_MIME_TYPE)){
					occurrences.add(favicon);
				}
			}

			return occurrences;
		}
	},
	
	FAVICON_NOT_ICO(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element favicon : selectFavIcons(dom)){
				String href = favicon.attr("href");
				// Drops the query string before the extension test, so '/favicon.ico?v=2' passes
				// while '/favicon.png' is marked.
				if(href.indexOf('?') != -1){
					href = href.substring(0, href.indexOf('?'));
				}
				if(!href.endsWith(".ico")){
					occurrences.add(favicon);
				}
			}

			return occurrences;
		}
	},
	
	FAVICON_NOT_ABSOLUTE(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element favicon : selectFavIcons(dom)){
				String href = favicon.attr("href");
				// Both full URLs and root-relative paths pass; a bare 'favicon.ico' is marked.
				if(!href.contains("://") && !href.startsWith("/")){
					occurrences.add(favicon);
				}
			}

			return occurrences;
		}
	},
	
	IMAGE_WITHOUT_ALT_TEXT(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element img : dom.select("img")){
				// jsoup returns an empty string for a missing attribute, so an absent alt and an
				// empty alt are both marked.
				if(img.attr("alt").length() == 0){
					occurrences.add(img);
				}
			}

			return occurrences;
		}
	},
	
	NO_GOOGLE_ANALYTICS(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			for(Element script : dom.select("script")){
				// Searches each script's full markup, so inline code and a src attribute naming
				// the host both count; if none does, the body is returned and perform turns it
				// into a whole-page occurrence.
				if(script.toString().contains("google-analytics.com")){
					return Collections.emptyList();
				}
			}

			return Collections.singletonList(dom.body());
		}
	},
	
	ID_AND_NAME_DIFFER(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			List<Element> occurrences = new ArrayList<Element>();

			for(Element input : dom.select("input")){
				// Both attributes must be non-blank per hasAttribute before their exact values are
				// compared.
				if(hasAttribute(input, "id") && hasAttribute(input, "name")){
					if(!input.attr("id").equals(input.attr("name"))){
						occurrences.add(input);
					}
				}
			}

			return occurrences;
		}
	},
	
	NO_HEADINGS(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// Only h1 and h2 inside the body count, so a page with only h3 headings still gets the
			// body marked.
			if(dom.body().select("h1").size() + dom.body().select("h2").size() == 0){
				return Collections.singletonList(dom.body());
			}

			return Collections.emptyList();
		}
	},
	
	MULTIPLE_H1(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			Elements headers = dom.body().select("h1");
			// Once there are two or more, every h1 is returned so each gets its own marker.
			if(headers.size() >= 2){
				return headers;
			}

			return Collections.emptyList();
		}
	},
	
	REDUNDANT_SCRIPT_LANGUAGE(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("script")
					.withAttribute("language");
		}
	},
	
	META_REFRESH(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("meta")
					.withAttribute("http-equiv", "refresh", true);
		}
	},
	
	DISPLAYS_ERROR_MESSAGE(Severity.CRITICAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			for(String errorText : KNOWN_ERROR_TEXTS){
				// The known texts are lowercase, so lowercasing the body markup makes the match
				// case-insensitive; it also searches tags and attributes, not only visible text.
				if(dom.body().html().toLowerCase().contains(errorText)){
					return Collections.singletonList(dom.body());
				}
			}
			
			return Collections.emptyList();
		}
	},
	
	EMPTY_PARAGRAPH(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("p")
					.withoutText();
		}
	},
	
	LANG_ATTRIBUTE(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			Element html = dom.select("html").get(0);
			// A lang or xml:lang attribute that is blank counts as missing, per hasAttribute.
			if(html != null && !hasAttribute(html, "lang") && !hasAttribute(html, "xml:lang")){
				return Collections.singletonList(html);
			}
			
			return Collections.emptyList();
		}
	},
	
	LEGACY_IE_HEADER(Severity.MAJOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			// The attribute selector finds the value in any case, as HTTP header names are.
			return Selector.from(dom)
					.find("meta[http-equiv*=x-ua-compatible]");
		}
	},
	
	IMAGE_NOT_RETINA_READY(Severity.TRIVIAL) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("img")
					.withoutAttribute("width");
		}
	},
	
	INLINE_JAVASCRIPT_LINKS(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("a")
					.withAttribute("href", "javascript:", false);
		}
	},
	
	INLINE_CSS_STYLES(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("*")
					.withAttribute("style");
		}
	},
	
	PROPRIETARY_OPEN_GRAPH(Severity.MINOR) {
		@Override
		public List<Element> findOccurrences(Document dom) {
			return Selector.from(dom)
					.find("meta")
					.withAttribute("property", "og:title", true);
		}
	};

	private Severity severity;

	HTMLCheck(Severity severity) {
		this.severity = severity;
	}

	/**
	 * Limits are in characters: title text length and raw description content length.
	 */
	private static final int MAX_TITLE_LENGTH = 65;
	private static final int MAX_DESCRIPTION_LENGTH = 150;
	private static final String FAVICON_MIME_TYPE = "image/x-icon";
	/**
	 * Matched as substrings of the lowercased body markup, so entries must stay lowercase to match
	 * at all.
	 */
	private static final List<String> KNOWN_ERROR_TEXTS = Arrays.asList(
		"internal server error", 
		"exception in", "exception:", "fatal error:", "error:");

	@Override
	public boolean canPerform(Href url, String mimeType) {
		// Only responses whose MIME type Response.isHtmlMimeType accepts are checked.
		return Response.isHtmlMimeType(mimeType);
	}

	/**
	 * Runs this validation check, returning all markers on the page where this rule is violated,
	 * or a single marker if the violation applies to the entire page.
	 */
	@Override
	public final List<Occurrence> perform(Href url, Response response) {
		Document dom = response.getHtmlDOM();

		// Pages without a parsed document, head or body yield no occurrences, so the rules can
		// call head() and body() without null checks.
		if(!isValidDomResponse(dom)){
			return Collections.emptyList();
		}
		
		// HTML5Check decides whether the page is HTML5; rules opting out through appliesToHTML5
		// report nothing there.
		if(HTML5Check.isHTML5(response) && !appliesToHTML5()){
			return Collections.emptyList();
		}
		
		return perform(url, response, dom);
	}
	
	private final List<Occurrence> perform(Href url, Response response, Document dom) {
		// Goes through the Response variant so rules overriding it, such as the doctype and
		// charset-consistency ones, receive the whole response.
		List<Element> occurrences = this.findOccurrences(response);

		// A lone body marker means the violation concerns the whole page, so it becomes a
		// full-page occurrence; a lone head marker still becomes an element occurrence.
		if(occurrences.size() == 1 && occurrences.get(0).equals(dom.body())){
			return Collections.singletonList(Occurrence.inFullPage(url));
		}

		List<Occurrence> markers = new ArrayList<Occurrence>();
		for(Element element : occurrences){
			markers.add(Occurrence.inElement(url, element));
		}
		return markers;
	}
	
	private boolean isValidDomResponse(Document dom){
		return dom != null && dom.head() != null && dom.body() != null;
	}
	
	public List<Element> findOccurrences(Response response){
		return findOccurrences(response.getHtmlDOM());
	}
	
	public abstract List<Element> findOccurrences(Document dom);
	
	/**
	 * Returns whether the specific HTML check should be applied to HTML5 pages.
	 */
	public boolean appliesToHTML5(){
		return true;
	}

	@Override
	public String getName() {
		// Yields names such as 'HTMLCheck.TITLE_MISSING', as the constants do not override
		// toString.
		return "HTMLCheck." + this.toString();
	}

	@Override
	public Severity getSeverity(){
		return severity;
	}

	@Override
	public String getTechnology() {
		return "HTML";
	}
	
	/**
	 * Returns true when the element exists and has the specified attribute.
	 */
	private static boolean hasAttribute(Element element, String attrName){
		// Whitespace-only values count as absent.
		return (element != null && element.attr(attrName).trim().length() > 0);
	}
	
	/**
	 * Compares by identity rather than equals, so identical-looking siblings are told apart;
	 * returns -1 when child is not a direct child of parent.
	 */
	private static int getChildIndex(Element parent, Element child){
		Elements children = parent.children();
		for(int i = 0; i < children.size(); i++){
			if(children.get(i) == child){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the meta elements whose "name" attribute equals the provided name.
	 */
	private static List<Element> selectMeta(Document dom, String name){
		List<Element> elements = new ArrayList<Element>();
		
		for(Element meta : dom.select("meta")){
			// Case-sensitive comparison, so name="Description" is not selected.
			if(meta.attr("name").equals(name)){
				elements.add(meta);
			}
		}
		
		return elements;
	}
	
	/**
	 * Returns the link elements whose "rel" attribute contains "icon".
	 */
	private static List<Element> selectFavIcons(Document dom){
		List<Element> elements = new ArrayList<Element>();
		
		for(Element link : dom.select("link")){
			// Substring test, so 'icon', 'shortcut icon' and 'apple-touch-icon' all match.
			if(link.attr("rel").contains("icon")){
				elements.add(link);
			}
		}
		
		return elements;
	}
	
	private static List<Element> selectRSS(Document dom){
		List<Element> elements = new ArrayList<Element>();
		
		for(Element link : dom.select("link")){
			// Selects every link whose rel contains 'alternate', whatever its type attribute.
			if(link.attr("rel").contains("alternate")){
				elements.add(link);
			}
		}
		
		return elements;
	}
	
	/**
	 * Returns the meta Element containing the character set specification. 
	 * Accepts both HTML4 and HTML5 meta elements.
	 */
	private static Element getMetaCharsetElement(Document dom){
		for(Element meta : dom.select("meta")){
			// The first meta in document order wins if its http-equiv is Content-Type in any case
			// or it has a non-empty charset attribute; later ones are ignored.
			if(meta.attr("http-equiv").equalsIgnoreCase("Content-Type") ||
					meta.attr("charset").length() > 0){
				return meta;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the characterset which is specified by means of a meta element.
	 * Accepts both HTML4 and HTML5 meta elements.
	 */
	private static String getMetaCharset(Document dom){
		Element meta = getMetaCharsetElement(dom);
		
		if(meta == null){
			return null;
		}
		
		// The HTML4 form returns the whole content, such as 'text/html; charset=utf-8'; the HTML5
		// form returns only the charset attribute, such as 'utf-8'.
		if(meta.attr("http-equiv").equalsIgnoreCase("Content-Type")){
			return meta.attr("content");
		} else {
			return meta.attr("charset");
		}
	}
}
