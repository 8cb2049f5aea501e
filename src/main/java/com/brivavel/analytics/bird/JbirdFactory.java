package com.brivavel.analytics.bird;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.compute.AggregateFactory.AggregateType;
import com.brivavel.analytics.compute.AggregateFactory.ApproxTop;
import com.brivavel.analytics.compute.AggregateFactory.Percentile;
import com.brivavel.analytics.compute.CountThenEstimate;
import com.brivavel.analytics.compute.ForcedIdempotent;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.config.Version;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.AggregateTemplate;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.QueryPattern;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.DimensionFactory.DimensionType;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.storage.AggregateStorage;
import com.brivavel.analytics.storage.CachedStorage;
import com.brivavel.analytics.storage.DevNullStorage;
import com.brivavel.analytics.storage.FilteredStorage;
import com.brivavel.analytics.storage.HectorCounterStorage;
import com.brivavel.analytics.storage.HectorRMWStorage;
import com.brivavel.analytics.storage.HectorValueStorage;
import com.brivavel.analytics.storage.MemSerStorage;
import com.brivavel.analytics.storage.MemStorage;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Serialiser;
import com.brivavel.util.WhereGroupOption;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory functions for producing Bird objects, which represent tables and their aggregates.
 */
public class JbirdFactory {

  private static Logger logger = LoggerFactory.getLogger(JbirdFactory.class);

  /** True if the castle CF storage is operational */
  public static final boolean castleRunning = new File("/sys/fs/castle-fs").exists();

  static {
    if (!castleRunning) {
      logger.debug("Castle not running");
    } else {
      logger.debug("Castle running");
    }
  }

  /**
   * Storage options for aggregates.
   */
  public static enum StorageType {
    /** Use storage backed by Castle. */
    CASTLE,
    /** Use storage backed by Cassandra. */
    CASSANDRA,
    /** Use storage backed by HBase. */
    HBASE,
    /** Use storage backed by Hypertable. */
    HYPERTABLE,
    /** Use MemStorage (non-serialising version). */
    MEM,
    /** Use MemSerStorage (serialising version). */
    MEMSER,
    /** Do not store aggregates. Answer queries by scanning the event store. */
    SCAN,
    /** Do not store aggregates. */
    NONE,
    /** Use a distributed storage */
    DISTRIBUTED;

    /**
     * Static factory method which returns a StorageType enum which corresponds to the provided string.
     * 
     * @param string
     *          The string being parsed.
     * @return A StorageType enum specified explicitly by the string (if any), NONE otherwise.
     */
    public static StorageType parse(String string) {
      if (string == null) {
        return NONE;
      }
      // The comparison ignores case, and "null" in any case means NONE. valueOf throws
      // IllegalArgumentException for any name that is not a constant.
      final String str = string.toUpperCase(Parameters.locale);
      if ("NULL".equals(str)) {
        return NONE;
      } else {
        return StorageType.valueOf(str);
      }
    }

    /**
     * Whether measures are stored in memory. If true, then initialisation is fast, but the storage will also be
     * volatile.
     */
    public boolean isMemory() {
      // SCAN counts as memory although it keeps nothing. NONE and DISTRIBUTED count as persistent
      // under this rule.
      return this == MEM || this == MEMSER || this == SCAN;
    }

    /**
     * Whether measures persist to disk.
     */
    public boolean isPersistent() {
      return !isMemory();
    }
  }



  public static boolean reUseMemStorage = false;
  private static Map<String, MemStorage> memStorageCache = new HashMap<String, MemStorage>();

  public static void dropMemStorage(String storageName) {
    synchronized (memStorageCache) {
      memStorageCache.remove(storageName);
    }
  }

