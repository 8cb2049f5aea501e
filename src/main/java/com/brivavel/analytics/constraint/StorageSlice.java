/*
 * Describes one storage slice as a model, a row key and a lower and upper column key, and builds
 * such slices from per-dimension component slices. The static helpers fill in each dimension with
 * either a bounded time range or a full column range, then hand the array to combine, which packs
 * it into three keys. BoundedIterator ties an entry iterator to the slice it reads, so that
 * mergeConsecutive can join the entry streams of adjacent slices into one iterator while reading
 * them in order.
 */
package com.brivavel.analytics.constraint;

import com.brivavel.analytics.model.ComponentSlice;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.IteratorUtils;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;
import java.util.Map;

/**
 * Represents a simple slice: a row key together with a range of column keys.
 */
public class StorageSlice {
    
    /**
     * Built in combine from the data definition, the row key and the minimum column key.
     */
    public final RowColModel model;
    public final Key rowKey;
    public final Key minColKey;
    public final Key maxColKey;
    
    /**
     * True when slice1's row does not sort after slice2's row and slice1's upper column key does
     * not sort after slice2's lower one. For example, on the same row, a slice ending at column
     * key K followed by one starting at K gives comp 0, so the two count as consecutive.
     */
    public static boolean isConsecutive(StorageSlice slice1, StorageSlice slice2) {
        int comp = slice1.rowKey.compareTo(slice2.rowKey);
        if (comp > 0) return false;
        comp = slice1.maxColKey.compareTo(slice2.minColKey);
        if (comp <= 0) return true;
        return false;
    }
    
