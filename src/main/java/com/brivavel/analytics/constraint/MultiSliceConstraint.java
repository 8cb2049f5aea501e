package com.brivavel.analytics.constraint;

import com.brivavel.analytics.model.Component;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A constraint on a range dimension made of several slices, for example the dyadic slices of a
 * range at several buckets. A value read back from storage passes if a slice at its own column
 * bucket holds it in [lower, upper); this drops the extra top column that the inclusive storage
 * slices return.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultiSliceConstraint<V, C extends Component<C, V>> implements ISliceConstraint<V, C> {
    private final Iterable<SliceConstraint> slices;
    /** Raw events carry no column bucket, so every slice applies to them. */
    private boolean ignoreBuckets = false;
    /**
     * Per column bucket, the slices' intervals merged and keyed by lower bound. Built on first use,
     * since the slices may be computed anew on each walk.
     */
    private volatile Map<String, TreeMap<Component, Component>> intervals;

    /**
     * @param slices walked afresh by each call to iterator()
     */
    public MultiSliceConstraint(Iterable<SliceConstraint> slices) {
        this.slices = slices;
    }

    /**
     * One slice [minCol, maxCol] for each row, all with the filter [lower, upper).
     */
    public MultiSliceConstraint(final C minCol, final C maxCol, final Iterable<C> rows, final C lower, final C upper) {
        this(new Iterable<SliceConstraint>() {
            @Override
            public Iterator<SliceConstraint> iterator() {
                return Iterators.transform(rows.iterator(), new Function<C, SliceConstraint>() {
                    @Override
                    public SliceConstraint apply(C row) {
                        return new SliceConstraint(row, minCol, maxCol, lower, upper);
                    }
                });
            }
        });
    }

    @Override
    public Iterable<SliceConstraint> getSlices() {
        return slices;
    }

    public void setIgnoreBuckets() {
        ignoreBuckets = true;
        intervals = null;
    }

    @Override
    public boolean apply(C value) {
        if (value == null)
            return false;
        TreeMap<Component, Component> byLower = intervals().get(bucketKey(value));
        if (byLower == null)
            return false;
        Map.Entry<Component, Component> interval = byLower.floorEntry(value);
        return interval != null && interval.getValue().compareNoBucket(value) > 0;
    }

    private String bucketKey(Component c) {
        String bucketId = ignoreBuckets ? null : c.getBucketId();
        return bucketId == null ? "" : bucketId;
    }

    private Map<String, TreeMap<Component, Component>> intervals() {
        Map<String, TreeMap<Component, Component>> result = intervals;
        if (result != null)
            return result;
        // lower -> the greatest upper bound starting there, per bucket
        Map<String, TreeMap<Component, Component>> sorted = new HashMap<String, TreeMap<Component, Component>>();
        for (SliceConstraint slice : slices) {
            String key = bucketKey(slice.lower);
            TreeMap<Component, Component> byLower = sorted.get(key);
            if (byLower == null) {
                byLower = new TreeMap<Component, Component>(Component.compareNoBuckets());
                sorted.put(key, byLower);
            }
            Component old = byLower.get(slice.lower);
            if (old == null || old.compareNoBucket(slice.upper) < 0)
                byLower.put(slice.lower, slice.upper);
        }
        // merge intervals that overlap or touch, so that the one starting at or below a value is
        // the only one that can hold it
        result = new HashMap<String, TreeMap<Component, Component>>();
        for (Map.Entry<String, TreeMap<Component, Component>> bucket : sorted.entrySet()) {
            TreeMap<Component, Component> merged = new TreeMap<Component, Component>(Component.compareNoBuckets());
            Map.Entry<Component, Component> last = null;
            for (Map.Entry<Component, Component> interval : bucket.getValue().entrySet()) {
                if (last != null && last.getValue().compareNoBucket(interval.getKey()) >= 0) {
                    if (last.getValue().compareNoBucket(interval.getValue()) < 0)
                        merged.put(last.getKey(), interval.getValue());
                } else {
                    merged.put(interval.getKey(), interval.getValue());
                }
                last = merged.lastEntry();
            }
            result.put(bucket.getKey(), merged);
        }
        intervals = result;
        return result;
    }

    @Override
    public String toString() {
        return "MultiSlice" + Iterators.toString(slices.iterator());
    }
}
