/*
 * Pairs a value with a long timestamp. The serialiser writes the eight-byte timestamp and then the
 * wrapped serialiser's bytes, and reads them back in that order, so its size is 8 plus the value's
 * size. The two comparators look only at timestamps. cmpLatest ranks a later timestamp, or a null,
 * as greater. cmpEarliest ranks an earlier timestamp as greater and a null as smaller.
 */
package com.brivavel.analytics.compute;

import com.brivavel.util.Serialiser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;

public class TimestampedObject<S> {
	public S s;
	public long timestamp;
	
	public TimestampedObject(S s, long t) {
		this.s = s;
		this.timestamp = t;
	}
	
	@Override
	public String toString() {
		return "(" + s + ", t=" + timestamp + ")";
	}
	
	/**
	 * A null wrapped serialiser fails here, when the serialiser is built, rather than at the first
	 * read or write.
	 */
	public static <S> Serialiser<TimestampedObject<S>> ser(final Serialiser<S> ser) {
		if (ser == null) {
			throw new IllegalArgumentException("Cannot construct timestamped object serialiser with null object serialiser");
		}
		return new Serialiser.AbstractLookaheadSerialiser<TimestampedObject<S>>() {
			@Override
			public TimestampedObject<S> fromBytes(ByteBuffer buf) throws IOException {
				// Must mirror write: the timestamp comes first, then the value.
				long timestamp = buf.getLong();
				S s = ser.fromBytes(buf);
				return new TimestampedObject<S>(s, timestamp);
			}

			@Override
			public int sizeInBytes(TimestampedObject<S> x) {
				return 8 + ser.sizeInBytes(x.s);
			}

			@Override
			public void write(ByteBuffer buf, TimestampedObject<S> x)
				throws IOException {
				if (x == null) {
					throw new IllegalArgumentException("Cannot write null object");
				}
				buf.putLong(x.timestamp);
				ser.write(buf, x.s);
			}
		};
	}
	
	public static <C> Comparator<TimestampedObject<C>> cmpLatest(Class<C> c) {
		// the class argument is ignored
		return new Comparator<TimestampedObject<C>>() {
			@Override
			public int compare(TimestampedObject<C> o1, TimestampedObject<C> o2) {
				// A null sorts above any entry, and equal timestamps compare as 0 whatever the
				// wrapped values are.
				if (o1 == null) {
					if (o2 == null) {	
						return 0;
					}
					return 1;					
				}
				if (o2 == null) {
					return -1;
				}
				if (o1.timestamp > o2.timestamp) {
					return 1;
				} else if (o1.timestamp < o2.timestamp) {
					return -1;
				} else {
					return 0;
				}				
			}			
		};
	}

	public static <C> Comparator<TimestampedObject<C>> cmpEarliest(Class<C> c) {
		// the class argument is ignored
		return new Comparator<TimestampedObject<C>>() {
			@Override
			public int compare(TimestampedObject<C> o1, TimestampedObject<C> o2) {
				// Mirror of cmpLatest: a null sorts below any entry, and timestamp 5 compares
				// greater than timestamp 9.
				if (o1 == null) {
					if (o2 == null) {	
						return 0;
					}
					return -1;					
				}
				if (o2 == null) {
					return 1;
				}
				if (o1.timestamp > o2.timestamp) {
					return -1;
				} else if (o1.timestamp < o2.timestamp) {
					return 1;
				} else {
					return 0;
				}				
			}			
		};
	}


}
