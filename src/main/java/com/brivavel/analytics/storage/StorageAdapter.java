/*
 * Wraps another aggregate storage and forwards every operation to it unchanged, except type(),
 * which reports the type given at construction. A subclass overrides only the calls it changes,
 * and reaches the wrapped storage through store; everything else, including stats and purges,
 * comes straight from that storage.
 */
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

/**
 * A storage that passes every call on to another; subclasses change the calls they need to.
 */
public abstract class StorageAdapter<C> extends AggregateStorage<C> {
    protected final AggregateStorage<C> store;
    /**
     * Fixed when the adapter is built and returned by type() in place of the wrapped storage's own
     * type, so a wrapper can present itself as a different storage type.
     */
    private final JbirdFactory.StorageType type;

    public StorageAdapter(AggregateStorage<C> underlying, JbirdFactory.StorageType type) {
        this.store = underlying;
        this.type = type;
    }

    @Override
    public JbirdFactory.StorageType type() {
        return type;
    }

    @Override
    public void aggregate(RowColModel model, Key row, Key col, C value) throws IOException {
        store.aggregate(model, row, col, value);
    }

    @Override
    public void finishBatch() throws IOException {
        store.finishBatch();
    }

    @Override
    public Iterator<Map.Entry<Key, C>> getSlice(RowColModel rowColModel, Key row, Key minCol, Key maxCol) throws IOException {
        return store.getSlice(rowColModel, row, minCol, maxCol);
    }

    @Override
    public void drop() throws IOException {
        store.drop();
    }

    @Override
    public void flush() throws IOException {
        store.flush();
    }

    @Override
    public void truncate() throws IOException {
        store.truncate();
    }

    @Override
    public JSONObject stats() {
        return store.stats();
    }

    /**
     * Comes from the wrapped storage, so callers see how writes to it are aggregated, not anything
     * about the wrapper.
     */
    @Override
    public AggregateType aggregateType() {
        return store.aggregateType();
    }

    /**
     * The wrapped storage alone interprets the four arguments, including a null colChooseRowFn,
     * and its counts are returned as they are.
     */
    @Override
    public PurgeResults purgeRows(DataDef types, Predicate<Map.Entry<RowColModel, Key>> purgeRowFn,
            Predicate<Map.Entry<RowColModel, Key>> colChooseRowFn, Predicate<Key> colPurgeFn) throws IOException {
        return store.purgeRows(types, purgeRowFn, colChooseRowFn, colPurgeFn);
    }
}
