/*
 * Models an event id made of a time and a unique string, written as 16 zero-padded hex digits of
 * the time followed by the unique part. fromString splits such a string back apart, and compareTo
 * orders ids by time, then by unique string.
 */
package com.brivavel.analytics.es;

import com.brivavel.util.ComparatorUtils;

import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

/**
 * Event id which is just time and a unique string.
 */
class SId implements Comparable<SId> {

    private long time;
    private String unique;

    /** Time is a fixed-width hex prefix of the id string */
    private static final int TIME_LEN = 16;

    public SId(long time, String str) {
        this.time = time;
        this.unique = str;
    }

    public long getTime() { return time; }

    public String getUnique() { return unique; }

    public static SId fromString(String str) {
        if (str==null) return null;
        // The string must be longer than the 16-character prefix, so any parsed id has a non-empty
        // unique part.
        if (str.length() <= TIME_LEN) {
            throw new IllegalArgumentException("Illegal id string, must have at least " + TIME_LEN + " bytes hex: '" + str + "'");
        }
        long time = fromHex(str.substring(0, TIME_LEN));
        String unique = str.substring(TIME_LEN);
        return new SId(time, unique);
    }

    /**
     * For time 255 and unique "ab" this gives "00000000000000ffab"; negative times print as their
     * 16-digit two's-complement hex, which fromHex reads back.
     */
    public String toString() { return String.format("%0" + TIME_LEN + "x%s", getTime(), getUnique()); }

    public static Long fromHex(String hex) {
        if (hex==null) return null;
        if (hex.length() != TIME_LEN) {
            throw new IllegalArgumentException("Expecting 16 characters of hex, but found " + hex.length() + ": '" + hex + "'");
        }
        // Sixteen hex characters make 8 bytes, read as one big-endian long; a non-hex character
        // makes parseHexBinary throw IllegalArgumentException.
        byte[] bytes = DatatypeConverter.parseHexBinary(hex);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        return buf.getLong();
    }

    /** Return the minimum possible id for the given time. */
    public static SId minId(Long time) {
        if (time==null) return null;
        // The empty unique part sorts before every non-empty one at the same time, so this id is a
        // lower bound for that time.
        return new SId(time, "");
    }

    @Override
    public int compareTo(SId other) {
        // Any id sorts after null.
        if (other==null) return 1;
        int comp = ComparatorUtils.longCompare(getTime(), other.getTime());
        if (comp == 0) {
            String str = getUnique();
            // A null unique part counts as smaller than the other id's unique part.
            if (str==null) {
                comp=-1;
            } else {
                comp = str.compareTo(other.getUnique());
            }
        }
        return comp;
    }
}
