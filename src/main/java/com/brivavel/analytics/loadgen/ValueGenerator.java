package com.brivavel.analytics.loadgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Source of generated values. next() counts each value and hasNext() is true while the count is
 * below the limit; a null limit means no end. Subclasses supply makeNext, and may override
 * randomise to pick new settings.
 */
public abstract class ValueGenerator<X> implements Iterator<X> {

	protected final String describe;

	private Integer limit;

	private int count = 0;

	public ValueGenerator(String describe) {
		this(describe, null);
	}

	public ValueGenerator(String describe, Integer limit) {
		this.describe = describe;
		this.limit = limit;
	}

	protected abstract X makeNext();

	@Override
	public X next() {
		count++;
		return makeNext();
	}

	@Override
	public boolean hasNext() {
		return limit == null || count < limit;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot remove a generated value");
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void randomise() {
	}

	/** The next n values, or fewer if the generator ends first. */
	public List<X> get(int n) {
		List<X> list = new ArrayList<X>(n);
		for (int i = 0; i < n && hasNext(); i++) {
			list.add(next());
		}
		return list;
	}

	/** Every remaining value, in an array of the type of proto. */
	public X[] gatherAll(X[] proto) {
		List<X> list = new ArrayList<X>();
		while (hasNext()) {
			list.add(next());
		}
		return list.toArray(proto);
	}

	@Override
	public String toString() {
		return describe;
	}
}
