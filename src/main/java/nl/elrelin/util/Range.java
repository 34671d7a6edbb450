package nl.elrelin.util;

/**
 * An inclusive range of integers, for example the lines 3 to 5 of a page.
 */
public final class Range {

	private final int start;
	private final int end;

	/**
	 * Both ends are included: Range(3, 5) covers 3, 4 and 5.
	 */
	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Range) {
			Range other = (Range) o;
			return start == other.start && end == other.end;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Ranges with equal start and end give equal hashes, as equals requires.
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return start + ".." + end;
	}
}
