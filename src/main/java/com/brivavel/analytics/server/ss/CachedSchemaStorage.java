/*
 * Keeps an in-memory copy of the schema held in another SchemaStorage, answering reads from the
 * copy and sending each change to both. The copy lives in the adapter's underlying field. It is
 * rebuilt from the backing store at construction and then every minute by a daemon thread until
 * shutdown. Changes and refreshes all lock the backing store object, so a refresh cannot swap the
 * copy midway through a change.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.server.SchemaManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedSchemaStorage extends SchemaStorageAdapter {
  Logger logger = LoggerFactory.getLogger(CachedSchemaStorage.class);

  /**
   * Volatile so the refresh thread sees the false written by shutdown without taking a lock.
   */
  protected volatile boolean running = true;
  SchemaManager sm;

  SchemaStorage store;

  public CachedSchemaStorage(SchemaManager sm, SchemaStorage store)
      throws IOException {
    // This empty copy is replaced at once by refresh below, which makes the constructor throw a
    // RuntimeException if the store cannot be read.
    super(new MemSchemaStorage(sm));
    this.sm=sm;
    this.store = store;
    refresh();
    t.setName("schemaRefresh");
    t.setDaemon(true);
    t.start();

  }

  /**
   * Field initializers run before the constructor body, so t already exists when it is started
   * there. Shutdown's interrupt ends the loop. A failed refresh is logged and retried at the next
   * interval.
   */
  Thread t = new Thread(new Runnable() {
    public void run() {
      try {
        while (running) {
          Thread.sleep(60 * 1000);
          if (running) {
            try {
              refresh();
            } catch (RuntimeException e) {
              logger.warn("Schema refresh failed", e);
            }
          }
        }
      } catch (Exception e) {
      }
    }
  });

  public void dropPreProcessor(String name) throws IOException {
    synchronized (store) {
      underlying.dropPreProcessor(name);
      store.dropPreProcessor(name);
    }
  }

  public void dropTable(String tableName, Integer version) throws IOException {
    synchronized (store) {
      // A table missing from the copy may exist only in the store, so the copy is reloaded before
      // the drop.
      if (!underlying.containsTable(tableName))
        refresh();
      underlying.dropTable(tableName,version);
      store.dropTable(tableName,version);
    }
  }

  @Override
  protected void finalize() {
    // Stops the thread and the store if shutdown was never called.
    if (running) {
      shutdown();
    }
  }

  public void putPreProcessor(PreProcessor def) throws IOException {
    synchronized (store) {
      underlying.putPreProcessor(def);
      store.putPreProcessor(def);
    }
  }

  public void putTable(TableDef tableDef) throws IOException {
    synchronized (store) {
      underlying.putTable(tableDef);
      store.putTable(tableDef);
    }
  }

  /**
   * Builds a whole new copy from every table (null name and version) and every preprocessor, then
   * swaps it in at once; an IOException is wrapped so the refresh thread's catch can log it.
   */
  public void refresh() {
    try {
      synchronized (store) {
        underlying = new MemSchemaStorage(sm,store.getTables(null, null),
            store.getPreProcessors());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The flag is cleared before the interrupt so the woken thread leaves its loop; then the copy is
   * shut down, then the store.
   */
  public void shutdown() {
    running = false;
    t.interrupt();
    super.shutdown();
    store.shutdown();
  }

}
