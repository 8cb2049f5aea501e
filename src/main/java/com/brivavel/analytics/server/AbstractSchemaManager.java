package com.brivavel.analytics.server;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.AbstractHavingCondition;
import com.brivavel.analytics.aql.statement.BagCondition;
import com.brivavel.analytics.aql.statement.Diffable;
import com.brivavel.analytics.aql.statement.Limit;
import com.brivavel.analytics.aql.statement.Order;
import com.brivavel.analytics.aql.statement.QueryStructure;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.DrillType;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.Utils;
import com.brivavel.util.VersionCache;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the analytics service
 */
public abstract class AbstractSchemaManager implements SchemaManager {
private static Logger logger = LoggerFactory.getLogger(AbstractSchemaManager.class);

/**
 * event senders for each table/filter
 */
protected final ConcurrentMap<String, EventReceiver> eventReceiverMap = new ConcurrentHashMap<String, EventReceiver>();

/**
 * map table names to tables
 */
protected final ConcurrentMap<String, Bird> birdMap = new ConcurrentHashMap<String, Bird>();

/**
 * map table / queryCOnfig to queryable object
 */
protected final VersionCache<Queryable> queryableMap = new VersionCache<Queryable>();

protected static final String BOOL_PREFIX = "~~";

/**
 * Resolves a name first as a table and only then as a preprocessor, so a table hides a filter of
 * the same name. It returns null both when neither exists and when the table lookup throws
 * IOException. It does not add anything to eventReceiverMap; lookupEventReceiver does that.
 */
private EventReceiver findReceiver(String name) {
  try {
    TableDef table = getTable(name);
    // Logic here is different to in {@link AbstractCore}. Proxies track proxy(s) and
    // distribute events to those proxies. Therefore they mustn't be created except
    // to track an actually existing Bird (which is retrieved remotely in this
    // case).
    if (table != null) {
      logger.info("Adding new ProxyBird for {} to eventReceiverMap", name);
      return getOrCreateBird(name);
    }
    else {
      PreProcessor f = getPreProcessor(name);
      if (f != null) {
        logger.info("Adding new filter {} to eventReceiverMap", name);
        return f;
      }
    }
  }
  catch (IOException e) {
    logger.error("Error retrieving EventReceiver {}", name, e);
  }
  logger.warn("EventReceiver {} not found", name);
  return null;
}

/**
 * Forces re-creation of table object and any cached query structures that depend on the table structure and
 * previously cached values. Must be called after a table declaration has changed over the web.
 * @param tableName
 * @throws IOException if the event receiver lookup fails
 */
protected void refreshTable(String tableName) throws IOException {
  // The current implementation is eager: kill the table and proxy immediately
  clearTable(tableName);
  // If we are the proxy, and someone roughly simultaneously adds an entry for the tabele from elsewhere in the cluster
  // then a potentially spurious writeValue to the proxy cache will be made. However, we should have called this function
  // after the schema update has been carried out and we won't call this subsequently
  lookupEventReceiver(tableName);
}

/**
 * Drops the receiver, the bird and every cached queryable for the table. The receiver leaves the
 * map before it is flushed, so a lookup made during the flush builds a fresh receiver instead of
 * reusing the one being drained.
 */
protected void clearTable(String tableName) {
  EventReceiver eventReceiver = eventReceiverMap.remove(tableName);
  flushNullSafe(eventReceiver);

  birdMap.remove(tableName);
  queryableMap.clear(tableName);
}

protected void clearFilter(String filterName) {
  EventReceiver eventReceiver = eventReceiverMap.remove(filterName);
  flushNullSafe(eventReceiver);
}

/**
 * A null receiver is expected because ConcurrentMap.remove returns null when nothing was mapped.
 * Flush failures are only logged, so clearing always completes.
 */
private void flushNullSafe(EventReceiver eventReceiver) {
  if (eventReceiver == null) {
    return;
  }

  try {
    eventReceiver.flush();
  }
  catch (IOException exn) {
    logger.warn("Could not flush event receiver " + eventReceiver.getName());
  }
}

/**
 * Add a new queryable object. <strong>Note</strong> this method is designed to be called only by
 * subclasses; it does not add the metadata to CQL etc., just a local cache entry.
 * @param tableName
 * @param queryable
 * @param qc
 */
protected void addQueryable(String tableName, Queryable queryable, QueryConfig qc) {
  logger.debug("register queryable {} with query config {}", tableName, qc);
  // A null QueryConfig is cached under a null description key.
  queryableMap.put(tableName, (qc == null ? null : qc.descr), queryable);
}

protected abstract Bird makeTable(TableDef table) throws IOException;

protected abstract Queryable makeQueryable(TableDef table, QueryConfig queryConfig) throws IOException;

@Override
public Bird getOrCreateBird(String tableName) throws IOException {
  assert tableName != null;
  logger.debug("lookup table '{}'", tableName);
  Bird bird = birdMap.get(tableName);
  if (bird != null) {
    return bird;
  }
  logger.debug("Table '{}' does not exist in cache, so make a new one", tableName);
  // Two threads may both build a bird here. putIfAbsent keeps the first one stored, and the
  // re-read returns that one, so all callers share one instance and the extra bird is dropped.
  bird = makeBird(tableName);
  birdMap.putIfAbsent(tableName, bird);
  return birdMap.get(tableName);
}

protected Bird makeBird(String tableName) throws IOException {
  TableDef tableDef = getTable(tableName);
  // Unknown tables throw IllegalArgumentException instead of returning null.
  if (tableDef == null) throw new IllegalArgumentException("No such table " + tableName);
  return makeTable(tableDef);
}

@Override
public ResultsSet query(String aql) throws IOException {
  TableSelectStatement stmt = TableSelectStatement.parse(aql);
  return query(stmt);
}

@Override
public ResultsSet query(TableSelectStatement stmt) throws IOException {
  Queryable queryable = lookupQueryable(stmt);
  return queryable.query(stmt);
}

@Override
public Queryable lookupQueryable(TableSelectStatement stmt) throws IOException {
  logger.debug("lookup query endpoint for '{}'", stmt);
  TableDef table = getTable(stmt.tableName);
  if (table == null) { throw new IllegalArgumentException("No such table " + stmt.tableName); }
  // The cache key is the table name plus QueryConfig.descr. Statements that differ only in parts
  // not recorded in descr therefore share one Queryable.
  QueryConfig queryConfig = new QueryConfig(table, stmt);
  Queryable queryable = queryableMap.get(table.name, queryConfig.descr);
  if (queryable == null) {
    logger.debug("Make a new Queryable for query config '{}'", queryConfig.descr);
    if (logger.isDebugEnabled()) logger.debug("Cache = {}", queryableMap.toStringKeys());
    queryable = makeQueryable(table, queryConfig);
    addQueryable(table.name, queryable, queryConfig);
  }
  else {
    logger.debug("Got cached query endpoint for query '{}'", queryConfig.descr);
  }
  return queryable;
}

/**
 * Information about constraints on a query received by the analytics service. All of this could be obtained from the
 * SelectStatement, but extracting the data, and hashing it by doing this in one place is more efficient.
 */
public static class QueryConfig {
  /**
   * descr is built clause by clause as " &(name)=(value)" and serves as the cache key. Changing
   * the order or text of these fragments changes which queries share a cached Queryable.
   */
  public final Diffable.DiffCumType diffCum;
  public final AbstractHavingCondition having;
  public final List<Order> order;
  public final Limit limit;

