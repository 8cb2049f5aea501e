package com.brivavel.analytics.compute;

import com.brivavel.util.Accumulator;

import java.util.Comparator;

/**
 * Keeps the greater of two values by the comparator; the new value wins a tie.
 */
public class CompareOverwrite<C> implements Accumulator<C> {
    private final Comparator<C> cmp;

    public CompareOverwrite(Comparator<C> cmp) {
        this.cmp = cmp;
    }

    @Override
    public C accumulate(C oldValue, C newValue) {
        if (oldValue == null)
            return newValue;
        if (newValue == null)
            return oldValue;
        return cmp.compare(newValue, oldValue) >= 0 ? newValue : oldValue;
    }

    @Override
    public String toString() {
        return "compareOverwrite(" + cmp + ")";
    }
}
