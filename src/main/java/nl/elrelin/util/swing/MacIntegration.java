package nl.elrelin.util.swing;

import java.awt.Desktop;

import javax.swing.JFrame;

/**
 * Joins the program to the macOS application menu and full screen mode. Only for use on macOS.
 */
public final class MacIntegration {

	private MacIntegration() {
	}

	/**
	 * Passes the About, Preferences and Quit items of the application menu to the listener. The
	 * Preferences item is only enabled when asked for.
	 */
	public static void setApplicationMenuListener(final ApplicationMenuListener listener,
			boolean enablePreferences) {
		Desktop desktop = Desktop.getDesktop();
		desktop.setAboutHandler(e -> listener.about());
		// Passing null removes the handler, which leaves the Preferences item disabled.
		desktop.setPreferencesHandler(enablePreferences ? e -> listener.preferences() : null);
		desktop.setQuitHandler((e, response) -> listener.quit());
	}

	public static void setFullscreenEnabled(JFrame window, boolean enabled) {
		// The macOS look and feel reads this client property. The value is a Boolean.
		window.getRootPane().putClientProperty("apple.awt.fullscreenable", enabled);
	}
}
