/*
 * Stores each aggregate in Cassandra as one serialised value, so a write replaces the column and
 * Cassandra keeps the write with the latest timestamp. aggregate drops null values before the
 * inherited path runs, doAggregate turns the value into an Insertion with the caller's timestamp,
 * and getSlice reads columns back through fromBytes. HectorRMWStorage reads current values through
 * the same fromBytes and serialiser.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.storage.hector.Insertion;
import com.brivavel.analytics.storage.hector.Mutation;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;
import com.brivavel.util.Serialiser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.factory.HFactory;

/**
 * Aggregate storage in Cassandra which stores each aggregate as a whole, serialised value: a new
 * value overwrites the column, the latest timestamp winning.
 *
 * @param <T> the type of the stored values
 */
public class HectorValueStorage<T> extends HectorStorage<T> {

    /**
     * Turns values into column bytes and back; writes and reads must use the same instance so the
     * bytes match.
     */
    protected final Serialiser<T> serialiser;

    public HectorValueStorage(String cfName, String tableName, DataDef types,
                              AProperties dbProps, AProperties tableProps, Serialiser<T> serialiser) throws IOException {
        super(cfName, tableName, types, dbProps, tableProps);
        this.serialiser = serialiser;
    }

    /**
     * A null value leaves the stored value as it is, as the overwrite accumulator does.
     */
    @Override
    protected void aggregate(ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException {
        if (value != null)
            super.aggregate(rowBytes, colBytes, value);
    }

    @Override
    public Mutation<ByteBuffer> doAggregate(long ts, ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException {
        // The column carries timestamp ts, so of two writes to the same cell the one with the
        // larger ts is kept, whatever order they arrive in.
        return new Insertion<ByteBuffer, ByteBuffer, ByteBuffer>(rowBytes, cfName,
                HFactory.createColumn(colBytes, serialiser.toBytes(value), ts, BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER));
    }

    @Override
    protected List<Entry<ByteBuffer, T>> getSlice(ByteBuffer rowBytes, ByteBuffer minColBytes, ByteBuffer maxColBytes, int pageSize) {
        // Reads at most pageSize columns from minColBytes to maxColBytes inclusive, in ascending
        // order since reversed is false.
        List<HColumn<ByteBuffer, ByteBuffer>> columns = HFactory.createSliceQuery(keyspace,
                BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER)
                .setColumnFamily(cfName).setKey(rowBytes)
                .setRange(minColBytes, maxColBytes, false, pageSize)
                .execute().get().getColumns();
        List<Entry<ByteBuffer, T>> slice = new ArrayList<Entry<ByteBuffer, T>>(columns.size());
        for (HColumn<ByteBuffer, ByteBuffer> column : columns) {
            // Each value is deserialised as the slice is built, so one unreadable column fails the
            // whole slice.
            slice.add(new Pair<ByteBuffer, T>(column.getName(), fromBytes(column.getValue())));
        }
        return slice;
    }

    protected T fromBytes(ByteBuffer value) {
        try {
            return serialiser.fromBytes(value);
        } catch (IOException exn) {
            // Rethrown unchecked with the column family name, since getSlice and the read paths
            // that call this declare no IOException.
            throw new StorageException("Cannot read a value of " + cfName, exn);
        }
    }

    @Override
    public AggregateType aggregateType() {
        return AggregateType.VALUE;
    }
}
