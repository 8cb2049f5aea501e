package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for aggregate storage
 *
 * @param <CounterType> type of the stored aggregate values
 */
public abstract class AggregateStorage<CounterType> {
    private static Logger logger = LoggerFactory.getLogger(AggregateStorage.class);

    /**
     * Reported by aggregateType(); a CachedStorage reports the value of the store it wraps rather
     * than a type of its own.
     */
    public static enum AggregateType { COUNTER, VALUE, RMW }

    /**
     * What backing Cassandra store are we using?
     */
    public abstract JbirdFactory.StorageType type();
    
    /**
     * Stores a counter value indexed by keys for each row and column.
     *
     * @param model The RowColumnModel describing the way the dimensions of the key were used to create the row and column keys.
     * @param row The row key.
     * @param col The column key.
     * @param value The counter to store.
     */
    public abstract void aggregate(RowColModel model, Key row, Key col, CounterType value) throws IOException;

    /**
     * Marks the end of a batch of aggregate calls. CachedStorage writes out its cache here only
     * when its flush period has passed or it holds more than its configured capacity. Only then
     * does it pass the call on to the store it wraps.
     */
    public abstract void finishBatch() throws IOException;
    
    /**
     * Get a slice of columns.
     *
     * @param rowColModel The RowColumnModel describing the way the dimensions of the key were used to create the row and column keys.
     * @param row The row key.
     * @param minCol The least column value to be returned.
     * @param maxCol The greatest column value to be returned.
     * @return An iterator over the returned slice.
     */
    public abstract Iterator<Map.Entry<Key, CounterType>> getSlice(RowColModel rowColModel, Key row, Key minCol, Key maxCol) throws IOException;
    
    /** Drop all values in this table */
    public abstract void drop() throws IOException;

    /**
     * Force any persistence of stale data - discarding it from memory
     * if self managed.  
     */
    public abstract void flush() throws IOException;
    
    /** Blow away any in memory data */
    public abstract void truncate() throws IOException;

    /**
     * Get the current metrics for this table - e.g.
     * cache hit rate
     */
    public abstract JSONObject stats();
    
    /**
     * What type of aggregation storage is being used
     */
    public abstract AggregateType aggregateType();

    /**
     * Run a purge operation for deleting rows and columns that match given predicates.
     *
     * @param purgeRowFn A predicate over the row. The entire row will be purged if the predicate returns true.
     * @param colChooseRowFn A predicate that is true for a row if any subsequent colPurgeFn may return true on some column in this row.
     * @param colPurgeFn A predicate over a column. The column will be purged if the predicate returns true.
     * @throws java.io.IOException
     */
    public abstract PurgeResults purgeRows(DataDef types, final Predicate<java.util.Map.Entry<RowColModel, Key>> purgeRowFn,
        final Predicate<java.util.Map.Entry<RowColModel, Key>> colChooseRowFn, final Predicate<Key> colPurgeFn) throws IOException;
    
    /**
     * The hashCode tells apart instances of the same class in log lines; CachedStorage overrides
     * this to prefix the wrapped store's string with "Cache-".
     */
    @Override
    public String toString() { return getClass().getSimpleName() + "[" + this.hashCode() + "]"; }
}
