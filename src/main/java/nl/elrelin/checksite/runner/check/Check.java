/*
 * Contract for one site check: it filters responses by MIME type, finds occurrences in a response
 * and describes itself.
 */
package nl.elrelin.checksite.runner.check;

import java.util.List;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;

public interface Check {

	/**
	 * Declared from most to least severe, and Verdict relies on this order through ordinal().
	 */
	public enum Severity {
		CRITICAL,
		MAJOR,
		MINOR,
		TRIVIAL;
	}
	
	boolean canPerform(Href url, String mimeType);
	
	List<Occurrence> perform(Href url, Response response);
	
	String getName();
	
	Severity getSeverity();
	
	String getTechnology();
	
}
