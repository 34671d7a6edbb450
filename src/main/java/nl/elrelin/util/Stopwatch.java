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
	 * measurement.
	 */
	public long tick() {
		long now = System.nanoTime();
		long elapsed = (now - last) / 1000000L;
		last = now;
		return elapsed;
	}

	/**
	 * Returns the milliseconds since the last tick, or since creation, without restarting.
	 */
	public long tock() {
		return (System.nanoTime() - last) / 1000000L;
	}
}
