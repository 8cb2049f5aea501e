package com.brivavel.analytics.loadgen;

/**
 * Generator whose values are made from those of a source generator. It ends when the source ends,
 * and limits and randomising go to the source.
 */
public abstract class AbstractVGAdapter<Y, X> extends ValueGenerator<Y> {

	protected final ValueGenerator<X> source;

	public AbstractVGAdapter(String describe, ValueGenerator<X> source) {
		super(describe);
		this.source = source;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public void setLimit(Integer limit) {
		source.setLimit(limit);
	}

	@Override
	public void randomise() {
		source.randomise();
	}
}