  public static void dropMemStorage() {
    synchronized (memStorageCache) {
      memStorageCache.clear();
    }
  }

  
  @SuppressWarnings("unchecked")
  private static AggregateStorage makeStorageSingle(TableDef tableDef, AggregateTemplate aggTemplate)
      throws IOException {
    final String indent = "   ";
    // Storages get a copy of the table properties, never the table's own object. A missing
    // properties object becomes an empty one.
    AProperties tableProps = tableDef.props();
    if (tableProps == null) {
      tableProps = new AProperties();
    } else {
      tableProps = tableProps.copy();
    }
    final String name = tableDef.name;
    final DataDef types = tableDef.types();
    final Aggregate aggregate = aggTemplate.getSelect();

    final DBDef dbDef = tableDef.getDBDef();
    final AProperties counterStoreProps = dbDef.counterStoreProps;

    // An idempotent table can only hold idempotent aggregates. Anything else is rejected before
    // any storage is created.
    if (tableDef.isIdempotent()) {
      if (!aggregate.isIdempotent()) {
        throw new IllegalArgumentException("Idempotence inconsistency: table is idempotent, but aggregate is not: "
            + aggregate.toAQLString() + " of type " + aggregate.getClass().getSimpleName());
      }
    }

    final StorageType storageType = dbDef.counterStoreType;
    AggregateStorage aggStorage;
    // The storage name has the same "table_suffix" form that birdNameFromTableName produces.
    final String storageName = tableDef.name + "_" + aggregate.cfSuffix();
    Accumulator acc;
    Serialiser ser;

    switch (storageType) {
    case NONE:
      aggStorage = new DevNullStorage<Long>();
      break;
    case SCAN:
      // The only change is that type() reports SCAN. makeScanOrJbird checks exactly this to answer
      // queries with a ScanBird instead of a Jbird over empty storage.
      aggStorage = new DevNullStorage<Long>() {
        @Override
        public StorageType type() {
          return storageType;
        }
      };
      break;
    case MEM:
      // When reuse is on, the counters of one MemStorage per storage name (table name plus
      // aggregate suffix) outlive the bird that made it. A rebuilt bird sees the earlier contents,
      // through its own dimensions, until dropMemStorage removes the entry.
      if (reUseMemStorage) {
        synchronized (memStorageCache) {
          MemStorage<Object> shared = memStorageCache.get(storageName);
          if (shared == null) {
            shared = new MemStorage<Object>(storageName, types, aggregate.getAccumulator());
            memStorageCache.put(storageName, shared);
          }
          aggStorage = new MemStorage<Object>(shared, types);
        }
      } else {
        aggStorage = new MemStorage<Object>(storageName, types, aggregate.getAccumulator());
      }
      break;
    case MEMSER:
      aggStorage = new MemSerStorage<Object>(storageName, types, aggregate.getAccumulator(), aggregate.getSerialiser());
      break;
    case CASSANDRA:
      acc = aggregate.getAccumulator();
      ser = aggregate.getSerialiser();
      // The value-storage test comes before the accumulator tests. An aggregate that qualifies for
      // value storage therefore never gets counter storage, even if its accumulator is sumLong.
      if (isValueStorage(aggregate, aggTemplate.getSelect())) {
        aggStorage = new HectorValueStorage<Object>(storageName, name, types, counterStoreProps, tableProps, ser);
      } else if (acc == Accumulator.sumLong) {
        aggStorage = new HectorCounterStorage(storageName, name, types, counterStoreProps, tableProps);
      } else {
        aggStorage = new HectorRMWStorage<Object>(storageName, name, types, counterStoreProps, tableProps, acc, ser);
      }
      break;
    case CASTLE:
      // This fails early with a clear message rather than at the reflective load.
      if (!castleRunning) {
        throw new IllegalArgumentException("Cannot create " + StorageType.CASTLE.name()
            + " storage -- castle not running.");
      }
      acc = aggregate.getAccumulator();
      ser = aggregate.getSerialiser();
      final String castleClass;
      if (isValueStorage(aggregate, aggTemplate.getSelect())) {
        castleClass = "com.brivavel.analytics.storage.CastleValueStorage";
      } else if (acc == Accumulator.sumLong || acc == Accumulator.minLong || acc == Accumulator.maxLong) {
        castleClass = "com.brivavel.analytics.storage.CastleLongCounterStorage";
      } else if (acc == Accumulator.sumDouble || acc == Accumulator.minDouble || acc == Accumulator.maxDouble) {
        castleClass = "com.brivavel.analytics.storage.CastleDoubleCounterStorage";
      } else if (acc == Accumulator.sumInt) {
        castleClass = "com.brivavel.analytics.storage.CastleIntCounterStorage";
      } else if (acc == CountThenEstimate.acc) {
        castleClass = "com.brivavel.analytics.storage.CastleApproxCountDistCounterStorage";
      } else {
        castleClass = "com.brivavel.analytics.storage.CastleRMWStorage";
      }
      // These classes are loaded by name. Each one must have a public constructor with exactly
      // this parameter list, and the arguments passed to createClass must follow the same order.
      Class<?>[] args = { String.class, DataDef.class, Accumulator.class, Serialiser.class, AProperties.class };
      aggStorage = createClass(castleClass, args, name, types, acc, ser, counterStoreProps);

      break;
    case HBASE:
      acc = aggregate.getAccumulator();
      ser = aggregate.getSerialiser();
      String hbaseClass;
      if (isValueStorage(aggregate, aggTemplate.getSelect())) {
        hbaseClass = "com.brivavel.analytics.storage.HBaseValueStorage";
      } else if (acc == Accumulator.sumLong) {
        hbaseClass = "com.brivavel.analytics.storage.HBaseCounterStorage";
      } else {
        hbaseClass = "com.brivavel.analytics.storage.HBaseRMWStorage";
      }
      args = new Class<?>[] { String.class, DataDef.class, Accumulator.class, Serialiser.class, AProperties.class };
      aggStorage = createClass(hbaseClass, args, name, types, acc, ser, counterStoreProps);
      break;
    case HYPERTABLE:
      acc = aggregate.getAccumulator();
      String hypertableClass;
      if (isValueStorage(aggregate, aggTemplate.getSelect())) {
        hypertableClass = "com.brivavel.analytics.storage.HypertableValueStorage";
      } else if (acc == Accumulator.sumLong) {
        hypertableClass = "com.brivavel.analytics.storage.HypertableCounterStorage";
      } else {
        hypertableClass = "com.brivavel.analytics.storage.HypertableRMWStorage";
      }
      // Hypertable storages take only a name and a serialiser. Their constructors must match this
      // shorter signature.
      args = new Class<?>[] { String.class, Serialiser.class };
      aggStorage = createClass(hypertableClass, args, name, aggregate.getSerialiser());
      break;
    case DISTRIBUTED:
      args = new Class<?>[] { String.class, DataDef.class };
      // DISTRIBUTED returns straight away, so this storage is never wrapped in the CachedStorage
      // below, even when cache_size is positive.
      return createClass("com.brivavel.analytics.storage.distributed.SimpleAdapter", args, name, types);
    default:
      throw new IllegalArgumentException("Unknown collection type");
    }

    // Wrap storage in a cache
    int cacheSize = tableProps.getInt("cache_size", 0);
    if (cacheSize > 0) {
      aggStorage = new CachedStorage(aggStorage, aggregate.getAccumulator(), cacheSize, tableProps);
    }

    return aggStorage;
  }

