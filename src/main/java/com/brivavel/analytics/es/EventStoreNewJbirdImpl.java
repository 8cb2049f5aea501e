/*
 * Keeps an append-only store of serialised events in several jbird tables, each built from the
 * same name, "_evs_" plus the store's table name. The data table holds one row per (time, id,
 * serialised event, version) and answers lookups by id and scans by time range. A count table
 * holds the same rows for puts only and answers size estimates. A tid table maps ids to times, and
 * min/max tables record padded time bounds, globally and per table version. Those bounds are
 * cached in fields: they are filled on first read, widened as events arrive and cleared by
 * truncate, and time-range scans are clamped to them before querying.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.statement.AndExpression;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.MultiQueryBird;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.QueryPattern;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.model.dim.bucket.AdvanceableBucketifier;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.AProperties;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.WhereGroupOption;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A jbird-based implementation of an event store.
 * Event stores are append-only records.  Each entry
 * is indexed on two parameters: a time and a unique
 * identifier.  Pairs of objects can be retrieved by
 * querying on time range.
 *
 *
 * @param <X> The type of elements stored.
 */
public class EventStoreNewJbirdImpl<X> extends AbstractEventES<String, X> {
    private static final Logger logger = LoggerFactory.getLogger(EventStoreNewJbirdImpl.class);

    /** Property key for the DB storage backend to use for the EventStore */
    public static final String PARAM_STORAGE = "storage";
    /** The standard, default storage backend */
    public static final String DEFAULT_STORAGE = "DEFAULT";

    /**
     * Padding, in milliseconds, applied when widening the stored bounds. An event at 50000 writes
     * 40000 to the min table and 60000 to the max table.
     */
    private static final long minMaxDelta = 10000; // 10 seconds

    protected static final String DIM_TIME = "idt",
            DIM_UNIQ = "idu",
            DIM_DATA = "data",
            DIM_TABLE_VERSION = "tableVersion",
            SEL_DATA = "LAST(data)",
            SEL_MIN = "MIN(idt)",
            SEL_MAX = "MAX(idt)",
            SEL_MIN_MAX = "MIN(idt),MAX(idt)";

    /**
     * Millisecond bucketing, so the time group "idt(MS)" keeps each event time distinct.
     */
    protected static final AdvanceableBucketifier<Long, LongType> MS = TimeDim.MS;
    /**
     * One time dimension shared by every table built here, so the time column has the same
     * definition everywhere.
     */
    protected static final TimeDim timeDim = new TimeDim(DIM_TIME, new DataType(DimensionFactory.DimensionType.LONG), 0, TimeDim.makeMIN(TimeDim.UTC), MS);
    /**
     * Version column: data rows and global bounds carry GLOBAL, while per-version min times carry
     * the version number as a decimal string.
     */
    protected static final StringDim verDim = new StringDim(DIM_TABLE_VERSION, 3);
    protected static final String timeGroup = "idt(MS)";
    /**
     * Grouping by millisecond time and then unique id makes a time scan return one row per (time,
     * id) pair, holding that pair's LAST(data).
     */
    protected static final List<String> getGroup = Arrays.asList(timeGroup, DIM_UNIQ), emptyGroup = Arrays.asList();

    /**
     * Version value that marks data rows and the global min/max bounds. Per-version rows differ
     * only in this column, which is how they share the min table.
     */
    public static final String GLOBAL = "global";
    
    protected Bird dataBird; // The event data
    protected Bird countBird; // A count for key frequency estimation
    protected Bird tidBird; // For storing tid info for random access
    protected Bird minTimeBird; // For the starting time
    protected Bird maxTimeBird; // For the ending time

    /**
     * Cached global bounds; null means not loaded or empty store. They are set by refreshTimes and
     * stretchTimeRange and reset by truncate.
     */
    private Long minTime, maxTime;

    /**
     * Fixed prefix and group suffix of every getByTime query, built once in the constructor after
     * dataBird is named.
     */
    private String aqlStart, groupBoth;
    /**
     * Parsed once and reused for each read of the global bounds.
     */
    private final TableSelectStatement stmtMin,stmtMax;

    private Function<? super X,String> ser;
    private Function<String,? extends X> deser;
    private final String evsTableName;

