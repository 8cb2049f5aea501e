package com.brivavel.analytics.compute;

import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;

import java.nio.ByteBuffer;

/**
 * A count that events increment and a reset event sets back to zero, with the highest count
 * reached (the high-water mark). A value stands for a run of events in arrival order, so merging
 * depends on order: a reset in the later run ends the count of the earlier one.
 */
public class IncrementOrReset {
    /** The count since the last reset, or since the start of the run if there was none. */
    private final long current;
    /** The highest count reached in the run, each count taken from the start of the run or a reset. */
    public final Long highWater;
    /** The count before the first reset, which continues the count of an earlier run. */
    private final long beforeReset;
    private final boolean reset;

    /** An increment by inc. */
    public IncrementOrReset(long inc) {
        this(inc, inc, inc, false);
    }

    /** A reset to the given count, with the given high-water mark. */
    public IncrementOrReset(long current, long highWater) {
        this(current, highWater, 0L, true);
    }

    private IncrementOrReset(long current, long highWater, long beforeReset, boolean reset) {
        this.current = current;
        this.highWater = highWater;
        this.beforeReset = beforeReset;
        this.reset = reset;
    }

    public static final IncrementOrReset ZERO = new IncrementOrReset(0L);

    /** a is the earlier run and b the later one. */
    public static final Accumulator<IncrementOrReset> acc = new Accumulator<IncrementOrReset>() {
        @Override
        public IncrementOrReset accumulate(IncrementOrReset a, IncrementOrReset b) {
            if (a == null)
                return b;
            if (b == null)
                return a;
            // b's first count goes on from where a's count stands
            long highWater = Math.max(Math.max(a.highWater, b.highWater), a.current + b.beforeReset);
            return new IncrementOrReset(b.reset ? b.current : a.current + b.current, highWater,
                    a.reset ? a.beforeReset : a.current + b.beforeReset, a.reset || b.reset);
        }

        @Override
        public String toString() {
            return "incrementOrReset";
        }
    };

    /** Three longs and a flag byte. */
    public static final Serialiser<IncrementOrReset> ser = new Serialiser.AbstractLookaheadSerialiser<IncrementOrReset>() {
        @Override
        public IncrementOrReset fromBytes(ByteBuffer buf) {
            return new IncrementOrReset(buf.getLong(), buf.getLong(), buf.getLong(), buf.get() != 0);
        }

        @Override
        public int sizeInBytes(IncrementOrReset x) {
            return 25;
        }

        @Override
        public void write(ByteBuffer buf, IncrementOrReset x) {
            buf.putLong(x.current);
            buf.putLong(x.highWater);
            buf.putLong(x.beforeReset);
            buf.put((byte) (x.reset ? 1 : 0));
        }
    };

    @Override
    public String toString() {
        return "(" + current + ", max=" + highWater + (reset ? ", reset" : "") + ")";
    }
}