  /**
   * isValueStorage checks an aggregate to see if it should be stored as the value itself, in which case a value storage
   * should be used, or an incremental sum or update, in which case a counter store or an rmw store is the appropriate
   * choice. If the aggregate is unitLong, overwrite or if it is not the same as aggOriginal (which is the aggregate
   * from the originating tableDef, which may differ if it's needed for final calculations) then only value storage will
   * work.
   */
  @SuppressWarnings("rawtypes")
  private static boolean isValueStorage(Aggregate agg, Aggregate aggOriginal) {
    final Accumulator acc = agg.getAccumulator();
    // Overwrite and unitLong values, and any aggregate that is not the table's own select, must be
    // stored as whole values. Incrementing a counter or doing read-modify-write would give wrong
    // results for them.
    return acc == Accumulator.unitLong || acc == Accumulator.overwrite || (agg != aggOriginal);
  }

  /**
   * Storages are loaded reflectively so that their jars can be left off the classpath until that
   * storage type is chosen. Any failure, including an exception thrown inside the constructor,
   * comes back as a ServerException.
   */
  private static AggregateStorage<?> createClass(String classname, Class<?>[] argClasses, Object... args) {
    Class<AggregateStorage<?>> clazz;
    try {
      @SuppressWarnings("unchecked")
      Class<AggregateStorage<?>> cast = (Class<AggregateStorage<?>>) Class.forName(classname);
      clazz = cast;
    } catch (ClassNotFoundException e) {
      throw new ServerException(String.format(
          "Class '%s' not found, do you have the castle storage jar in your classpath?", classname), e);
    }
    Constructor<AggregateStorage<?>> cons;
    try {
      cons = clazz.getConstructor(argClasses);
    } catch (NoSuchMethodException e) {
      throw new ServerException(String.format("Constructor not found for class '%s' - perhaps a version mismatch?",
          classname), e);
    }
    try {
      return cons.newInstance(args);
    } catch (Exception e) {
      throw new ServerException(String.format("Error instantiating class '%s'", classname), e);
    }
  }

