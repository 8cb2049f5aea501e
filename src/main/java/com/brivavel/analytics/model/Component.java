package com.brivavel.analytics.model;

import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.Serialiser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * One value of a key, tagged with the bucket it was rounded to. A null or empty bucket id is the
 * default bucket. getCompBytes gives the value framed as one Cassandra composite component.
 */
public abstract class Component<C extends Component<C, V>, V> implements Comparable<C> {

	/** Set by subclass constructors; hashCode returns it. */
	protected int theHashCode;

	/** The framed bytes, built on first use by generateCompBytes unless a constructor set them. */
	protected byte[] compBytes;

	private String bucketId;

	protected Component() {
		this(Dimension.DEFAULT_BUCKET);
	}

	protected Component(String bucketId) {
		this.bucketId = bucketId;
	}

	protected abstract byte[] generateCompBytes();

	protected abstract int doCompareTo(C o);

	public abstract V value();

	public abstract C copy();

	public byte[] getCompBytes() {
		if (compBytes == null)
			compBytes = generateCompBytes();
		return compBytes;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	/** Null and "" both stand for the default bucket, so they count as the same bucket. */
	public boolean sameBucket(C o) {
		return bucketOrDefault(bucketId).equals(bucketOrDefault(o.getBucketId()));
	}

	private static String bucketOrDefault(String bucketId) {
		return bucketId == null ? "" : bucketId;
	}

	@Override
	public int hashCode() {
		return theHashCode;
	}

	public boolean isPosInf() {
		return false;
	}

	public boolean isNegInf() {
		return false;
	}

	/** -1 for negative infinity, 1 for positive infinity, 0 for a plain value. */
	private int infRank() {
		return isNegInf() ? -1 : isPosInf() ? 1 : 0;
	}

	/**
	 * Orders by value, with negative infinity before and positive infinity after every value, then
	 * by bucket id.
	 */
	@Override
	public final int compareTo(C o) {
		int cmp = compareNoBucket(o);
		if (cmp != 0)
			return cmp;
		return bucketOrDefault(bucketId).compareTo(bucketOrDefault(o.getBucketId()));
	}

	/** Like compareTo, but the bucket ids are ignored. */
	public int compareNoBucket(C o) {
		int a = infRank();
		int b = ((Component<?, ?>) o).infRank();
		if (a != 0 || b != 0)
			return a < b ? -1 : a == b ? 0 : 1;
		return doCompareTo(o);
	}

	public boolean equalsByValue(C o) {
		return compareNoBucket(o) == 0;
	}

	public static <C extends Component<C, ?>> Comparator<C> compareNoBuckets() {
		return new Comparator<C>() {
			@Override
			public int compare(C c1, C c2) {
				return c1.compareNoBucket(c2);
			}

			public String toString() {
				return "compareNoBuckets";
			}
		};
	}

	/** The value text, followed by "@bucket" unless the bucket is the default one. */
	public String bucketify(String s) {
		if (bucketId == null || bucketId.length() == 0)
			return s;
		return s + "@" + bucketId;
	}

	/**
	 * An infinite bound at the given bucket: positive infinity if isUpper, else negative infinity.
	 */
	@SuppressWarnings("rawtypes")
	public static Component infComp(boolean isUpper, String bucketId) {
		return new Inf(isUpper, bucketId);
	}

	private static final class Inf extends Component<Inf, Object> {
		private final boolean isUpper;

		Inf(boolean isUpper, String bucketId) {
			super(bucketId);
			this.isUpper = isUpper;
			theHashCode = isUpper ? 1 : -1;
		}

		@Override
		public boolean isPosInf() {
			return isUpper;
		}

		@Override
		public boolean isNegInf() {
			return !isUpper;
		}

		@Override
		protected byte[] generateCompBytes() {
			return isUpper ? Key.INF_POS_BYTES() : Key.INF_NEG_BYTES();
		}

		@Override
		protected int doCompareTo(Inf o) {
			// compareNoBucket settles any comparison involving an infinity before this is reached.
			return 0;
		}

		@Override
		public Object value() {
			return null;
		}

		@Override
		public Inf copy() {
			return new Inf(isUpper, getBucketId());
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Inf))
				return false;
			Inf other = (Inf) obj;
			return isUpper == other.isUpper && sameBucket(other);
		}

		@Override
		public String toString() {
			return bucketify(isUpper ? "+inf" : "-inf");
		}
	}

	/**
	 * Writes a component as its framed bytes. Subclasses supply fromBytes, which reads the same
	 * framing back. The flag tells whether the bucket id is written too; the framing holds no
	 * bucket id, and the only caller passes false.
	 */
	public static abstract class ComponentSerialiser<T extends Component<T, ?>> implements Serialiser<T> {
		public ComponentSerialiser(boolean includeBucketId) {
		}

		@Override
		public int sizeInBytes(T x) {
			return x.getCompBytes().length;
		}

		@Override
		public ByteBuffer toBytes(T x) {
			return ByteBuffer.wrap(x.getCompBytes());
		}

		@Override
		public void write(ByteBuffer buf, T x) throws IOException {
			buf.put(x.getCompBytes());
		}
	}
}
