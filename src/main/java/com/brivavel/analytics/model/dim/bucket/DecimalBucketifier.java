/*
 * Buckets doubles into steps of a fixed size at a fixed number of decimal places, doing the
 * rounding on the scaled long form of a DecimalType. Components it makes carry the bucket id and
 * the value converted to the internal long at the size's precision. Floor, ceil and succ each wrap
 * the double as a decimal, pass it with the size to DecimalDim and read the double back; null
 * gives null.
 */
package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.aql.statement.type.DecimalBucketDef;
import com.brivavel.analytics.model.ComponentFactory;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.analytics.model.dim.DecimalDim;

import net.minidev.json.JSONObject;

/**
 * Buckets of a fixed size at a fixed number of decimal places, rounded on the internal longs.
 */
public class DecimalBucketifier extends Bucketifier<Double, DecimalType> {
	/**
	 * The precision of the size; every value is converted at this many places before rounding.
	 */
	public final int decimalPlaces;
	public final long longIncrement;
	private final DecimalType size;

	public DecimalBucketifier(DecimalType size) {
		// The id and factory are built from the argument, not from fields, because no instance
		// field is set until the super constructor returns; factoryFor is static for the same
		// reason.
		super(DecimalBucketDef.formatForPlaces(size.getPrecision()).format(size.value()), factoryFor(size.getPrecision()));
		this.size = size;
		this.decimalPlaces = size.getPrecision();
		// The size scaled to the internal long; json writes it as "size".
		this.longIncrement = size.getLongValue();
	}

	private static ComponentFactory<Double, DecimalType> factoryFor(final int decimalPlaces) {
		return new ComponentFactory<Double, DecimalType>() {
			@Override
			public DecimalType make(String bucketId, Double value) {
				return new DecimalType(bucketId, decimalPlaces, DecimalType.toInternalLong(decimalPlaces, value));
			}
		};
	}

	private DecimalType decimal(Double value) {
		return new DecimalType(decimalPlaces, value);
	}

	@Override
	public Double floorValue(Double value) {
		return value == null ? null : DecimalDim.floor(size, decimal(value)).value();
	}

	@Override
	public Double ceilValue(Double value) {
		return value == null ? null : DecimalDim.ceil(size, decimal(value)).value();
	}

	@Override
	public Double succValue(Double value) {
		return value == null ? null : DecimalDim.succ(size, decimal(value)).value();
	}

	@Override
	public String toAQLString() {
		// The plain Double.toString text of the size, not the bucket id formatted to the size's
		// decimal places.
		return Double.toString(size.value());
	}

	/** The size as the internal long, which DecimalBucketDef.fromJSON reads back. */
	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		json.put("size", longIncrement);
		return json;
	}
}
