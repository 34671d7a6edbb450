package nl.elrelin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number such as "1.2" or "17.0.15". Versions are compared by their numeric parts;
 * missing parts count as 0, so "1.2" and "1.2.0" are equally new.
 */
public final class Version {

	private final String text;
	private final List<Integer> parts;

	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	public Version(String text) {
		// The trimmed text is kept for toString.
		this.text = text.trim();
		this.parts = new ArrayList<Integer>();

		Matcher matcher = NUMBER_PATTERN.matcher(this.text);
		while (matcher.find()) {
			// Every run of digits is one part, whatever separates them: "17.0.15+10" gives 17, 0,
			// 15 and 10. A run beyond the int range throws NumberFormatException.
			parts.add(Integer.parseInt(matcher.group()));
		}
		if (parts.isEmpty()) {
			throw new IllegalArgumentException("Not a version number: " + text);
		}
	}

	public boolean isNewerThan(Version other) {
		// Compares part by part up to the longer list: "1.10" is newer than "1.9" because 10 is
		// more than 9.
		for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
			int diff = getPart(i) - other.getPart(i);
			if (diff != 0) {
				return diff > 0;
			}
		}
		// Equal versions are not newer.
		return false;
	}

	private int getPart(int index) {
		return index < parts.size() ? parts.get(index) : 0;
	}

	@Override
	public String toString() {
		return text;
	}
}
