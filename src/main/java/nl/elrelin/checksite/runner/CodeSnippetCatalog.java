package nl.elrelin.checksite.runner;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.elrelin.util.Range;
import nl.elrelin.util.Relation;
import nl.elrelin.util.Tuple;

import org.jsoup.nodes.Node;

/**
 * Stores snippets of code for each page. A code snippet is a range within
 * the entire source code of a page, i.e. a certain set of lines from a page.
 * This is useful when certain parts of a page must be marked because there is
 * an error in one of those lines. To make it easier for the user to locate
 * faulty lines, they are marked. The surrounding lines are also included to
 * further help the user.<br/>
 * <br/>
 * The {@code Occurrence} class references an exact location within a page, and
 * this catalog can then convert that reference into a code snippet.
 */
public class CodeSnippetCatalog {
	
	private Map<Href, List<String>> pageCatalog;
	private int padding;
	
	private Map<Occurrence, Range> markerCache;
	
	/**
	 * Pages beyond the first 100 are not stored, and snippets for them come back empty.
	 */
	private static final int MAX_CATALOG_SIZE = 100;
	private static final int MAX_PAGE_LENGTH = 2000;
	private static final int DEFAULT_PADDING = 3;
	
	private static final Joiner RESPONSE_JOINER = Joiner.on('\n');
	private static final Pattern ELEMENT_PART_PATTERN = Pattern.compile("\\<[\\w-]+|[\\w-]+\\=\\\".*?\\\"");
	
	private static final List<String> DO_NOT_MARK_CHILD_ELEMENTS =
			Arrays.asList("html", "head", "body");
	
	public CodeSnippetCatalog(int padding){
		this.pageCatalog = new HashMap<>();
		this.padding = padding;
		this.markerCache = new HashMap<>();
	}
	
	public CodeSnippetCatalog(){
		this(DEFAULT_PADDING);
	}
	
	/**
	 * Adds a new page to the catalog.
	 */
	public void addPage(Href page, Response response){
		addPage(page, response.getLines());
	}
	
	private void addPage(Href page, List<String> pageResponse){
		if(pageResponse.isEmpty() || pageCatalog.size() >= MAX_CATALOG_SIZE){
			return;
		}
		if(pageResponse.get(pageResponse.size() - 1).length() == 0){
			// Removing the empty last line keeps a trailing newline from counting as an extra
			// line.
			pageResponse = pageResponse.subList(0, pageResponse.size() - 1); // remove empty last line
		}
		if(pageResponse.size() > MAX_PAGE_LENGTH){
			pageResponse = pageResponse.subList(0, MAX_PAGE_LENGTH);
		}
		
		pageCatalog.put(page, ImmutableList.copyOf(pageResponse));
	}
	
	public boolean containsPage(Href page){
		// Only non-empty pages are ever stored, so the size test only matters as a guard.
		return pageCatalog.containsKey(page) && pageCatalog.get(page).size() >= 1;
	}
	
	public void clear(){
		pageCatalog.clear();
		markerCache.clear();
	}

	private List<String> getPageContents(Href page){
		List<String> contents = pageCatalog.get(page);
		if(contents == null){
			return Collections.emptyList();
		} else {
			return contents;
		}
	}
	
	/**
	 * Returns the source code response of the specified page. Returns an
	 * empty string if the page is either not in the catalog (this very
	 * likely means that the page is not part of the website that is
	 * currently being checked), or if the response body was empty.
	 */
	public String getPageResponse(Href page){
		String response = RESPONSE_JOINER.join(getPageContents(page));
		// Exactly one newline is appended to a non-empty response; an empty page gives an empty
		// string.
		if(!response.isEmpty() && !response.endsWith("\n")){
			response += "\n";
		}
		return response;
	}
	
	/**
	 * Returns the code snippet corresponding to the given issue. Returns
	 * an empty relation if the page does not contain the required line
	 * or if the page could not be found in the catalog.
	 */
	public Relation<Integer, String> getCodeSnippet(Occurrence occurrence){
		Href page = occurrence.getPage();
		List<String> pageResponse = pageCatalog.get(page);
		
		if(!pageCatalog.containsKey(page) || pageResponse.isEmpty()){
			return Relation.of();
		}
		
		Range marker = getMarker(occurrence);
		
		if(marker != null){
			return getSnippetLines(pageResponse, marker);
		} else {
			return Relation.of();
		}
	}
	
