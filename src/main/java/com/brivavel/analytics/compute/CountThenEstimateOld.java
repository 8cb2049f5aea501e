/*
 * Wraps the stream library's count-then-estimate sketch, passing each item to it as text. The
 * accumulator merges two sketches through the library's merge into a new wrapper. The serialiser
 * writes a four-byte length, then the library's own bytes. Each serialiser method calls bytes(),
 * which serialises the sketch again on every call.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;
import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.CountThenEstimate;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The first form of the approximate count distinct sketch, kept so that counters stored in it can
 * still be read: the stream library's own count-then-estimate, which keeps the items' text until
 * there are more than 2^(logSize-3) of them, in that library's serialised form.
 */
public class CountThenEstimateOld {
    private final CountThenEstimate sketch;

    public CountThenEstimateOld(int logSize) {
        // The first argument is 2^(logSize-3), for example 128 for logSize 10, and the estimator
        // has 2^logSize registers, 1024 for the same logSize.
        this(new CountThenEstimate(1 << (logSize - 3), HyperLogLog.Builder.withLog2m(logSize)));
    }

    private CountThenEstimateOld(CountThenEstimate sketch) {
        this.sketch = sketch;
    }

    public boolean offer(Object item) {
        // Items are kept as their text, so equal strings from any source count as one.
        return sketch.offer(item.toString());
    }

    public long cardinality() {
        return sketch.cardinality();
    }

    private byte[] bytes() {
        try {
            return sketch.getBytes();
        } catch (IOException exn) {
            // Wrapped unchecked, so that the serialiser and toString can call this without
            // declaring IOException.
            throw new ServerException(exn);
        }
    }

    /** Merges into a new sketch, leaving both arguments unchanged. */
    public static final Accumulator<CountThenEstimateOld> acc = new Accumulator<CountThenEstimateOld>() {
        @Override
        public CountThenEstimateOld accumulate(CountThenEstimateOld a, CountThenEstimateOld b) {
            if (a == null)
                return b;
            if (b == null)
                return a;
            try {
                // A merge failure is rethrown as ServerException, since accumulate declares no
                // checked exceptions.
                return new CountThenEstimateOld(CountThenEstimate.mergeEstimators(a.sketch, b.sketch));
            } catch (CardinalityMergeException exn) {
                throw new ServerException(exn);
            }
        }

        @Override
        public String toString() {
            return "countThenEstimateOld";
        }
    };

    /** The length of the library's serialised form, then that form. */
    public static final Serialiser<CountThenEstimateOld> ser = new Serialiser<CountThenEstimateOld>() {
        @Override
        public CountThenEstimateOld fromBytes(ByteBuffer buf) throws IOException {
            // The length read here is the prefix that write puts down, so exactly one sketch is
            // consumed and buf is left just after it.
            byte[] bytes = new byte[buf.getInt()];
            buf.get(bytes);
            try {
                return new CountThenEstimateOld(new CountThenEstimate(bytes));
            } catch (ClassNotFoundException exn) {
                // The library's deserialiser can throw ClassNotFoundException; it is reported as
                // an IOException.
                throw new IOException(exn);
            }
        }

        @Override
        public int sizeInBytes(CountThenEstimateOld x) {
            // This serialises the sketch just to measure it, so sizeInBytes followed by write
            // serialises twice.
            return 4 + x.bytes().length;
        }

        @Override
        public ByteBuffer toBytes(CountThenEstimateOld x) {
            byte[] bytes = x.bytes();
            ByteBuffer buf = ByteBuffer.allocate(4 + bytes.length);
            // The flip makes the returned buffer readable from the length prefix onward.
            buf.putInt(bytes.length).put(bytes).flip();
            return buf;
        }

        @Override
        public void write(ByteBuffer buf, CountThenEstimateOld x) {
            byte[] bytes = x.bytes();
            // No flip here: buf advances by 4 + length, the same count that sizeInBytes reports.
            buf.putInt(bytes.length).put(bytes);
        }
    };

    @Override
    public String toString() {
        return "CountThenEstimateOld(" + cardinality() + ")";
    }
}
