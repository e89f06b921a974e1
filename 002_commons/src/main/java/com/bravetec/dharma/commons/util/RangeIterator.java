/*
 * Iterator that yields at most length elements of an Iterable, starting at zero-based position
 * first. It skips ahead once in the constructor and then counts positions in current. For example,
 * first 2 and length 3 over a,b,c,d,e,f yields c,d,e, and a source shorter than first yields
 * nothing.
 */
package com.bravetec.dharma.commons.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RangeIterator<V> implements Iterator<V> {

	private final Iterator<V> it;
	private int current;
	private int first;
	private int length;

	/**
	 * Create iterator around a collection that provides elements on the specified range.
	 * 
	 * @param coll
	 * @param first
	 * @param length
	 */
	public RangeIterator(Iterable<V> coll,
	                      int first,
	                      int length) {
		if (coll == null) throw new IllegalArgumentException(
		                Dharma.msg("Dharma.util.RangeIterator.NullIterableError"));
		this.first = first;
		this.length = length;
		it = coll.iterator();
		windTo(first);
	}

	private void windTo(int first) {
		while (it.hasNext() && current < first) {
			it.next();
			current++;
		}
	}

	/**
	 * The window is current in [first, first+length), so a length of zero or less yields nothing.
	 */
	private boolean withinLimits() {
		return current >= first && current < first + length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		return withinLimits() && it.hasNext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next()
	 */
	public V next() {
		if (!hasNext()) {
			throw new NoSuchElementException(
			                Dharma.msg("Dharma.util.RangeIterator.NoSuchElementError")
			                                + current);
		}
		current++;
		return it.next();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		// Removes through the underlying iterator and leaves current unchanged.
		it.remove();

	}

}