	private Relation<Integer, String> getSnippetLines(List<String> pageResponse, Range marker){
		Relation<Integer, String> snippetLines = Relation.of();
		
		// Marker values are 1-based line numbers, so a marker may end on the last stored line,
		// whose number equals the size.
		if(marker.getStart() < 0 || marker.getEnd() > pageResponse.size()){
			return snippetLines;
		}
		
		// Converts to a 0-based index and adds padding. With marker 10 to 12 and padding 3, lines
		// 7 to 15 are returned, given that the page is long enough.
		int firstLine = marker.getStart() - 1 - padding;
		firstLine = Math.max(firstLine, 0);
		firstLine = Math.min(firstLine, pageResponse.size() - 1);
		
		int lastLine = marker.getEnd() - 1 + padding;
		lastLine = Math.min(lastLine, pageResponse.size() - 1);
		
		for(int i=firstLine; i<=lastLine; i++){
			Integer lineNumber = i + 1;
			String line = pageResponse.get(i);
			snippetLines.add(Tuple.of(lineNumber, line));
		}
		
		return snippetLines;
	}
	
	/**
	 * Returns the part of the code snippet that should be marked.
	 * This range is used to mark the part of the page that contains the
	 * error. Returns {@code null} if the page or line could not be found
	 * in the catalog.
	 */
	public Range getMarker(Occurrence occurrence){
		// A null result is cached as well, so a failed search is not repeated for the same
		// occurrence.
		if(markerCache.containsKey(occurrence)){
			return markerCache.get(occurrence);
		} else {
			Range marker = findMarker(occurrence);
			markerCache.put(occurrence, marker);
			return marker;
		}
	}
	
	private Range findMarker(Occurrence occurrence){
		List<String> contents = getPageContents(occurrence.getPage());
		if(contents.isEmpty() || contents.size() > MAX_PAGE_LENGTH){
			return null;
		}
		
		Object location = occurrence.getLocation();
		
		if(location instanceof Range){
			return (Range) location;
		} else if(location instanceof Node){
			return findMarker(contents, (Node) location);
		} else if(occurrence.isFullPage()){
			// Line numbers for a full page start at 1, like markers from findMarker.
			return new Range(1, contents.size());
		} else {
			// An occurrence must give a Range or a Node, or be marked as a full page.
			throw new AssertionError("Unexpected location: " + location);
		}
	}
	
	private Range findMarker(List<String> contents, Node location){
		List<String> partsToMatch = extractElementPartsToMatch(location);
		
		Relation<String, Integer> matchedLines = Relation.of();
		int i = 0;
		
		while(i < contents.size()){
			String line = contents.get(i);
			// Parts have to match in order; each new line only tries the parts that are still
			// unmatched.
			List<String> partsLeft = partsToMatch.subList(matchedLines.size(), partsToMatch.size());
			
			for(String part : partsLeft){
				boolean match = lineContains(line, part);
				boolean gap = !matchedLines.isEmpty() &&
						i > matchedLines.last().getRight() + 1;
				
				if(match && !gap){
					matchedLines.add(contents.get(i), i);
					
					if(matchedLines.size() == partsToMatch.size()){
						return new Range(matchedLines.first().getRight() + 1,
								matchedLines.last().getRight() + 1);
					}
				} else if(gap){
					// Matched lines must be consecutive, restart matching from this line
					matchedLines.clear();
					// The decrement cancels the increment below, so the same line is tried again
					// from the first part.
					i--;
					break;
				} else {
					// A part that does not match ends the tries on this line, so later parts
					// cannot match before it.
					break;
				}
			}
			
			i++;
		}
		
		return null;
	}

	private List<String> extractElementPartsToMatch(Node element){
		List<String> partsToMatch = new ArrayList<>();
		
		Matcher matcher = ELEMENT_PART_PATTERN.matcher(element.outerHtml());
		while(matcher.find()){
			partsToMatch.add(matcher.group(0));
		}
		
		return filterElementPartsToMatch(element, partsToMatch);
	}
	
	private List<String> filterElementPartsToMatch(Node element, List<String> partsToMatch){
		// For html, head and body only the opening tag and its attributes are matched, up to the
		// first child tag. Otherwise the whole document would need to be matched.
		if(DO_NOT_MARK_CHILD_ELEMENTS.contains(element.nodeName())){
			for(int i=1; i<partsToMatch.size(); i++){
				if(partsToMatch.get(i).startsWith("<")){
					return partsToMatch.subList(0, i);
				}
			}
		}
		
		return partsToMatch;
	}

	private boolean lineContains(String line, String part){
		// The character that follows has to end the part, so "<a" does not match "<abbr".
		return line.contains(part + " ") ||
				line.contains(part + ">") ||
				line.contains(part + "/") ||
				line.endsWith(part);
	}
}