    /**
     * The tid table has time and unique id columns, with one pattern that filters on id and
     * aggregates LAST(idt), so getTId gets the latest recorded time for an id.
     */
    private static TableDef makeTidTable(String tableName, DBDef storage) {
        Dimension[] dims = new Dimension[]{timeDim, new StringDim(DIM_UNIQ, 1)};
        DataDef types = new DataDef(dims);

        List<QueryPattern> tidList = Arrays.asList(
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{
                        WhereGroupOption.NEITHER,
                        WhereGroupOption.WHERE
                }))
        );
        QueryTemplate[] qt = new QueryTemplate[]{new QueryTemplate(tableName, types, tidList, SelectFactory.parseCompSelect("LAST(idt)", types, false))};
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        return new TableDef(tableName, 0, storage, types, qt, props);        
    }

    /**
     * The min table's pattern filters on version and aggregates MIN(idt). Writing any time only
     * lowers the stored value, never raises it.
     */
    private static TableDef makeMinTimeTable(String tableName, DBDef storage) {
        Dimension[] dims = new Dimension[]{timeDim, verDim};
        DataDef types = new DataDef(dims);
        List<QueryPattern> versionList = Arrays.asList(
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.NEITHER, WhereGroupOption.WHERE}))
        );
        QueryTemplate[] qt = new QueryTemplate[]{new QueryTemplate(tableName, types, versionList, SelectFactory.parseCompSelect(SEL_MIN, types, false))};
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        return new TableDef(tableName, 0, storage, types, qt, props);

    }
    /**
     * Counterpart of the min table: MAX(idt) per version, so writing a time can only raise the
     * stored value.
     */
    private static TableDef makeMaxTimeTable(String tableName, DBDef storage) {
        Dimension[] dims = new Dimension[]{timeDim, verDim};
        DataDef types = new DataDef(dims);
        List<QueryPattern> versionList = Arrays.asList(
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.NEITHER, WhereGroupOption.WHERE}))
        );
        QueryTemplate[] qt = new QueryTemplate[]{new QueryTemplate(tableName, types, versionList, SelectFactory.parseCompSelect(SEL_MAX, types, false))};
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        return new TableDef(tableName, 0, storage, types, qt, props);

    }
    
    /**
     * The first pattern serves time scans (time in where and group, id grouped); the second serves
     * id lookups (id in where). Both read LAST(data).
     */
    private static MultiQueryBird makeDataBird(String tableName, DBDef storage) throws IOException {
        /*
         * Here we create the event store with (time, unique) pairs.
         */
        Dimension[] dims = new Dimension[]{timeDim, new StringDim(DIM_UNIQ, 1), new StringDim(DIM_DATA, 2), verDim};
        DataDef types = new DataDef(dims);

        List<QueryPattern> eventList = Arrays.asList(
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.BOTH, WhereGroupOption.GROUP, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER})),
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.NEITHER, WhereGroupOption.WHERE, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER}))
        );

        QueryTemplate[] qt = new QueryTemplate[]{new QueryTemplate(tableName, types, eventList, SelectFactory.parseCompSelect(SEL_DATA, types, false))};
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        props.setInt("cache_size", 20);
        TableDef tableDef = new TableDef(tableName, 0, storage, types, qt, props);

        // The LAST(data) models from this set are pruned in place below, and the pruned set
        // becomes the receiver's model set.
        RowColModelSet totalModelSet = tableDef.aggNameRowColModelSet();
        RowColModelSet minimalModelSet = new RowColModelSet(totalModelSet.getMap());
        Collection<RowColModel> models = minimalModelSet.getMap().get("LAST(data)");
        Collection<RowColModel> toRemove = new ArrayList<RowColModel>();
        for (RowColModel model : models) {
            String modelText = model.model;
            if (modelText.startsWith("//")) toRemove.add(model);
        }
        // Exactly one model whose text starts with "//" must be found. Zero or several raise
        // IllegalArgumentException listing the models.
        if (toRemove.size() != 1) throw new IllegalArgumentException("Could not identify event store row col models: " + models);
        models.removeAll(toRemove);

        // The cast assumes the factory returns a MultiQueryBird for this table definition.
        return (MultiQueryBird) JbirdFactory.makeBackfillReceiver(tableDef, minimalModelSet);
    }

    /**
     * Same four columns as the data table, with COUNT patterns for a grouped time range, a
     * filtered time range and no filter. Both getKeyEstimate methods read it, and it receives only
     * puts.
     */
    private static Bird makeCountBird(String tableName, DBDef storage) throws IOException {
        Dimension[] dims = new Dimension[]{timeDim, new StringDim(DIM_UNIQ, 1), new StringDim(DIM_DATA, 2), verDim};
        DataDef types = new DataDef(dims);

        List<QueryPattern> countList = Arrays.asList(
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.BOTH, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER})),
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.WHERE, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER})),
                new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.NEITHER, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER, WhereGroupOption.NEITHER}))
        );

        QueryTemplate[] qt = new QueryTemplate[]{new QueryTemplate(tableName, types, countList, SelectFactory.parseCompSelect("COUNT", types, false))};
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        props.setInt("cache_size", 20);
        TableDef tableDef = new TableDef(tableName, 0, storage, types, qt, props);
        return JbirdFactory.make(tableDef);

    }

    /**
     * Per-thread lookup statement whose unique id value is replaced on each use.
     */
    private final ThreadLocal<TableSelectStatement> idStmt = new ThreadLocal<TableSelectStatement>() {@Override
    protected TableSelectStatement initialValue() {
        // Reads dataBird's name, so a thread's first get must run after the constructor has
        // assigned dataBird. The id '0' is a placeholder that setId replaces before each query.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select ").append(SEL_DATA).append(" from ").append(dataBird.getName());
        queryBuilder.append(" where ").append(DIM_UNIQ).append("='0'");
        return TableSelectStatement.parse(queryBuilder.toString());
    }
    };

    /**
     * Assumes the WHERE parses to an AndExpression whose first term is an EqualityCondition, which
     * holds for the "where idu='0'" statements built here; other shapes throw ClassCastException.
     * The condition's values list is reduced to the single given id.
     */
    private static final void setId(TableSelectStatement stmt, String idStr) {
        AndExpression and = (AndExpression) stmt.getWhere();
        EqualityCondition eq = (EqualityCondition) (and.expressions.get(0));
        eq.values.clear();
        eq.values.add(idStr);
    }

    /**
     * Builds a new event store; the database is chosen by the storage config property.
     */
    public EventStoreNewJbirdImpl(String tableName, Function<? super X,String> idFactory, Function<? super X,Long> timeFactory, Function<? super X,String> ser, Function<String,? extends X> deser, AProperties config) throws IOException {
        // Raises IllegalArgumentException when no storage property is set, or when the chosen
        // database's counter store type is SCAN.
        super(tableName, idFactory, timeFactory);
        this.ser = ser;
        this.deser = deser;
        this.evsTableName = "_evs_" + tableName;
        String dbName = config.getProperty(PARAM_STORAGE);
        if (dbName == null) throw new IllegalArgumentException("No storage parameter defined for event storage.  Use '" + PARAM_STORAGE + "' to select a database.");
        DBDef dbDef = Config.getInstance().getDB(dbName);
        JbirdFactory.StorageType storage = dbDef.counterStoreType;
        if (storage == JbirdFactory.StorageType.SCAN) throw new IllegalArgumentException("Event store in scan storage is recursive");
        
        // Created first because the queries and statements below embed dataBird's name.
        dataBird = makeDataBird(evsTableName, dbDef);
        countBird = makeCountBird(evsTableName, dbDef);

        TableDef tidTable = makeTidTable(evsTableName, dbDef);
        tidBird = JbirdFactory.make(tidTable);

        TableDef minTimeTable = makeMinTimeTable(evsTableName, dbDef);
        TableDef maxTimeTable = makeMaxTimeTable(evsTableName, dbDef);
        minTimeBird = JbirdFactory.make(minTimeTable);
        maxTimeBird = JbirdFactory.make(maxTimeTable);
        
        logger.info("Made new " + EventStoreNewJbirdImpl.class.getSimpleName() + " with underlying bird " + dataBird);
        aqlStart = "select " + SEL_DATA + " from " + dataBird.getName();
        groupBoth = " group " + StringUtils.join(getGroup, ", ");
        stmtMin = TableSelectStatement.parse("select " + SEL_MIN + " from " + dataBird.getName() + " where " + DIM_TABLE_VERSION + "='" + GLOBAL + "'");
        stmtMax = TableSelectStatement.parse("select " + SEL_MAX + " from " + dataBird.getName() + " where " + DIM_TABLE_VERSION + "='" + GLOBAL + "'");
    }

    /**
     * Parsed on every call; the version number is quoted because the version column is a string
     * dimension.
     */
    private TableSelectStatement stmtVerMin(int tableVersion) {
        return TableSelectStatement.parse("select " + SEL_MIN + " from " + dataBird.getName() + " where " + DIM_TABLE_VERSION + "='" + tableVersion + "'");
    }

    /**
     * Once both bounds are cached they are not reread until truncate clears them. If the store
     * still yields no bounds after a refresh, the result is null.
     */
    @Override
    public Pair<Long,Long> getTimeRange() {
        if (minTime == null || maxTime == null) {
            refreshTimes();
            if (minTime == null || maxTime == null) return null;
        }
        return new Pair<Long,Long>(minTime,maxTime);
    }

    /**
     * Wraps IOException in ServerException, which, since this method declares no checked
     * exceptions, callers need not catch. One bound can stay null if only its table is empty.
     */
    private void refreshTimes() {
        try {
            Long min = readMinTime();
            Long max = readMaxTime();
            // both bounds at zero are treated as no recorded bounds
            if (min != null && max != null && min == 0 && max == 0) {
                minTime = null;
                maxTime = null;
            } else {
                minTime = min;
                maxTime = max;
            }
        } catch (IOException exn) {
            throw new ServerException("Reading time bounds: " + exn.getMessage(), exn);
        }
    }
    
    /**
     * Returns the first row's value of MIN(idt) over GLOBAL rows, or null when the query returns
     * no row.
     */
    private Long readMinTime() throws IOException {
        ResultsSet it = minTimeBird.query(stmtMin);
        if (!it.hasNext()) return null;
        Long start = it.next().getLong();
        logger.debug("eventStore read min time of {}", start);
        return start;
    }

    /**
     * Same as readMinTime but over the max table.
     */
    private Long readMaxTime() throws IOException {
        ResultsSet it = maxTimeBird.query(stmtMax);
        if (!it.hasNext()) return null;
        Long end = it.next().getLong();
        logger.debug("eventStore read max time of {}", end);
        return end;
    }

    /**
     * With an empty cache, the padded value is written and the bound is then re-read, because rows
     * from earlier runs may already hold a wider bound. With a cached bound, the padded value is
     * written only when the event falls outside it, and the cache is set directly. Example: empty
     * store and event 100000 gives min 90000 and max 110000; a later event at 95000 writes
     * nothing; one at 120000 raises max to 130000. Max uses <=, so an event exactly at maxTime
     * still pushes it 10 s further. IOException is only logged, which can leave one bound updated
     * and the other not.
     */
    @Override
    protected synchronized void stretchTimeRange(final long time) {
        try {
            if (minTime == null) {
                minTimeBird.event(new Object[]{time - minMaxDelta, GLOBAL});
                minTime = readMinTime();
            } else if (minTime > time) {
                minTimeBird.event(new Object[]{time - minMaxDelta, GLOBAL});
                minTime = time - minMaxDelta;
            }

            if (maxTime == null) {
                maxTimeBird.event(new Object[]{time + minMaxDelta, GLOBAL});
                maxTime = readMaxTime();
            } else if (maxTime <= time) {
                maxTimeBird.event(new Object[]{time + minMaxDelta, GLOBAL});
                maxTime = time + minMaxDelta;
            }
        } catch (IOException exn) {
            logger.warn("Could not read min / max time: " + exn.getMessage(), exn);
        }
    }

    @Override
    protected void update(AbstractEventES<String,X>.TId tid, X event, boolean isPut) throws IOException {
        // The event is serialised with the supplied function, and the string is stored as the data
        // column.
        String serialised = ser.apply(event);
        Object[] data = new Object[]{tid.time, tid.id, serialised, GLOBAL};
        dataBird.event(data);
        // Only puts reach the count table, so the estimates count puts, not every update.
        if (isPut) countBird.event(data);
    }

    /**
     * Uses this thread's own statement, so concurrent gets cannot overwrite each other's id.
     * LAST(data) gives the latest data stored for the id; only the first row is read, and no row
     * gives null.
     */
    @Override
    public X get(String idStr) throws IOException {
        TableSelectStatement stmt = idStmt.get();
        setId(stmt, idStr);
        Iterator<ResultsRow> it = dataBird.query(stmt);
        if (!it.hasNext()) return null;
        ResultsRow row = it.next();
        return extractData.apply(row);
    }

    private final Function<ResultsRow,X> extractData = new Function<ResultsRow,X>() {
        @Override
        public X apply(ResultsRow row) {
            // Reads the row's aggregate value, LAST(data), and deserialises it.
            String serialised = row.getString();
            return deser.apply(serialised);
        }
    };

    private final Function<ResultsRow,Map.Entry<String,X>> extractPair = new Function<ResultsRow,Map.Entry<String,X>>() {
        @Override
        public Map.Entry<String,X> apply(ResultsRow row) {
            // Column 1 is the unique id, the second group column after the millisecond time.
            String unique = row.getStringFull(1);
            X data = extractData.apply(row);
            return new Pair<String,X>(unique, data);
        }
    };

    /**
     * Null ends default to the cached bounds, and the range is then clamped. With bounds [40000,
     * 130000], (null, 200000) scans 40000 to 130000; (150000, 160000) clamps end to 130000, start
     * then exceeds end, and the result is empty; an end of 30000 gives empty at once. No cached
     * bounds gives an empty iterator.
     */
    @Override
    public Iterator<Map.Entry<String,X>> getByTime(Long start, Long end) throws IOException {
        // Put in our own defaulting.
        Pair<Long,Long> startEnd = getTimeRange();
        if (startEnd == null) {
            logger.warn("event store appears to contain no data");
            return IteratorUtils.<Map.Entry<String,X>>emptyIterator();
        }
        Long globalStart = startEnd.getKey(), globalEnd = startEnd.getValue();
        if (start == null) start = globalStart;
        if (end == null) end = globalEnd;
        
        // See if we've been asked for an exclusively earlier or later segment.
        if (end < globalStart) return IteratorUtils.<Map.Entry<String,X>>emptyIterator();
        if (end > globalEnd) end = globalEnd;
        if (start > end) return IteratorUtils.<Map.Entry<String,X>>emptyIterator();
        if (start < globalStart) start = globalStart;
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(aqlStart);
        queryBuilder.append(" where ").append(DIM_TIME).append(" between ").append(start).append(" and ").append(end);
        queryBuilder.append(groupBoth);

        TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());

        // Rows arrive as one per (time, id) group and are mapped to (id, event) entries as they
        // are iterated.
        Iterator<ResultsRow> it = dataBird.query(stmt);
        if (!it.hasNext()) return IteratorUtils.<Map.Entry<String,X>>emptyIterator();
        return IteratorUtils.map(it, extractPair);
    }

    @Override
    public void flush() throws IOException {
        // Flushed one at a time; an IOException stops the sequence, leaving later tables
        // unflushed.
        dataBird.flush();
        countBird.flush();
        tidBird.flush();
        minTimeBird.flush();
        maxTimeBird.flush();
    }

    @Override
    public void truncate() throws IOException {
        dataBird.truncate();
        countBird.truncate();
        tidBird.truncate();
        minTimeBird.truncate();
        maxTimeBird.truncate();
        // Clearing the cached bounds makes the next getTimeRange reread the emptied tables.
        minTime = maxTime = null;
    }

    @Override
    public void drop() throws IOException {
        dataBird.drop();
        countBird.drop();
        tidBird.drop();
        minTimeBird.drop();
        maxTimeBird.drop();
        // Removes this store from the factory's registry after all five tables are dropped; an
        // earlier IOException skips this.
        EventStoreFactory.forget(getName());
    }
 
    @Override
    public long getKeyEstimate() throws IOException, UnsupportedOperationException {
        Pair<Long,Long> timeRange = getTimeRange();
        // Returns 0 without querying when no time range is known. Otherwise the first row of an
        // unfiltered COUNT is returned, and that row is expected to exist.
        if (timeRange == null || timeRange.getKey() == null) return 0;
        TableSelectStatement stmt = TableSelectStatement.parse("select COUNT from " + evsTableName);
        Iterator<ResultsRow> iterator = countBird.query(stmt);
        return iterator.next().getLong();
    }
    
    @Override
    public Iterator<Map.Entry<Long, Long>> getKeyEstimate(Long start, Long end, Group bucket) throws IOException, UnsupportedOperationException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select COUNT from " + evsTableName);
        queryBuilder.append(" where ").append(DIM_TIME).append(" between ").append(start).append(" and ").append(end);
        // bucket.buckets becomes the time grouping granularity. Without a bucket, one total row
        // comes back.
        if (bucket != null) queryBuilder.append(" group " + DIM_TIME + "(" + bucket.buckets + ")");
        TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());
        Iterator<ResultsRow> iterator = countBird.query(stmt);
        if (bucket == null) {
            // The ungrouped total is returned as a single entry with a null key.
            Map.Entry<Long, Long> pair = new Pair<Long, Long>(null, iterator.next().getLong());
            return IteratorUtils.singletonIterator(pair);
        } else {
            return IteratorUtils.map(iterator, extractTimeFunction);
        }
    }
    
    private static FunctionUtils.NamedFunction<ResultsRow, Map.Entry<Long, Long>> extractTimeFunction
        = new FunctionUtils.NamedFunction<ResultsRow, Map.Entry<Long, Long>>("extractTime") {
        @Override
        public Map.Entry<Long, Long> apply(ResultsRow row) {
            Pair<Long, Long> pair = new Pair<Long, Long>(null, null);
            // Column 0 is the bucket time and column 1 its count.
            pair.setFst(row.getLongFull(0));
            pair.setValue(row.getLongFull(1));
            return pair;
        }
    };

    @Override
	public String toString() {
		// Includes the identity hash code so instances over the same table can be told apart in
		// logs.
		return getClass().getSimpleName() + "[" + hashCode() + "]" + "(" + tableName + ")";
	}

    /* We can leverage the event store as a tid store */
    @Override
    protected void putTId(AbstractEventES<String, X>.TId tid) throws IOException {
        // LAST(idt) in the tid table makes a later write for the same id the one getTId sees.
        tidBird.event(new Object[]{tid.time, tid.id});
    }
    
    @Override
    protected AbstractEventES<String, X>.TId getTId(String id) throws IOException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(("select LAST(idt) from " + evsTableName));
        queryBuilder.append(" where ").append(DIM_UNIQ).append("='0'");
        // Built fresh on each call rather than per thread, so concurrent calls share no statement.
        TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());
        // the id is set on the parsed statement, not spliced into the query text
        setId(stmt, id);
        Iterator<ResultsRow> iterator = tidBird.query(stmt);
        ResultsRow row = null;
        Long time;
        // Returns null when there is no row, a null row or a null time; otherwise a TId with the
        // found time and the given id.
        if (!iterator.hasNext() || (row = iterator.next()) == null || (time = row.getLongFull(0)) == null) return null;
        return new TId(time, id);
    }
    
    @Override
    protected Long getMinTimeUncached(int tableVersion) throws IOException {
        // Reads the minimum stored under this version's string, not under GLOBAL; an empty result
        // gives null.
        ResultsSet it = minTimeBird.query(stmtVerMin(tableVersion));
        if (!it.hasNext()) return null;
        Long minTime = it.next().getLong();
        // a zero time is treated as no recorded time
        if (minTime != null && minTime == 0) return null;
        logger.debug("eventStore read version {} min time of {}", tableVersion, minTime);
        return minTime;
    }

    @Override
    protected void putMinTimeUncached(int tableVersion, long time) throws IOException {
        // Version-specific rows share the min table with the global bound. Because the table
        // aggregates MIN, repeated writes keep the earliest time.
        minTimeBird.event(new Object[]{time, Integer.toString(tableVersion)});
    }
}
