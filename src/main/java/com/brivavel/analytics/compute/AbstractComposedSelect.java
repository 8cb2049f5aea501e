package com.brivavel.analytics.compute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A composite select computed from the values of other composite selects, its children.
 */
public abstract class AbstractComposedSelect<X> extends AbstractCompositeSelect<X> {

    protected final AbstractCompositeSelect<Comparable<?>>[] children;

    public AbstractComposedSelect(SelectFactory.SelectType type, AbstractCompositeSelect<Comparable<?>>[] children) {
        super(type);
        this.children = children;
    }

    /**
     * @return the base aggregates of all the children, each once, in order
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Aggregate[] base() {
        Map<String, Aggregate> base = new LinkedHashMap<String, Aggregate>();
        for (AbstractCompositeSelect<Comparable<?>> child : children) {
            for (Aggregate aggregate : child.base()) {
                if (!base.containsKey(aggregate.toAQLString()))
                    base.put(aggregate.toAQLString(), aggregate);
            }
        }
        return base.values().toArray(new Aggregate[base.size()]);
    }
}