  private static AbstractSingleQueryBird makeSingleBird(String birdName, TableDef tableDef, AggregateTemplate aggTemplate)
      throws IOException {
    @SuppressWarnings("rawtypes")
    final AggregateStorage aggStorage = makeStorageSingle(tableDef, aggTemplate);
    try {
      return makeSingleBird(birdName, tableDef, aggTemplate, aggStorage);
    } catch (Exception exn) {
      throw new ServerException("Could not create bird for table: " + exn.getMessage(), exn);
    }
  }

  /**
   * makeSingleDeltaBird makes a bird which can update only one AggregateStorage, and which also filters out dimension
   * values based on the models provided in rowColModels. This is used when we are back-populating only some aggregates
   * while others have received updates.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static AbstractSingleQueryBird makeSingleDeltaBird(String birdName, TableDef tableDef,
      AggregateTemplate aggTemplate, Set<RowColModel> rowColModels) throws IOException {
    assert rowColModels != null;
    logger.info("Make delta bird for select '{}' models = {}", aggTemplate.getSelect(), rowColModels);
    AggregateStorage aggStorage = makeStorageSingle(tableDef, aggTemplate);
    aggStorage = new FilteredStorage(tableDef.types(), aggStorage, rowColModels);
    try {
      return makeSingleBird(birdName, tableDef, aggTemplate, aggStorage);
    } catch (Exception exn) {
      throw new ServerException("Could not create bird for table: " + exn.getMessage(), exn);
    }
  }

  @SuppressWarnings({ "unchecked" })
  private static AbstractSingleQueryBird makeSingleBird(String birdName, TableDef tableDef,
      AggregateTemplate aggregateTemplate, AggregateStorage aggStorage) {
    AggregateTemplate aggTemplate = aggregateTemplate;

    final Aggregate aggregate = aggTemplate.getSelect();
    @SuppressWarnings({ "rawtypes" })
    final AggregateTemplate validate = (AggregateTemplate) aggregate.validate(aggTemplate);
    aggTemplate = validate;

    final AggregateType aggregateType = aggregate.type();
    // With forced selection off, the bird takes every pattern, which the approximate top-k needs.
    if (aggregateType == AggregateType.APPROX_TOP) {
      // Don't force selection - take all patterns
      aggTemplate = aggTemplate.forceSelect(false);
    }
    AbstractSingleQueryBird bird;
    Aggregate unforced = aggregate;
    // A percentile stores its underlying aggregate with the percentile column forced optional.
    // PercentileBird then computes the percentile from that at query time.
    if (aggregateType == AggregateType.PERCENTILE) {
      final Percentile selectP = (Percentile) aggregate;
      final AggregateTemplate underlyingQt = aggTemplate.forceOptional(selectP.columnIndex());
      final AggregateTemplate underlyingQt2 = new AggregateTemplate(underlyingQt, selectP.underlying());
      bird = makeScanOrJbird(birdName, tableDef, underlyingQt2, tableDef.version, tableDef.props().copy(), aggStorage);
      bird = new PercentileBird(selectP.columnIndex(), selectP.perc, bird);
    } else {
      if (aggregate instanceof ForcedIdempotent) {
        final ForcedIdempotent forced = (ForcedIdempotent) aggregate;
        unforced = forced.underlying();
        // A negative forced index means "use the table's primary key".
        int primaryKey = forced.forcedGroupIndex();
        if (primaryKey < 0) {
          primaryKey = tableDef.getPrimaryKeyIndex();
        }
        @SuppressWarnings("rawtypes")
        final Accumulator accFinal = ((ForcedIdempotent) aggregate).accUnderlying();
        // We have to extend the aggTemplate so that we can force the primary key
        final AggregateTemplate forcedQt = aggTemplate.forceGroup(primaryKey, true);
        // FIXME make this a single storage maybe?
        bird = makeScanOrJbird(birdName, tableDef, forcedQt, tableDef.version, tableDef.props().copy(), aggStorage);
        // Wrap a bird around that which calculates the final aggregate
        bird = new ForceGroupBird(primaryKey, bird, accFinal);
      } else {
        bird = makeScanOrJbird(birdName, tableDef, aggTemplate, tableDef.version, tableDef.props().copy(), aggStorage);
      }
    }
    // The cast uses the unforced aggregate, so an ApproxTop wrapped in ForcedIdempotent still
    // works. ApproxTopBird always ends up as the outermost wrapper.
    if (aggregateType == AggregateType.APPROX_TOP) {
      final ApproxTop<?> sel = (ApproxTop<?>) unforced;
      final int index = sel.columnIndex();
      final int size = sel.k;
      final int maxSize = sel.maxSize;
      return new ApproxTopBird(bird, index, size, maxSize);
    } else {
      return bird;
    }
  }

  private static AbstractSingleQueryBird makeScanOrJbird(String birdName, TableDef tableDef, AggregateTemplate aggTemplate,
      int version, AProperties props, AggregateStorage aggStorage) {
    if (aggStorage.type() == StorageType.SCAN) {
      final AProperties esProps = tableDef.eventStoreProps();
      // Without event store properties, the ScanBird is built without an explicit store.
      if (esProps == null || esProps.isEmpty()) {
        return new ScanBird(birdName, tableDef, version, props, aggTemplate);
      } else {
        final EventStore<String, Key> store = EventStoreFactory.makeOrGetKeyStore(tableDef, esProps);
        return new ScanBird(store, birdName, tableDef, version, props, aggTemplate);
      }
    } else {
      return new Jbird(birdName, tableDef.types(), version, aggStorage, props, aggTemplate);
    }
  }

  /**
   * Creates an ad-hoc bird for queries of the form <code>SELECT aggregates... GROUP x, y: drill...</code>, answered by
   * scanning the event store.
   * 
   * @return A bird for answering the query
   * @throws IOException
   */
  public static Queryable makeAdhoc(TableDef table, TableSelectStatement stmt) throws IOException {
    logger.info("Make ad-hoc for {}", stmt);
    if (stmt == null) {
      throw new UnsupportedOperationException("Ad-hoc queries must use AQL");
    }

    final DataDef types = table.types();
    final AProperties props = new AProperties();
    // Ad-hoc templates are built from the statement itself, so pattern checking is turned off.
    props.setBoolean("check_patterns", false);
    final AProperties esProps = table.eventStoreProps();
    QueryTemplate[] queryTemplate;
    if (esProps == null || esProps.isEmpty()) {
      throw new IllegalArgumentException("Cannot run ad-hoc query on empty event store!");
    }
    // Each event store property is copied with an "event_store_" prefix. For example, "path"
    // becomes "event_store_path".
    for (Map.Entry<String, String> entry : esProps.asMap().entrySet()) {
      props.setProperty("event_store_" + entry.getKey(), entry.getValue());
    }
    // Create a pattern from the where/groups
    final WhereGroupOptionVector whereGroupOpts = new WhereGroupOptionVector(types.length);
    for (Group group : stmt.getGroups()) {
      whereGroupOpts.set(types.indexOf(group.columnName), WhereGroupOption.GROUP);
    }
    final QueryPattern pattern = new QueryPattern(types, whereGroupOpts);

    // Sort out the selects
    final List<SelectExpression> sList = stmt.getSelects();
    // A null drill type means the selects are ordinary aggregates. Anything else turns the query
    // into a COUNT drill-down.
    final DrillType drillType = DrillType.getDrillType(sList);

    if (drillType == null) {
      // Normal selects
      props.setBoolean("drill", false);
      props.setBoolean("store", false);
      queryTemplate = new QueryTemplate[sList.size()];
      for (int i = 0; i < queryTemplate.length; i++) {
        final AbstractCompositeSelect si = SelectFactory.makeFromSelectExpression(sList.get(i), table.types(), false);
        queryTemplate[i] = new QueryTemplate(table.name, table.types(), Arrays.asList(pattern), si);
      }
    } else {
      // just drill
      queryTemplate = new QueryTemplate[] { new QueryTemplate(table.name, table.types(),
          Arrays.asList(pattern), SelectFactory.COUNT) };
      props.setBoolean("drill", true);
      props.setBoolean("store", true);
    }
    // Version 0 and SCAN storage mean the ad-hoc table stores no aggregates. Every select is
    // answered by scanning the event store.
    final TableDef adHocTable = new TableDef(table.name, 0, DBDef.createForStorage("adhoc", StorageType.SCAN), table.types(),
        queryTemplate, props);
    return make(adHocTable);
  }

