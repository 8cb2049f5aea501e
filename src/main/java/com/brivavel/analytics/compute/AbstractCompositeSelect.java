package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.AbstractTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * A select as the user writes it, computed from the values of one or more base aggregates.
 *
 * @param <X> the type of the value
 */
public abstract class AbstractCompositeSelect<X> implements AQLPrintable {

    protected final SelectFactory.SelectType type;

    protected AbstractCompositeSelect(SelectFactory.SelectType type) {
        this.type = type;
    }

    /** @return the base aggregates this select is computed from */
    @SuppressWarnings("rawtypes")
    public abstract Aggregate[] base();

    /**
     * @param globalIndex the position in baseValues of each base aggregate, by its AQL
     * @param baseValues the values of the base aggregates of one row
     */
    @SuppressWarnings("rawtypes")
    public abstract X evalComposite(Map<String, Integer> globalIndex, Comparable[] baseValues);

    public abstract Class<?> rawValueType();

    /**
     * @return the value when there is no data: this select evaluated on the zero counters of its
     *         base aggregates
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public X zeroValue() {
        Aggregate[] base = base();
        String[] names = new String[base.length];
        Comparable[] zeros = new Comparable[base.length];
        for (int i = 0; i < base.length; i++) {
            names[i] = base[i].toAQLString();
            Object zero = base[i].zero();
            zeros[i] = zero == null ? null : (Comparable) base[i].evalCounter(zero);
        }
        return evalComposite(makeIndex(names), zeros);
    }

    /**
     * @return for each base aggregate, its position in baseNames, or -1
     */
    public int[] getGlobalIndex(String[] baseNames) {
        Map<String, Integer> index = makeIndex(baseNames);
        @SuppressWarnings("rawtypes")
        Aggregate[] base = base();
        int[] positions = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            Integer position = index.get(base[i].toAQLString());
            positions[i] = position == null ? -1 : position;
        }
        return positions;
    }

    /**
     * Checks that the base aggregates can be stored with the template; throws if not.
     */
    @SuppressWarnings("rawtypes")
    public void validate(AbstractTemplate qt) {
        for (Aggregate aggregate : base())
            aggregate.validate(qt);
    }

    /** @return the position of each name */
    public static Map<String, Integer> makeIndex(String[] names) {
        Map<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < names.length; i++)
            index.put(names[i], i);
        return index;
    }

    @Override
    public String toString() {
        return toAQLString();
    }
}
