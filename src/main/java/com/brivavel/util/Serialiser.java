package com.brivavel.util;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes values of type X as bytes.
 */
public interface Serialiser<X> {

	/**
	 * Reads a value from the buffer's position, and advances past exactly what it reads.
	 */
	X fromBytes(ByteBuffer buf) throws IOException;

	int sizeInBytes(X x);

	/**
	 * @return a new buffer holding x, ready to read.
	 */
	ByteBuffer toBytes(X x);

	void write(ByteBuffer buf, X x) throws IOException;

	/**
	 * Supplies toBytes from sizeInBytes and write.
	 */
	public static abstract class AbstractLookaheadSerialiser<X> implements Serialiser<X> {
		@Override
		public ByteBuffer toBytes(X x) {
			ByteBuffer buf = ByteBuffer.allocate(sizeInBytes(x));
			try {
				write(buf, x);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			buf.flip();
			return buf;
		}
	}

	/**
	 * Serialises an array whose element i is serialised by sers[i]. Each element is preceded by
	 * a byte telling whether it is present, so elements may be null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class CompositeSerialiser extends AbstractLookaheadSerialiser<Object[]> {
		private final Serialiser[] sers;

		public CompositeSerialiser(Serialiser... sers) {
			this.sers = sers;
		}

		@Override
		public Object[] fromBytes(ByteBuffer buf) throws IOException {
			Object[] x = new Object[sers.length];
			for (int i = 0; i < sers.length; i++) {
				if (buf.get() != 0)
					x[i] = sers[i].fromBytes(buf);
			}
			return x;
		}

		@Override
		public int sizeInBytes(Object[] x) {
			int size = sers.length;
			for (int i = 0; i < sers.length; i++) {
				if (x[i] != null)
					size += sers[i].sizeInBytes(x[i]);
			}
			return size;
		}

		@Override
		public void write(ByteBuffer buf, Object[] x) throws IOException {
			for (int i = 0; i < sers.length; i++) {
				buf.put((byte) (x[i] == null ? 0 : 1));
				if (x[i] != null)
					sers[i].write(buf, x[i]);
			}
		}
	}

	/** 8 bytes. */
	Serialiser<Long> serLong = new AbstractLookaheadSerialiser<Long>() {
		@Override
		public Long fromBytes(ByteBuffer buf) {
			return buf.getLong();
		}

		@Override
		public int sizeInBytes(Long x) {
			return 8;
		}

		@Override
		public void write(ByteBuffer buf, Long x) {
			buf.putLong(x);
		}
	};

	/** 8 bytes. */
	Serialiser<Double> serDouble = new AbstractLookaheadSerialiser<Double>() {
		@Override
		public Double fromBytes(ByteBuffer buf) {
			return buf.getDouble();
		}

		@Override
		public int sizeInBytes(Double x) {
			return 8;
		}

		@Override
		public void write(ByteBuffer buf, Double x) {
			buf.putDouble(x);
		}
	};

	/** A 4-byte length, then the UTF-8 bytes. */
	Serialiser<String> serString = new AbstractLookaheadSerialiser<String>() {
		@Override
		public String fromBytes(ByteBuffer buf) {
			byte[] b = new byte[buf.getInt()];
			buf.get(b);
			return new String(b, Charsets.UTF_8);
		}

		@Override
		public int sizeInBytes(String x) {
			return 4 + x.getBytes(Charsets.UTF_8).length;
		}

		@Override
		public void write(ByteBuffer buf, String x) {
			byte[] b = x.getBytes(Charsets.UTF_8);
			buf.putInt(b.length);
			buf.put(b);
		}
	};

}
