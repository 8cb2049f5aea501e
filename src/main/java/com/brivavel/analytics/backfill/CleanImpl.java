package com.brivavel.analytics.backfill;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.aql.statement.BackFillDataStatement;
import com.brivavel.analytics.bird.AbstractEventReceiver;
import com.brivavel.analytics.bird.AbstractSingleQueryBird;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.MultiQueryBird;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.EventLoader;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Cleans and receives data to fill aggregates.
 * 
 */
public final class CleanImpl implements Clean {
  /**
   * Only extractEnsureRounded uses this field, to print FORCED warnings. clean() and backFill()
   * print to their own System.out writer.
   */
  private SchemaManager schemaManager;
  private Config config;
  
  public PrintWriter writer = null;
  
  
  /**
   * 0 = quiet, 1= minimal, 2 = more output
   */
  public int verbosity;
  
  /**
   * Creates a backfiller that will fill into the schema manager's
   * tables.
   */
  public CleanImpl(SchemaManager manager) {
    schemaManager = manager;
    this.config = Config.getInstance();
  }
  
  public CleanImpl(SchemaManager manager, PrintWriter writer) {
    schemaManager = manager;
    this.config = Config.getInstance();
    this.writer = writer;
  }
  
  @Override
  public PurgeResults purge(String tableName) throws IOException {
    // Purges are refused unless writes are permitted, so a read-only config never deletes data.
    if (!config.permitWrites)
      throw new UnsupportedOperationException("Forbidden");
    
    Bird bird = schemaManager.getOrCreateBird(tableName);
    // A table whose bird is not a MultiQueryBird fails here with ClassCastException.
    MultiQueryBird multiBird = (MultiQueryBird)bird;
    return multiBird.purge();
  }
  
  @Override
  public PurgeResults purgeOld(String tableName, TimeDim dim, String bucketId, LongType maxTime) throws IOException {
    if (!config.permitWrites)
      throw new UnsupportedOperationException("Forbidden");
    
    Bird bird = schemaManager.getOrCreateBird(tableName);
    MultiQueryBird multiBird = (MultiQueryBird)bird;
    return multiBird.purgeOld(dim, bucketId, maxTime);
  }
  
  /**
   * Affects how much information is shown.
   * @param level 0=none, 1=some/normal, 2=all/verbose
   */
  @Override
  public void setVerbosity(int level) {
    verbosity = level;
  }
  
  @Override
  public PurgeResults clean(
      String tableName, long startTime, long endTime, Integer baseVersion, boolean forced) throws IOException {
    
    // Cleans every version after baseVersion up to and including the table's current version.
    return clean(tableName, startTime, endTime, baseVersion, schemaManager.getTable(tableName).version, forced);
  }
  
  @Override
  public PurgeResults clean(
      String tableName, long startTime, long endTime, Integer fromVersion, Integer toVersion, boolean forced) throws IOException {
    
    // Get version numbers between baseVersion and table.version
    List<Integer> versionNumbers = new ArrayList<Integer>();
    
    // fromVersion itself is excluded and null means start at 0. For example, fromVersion 2 and
    // toVersion 5 give 3, 4, 5. If fromVersion >= toVersion the list is empty and no models are
    // cleaned.
    for (int i = fromVersion == null ? 0 : fromVersion+1; i <= toVersion; i++)
      versionNumbers.add(i);
    
    return clean(tableName, startTime, endTime, versionNumbers, forced);
  }
  
  @Override
  public PurgeResults clean(
      String tableName, long startTime, long endTime, List<Integer> versions, boolean forced) throws IOException {
    RowColModelSet models = new RowColModelSet();
    
    // Iterate through the versions, aggregating the new cols added
    for (int version : versions){
      
      // Get the tableDef at this version
      TableDef table = schemaManager.getTables(tableName, version).get(tableName).get(version);
      
      // Get the models added in this version
      Pair<TableDef, RowColModelSet>  models2 = chooseModelsSinceVersion(version==0?null:version-1, table);
      models.addAll(models2.getValue());
    }
    
    return clean(tableName, startTime, endTime, models, forced);
  }
  
