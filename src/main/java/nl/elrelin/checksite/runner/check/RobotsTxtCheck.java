/*
 * Each constant applies a line pattern to the lines of a robots.txt response. When matchIsError is
 * set, the first line that matches the whole pattern is reported by its 1-based line number;
 * otherwise a file with no matching line gets one full-page occurrence. The public perform takes
 * the response's lines and hands them to the protected perform, which EMPTY overrides to test the
 * whole file instead. All constants share TRIVIAL severity.
 */
package nl.elrelin.checksite.runner.check;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;

/**
 * Runs some simple validation rules against robots.txt files in order to detect rather common
 * errors. 
 */
public enum RobotsTxtCheck implements Check {
	
	EMPTY(Pattern.compile("\\s*"), true) {
		@Override
		public List<Occurrence> perform(Href url, List<String> response) {
			// Joins all lines without separators, so a file of only blank or whitespace lines
			// counts as empty and is reported once for the whole page.
			if(Joiner.on("").join(response).trim().isEmpty()){
				return Collections.singletonList(Occurrence.inFullPage(url));
			}
			return Collections.emptyList();
		}
	},
	
	/**
	 * matches() needs the whole line to match: 'Disallow: /' and 'Disallow: *' are flagged,
	 * 'Disallow: /private' is not.
	 */
	DISALLOWS_EVERYTHING(Pattern.compile("Disallow:\\s*(\\/|\\*)"), true),
	
	/**
	 * Flags a path that begins with a word character instead of a slash, such as 'Disallow:
	 * private'.
	 */
	START_WITH_SLASH(Pattern.compile("(Allow|Disallow)\\:\\s*\\w.*"), true),
	
	/**
	 * Reported when no line holds a Sitemap entry with a non-blank value.
	 */
	REFER_TO_SITEMAP(Pattern.compile("Sitemap:\\s*\\S+"), false);
	
	private Pattern pattern;
	private boolean matchIsError;
	private Severity severity;
	
	private RobotsTxtCheck(Pattern pattern, boolean matchIsError){
		this.pattern = pattern;
		this.matchIsError = matchIsError;
		this.severity = Severity.TRIVIAL;
	}
	
	@Override
	public boolean canPerform(Href url, String mimeType) {
		// Requires both a URL ending in robots.txt and an exact 'text/plain' MIME type; a type
		// with a charset parameter does not qualify.
		return url.toString().endsWith("robots.txt") && "text/plain".equals(mimeType);
	}

	@Override
	public final List<Occurrence> perform(Href url, Response response) {
		return perform(url, response.getLines());
	}
	
	protected List<Occurrence> perform(Href url, List<String> response) {
		if(url.toString().endsWith("robots.txt")){
			if(matchIsError){
				List<Occurrence> occurrences = new ArrayList<Occurrence>();
				int matchingLine = findMatchingLine(response);
				if(matchingLine != -1){
					occurrences.add(Occurrence.onLine(url, matchingLine+1));
					return occurrences;
				}
			} else {
				if(findMatchingLine(response) == -1){
					return Collections.singletonList(Occurrence.inFullPage(url));
				}
			}
		}
		
		return Collections.emptyList();
	}
	
	private int findMatchingLine(List<String> lines){
		for(int i = 0; i < lines.size(); i++){
			if(pattern.matcher(lines.get(i)).matches()){
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	public String getName() {
		return "RobotsTxtCheck." + this.toString();
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getTechnology() {
		return "robots.txt";
	}

}
