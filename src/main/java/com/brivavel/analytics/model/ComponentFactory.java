package com.brivavel.analytics.model;

/**
 * Builds a component of one type from a bucket id and a raw value.
 */
public interface ComponentFactory<V, C extends Component<C, V>> {
	C make(String bucketId, V value);
}
