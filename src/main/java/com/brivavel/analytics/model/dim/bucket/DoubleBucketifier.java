/*
 * Rounds doubles to buckets of a fixed size whose starts are multiples of that size, each of
 * floor, ceil and succ delegating to DoubleDim with the size. The id is the size's Double.toString
 * text, e.g. 0.5 gives "0.5".
 */
package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.dim.DoubleDim;

/**
 * Buckets of a fixed size, starting at multiples of the size.
 */
public class DoubleBucketifier extends Bucketifier<Double, DoubleType> {
	public final double bucketSize;

	public DoubleBucketifier(double bucketSize) {
		super(Double.toString(bucketSize), DoubleType.COMP_FACTORY);
		this.bucketSize = bucketSize;
	}

	@Override
	public Double floorValue(Double value) {
		return DoubleDim.floor(bucketSize, value);
	}

	@Override
	public Double ceilValue(Double value) {
		return DoubleDim.ceil(bucketSize, value);
	}

	@Override
	public Double succValue(Double value) {
		return DoubleDim.succ(bucketSize, value);
	}
}