  private PurgeResults clean(String tableName, long startTime, long endTime, RowColModelSet set, boolean forced) throws IOException {
    if (!config.permitWrites)
      throw new UnsupportedOperationException("Forbidden");
    
    MultiQueryBird multiBird = (MultiQueryBird) schemaManager.getOrCreateBird(tableName);
    DataDef types = multiBird.getTypes();
    int timeInd = types.timeIndex(true);
    TimeDim timeDim = (TimeDim) types.dims[timeInd];
    
    // Both end points are checked before any bird is touched, so an unaligned, unforced time
    // throws and nothing is purged. Unlike validateTimeAlignment, endTime <= startTime is not
    // rejected here.
    LongType startTimeT = extractEnsureRounded(timeDim, startTime, forced);
    LongType endTimeT = extractEnsureRounded(timeDim, endTime, forced);
    
    PrintWriter writer = new PrintWriter(System.out);
    
    if (verbosity > 0)
      showModels(writer, "clean ", set);
    PurgeResults results = new PurgeResults();
    
    for (AbstractEventReceiver b : multiBird.birds){
      // Birds earlier in the list have already been cleaned when this throws, and their results
      // are not returned.
      if (!(b instanceof AbstractSingleQueryBird))
        throw new UnsupportedOperationException("Cannot clean data from " + b.getClass().getSimpleName());
      AbstractSingleQueryBird<?,?> eventRec = (AbstractSingleQueryBird<?,?>)b;
      
      if (verbosity > 1){
        writer.println("\n-------------------------------------------------------");
        writer.println("Clean " + eventRec.selectString());
        writer.println("-------------------------------------------------------\n");
        writer.flush();
      }
      
      
      // Extract the models that refer to this rowkey
      Collection<RowColModel> models = eventRec.getModelsForThisAggregate(set);
      
      // Each bird is handed only the models that belong to its own aggregate.
      PurgeResults birdPurgeResult = eventRec.clean(startTimeT, endTimeT, models, verbosity);
      
      results.absorb(birdPurgeResult);
    }
    
    if (verbosity > 0)
      writer.println("\n-------------------------------------------------------");
    
    // The summary is printed at every verbosity, including 0.
    writer.println("Cleaned " + results);
    writer.flush();
    return results;
  }
  
  @Override
  public void validateTimeAlignment(String tableName, long startTime, long endTime, boolean forced) throws IOException {
    // Equal end points are rejected as well; the interval must be non-empty.
    if (endTime <= startTime) {
      throw new IllegalArgumentException("endTime must be greater than startTime");
    }
    
    TableDef table = schemaManager.getTable(tableName);
    
    DataDef types = table.types();
    int timeInd = types.timeIndex(true);
    TimeDim timeDim = (TimeDim) types.dims[timeInd];
    
    //Checks startTime and endTime and qualify an error if they are not properly aligned
    extractEnsureRounded(timeDim, startTime, forced);
    extractEnsureRounded(timeDim, endTime, forced);
  }
  
 
  
  /**
   * A null time is passed through as null, meaning that end of the interval is unbounded. A
   * non-null time needs a time dimension. If forced, an unaligned time is returned as parsed, not
   * rounded.
   */
  private LongType extractEnsureRounded(TimeDim timeDim, Object time, boolean forced) {
    
    LongType timeT;
    if (time == null)
      return null;
    else if (timeDim == null && time != null)
      throw new IllegalArgumentException("No time dimension available but non-null interval end-point: " + time);
    else
      timeT = timeDim.parse(time);
    
    LongType bottom = timeDim.floor(0, timeT);
    
    if (!bottom.equalsByValue(timeT)){
      String errStr = "Time " + time + " is not rounded to a boundary of the largest time bucket, "+bottom;
      // When forced and no writer was given, the misalignment is ignored without any message.
      if (forced && writer != null){
        writer.println("Warning: " + errStr);
      } else if (!forced){
        errStr += " -- use FORCED to proceed.";
        throw new IllegalArgumentException(errStr);
      }
    }
    
    return timeT;
  }
  
  /** Perform the backfill
   * @throws IOException */
  @Deprecated
  public int backFill(BackFillDataStatement stmt) throws IOException {
    String tableName = stmt.tableName;
    TableDef table = schemaManager.getTable(tableName);
    PrintWriter writer = new PrintWriter(System.out);
    
    // Check we can backfill the table
    if(!table.isStoringEvents())
      throw new UnsupportedOperationException("Table does not have an event store, so cannot run backfill: "+tableName);
    
    // Create the Event Store
    EventStore<?, ? super Map<String,Object>> eventStore = EventStoreFactory.makeOrGet(
        table, 
        table.eventStoreProps());
    
    // Get the time interval
    Pair<Long,Long> timeInterval = getTimeInterval(stmt, table);
    
    // Choose model types to fill
    Pair<TableDef, RowColModelSet> tableModels = chooseModels(stmt, table);
    // The table is replaced by the processed one (store off, drilldown underlying table), and the
    // receiver fills into that one.
    table = tableModels.getKey();
    RowColModelSet aggNameModelsToFill = tableModels.getValue();
    showModels(writer, "fill (since version " + stmt.baseVersion + ")", aggNameModelsToFill);
    
    writer.println("\nSet up iterator:");
    writer.flush();
    
    // Get an iterator for the event rows
    Iterator<?> iterator = eventStore.getByTime(timeInterval.getKey(), timeInterval.getValue());
    
    // With no events, the method returns 0 without flushing or building a receiver.
    if (!iterator.hasNext()) {
      return 0;
    }
    writer.println("\nProgress:");
    writer.flush();
    
    // Make a receiver to receive data into the correct tables
    
    EventReceiver backfiller = JbirdFactory.makeBackfillReceiver(table, aggNameModelsToFill);
    
    // Create a loader
    EventLoader loader = new EventLoader(iterator, backfiller, table);
    
    // Ensure any previous writes are visible
    schemaManager.flush(tableName);
    
    // Finally, backfill, returning number of events loaded as a result
    return loader.execute();
  }
  
