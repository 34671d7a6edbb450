package nl.elrelin.checksite.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import nl.elrelin.checksite.Stubs;
import nl.elrelin.util.Platform;
import nl.elrelin.util.swing.MultiLabel;
import nl.elrelin.util.xml.PropertyList;

/**
 * Starts the program's preferences the way a user would have left them: the proxy set to the
 * validation stand-in. Also finds components and answers modal dialogs from the test thread,
 * which never waits on a dialog itself.
 */
final class GuiFixture {

	static final File PREFS_FILE = Platform.getApplicationData("CheckSite", "preferences.plist");
	static final File LICENSE_FILE = Platform.getApplicationData("CheckSite", "license.properties");

	/**
	 * Milliseconds, so 15 seconds.
	 */
	private static final long TIMEOUT = 15000;

	private static boolean prepared;

	private GuiFixture() {
	}

	/**
	 * Returns the preferences, read once per test run from a fresh preferences file and without a
	 * licence file, as at the first start.
	 */
	static synchronized Preferences preferences() throws Exception {
		// prepared is set before the work, so a failing step is not retried on a later call.
		if (!prepared) {
			prepared = true;
			Stubs.start();
			// Without a licence file the program starts as on a first run; GuiTest expects 30
			// trial days.
			LICENSE_FILE.delete();
			PropertyList stored = new PropertyList();
			stored.setProperty("useProxy", true);
			stored.setProperty("proxyHost", "localhost");
			// validationPort starts the servers as well if they are not running yet.
			stored.setProperty("proxyPort", Stubs.validationPort());
			stored.save(PREFS_FILE);
			// Only the stored preference may set the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		return Preferences.getInstance();
	}

	/**
	 * Polls every 50 ms, running the condition on the event thread so it may read Swing state.
	 * Fails after TIMEOUT.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		// invokeAndWait throws an Error when called on the event thread, so the task runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Checked exceptions are caught inside and rethrown on the calling thread, instead of
		// arriving wrapped by invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Clicks later on the event thread, as the click may open a modal dialog.
	 */
	static void click(AbstractButton button) {
		// invokeAndWait would block the test thread until a modal dialog closes, but only the test
		// thread answers it.
		SwingUtilities.invokeLater(button::doClick);
	}

	static List<JFrame> frames() throws Exception {
		return onEdt(() -> {
			List<JFrame> frames = new ArrayList<>();
			for (Frame frame : Frame.getFrames()) {
				// Only showing frames count, so a closed window drops out of the list.
				if (frame instanceof JFrame && frame.isShowing() && frame.getTitle().startsWith("CheckSite")) {
					frames.add((JFrame) frame);
				}
			}
			return frames;
		});
	}

	/**
	 * Waits for a showing dialog whose text holds the given part and returns it.
	 */
	static JDialog dialog(String part) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor("a dialog with \"" + part + "\"", () -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() &&
						(((JDialog) window).getTitle() + "\n" + text(window)).contains(part)) {
					found.set((JDialog) window);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/**
	 * Clicks the button with the text in the dialog, and waits for the dialog to close.
	 */
	static void answer(JDialog dialog, String button) throws Exception {
		click(find(dialog, AbstractButton.class, b -> button.equals(b.getText())));
		// Waiting for the close keeps the next dialog() call from finding this dialog again.
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Dialogs and open menus left by a failed test would otherwise be matched, or
					// seen through getSelectedPath, in the next test.
					window.dispose();
				}
			}
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});
	}

	interface Match<T> {
		boolean matches(T component);
	}

	static <T> T find(Container root, Class<T> type, Match<T> match) throws Exception {
		List<T> all = findAll(root, type);
		for (T component : all) {
			if (match.matches(component)) {
				return component;
			}
		}
		// fail throws, so the return is never reached.
		fail("No matching " + type.getSimpleName() + " in " + text(root));
		return null;
	}

	static <T> List<T> findAll(Container root, Class<T> type) throws Exception {
		return onEdt(() -> {
			List<T> found = new ArrayList<>();
			collect(root, type, found);
			return found;
		});
	}

	private static <T> void collect(Component component, Class<T> type, List<T> found) {
		// Pre-order: a component comes before its children, and find returns the first match in
		// this order.
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof JMenu) {
			// A JMenu keeps its items in its popup, not among its child components, so they are
			// walked separately.
			for (Component item : ((JMenu) component).getMenuComponents()) {
				collect(item, type, found);
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	/**
	 * Clicks the menu item with the text, found in the menus of the window.
	 */
	static void menu(JFrame frame, String item) throws Exception {
		click(find(frame.getJMenuBar(), JMenuItem.class, i -> item.equals(i.getText())));
	}

	static List<String> menuTexts(JMenu menu) throws Exception {
		List<String> texts = new ArrayList<>();
		for (JMenuItem item : findAll(menu, JMenuItem.class)) {
			// A JMenu is itself a JMenuItem, so findAll returns the menu too.
			if (item != menu) {
				texts.add(item.getText());
			}
		}
		return texts;
	}

	/**
	 * Returns all the texts shown in the component: labels, buttons, text fields and wrapped
	 * labels.
	 */
	static String text(Component root) {
		StringBuilder text = new StringBuilder();
		List<Component> all = new ArrayList<>();
		collect(root, Component.class, all);
		for (Component component : all) {
			if (component instanceof JLabel) {
				text.append(((JLabel) component).getText()).append('\n');
			} else if (component instanceof AbstractButton) {
				text.append(((AbstractButton) component).getText()).append('\n');
			} else if (component instanceof JTextComponent) {
				text.append(((JTextComponent) component).getText()).append('\n');
			} else if (component instanceof MultiLabel) {
				text.append(multiLabelText((MultiLabel) component)).append('\n');
			} else if (component instanceof JTable) {
				JTable table = (JTable) component;
				for (int row = 0; row < table.getRowCount(); row++) {
					for (int column = 0; column < table.getColumnCount(); column++) {
						// Cells go through append(Object), so an empty cell shows as "null".
						text.append(table.getValueAt(row, column)).append('\n');
					}
				}
			}
		}
		return text.toString();
	}

	private static String multiLabelText(MultiLabel label) {
		try {
			// Reads the private field "text" by reflection; renaming that field makes every text()
			// call on such a label fail.
			Field field = MultiLabel.class.getDeclaredField("text");
			field.setAccessible(true);
			return (String) field.get(label);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
