package com.brivavel.analytics.compute;

import com.brivavel.util.Accumulator;

/**
 * An aggregate stored with overwrite, once per value of a forced group column, so that storing
 * it is idempotent. Queries re-aggregate the stored values with the underlying accumulator.
 */
public interface ForcedIdempotent<X, S> {

    @SuppressWarnings("rawtypes")
    Aggregate underlying();

    Accumulator<S> accUnderlying();

    /** @return the index of the column to group on, or a negative number for the primary key */
    int forcedGroupIndex();
}
