/*
 * Stores Long aggregates in Cassandra counter columns through Hector, so each aggregate is an
 * increment and Cassandra does the summing. The constructor marks the storage as counter type, and
 * getCfDef gives the column family counter validation. Writes become counter mutations, column
 * reads use counter slice queries, row keys come from counter range-slice queries, and row
 * deletions are counter deletions.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.storage.hector.CounterMutation;
import com.brivavel.analytics.storage.hector.CounterRowDeletion;
import com.brivavel.analytics.storage.hector.Mutation;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import me.prettyprint.hector.api.beans.CounterRow;
import me.prettyprint.hector.api.beans.HCounterColumn;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.factory.HFactory;

import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Aggregate storage in Cassandra counter columns: each aggregate adds its value to the counter,
 * so summing happens in Cassandra.
 */
public class HectorCounterStorage extends HectorStorage<Long> {

    public HectorCounterStorage(String cfName, String tableName, DataDef types,
                                AProperties dbProps, AProperties tableProps) throws IOException {
        super(cfName, tableName, types, dbProps, tableProps);
        // Set only after the super constructor returns, so anything that constructor does runs
        // while the flag still has its previous value.
        isCounterType = true;
    }

    /**
     * Counter values need a column family whose default validation class is CounterColumnType.
     */
    @Override
    protected ColumnFamilyDefinition getCfDef() {
        // Starts from the inherited definition and changes only the default validation class.
        ColumnFamilyDefinition cfDef = super.getCfDef();
        cfDef.setDefaultValidationClass(ComparatorType.COUNTERTYPE.getClassName());
        return cfDef;
    }

    @Override
    public Mutation<ByteBuffer> doAggregate(long ts, ByteBuffer rowBytes, ByteBuffer colBytes, Long value) {
        // The value becomes an amount added to the counter at colBytes in row rowBytes, not a
        // replacement of it.
        return new CounterMutation<ByteBuffer, ByteBuffer>(rowBytes, cfName,
                HFactory.createCounterColumn(colBytes, value, BYTEBUFFER_SERIALIZER));
    }

    @Override
    protected List<Entry<ByteBuffer, Long>> getSlice(ByteBuffer rowBytes, ByteBuffer minColBytes, ByteBuffer maxColBytes, int pageSize) {
        // Reads at most pageSize counter columns from minColBytes to maxColBytes inclusive, in
        // ascending order since reversed is false.
        List<HCounterColumn<ByteBuffer>> columns = HFactory.createCounterSliceQuery(keyspace,
                BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER)
                .setColumnFamily(cfName).setKey(rowBytes)
                .setRange(minColBytes, maxColBytes, false, pageSize)
                .execute().get().getColumns();
        // Each column becomes a name and value pair, in the order the query returned them.
        List<Entry<ByteBuffer, Long>> slice = new ArrayList<Entry<ByteBuffer, Long>>(columns.size());
        for (HCounterColumn<ByteBuffer> column : columns) {
            slice.add(new Pair<ByteBuffer, Long>(column.getName(), column.getValue()));
        }
        return slice;
    }

    /**
     * Reads the row keys with a counter query, since the rows hold counter columns.
     */
    @Override
    protected List<Entry<ByteBuffer, ByteBuffer>> getRangeSlice(ByteBuffer rowStart, ByteBuffer rowEnd, int pageSize) {
        // The column range of empty start and finish with a count of 1 fetches at most one column
        // per row, because only the row keys are used.
        List<CounterRow<ByteBuffer, ByteBuffer>> rows = HFactory.createRangeSlicesCounterQuery(keyspace,
                BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER)
                .setColumnFamily(cfName).setKeys(rowStart, rowEnd)
                .setRange(ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, false, 1)
                .execute().get().getList();
        // Each key is paired with an empty buffer, since no column value is read back.
        List<Entry<ByteBuffer, ByteBuffer>> keys = new ArrayList<Entry<ByteBuffer, ByteBuffer>>(rows.size());
        for (CounterRow<ByteBuffer, ByteBuffer> row : rows) {
            keys.add(new Pair<ByteBuffer, ByteBuffer>(row.getKey(), ByteBufferUtil.EMPTY_BYTE_BUFFER));
        }
        return keys;
    }

    /**
     * Counter rows need a counter deletion.
     */
    @Override
    public Mutation<ByteBuffer> delete(ByteBuffer rowBytes) {
        // Names only the row and column family, so the whole counter row is removed.
        return new CounterRowDeletion<ByteBuffer>(rowBytes, cfName);
    }

    @Override
    public AggregateType aggregateType() {
        return AggregateType.COUNTER;
    }
}
