/*
 * Checks that SiteReport records the link tree of a crawl and picks a verdict, and that Verdict
 * weighs a list of severities. Pages are added in crawl order, each with the set of links it
 * holds. The test expects three things: the first page added that links to a target becomes its
 * parent, depth counts hops from the base, and visited pages keep the order in which they were
 * added. Adding a page twice, or asking for a page that was never added, throws
 * IllegalArgumentException.
 */
package nl.elrelin.checksite.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import nl.elrelin.checksite.runner.check.Check.Severity;
import nl.elrelin.checksite.runner.check.HTMLCheck;
import nl.elrelin.checksite.runner.check.PreliminaryCheck;

import org.junit.jupiter.api.Test;

class SiteReportTest {

	private static final Href BASE = new Href("http://example.com/");
	private static final Href A = new Href("http://example.com/a.html");
	private static final Href B = new Href("http://example.com/b.html");
	private static final Href C = new Href("http://example.com/c.html");

	@Test
	void recordsParentsAndDepthFromTheFirstLink() {
		SiteReport report = new SiteReport(BASE);
		report.addPageReport(new PageReport(BASE), Set.of(A, B));
		// A links back to BASE, but BASE keeps a null parent. B also links to C, yet C keeps A as
		// parent because A was added first, so C's depth is BASE 0, A 1, C 2.
		report.addPageReport(new PageReport(A), Set.of(C, BASE));
		report.addPageReport(new PageReport(B), Set.of(C));
		report.addPageReport(new PageReport(C), Set.of());

		assertNull(report.getDirectParent(BASE));
		assertEquals(BASE, report.getDirectParent(A));
		assertEquals(A, report.getDirectParent(C));
		assertEquals(0, report.getPageDepth(BASE));
		assertEquals(2, report.getPageDepth(C));
		assertEquals(List.of(BASE, A, B, C), report.getVisitedPages());
		assertThrows(IllegalArgumentException.class, () -> report.addPageReport(new PageReport(A), Set.of()));
		assertThrows(IllegalArgumentException.class, () -> report.getPageReport(new Href("http://example.com/d.html")));
	}

	@Test
	void takesTheVerdictOfTheBasePage() {
		SiteReport report = new SiteReport(BASE);
		// With no page added yet the verdict is UNKNOWN.
		assertEquals(Verdict.UNKNOWN, report.getVerdict());

		PageReport basePage = new PageReport(BASE);
		basePage.addFound(HTMLCheck.TITLE_MISSING);
		// An empty occurrence list is expected not to record the check; the assertion below shows
		// only TITLE_MISSING in getFound.
		basePage.addFound(HTMLCheck.USELESS_KEYWORDS, List.of());
		report.addPageReport(basePage, Set.of(A));
		PageReport other = new PageReport(A);
		other.addFound(PreliminaryCheck.CONNECTION_ERROR);
		// The other page's connection error gives that page SERIOUS_PROBLEMS, but the site verdict
		// still follows the base page alone.
		report.addPageReport(other, Set.of());

		assertEquals(List.of(HTMLCheck.TITLE_MISSING), basePage.getFound());
		assertEquals(Verdict.WEB_STANDARDS, report.getVerdict());
		assertEquals(Verdict.SERIOUS_PROBLEMS, other.getVerdict());
	}

	@Test
	void weighsTheSeverities() {
		// One each of MAJOR, MINOR and TRIVIAL stays WEB_STANDARDS, while three MINORs become
		// MINOR_ISSUES, and two MAJORs or eight MINORs become SOME_ISSUES.
		assertEquals(Verdict.WEB_STANDARDS, Verdict.calculateVerdict(List.of(Severity.MAJOR, Severity.MINOR, Severity.TRIVIAL)));
		assertEquals(Verdict.MINOR_ISSUES, Verdict.calculateVerdict(List.of(Severity.MINOR, Severity.MINOR, Severity.MINOR)));
		assertEquals(Verdict.SOME_ISSUES, Verdict.calculateVerdict(List.of(Severity.MAJOR, Severity.MAJOR)));
		assertEquals(Verdict.SOME_ISSUES, Verdict.calculateVerdict(List.of(Severity.MINOR, Severity.MINOR, Severity.MINOR,
				Severity.MINOR, Severity.MINOR, Severity.MINOR, Severity.MINOR, Severity.MINOR)));
		assertEquals(Verdict.SERIOUS_PROBLEMS, Verdict.calculateVerdict(List.of(Severity.CRITICAL)));
	}
}
