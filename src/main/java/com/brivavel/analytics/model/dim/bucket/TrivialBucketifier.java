package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentFactory;

/**
 * The finest possible level, "*": every value is its own bucket. The next bucket is the next
 * representable value.
 */
public class TrivialBucketifier<V, C extends Component<C, V>> extends Bucketifier<V, C> {

	public TrivialBucketifier(ComponentFactory<V, C> factory) {
		super("*", factory);
	}

	@Override
	public V floorValue(V value) {
		return value;
	}

	@Override
	public V ceilValue(V value) {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V succValue(V value) {
		if (value == null)
			return null;
		if (value instanceof Double)
			return (V) Double.valueOf(Math.nextUp((Double) value));
		if (value instanceof Long)
			return (V) Long.valueOf((Long) value + 1);
		throw new UnsupportedOperationException("No successor for " + value.getClass().getSimpleName() + " values");
	}
}
