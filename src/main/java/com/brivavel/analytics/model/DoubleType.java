/*
 * A double-valued component. It is built by its factory with a bucket id, or by parsing. Parsing
 * takes numbers, strings, other DoubleTypes and the names MAX_VALUE and MIN_VALUE, and rejects NaN
 * strings. Serialising writes only the double. The comparison bytes put the double after a header.
 * Ordering and equality follow Double's own compareTo and equals, and equality also needs the same
 * bucket.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.ParseException;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DoubleType extends Component<DoubleType, Double> {

	public static final ComponentFactory<Double, DoubleType> COMP_FACTORY = new ComponentFactory<Double, DoubleType>() {
		@Override
		public DoubleType make(String bucketId, Double value) {
			return new DoubleType(bucketId, value);
		}
	};

	public static final Serialiser<DoubleType> ser = new Serialiser<DoubleType>() {
		private Serialiser<Double> serDouble = Serialiser.serDouble;
		public DoubleType fromBytes(ByteBuffer buf) throws IOException {
			return new DoubleType(serDouble.fromBytes(buf));
		}
		public int sizeInBytes(DoubleType s) {
			// One double; no bucket id is written.
			return 8;
		}
		public ByteBuffer toBytes(DoubleType s) {
			// As for LongType, only the value is written and the bucket id is lost.
			return serDouble.toBytes(s.value);
		}
		public void write(ByteBuffer buf, DoubleType s) throws IOException {
			serDouble.write(buf, s.value);
		}
	};

	private final Double value;

	public DoubleType(Double value) {
		this("", value);
	}

	public DoubleType(String bucketId, Double value) {
		super(bucketId);
		this.value = value;
		// The value must not be null, since its hashCode is taken here.
		theHashCode = 31 + value.hashCode();
	}

	@Override
	protected byte[] generateCompBytes() {
		byte[] wrappedBytes = new byte[12];
		ByteUtils.compHeader(wrappedBytes);
		// The double goes in from index 3, after the header.
		ByteUtils.orderedBytesOfDouble(wrappedBytes, 3, value);
		return wrappedBytes;
	}

	public static DoubleType parse(Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof String)
			return parse((String) obj);
		else if (obj instanceof Double)
			return new DoubleType((Double) obj);
		else if (obj instanceof DoubleType)
			return (DoubleType) obj;
		else if (obj instanceof Number)
			return new DoubleType(((Number) obj).doubleValue());
		else
			return parse(obj.toString());
	}

	/**
	 * "Infinity" and "-Infinity" parse as such; "MAX_VALUE" and "MIN_VALUE" give the largest and
	 * the lowest finite double. NaN is rejected.
	 */
	public static DoubleType parse(String stringValue) {
		String str = Utils.strip(stringValue);
		if (str == null)
			return null;
		if ("NaN".equalsIgnoreCase(str))
			throw new IllegalArgumentException("Cannot parse NaN");
		try {
			return new DoubleType(Double.parseDouble(str));
		} catch (NumberFormatException e) {
			if ("MAX_VALUE".equalsIgnoreCase(str))
				return new DoubleType(Double.MAX_VALUE);
			else if ("MIN_VALUE".equalsIgnoreCase(str))
				return new DoubleType(-Double.MAX_VALUE);
			else
				throw new ParseException("Could not parse '" + str + "' as type " + DoubleType.class);
		}
	}

	@Override
	protected int doCompareTo(DoubleType other) {
		// Double.compareTo puts -0.0 below 0.0.
		return value.compareTo(other.value);
	}

	public Double value() {
		return value;
	}

	public String toString() {
		return Double.toString(value);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DoubleType other = (DoubleType) obj;
		// Double.equals treats 0.0 and -0.0 as different.
		return sameBucket(other) && value.equals(other.value);
	}

	@Override
	public DoubleType copy() {
		return new DoubleType(getBucketId(), value);
	}
}
