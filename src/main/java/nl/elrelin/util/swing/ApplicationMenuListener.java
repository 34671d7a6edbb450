package nl.elrelin.util.swing;

/**
 * Receives the choices from the macOS application menu.
 */
public interface ApplicationMenuListener {

	/**
	 * Each method is called for the menu item of the same name.
	 */
	public void about();

	public void preferences();

	public void quit();
}
