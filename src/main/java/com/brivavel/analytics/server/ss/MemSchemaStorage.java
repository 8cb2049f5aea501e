/*
 * Keeps table definitions and pre-processors entirely in memory, and reads and writes them as one
 * JSON document. Each table name maps to a list of its TableDef versions kept newest first, so
 * index 0 is what getTable, getLatestTables and save treat as the latest. putTable accepts only a
 * version strictly newer than the current head, and loadJSON accepts only strictly descending
 * versions, which keeps that order. dropTable removes a name once its list empties. Pre-processors
 * sit in a separate map keyed by their name. The Reader constructor runs read, which feeds
 * loadJSON, and save writes the layout that loadJSON reads back.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.CommentStrippingReader;
import com.brivavel.util.ComparatorUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemSchemaStorage implements SchemaStorage {

  private static Logger   logger             = LoggerFactory.getLogger(MemSchemaStorage.class);

  /**
   * Top-level keys of the saved JSON document; save writes both and loadJSON reads both.
   */
  public static final String SER_TABLES        = "tables";
  public static final String SER_PREPROCESSORS = "preprocessors";

  /**
   * Handed to PreProcessorFactory when loadJSON rebuilds pre-processors from JSON.
   */
  private SchemaManager      sm;

  /**
   * Maps each table name to its versions, newest at index 0. The lists are synchronized, and the
   * skip-list map keeps names sorted, so list, getLatestTables and save visit tables in name
   * order.
   */
  private final Map<String, List<TableDef>> tableMap        = new ConcurrentSkipListMap<String, List<TableDef>>();
  /**
   * Maps each pre-processor name to its pre-processor; putting one under an existing name replaces
   * it.
   */
  private final Map<String, PreProcessor>   preProcessorMap = new ConcurrentSkipListMap<String, PreProcessor>();

  /**
   * Collects the version numbers of a version list in list order; used only to show the known
   * versions in log and error messages.
   */
  private static List<Integer> extractVersions(List<TableDef> t) {
    List<Integer> v = Collections.synchronizedList(new ArrayList<Integer>());
    for (TableDef tableDef : t) {
      v.add(tableDef.version);
    }
    return v;
  }

  public MemSchemaStorage(SchemaManager sm) {
    this.sm = sm;
  }

  /**
   * Builds the storage from a map of table name to versions, plus pre-processors.
   * 
   * @param _tableMap
   * @param _preProcessors
   */
  public MemSchemaStorage(SchemaManager sm, Map<String, Map<Integer, TableDef>> _tableMap,
      Collection<PreProcessor> _preProcessors) {

    this(sm);

    // A null map leaves the storage empty after logging an error, rather than failing.
    if (_tableMap == null) {
      logger.error("Cannot instantiate mem storage from null map");
      return;
    }

    for (Entry<String, Map<Integer, TableDef>> entry : _tableMap.entrySet()) {

      String tableName = entry.getKey();
      Map<Integer, TableDef> versionsForTable = entry.getValue();

      // Copy all versions of the table into our list.
      Collection<TableDef> toAdd = versionsForTable.values();
      // List order follows the iteration order of the supplied version map's values, so the
      // version getTable treats as latest depends on that map's ordering.
      List<TableDef> newTables = Collections.synchronizedList(new ArrayList<TableDef>());
      newTables.addAll(toAdd);
      tableMap.put(tableName, newTables);
    }

    for (PreProcessor x : _preProcessors) {
      preProcessorMap.put(x.name, x);
    }
  }

  /**
   * Starts empty and then loads the whole document through read; IO and parse errors propagate out
   * of the constructor.
   */
  public MemSchemaStorage(SchemaManager sm, Reader r) throws IOException {
    this(sm);
    read(r);
  }

  @Override
  public boolean containsPreProcessor(String name) throws IOException {
    if (name == null) return false;
    return preProcessorMap.containsKey(name);
  }

  @Override
  public boolean containsTable(String tableName) {
    if (tableName == null) return false;
    return tableMap.containsKey(tableName);
  }

  @Override
  public void dropPreProcessor(String name) throws IOException {
    // Removing an unknown name does nothing.
    preProcessorMap.remove(name);
  }

  @Override
  public void dropTable(String tableName, Integer version) throws IOException {
    if (tableName == null || !tableMap.containsKey(tableName)) {
      logger.info("Table '{}' not found, so can't remove it", tableName);
      return;
    }

    // With no version given, every version of the table is removed at once.
    if (version == null) tableMap.remove(tableName);
    else {
      List<TableDef> tables = tableMap.get(tableName);
      // Example: with versions [5, 3, 1], version 3 gives index 1 and leaves [5, 1]; version 7
      // gives -1, which is only logged.
      int index = indexOfVersion(tables, version);
      if (index < 0) {
        logger.warn("Cannot remove version {} from table '{}' -- no such version, versions are {}",
            new Object[] { version, tableName, extractVersions(tables) });
        return;
      }
      // Removing the last version empties the list; the next step then drops the name, so the
      // index-0 reads in getTable and getLatestTables do not meet this list.
      tables.remove(index);
      // A table without versions is gone entirely.
      if (tables.isEmpty()) tableMap.remove(tableName);
    }
  }

  @Override
  public PreProcessor getPreProcessor(String name) throws IOException {
    return preProcessorMap.get(name);
  }

  @Override
  public Collection<PreProcessor> getPreProcessors() throws IOException {
    // Returns the live values view of the map, so later puts and drops show through it.
    return preProcessorMap.values();
  }

  @Override
  public Map<String, TableDef> getLatestTables() {
    // Builds a fresh sorted snapshot holding only each table's index-0 version; later changes to
    // the storage don't alter it, though it holds the same TableDef objects.
    Map<String, TableDef> m = new ConcurrentSkipListMap<String, TableDef>();
    for (Entry<String, List<TableDef>> e : tableMap.entrySet()) {
      m.put(e.getKey(), e.getValue().get(0));
    }
    return m;
  }

  @Override
  public TableDef getTable(String tableName) {
    if (tableName == null) return null;
    List<TableDef> tables = tableMap.get(tableName);

    if (tables == null) {
      logger.debug("No such table '{}' -- tables are {}", tableName, tableMap.keySet());
      return null;
    }

    assert !tables.isEmpty();
    // Index 0 holds the newest version under the newest-first ordering.
    return tables.get(0);
  }

  @Override
  public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version)
      throws IOException {

    Map<String, Map<Integer, TableDef>> m = new ConcurrentSkipListMap<String, Map<Integer, TableDef>>();

    // null and "*" both select every table; in that case only a null version is accepted, and each
    // table's full version set is returned.
    if (tableName == null || tableName.equals("*")) {
      if (version != null) {
        throw new IllegalArgumentException("Cannot specify version when getting all tables");
      }

      for (Entry<String, List<TableDef>> entry : tableMap.entrySet()) {
        List<TableDef> tables = entry.getValue();
        populateTableMap(m, entry.getKey(), tables, version);
      }
    } else {

      List<TableDef> tables = tableMap.get(tableName);
      // An unknown name is an error here, whereas list returns an empty map for it.
      if (tables == null) {
        throw new IllegalArgumentException("No such table '" + tableName + "'");
      }

      populateTableMap(m, tableName, tables, version);
    }

    return m;
  }

  /**
   * Scans linearly and returns the position of the first TableDef with the given version, or -1
   * when none matches.
   */
  private int indexOfVersion(List<TableDef> tables, int version) {
    for (int i = 0; i < tables.size(); i++) {
      if (tables.get(i).version == version) return i;
    }
    return -1;
  }

  public boolean isEmpty() {
    // True when no tables are held, regardless of pre-processors.
    return tableMap.isEmpty();
  }

  private <X> X latest(List<X> l) {
    // Index 0 is the newest version under the newest-first ordering of the version lists.
    return l.get(0);
  }

  public Collection<String> list() {
    // Live key view of tableMap, in sorted name order.
    return tableMap.keySet();
  }

  @Override
  public Map<String, Collection<Integer>> list(String tableName, boolean listVersions)
      throws IOException {

    Map<String, Collection<Integer>> m = new ConcurrentSkipListMap<String, Collection<Integer>>();

    if (tableName == null || tableName.equals("*")) {
      for (Entry<String, List<TableDef>> entry : tableMap.entrySet()) {
        List<TableDef> tables = entry.getValue();
        populateListMap(m, entry.getKey(), tables, listVersions);
      }
    } else {
      List<TableDef> tables = tableMap.get(tableName);
      // An unknown name reaches populateListMap as null, which adds nothing, so the result is an
      // empty map.
      populateListMap(m, tableName, tables, listVersions);
    }
    return m;
  }

  @Override
  public Collection<String> listPreProcessors() throws IOException {
    return preProcessorMap.keySet();
  }

  public final void loadJSON(Reader r) throws IOException, ParseException {

    // Replaces all contents. Both maps are cleared before parsing, so a failure partway through
    // leaves the storage empty or only partly loaded.
    tableMap.clear();
    preProcessorMap.clear();

    JSONObject jAll = (JSONObject) JSONValue.parseWithException(r);
    JSONObject tableMapJson = (JSONObject) jAll.get(SER_TABLES);
    JSONArray preProcessorArray = (JSONArray) jAll.get(SER_PREPROCESSORS);

    // The pre-processor list is required, and it is loaded before the tables.
    if (preProcessorArray == null) { throw new IllegalArgumentException(
        "Missing preProcessor list in schema.  Object toplevel = " + jAll.keySet()); }

    for (Object e : preProcessorArray) {
      JSONObject filterDef = (JSONObject) e;
      PreProcessor filter = PreProcessorFactory.makeFromJSON(sm, filterDef);
      preProcessorMap.put(filter.name, filter);
    }

    for (Iterator<?> i = tableMapJson.entrySet().iterator(); i.hasNext();) {

      Map.Entry<?, ?> e = (Map.Entry<?, ?>) i.next();
      String tableName = (String) e.getKey();

      Object o = e.getValue();
      JSONArray a;
      if (o instanceof JSONArray) {
        a = (JSONArray) o;

      } else {
        // A single object is a single version
        a = new JSONArray();
        a.add(o);
      }

      List<TableDef> versions = Collections.synchronizedList(new LinkedList<TableDef>());

      // Versions must appear strictly descending, newest first, matching what getTable and
      // putTable expect. Example: [4, 2, 1] is accepted; [4, 4] fails at the second entry because
      // 4 >= 4; [2, 4] fails because 4 >= 2.
      int lastVersion = Integer.MAX_VALUE;
      for (Object t : a) {
        JSONObject jo = (JSONObject) t;
        TableDef tableDef = TableDef.parseJSON(jo);
        if (tableDef.version >= lastVersion) { throw new IllegalArgumentException(
            "tables out of sequence! version number " + tableDef.version
                + " >= previous version of " + lastVersion); }
        lastVersion = tableDef.version;
        versions.add(tableDef);
      }

      tableMap.put(tableName, versions);

    }
  }

  /**
   * Adds the table's version numbers, either all of them in stored order or only the index-0
   * newest one; a null list adds no entry.
   */
  private void populateListMap(Map<String, Collection<Integer>> m, String tableName,
      List<TableDef> tables, boolean allVersions) {
    if (tables == null) return;
    List<Integer> vlist = Collections.synchronizedList(new ArrayList<Integer>());
    if (allVersions) {
      for (TableDef tableDef : tables) {
        vlist.add(tableDef.version);
      }
    } else {
      vlist.add(tables.get(0).version);
    }
    m.put(tableName, vlist);
  }

  /**
   * Adds a version map for one table, keyed by version under ComparatorUtils.reversedInt, holding
   * either the single requested version or every stored version. A requested version the table
   * lacks throws IllegalVersionException listing the versions it does have.
   */
  private void populateTableMap(Map<String, Map<Integer, TableDef>> m, String tableName,
      List<TableDef> tables, Integer version) {
    final Map<Integer, TableDef> vlist = new ConcurrentSkipListMap<Integer, TableDef>(
        ComparatorUtils.reversedInt);
    if (version != null) {
      TableDef found = null;
      for (TableDef tableDef : tables) {
        if (tableDef.version == version) {
          found = tableDef;
          break;
        }
      }
      if (found == null) throw new SchemaManager.IllegalVersionException("Table '" + tableName
          + "' has no version " + version + " -- versions are " + extractVersions(tables));
      vlist.put(version, found);
    } else {
      for (TableDef tableDef : tables) {
        vlist.put(tableDef.version, tableDef);
      }
    }
    m.put(tableName, vlist);
  }

  @Override
  public void putPreProcessor(PreProcessor preProcessor) throws IOException {
    preProcessorMap.put(preProcessor.name, preProcessor);
  }

  @Override
  public void putTable(TableDef tableDef) throws IOException {
    // A null definition is ignored without any message.
    if (tableDef == null) return;
    String name = tableDef.name;

    // Example: if the newest stored version is 5, adding version 5 or 4 throws, while version 6
    // goes in at index 0 ahead of 5. A new name gets a fresh list.
    List<TableDef> l = tableMap.get(tableDef.name);
    if (l == null) {
      l = Collections.synchronizedList(new ArrayList<TableDef>());
      tableMap.put(name, l);
    } else {
      TableDef td = latest(l);
      if (td.version >= tableDef.version) { throw new IllegalArgumentException(
          "Cannot add table '" + tableDef.name + "' of version " + tableDef.version
              + " -- a table with that name and later or equal version number " + td.version
              + " already exists"); }
    }
    l.add(0, tableDef);
  }

  /**
   * Wraps the reader in CommentStrippingReader before handing it to loadJSON, and rethrows the
   * JSON library's checked ParseException as the project's ParseException.
   */
  private void read(Reader r) throws IOException {

    Reader br = new CommentStrippingReader(r);
    try {
      loadJSON(br);
    } catch (ParseException e) {
      throw new com.brivavel.analytics.ParseException(e);
    }
  }

  /**
   * Writes the document loadJSON reads: a "tables" object maps each name to a TableDef or a
   * version array, and a "preprocessors" array follows. Arrays keep the stored newest-first order,
   * which passes loadJSON's descending check. The sep variable puts a comma before every entry
   * except the first.
   */
  @SuppressWarnings("unchecked")
  public void save(PrintWriter writer) throws IOException {
    logger.info("save {} tables, {} pre-processors", tableMap.size(), preProcessorMap.size());

    writer.println("{ \"" + SER_TABLES + "\" : {");

    String sep = "";
    for (Entry<String, List<TableDef>> entry : tableMap.entrySet()) {
      String name = entry.getKey();
      List<TableDef> l = entry.getValue();
      writer.print(sep + "\"" + name + "\": ");
      sep = ",";
      // A single-version table is written as a bare object, which loadJSON turns back into a
      // one-element version list.
      if (l.size() == 1) {
        String json = JsonHelper.json(latest(l));
        writer.println(json);
      } else {
        writer.println(JsonHelper.json(l));
      }
    }

    writer.println("}, \"" + SER_PREPROCESSORS + "\" : [");
    sep = "";
    for (PreProcessor filter : preProcessorMap.values()) {
      writer.println(sep + JsonHelper.json(filter));
      sep = ",";
    }

    writer.println("] }");

  }

  /**
   * Everything is held in memory, so there is nothing to reload from.
   */
  @Override
  public void refresh() {
  }

  /**
   * No resources are held, so there is nothing to release.
   */
  @Override
  public void shutdown() {

  }
}
