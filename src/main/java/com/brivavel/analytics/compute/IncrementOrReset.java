package com.brivavel.analytics.compute;

import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;

import java.nio.ByteBuffer;

/**
 * A count that events increment and a reset event sets back to zero, with the highest count
 * reached (the high-water mark). Merging depends on order: a reset in the later value discards
 * the earlier count, but not the earlier high-water mark.
 */
public class IncrementOrReset {
    private final long current;
    public final Long highWater;
    /** True if a reset happened in the span this value covers. */
    private final boolean reset;

    /** An increment by inc. */
    public IncrementOrReset(long inc) {
        this(inc, inc, false);
    }

    /** A reset to the given count, with the given high-water mark. */
    public IncrementOrReset(long current, long highWater) {
        this(current, highWater, true);
    }

    private IncrementOrReset(long current, long highWater, boolean reset) {
        this.current = current;
        this.highWater = highWater;
        this.reset = reset;
    }

    public static final IncrementOrReset ZERO = new IncrementOrReset(0L);

    public static final Accumulator<IncrementOrReset> acc = new Accumulator<IncrementOrReset>() {
        @Override
        public IncrementOrReset accumulate(IncrementOrReset a, IncrementOrReset b) {
            if (a == null)
                return b;
            if (b == null)
                return a;
            if (b.reset)
                return new IncrementOrReset(b.current, Math.max(a.highWater, b.highWater), true);
            long current = a.current + b.current;
            return new IncrementOrReset(current, Math.max(a.highWater, current), a.reset);
        }

        @Override
        public String toString() {
            return "incrementOrReset";
        }
    };

    /** Two longs and a flag byte. */
    public static final Serialiser<IncrementOrReset> ser = new Serialiser.AbstractLookaheadSerialiser<IncrementOrReset>() {
        @Override
        public IncrementOrReset fromBytes(ByteBuffer buf) {
            long current = buf.getLong();
            long highWater = buf.getLong();
            return new IncrementOrReset(current, highWater, buf.get() != 0);
        }

        @Override
        public int sizeInBytes(IncrementOrReset x) {
            return 17;
        }

        @Override
        public void write(ByteBuffer buf, IncrementOrReset x) {
            buf.putLong(x.current);
            buf.putLong(x.highWater);
            buf.put((byte) (x.reset ? 1 : 0));
        }
    };

    @Override
    public String toString() {
        return "(" + current + ", max=" + highWater + (reset ? ", reset" : "") + ")";
    }
}
