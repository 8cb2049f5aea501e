/*
 * Keeps aggregates in memory as serialised bytes in a two-level sorted map from row bytes to
 * column bytes to value bytes, both levels ordered by COMPOSITE_ORDER so slices come back in
 * Cassandra's order. Each aggregate deserialises the stored bytes, accumulates the new value and
 * stores the re-serialised result, holding the instance lock. getSlice and purgeRows walk the same
 * maps under that lock. Writes take effect at once, so flush and finishBatch are empty, and drop
 * and truncate both clear every row.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Pair;
import com.brivavel.util.Serialiser;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Keeps the counters in memory in their serialised form, under the same row and column bytes
 * that Cassandra storage writes, and in the same order.
 */
public class MemSerStorage<C> extends CassandraStorageBase<C> {

    /**
     * The order of Cassandra's composite of byte components: component by component, each by its
     * type byte and payload as unsigned bytes, a shorter prefix first; then by the end-of-component
     * byte.
     */
    private static final Comparator<ByteBuffer> COMPOSITE_ORDER = new Comparator<ByteBuffer>() {
        @Override
        public int compare(ByteBuffer b1, ByteBuffer b2) {
            // Uses absolute gets from each buffer's position, so neither buffer's position is
            // moved.
            int i1 = b1.position(), i2 = b2.position();
            while (i1 < b1.limit() && i2 < b2.limit()) {
                // Each component starts with a two-byte length; masking with 0xFFFF reads it
                // unsigned, so lengths up to 65535 stay positive.
                int len1 = b1.getShort(i1) & 0xFFFF, len2 = b2.getShort(i2) & 0xFFFF;
                i1 += 2;
                i2 += 2;
                // Compares the common part of the two payloads as unsigned bytes, e.g. 0x80 sorts
                // after 0x7F rather than before it.
                for (int j = 0; j < Math.min(len1, len2); j++) {
                    int cmp = (b1.get(i1 + j) & 0xFF) - (b2.get(i2 + j) & 0xFF);
                    if (cmp != 0)
                        return cmp;
                }
                // With equal common bytes the shorter payload sorts first, e.g. a 2-byte payload
                // before a 3-byte one that starts with the same two bytes.
                if (len1 != len2)
                    return len1 - len2;
                i1 += len1;
                i2 += len2;
                // The end-of-component byte after each payload is compared signed, so -1 sorts
                // before 0 and 0 before 1.
                int cmp = b1.get(i1++) - b2.get(i2++);
                if (cmp != 0)
                    return cmp;
            }
            // When one buffer runs out, the one with bytes left sorts after it, so a key that is a
            // prefix of another comes first; both ending together gives 0.
            return (b1.limit() - i1) - (b2.limit() - i2);
        }
    };

    private final Accumulator<C> acc;
    private final Serialiser<C> ser;
    /**
     * Row keys and column keys are copies taken on insert; the subMap in getSlice relies on both
     * levels sharing COMPOSITE_ORDER.
     */
    private final NavigableMap<ByteBuffer, NavigableMap<ByteBuffer, byte[]>> rows = new TreeMap<ByteBuffer, NavigableMap<ByteBuffer, byte[]>>(COMPOSITE_ORDER);

    public MemSerStorage(String name, DataDef types, Accumulator<C> acc, Serialiser<C> ser) throws IOException {
        super(name, name, types, new AProperties(), new AProperties());
        this.acc = acc;
        this.ser = ser;
    }

    @Override
    public JbirdFactory.StorageType type() {
        return JbirdFactory.StorageType.MEMSER;
    }

    @Override
    public AggregateType aggregateType() {
        return AggregateType.RMW;
    }

    /** A copy of the remaining bytes, since a buffer handed in may be shared or reused. */
    private static ByteBuffer copy(ByteBuffer buf) {
        // Copies from a duplicate so the caller's position is untouched; flip makes the copy
        // readable from its start.
        ByteBuffer copy = ByteBuffer.allocate(buf.remaining());
        copy.put(buf.duplicate()).flip();
        return copy;
    }

