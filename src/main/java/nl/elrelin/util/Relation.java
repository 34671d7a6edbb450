package nl.elrelin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered, mutable list of pairs. Unlike a map, the same left value may appear more than once.
 */
public final class Relation<A, B> implements Iterable<Tuple<A, B>> {

	private List<Tuple<A, B>> tuples;

	/**
	 * Created only through of().
	 */
	private Relation() {
		tuples = new ArrayList<Tuple<A, B>>();
	}

	public void add(A left, B right) {
		// Adds to the end; a pair already present is added again.
		add(Tuple.of(left, right));
	}

	public void add(Tuple<A, B> tuple) {
		tuples.add(tuple);
	}

	public Tuple<A, B> get(int index) {
		return tuples.get(index);
	}

	public Tuple<A, B> first() {
		// Throws IndexOutOfBoundsException when the relation is empty; last() does the same.
		return tuples.get(0);
	}

	public Tuple<A, B> last() {
		return tuples.get(tuples.size() - 1);
	}

	public int size() {
		return tuples.size();
	}

	public boolean isEmpty() {
		return tuples.isEmpty();
	}

	public void clear() {
		tuples.clear();
	}

	/**
	 * Returns the right-hand values in order. The list is a copy, but it holds the same objects.
	 */
	public List<B> rangeList() {
		List<B> range = new ArrayList<B>(tuples.size());
		for (Tuple<A, B> tuple : tuples) {
			range.add(tuple.getRight());
		}
		return range;
	}

	@Override
	public Iterator<Tuple<A, B>> iterator() {
		// Removing through this iterator changes the relation itself.
		return tuples.iterator();
	}

	/**
	 * Returns a new, empty relation.
	 */
	public static <A, B> Relation<A, B> of() {
		return new Relation<A, B>();
	}
}