  /** Show the models that will be filled */
  protected static void showModels(PrintWriter writer, String message, RowColModelSet aggNameModelsToFill) {
    writer.println("Models to " + message + ": ");
    
    // For each agg
    for (Map.Entry<String, Collection<RowColModel>> e : aggNameModelsToFill.getMap().entrySet()){
      StringBuilder sb = new StringBuilder();
      // Names longer than 10 characters are printed unpadded.
      sb.append(StringUtils.leftPad(e.getKey(), 10));
      sb.append(": ");
      sb.append(StringUtils.join(e.getValue(), ", "));
      writer.println(sb.toString());
    }
    writer.flush();
  }
  
  /** Based on the baseTableVerion, figure out which aggregates
   * must be filled. */
  private Pair<TableDef, RowColModelSet> chooseModels(BackFillDataStatement stmt,
      TableDef table) throws IOException {
    
    // This writes the default back into stmt, so the caller sees the chosen baseVersion. A
    // version-0 table keeps null, which fills every model.
    if (stmt.baseVersion == null && table.version > 0)
      stmt.baseVersion = table.version - 1;
    
    return chooseModelsSinceVersion(stmt.baseVersion, table);
  }
  
  public  Pair<TableDef, RowColModelSet> chooseModelsSinceVersion(Integer baseVersion, TableDef table) throws IOException {
    // The base table below goes through the same processing, so the delta compares tables built
    // under the same properties.
    TableDef processedTable = processStoreAndDrill(table);
    RowColModelSet aggNameModelsToFill;
    
    if (baseVersion == null)
      aggNameModelsToFill = processedTable.aggNameRowColModelSet();
    else {
      TableDef baseTable = schemaManager.getTables(table.name, baseVersion).get(table.name).get(baseVersion);
      baseTable = processStoreAndDrill(baseTable);
      
      aggNameModelsToFill = JbirdFactory.rowColDelta(processedTable, baseTable);
    }
    
    return new Pair<TableDef,RowColModelSet>(processedTable, aggNameModelsToFill);
  }

  private TableDef processStoreAndDrill(TableDef table) {
    TableDef processedTable = table;
    
    // Make sure to disable Store=true and set allowMissing
    if(processedTable.isStoringEvents()){
      
      // Change this property for consistent view of 
      // derived properties that depend on it (e.g.  isDrilldown)
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("store",false);
      props.put("allow_missing", true);
      processedTable = processedTable.setProperties(props); 
    }
    
    // If we're running a drilldown or storing events then we need to
    // work with a very different table...
    if (processedTable.isDrilldown() || table.isStoringEvents())
      processedTable = JbirdFactory.getUnderlyingTableForDrillDown(processedTable);
    return processedTable;
  }
  
  /**
   * Property 'time interval' for backfill is given by: 
   * <ul>
   * <li>The union of both min and max time for user queries without time bound,
   * i.e. first Event to latest Events.
   * <li>The boundaries of a time interval given in BackFillDataStatement
   * </ul>
   * @param stmt
   * @param table
   * @return the boundaries of the time interval. 
   */
  private Pair<Long, Long> getTimeInterval(BackFillDataStatement stmt, TableDef table) {
    // With no time dimension, timeDim is null. Then any non-null min or max time throws, while
    // null bounds stay open.
    int timeInd = table.types().timeIndex(false);
    TimeDim timeDim = timeInd >= 0 ? (TimeDim) table.types().dims[timeInd] : null;
    
    LongType minTime = extractEnsureRounded(timeDim, stmt.minTime, stmt.forced);
    LongType maxTime = extractEnsureRounded(timeDim, stmt.maxTime, stmt.forced);
    
    return new Pair<Long,Long>(minTime==null ? null : minTime.value(), maxTime ==null ? null : maxTime.value()) ;
  }
  
}
