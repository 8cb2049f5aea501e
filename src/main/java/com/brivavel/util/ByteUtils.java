package com.brivavel.util;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

/**
 * Byte encodings of key components. A wrapped component is [len_hi, len_lo, type, payload..., 0],
 * where len = length - 3 counts the type byte and the payload. Numbers are encoded so that
 * unsigned byte order equals numeric order.
 */
public class ByteUtils {

	/**
	 * The type byte of a wrapped component. In unsigned byte order INF_NEG and NULL come first,
	 * then values, then INF_POS.
	 */
	public enum ComponentType {
		INF_NEG(0), NULL(0), VALUE(1), INF_POS(0xFF);

		public final byte byteValue;

		ComponentType(int byteValue) {
			this.byteValue = (byte) byteValue;
		}
	}

	/**
	 * Writes the header of a wrapped value component: its length, then the VALUE type byte.
	 */
	public static void compHeader(byte[] b) {
		int len = b.length - 3;
		b[0] = (byte) (len >> 8);
		b[1] = (byte) len;
		b[2] = ComponentType.VALUE.byteValue;
	}

	/**
	 * Writes 8 bytes at off, ordered like the signed value.
	 */
	public static void orderedBytesOfLong(byte[] b, int off, long v) {
		long bits = v ^ Long.MIN_VALUE;
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) bits;
			bits >>>= 8;
		}
	}

	public static long longOfOrderedBytes(byte[] b, int off) {
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (b[off + i] & 0xFF);
		return bits ^ Long.MIN_VALUE;
	}

	/**
	 * Writes 8 bytes at off, ordered like the value: positives get the top bit set, negatives
	 * have all bits flipped.
	 */
	public static void orderedBytesOfDouble(byte[] b, int off, double v) {
		long bits = Double.doubleToLongBits(v);
		bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
		orderedBytesOfLong(b, off, bits ^ Long.MIN_VALUE);
	}

	public static double doubleOfOrderedBytes(byte[] b, int off) {
		long bits = longOfOrderedBytes(b, off) ^ Long.MIN_VALUE;
		bits = bits < 0 ? bits ^ Long.MIN_VALUE : ~bits;
		return Double.longBitsToDouble(bits);
	}

	public static String hex(byte[] b) {
		return b == null ? "null" : Hex.encodeHexString(b);
	}

	/**
	 * The bytes from position to limit; the buffer's position does not move.
	 */
	public static String hex(ByteBuffer buf) {
		if (buf == null)
			return "null";
		ByteBuffer dup = buf.duplicate();
		byte[] b = new byte[dup.remaining()];
		dup.get(b);
		return hex(b);
	}

	public static String hex(byte[][] bs) {
		if (bs == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < bs.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(hex(bs[i]));
		}
		return sb.append("]").toString();
	}

	/**
	 * The hex of the first 16 bytes from the position, with "..." when there are more; the
	 * buffer's position does not move.
	 */
	public static String hexPrefix(ByteBuffer buf) {
		if (buf == null || buf.remaining() <= 16)
			return hex(buf);
		ByteBuffer dup = buf.duplicate();
		dup.limit(dup.position() + 16);
		return hex(dup) + "...";
	}

	/**
	 * A short [0-9a-z] form of a non-negative int, used in column family names.
	 */
	public static String minimalEncoding(int i) {
		return Integer.toString(i, 36);
	}

}
