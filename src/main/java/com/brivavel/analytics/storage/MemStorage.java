package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Pair;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the counters in memory, as Cassandra would store them: rows of sorted columns for each
 * model, with slices read inclusive at both ends.
 */
public class MemStorage<C> extends AggregateStorage<C> {
    private static Logger logger = LoggerFactory.getLogger(MemStorage.class);

    private final String name;
    private final DataDef types;
    private final Accumulator<C> acc;
    /**
     * model -> row -> column -> counter, guarded by itself. Rows and columns are keyed by their
     * non-null components only, as Cassandra keys them, so storages over other versions of the
     * table's dimensions can share them. Rows are matched ignoring bucket ids, because the default
     * bucket may be written as null or "".
     */
    private final Map<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>> models;

    public MemStorage(String name, DataDef types, Accumulator<C> acc) {
        this(name, types, acc, new HashMap<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>>());
    }

    /** Shares the counters of another storage, read and written through these dimensions. */
    public MemStorage(MemStorage<C> shared, DataDef types) {
        this(shared.name, types, shared.acc, shared.models);
    }

    private MemStorage(String name, DataDef types, Accumulator<C> acc, Map<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>> models) {
        this.name = name;
        this.types = types;
        this.acc = acc;
        this.models = models;
    }

    private static Key crushed(Key key) {
        return new Key(Arrays.asList(key.crushNulls().comps()));
    }

    @Override
    public JbirdFactory.StorageType type() {
        return JbirdFactory.StorageType.MEM;
    }

    @Override
    public AggregateType aggregateType() {
        return AggregateType.RMW;
    }

    @Override
    public void aggregate(RowColModel model, Key row, Key col, C value) {
        // crushed keys are copies, as the caller goes on to change its keys
        Key rowKey = crushed(row), colKey = crushed(col);
        synchronized (models) {
            NavigableMap<Key, NavigableMap<Key, C>> rows = models.get(model);
            if (rows == null) {
                rows = new TreeMap<Key, NavigableMap<Key, C>>(Key.cmpNoBuckets);
                models.put(model, rows);
            }
            NavigableMap<Key, C> cols = rows.get(rowKey);
            if (cols == null) {
                cols = new TreeMap<Key, C>(Key.cmp);
                rows.put(rowKey, cols);
            }
            cols.put(colKey, acc.accumulate(cols.get(colKey), value));
        }
    }

    @Override
    public Iterator<Map.Entry<Key, C>> getSlice(RowColModel model, Key row, Key minCol, Key maxCol) {
        List<Map.Entry<Key, C>> slice = new ArrayList<Map.Entry<Key, C>>();
        byte[][] rowComps = StorageUtils.compsOfKey(row);
        synchronized (models) {
            NavigableMap<Key, NavigableMap<Key, C>> rows = models.get(model);
            NavigableMap<Key, C> cols = rows == null ? null : rows.get(crushed(row));
            if (cols != null) {
                for (Map.Entry<Key, C> entry : cols.subMap(crushed(minCol), true, crushed(maxCol), true).entrySet()) {
                    // The counter goes out as a fresh value made by acc, because readers merge
                    // into the values they get (a TopSummary absorbs into its first argument).
                    slice.add(new Pair<Key, C>(mergedKey(model, rowComps, entry.getKey()), acc.accumulate(null, entry.getValue())));
                }
            }
        }
        logger.debug("{}: {} columns from model {}, row {}, columns [{}, {}]", new Object[] { name, slice.size(), model, row, minCol, maxCol });
        return slice.iterator();
    }

    /**
     * The whole key of a column, built as Cassandra storage builds it, by each dimension from its
     * row and column parts.
     */
    private Key mergedKey(RowColModel model, byte[][] rowComps, Key col) {
        byte[][] colComps = new byte[types.length][];
        StorageUtils.expand(types.length, StorageUtils.compsOfKey(col), model.colMap(), colComps);
        return CassandraStorageBase.keyOfCompBytes(types.dims, model.rowBucketIdsPerDim, rowComps, model.colBucketIdsPerDim, colComps);
    }

    @Override
    public PurgeResults purgeRows(DataDef types, Predicate<Map.Entry<RowColModel, Key>> purgeRowFn,
            Predicate<Map.Entry<RowColModel, Key>> colChooseRowFn, Predicate<Key> colPurgeFn) {
        PurgeResults results = new PurgeResults();
        synchronized (models) {
        for (Map.Entry<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>> modelRows : models.entrySet()) {
            // the model and its rows as these dimensions place them
            RowColModel model = new RowColModel(types, modelRows.getKey().model);
            Integer[] rowMap = model.rowMap();
            Iterator<Map.Entry<Key, NavigableMap<Key, C>>> rows = modelRows.getValue().entrySet().iterator();
            while (rows.hasNext()) {
                Map.Entry<Key, NavigableMap<Key, C>> row = rows.next();
                Key rowKey = new Key(types.length);
                for (int i = 0; i < rowMap.length; i++)
                    rowKey.setComp(rowMap[i], row.getKey().comp(i));
                Pair<RowColModel, Key> modelAndRow = new Pair<RowColModel, Key>(model, rowKey);
                NavigableMap<Key, C> cols = row.getValue();
                if (purgeRowFn.apply(modelAndRow)) {
                    results.numRowsDeleted++;
                    results.numColsDeleted += cols.size();
                    rows.remove();
                } else if (colChooseRowFn != null && colChooseRowFn.apply(modelAndRow)) {
                    byte[][] rowComps = StorageUtils.compsOfKey(rowKey);
                    Iterator<Key> colKeys = cols.keySet().iterator();
                    while (colKeys.hasNext()) {
                        results.numColsChecked++;
                        if (colPurgeFn.apply(mergedKey(model, rowComps, colKeys.next()))) {
                            colKeys.remove();
                            results.numColsDeleted++;
                        }
                    }
                    if (cols.isEmpty())
                        rows.remove();
                }
                results.numRowsChecked++;
            }
        }
        }
        logger.info("Purge {} -- {}", name, results);
        return results;
    }

    @Override
    public void drop() {
        synchronized (models) {
            models.clear();
        }
    }

    @Override
    public void truncate() {
        synchronized (models) {
            models.clear();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void finishBatch() {
    }

    @Override
    public JSONObject stats() {
        long rows = 0, cols = 0;
        synchronized (models) {
            for (NavigableMap<Key, NavigableMap<Key, C>> modelRows : models.values()) {
                rows += modelRows.size();
                for (NavigableMap<Key, C> rowCols : modelRows.values())
                    cols += rowCols.size();
            }
        }
        JSONObject stats = new JSONObject();
        stats.put("mem.rows", rows);
        stats.put("mem.columns", cols);
        return stats;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + name + "]";
    }
}