  /**
   * Static factory method for making a bird with the given table definition. This method provides a layer of
   * indirection over the various storage implementations. It can optionally add key dimensions and create a store
   * bird.
   * 
   * @param tableDef
   *          The definition of the table to make a bird for.
   * @throws IOException
   */
  public static Bird make(TableDef tableDef) throws IOException {
    final boolean storing = tableDef.isStoringEvents();
    final boolean drill = tableDef.isDrilldown();
    if (!storing && !drill) {
      return makeCountersOnly(tableDef);
    } else {
      // store stays null when the table does not store events. StoreBird and DrillBird receive it
      // as it is.
      EventStore store = null; // populated iff storing == true
      if (storing) {
        store = EventStoreFactory.makeOrGet(tableDef, tableDef.eventStoreProps());
      }

      final int dimIdIndex = tableDef.getPrimaryKeyIndex();
      final TableDef underlyingTable = getUnderlyingTableForDrillDown(tableDef);
      // makeCountersOnly always returns a MultiQueryBird, so this cast cannot fail.
      final MultiQueryBird underlying = (MultiQueryBird) makeCountersOnly(underlyingTable); // is always a multiquerybird

      if (!drill) {
        return new StoreBird(underlying, tableDef, store);
      } else if (!storing && (dimIdIndex < 0)) {
        throw new IllegalArgumentException(
            "Drilling but not storing events is only possible when the table already has a primary key dimension");
      } else {
        logger.debug("underlying is \n" + underlyingTable.toAQLString());
        return new DrillBird(underlying, tableDef, store);
      }
    }
  }

