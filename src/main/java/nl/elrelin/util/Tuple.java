/*
 * Holds two values of any types, possibly null, fixed once created through of(); equals and
 * hashCode compare both sides by value, so equal pairs can serve as keys in hash maps and sets.
 */
package nl.elrelin.util;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public final class Tuple<A, B> {

	private final A left;
	private final B right;

	private Tuple(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public A getLeft() {
		return left;
	}

	public B getRight() {
		return right;
	}

	/**
	 * Short form of {@link #getLeft()}.
	 */
	public A fst() {
		return left;
	}

	/**
	 * Short form of {@link #getRight()}.
	 */
	public B snd() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Tuple) {
			Tuple<?, ?> other = (Tuple<?, ?>) o;
			// Objects.equals lets either side be null, and type arguments are erased at run time,
			// so pairs declared with different types but holding equal values count as equal.
			return Objects.equals(left, other.left) && Objects.equals(right, other.right);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}

	public static <A, B> Tuple<A, B> of(A left, B right) {
		return new Tuple<A, B>(left, right);
	}
}
