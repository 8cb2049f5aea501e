package com.brivavel.analytics.compute;

import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;
import com.clearspring.analytics.hash.MurmurHash;
import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.RegisterSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts distinct items exactly, by their hashes, until there are more than 2^(logSize-3) of
 * them; then it switches to a HyperLogLog estimate with 2^logSize registers. Items are hashed by
 * their text, so sketches serialised by different processes merge.
 */
public class CountThenEstimate {
    private final int logSize;
    /** The exact set of hashes, until the sketch tips. */
    private Set<Long> hashes = new HashSet<Long>();
    /** The estimator, once the sketch has tipped. */
    private HyperLogLog estimator;

    public CountThenEstimate(int logSize) {
        this.logSize = logSize;
    }

    public boolean offer(Object item) {
        return offerHashed(MurmurHash.hash64(item.toString()));
    }

    private boolean offerHashed(long hash) {
        if (estimator != null)
            return estimator.offerHashed(hash);
        boolean changed = hashes.add(hash);
        if (hashes.size() > 1 << (logSize - 3))
            tip();
        return changed;
    }

    private void tip() {
        estimator = new HyperLogLog(logSize);
        for (long hash : hashes)
            estimator.offerHashed(hash);
        hashes = null;
    }

    public long cardinality() {
        return estimator != null ? estimator.cardinality() : hashes.size();
    }

    private void absorb(CountThenEstimate other) {
        if (other.estimator == null) {
            for (long hash : other.hashes)
                offerHashed(hash);
            return;
        }
        if (estimator == null)
            tip();
        try {
            estimator.addAll(other.estimator);
        } catch (CardinalityMergeException exn) {
            throw new ServerException(exn);
        }
    }

    /** Merges into a new sketch, leaving both arguments unchanged. */
    public static final Accumulator<CountThenEstimate> acc = new Accumulator<CountThenEstimate>() {
        @Override
        public CountThenEstimate accumulate(CountThenEstimate a, CountThenEstimate b) {
            if (a == null)
                return b;
            if (b == null)
                return a;
            CountThenEstimate merged = new CountThenEstimate(a.logSize);
            merged.absorb(a);
            merged.absorb(b);
            return merged;
        }

        @Override
        public String toString() {
            return "countThenEstimate";
        }
    };

    /**
     * The log size and a tipped flag, then either the number of hashes and the hashes, or the
     * registers of the estimator.
     */
    public static final Serialiser<CountThenEstimate> ser = new Serialiser.AbstractLookaheadSerialiser<CountThenEstimate>() {
        @Override
        public CountThenEstimate fromBytes(ByteBuffer buf) {
            CountThenEstimate x = new CountThenEstimate(buf.get());
            if (buf.get() == 0) {
                int n = buf.getInt();
                for (int i = 0; i < n; i++)
                    x.hashes.add(buf.getLong());
            } else {
                int count = 1 << x.logSize;
                int[] bits = new int[RegisterSet.getSizeForCount(count)];
                for (int i = 0; i < bits.length; i++)
                    bits[i] = buf.getInt();
                x.estimator = new HyperLogLog(x.logSize, new RegisterSet(count, bits));
                x.hashes = null;
            }
            return x;
        }

        @Override
        public int sizeInBytes(CountThenEstimate x) {
            if (x.estimator == null)
                return 2 + 4 + 8 * x.hashes.size();
            return 2 + 4 * RegisterSet.getSizeForCount(1 << x.logSize);
        }

        @Override
        public void write(ByteBuffer buf, CountThenEstimate x) throws IOException {
            buf.put((byte) x.logSize);
            if (x.estimator == null) {
                buf.put((byte) 0);
                buf.putInt(x.hashes.size());
                for (long hash : x.hashes)
                    buf.putLong(hash);
            } else {
                buf.put((byte) 1);
                // getBytes writes the log size and the byte count ahead of the registers
                byte[] bytes = x.estimator.getBytes();
                buf.put(bytes, 8, bytes.length - 8);
            }
        }
    };

    @Override
    public String toString() {
        return "CountThenEstimate(" + cardinality() + (estimator != null ? ", estimated" : "") + ")";
    }
}
