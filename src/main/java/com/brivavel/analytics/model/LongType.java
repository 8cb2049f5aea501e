/*
 * Wraps a Long as a key component with a bucket id, and provides a factory, an 8-byte serialiser,
 * an ordered byte encoding and lenient parsing. The hash is computed once at construction from the
 * value alone. Equality needs the same class, the same bucket and the same value, while ordering
 * compares the values with Long.compareTo.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.ParseException;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LongType extends Component<LongType, Long> {

	public static final ComponentFactory<Long, LongType> COMP_FACTORY = new ComponentFactory<Long, LongType>() {
		@Override
		public LongType make(String bucketId, Long value) {
			return new LongType(bucketId, value);
		}
	};

	/**
	 * Only the value is written; fromBytes builds an instance with the empty bucket id, and
	 * sizeInBytes reports 8 whatever the instance.
	 */
	public static final Serialiser<LongType> ser = new Serialiser<LongType>() {
		private Serialiser<Long> serLong = Serialiser.serLong;
		public LongType fromBytes(ByteBuffer buf) throws IOException {
			return new LongType(serLong.fromBytes(buf));
		}
		public int sizeInBytes(LongType s) {
			return 8;
		}
		public ByteBuffer toBytes(LongType s) {
			return serLong.toBytes(s.value);
		}
		public void write(ByteBuffer buf, LongType s) throws IOException {
			serLong.write(buf, s.value);
		}
	};
	
	private final Long value;

	public LongType(Long value) {
		this("", value);
	}

	public LongType(String bucketId, Long value) {
		super(bucketId);
		this.value = value;
		// The hash is cached here, so value must be non-null or makeHashCode throws
		// NullPointerException.
		theHashCode = makeHashCode();
	}

	private int makeHashCode() {
		final int prime = 31;
		// The bucket id is left out of the hash, so instances equal under equals still hash alike.
		return prime + (value.hashCode());
	}

	@Override
	protected byte[] generateCompBytes() {
		// compHeader fills the header bytes ahead of offset 3, and the long's order-preserving
		// bytes start at offset 3.
		byte[] wrappedBytes = new byte[12];
		ByteUtils.compHeader(wrappedBytes);
		ByteUtils.orderedBytesOfLong(wrappedBytes, 3, value);
		return wrappedBytes;
	}

	/**
	 * Dispatches on runtime type: null gives null, a String goes to the string parser, a Long is
	 * wrapped, a LongType is returned as is, and anything else is parsed from toString, e.g.
	 * Integer 7 becomes "7", which becomes 7.
	 */
	public static LongType parse(Object obj) {
		if (obj == null)
			return null;
		else if (obj instanceof String) {
			return parse((String) obj);
		} else if (obj instanceof Long) {
			return new LongType((Long) obj);
		} else if (obj instanceof LongType) {
			return (LongType) obj;
		} else
			return parse(obj.toString());
	}

	/**
	 * Tries an integer literal, then a decimal cast to long, truncating toward zero ("3.9" gives
	 * 3, "-3.9" gives -3, "1e3" gives 1000), then the words MAX_VALUE and MIN_VALUE in any case.
	 * Otherwise it throws ParseException. It returns null when Utils.strip yields null.
	 */
	static LongType parse(String stringValue) {
		String str = Utils.strip(stringValue);
		if (str == null) {
			return null;
		} else {
			try {
				return new LongType(Long.parseLong(str));
			} catch (NumberFormatException exn) {
				// NaN is rejected by hand because casting a NaN double to long would silently give
				// 0.
				if ("NaN".equalsIgnoreCase(str))
					throw new IllegalArgumentException("Cannot parse NaN");
				try {
					double value = Double.parseDouble(str);
					return new LongType((long) value);
				} catch (NumberFormatException e) {
					if ("MAX_VALUE".equalsIgnoreCase(str)) {
						return new LongType(Long.MAX_VALUE);
					} else if ("MIN_VALUE".equalsIgnoreCase(str)) {
						return new LongType(Long.MIN_VALUE);
					} else
						throw new ParseException(
								"Could not parse '" + str + "' as type "
										+ LongType.class);
				}
			}
		}
	}

	@Override
	protected int doCompareTo(LongType other) {
		return value.compareTo(other.value);
	}

	public Long value() {
		return value;
	}

	public String toString() {
		return Long.toString(value);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LongType other = (LongType) obj;
		// The bucket id is checked before the value, so equal numbers in different buckets are
		// unequal.
		if (!sameBucket(other))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public LongType copy() {
		return new LongType(getBucketId(), value);
	}
	
	/**
	 * Same value under a new bucket id; the receiver is unchanged.
	 */
	public LongType spawn(String bucketId) {
		return new LongType(bucketId, value);
	}
}
