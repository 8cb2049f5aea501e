package com.brivavel.analytics.loadgen;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.AnalyticsApplication;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.server.ss.MemSchemaStorage;
import com.brivavel.util.AProperties;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * HTTP client of a server's tables: reads the schema from the server, keeps a chosen table and
 * its dimensions, and counts the events sent, with a Reporter that logs the rates.
 */
public class TableClient {

  private static Logger logger = Logger.getLogger(TableClient.class);

  protected AProperties props;

  /** Base url of the server, ending in '/'. */
  String url;

  MemSchemaStorage schema;

  String[] tables = new String[0];

  String tableName;

  Dimension<?, ?>[] dims;

  final AtomicBoolean running = new AtomicBoolean(false);

  final AtomicInteger threadsRunning = new AtomicInteger(0);

  final AtomicLong totalEventCount = new AtomicLong(0);

  /** When set, maxEvents bounds the events of all threads together rather than of each thread. */
  boolean useTotalEventCount = false;

  /** Whether start runs a Reporter. */
  boolean report;

  public Exception runFailedException;

  long startTime, time, startEvents, currentEvents;

  double timeSecs;

  public TableClient(AProperties props) throws IOException {
    this.props = props;
    report = props.getBoolean("report", true);
  }

  /**
   * Connects to the server at url and loads its schema. Throws ConnectException when nothing
   * listens there.
   */
  public void setURL(String url) throws IOException {
    String baseUrl = AnalyticsApplication.getBaseURL(url).toString();
    if (!baseUrl.endsWith("/"))
      baseUrl += "/";
    this.url = baseUrl;
    AProperties clientProps = props.copy();
    clientProps.setProperty("url", baseUrl);
    HttpHelper.setHelperClientFromProps(clientProps);
    String json;
    try {
      InputStream in = HttpHelper.get(new URL(baseUrl + "schema"), MediaType.APPLICATION_JSON);
      try {
        json = IOUtils.toString(in, "UTF-8");
      } finally {
        in.close();
      }
    } catch (ClientHandlerException exn) {
      if (exn.getCause() instanceof ConnectException)
        throw (ConnectException) exn.getCause();
      throw exn;
    }
    loadSchema(json);
  }

  public String getURL() {
    return url;
  }

  /**
   * Takes the server's latest table definitions, a JSON object keyed by table name, and chooses
   * the first table.
   */
  protected void loadSchema(String json) throws IOException {
    schema = new MemSchemaStorage(null, new StringReader("{\"" + MemSchemaStorage.SER_TABLES + "\": " + json
        + ", \"" + MemSchemaStorage.SER_PREPROCESSORS + "\": []}"));
    tables = schema.getLatestTables().keySet().toArray(new String[0]);
    logger.info("Tables: " + Arrays.toString(tables));
    if (tables.length > 0)
      setTable(tables[0]);
  }

  /** dims becomes null for an unknown table. */
  public void setTable(String table) {
    tableName = table;
    TableDef tableDef = schema.getTable(table);
    dims = (tableDef == null) ? null : tableDef.types().dims;
  }

  public int indexOfTable(String table) {
    return indexOfString(tables, table);
  }

  public int indexOfString(String[] strings, String s) {
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].equals(s))
        return i;
    }
    return -1;
  }

  /** Returns the number of threads still running. */
  protected int threadFinished() {
    return threadsRunning.decrementAndGet();
  }

  protected void updateRates() {
    time = System.currentTimeMillis();
    currentEvents = totalEventCount.get();
    timeSecs = (time - startTime) / 1000.0;
  }

  public void shutdown() {
    running.set(false);
    HttpHelper.shutdownConnectionManager();
  }

  /**
   * While running, updates and logs the event rates once a second. A failed rate check records
   * the failure and stops the run.
   */
  class Reporter implements Runnable {
    @Override
    public void run() {
      startTime = System.currentTimeMillis();
      startEvents = totalEventCount.get();
      try {
        while (running.get()) {
          Thread.sleep(1000);
          updateRates();
          long events = currentEvents - startEvents;
          logger.info(String.format("%d events in %.1f s, %.1f events/s", events, timeSecs, events / timeSecs));
        }
      } catch (InterruptedException exn) {
        logger.warn("Reporter interrupted");
      } catch (ServerException exn) {
        logger.error(exn.getMessage());
        synchronized (TableClient.this) {
          runFailedException = exn;
        }
        running.set(false);
      }
    }
  }
}
