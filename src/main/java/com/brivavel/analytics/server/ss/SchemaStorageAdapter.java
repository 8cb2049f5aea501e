/*
 * Forwards every SchemaStorage call, with arguments and results unchanged, to the wrapped storage
 * in underlying, including the refresh and shutdown lifecycle calls. It adds no behaviour of its
 * own. A subclass can override only the calls it wants to change and inherit plain delegation for
 * the rest.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class SchemaStorageAdapter implements SchemaStorage {

  /**
   * The wrapped storage that every method delegates to; protected so subclasses can call it
   * directly, and assigned by the constructor exactly as given.
   */
  protected SchemaStorage underlying;
  
  /**
   * Stores the reference only; no call reaches the wrapped storage until a method is used.
   */
  public SchemaStorageAdapter(SchemaStorage underlying) throws IOException {
    this.underlying = underlying;
  }

  @Override
  public boolean containsPreProcessor(String filterName) throws IOException {
    return underlying.containsPreProcessor(filterName);
  }

  @Override
  public boolean containsTable(String tableName) throws IOException {
    return underlying.containsTable(tableName);
  }

  @Override
  public void dropPreProcessor(String filterName) throws IOException {
    underlying.dropPreProcessor(filterName);
  }

  @Override
  public void dropTable(String tableName, Integer version) throws IOException {
    underlying.dropTable(tableName, version);
  }

  @Override
  public PreProcessor getPreProcessor(String filterName) throws IOException {
    return underlying.getPreProcessor(filterName);
  }

  @Override
  public Collection<PreProcessor> getPreProcessors() throws IOException {
    return underlying.getPreProcessors();
  }

  @Override
  public Map<String, TableDef> getLatestTables() throws IOException {
    return underlying.getLatestTables();
  }

  @Override
  public TableDef getTable(String tableName) throws IOException {
    return underlying.getTable(tableName);
  }

  @Override
  public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version)
      throws IOException {
    return underlying.getTables(tableName, version);
  }

  @Override
  public Map<String, Collection<Integer>> list(String tableName, boolean listVersions)
      throws IOException {
    return underlying.list(tableName, listVersions);
  }

  @Override
  public Collection<String> listPreProcessors() throws IOException {
    return underlying.listPreProcessors();
  }

  @Override
  public void putPreProcessor(PreProcessor filterDef) throws IOException {
    underlying.putPreProcessor(filterDef);
  }

  @Override
  public void putTable(TableDef tableDef) throws IOException {
    underlying.putTable(tableDef);
  }

  @Override
  public void shutdown() {
    // Lifecycle calls are forwarded as well, so shutting down the adapter shuts down the wrapped
    // storage.
    underlying.shutdown();
  }

  @Override
  public void refresh() {
    underlying.refresh();
  }

}
