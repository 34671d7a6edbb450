/*
 * Crawls a two-page test site once before all tests, then shows the shared report in each view and
 * checks the rows, grouping and selections those views produce. The views covered are the table,
 * the tree, the page list, the sitemap and the snippet renderer. Every view is built and driven on
 * the event dispatch thread through onEdt. Each view gets the same SelectionListener, which
 * appends every (page, check) pair it is told about to a static list, and lastSelection reads the
 * newest entry. The site, report, hrefs and selection list are static and shared by all tests, and
 * the list is never cleared.
 */
package nl.elrelin.checksite.gui;

import static nl.elrelin.checksite.gui.GuiFixture.find;
import static nl.elrelin.checksite.gui.GuiFixture.findAll;
import static nl.elrelin.checksite.gui.GuiFixture.onEdt;
import static nl.elrelin.checksite.gui.GuiFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreePath;

import nl.elrelin.checksite.TestSite;
import nl.elrelin.checksite.runner.CheckCatalog;
import nl.elrelin.checksite.runner.CodeSnippetCatalog;
import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.Response;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.HTMLCheck;
import nl.elrelin.checksite.runner.check.PreliminaryCheck;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewsTest {

	private static TestSite site;
	private static SiteReport report;
	private static Href base;
	private static Href about;
	/**
	 * Grows across all tests and is never emptied, so assertions read only its last entry.
	 */
	private static final List<Object[]> selections = new ArrayList<>();
	/**
	 * Stores each selection as a two-element array, page first and check second; the check is null
	 * when a whole page is selected.
	 */
	private static final SelectionListener LISTENER = (page, check) -> selections.add(new Object[] {page, check});

	@BeforeAll
	static void checkSite() throws Exception {
		GuiFixture.preferences();
		site = new TestSite();
		// The home page links to about.html and to missing.html, which the site does not serve, so
		// the crawl finds a broken link. The about page has no doctype and two images without alt
		// text, which the snippet and tree tests rely on.
		site.page("/", "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"><title>Home</title></head>\n" +
				"<body>\n<h1>Home</h1>\n<a href=\"about.html\">about</a>\n<a href=\"missing.html\">x</a>\n</body>\n</html>\n")
				.page("/about.html", "<html>\n<head><title>About us</title></head>\n<body>\n<img src=\"a.png\">\n" +
						"<img src=\"b.png\">\n</body>\n</html>\n");
		CheckCatalog catalog = new CheckCatalog();
		// With validation and robots.txt off, the crawl needs no outside service and reports
		// exactly /, /about.html and /missing.html, the three rows the page view test expects.
		catalog.setValidationEnabled(false);
		catalog.setVisitRobotsTxt(false);
		base = site.href("/");
		about = site.href("/about.html");
		report = catalog.buildRunner().checkWebsite(base);
	}

	@AfterAll
	static void stopSite() {
		site.close();
	}

	/**
	 * Shows the report in the view, as the window does, with the test's listener.
	 */
	private static <V extends View> V display(V view) throws Exception {
		view.addSelectionListener(LISTENER);
		// Showing the report, and any listener call it triggers, happens on the event dispatch
		// thread; onEdt wants a result, hence the null.
		onEdt(() -> {
			view.display(base, report);
			return null;
		});
		return view;
	}

	private static Object[] lastSelection() {
		// Throws IndexOutOfBoundsException when no view has announced a selection yet.
		return selections.get(selections.size() - 1);
	}

	@Test
	void tableViewListsEachProblemSortsBySeverityAndSelects() throws Exception {
		TableView view = display(onEdt(TableView::new));
		JTable table = find(view.getComponent(), JTable.class, t -> true);

		// One row is expected per found check, summed over all visited pages.
		int problems = 0;
		for (Href page : report.getVisitedPages()) {
			problems += report.getPageReport(page).getFound().size();
		}
		assertEquals(problems, (int) onEdt(table::getRowCount));
		onEdt(() -> {
			// The first toggle of column 2 sorts it ascending, which the assertion below requires
			// to put a Critical row on top; selecting row 0 then fires the listener.
			table.getRowSorter().toggleSortOrder(2);
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		assertEquals("Critical", onEdt(() -> table.getValueAt(0, 2)));
		// The top row after sorting is the broken link to missing.html, so the listener receives
		// that page and PreliminaryCheck.BROKEN_LINK.
		assertEquals(site.href("/missing.html"), lastSelection()[0]);
		assertEquals(PreliminaryCheck.BROKEN_LINK, lastSelection()[1]);
	}

	@Test
	void snippetRendererStepsThroughTheOccurrences() throws Exception {
		CodeSnippetCatalog catalog = new CodeSnippetCatalog();
		// The catalog gets the same markup as the served about page, so the line numbers in the
		// report's occurrences point at the same lines here.
		catalog.addPage(about, Response.parse("<html>\n<head><title>About us</title></head>\n<body>\n" +
				"<img src=\"a.png\">\n<img src=\"b.png\">\n</body>\n</html>\n", "text/html"));
		List<Occurrence> occurrences = report.getPageReport(about).getOccurrences(HTMLCheck.IMAGE_WITHOUT_ALT_TEXT);
		CodeSnippetRenderer renderer = onEdt(CodeSnippetRenderer::new);
		onEdt(() -> {
			renderer.setDisplayed(catalog, occurrences);
			return null;
		});

		assertEquals(2, occurrences.size());
		// The counter label reads current/total, starting at the first of the two occurrences.
		assertTrue(findAll(renderer, JLabel.class).stream().anyMatch(l -> "1/2".equals(l.getText())));
		onEdt(() -> {
			renderer.nextOccurrence();
			return null;
		});
		assertTrue(findAll(renderer, JLabel.class).stream().anyMatch(l -> "2/2".equals(l.getText())));
	}

	@Test
	void treeViewGroupsByProblemOrPageAndSelectsLeaves() throws Exception {
		Preferences prefs = GuiFixture.preferences();
		TreeView view = display(onEdt(TreeView::new));
		onEdt(() -> {
			// Switching the grouping also writes the choice into the preferences object.
			view.groupByPage();
			return null;
		});
		assertTrue(prefs.groupTreeByPage);
		List<JTree> trees = findAll(view.getComponent(), JTree.class);
		// Index 1 is taken as the per-page tree, the one whose root children are asserted to match
		// the visited pages.
		JTree byPage = trees.get(1);

		assertEquals(report.getVisitedPages().size(), (int) onEdt(() -> byPage.getModel().getChildCount(byPage.getModel().getRoot())));
		onEdt(() -> {
			Object root = byPage.getModel().getRoot();
			// Root children follow the order of getVisitedPages, so indexOf finds the about node;
			// its first child is a leaf for one check.
			Object aboutNode = byPage.getModel().getChild(root, report.getVisitedPages().indexOf(about));
			Object leaf = byPage.getModel().getChild(aboutNode, 0);
			byPage.setSelectionPath(new TreePath(new Object[] {root, aboutNode, leaf}));
			// Setting the path alone is not asserted; a single-click release at (1, 1) is
			// dispatched so the tree announces the leaf. Grouping by problem afterwards must reset
			// the preference.
			byPage.dispatchEvent(new MouseEvent(byPage, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
			view.groupByProblem();
			return null;
		});
		assertEquals(about, lastSelection()[0]);
		// The first leaf under a page stands for that page's first found check.
		assertEquals(report.getPageReport(about).getFound().get(0), lastSelection()[1]);
		assertTrue(!prefs.groupTreeByPage);
	}

	@Test
	void pageViewListsTheVisitedPages() throws Exception {
		PageView view = display(onEdt(PageView::new));
		JTable table = find(view.getComponent(), JTable.class, t -> true);

		assertEquals(3, (int) onEdt(table::getRowCount));
		// Row 1 is the about page: column 0 holds its path relative to the base, column 1 its MIME
		// type and column 3 a problem count.
		assertEquals("/about.html", onEdt(() -> table.getValueAt(1, 0)));
		assertEquals("text/html", onEdt(() -> table.getValueAt(1, 1)));
		assertEquals(report.getPageReport(about).getFound().size() + " problem(s)", onEdt(() -> table.getValueAt(1, 3)));
		onEdt(() -> {
			table.setRowSelectionInterval(1, 1);
			return null;
		});
		assertEquals(about, lastSelection()[0]);
		// A page row selects the page alone, so the check slot is null.
		assertEquals(null, lastSelection()[1]);
	}

	@Test
	void sitemapViewDrawsPagesByDepthAndPopsUpTheirChecks() throws Exception {
		// The sitemap needs real, shown window geometry, so it is placed in a 700 by 400 frame
		// before the report is displayed.
		SitemapView view = onEdt(SitemapView::new);
		view.addSelectionListener(LISTENER);
		JFrame frame = onEdt(() -> {
			JFrame window = new JFrame("Sitemap test");
			window.add(view.getComponent());
			window.setSize(700, 400);
			view.display(base, report);
			window.setVisible(true);
			return window;
		});
		try {
			// A separate AnimatedSitemap built from the same report supplies the page rectangles
			// used for aiming. The about page, reached by a link from home, must lie below it.
			Map<Href, Rectangle> bounds = new AnimatedSitemap(report, true).getPageBoundingRectangles();
			assertEquals(report.getVisitedPages().size(), bounds.size());
			assertTrue(bounds.get(about).y > bounds.get(base).y);
			// Waits until the view has a width and its preferred width is no longer 600; the extra
			// 300 ms gives painting time to finish before hit-testing.
			waitFor("the sitemap to be painted", () -> view.getWidth() > 0 && view.getPreferredSize().width != 600);
			Thread.sleep(300);

			Rectangle area = bounds.get(about);
			// The rectangles are placed around the view's horizontal centre. For example, a box at
			// x -50 and width 100 in a 700-pixel view gives 350, the box's centre. The vertical
			// aim adds 20 pixels and half the box height.
			int x = area.x + onEdt(view::getWidth) / 2 + area.width / 2;
			int y = area.y + 20 + area.height / 2;
			onEdt(() -> {
				// The move lets the view set its tooltip for the page under the cursor, and the
				// release opens the page's popup menu.
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
				return null;
			});
			assertTrue(onEdt(view::getToolTipText).contains("About us"));
			// The open popup is the first element of the global menu selection path.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			List<JMenuItem> items = findAll(popup, JMenuItem.class);
			List<Check> found = report.getPageReport(about).getFound();
			// The popup has one item per check found on the about page, in the same order.
			assertEquals(found.size(), items.size());
			onEdt(() -> {
				items.get(1).doClick();
				return null;
			});
			assertEquals(about, lastSelection()[0]);
			assertEquals(found.get(1), lastSelection()[1]);
		} finally {
			// The frame is disposed even when an assertion fails, so no window outlives the test.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
