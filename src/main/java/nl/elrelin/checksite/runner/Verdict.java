/*
 * Turns the severities of the checks found on a site into one verdict. calculateVerdictFromChecks
 * collects each check's severity and passes the list to calculateVerdict. calculateVerdict counts
 * the entries at or above three severity levels and picks the verdict from the worst counts. These
 * methods never return UNKNOWN.
 */
package nl.elrelin.checksite.runner;

import java.util.ArrayList;
import java.util.List;

import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.Check.Severity;

//TODO: add method to short-circuit analysis if verdict is poor already
public enum Verdict {
	
	WEB_STANDARDS,
	MINOR_ISSUES,
	SOME_ISSUES,
	SERIOUS_PROBLEMS,
	UNKNOWN;
	
	public static Verdict calculateVerdictFromChecks(List<Check> found) {
		List<Severity> foundCheckSeverities = new ArrayList<>();
		for (Check foundCheck : found) {
			foundCheckSeverities.add(foundCheck.getSeverity());
		}
		return calculateVerdict(foundCheckSeverities);
	}
	
	public static Verdict calculateVerdict(List<Severity> foundCheckSeverities) {
		// The counts are cumulative: major includes critical entries and minor includes both, so
		// one MAJOR plus one MINOR gives major=1 and minor=2.
		int critical = countReportsWithMinSeverity(foundCheckSeverities, 
				Check.Severity.CRITICAL);
		int major = countReportsWithMinSeverity(foundCheckSeverities, 
				Check.Severity.MAJOR);
		int minor = countReportsWithMinSeverity(foundCheckSeverities, 
				Check.Severity.MINOR);
		
		if (critical >= 1) {
			return SERIOUS_PROBLEMS;
		} else if (major >= 2 || minor >= 8) {
			return SOME_ISSUES;
		} else if (minor >= 3) {
			return MINOR_ISSUES;
		} else {
			return WEB_STANDARDS;
		}
	}
	
	private static int countReportsWithMinSeverity(List<Severity> reportSeverities,
			Severity min) {
		
		int count = 0;
		for (Severity severity : reportSeverities) {
			// Severity constants run from CRITICAL to TRIVIAL, so a lower ordinal is more severe,
			// and <= keeps min and everything worse.
			if (severity.ordinal() <= min.ordinal()) {
				count++;
			}
		}
		return count;
	}
}
