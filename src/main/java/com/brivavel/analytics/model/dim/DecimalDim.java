/*
 * Represents a decimal column whose values are held as scaled long values at a fixed number of
 * decimal places. The static floor, ceil and succ methods compute bucket boundaries by integer
 * division on those raw longs. The constructors check the chain of bucketifiers, and parsing with
 * rounding goes through the last, finest one. Stored bytes are decoded using the precision that
 * was written with the value.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.DecimalBucketDef;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.DecimalBucketifier;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONObject;

public class DecimalDim extends AbstractRangeDim<Double, DecimalType> {
	private final int decimalPlaces;
	public final DecimalFormat format;

	public static final DecimalType ceil(DecimalType bucketSize, DecimalType num) {
		if (num == null)
			return null;
		// A raw value of Long.MAX_VALUE is returned as is, without moving it one bucket past the
		// top of the long range.
		if (num.getLongValue().longValue() == Long.MAX_VALUE)
			return num;
		DecimalType floor = floor(bucketSize, num);
		// If the value already lies on a bucket boundary it is its own ceiling. With a bucket of
		// 5, a value of 10 gives 10, while 12 floors to 10, which differs, so the result is one
		// bucket on from 10.
		if (floor.getLongValue().longValue() == num.getLongValue().longValue())
			return num;
		return floor.advanceInternal(bucketSize, 1);
	}

	/**
	 * Rounds down towards negative infinity: with a bucket of raw value 5 at the same precision,
	 * 12 gives 10 and -12 gives -15. Long.MIN_VALUE is returned unchanged.
	 */
	public static DecimalType floor(DecimalType bucketSize, DecimalType value) {
		if (value == null)
			return null;
		if (value.getLongValue().longValue() == Long.MIN_VALUE)
			return value;
		int decimalPlaces = bucketSize.getPrecision();
		if (decimalPlaces != value.getPrecision()) {
			throw new IllegalArgumentException("Cannot floor using different precision.  bucket = " + bucketSize.getPrecision() + ", value = " + value.getPrecision());
		}
		// Math.floorDiv rounds towards negative infinity where plain division would truncate. For
		// -12 and 5 it gives -3, times 5 is -15; plain division would give -10.
		long longValue = Math.floorDiv(value.getLongValue().longValue(), bucketSize.getLongValue().longValue()) * bucketSize.getLongValue();
		return new DecimalType(decimalPlaces, longValue);
	}

	/** The start of the bucket following the one containing the value. */
	public static DecimalType succ(DecimalType bucketSize, DecimalType value) {
		if (value == null)
			return null;
		int decimalPlaces = bucketSize.getPrecision();
		if (decimalPlaces != value.getPrecision()) {
			throw new IllegalArgumentException("Cannot floor using different precision.  bucket = " + bucketSize.getPrecision() + ", value = " + value.getPrecision());
		}
		// This differs from ceil on exact boundaries. With a bucket of 5, both 10 and 12 give (1 +
		// 2) * 5 = 15.
		long longValue = (1L + Math.floorDiv(value.getLongValue().longValue(), bucketSize.getLongValue().longValue())) * bucketSize.getLongValue();
		return new DecimalType(decimalPlaces, longValue);
	}

	public DecimalDim(String name, int dimId, int decimalPlaces) {
		// The single default bucketifier has a raw increment of 1 at this precision, which is the
		// smallest possible step.
		this(name, new DataType(DimensionFactory.DimensionType.DECIMAL, new DecimalBucketDef(decimalPlaces)), dimId, decimalPlaces, new DecimalBucketifier(new DecimalType(decimalPlaces, 1L)));
	}

	public DecimalDim(String name, DataType type, int dimId, int decimalPlaces, Bucketifier<Double, DecimalType>... buckets) {
		super(name, type, dimId, buckets);
		this.decimalPlaces = decimalPlaces;
		this.format = DecimalBucketDef.formatForPlaces(decimalPlaces);
		// This runs after decimalPlaces is assigned, because the precision check compares each
		// bucket against it.
		checkBuckets();
	}

	/**
	 * Rejects an empty or null array and any null entry. Bucketifiers that are not
	 * DecimalBucketifier are skipped. Each decimal one must match this precision and have a
	 * positive increment that is strictly smaller than the previous decimal one. For example, raw
	 * sizes 100, 10, 1 pass, but 10, 10 or 1, 10 throw.
	 */
	private void checkBuckets() {
		if (buckets==null || buckets.length<1)
			throw new IllegalArgumentException("Illegal set of bucket sizes '" + Arrays.toString(buckets) + "', must be at least one.");
		// Check all buckets the same precision as us, positive, and decreasing in size
		long lastLongValue = -1;
		for (int i=0; i<buckets.length; i++) {
			if (buckets[i] == null) {
				throw new IllegalArgumentException("Null bucket not permitted in position " + i);
			}
			if (!(buckets[i] instanceof DecimalBucketifier)) {
				continue;
			}
			DecimalBucketifier bucket = (DecimalBucketifier) buckets[i];
			if (bucket.decimalPlaces != decimalPlaces) {
				throw new IllegalArgumentException("Incorrect precision -- was expecting " + decimalPlaces + " but found " + buckets[i] + " with " + bucket.decimalPlaces + " decimal places");
			}
			if (bucket.longIncrement<=0) {
				throw new IllegalArgumentException("Non-positive bucket size " + bucket.longIncrement + " forbidden");
			}
			if (lastLongValue>=0 && bucket.longIncrement >= lastLongValue) {
				throw new IllegalArgumentException("Non-decreasing bucket sizes forbidden");
			}
			lastLongValue = bucket.longIncrement;
		}
	}

	@Override
	public Serialiser<DecimalType> compSerialiser() {
		return DecimalType.ser;
	}

	@Override
	protected Double[] makeValueArray(int length) {
		return new Double[length];
	}

	@Override
	public Dimension<Double, DecimalType> copy() {
		return new DecimalDim(name, dataType, id, decimalPlaces, buckets);
	}

	@Override
	public Double getDefaultValue() {
		return 0D;
	}

	public DecimalType parse(String str) {
		return DecimalType.parse(decimalPlaces, str);
	}
	@Override
	public DecimalType parse(Object obj) {
		return DecimalType.parse(decimalPlaces, obj);
	}

	public int getPrecision() {
		return decimalPlaces;
	}

	@Override
	protected DecimalType parse(Object str, boolean roundUp) {
		final DecimalType component = DecimalType.parse(decimalPlaces, str);
		return round(component, roundUp);
	}

	protected DecimalType round(DecimalType component, boolean roundUp) {
		// The last bucket is used because the constructor forces decimal bucket sizes to decrease,
		// so it is the finest.
		final Bucketifier<Double, DecimalType> bucket = buckets[buckets.length-1];
		if (roundUp)
			return bucket.ceil(component);
		return bucket.floor(component);
	}

	@Override
	public DecimalType parseCompBytes(String bucketId, byte[] wrappedBytes) {
		if (wrappedBytes==null) return null;
		if(wrappedBytes[2] == ByteUtils.ComponentType.NULL.byteValue )
			return null;
		if (wrappedBytes.length<13)
			throw new ParseException("Cannot decode " + ByteUtils.hex(wrappedBytes) + " as a decimal");
		// The precision is read from the bytes, not from the field this local shadows. A value
		// stored at another precision therefore keeps its own.
		int decimalPlaces = wrappedBytes[3];
		long longValue = ByteUtils.longOfOrderedBytes(wrappedBytes, wrappedBytes.length-9);
		return new DecimalType(bucketId, decimalPlaces, longValue);
	}

	public static final Bucketifier<Double, DecimalType>[] parseBucketsDecimal(List<DecimalBucketDef.DecimalBucket> buckets) {
		// A null list gives null. A null entry becomes a null bucketifier, which the constructor
		// rejects if the array is passed to it.
		if (buckets==null) return null;
		@SuppressWarnings("unchecked")
		Bucketifier<Double, DecimalType>[] bucketArray = new Bucketifier[buckets.size()];
		for (int i=0; i<bucketArray.length; i++)
			bucketArray[i] = parseBucketDecimal(buckets.get(i));
		return bucketArray;
	}
	public static final Bucketifier<Double, DecimalType> parseBucketDecimal(DecimalBucketDef.DecimalBucket bucket) {
		if (bucket==null)
			return null;
		return new DecimalBucketifier(bucket.getDecimalValue());
	}

	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		// The precision is added to the base name, type and id so that it appears in the JSON
		// form.
		json.put("precision", decimalPlaces);
		return json;
	}

}
