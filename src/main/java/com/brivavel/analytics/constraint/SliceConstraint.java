package com.brivavel.analytics.constraint;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentSlice;

/**
 * A storage slice of one dimension, with the filter that goes with it. minCol and maxCol bound
 * the columns read, both inclusive as storage reads them. lower and upper bound the values
 * accepted, as the half-open interval [lower, upper). A dyadic slice [100, 200] at one bucket
 * therefore reads the column 200 too, and the filter drops it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SliceConstraint extends ComponentSlice {
    /** The filter bounds, read by MultiSliceConstraint. */
    final Component lower;
    Component upper;

    public SliceConstraint(Component row, Component minCol, Component maxCol, Component lower, Component upper) {
        super(row, minCol, maxCol);
        this.lower = lower;
        this.upper = upper;
    }

    /** The dimension is in the row only, or nowhere, so the slice has no columns. */
    public static SliceConstraint nullColForRow(Component row) {
        return new SliceConstraint(row, null, null, null, null);
    }

    /** Every column of the row, at the default bucket. */
    public static SliceConstraint infColsForRow(Component row) {
        return infCols(row, "");
    }

    /** Every column of the row at the given bucket. */
    public static SliceConstraint infCols(Component row, String bucketId) {
        Component min = Component.infComp(false, bucketId);
        Component max = Component.infComp(true, bucketId);
        return new SliceConstraint(row, min, max, min, max);
    }

    /**
     * Joins the next slice of the same row onto this one, when it starts where this one ends.
     *
     * @return true if this slice now reaches newMax
     */
    public boolean extendMax(Component newMax) {
        if (!maxCol.sameBucket(newMax) || newMax.compareNoBucket(maxCol) < 0)
            return false;
        maxCol = newMax;
        upper = newMax;
        return true;
    }

    @Override
    public String toString() {
        return "slice(row=" + row + ", cols=[" + minCol + ", " + maxCol + "], filter=[" + lower + ", " + upper + "))";
    }
}
