/*
 * Detects CSS features and practices in stylesheets or in the style blocks of HTML pages, and
 * reports where they occur. perform(Href, Response) chooses the text first: the response lines, or
 * the HTML of each style element when a DOM is present. Constants with a pattern scan that text
 * line by line. CSS_IS_EMPTY and CSS_TOO_LARGE supply their own list-based perform.
 * BACKGROUND_NOT_RETINA_READY runs on brace blocks: the text is joined, split at braces and parsed
 * into declarations, and performOnSelector is asked about each block.
 */
package nl.elrelin.checksite.runner.check;

import static java.util.regex.Pattern.compile;
import static nl.elrelin.checksite.runner.check.Check.Severity.MAJOR;
import static nl.elrelin.checksite.runner.check.Check.Severity.MINOR;
import static nl.elrelin.checksite.runner.check.Check.Severity.TRIVIAL;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;
import nl.elrelin.util.Range;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//TODO: 1) implement calc() detection
//TODO: 2) document percentage-based height
//TODO: 3) figure out how tho handle greater-than, less-than operators (for media queries)
//TODO: 4) mark inline styles as major bad practice
//TODO: 5) look into browser-specific prefixes
public enum CSSCheck implements Check {
	
	/**
	 * Each pattern is tested with find on one line at a time, so a match split across two lines is
	 * not reported, and patterns anchored with ^ only match at the start of a line.
	 */
	CHARSET_DECLARATION(compile("\\@charset"), MINOR),
	PROPRIETARY_RULE(compile("^\\s*-[a-zA-Z-]+:\\s*.+"), MINOR),
	HEIGHT_IS_PERCENTAGE(compile("height:\\s*\\d+%"), MAJOR),
	BOTTOM_OR_RIGHT_POSITIONING(compile("^\\s*(right:|bottom:)"), TRIVIAL),
	DX_FILTERS(compile("DXImageTransform"), MAJOR),
	WEB_FONTS(compile("\\@font-face"), MAJOR),
	GRADIENTS(compile("(linear|radial)-gradient"), MINOR),
	MEDIA_QUERIES(compile("(\\@media\\s+\\w+\\s+and\\s+\\(|screen and \\()"), MINOR),
	COLUMN_LAYOUT(compile("column"), MAJOR),
	FLEX_LAYOUT(compile("flex"), MAJOR),
	
	/**
	 * Has no pattern and overrides isSelectorBased to false, so perform(Href, Response) hands the
	 * text to this override instead of the line scan.
	 */
	CSS_IS_EMPTY(null, MAJOR) {
		@Override
		public List<Occurrence> perform(Href url, List<String> css) {
			// Joining with no separator makes this fire only when every entry is empty, and also
			// when the list has no entries.
			if (Joiner.on("").join(css).isEmpty()) {
				return Collections.singletonList(Occurrence.inFullPage(url));
			} else {
				return Collections.emptyList();
			}
		}
		
		@Override
		public boolean isSelectorBased() {
			return false;
		}
	},
	
	CSS_TOO_LARGE(null, TRIVIAL) {
		@Override
		public List<Occurrence> perform(Href url, List<String> css) {
			// Counts list entries, not characters: 501 lines fires and 500 does not. For an HTML
			// page, each style block counts as one entry.
			if (css.size() > MAX_CSS_FILE_LENGTH) {
				return Collections.singletonList(Occurrence.inFullPage(url));
			}
			return Collections.emptyList();
		}
		
		@Override
		public boolean isSelectorBased() {
			return false;
		}
	},
	
	/**
	 * Keeps the null pattern and the default isSelectorBased, so it is checked against parsed
	 * brace blocks.
	 */
	BACKGROUND_NOT_RETINA_READY(null, TRIVIAL) {
		@Override
		public boolean performOnSelector(CssSelector selector) {
			return (hasDeclaration(selector, "background-image") &&
					!hasDeclaration(selector, "background-size"));
		}
	};
	
	private Severity severity;
	private Pattern declarationPattern;
	
	/**
	 * Captures a property name and its value up to the first semicolon, so a declaration with no
	 * trailing semicolon is not captured.
	 */
	private static final Pattern DECLARATION_PATTERN = Pattern.compile("([\\w-]+)\\:\\s*(.+?)\\;");
	private static final int MAX_CSS_FILE_LENGTH = 500;

	private CSSCheck(Pattern declarationPattern, Severity severity) {
		this.severity = severity;
		this.declarationPattern = declarationPattern;
	}

	@Override
	public boolean canPerform(Href url, String mimeType) {
		return mimeType.equals("text/css") || Response.isHtmlMimeType(mimeType);
	}

