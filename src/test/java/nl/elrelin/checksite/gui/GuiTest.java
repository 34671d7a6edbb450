/*
 * Drives the program through its main method and its Swing windows, running the tests in a fixed
 * order because they share state. The first test starts the program and stores its main window in
 * frame. Later tests use the site checked in the second test, and the preferences and recent URLs
 * they change carry over. A local TestSite serves the pages to check. Each test ends by disposing
 * of any dialog left open, so one failed step does not block the next.
 */
package nl.elrelin.checksite.gui;

import static nl.elrelin.checksite.gui.GuiFixture.answer;
import static nl.elrelin.checksite.gui.GuiFixture.click;
import static nl.elrelin.checksite.gui.GuiFixture.dialog;
import static nl.elrelin.checksite.gui.GuiFixture.find;
import static nl.elrelin.checksite.gui.GuiFixture.findAll;
import static nl.elrelin.checksite.gui.GuiFixture.frames;
import static nl.elrelin.checksite.gui.GuiFixture.menu;
import static nl.elrelin.checksite.gui.GuiFixture.menuTexts;
import static nl.elrelin.checksite.gui.GuiFixture.onEdt;
import static nl.elrelin.checksite.gui.GuiFixture.text;
import static nl.elrelin.checksite.gui.GuiFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import nl.elrelin.checksite.Stubs;
import nl.elrelin.checksite.TestSite;
import nl.elrelin.checksite.runner.CheckCatalog;
import nl.elrelin.util.swing.ContentAssistField;
import nl.elrelin.util.xml.PropertyList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the program, done the way a user does them: the program is started through its
 * main method, and its menus, buttons and dialogs are used in turn.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {

	private static TestSite site;
	/**
	 * Set by the first test; every later test depends on it having run.
	 */
	private static JFrame frame;

	@BeforeAll
	static void startSite() throws Exception {
		// Writes the proxy preference and starts the validation and dashboard servers before main
		// runs in the first test.
		GuiFixture.preferences();
		site = new TestSite();
		// The home page declares a doctype and links to about.html, which has none and closes a
		// span it never opened. robots.txt names /sitemap.xml, a path that was never added, so it
		// answers 404.
		site.page("/", "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"><title>Home</title></head>\n" +
				"<body>\n<h1>Home</h1>\n<a href=\"about.html\">about</a>\n</body>\n</html>\n")
				.page("/about.html", "<html><head><title>About</title></head><body><p>Stray</span></body></html>\n")
				.add("/robots.txt", "200", "text/plain", "User-agent: *\nSitemap: /sitemap.xml\n");
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// Disposes of showing dialogs and clears any open menu, so nothing modal is left for the
		// next test.
		GuiFixture.closeDialogs();
	}

	@AfterAll
	static void stopSite() {
		site.close();
	}

	private static JButton button(JFrame window, String text) throws Exception {
		// find fails the test when no button has exactly this text.
		return find(window, JButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Returns the first table with a column of this name, such as "MIME type" for the page list or
	 * "Problem" for the findings.
	 */
	private static JTable table(JFrame window, String column) throws Exception {
		return find(window, JTable.class, t -> {
			for (int i = 0; i < t.getColumnCount(); i++) {
				if (t.getColumnName(i).equals(column)) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Clicks the item of the popup menu that the button opens.
	 */
	private static void popupItem(JButton button, String item) throws Exception {
		click(button);
		// The popup counts as open once the menu selection path is not empty; its first element is
		// taken as the popup.
		waitFor("the popup menu", () -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		JPopupMenu popup = onEdt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
		click(find(popup, JMenuItem.class, i -> item.equals(i.getText())));
	}

	/**
	 * Chooses the menu item, types the text into the field of the dialog that it opens, and
	 * chooses the button.
	 */
	private static void enter(String item, String dialogPart, String text, String button) throws Exception {
		menu(frame, item);
		JDialog dialog = dialog(dialogPart);
		onEdt(() -> {
			// The first text field in the dialog is the one that gets typed into.
			find(dialog, JTextField.class, f -> true).setText(text);
			return null;
		});
		answer(dialog, button);
	}

	private static JFrame openWindow() throws Exception {
		int before = frames().size();
		menu(frame, "New window");
		// A new window is detected by count, since frames lists only showing windows whose title
		// starts with CheckSite.
		waitFor("a new window", () -> frames().size() == before + 1);
		List<JFrame> all = frames();
		// The newest window is taken to be the last entry, unless that entry is the main window;
		// in that case the first entry is used.
		return all.get(all.size() - 1) == frame ? all.get(0) : all.get(all.size() - 1);
	}

	private static void closeWindow(JFrame window) throws Exception {
		int before = frames().size();
		onEdt(() -> {
			// Sends a closing event as the window's close button would, so the program's own close
			// handling runs.
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor("the window to close", () -> frames().size() == before - 1);
	}

	/**
	 * Clicks the button in a new, empty window, answers the message it shows, and closes the
	 * window again.
	 */
	private static void messageInNewWindow(String button, String message) throws Exception {
		// A new window has no checked site, so the button can only show its message.
		JFrame empty = openWindow();
		click(button(empty, button));
		answer(dialog(message), "OK");
		closeWindow(empty);
	}

	@Test
	@Order(1)
	void startsWithOneWindowAndATrial() throws Exception {
		// The first dialog expected is the update notice, because the dashboard was started to
		// report version 9.9.9 with "Test changelog".
		GUI.main(new String[0]);

		JDialog update = dialog("9.9.9");
		assertTrue(text(update).contains("Test changelog"));
		answer(update, "Close");
		waitFor("the window", () -> frames().size() == 1);
		frame = frames().get(0);
		assertEquals("CheckSite", frame.getTitle());
		// The last menu is matched exactly, including the trailing space in "Help ".
		assertEquals(List.of("Run", "Checks", "Tools", "References", "Help "), onEdt(() -> {
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				menus.add(frame.getJMenuBar().getMenu(i).getText());
			}
			return menus;
		}));
		find(frame, ContentAssistField.class, f -> true);
		for (String text : List.of("Check", "Page", "Show", "Export")) {
			button(frame, text);
		}
		// Comparing classes counts only plain JToggleButtons and leaves out subclasses such as
		// radio buttons and check boxes.
		assertEquals(4, findAll(frame, JToggleButton.class).stream().filter(b -> b.getClass() == JToggleButton.class).count());
		find(frame, CodeSnippetRenderer.class, r -> true);

		// preferences() deleted the licence file before main ran, so a file here means the program
		// created one and started a 30-day trial.
		assertTrue(GuiFixture.LICENSE_FILE.exists());
		assertEquals(30, GuiFixture.preferences().getLicense().getTrialDaysRemaining());
		// The dashboard appends what it receives to the reports file, so the test waits for the
		// usage report to appear there.
		waitFor("the usage report", () -> Stubs.reports().contains("appVersion: 1.0.0"));
	}

	@Test
	@Order(2)
	void checksTheSiteTypedInTheField() throws Exception {
		ContentAssistField field = find(frame, ContentAssistField.class, f -> true);
		// Posted later on the event thread, like a click, so that a modal dialog opened by the
		// action does not block the test thread.
		SwingUtilities.invokeLater(() -> {
			field.setText(site.url("/").replace("http://", "").replace("/", ""));
			field.postActionEvent();
		});

		JTable pages = table(frame, "MIME type");
		// Waits until three pages have been checked.
		waitFor("the checked pages", () -> pages.getRowCount() == 3);
		assertEquals("CheckSite - " + site.url("/"), frame.getTitle());
		assertTrue(text(table(frame, "Problem")).contains("The document type declaration is missing"));

		SwingUtilities.invokeLater(() -> {
			field.setText("foo");
			field.postActionEvent();
		});
		// The error message uses curly quotes around the input.
		answer(dialog("“foo” is not a valid URL."), "OK");
	}

	@Test
	@Order(3)
	void reachesTheValidationServiceThroughTheStoredProxy() throws Exception {
		// preferences() cleared these properties before the run, so their values can only come
		// from the stored proxy preference.
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(Stubs.validationPort()), System.getProperty("http.proxyPort"));

		JTable problems = table(frame, "Problem");
		List<String> invalidPages = onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (int row = 0; row < problems.getRowCount(); row++) {
				// Column 3 holds the problem text and column 0 the page path.
				if (problems.getValueAt(row, 3).equals("The page is not valid according to the validation service")) {
					rows.add((String) problems.getValueAt(row, 0));
				}
			}
			return rows;
		});
		assertEquals(List.of("/about.html"), invalidPages);
	}

	@Test
	@Order(4)
	void showsTheResponseAndHeadersOfTheSelectedPage() throws Exception {
		// Both items act on the page selected in the main window, whose response holds the home
		// page heading.
		popupItem(button(frame, "Show"), "Page response");
		answer(dialog("<h1>Home</h1>"), "Close");
		popupItem(button(frame, "Show"), "Response headers");
		answer(dialog("text/html; charset=utf-8"), "Close");

		// A new window has no page selected, so Page only asks for one.
		messageInNewWindow("Page", "Select a page first.");

		try (TestSite slow = new TestSite()) {
			slow.page("/", "<p>Slow</p>");
			// The two-second delay keeps the check running, so response headers are asked for
			// before any response has arrived.
			slow.delays.put("/", 2000L);
			JFrame checking = openWindow();
			ContentAssistField field = find(checking, ContentAssistField.class, f -> true);
			SwingUtilities.invokeLater(() -> {
				field.setText(slow.url("/"));
				field.postActionEvent();
			});
			popupItem(button(checking, "Show"), "Response headers");
			answer(dialog("The response of this page is not available."), "OK");
			JTable pages = table(checking, "MIME type");
			// Waits for the slow page to arrive before closing its window.
			waitFor("the check", () -> pages.getRowCount() > 0);
			closeWindow(checking);
			// Takes the slow site off the recent list, because a later test expects the main site
			// to be the only stored recent URL.
			GuiFixture.preferences().recentURLs.remove(slow.href("/"));
		}
	}

	@Test
	@Order(5)
	void exportsTheLastReport(@TempDir Path folder) throws Exception {
		// Each row holds the menu item, the extension the saved file should get, and a text that
		// the file must contain.
		String[][] formats = {{"XML", "xml", "<siteReport"}, {"JSON", "json", "\"visitedPages\""},
				{"CSV (Excel)", "csv", "url,date,found"}, {"Sitemap XML", "xml", "<urlset"}};
		for (int i = 0; i < formats.length; i++) {
			// The chosen name has no extension, so the file is read back under the name plus the
			// expected extension.
			File chosen = folder.resolve("report" + i).toFile();
			popupItem(button(frame, "Export"), formats[i][0]);
			JFileChooser chooser = find(dialog("Export results"), JFileChooser.class, c -> true);
			SwingUtilities.invokeLater(() -> {
				// Selecting the file and approving it run later, since approval closes the modal
				// chooser dialog.
				chooser.setSelectedFile(chosen);
				chooser.approveSelection();
			});
			answer(dialog("The results were exported to report" + i + "." + formats[i][1]), "OK");

			String exported = Files.readString(folder.resolve("report" + i + "." + formats[i][1]));
			assertTrue(exported.contains(formats[i][2]), exported);
			// Every format must list the linked page that the check found.
			assertTrue(exported.contains(site.url("/about.html")), exported);
		}

		messageInNewWindow("Export", "There are no results yet.");
	}

	@Test
	@Order(6)
	void savesThePreferences() throws Exception {
		Preferences prefs = GuiFixture.preferences();
		// Set outside the dialog and checked below to be unchanged after OK.
		prefs.validationService = "validator.nu";
		menu(frame, "Preferences...");
		JDialog full = dialog("Maximum pages:");
		// The maximum-pages field is found by its current value of 100.
		JTextField maxPages = find(full, JTextField.class, f -> "100".equals(f.getText()));
		onEdt(() -> {
			maxPages.setText("7");
			return null;
		});
		answer(full, "OK");
		// OK writes the typed value into the shared preferences at once.
		assertEquals(7, prefs.maxPages);
		assertEquals("validator.nu", prefs.validationService);

		// This toolbar button is found by its tooltip rather than by its text.
		click(find(frame, JButton.class, b -> "Preferences".equals(b.getToolTipText())));
		JDialog basic = dialog("Show all...");
		click(find(basic, JRadioButton.class, b -> "Only the home page".equals(b.getText())));
		// The click runs later, so the test waits until the radio button shows as selected before
		// saving.
		waitFor("the choice", () -> find(basic, JRadioButton.class, b -> "Only the home page".equals(b.getText())).isSelected());
		answer(basic, "Save");
		assertFalse(prefs.followLinks);

		// Saving and reloading the file checks the stored keys. These include the proxy flag
		// written by preferences() and the single recent URL left by earlier tests.
		prefs.save();
		PropertyList stored = PropertyList.load(GuiFixture.PREFS_FILE);
		assertEquals(7, stored.getProperty("maxPages", null));
		assertEquals(false, stored.getProperty("followLinks", null));
		assertEquals(true, stored.getProperty("useProxy", null));
		assertEquals(List.of(site.url("/")), stored.getArrayProperty("recentURLs"));
		// Puts back the values changed here, because later checks in this run depend on them.
		prefs.maxPages = 100;
		prefs.followLinks = true;
		prefs.validationService = "w3c";
	}

	@Test
	@Order(7)
	void showsTheAvailableChecks() throws Exception {
		menu(frame, "Available checks");
		JDialog checks = dialog("Available checks");
		JTable table = find(checks, JTable.class, t -> true);

		// One row for each available check. Names must not be raw keys containing "Check.", and
		// column 2 must hold one of the four severities.
		assertEquals(new CheckCatalog().getAvailableChecks().size(), (int) onEdt(table::getRowCount));
		onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				assertFalse(((String) table.getValueAt(row, 0)).contains("Check."), "raw key in row " + row);
				assertTrue(List.of("Critical", "Major", "Minor", "Trivial").contains(table.getValueAt(row, 2)));
			}
			return null;
		});
		assertTrue(text(checks).contains("✓"));
		answer(checks, "OK");

		menu(frame, "Enable/disable checks...");
		JDialog prefsDialog = dialog("Enabled checks:");
		// The enable/disable item opens the preferences dialog on its third tab, index 2.
		assertEquals(2, (int) onEdt(() -> find(prefsDialog, JTabbedPane.class, t -> true).getSelectedIndex()));
		answer(prefsDialog, "Cancel");
	}

	@Test
	@Order(8)
	void downloadsWithTheTools() throws Exception {
		// The downloaded response is shown as text, so the stray closing tag appears in the
		// dialog.
		enter("Download response...", "Enter a URL:", site.url("/about.html"), "OK");
		answer(dialog("<p>Stray</span>"), "Close");

		menu(frame, "Fake POST request...");
		JDialog post = dialog("POST parameters");
		onEdt(() -> {
			// The fields are taken in component order: URL, parameter name and value.
			List<JTextField> fields = findAll(post, JTextField.class);
			fields.get(0).setText(site.url("/"));
			fields.get(1).setText("name");
			fields.get(2).setText("value");
			return null;
		});
		answer(post, "OK");
		answer(dialog("<h1>Home</h1>"), "Close");

		enter("Show response headers...", "Enter a URL:", site.url("/"), "OK");
		answer(dialog("text/html; charset=utf-8"), "Close");

		enter("Download response...", "Enter a URL:", "foo", "OK");
		answer(dialog("“foo” is not a valid URL."), "OK");
	}

	@Test
	@Order(9)
	void opensRecentURLsInNewWindows() throws Exception {
		JFrame second = openWindow();
		// The recent URL is a menu item whose text is the URL itself; choosing it opens one more
		// window that checks the site again.
		menu(frame, site.url("/"));
		waitFor("a window checking the recent URL", () -> frames().size() == 3);
		JFrame third = null;
		for (JFrame window : frames()) {
			// The third window is the one that is neither the main window nor the one just opened.
			if (window != frame && window != second) {
				third = window;
			}
		}
		JTable pages = table(third, "MIME type");
		// Three rows again shows that the recheck followed links with the restored preferences.
		waitFor("the recheck", () -> pages.getRowCount() == 3);

		closeWindow(third);
		closeWindow(second);
		assertEquals(List.of(frame), frames());
	}

	@Test
	@Order(10)
	void suggestsRecentURLsWhileTyping() throws Exception {
		ContentAssistField field = find(frame, ContentAssistField.class, f -> true);
		onEdt(() -> {
			field.setText("lo");
			// A key release for 'o' is dispatched after the text is set, as typing the last letter
			// would produce.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_O, 'o'));
			return null;
		});

		// Takes the first element of the menu selection path as the suggestion popup, as popupItem
		// does.
		JPopupMenu suggestions = onEdt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
		JMenuItem suggestion = find(suggestions, JMenuItem.class, i -> site.url("/").equals(i.getText()));
		click(suggestion);
		waitFor("the suggestion in the field", () -> field.getText().equals(site.url("/")));
	}

	@Test
	@Order(11)
	void listsTheReferencedWebsites() throws Exception {
		Preferences prefs = GuiFixture.preferences();
		// Index 3 is the References menu.
		JMenu references = onEdt(() -> frame.getJMenuBar().getMenu(3));

		assertFalse(prefs.getReferencedWebsites().isEmpty());
		// The menu lists the referenced websites' names in the map's key order.
		assertEquals(new ArrayList<>(prefs.getReferencedWebsites().keySet()), menuTexts(references));
		for (String url : prefs.getReferencedWebsites().values()) {
			assertTrue(url.startsWith("http"), url);
		}
	}

	@Test
	@Order(12)
	void answersTheHelpMenu() throws Exception {
		menu(frame, "About CheckSite");
		answer(dialog("CheckSite version 1.0.0"), "OK");

		// The dashboard restarts on the same port and now reports version 0.1, so the update check
		// finds nothing newer than 1.0.0.
		Stubs.restartDashboard("0.1");
		menu(frame, "Check for updates");
		answer(dialog("You are using the latest version"), "OK");

		menu(frame, "Send feedback...");
		JDialog feedback = dialog("Tell us what you think");
		onEdt(() -> {
			find(feedback, JTextArea.class, a -> true).setText("Nice tool");
			return null;
		});
		answer(feedback, "Send");
		answer(dialog("your feedback has been sent"), "OK");
		// Feedback goes to the dashboard, which writes it to the reports file.
		waitFor("the feedback", () -> Stubs.reports().contains("message: Nice tool"));

		// A short key is rejected as not well-formed. A well-formed key is then refused, and the
		// Help menu still offers to enter a key.
		enter("Enter licence key...", "Enter your licence key", "12-34", "OK");
		answer(dialog("is not well-formed"), "OK");
		enter("Enter licence key...", "Enter your licence key", "1234-5678-9012-3456", "OK");
		answer(dialog("could not be activated"), "OK");
		assertFalse(GuiFixture.preferences().getLicense().isActivated());
		List<String> help = menuTexts(onEdt(() -> frame.getJMenuBar().getMenu(4)));
		assertTrue(help.contains("Enter licence key..."));
		assertFalse(help.contains("Show licence key"));
	}

	@Test
	@Order(13)
	void reportsACrashOnlyWhenTheUserAgrees() throws Exception {
		// An uncaught exception on a new thread is expected to bring up the program's crash
		// dialog.
		new Thread(() -> {
			throw new IllegalStateException("First test crash");
		}).start();
		JDialog crash = dialog("What were you doing");
		onEdt(() -> {
			find(crash, JTextArea.class, a -> true).setText("Pressed Check");
			return null;
		});
		answer(crash, "Report");
		waitFor("the crash report", () -> Stubs.reports().contains("IllegalStateException: First test crash") &&
				Stubs.reports().contains("Pressed Check"));

		new Thread(() -> {
			throw new IllegalStateException("Second test crash");
		}).start();
		answer(dialog("What were you doing"), "Don't report");
		// Waits a second so that a report, if one were sent, would have time to arrive before the
		// assertion.
		Thread.sleep(1000);
		assertFalse(Stubs.reports().contains("Second test crash"));
	}
}
