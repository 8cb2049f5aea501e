/*
 * Base for bucket-based type definitions: an ordered, growable list of buckets of type X, appended
 * through add or addAll. Self is the concrete subclass, so newFromLast can return a definition of
 * the same kind holding only the last bucket.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RangeTypeDefinition<Self, X> implements TypeDefinition {

    protected List<X> buckets;

    public RangeTypeDefinition() {
        this.buckets = new ArrayList<X>();
    }

    public final int getNumBuckets() {
        return buckets.size();
    }

    public final void add(X bucket) {
        buckets.add(bucket);
    }

    /**
     * Add a list of buckets to the end of this
     * range type.
     *
     * @param buckets new buckets to add
     */
    public final void addAll(Collection<X> buckets) {
        this.buckets.addAll(buckets);
    }

    public final List<X> getBuckets() {
        // The live list is returned, not a copy.
        return buckets;
    }

    @Override
    public String toAQLString() {
        return AQL.joinAQL(buckets, ", ");
    }

    @Override
    public String toGroupAQLString() {
        return toAQLString();
    }

    public final X getLastBucket() {
        // Null for an empty list; each newFromLast relies on this to return null.
        return buckets != null && !buckets.isEmpty() ? buckets.get(buckets.size() - 1) : null;
    }

    public abstract Self newFromLast();
}
