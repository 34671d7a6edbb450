package nl.elrelin.util;

import java.util.Locale;

/**
 * Formats numbers for display.
 */
public final class FormatUtils {

	private static final String[] MEMORY_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

	private FormatUtils() {
	}

	/**
	 * Formats a number of bytes in the largest fitting unit, for example "45.3 MB".
	 */
	public static String memoryFormat(long bytes, int decimals) {
		double amount = bytes;
		int unit = 0;
		// Stops at TB, so larger sizes show as many TB; negative values stay in bytes.
		while (amount >= 1024 && unit < MEMORY_UNITS.length - 1) {
			amount /= 1024;
			unit++;
		}
		// Locale.US keeps the decimal point a dot: 47500000 bytes with 1 decimal gives "45.3 MB".
		return String.format(Locale.US, "%." + decimals + "f %s", amount, MEMORY_UNITS[unit]);
	}
}
