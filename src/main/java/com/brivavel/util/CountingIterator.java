package com.brivavel.util;

import java.util.Iterator;

/**
 * An iterator that counts the elements it has returned.
 */
public class CountingIterator<X> implements Iterator<X> {

	private final Iterator<X> it;
	private int count = 0;

	public CountingIterator(Iterator<X> it) {
		this.it = it;
	}

	/**
	 * @return the number of elements already returned, i.e. the index of the next one.
	 */
	public int nextIndex() {
		return count;
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public X next() {
		X x = it.next();
		count++;
		return x;
	}

	@Override
	public void remove() {
		it.remove();
	}

}