    /**
     * Only delegates to the wrapped iterator; the slice field exists so mergeConsecutive can
     * compare neighbouring slices.
     */
    public static class BoundedIterator<CounterType> extends UnmodifiableIterator<Map.Entry<Key,CounterType>> {
        StorageSlice slice;
        private Iterator<Map.Entry<Key,CounterType>> iterator;
        public BoundedIterator(StorageSlice slice, Iterator<Map.Entry<Key,CounterType>> iterator) {
            this.slice = slice;
            this.iterator = iterator;
        }
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }
        @Override
        public Map.Entry<Key, CounterType> next() {
            return iterator.next();
        }
        /**
         * Returns one iterator for each run of consecutive slices, chaining their entries. Each
         * returned iterator must be drained before the outer next is called again, because only
         * draining it moves on to the next run; the outer next just hands back the current run.
         */
        public static <C> Iterator<Iterator<Map.Entry<Key,C>>> mergeConsecutive(final Iterator<BoundedIterator<C>> iterators) {
            if (!iterators.hasNext()) return IteratorUtils.emptyIterator();
            return new UnmodifiableIterator<Iterator<Map.Entry<Key,C>>>() {
                private BoundedIterator<C> next;
                private LazyConcatenator lazy;
                {
                    // Takes the first input; startNewLazy then pulls the second into next, so the
                    // first run knows at once whether it continues.
                    startNewLazy(iterators.next());
                }
                
                // Reads current to its end, then either moves into next, when that slice is
                // consecutive, or starts a new run for the outer iterator.
                class LazyConcatenator extends UnmodifiableIterator<Map.Entry<Key,C>> {
                    
                    private boolean nextIsConsecutive = false;
                    BoundedIterator<C> current;
                    
                    public LazyConcatenator(BoundedIterator<C> current) {
                        assert(current != null);
                        this.current = current;
                        setNextConsecutive();
                    }
                    
                    /**
                     * With no following input there is nothing to chain, so the flag is false.
                     */
                    private void setNextConsecutive() {
                        nextIsConsecutive = next == null ? false 
                            : StorageSlice.isConsecutive(current.slice, next.slice);
                    }
                    
                    @Override
                    public boolean hasNext() {
                        // A run with a consecutive follower still reports more entries even after
                        // current is exhausted.
                        return (current != null && current.hasNext()) || nextIsConsecutive;
                    }
                    @Override
                    public Map.Entry<Key, C> next() {
                        // The entry is taken before switching, so the last entry of a slice is
                        // returned before the run moves on or ends.
                        Map.Entry<Key, C> value = current.next();
                        if (!current.hasNext()) {
                            if (nextIsConsecutive) {
                                current = next;
                                setNext();
                                setNextConsecutive();
                            } else {
                                startNewLazy(next);
                            }
                        }
                        return value;
                    }
                }
                
                // setNext must run before the constructor, because LazyConcatenator compares start
                // with the new next; in the other order it would test against a stale slice. A
                // null start, meaning no inputs are left, leaves lazy null.
                private void startNewLazy(BoundedIterator<C> start) {
                    setNext();
                    lazy = start == null ? null : new LazyConcatenator(start);
                }
                
                private void setNext() {
                    if (iterators.hasNext()) {
                        next = iterators.next();
                    } else {
                        next = null;
                    }
                }
                
                @Override
                public boolean hasNext() {
                    // A pending next input also counts as more, because it will begin a run of its
                    // own.
                    return next != null || (lazy != null && lazy.hasNext());
                }

                @Override
                public Iterator<Map.Entry<Key, C>> next() {
                    // Returns the current run without moving on.
                    return lazy;
                }
                
            };
        }
    }
    public StorageSlice(RowColModel model, Key rowBuf, Key colMinBuf, Key colMaxBuf) {
        this.model = model;
        this.rowKey = rowBuf;
        this.minColKey = colMinBuf;
        this.maxColKey = colMaxBuf;
    }
    
    public String toString() {
        return String.format("slice(model=%s, row=%s, cols=[%s, %s])", model,rowKey,minColKey,maxColKey);
    }
    
    /**
     * Component i of each of the three keys comes from element i, so all keys have as many
     * components as the array has elements.
     */
    public static StorageSlice combine(DataDef types, ComponentSlice[] componentSlice) {
        Key rowKey = new Key(componentSlice.length);
        Key minColKey = new Key(componentSlice.length);
        Key maxColKey = new Key(componentSlice.length);
        for (int i=0;i<componentSlice.length;i++) {
            rowKey.setComp(i, componentSlice[i].row);
            minColKey.setComp(i, componentSlice[i].minCol);
            maxColKey.setComp(i, componentSlice[i].maxCol);
        }
        RowColModel model = new RowColModel(types, rowKey, minColKey);
        return new StorageSlice(model,rowKey,minColKey,maxColKey);
    }
    
    /**
     * Bounds only the time dimension; a null min or max becomes that side's infinite component in
     * the time column bucket, and every other dimension spans its whole column range. The time
     * dimension's column bucket id must not be null, or it throws.
     */
    public static StorageSlice timeSlice(DataDef types, RowColModel model, Key rowKey, LongType min, LongType max) {
        int timeIndex = types.timeIndex(true);
        String timeBucketId = model.colBucketIdsPerDim[timeIndex];
        if (timeBucketId == null)
            throw new IllegalArgumentException("Cannot create time slice for model -- col id is null " + model);
        LongType minCol = min == null ? (LongType) LongType.infComp(false, timeBucketId) : min.spawn(timeBucketId);
        LongType maxCol = max == null ? (LongType) LongType.infComp(true, timeBucketId) : max.spawn(timeBucketId);
        ComponentSlice[] componentSlice = new ComponentSlice[types.length];
        for (int i=0;i<types.length;i++) {
            if (i==timeIndex) {
                componentSlice[i] = new ComponentSlice(rowKey.comp(i), minCol,maxCol);
            } else {
                componentSlice[i] = ComponentSlice.all(rowKey.comp(i), model.colBucketIdsPerDim[i]);
            }
        }
        return combine(types, componentSlice);
    }
    
    /**
     * Same as timeSlice but with no time bound: every dimension keeps its row component and spans
     * all columns of its bucket.
     */
    public static StorageSlice all(DataDef types, RowColModel model, Key rowKey) {
        ComponentSlice[] componentSlice = new ComponentSlice[types.length];
        for (int i=0;i<types.length;i++) {
            componentSlice[i] = ComponentSlice.all(rowKey.comp(i), model.colBucketIdsPerDim[i]);
        }
        return combine(types, componentSlice);
    }
        
}
