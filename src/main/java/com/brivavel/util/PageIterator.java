package com.brivavel.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of a counting iterator with index from..toInclusive. Elements before from are
 * skipped; none after toInclusive is read, so the underlying iterator can serve the next page.
 */
public class PageIterator<X> implements Iterator<X> {

	private final CountingIterator<X> it;
	private final int from;
	private final int toInclusive;

	public PageIterator(CountingIterator<X> it, int from, int toInclusive) {
		this.it = it;
		this.from = from;
		this.toInclusive = toInclusive;
	}

	@Override
	public boolean hasNext() {
		while (it.nextIndex() < from && it.hasNext())
			it.next();
		return it.hasNext() && it.nextIndex() <= toInclusive;
	}

	@Override
	public X next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return it.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
