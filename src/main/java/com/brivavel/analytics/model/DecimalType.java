/*
 * A fixed-point number component. It keeps the precision in places and the value times 10^places,
 * rounded, as one long. The long is built from doubles, strings or other decimals, and read back
 * by dividing by the same power of ten. The serialiser writes only places and the long. The
 * comparison bytes add a three-byte header before them. Equality needs the same bucket, places and
 * long; hashing uses only places and the long.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.ParseException;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A fixed-point number: the value times 10^places, rounded, is held as a long (the internal long).
 */
public class DecimalType extends Component<DecimalType, Double> {

	/** One byte of places, then the internal long. The bucket id is not written. */
	public static final Serialiser<DecimalType> ser = new Serialiser<DecimalType>() {
		public DecimalType fromBytes(ByteBuffer buf) throws IOException {
			// Places is read back as a signed byte, so only places from -128 to 127 survive a
			// write and read.
			int places = buf.get();
			return new DecimalType(places, buf.getLong());
		}
		public int sizeInBytes(DecimalType s) {
			// One byte of places plus eight bytes for the long.
			return 9;
		}
		public ByteBuffer toBytes(DecimalType s) {
			ByteBuffer buf = ByteBuffer.allocate(9);
			buf.put((byte) s.decimalPlaces).putLong(s.longValue);
			// Flip so the caller reads all 9 bytes from position 0.
			buf.flip();
			return buf;
		}
		public void write(ByteBuffer buf, DecimalType s) throws IOException {
			buf.put((byte) s.decimalPlaces).putLong(s.longValue);
		}
	};

	private final int decimalPlaces;
	private final long longValue;

	public DecimalType(int decimalPlaces, Long internal) {
		this("", decimalPlaces, internal);
	}

	public DecimalType(int decimalPlaces, Double value) {
		// The double is scaled and rounded first. With 2 places, 3.14159 becomes 314. A null
		// double can't be unboxed into the long parameter.
		this("", decimalPlaces, toInternalLong(decimalPlaces, value));
	}

	public DecimalType(String bucketId, int decimalPlaces, long internal) {
		super(bucketId);
		this.decimalPlaces = decimalPlaces;
		this.longValue = internal;
		// The bucket id is left out of the hash, so objects that are equal still hash alike.
		theHashCode = 31 * (31 + decimalPlaces) + (int) (internal ^ (internal >>> 32));
	}

	private static double scale(int decimalPlaces) {
		return Math.pow(10, decimalPlaces);
	}

	/** Null gives null. Values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE. */
	public static Long toInternalLong(int decimalPlaces, Double value) {
		if (value == null)
			return null;
		// Math.round rounds half up. With 2 places, 0.125 gives 12.5, which becomes 13. Infinity
		// clamps to Long.MAX_VALUE.
		return Math.round(value * scale(decimalPlaces));
	}

	public static Double fromInternalLong(int decimalPlaces, Long internal) {
		if (internal == null)
			return null;
		// With 2 places, 314 gives 3.14.
		return internal / scale(decimalPlaces);
	}

	public Long getLongValue() {
		return longValue;
	}

	public int getPrecision() {
		return decimalPlaces;
	}

	@Override
	public Double value() {
		return fromInternalLong(decimalPlaces, longValue);
	}

	/** This value moved on by n steps of bucketSize, at this precision. */
	public DecimalType advanceInternal(DecimalType bucketSize, int n) {
		// bucketSize's long is added as it is, so it only means the intended step when it has the
		// same places. With 2 places, 150 advanced by 2 steps of 25 gives 200. The result has an
		// empty bucket id.
		return new DecimalType(decimalPlaces, longValue + n * bucketSize.longValue);
	}

	public static DecimalType parse(int decimalPlaces, Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof String)
			return parse(decimalPlaces, (String) obj);
		else if (obj instanceof DecimalType) {
			DecimalType d = (DecimalType) obj;
			// At the same precision the same instance comes back, with its bucket id. Otherwise
			// the value is rounded again through a double: 3.14 moved to 1 place gives 31.
			if (d.decimalPlaces == decimalPlaces)
				return d;
			return new DecimalType(decimalPlaces, d.value());
		} else if (obj instanceof Number)
			return new DecimalType(decimalPlaces, ((Number) obj).doubleValue());
		else
			return parse(decimalPlaces, obj.toString());
	}

	/**
	 * "MAX_VALUE" and "MIN_VALUE" give the extreme internal longs, which the dimension treats as
	 * open ends. NaN is rejected.
	 */
	public static DecimalType parse(int decimalPlaces, String stringValue) {
		String str = Utils.strip(stringValue);
		// A string that strips to null gives null.
		if (str == null)
			return null;
		if ("NaN".equalsIgnoreCase(str))
			throw new IllegalArgumentException("Cannot parse NaN");
		try {
			// Only when the string is not a number are MAX_VALUE and MIN_VALUE tried. These pass a
			// long, so the Long constructor takes it as the internal long without scaling.
			return new DecimalType(decimalPlaces, Double.parseDouble(str));
		} catch (NumberFormatException e) {
			if ("MAX_VALUE".equalsIgnoreCase(str))
				return new DecimalType(decimalPlaces, Long.MAX_VALUE);
			else if ("MIN_VALUE".equalsIgnoreCase(str))
				return new DecimalType(decimalPlaces, Long.MIN_VALUE);
			else
				throw new ParseException("Could not parse '" + str + "' as type " + DecimalType.class);
		}
	}

	/** Places at byte 3, then the ordered internal long. */
	@Override
	protected byte[] generateCompBytes() {
		// Thirteen bytes: header bytes 0 to 2, places at 3, and the long's 8 bytes from 4.
		byte[] wrappedBytes = new byte[13];
		ByteUtils.compHeader(wrappedBytes);
		wrappedBytes[3] = (byte) decimalPlaces;
		ByteUtils.orderedBytesOfLong(wrappedBytes, 4, longValue);
		return wrappedBytes;
	}

	@Override
	protected int doCompareTo(DecimalType other) {
		// At equal precision the longs compare exactly. Mixed precisions compare as doubles, so 15
		// at 1 place and 150 at 2 places compare as 0.
		if (decimalPlaces == other.decimalPlaces)
			return Long.compare(longValue, other.longValue);
		return value().compareTo(other.value());
	}

	@Override
	public String toString() {
		return Double.toString(value());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DecimalType other = (DecimalType) obj;
		return sameBucket(other) && decimalPlaces == other.decimalPlaces && longValue == other.longValue;
	}

	@Override
	public DecimalType copy() {
		// Unlike the public constructors, the copy keeps the bucket id.
		return new DecimalType(getBucketId(), decimalPlaces, longValue);
	}
}