    @Override
    protected synchronized void aggregate(ByteBuffer rowBytes, ByteBuffer colBytes, C value) throws IOException {
        // The lookup may use the caller's buffer, but a new row is stored under a copy, since a
        // TreeMap key that changes later would break its ordering.
        NavigableMap<ByteBuffer, byte[]> cols = rows.get(rowBytes);
        if (cols == null) {
            cols = new TreeMap<ByteBuffer, byte[]>(COMPOSITE_ORDER);
            rows.put(copy(rowBytes), cols);
        }
        byte[] old = cols.get(colBytes);
        // A missing column passes null to the accumulator as the current value.
        C counter = acc.accumulate(old == null ? null : ser.fromBytes(ByteBuffer.wrap(old)), value);
        ByteBuffer bytes = ser.toBytes(counter);
        // Stores a plain array sized to the remaining bytes, so each read wraps a fresh buffer and
        // no position is shared.
        byte[] stored = new byte[bytes.remaining()];
        bytes.get(stored);
        cols.put(copy(colBytes), stored);
        // Counts every aggregate call, including those that merge into an existing column.
        counters.incrementAndGet();
    }

    @Override
    protected synchronized Iterator<Map.Entry<ByteBuffer, C>> getSlice(ByteBuffer rowBytes, ByteBuffer minColBytes, ByteBuffer maxColBytes)
            throws IOException {
        List<Map.Entry<ByteBuffer, C>> slice = new ArrayList<Map.Entry<ByteBuffer, C>>();
        NavigableMap<ByteBuffer, byte[]> cols = rows.get(rowBytes);
        if (cols != null) {
            // Both bounds are inclusive and there is no page size; the list is filled under the
            // lock, so the returned iterator does not see later writes.
            for (Map.Entry<ByteBuffer, byte[]> entry : cols.subMap(minColBytes, true, maxColBytes, true).entrySet())
                slice.add(new Pair<ByteBuffer, C>(entry.getKey().duplicate(), ser.fromBytes(ByteBuffer.wrap(entry.getValue()))));
        }
        return slice.iterator();
    }

    @Override
    public synchronized PurgeResults purgeRows(DataDef types, Predicate<Map.Entry<RowColModel, Key>> purgeRowFn,
            Predicate<Map.Entry<RowColModel, Key>> colChooseRowFn, Predicate<Key> colPurgeFn) {
        PurgeResults results = new PurgeResults();
        Iterator<Map.Entry<ByteBuffer, NavigableMap<ByteBuffer, byte[]>>> rowIt = rows.entrySet().iterator();
        while (rowIt.hasNext()) {
            Map.Entry<ByteBuffer, NavigableMap<ByteBuffer, byte[]>> row = rowIt.next();
            // Each row key is turned back into its model and row key before the predicates see it.
            Map.Entry<RowColModel, Key> modelAndRow = bytesToModelAndKey(types, row.getKey());
            NavigableMap<ByteBuffer, byte[]> cols = row.getValue();
            // A purged row counts all its columns as deleted without testing them.
            if (purgeRowFn.apply(modelAndRow)) {
                results.numRowsDeleted++;
                results.numColsDeleted += cols.size();
                rowIt.remove();
            } else if (colChooseRowFn != null && colChooseRowFn.apply(modelAndRow)) {
                // Only rows chosen by colChooseRowFn have their columns tested; a null
                // colChooseRowFn means no column is tested.
                Function<ByteBuffer, Key> bytesToKey = new BytesToKey(modelAndRow.getKey(), StorageUtils.compsOfKey(modelAndRow.getValue()));
                Iterator<ByteBuffer> colIt = cols.keySet().iterator();
                while (colIt.hasNext()) {
                    results.numColsChecked++;
                    if (colPurgeFn.apply(bytesToKey.apply(colIt.next()))) {
                        colIt.remove();
                        results.numColsDeleted++;
                    }
                }
                // A row left with no columns is removed as well, but is not added to
                // numRowsDeleted.
                if (cols.isEmpty())
                    rowIt.remove();
            }
            // Counted for every row, whether it was removed or not.
            results.numRowsChecked++;
        }
        return results;
    }

    @Override
    public synchronized void drop() {
        rows.clear();
    }

    @Override
    public synchronized void truncate() {
        // Same effect as drop: every row is removed.
        rows.clear();
    }

    @Override
    public void flush() {
    }

    @Override
    public void finishBatch() {
    }
}
