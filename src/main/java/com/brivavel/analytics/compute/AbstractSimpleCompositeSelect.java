package com.brivavel.analytics.compute;

import java.util.Map;

/**
 * A composite select over a fixed list of base aggregates.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractSimpleCompositeSelect<X> extends AbstractCompositeSelect<X> {

    private final Aggregate[] base;

    public AbstractSimpleCompositeSelect(SelectFactory.SelectType type, Aggregate... base) {
        super(type);
        this.base = base;
    }

    @Override
    public Aggregate[] base() {
        return base;
    }

    /**
     * @return the value of base aggregate i, or null if the values do not include it
     */
    protected Object get(Map<String, Integer> globalIndex, Comparable[] values, int i) {
        Integer index = globalIndex.get(base[i].toAQLString());
        return index == null ? null : values[index];
    }
}
