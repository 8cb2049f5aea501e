package com.brivavel.util;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates over the columns of a row, asking a generator for one page at a time. Each page after
 * the first starts at the last key returned; as slices include their start, a leading entry with
 * that key is dropped. Iteration stops when a page brings nothing new.
 */
public class PagedIterator<K, T> implements Iterator<Map.Entry<K, T>> {

	/**
	 * What the generator is asked for: up to pageSize columns of rowKey from colStart to colEnd.
	 */
	public class Params {
		public final K rowKey;
		public final K colStart;
		public final K colEnd;
		public final int pageSize;

		Params(K colStart) {
			this.rowKey = PagedIterator.this.rowKey;
			this.colStart = colStart;
			this.colEnd = PagedIterator.this.colEnd;
			this.pageSize = PagedIterator.this.pageSize;
		}
	}

	private final K rowKey;
	private final K colStart;
	private final K colEnd;
	private final int pageSize;
	private final Function<Params, List<Map.Entry<K, T>>> gen;

	private Iterator<Map.Entry<K, T>> page = Collections.emptyIterator();
	private K lastKey = null;
	private boolean done = false;

	public PagedIterator(K rowKey, K colStart, K colEnd, int pageSize, Function<Params, List<Map.Entry<K, T>>> gen) {
		this.rowKey = rowKey;
		this.colStart = colStart;
		this.colEnd = colEnd;
		this.pageSize = pageSize;
		this.gen = gen;
	}

	@Override
	public boolean hasNext() {
		while (!page.hasNext() && !done) {
			List<Map.Entry<K, T>> list = gen.apply(new Params(lastKey == null ? colStart : lastKey));
			if (lastKey != null && !list.isEmpty() && lastKey.equals(list.get(0).getKey()))
				list = list.subList(1, list.size());
			done = list.isEmpty();
			page = list.iterator();
		}
		return page.hasNext();
	}

	@Override
	public Map.Entry<K, T> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Map.Entry<K, T> e = page.next();
		lastKey = e.getKey();
		return e;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
