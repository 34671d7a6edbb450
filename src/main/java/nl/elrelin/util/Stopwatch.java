package nl.elrelin.util;

/**
 * Measures elapsed time in milliseconds. The stopwatch runs from the moment it is created.
 */
public final class Stopwatch {

	private long last;

	public Stopwatch() {
		last = System.nanoTime();
	}

	/**
	 * Returns the milliseconds since the last tick, or since creation, and restarts the
	 * measurement. The part of a millisecond not yet counted carries over to the next tick, so
	 * frequent ticks add up to the real time.
	 */
	public long tick() {
		// Whole milliseconds only: 2.7 ms gives 2.
		long elapsed = (System.nanoTime() - last) / 1000000L;
		// Only the counted milliseconds move the mark, so the 0.7 ms left over counts toward the
		// next tick.
		last += elapsed * 1000000L;
		return elapsed;
	}

	/**
	 * Returns the milliseconds since the last tick, or since creation, without restarting.
	 */
	public long tock() {
		return (System.nanoTime() - last) / 1000000L;
	}
}
