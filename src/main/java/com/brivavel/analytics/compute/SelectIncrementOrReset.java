/*
 * Turns each event into a counter step based on one dimension of its key. When that dimension's
 * text equals the configured reset value, ignoring case, the event gives a reset counter; any
 * other value gives an increment of one. The reported value is the counter's highWater field, and
 * the accumulator, serialiser and zero all come from IncrementOrReset's shared statics.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

public class SelectIncrementOrReset extends
        AggregateFactory.AbstractAggregateImpl<Long, IncrementOrReset> {

    DataDef types;
    int checkIndex;
    String resetValue;
    String[] args;

    boolean highWater;

    /**
     * s must hold at least two entries: the dimension name, looked up once in types, and the reset
     * value.
     */
    public SelectIncrementOrReset(DataDef types, String[] s) {
        super(AggregateFactory.AggregateType.USERDEFINED, IncrementOrReset.acc);
        this.args = s;
        this.types = types;
        this.checkIndex = types.indexOf(s[0]);
        this.resetValue = s[1];
    }

    @Override
    public String cfSuffix() {
        return "ior";
    }

    @Override
    public String toAQLString() {
        // Rebuilds the call form from the class name, the dimension name at checkIndex and the
        // reset value, each in single quotes.
        return SelectFactory.SelectType.USERDEFINED.toAQLString() + "('"
                + SelectIncrementOrReset.class.getName() + "'" + ", '"
                + types.dimNames[checkIndex] + "', '" + this.resetValue + "')";
    }

    @Override
    public String toString() {
        return toAQLString();
    }

    @Override
    public IncrementOrReset counterOfKey(Key event) {
        String value = Utils.toString(event.value(checkIndex));
        // The comparison ignores case, so a dimension value of "RESET" against a reset value of
        // "reset" still resets.
        if (value.equalsIgnoreCase(resetValue)) {
            return new IncrementOrReset(0L, 0L);
        } else {
            return new IncrementOrReset(1L);
        }
    }

    @Override
    public Long evalCounter(IncrementOrReset counter) {
        return counter.highWater;
    }

    @Override
    public Serialiser<IncrementOrReset> getSerialiser() {
        return IncrementOrReset.ser;
    }

    @Override
    public Class<?> rawValueType() {
        return Long.class;
    }

    @Override
    public IncrementOrReset zero() {
        return IncrementOrReset.ZERO;
    }

}
