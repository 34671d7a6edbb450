/*
 * Each constant is a rule decided from the URL and response alone, for any MIME type, since
 * canPerform accepts everything. perform turns a true isViolation into one full-page occurrence
 * for the URL and a false one into none. Constants override isViolation, whose base version
 * reports no violation.
 */
package nl.elrelin.checksite.runner.check;

import java.util.Collections;
import java.util.List;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Hrefs;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;

/**
 * Performs some basic checks regardless of document type.
 */
public enum PreliminaryCheck implements Check {
	
	CONNECTION_ERROR(Severity.CRITICAL) {
		@Override
		public boolean isViolation(Href url, Response response) {
			return false;
		}
	},
	
	BROKEN_LINK(Severity.CRITICAL) {
		@Override
		public boolean isViolation(Href url, Response response) {
			return false;
		}
	},
	
	CIRCULAR_REDIRECT(Severity.CRITICAL) {
		@Override
		public boolean isViolation(Href url, Response response) {
			return false;
		}
	},
	
	PORT_NUMBER_IN_URL(Severity.MAJOR) {
		@Override
		public boolean isViolation(Href url, Response response) {
			// Local-host URLs are exempt; any other URL whose port differs from Href.DEFAULT_PORT
			// is flagged.
			return !Hrefs.isLocalHost(url) && url.getPort() != Href.DEFAULT_PORT;
		}
	},
	
	DNT_COMPLIANCE(Severity.MINOR) {
		@Override
		public boolean isViolation(Href url, Response response) {
			// Any Set-Cookie response header flags the page.
			return response.getResponseHeaders().containsKey("Set-Cookie");
		}
	},
	
	PREFER_LOWERCASE_URLS(Severity.MINOR) {
		@Override
		public boolean isViolation(Href url, Response response) {
			// Compares the whole URL string, host and query included, with its lowercase form, so
			// a path such as '/About' is flagged.
			return !url.toString().equals(url.toString().toLowerCase());
		}
	},
	
	PREFER_HYPHENS_IN_URLS(Severity.TRIVIAL) {
		@Override
		public boolean isViolation(Href url, Response response) {
			// Only the path is checked; an underscore in the query string does not count.
			return url.getPath().contains("_");
		}
	};
	
	private Severity severity;

	private PreliminaryCheck(Severity severity){
		this.severity = severity;
	}

	@Override
	public boolean canPerform(Href url, String mimeType) {
		return true;
	}

	@Override
	public final List<Occurrence> perform(Href url, Response response) {
		if(isViolation(url, response)){
			return Collections.singletonList(Occurrence.inFullPage(url));
		} else {
			return Collections.emptyList();
		}
	}

	public boolean isViolation(Href url, Response response){
		return false;
	}

	@Override
	public String getName() {
		// Names are the class prefix plus the constant name, such as
		// 'PreliminaryCheck.DNT_COMPLIANCE'.
		return "PreliminaryCheck." + this.toString();
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getTechnology() {
		return "----";
	}

}
