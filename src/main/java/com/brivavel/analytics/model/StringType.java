/*
 * Wraps a string as a key component that also carries a byte encoding: a header from
 * ByteUtils.compHeader, the string's bytes from index 3, and one final byte. Instances come from
 * text, from such bytes, or from ser's fromBytes. They compare, hash and copy by the text value.
 */
package com.brivavel.analytics.model;

import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringType extends Component<StringType, String> {
	private static Logger logger = LoggerFactory.getLogger(StringType.class);
	private boolean isTrace = logger.isTraceEnabled();
	private final String value;

	public static final Serialiser<StringType> ser = new Component.ComponentSerialiser<StringType>(false) {
		@SuppressWarnings("synthetic-access")
		public StringType fromBytes(ByteBuffer buf) {
			// A short count n gives an array of n+3 bytes: compHeader fills the front, then n+1
			// buffer bytes fill index 2 onward.
			int length = buf.getShort();
			byte[] wrapped = new byte[length + 3];
			ByteUtils.compHeader(wrapped);
			buf.get(wrapped, 2, length + 1);
			return new StringType(null, wrapped);
		}
	};

	StringType(String bucketId, String pretty, byte[] compBytes) {
		super(bucketId);
		assert pretty!=null;
		assert compBytes!=null;
		this.value = pretty;
		this.compBytes = compBytes;
		theHashCode = makeHashCode();
	}

	public StringType(String bucketId, byte[] compBytes) {
		super(bucketId);
		assert compBytes!=null;
		// At least the 3 header bytes and the final byte are required; the text lies between them,
		// so 6 bytes hold 2 bytes of text.
		if (compBytes.length < 4) {
			throw new IllegalArgumentException("Illegal wrapped bytes '"
			    + ByteUtils.hex(compBytes) + "'");
		}
		this.value = new String(compBytes, 3, compBytes.length - 4);
		this.compBytes = compBytes;
		if (isTrace) {
			logger.trace("Made new StringType from '" + ByteUtils.hex(compBytes) + "' -> " + this);
		}
		theHashCode = makeHashCode();
	}

	public StringType(String bucketId, String text) {
		this(text);
		setBucketId(bucketId);
	}

	public StringType(String text) {
		assert text != null;
		this.value = text;
		theHashCode = makeHashCode();
	}

	public static byte[] compBytesOf(String str) {
		if (str==null)
			return Key.NULL_BYTES();
		// For "ab", data has 6 bytes with the text at indices 3 and 4; the loop leaves the final
		// byte untouched.
		byte[] raw = str.getBytes();
		byte[] data = new byte[raw.length + 4];
		ByteUtils.compHeader(data);
		for (int i = 0; i < raw.length; i++)
			data[i + 3] = raw[i];
		return data;
	}

	@Override
	public int doCompareTo(StringType o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		StringType other = (StringType) o;
		// Equality also needs matching buckets, whereas hashCode and doCompareTo look at the value
		// alone.
		if(!sameBucket(other)) return false;
		if (value == null) {
			return other.value == null;
		}
		return value.equals(other.value);
	}

	@Override
	public String toString() {
		return bucketify(value);
	}

	public final int makeHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public byte[] generateCompBytes() {
		return compBytesOf(value);
	}

	@Override
  public String value() {
    return value;
  }

	@Override
	public StringType copy() {
		return new StringType(getBucketId(), value);
	}
}