  /**
   * getUnderlyingTableForDrillDown returns a TableDef based upon the provided tableDef which includes the necessary
   * dimensions and templates for making drill-down queries. If the table has no id dimension specified in its TableDef
   * then one is added. If the table is drillable, a last(id) template is added to the TableDef.
   * 
   * @param tableDef
   *          The TableDef for which an id dimension should be found or created.
   * @return A TableDef which should be used for drill down tables.
   */
  public static TableDef getUnderlyingTableForDrillDown(TableDef tableDef) {
    int dimIdIndex = tableDef.getPrimaryKeyIndex();
    TableDef underlyingTable;
    if (dimIdIndex < 0) {
      final String idDimName = "_id";
      logger
          .info("No id field identified for table '" + tableDef.name + "', so add '" + idDimName + "' in last position");
      underlyingTable = addId(tableDef, idDimName);
      // The added id dimension goes in the last position, so its index equals the old dimension
      // count.
      dimIdIndex = tableDef.types().length;
    } else {
      underlyingTable = tableDef;
    }
    if (tableDef.isDrilldown()) {
      underlyingTable = addIdSelect(underlyingTable, underlyingTable.getPrimaryKeyIndex());
    }
    return underlyingTable;
  }

  /**
   * Adds a field name representing an internal "event id" to the <code>TableDef</code> provided. The produced table has
   * an extra string dimension field which contains identifiers for each event. This is used in conjunction with a
   * store and drill table.
   * 
   * @param table
   *          The base table to modify.
   * @param idDimName
   *          The name of the string dimension field to add.
   */
  public static TableDef addId(TableDef table, String idDimName) {
    // The new dimension gets an id one above the current highest, so it cannot clash. For example,
    // if the highest id is 4, the new one is 5.
    final int maxId = table.types().maxDimId();

    if (table.types().hasDimension(idDimName)) {
      throw new IllegalArgumentException("A dimension with name '" + idDimName + "' already exists");
    }
    final Dimension idDim = DimensionFactory.make(idDimName, new DataType(DimensionType.STRING), maxId + 1);
    return table.addDimension(idDim, null);
  }

