package com.brivavel.analytics.es;

import com.brivavel.analytics.ParseException;

import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

public class SimpleId implements Comparable<SimpleId> {

    /** The least possible value for an id. */
    public static final SimpleId MIN_VALUE = new SimpleId(Long.MIN_VALUE, Long.MIN_VALUE);

    /** The greatest possible value for an id. */
    public static final SimpleId MAX_VALUE = new SimpleId(Long.MAX_VALUE, Long.MAX_VALUE);

    public final long timestamp;
    public final long unique;


    public SimpleId(long timestamp, long unique) {
        this.timestamp = timestamp;
        this.unique = unique;
    }

    /**
     * Create an id string of 32 hex characters from the timestamp
     * and the unique part.
     *
     * @param timestamp  time part of the id
     * @param unique     unique part of the id
     * @return           hex id string
     */
    public static String makeStringId(long timestamp, long unique) {
        // For example, (1, 2) gives "0000000000000001" followed by "0000000000000002". Negative
        // values print as 16 two's-complement digits. Text order matches compareTo only when both
        // fields are non-negative.
        return String.format("%016x%016x", timestamp, unique);
    }

    public static SimpleId parse(String hexString) {
        if (hexString==null) return null;
        // The "0x" prefix is stripped before the length check, so 34 characters with the prefix
        // are accepted.
        if (hexString.startsWith("0x")) hexString = hexString.substring(2);
        // 32 hex characters are 16 bytes, which is exactly two longs.
        if (hexString.length() != 32) throw new ParseException("Could not parse '" + hexString + "' as a suitable id -- was expecting 16 bytes of hex");
        try {
            return fromHex(hexString);
        } catch(IllegalArgumentException e){
            throw new ParseException("Could not parse '" + hexString + "' as a suitable id -- was expecting 16 bytes of hex");
        }
    }

    @Override
    public int compareTo(SimpleId other) {
        // A null argument compares as greater than this id, the opposite of SId.
        if (other==null) return -1;
        // Ids are ordered by signed timestamp first, then by signed unique part.
        if (other.timestamp < timestamp) return 1;
        if (other.timestamp > timestamp) return -1;
        if (other.unique < unique) return 1;
        if (other.unique > unique) return -1;
        return 0;
    }

    public static SimpleId fromHex(String hex) {
        byte[] b = DatatypeConverter.parseHexBinary(hex);
        ByteBuffer bb = ByteBuffer.wrap(b);
        // The bytes are read big-endian. The first 16 hex characters are the timestamp and the
        // last 16 are the unique part.
        long time = bb.getLong();
        long unique = bb.getLong();
        return new SimpleId(time, unique);
    }

    public String toHex() { return makeStringId(timestamp, unique); }

    public String toString() { return toHex(); }
}