  List<Integer> bagIndices;
  private boolean hasBagConstraint = false;
  /**
   * Which dimensions this configuration applies to
   */
  AbstractBagExpression[] bagConstraints;

  private String descr;
  Map<String, AbstractCompositeSelect<?>> exprMap = null;

  public QueryConfig(TableDef table, QueryStructure stmt) {
    bagConstraints = new AbstractBagExpression[table.types().length];
    Map<String, String> params = new HashMap<String, String>();
    // Don't add indices in a 'trivial' ordering
    descr = "";

    diffCum = stmt.getDiffCumType();
    if (diffCum != null) {
      params.put("diff", diffCum.name());
      descr += " &(_diff)=(" + diffCum + ")";
    }
    having = stmt.getHaving();
    if (having != null) {
      params.put("having", having.toAQLString());
      descr += " &(_having)=(" + having + ")";
    }
    order = stmt.getOrder();
    if (order != null) {
      params.put("order", AQL.joinAQL(order, ","));
      descr += " &(_order)=(" + order + ")";
    }
    limit = stmt.getLimit();
    if (limit != null) {
      params.put("limit", limit.toAQLString());
      descr += " &(_limit)=(" + limit+")";
    }
    // Only bag dimensions with a BagCondition whose expression is not a plain Value make the
    // configuration distinct. bagConstraints is indexed by dimension position and holds null where
    // a dimension is unconstrained.
    bagIndices = table.bagDimIndices();
    if (!bagIndices.isEmpty()) {
      for (int index : table.bagDimIndices()) {
        String dimName = table.types().dimNames[index];
        // The where clause is looked up by the lower-cased name with backticks stripped, while
        // descr records the declared dimName.
        AbstractBooleanCondition condition = stmt.getWhereForDimension(AQL.stripBackticks(dimName.toLowerCase()));
        if (!(condition instanceof BagCondition)) continue;
        BagCondition bag = (BagCondition) condition;
        AbstractBagExpression be = bag.expr;
        if (be instanceof AbstractBagExpression.Value) continue;
        hasBagConstraint = true;
        bagConstraints[index] = be;
        descr += " &(" + dimName + ")=(" + be.toString() + ")";
      }
    }

    List<SelectExpression> selects = stmt.getSelects();
    // Selects are recorded only for non-drill queries. If the table already defines a composite
    // select with the same AQL text, that instance replaces the freshly built one.
    if (selects != null && !selects.isEmpty() && DrillType.getDrillType(selects) == null) {
      for (SelectExpression expr : selects) {
        String selectName = expr.toAQLString();
        AbstractCompositeSelect<?> si = SelectFactory.makeFromSelectExpression(expr, table.types(), false);
        if (exprMap == null) exprMap = new HashMap<String, AbstractCompositeSelect<?>>();
        AbstractCompositeSelect<?> existing = table.getCompSelectByName(selectName);
        if (existing != null) si = existing;
        exprMap.put(selectName, si);
        descr += " &(" + exprMap + ")";
      }
    }
  }