  /**
   * Modifies a table to have a new summary query, "last(id)", whose patterns are derived from each existing query
   * template by turning its groups into wheres and forcing a group on the id field.
   * 
   * @return A new TableDef identical to the one provided but with the extra summary() query.
   */
  private static TableDef addIdSelect(TableDef table, int idIndex) {
    final Dimension idDim = table.types().dims[idIndex];
    final AbstractCompositeSelect lastId = SelectFactory.last(idIndex, idDim);

    final QueryTemplate[] qtList = table.queryTemplates();
    // The new array is one slot longer. The original templates keep their positions and last(id)
    // goes in the final slot.
    final QueryTemplate[] newQtList = new QueryTemplate[qtList.length + 1];
    final QueryTemplate idQuery = new QueryTemplate(table.name, table.types(), null, lastId);
    newQtList[qtList.length] = idQuery;
    for (int i = 0; i < qtList.length; i++) {
      newQtList[i] = qtList[i];
      QueryTemplate derived = qtList[i].groupToWhere();
      derived = derived.forceGroup(idIndex, true);
      logger.debug("From template {} made derived qt {}", qtList[i], derived);
      // The id query begins with no patterns. It collects one derived pattern set from each
      // existing template, where groups become wheres and the id is forced as a group.
      idQuery.addAll(derived.patterns());
    }
    String newTableName = table.name;
    // Tables whose product version is older than v41 keep the old "_ids_" name prefix, so existing
    // data is still found.
    if (Version.v41.compareTo(table.productVersion) > 0) {
      newTableName = "_ids_" + table.name; // For backwards compatibility
    }
    return new TableDef(newTableName, table.version, table.getDBDef(), table.types(), newQtList,
        table.props(), false);
  }