	@Override
	public final List<Occurrence> perform(Href url, Response response) {
		List<String> css = response.getLines();
		// When a DOM is present, the style blocks replace the raw lines, so any line number
		// reported later counts blocks, not source lines.
		if (response.getHtmlDOM() != null) {
			Elements styleBlocks = response.getHtmlDOM().select("style");
			if (styleBlocks.size() == 0) {
				return Collections.emptyList();
			}
			css = extractInlineStyleBlocks(styleBlocks);
		}
		
		if (isSelectorBased()) {
			List<CssSelector> selectors = parseSelectors(Joiner.on('\n').join(css));
			return performOnSelectors(url, selectors);
		} else {
			return perform(url, css);
		}
	}
	
	public List<Occurrence> perform(Href url, List<String> css) {
		List<Occurrence> occurrences = new ArrayList<>();
		for (int i = 0; i < css.size(); i++) {
			Matcher matcher = declarationPattern.matcher(css.get(i));
			if (matcher.find()) {
				occurrences.add(Occurrence.onLine(url, i + 1));
			}
		}
		return occurrences;
	}
	
	private List<Occurrence> performOnSelectors(Href url, List<CssSelector> selectors) {
		List<Occurrence> occurrences = new ArrayList<>();
		for (CssSelector selector : selectors) {
			if (performOnSelector(selector)) {
				occurrences.add(Occurrence.onLines(url, selector.getRange()));
			}
		}
		return occurrences;
	}
	
	private List<String> extractInlineStyleBlocks(Elements styleBlocks) {
		List<String> css = new ArrayList<>();
		for (Element styleBlock : styleBlocks) {
			css.add(styleBlock.html());
		}
		return css;
	}
	
	/**
	 * Tracks brace depth and buffers characters only while inside braces, so selector text is
	 * dropped. Each closing brace flushes the buffer as one block, so "a{x:1;} b{y:2;}" gives two
	 * blocks.
	 */
	private List<CssSelector> parseSelectors(String css) {
		List<CssSelector> selectors = new ArrayList<>();
		StringBuilder buffer = new StringBuilder();
		int depth = 0;
		
		for (int i = 0; i < css.length(); i++) {
			char c = css.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				selectors.addAll(flushSelectorBuffer(buffer));
			} else if (depth > 0) {
				buffer.append(c);
			}
		}
		
		// Flushes any text left in the buffer when the last block has no closing brace.
		selectors.addAll(flushSelectorBuffer(buffer));
		
		return selectors;
	}
	
	private List<CssSelector> flushSelectorBuffer(StringBuilder buffer) {
		if (buffer.length() == 0) {
			return Collections.emptyList();
		} else {
			// A block that has text but no matching declaration still becomes a selector, with an
			// empty declaration list.
			CssSelector selector = new CssSelector(parseDeclarations(buffer));
			buffer.delete(0, buffer.length());
			return Collections.singletonList(selector);
		}
	}
	
	private List<Declaration> parseDeclarations(CharSequence css) {
		List<Declaration> declarations = new ArrayList<>();
		Matcher matcher = DECLARATION_PATTERN.matcher(css);
		while (matcher.find()) {
			// Every declaration is created with line number 0.
			declarations.add(new Declaration(matcher.group(1), matcher.group(2), 0));
		}
		return declarations;
	}
	
	/**
	 * Constants that supply their own perform(Href, List) override this to return false.
	 */
	public boolean isSelectorBased() {
		return declarationPattern == null;
	}
	
	/**
	 * By default a block is never reported; BACKGROUND_NOT_RETINA_READY overrides this.
	 */
	public boolean performOnSelector(CssSelector selector) {
		return false;
	}

	@Override
	public String getName() {
		return "CSSCheck." + toString();
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getTechnology() {
		return "CSS";
	}
	
	/**
	 * Property names are lower-cased in Declaration, so lookFor must be lower-case to match.
	 */
	private static boolean hasDeclaration(CssSelector selector, String lookFor) {
		for (Declaration declaration : selector.declarations) {
			if (declaration.property.equals(lookFor)) {
				return true;
			}
		}
		return false;
	}
	
	private static class CssSelector {
		private List<Declaration> declarations;
		
		public CssSelector(List<Declaration> declarations) {
			this.declarations = declarations;
		}
		
		/**
		 * The line numbers of the first and last declarations bound the reported range.
		 */
		public Range getRange() {
			int first = declarations.get(0).lineNumber;
			int last = declarations.get(declarations.size()-1).lineNumber;
			return new Range(first, last);
		}
	}
	
	private static class Declaration {
		private String property;
		private String value;
		private int lineNumber;
		
		public Declaration(String property, String value, int lineNumber) {
			this.property = property.toLowerCase();
			this.value = value;
			this.lineNumber = lineNumber;
		}
	}
}
