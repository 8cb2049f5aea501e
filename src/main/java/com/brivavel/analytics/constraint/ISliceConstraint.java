package com.brivavel.analytics.constraint;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentSlice;

/**
 * A constraint on one dimension together with the storage slices that cover it. Storage reads
 * the slices, and the constraint then removes what the slices return beyond it.
 */
public interface ISliceConstraint<V, C extends Component<C, V>> extends Constraint<C> {

    /**
     * Every element must be a {@link SliceConstraint}, because Jbird collects them in a
     * SliceConstraint array.
     */
    Iterable<? extends ComponentSlice> getSlices();
}