  /**
   * Make an event receiver for re-populating the given RowColModelSet.
   * 
   * @throws IOException
   */
  public static EventReceiver makeBackfillReceiver(TableDef tableDef, RowColModelSet aggNameModelsToFill)
      throws IOException {
    final Map<String, AggregateTemplate> baseAtMap = tableDef.suffixToAggTemplateMap;
    logger.info("Build base aggregate birds");
    // Birds fill the array in the map's iteration order, and i always ends equal to the map size.
    final AbstractSingleQueryBird<?, ?>[] baseBirds = new AbstractSingleQueryBird[baseAtMap.size()];
    int i = 0;
    for (Map.Entry<String, AggregateTemplate> entry : baseAtMap.entrySet()) {
      final String cfSuffix = entry.getKey();
      final AggregateTemplate baseTemplate = entry.getValue();
      final String aggName = baseTemplate.getSelect().toAQLString();
      final String birdName = birdNameFromTableName(tableDef.name, cfSuffix);
      // An aggregate with no models to fill gets an empty set, because setify turns null into an
      // empty HashSet.
      final Collection<RowColModel> rowColModels = aggNameModelsToFill.get(aggName);
      final Set<RowColModel> rowColModelSet = setify(rowColModels);
      // Each delta bird writes through a FilteredStorage limited to the models being
      // back-populated for its aggregate.
      baseBirds[i++] = makeSingleDeltaBird(birdName, tableDef, baseTemplate, rowColModelSet);
    }
    return new MultiQueryBird(tableDef, tableDef.compSelects, baseBirds);
  }

  private static String birdNameFromTableName(String tableName, String cfSuffix) {
    return tableName + "_" + cfSuffix;
  }

  private static <X> Set<X> setify(Collection<X> collection) {
    if (collection == null)
      return new HashSet<X>();
    if (collection instanceof Set) {
      // An incoming Set is returned as it is, not copied, so later changes to it are shared with
      // the caller.
      return (Set<X>) collection;
    } else {
      return new HashSet<X>(collection);
    }
  }

  /**
   * rowColDelta calculates the difference between what the table should contain supplied in tableDef, and what is
   * actually contained in the "old" version of the table tableDefOld. This is calculated by creating birds for each
   * version and comparing their row/column models.
   */
  public static RowColModelSet rowColDelta(TableDef tableDef, TableDef tableDefOld) {
    assert tableDef != null;
    assert tableDefOld != null;
    assert tableDef.name.equals(tableDefOld.name);
    logger.info("Calculate differing models for table '{}' from version {} to current={}", new Object[] { tableDef.name,
        tableDefOld.version, tableDef.version });
    MultiQueryBird newBirdInternal = null, oldBirdInternal = null;
    RowColModelSet newModelSetInternal = null, oldModelSetInternal = null;
    try {
      // Both tables are built in full through make. If they store events, this can also open their
      // event stores.
      newBirdInternal = (MultiQueryBird) make(tableDef);
      newModelSetInternal = newBirdInternal.rowColModels();
      oldBirdInternal = (MultiQueryBird) make(tableDefOld);
      oldModelSetInternal = oldBirdInternal.rowColModels();
    } catch (IOException exn) {
      throw new IllegalArgumentException("Could not get models -- table creation failed: " + exn.getMessage(), exn);
    }

    // The result holds only models present in the new table and absent from the old one. Models
    // that were dropped are not included.
    return newModelSetInternal.minus(oldModelSetInternal);
  }

  /**
   * Makes an {@link Bird} for the given TableDef which does not support queries other than for counters.
   * 
   * @throws IOException
   */
  public static Bird makeCountersOnly(TableDef tableDef) throws IOException {
    // Debug logging prints the full AQL of the table. Otherwise only its name is logged.
    if (logger.isDebugEnabled()) {
      logger.debug("Making bird from table:\n" + tableDef.toAQLString());
    } else {
      logger.info("Make bird for table: {}", tableDef.name);
    }
    final Map<String, AggregateTemplate> baseAtMap = tableDef.suffixToAggTemplateMap;
    final AbstractSingleQueryBird<?, ?>[] baseBirds = new AbstractSingleQueryBird[baseAtMap.size()];
    int i = 0;
    for (Map.Entry<String, AggregateTemplate> entry : baseAtMap.entrySet()) {
      final String cfSuffix = entry.getKey();
      final AggregateTemplate baseQt = entry.getValue();
      final String birdName = birdNameFromTableName(tableDef.name, cfSuffix);
      baseBirds[i++] = makeSingleBird(birdName, tableDef, baseQt);
    }
    return new MultiQueryBird(tableDef, tableDef.compSelects, baseBirds);
  }

}
