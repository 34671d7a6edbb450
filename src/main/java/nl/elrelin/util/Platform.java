package nl.elrelin.util;

import java.io.File;

/**
 * Facts about the operating system and the Java runtime.
 */
public final class Platform {

	private Platform() {
	}

	/**
	 * Returns a file in the user's application data folder for the application, creating the
	 * folder when it does not exist yet. The folder is ~/Library/Application Support/[app] on
	 * macOS, %APPDATA%\[app] on Windows and ~/.local/share/[app] elsewhere.
	 */
	public static File getApplicationData(String app, String file) {
		File home = new File(System.getProperty("user.home"));
		File folder;
		if (isOSX()) {
			folder = new File(home, "Library/Application Support/" + app);
		} else if (isWindows() && System.getenv("APPDATA") != null) {
			folder = new File(System.getenv("APPDATA"), app);
		} else {
			folder = new File(home, ".local/share/" + app);
		}
		// Creates missing parent folders too, and does nothing when the folder already exists.
		folder.mkdirs();
		return new File(folder, file);
	}

	public static String getPlatformName() {
		// Name, version and architecture as the Java runtime reports them.
		return System.getProperty("os.name") + " " + System.getProperty("os.version") +
				" (" + System.getProperty("os.arch") + ")";
	}

	public static Version getJavaVersion() {
		return new Version(System.getProperty("java.version"));
	}

	public static boolean isOSX() {
		// Matches "Mac OS X" and any other name that starts with "Mac".
		return System.getProperty("os.name").startsWith("Mac");
	}

	private static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Returns whether the program runs inside the macOS App Store sandbox, which gives every
	 * sandboxed process its container id in the environment.
	 */
	public static boolean isAppStoreSandboxEnabled() {
		return isOSX() && System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
	}

	/**
	 * Returns the heap memory in use, in bytes.
	 */
	public static long getUsedHeapMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Memory the heap has taken from the system minus its free part; this drops after each
		// garbage collection.
		return runtime.totalMemory() - runtime.freeMemory();
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}
}
