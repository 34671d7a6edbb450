package nl.elrelin.util.swing;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nl.elrelin.util.ResourceFile;

/**
 * Helpers for building Swing user interfaces.
 */
public final class SwingUtils {

	private static final Logger LOGGER = Logger.getLogger(SwingUtils.class.getName());

	private SwingUtils() {
	}

	/**
	 * Prepares Swing before the first window opens: the platform's look and feel, and on macOS
	 * the menu bar at the top of the screen.
	 */
	public static void initializeSwing() {
		// This must be set before any menu bar is created. Platforms other than macOS ignore it.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// On failure, Swing keeps its default look and feel.
			LOGGER.log(Level.WARNING, "Cannot set the look and feel", e);
		}
	}

	public static void setPreferredWidth(JComponent component, int width) {
		// Only the width changes. The height is the current preferred height, and it stays fixed
		// from now on.
		setPreferredSize(component, width, component.getPreferredSize().height);
	}

	public static void setPreferredHeight(JComponent component, int height) {
		setPreferredSize(component, component.getPreferredSize().width, height);
	}

	public static void setPreferredSize(JComponent component, int width, int height) {
		component.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * Sets the component and the panels nested in it opaque or transparent. Other components,
	 * such as text fields, keep their own background.
	 */
	public static void setOpaque(JComponent component, boolean opaque) {
		component.setOpaque(opaque);
		// Only JPanels are followed down. Children of other containers, such as scroll panes, keep
		// their opacity.
		for (Component child : component.getComponents()) {
			if (child instanceof JPanel) {
				setOpaque((JPanel) child, opaque);
			}
		}
	}

	public static JComboBox<String> createComboBox(String[] items) {
		return new JComboBox<String>(items);
	}

	/**
	 * Runs the task on a new thread, and then the done task on the Swing event thread. When the
	 * task fails, the done task is not run and the exception goes to the thread's uncaught
	 * exception handler.
	 */
	public static void doInBackground(final Runnable task, final Runnable done) {
		new Thread(() -> {
			task.run();
			// done runs only when the task returns normally. An exception ends the thread before
			// done is queued.
			SwingUtilities.invokeLater(done);
		}).start();
	}

	/**
	 * Returns the key stroke of the key with the platform's menu shortcut modifier: Command on
	 * macOS, Control elsewhere.
	 */
	public static KeyStroke getKeyStroke(int keyCode) {
		// The extended modifier mask is Command on macOS and Control elsewhere.
		return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	}

	public static String getScreenSizeDescription() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return screen.width + "x" + screen.height;
	}

	public static Icon loadIcon(ResourceFile file) {
		return new ImageIcon(loadIconImage(file));
	}

	public static Image loadIconImage(ResourceFile file) {
		try (InputStream stream = file.openStream()) {
			return ImageIO.read(stream);
		} catch (IOException e) {
			// Read errors become unchecked, so callers need no throws clause.
			throw new UncheckedIOException("Cannot load icon " + file, e);
		}
	}

	/**
	 * Opens the URL in the user's web browser, through java.awt.Desktop where it can browse and
	 * through xdg-open elsewhere.
	 */
	public static void openBrowser(String url) {
		try {
			// xdg-open is only started, not waited for, and its exit status is not checked. Any
			// failure here is logged and never thrown.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot open browser for " + url, e);
		}
	}

	public static void copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		// The selection is also the clipboard owner, so nothing is notified when another program
		// replaces the text.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/**
	 * Wraps the component in a scroll pane of the given height, which scrolls vertically only.
	 */
	public static JScrollPane wrapInScrollPane(JComponent component, int height) {
		JScrollPane scrollPane = new JScrollPane(component,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The vertical scroll bar's width is added, so the component keeps its full width when the
		// bar appears.
		int width = component.getPreferredSize().width + scrollPane.getVerticalScrollBar().getPreferredSize().width;
		scrollPane.setPreferredSize(new Dimension(width, height));
		return scrollPane;
	}

	/**
	 * Returns a window listener that passes a request to close the window to the action listener.
	 */
	public static WindowListener toCloseDelegate(final ActionListener listener) {
		return new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The window itself is not closed here. Whether it closes depends on its default
				// close operation.
				listener.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "close"));
			}
		};
	}
}
