package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentFactory;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.util.JSONic;

import net.minidev.json.JSONObject;

/**
 * One bucket level of a range dimension: rounds values down (floor) or up (ceil) to the bucket
 * boundaries, and steps from one bucket to the next (succ). Components it makes carry its bucket
 * id. As a group it maps a component to the floor of its bucket.
 */
public abstract class Bucketifier<V, C extends Component<C, V>> implements ModelGroup<C>, JSONic, AQLPrintable {
	public final String bucketId;
	public final ComponentFactory<V, C> factory;
	/** The position of this bucket in its dimension's bucket array. */
	private int index;

	public Bucketifier(String bucketId, ComponentFactory<V, C> factory) {
		this.bucketId = bucketId;
		this.factory = factory;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** The start of the bucket holding the value; null gives null. */
	public abstract V floorValue(V value);

	/** The value itself if it starts a bucket, else the start of the next bucket; null gives null. */
	public abstract V ceilValue(V value);

	/** The start of the bucket after the one holding the value; null gives null. */
	public abstract V succValue(V value);

	/** The number of buckets from the one holding x up to, not including, y. */
	public int numBuckets(V x, V y) {
		C end = makeComponent(y);
		int n = 0;
		for (C c = makeComponent(floorValue(x)); c.compareNoBucket(end) < 0; c = makeComponent(succValue(c.value())))
			n++;
		return n;
	}

	public C makeComponent(V value) {
		return factory.make(bucketId, value);
	}

	public C floor(C c) {
		return c == null ? null : makeComponent(floorValue(c.value()));
	}

	public C ceil(C c) {
		return c == null ? null : makeComponent(ceilValue(c.value()));
	}

	public C succ(C c) {
		return c == null ? null : makeComponent(succValue(c.value()));
	}

	@Override
	public C apply(C c) {
		return floor(c);
	}

	@Override
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.put("id", bucketId);
		return json;
	}

	@Override
	public String toAQLString() {
		return bucketId;
	}

	@Override
	public String toString() {
		return bucketId;
	}
}
