/*
 * Defines a dimension of 64-bit integer values whose precision comes from a chain of bucketizers,
 * coarsest first. The constructor checks the chain: each LongBucketifier size must be positive,
 * and where two neighbours are both LongBucketifiers the sizes must strictly descend and each must
 * divide the one before. parse turns varied inputs into LongType components by their runtime type,
 * and the rounding parse snaps values to the last, finest bucket. The static floor, ceil and succ
 * helpers do the bucket arithmetic, rounding toward negative infinity. getSliceConstraint rewrites
 * equality conditions into half-open ranges before handing them to the parent range dimension.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.LongBucketifier;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A dimension whose type is Long.
 */
public class LongDim extends AbstractRangeDim<Long, LongType> {
    public static final DimensionFactory.DimensionType TYPE = DimensionFactory.DimensionType.LONG;

    /**
     * Parse a list of bucket sizes into a tuple of chained buckets.
     */
    static final Bucketifier<Long, LongType>[] parseBucketsLong(List<Long> bs) {
        // A null list gives null rather than an empty array; a null size inside the list leaves a
        // null slot, which checkBuckets rejects if the array reaches the constructor.
        if (bs == null)
            return null;
        @SuppressWarnings("unchecked")
        Bucketifier<Long, LongType>[] bits = new Bucketifier[bs.size()];
        for (int i = 0; i < bits.length; i++)
            bits[i] = parseBucketLong(bs.get(i));
        return bits;
    }

    /**
     * Turn a bucket size into a bucket.
     */
    static final Bucketifier<Long, LongType> parseBucketLong(Long sl) {
        if (sl == null)
            return null;
        return new LongBucketifier(sl);
    }

    /*
     * Utility methods.
     */

