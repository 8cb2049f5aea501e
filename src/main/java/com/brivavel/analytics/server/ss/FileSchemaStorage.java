/*
 * Keeps the schema as a text file and holds no other state: each read parses the whole file into a
 * fresh MemSchemaStorage and answers from it. Each change parses the file, edits that parsed copy
 * and rewrites the full text. The constructor picks the path, writes an empty schema if no file
 * exists, and checks access, so later calls can expect a readable and writable file. Nothing is
 * cached or locked here, and shutdown and refresh do nothing.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.server.SchemaManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytics configuration file. This contains the schemas.
 */
public class FileSchemaStorage implements SchemaStorage {
  private static final Logger logger = LoggerFactory
      .getLogger(FileSchemaStorage.class);

  public static final String DEFAULT_CONFIG_LOCATION = "/tmp/analytics.conf";

  protected File file;

  private SchemaManager sm;

  public FileSchemaStorage(SchemaManager sm, String fileN) throws IOException {
    this.sm = sm;
    // A null name falls back to DEFAULT_CONFIG_LOCATION; a directory gets analytics.conf added, so
    // "/etc/analytics" becomes "/etc/analytics/analytics.conf".
    String fileName = fileN == null ? DEFAULT_CONFIG_LOCATION : fileN;
    logger.info("Using config file {}", fileName);
    file = new File(fileName);
    if (file.isDirectory()) {
      file = new File(file, "analytics.conf");
    }
    if (!file.exists()) {
      logger.warn("No config file found, creating empty schema at '" + file
          + "'");
      MemSchemaStorage s = new MemSchemaStorage(sm);
      // Writes an empty schema so the checks below and later reads find a parseable file;
      // FileWriter throws IOException here if the parent directory does not exist.
      save(s);
    }
    // Write access is checked first, so a file that allows neither reading nor writing reports the
    // write error.
    if (!file.canWrite()) {
      throw new IllegalArgumentException("Configuration file '" + file
          + "' cannot be written to.");
    }
    if (!file.canRead()) {
      throw new IllegalArgumentException("Configuration file '" + file
          + "' cannot be read.");
    }
  }

  /**
   * The file is parsed again on each call, so the next call sees any change made to the file in
   * between.
   */
  private MemSchemaStorage readSchema() throws IOException {
    logger.info("read schema");

    Reader r = new FileReader(file);
    try {
      return new MemSchemaStorage(sm,r);
    } finally {
      // Runs even when parsing throws, so no reader is left open.
      r.close();
    }
  }

  /**
   * The schema is rendered into a string before the file is touched, so if s.save throws, the file
   * keeps its old contents.
   */
  private void save(MemSchemaStorage s) throws IOException {
    StringWriter sw = new StringWriter();
    PrintWriter sp = new PrintWriter(sw);
    s.save(sp);
    sp.flush();
    // FileWriter truncates the file on open, so it is opened only after the schema text is complete.
    PrintWriter p = new PrintWriter(new FileWriter(file));
    try {
      p.write(sw.toString());
      p.flush();
    } finally {
      p.close();
    }
  	
  }
  public boolean containsTable(String tableName) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.containsTable(tableName);
  }

  /**
   * The drop is applied to a freshly parsed copy, and the whole file is then rewritten from it.
   */
  public void dropTable(String tableName, Integer version) throws IOException {
    MemSchemaStorage s = readSchema();
    s.dropTable(tableName, version);
    save(s);
  }

  public Map<String, TableDef> getLatestTables() throws IOException {
    MemSchemaStorage s = readSchema();
    return s.getLatestTables();
  }

  public TableDef getTable(String tableName) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.getTable(tableName);
  }

  public Map<String, Map<Integer, TableDef>> getTables(String tableName,
      Integer version) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.getTables(tableName, version);
  }

  public Map<String, Collection<Integer>> list(String tableName,
      boolean listVersions) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.list(tableName, listVersions);
  }

  public void putTable(TableDef tableDef) throws IOException {
    // A null definition is ignored and the file is left unchanged.
    if (tableDef==null) return;
    MemSchemaStorage s = readSchema();
    s.putTable(tableDef);
    save(s);
  }

  /**
   * No file handle is held between calls, so there is nothing to release or reload.
   */
  public void shutdown() {

  }

  public void refresh() {
    
  }

  @Override
  public boolean containsPreProcessor(String filterName) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.containsPreProcessor(filterName);
  }
  
  @Override
  public void putPreProcessor(PreProcessor filter) throws IOException {
    MemSchemaStorage s = readSchema();
    s.putPreProcessor(filter);
    save(s);
  }
  @Override
  public PreProcessor getPreProcessor(String filterName) throws IOException {
    MemSchemaStorage s = readSchema();
    return s.getPreProcessor(filterName);
  }
  @Override
  public void dropPreProcessor(String filterName) throws IOException {
    MemSchemaStorage s = readSchema();
    s.dropPreProcessor(filterName);
    save(s);
  }
  @Override
  public Collection<String> listPreProcessors() throws IOException {
    MemSchemaStorage s = readSchema();
    return s.listPreProcessors();
  }
  @Override
  public Collection<PreProcessor> getPreProcessors() throws IOException {
    MemSchemaStorage s = readSchema();
    return s.getPreProcessors();
  }
}
