/*
 * Returns, for each result key, the value of column groupIndex found at fraction perc of that
 * key's total count, by querying the wrapped bird twice with the same conditions. One query leaves
 * the column ungrouped and gives the total count per result key. The other groups on it and gives
 * a count per distinct value. The grouped stream is reordered so entries sharing the other columns
 * sit together. PercentileIterator then walks both streams forward in step, with GroupIterator
 * consuming one key's run of value counts. The two streams must come out in the same order under
 * cmpExcept, or runs are skipped and a ServerException is thrown.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;

public class PercentileBird<X extends Comparable<X>, CounterType> extends AbstractSingleBirdAdapter<X, CounterType> {

    /**
     * Column whose values are ranked; every other column forms the result key.
     */
    private final int groupIndex;
    /**
     * Group forced on the ranked column in the grouped query, chosen from that column's dimension.
     */
    private final Group overrideGroup;
    /**
     * Fraction of each key's total count at which the walk stops, e.g. 0.5 picks the value
     * covering the middle row.
     */
    private final double perc;
    private final Comparator<Entry<Key, Long>> cmpPrefixPair;
    /**
     * Compares keys on every column except groupIndex, matching a grouped entry to its ungrouped
     * result key.
     */
    private final Comparator<Key> cmpExcept;
    /**
     * Orders by the other columns first, then by the ranked column, so within one result key the
     * value counts arrive in the column's order that the cumulative walk relies on.
     */
    private final Comparator<Entry<Key, Long>> cmpExceptPair ;

    /**
     * Wrap a bird in a percent bird in column <code>groupIndex</code> for the given <code>perc</code>.
     * @param groupIndex
     * @param perc
     * @param underlyingBird
     */
    protected PercentileBird(int groupIndex, double perc, AbstractSingleQueryBird<X, CounterType> underlyingBird) {
        super(underlyingBird, underlyingBird.aggTemplate.forceGroup(groupIndex, false));
        this.groupIndex = groupIndex;
        this.perc = perc;
        /* Comparators */
        Comparator<Key> cmpPrefix = Key.getCmpPrefix(groupIndex);
        this.cmpExcept = Key.cmpExcept(groupIndex);
        this.cmpPrefixPair = ComparatorUtils.cmpEntry(cmpPrefix);
        this.cmpExceptPair = ComparatorUtils.cmpEntry(ComparatorUtils.cmpLex(cmpExcept, Key.cmpOnlyNoBucket(groupIndex)));
        Dimension dim = underlyingBird.birdTypes.dims[groupIndex];
        this.overrideGroup = AbstractEventReceiver.getForcedGroup(dim);
    }

    /**
     * Both streams come from the wrapped bird with identical where conditions, so a key's
     * ungrouped total is expected to equal the sum of its grouped value counts.
     */
    @Override public Iterator<Entry<Key, CounterType>> queryCounters( AbstractBooleanCondition[] whereStrings, Group[] baseGroups) throws IOException {

        /* UnGrouped iterator gives the total count used as the stopping criterion */
        Group[] groupsUnGrouped = forceUnGroup(baseGroups, groupIndex);
        /* Grouped iterator gives the count of each value in the column */
        Group[] groupsGrouped = forceGroup(baseGroups, groupIndex, overrideGroup);
        Iterator<Entry<Key, Long>> itGrouped = underlying.queryCounters(whereStrings, groupsGrouped);
        Iterator<Entry<Key, Long>> itUnGrouped = underlying.queryCounters(whereStrings, groupsUnGrouped);        

        // Reordered with the prefix and except comparators so that each result key's value counts
        // are contiguous.
        itGrouped = new IteratorUtils.BatchReorder<>(itGrouped, cmpPrefixPair, cmpExceptPair);
        
        // Peeking lets GroupIterator test the next grouped entry without consuming entries that
        // belong to the next result key.
        return new PercentileIterator(itUnGrouped, Iterators.peekingIterator(itGrouped));        
    }

    private class PercentileIterator implements Iterator<Entry<Key, CounterType>> {
        private Iterator<Entry<Key, Long>> itUnGrouped;
        private PeekingIterator<Entry<Key, Long>> itGrouped;

        PercentileIterator(Iterator<Entry<Key, Long>> itUnGrouped, PeekingIterator<Entry<Key, Long>> itGrouped) {
            this.itGrouped = itGrouped;
            this.itUnGrouped = itUnGrouped;
        }

        @Override
        public boolean hasNext() {
            // Output length follows the ungrouped stream only; grouped entries left after the last
            // key are never read.
            return itUnGrouped.hasNext();
        }

        @Override
        public Entry<Key, CounterType> next() {
            Entry<Key, Long> entry = itUnGrouped.next();
            Key resultKey = entry.getKey();
            long resultCount = entry.getValue();            

            // Shares itGrouped, so building it advances the shared stream past any entries sorting
            // before resultKey.
            Iterator<Entry<Comparable, Long>> itGroup = new GroupIterator(itGrouped, resultKey);
            if (!itGroup.hasNext()) {
                throw new ServerException("should be "+resultCount+" values with key "+resultKey+", but there are none");
            }

            Entry<Comparable, Long> valueCount = null;

            // Cast truncates, e.g. perc 0.5 and resultCount 10 give stopCount 5; with counts a:3,
            // b:4, c:3 the loop takes a (count 3), then b (count 7), and stops, returning b. With
            // perc 1.0 the loop runs out of values and returns the last one.
            int stopCount = (int) (perc * resultCount);
            for (int count=0;itGroup.hasNext() && count<=stopCount;count+=valueCount.getValue()) {
                valueCount = itGroup.next();
            }

            // The value counter returned is the ranked column's value itself, not a count.
            return new Pair<Key, CounterType>(resultKey, (CounterType) valueCount.getKey());
        }

        @Override
        public void remove() {
            itGrouped.remove();
            itUnGrouped.remove();
        }
    }

    private class GroupIterator implements Iterator<Entry<Comparable, Long>> {
        PeekingIterator<Entry<Key, Long>> itGrouped;
        Entry<Comparable, Long> valueCount;
        Key resultKey;

        /** Return an Entry of value->count for the grouped column, while the key matches resultKey
         * in all other columns.
         * @see Key#cmpExcept */
        public GroupIterator(PeekingIterator<Entry<Key, Long>> itGrouped, Key resultKey) {
            this.resultKey = resultKey;
            this.itGrouped = itGrouped;
            // Skips leftovers of the previous key's run and grouped keys with no ungrouped result,
            // both of which sort below resultKey.
            while (itGrouped.hasNext() && cmpExcept.compare(resultKey, itGrouped.peek().getKey()) > 0) {
                itGrouped.next();
            }

            // The first entry that is not below resultKey is either the start of its group or past
            // it, in which case there are no values and it is left for the next result key.
            boolean hasValues = itGrouped.hasNext() && (cmpExcept.compare(resultKey, itGrouped.peek().getKey()) == 0);
            valueCount = hasValues ? extract(itGrouped.next()) : null;
        }

        private Entry<Comparable, Long> extract(Entry<Key, Long> entry) {
            // Keeps only the ranked column's value from the key, paired with its count.
            return new Pair<Comparable,Long>(entry.getKey().value(groupIndex),
                                             entry.getValue());
        }

        @Override
        public boolean hasNext() {
            // One entry of lookahead; null marks the end of this key's run.
            return valueCount != null;
        }

        @Override
        public Entry<Comparable, Long> next() {
            Entry<Comparable, Long> returnValue = valueCount;
            valueCount = null;
            if (itGrouped.hasNext()) {                
                // Stops at the first entry whose other columns differ from resultKey, leaving it
                // unread.
                if (cmpExcept.compare(resultKey, itGrouped.peek().getKey()) == 0) {
                    valueCount = extract(itGrouped.next());
                }
            }
            return returnValue;
        }

        @Override
        public void remove() {
            
        }
        
    }
    
    @Override
    public String toString() {
        // Shows the wrapped bird inside, e.g. Percentile(X).
        return "Percentile(" + underlying.toString() +")";
    }

}
