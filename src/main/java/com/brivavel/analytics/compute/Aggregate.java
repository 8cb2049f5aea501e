package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;

/**
 * An aggregate stored by a table: how a counter is made from each event, merged, stored and
 * turned into a value.
 *
 * @param <X> the type of the value
 * @param <S> the type of the stored counter
 */
public interface Aggregate<X, S> extends AQLPrintable {

    /** @return the type, or null for a compound of several aggregates */
    AggregateFactory.AggregateType type();

    /** @return the suffix naming the storage of this aggregate */
    String cfSuffix();

    Accumulator<S> getAccumulator();

    Serialiser<S> getSerialiser();

    /** @return true if adding the same event twice leaves the counters unchanged */
    boolean isIdempotent();

    /**
     * @return the template, changed as this aggregate needs, e.g. forced to group on a column
     */
    @SuppressWarnings("rawtypes")
    AbstractTemplate validate(AbstractTemplate template);

    S counterOfKey(Key event);

    X evalCounter(S counter);

    S zero();

    Class<?> rawValueType();
}