    public static final Long ceil(long bucketSize, Long l) {
        if (l == null)
            return null;
        // MAX_VALUE is returned as is because adding bucketSize - 1 to it would wrap around.
        // Otherwise ceil is the floor of the value pushed up by one less than a bucket: with
        // bucketSize 10, 23 becomes floor(32) = 30, while 20 stays at floor(29) = 20.
        if (l == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        return floor(bucketSize, l + bucketSize - 1);
    }

    /**
     * Rounds toward negative infinity to a multiple of bucketSize; a null value passes through as
     * null and a non-positive size throws.
     */
    public static Long floor(long bucketSize, Long l) {
        if (l == null)
            return null;
        if (bucketSize <= 0)
            throw new IllegalArgumentException("Cannot round with bucket size of " + bucketSize);
        // MIN_VALUE is returned unchanged because stepping one bucket below it would overflow.
        if (l == Long.MIN_VALUE)
            return Long.MIN_VALUE;
        // For non-negative values, Java's truncating division already rounds down: 10 * (23 / 10)
        // = 20.
        if (l >= 0)
            return bucketSize * (l / bucketSize);
        // For negatives, truncation rounds toward zero, so a value off a boundary is moved one
        // bucket lower: -23 first gives -20, then -30, while an exact multiple such as -20 is
        // kept.
        long fx = bucketSize * (l / bucketSize);
        if (fx == l)
            return l;
        return fx - bucketSize;
    }

    /**
     * Start of the bucket after the one holding v: with bucketSize 10, 23 gives floor(33) = 30.
     */
    public static Long succ(long bucketSize, Long v) {
        if (v == null)
            return null;
        return floor(bucketSize, v + bucketSize);
    }

    public LongDim(String name, int id) {
        this(name, new DataType(DimensionFactory.DimensionType.LONG), id, new LongBucketifier("1", 1L, 0L));
    }

    public LongDim(String name, DataType type, int id, Bucketifier<Long, LongType>... buckets) {
        super(name, type, id, buckets);
        // Validation runs after the parent constructor has stored the buckets field that
        // checkBuckets reads.
        checkBuckets();
    }

    /**
     * The chain must be non-empty and free of nulls. For example 100, 10, 1 passes, while 100, 30
     * fails the divisor test because 100 / 30 = 3 and 3 * 30 = 90. Entries of other Bucketifier
     * types skip the size checks.
     */
    private void checkBuckets() {
        if (buckets == null || buckets.length < 1)
            throw new IllegalArgumentException("Illegal set of bucket sizes '" + Arrays.toString(buckets)
                    + "', must be at least one.");
        for (int i = 0; i < buckets.length; ++i) {
            if (buckets[i] == null)
                throw new IllegalArgumentException("Null bucket not permitted in position " + i);
            if (buckets[i] instanceof LongBucketifier) {
                LongBucketifier bucket = (LongBucketifier) buckets[i];
                if (bucket.bucketSize <= 0) {
                    throw new IllegalArgumentException("Non-positive bucket size " + bucket.bucketSize + " forbidden");
                }
            }
        }
        for (int i = 1; i < buckets.length; ++i) {
            if ((buckets[i] instanceof LongBucketifier) && (buckets[i - 1] instanceof LongBucketifier)) {
                LongBucketifier bucket1 = (LongBucketifier) buckets[i - 1];
                LongBucketifier bucket2 = (LongBucketifier) buckets[i];
                if (bucket1.bucketSize <= bucket2.bucketSize) {
                    throw new IllegalArgumentException(
                            "Bucket sizes must form a descending sequence of divisors, but bucket[" + (i - 1)
                                    + "] = " + bucket1.bucketSize + " and bucket[" + i + "] = " + bucket2.bucketSize);
                }
                long div = bucket1.bucketSize / bucket2.bucketSize;
                if (div * bucket2.bucketSize != bucket1.bucketSize) {
                    throw new IllegalArgumentException("Bucket sizes must be divisors, but " + bucket2.bucketSize
                            + " does not divide " + bucket1.bucketSize);
                }
            }
        }
    }

    @Override
    public Serialiser<LongType> compSerialiser() {
        return LongType.ser;
    }

    @Override
    public Dimension<Long, LongType> copy() {
        return new LongDim(name, dataType, id, buckets);
    }

    @Override
    public Long getDefaultValue() {
        return 0L;
    }

    public LongType parse(String str) {
        return LongType.parse(str);
    }

    /**
     * Dispatches on runtime type: strings go through LongType.parse, a Date becomes its epoch
     * milliseconds, an existing LongType is returned itself, and any other object is parsed from
     * its toString.
     */
    @Override
    public LongType parse(Object obj) {
        if (obj == null)
            return null;
        if (obj instanceof String)
            return parse((String) obj);
        else if (obj instanceof Long)
            return new LongType((Long) obj);
        else if (obj instanceof LongType)
            return (LongType) obj;
        else if (obj instanceof Date)
            return new LongType(((Date) obj).getTime());
        else
            return parse(obj.toString());
    }

    @Override
    public LongType parse(Object str, boolean roundUp) {
        LongType l = LongType.parse(str);
        return round(l, roundUp);
    }

    /**
     * Snaps to the last bucket, the finest one since sizes descend. MAX_VALUE and MIN_VALUE are
     * passed back untouched, so ceil or floor never steps past them.
     */
    protected LongType round(LongType l, boolean roundUp) {
        Bucketifier<Long, LongType> bucket = buckets[buckets.length - 1];
        if (roundUp) {
            if (l.value() == Long.MAX_VALUE)
                return l;
            else
                return bucket.ceil(l);
        } else {
            if (l.value() == Long.MIN_VALUE)
                return l;
            else
                return bucket.floor(l);
        }
    }

    @Override
    public LongType parseCompBytes(String bucketId, byte[] wrappedBytes) {
        if (wrappedBytes == null)
            return null;
        // A component type marker of NULL at index 2 marks a stored null value.
        if (wrappedBytes[2] == ByteUtils.ComponentType.NULL.byteValue)
            return null;

        if (wrappedBytes.length < 8 + 4)
            throw new ParseException("Cannot decode " + ByteUtils.hex(wrappedBytes)
                    + " as a long: expected 12 bytes");
        // The long is read at offset length - 9, which for the minimum 12-byte array is offset 3;
        // the given bucketId is attached to the result.
        return new LongType(bucketId, ByteUtils.longOfOrderedBytes(wrappedBytes, wrappedBytes.length - 9));
    }

    @Override
    protected Long[] makeValueArray(int numRows) {
        return new Long[numRows];
    }

    @Override
    public ISliceConstraint<Long, LongType> getSliceConstraint(AbstractBooleanCondition where,
            ModelGroup<LongType> group) {
        RangeCondition range = null;
        // A missing condition or a RangeCondition is used as is; any type other than
        // EqualityCondition is refused.
        if (where == null || where instanceof RangeCondition)
            range = (RangeCondition) where;
        else if (!(where instanceof EqualityCondition))
            throw badConditionType(RangeCondition.class, where);
        else {
            EqualityCondition eqWhere = (EqualityCondition) where;
            // singleString's result picks the path: null means the raw values are parsed below; an
            // empty string with CompatibilityOptions.useRestEmpty off yields a null range, as for
            // a missing condition; any other string is tried as a single long, falling back to
            // parseOldSkoolRange when Long.parseLong fails.
            String rangeStr = singleString(eqWhere);
            if (rangeStr == null) {
                // Only one raw value is allowed. It becomes the half-open range [v, v + 1), so 5
                // gives 5 to 6, and the extremes are refused because MAX_VALUE + 1 would wrap.
                if (eqWhere.values.size() > 1)
                    throw rejectEquality(eqWhere);
                LongType l = parse(eqWhere.values.get(0));
                if (l.value() == Long.MAX_VALUE || l.value() == Long.MIN_VALUE)
                    throw new IllegalArgumentException("Cannot perform where=MAX_VALUE query.");
                range = new RangeCondition(eqWhere.getDimName(), l.value(), l.value() + 1);
                // a single value has been supplied
            } else if (rangeStr.length() == 0 && !CompatibilityOptions.useRestEmpty)
                range = null;
            else
                try {
                    long value = Long.parseLong(rangeStr);
                    range = new RangeCondition(eqWhere.getDimName(), value, value + 1);
                } catch (Exception exn) {
                    range = parseOldSkoolRange(rangeStr);
                }
        }
        // The parent range dimension builds the constraint from the normalized range.
        return super.getSliceConstraint(range, group);
    }

}
