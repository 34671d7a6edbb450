package nl.elrelin.util;

/**
 * Receives a value once some piece of work, often running elsewhere, has produced it.
 */
public interface Callback<T> {

	/**
	 * Takes the produced value; the producer decides which thread calls this.
	 */
	public void call(T value);
}
