package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Storage for pre-processors and TableDefs.
 */
public interface SchemaStorage {

  /**
   * False for names that are not stored.
   */
  public abstract boolean containsPreProcessor(String name) throws IOException;

  public abstract void putPreProcessor(PreProcessor preProcessor) throws IOException;

  /**
   * Drops a named filter definition.
   * 
   * @param name
   *          Name of the filter definition to drop.
   * @throws IOException
   */
  public abstract void dropPreProcessor(String name) throws IOException;

  /**
   * Gets a filter.
   * 
   * @param name
   *          The name of the required filter definition.
   * @return The filter definition.
   * @throws IOException
   */
  public abstract PreProcessor getPreProcessor(String name) throws IOException;

  /**
   * Lists the names of all filters.
   * 
   * @return The names of the filters.
   * @throws IOException
   */
  public abstract Collection<String> listPreProcessors() throws IOException;

  /**
   * Lists all filters.
   * 
   * @throws IOException
   */
  public abstract Collection<PreProcessor> getPreProcessors() throws IOException;

  /**
   * True if any version of the named table is stored.
   */
  public abstract boolean containsTable(String tableName) throws IOException;

  /**
   * Stores a new version of a table definition.
   */
  public abstract void putTable(TableDef tableDef) throws IOException;

  /**
   * Remove a table
   * 
   * @param tablename
   *          The name of the table to be removed
   * @param version
   *          The version to drop
   * @throws IOException
   */
  public abstract void dropTable(String tablename, Integer version) throws IOException;

  /**
   * Maps each matching table name to its version numbers. listVersions selects every version
   * instead of only the latest.
   */
  public abstract Map<String, Collection<Integer>> list(String tableName, boolean listVersions)
      throws IOException;

  /**
   * Maps each matching table name to its definitions keyed by version. A null version asks for all
   * versions.
   */
  public abstract Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version)
      throws IOException;

  /**
   * The latest definition of every table, keyed by table name.
   */
  public abstract Map<String, TableDef> getLatestTables() throws IOException;

  /**
   * The latest definition of the named table.
   */
  public TableDef getTable(String tableName) throws IOException;

  public void refresh();

  public void shutdown();
}