  public boolean hasBagConstraint() {
    return hasBagConstraint;
  }

  public boolean isTrivial() {
    // True only when no diff, having, order, limit, bag constraint or select added to descr.
    return descr == null || descr.equals("");
  }

  public String descr() {
    return descr;
  }

  @Override
  public String toString() {
    return descr;
  }
}

@Override
public EventReceiver lookupEventReceiver(String name) throws IOException {
  logger.debug("lookup event endpoint '{}'", name);
  EventReceiver receiver = eventReceiverMap.get(name);
  if (receiver == null) {
    receiver = findReceiver(name);
    if (receiver == null) {
      logger.debug("did not find event receiver {} -- receiver map = {}", name, eventReceiverMap);
      return null;
    }
    EventReceiver newReceiver;
    // When two lookups race, the first mapping stored wins, and every caller gets that same
    // receiver.
    if ((newReceiver = eventReceiverMap.putIfAbsent(name, receiver)) != null) {
      // If there was already a mapping, use that. The receiver just found is now leaked and will be
      // gc'd
      receiver = newReceiver;
    }
  }
  return receiver;

}

/**
 * Consults the full table listing rather than the local caches.
 */
protected boolean containsTableRemote(String tableName) throws IOException {
  // No deltas here
  return list(null, false).containsKey(tableName);
}

protected boolean containsFilterRemote(String filterName) throws IOException {
  return listPreProcessors().contains(filterName);
}

@Override
public boolean containsTable(String tableName) throws IOException {
  if (tableName == null) return false;
  // The local cache is checked first, so the remote listing is only consulted on a miss.
  if (birdMap.containsKey(tableName)) { return true; }
  return containsTableRemote(tableName);
}

@Override
public boolean containsEventReceiver(String name) throws IOException {
  if (name == null) return false;
  if (eventReceiverMap.containsKey(name)) { return true; }
  // A name counts as a receiver if it names either a table or a preprocessor.
  return containsTableRemote(name) || containsFilterRemote(name);
}

@Override
public boolean containsQueryable(String name) throws IOException {
  LatencyTracker.current().pushState("Looking up existing queryable in schema manager");
  try {
    if (name == null) return false;
    if (queryableMap.containsKey(name)) { return true; }
    return containsTableRemote(name);
  }
  finally {
    // Popping in finally keeps the tracker balanced on the early null return and when a lookup
    // throws.
    LatencyTracker.current().popState();
  }
}

@Override
public boolean containsPreProcessor(String filterName) throws IOException {
  try {
    LatencyTracker.current().pushState("Looking up existing preprocessor in schema manager");
    return containsFilterRemote(filterName);
  }
  finally {
    LatencyTracker.current().popState();
  }
}

@Override
public void flush(String tableName) throws IOException {
  EventReceiver er = lookupEventReceiver(tableName);
  if (er == null) throw new IllegalArgumentException("No such event receiver " + tableName);
  er.flush();
}

@Override
public Map<String, TableDef> getLatestTables() throws IOException {
  // All of them, please!
  Map<String, Map<Integer, TableDef>> nameVerMap = getTables(null, null);
  Map<String, TableDef> nameTd = new TreeMap<String, TableDef>();
  for (Map.Entry<String, Map<Integer, TableDef>> entry : nameVerMap.entrySet()) {
    String tableName = entry.getKey();
    Map<Integer, TableDef> vd = entry.getValue();
    try {
      // For efficiency, the versions of the table are stored
      // in reverse order within the map. This means that the
      // first entry in the values will give us the latest.
      Integer firstVersion = vd.keySet().iterator().next();
      nameTd.put(tableName, vd.get(firstVersion));
    }
    catch (NoSuchElementException e) {
      logger.warn("Table '" + tableName + "' has no versions!");
    }
  }
  return nameTd;
}

@Override
public Collection<String> listTables() throws IOException {
  Map<String, Collection<Integer>> m = list(null, false);
  return m.keySet();
}

/**
 * Submit an event to a table. This is submitted asynchronously in a background thread, so that the client
 * should carry on as long as there are enough threads in the pool (which is configurable). If all threads are
 * busy, then queueing may occur (which is not encouraged).
 * @param tableName
 * @param event
 */
@Override
public void eventAsync(final String tableName, final Map<String, Object> event) {
  logger.debug("Submitting event to {}, {} events currently queued", tableName, ServiceManager.pool.getQueue()
                                                                                                   .size());
  // Returns as soon as the task is queued. Failures are logged on the pool thread and rethrown
  // into a Future nobody reads, so the caller never sees them.
  ServiceManager.pool.submit(new Callable<Void>() {
    @Override
    public Void call() throws Exception {
      try {
        logger.debug("Executing event on {}", tableName);
        EventReceiver endpoint = lookupEventReceiver(tableName);
        endpoint.event(event);
        logger.debug("Finished event on {}", tableName);
      }
      catch (Exception exn) {
        logger.error("Error submitting event to {}", tableName, exn);
        logger.trace("Error submitting event {}", event);
        throw exn;
      }
      return null;
    }
  });
}

/**
 * Extract a 'limit' parameter from a list of query parameters. If <code>null</code> is
 * returned then there is no limit parameter. Parameters are normalised (having and limit equality)
 * before being applied to queries.
 *
 * @param params
 * @return
 */
public static String extractLimit(Map<String, String> params) {
  // Removes "limit" from params, which changes the caller's map. Only '+' is turned into a space,
  // as in form encoding. For example, "10+20" becomes "10 20", while %XX sequences are left as
  // they are.
  if (params == null) { return null; }
  String limit = params.get("limit");
  if (limit != null) {
    params.remove("limit");
    logger.trace("pre-stripped limit = {}", limit);
    limit = Utils.strip(limit);
    logger.trace("stripped limit = {}", limit);
    // URL decode
    if (limit != null) limit = limit.replaceAll("\\+", " ");
    logger.trace("replaced limit = {}", limit);
    logger.debug("limit = '{}'", limit);
  }
  if (limit == null)
    logger.debug("limit = null");
  else
    logger.debug("limit = '{}'", limit);
  return limit;
}

/**
 * Extract a 'having' parameter from a list of query parameters. If <code>null</code> is
 * returned then there is no having parameter. Parameters are normalised (having and limit equality)
 * before being applied to queries.
 *
 * @param params
 * @return
 */
public static String extractHaving(Map<String, String> params) {
  // Same contract as extractLimit: "having" is removed from params, and '+' becomes a space.
  if (params == null) { return null; }
  String having = params.get("having");
  if (having != null) {
    params.remove("having");
    logger.trace("pre-stripped having = {}", having);
    having = Utils.strip(having);
    logger.trace("stripped having = {}", having);
    if (having != null) having = having.replaceAll("\\+", " ");
    logger.trace("replaced having = {}", having);
    logger.debug("having = '{}'", having);

  }
  if (having == null)
    logger.debug("having = null");
  else
    logger.debug("having = '{}'", having);
  return having;
}

/**
 * Returns null for null input. Expects {tableName: {versionString: tableDefJson}}. A non-numeric
 * version key throws NumberFormatException, and a wrong value type throws ClassCastException.
 */
protected static Map<String, Map<Integer, TableDef>> tablesFromJson(JSONObject jo) {
  if (jo == null) return null;
  Map<String, Map<Integer, TableDef>> nameVerTd = new TreeMap<String, Map<Integer, TableDef>>();

  Iterator tableIter = jo.entrySet().iterator();
  while (tableIter.hasNext()) {
    Object tableEntryObj = tableIter.next();
    Map.Entry e = (Map.Entry) tableEntryObj;
    String tableName = (String) e.getKey();
    JSONObject verToTable = (JSONObject) e.getValue();
    // yeah, so they're stored in reverse order so we shouldn't have to traverse them to find out what the newest is
    Map<Integer, TableDef> verTd = new TreeMap<Integer, TableDef>(ComparatorUtils.reversedInt);
    nameVerTd.put(tableName, verTd);

    Iterator versionIter = verToTable.entrySet().iterator();

    while (versionIter.hasNext()) {
      Object versionEntryObj = versionIter.next();
      Map.Entry e2 = (Map.Entry) versionEntryObj;
      String vs = (String) e2.getKey();
      Integer version = Integer.parseInt(vs);
      JSONObject tdJO = (JSONObject) e2.getValue();
      verTd.put(version, TableDef.parseJSON(tdJO));
    }
  }
  return nameVerTd;
}
}
