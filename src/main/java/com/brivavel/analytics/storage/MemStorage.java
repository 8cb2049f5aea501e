package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Pair;
import com.google.common.base.Predicate;

import java.util.ArrayList;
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
     * model -> row -> column -> counter. Rows are matched ignoring bucket ids, because the default
     * bucket may be written as null or "".
     */
    private final Map<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>> models = new HashMap<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>>();

    public MemStorage(String name, DataDef types, Accumulator<C> acc) {
        this.name = name;
        this.types = types;
        this.acc = acc;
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
    public synchronized void aggregate(RowColModel model, Key row, Key col, C value) {
        NavigableMap<Key, NavigableMap<Key, C>> rows = models.get(model);
        if (rows == null) {
            rows = new TreeMap<Key, NavigableMap<Key, C>>(Key.cmpNoBuckets);
            models.put(model, rows);
        }
        NavigableMap<Key, C> cols = rows.get(row);
        if (cols == null) {
            cols = new TreeMap<Key, C>(Key.cmp);
            // the caller goes on to change its keys, so keep copies
            rows.put(row.copy(), cols);
        }
        cols.put(col.copy(), acc.accumulate(cols.get(col), value));
    }

    @Override
    public Iterator<Map.Entry<Key, C>> getSlice(RowColModel model, Key row, Key minCol, Key maxCol) {
        List<Map.Entry<Key, C>> slice = new ArrayList<Map.Entry<Key, C>>();
        byte[][] rowComps = StorageUtils.compsOfKey(row);
        synchronized (this) {
            NavigableMap<Key, NavigableMap<Key, C>> rows = models.get(model);
            NavigableMap<Key, C> cols = rows == null ? null : rows.get(row);
            if (cols != null) {
                for (Map.Entry<Key, C> entry : cols.subMap(minCol, true, maxCol, true).entrySet()) {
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
        return CassandraStorageBase.keyOfCompBytes(types.dims, model.rowBucketIdsPerDim, rowComps, model.colBucketIdsPerDim,
                StorageUtils.compsOfKey(col));
    }

    @Override
    public synchronized PurgeResults purgeRows(DataDef types, Predicate<Map.Entry<RowColModel, Key>> purgeRowFn,
            Predicate<Map.Entry<RowColModel, Key>> colChooseRowFn, Predicate<Key> colPurgeFn) {
        PurgeResults results = new PurgeResults();
        for (Map.Entry<RowColModel, NavigableMap<Key, NavigableMap<Key, C>>> modelRows : models.entrySet()) {
            RowColModel model = modelRows.getKey();
            Iterator<Map.Entry<Key, NavigableMap<Key, C>>> rows = modelRows.getValue().entrySet().iterator();
            while (rows.hasNext()) {
                Map.Entry<Key, NavigableMap<Key, C>> row = rows.next();
                Pair<RowColModel, Key> modelAndRow = new Pair<RowColModel, Key>(model, row.getKey());
                NavigableMap<Key, C> cols = row.getValue();
                if (purgeRowFn.apply(modelAndRow)) {
                    results.numRowsDeleted++;
                    results.numColsDeleted += cols.size();
                    rows.remove();
                } else if (colChooseRowFn != null && colChooseRowFn.apply(modelAndRow)) {
                    byte[][] rowComps = StorageUtils.compsOfKey(row.getKey());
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
        logger.info("Purge {} -- {}", name, results);
        return results;
    }

    @Override
    public synchronized void drop() {
        models.clear();
    }

    @Override
    public synchronized void truncate() {
        models.clear();
    }

    @Override
    public void flush() {
    }

    @Override
    public void finishBatch() {
    }

    @Override
    public synchronized JSONObject stats() {
        long rows = 0, cols = 0;
        for (NavigableMap<Key, NavigableMap<Key, C>> modelRows : models.values()) {
            rows += modelRows.size();
            for (NavigableMap<Key, C> rowCols : modelRows.values())
                cols += rowCols.size();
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
