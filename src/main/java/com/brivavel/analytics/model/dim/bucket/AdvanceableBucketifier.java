package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentFactory;

/**
 * A bucket level whose buckets are not all the same size, such as calendar months, so the next
 * bucket is found by advancing from a bucket start.
 */
public abstract class AdvanceableBucketifier<V, C extends Component<C, V>> extends Bucketifier<V, C> {

	public AdvanceableBucketifier(String bucketId, ComponentFactory<V, C> factory) {
		super(bucketId, factory);
	}

	/** The bucket start n buckets after the bucket start v. */
	public abstract V advance(V v, int n);

	@Override
	public V succValue(V value) {
		return value == null ? null : advance(floorValue(value), 1);
	}
}
