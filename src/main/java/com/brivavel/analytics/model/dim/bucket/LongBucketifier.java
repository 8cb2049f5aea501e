package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.LongDim;

import net.minidev.json.JSONObject;

/**
 * Buckets of a fixed size, starting at multiples of the size shifted by the offset. Long.MIN_VALUE
 * and Long.MAX_VALUE stand for open ends and are left as they are.
 */
public class LongBucketifier extends Bucketifier<Long, LongType> {
	public final long bucketSize;
	private final long offset;

	public LongBucketifier(long bucketSize) {
		this(Long.toString(bucketSize), bucketSize, 0L);
	}

	public LongBucketifier(String bucketId, long bucketSize, long offset) {
		super(bucketId, LongType.COMP_FACTORY);
		this.bucketSize = bucketSize;
		this.offset = offset;
	}

	private static boolean isOpenEnd(Long value) {
		return value == Long.MIN_VALUE || value == Long.MAX_VALUE;
	}

	@Override
	public Long floorValue(Long value) {
		if (value == null || isOpenEnd(value))
			return value;
		return LongDim.floor(bucketSize, value - offset) + offset;
	}

	@Override
	public Long ceilValue(Long value) {
		if (value == null || isOpenEnd(value))
			return value;
		return LongDim.ceil(bucketSize, value - offset) + offset;
	}

	@Override
	public Long succValue(Long value) {
		if (value == null || isOpenEnd(value))
			return value;
		return LongDim.succ(bucketSize, value - offset) + offset;
	}

	/** The id and, for a named bucket, its size as custom time buckets are read back. */
	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		if (!bucketId.equals(Long.toString(bucketSize)))
			json.put("size", bucketSize == (int) bucketSize ? (Object) (int) bucketSize : (Object) bucketSize);
		return json;
	}
}
