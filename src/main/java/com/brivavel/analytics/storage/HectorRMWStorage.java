package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.storage.hector.Mutation;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.factory.HFactory;

/**
 * Aggregate storage in Cassandra for values that must be merged by their accumulator: each
 * aggregate reads the current value, accumulates the new one into it and writes the result back.
 *
 * @param <T> the type of the stored values
 */
public class HectorRMWStorage<T> extends HectorValueStorage<T> {

    private final Accumulator<T> accumulator;

    /**
     * Values written since the last flush. The batch holding them may not have reached Cassandra
     * yet, so a read there would miss them.
     */
    private final Map<List<ByteBuffer>, T> unflushed = new HashMap<List<ByteBuffer>, T>();

    public HectorRMWStorage(String cfName, String tableName, DataDef types, AProperties dbProps, AProperties tableProps,
                            Accumulator<T> accumulator, Serialiser<T> serialiser) throws IOException {
        super(cfName, tableName, types, dbProps, tableProps, serialiser);
        this.accumulator = accumulator;
    }

    /**
     * One read-modify-write at a time, each queued before the next one reads.
     */
    @Override
    protected synchronized void aggregate(ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException {
        super.aggregate(rowBytes, colBytes, value);
    }

    @Override
    public Mutation<ByteBuffer> doAggregate(long ts, ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException {
        List<ByteBuffer> cell = Arrays.asList(rowBytes.duplicate(), colBytes.duplicate());
        T current = unflushed.containsKey(cell) ? unflushed.get(cell) : read(rowBytes, colBytes);
        T merged = accumulator.accumulate(current, value);
        unflushed.put(cell, merged);
        return super.doAggregate(ts, rowBytes, colBytes, merged);
    }

    private T read(ByteBuffer rowBytes, ByteBuffer colBytes) {
        HColumn<ByteBuffer, ByteBuffer> column = HFactory.createColumnQuery(keyspace,
                BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER)
                .setColumnFamily(cfName).setKey(rowBytes).setName(colBytes)
                .execute().get();
        return column == null ? null : fromBytes(column.getValue());
    }

    @Override
    public synchronized void flush() throws IOException {
        super.flush();
        unflushed.clear();
    }

    @Override
    public synchronized void truncate() {
        super.truncate();
        unflushed.clear();
    }

    /**
     * Flushes first, so the purge sees every written value and later reads find the survivors in
     * Cassandra.
     */
    @Override
    public synchronized PurgeResults purgeRows(DataDef types, Predicate<Entry<RowColModel, Key>> purgeRowFn,
            Predicate<Entry<RowColModel, Key>> colChooseRowFn, Predicate<Key> purgeColFn) throws IOException {
        flush();
        return super.purgeRows(types, purgeRowFn, colChooseRowFn, purgeColFn);
    }

    @Override
    public AggregateType aggregateType() {
        return AggregateType.RMW;
    }
}
