package com.brivavel.analytics.loadgen;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.util.AProperties;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * One worker of the load generator. While the app runs, it takes events from the app's shared
 * generator (or, with probability pRepeat, repeats its last event) and posts them to the current
 * table as JSON objects, one per line: singly, or in batches of mputSize. With an output writer
 * the events are written there instead. maxEvents bounds the events of this thread, or of all
 * threads when the app counts the total.
 */
public class LoadGeneratorThread implements Runnable {

  private static Logger logger = Logger.getLogger(LoadGeneratorThread.class);

  private final LoadGeneratorApp app;
  private final int id;
  private final URL url;
  private final DataDef types;
  private final Random random;

  public LoadGeneratorThread(AProperties props, LoadGeneratorApp app) throws IOException {
    this.app = app;
    this.id = props.getInt("id");
    this.url = new URL(app.getURL() + "data/" + app.tableName);
    this.types = app.schema.getTable(app.tableName).types();
    this.random = new Random(id);
    app.threadsRunning.incrementAndGet();
  }

  @Override
  public void run() {
    logger.info("Thread " + id + " posts to " + url);
    int sent = 0;
    Object[] last = null;
    try {
      boolean more = true;
      while (more && app.isRunning()) {
        int batchSize = Math.max(1, app.mputSize);
        List<String> batch = new ArrayList<String>(batchSize);
        while (batch.size() < batchSize) {
          // The event is counted before it is made, so threads sharing the total never exceed it.
          long total = app.totalEventCount.incrementAndGet();
          if (app.maxEvents != null && (app.useTotalEventCount ? total : sent + 1) > app.maxEvents) {
            app.totalEventCount.decrementAndGet();
            more = false;
            break;
          }
          Object[] event;
          if (last != null && random.nextDouble() < app.pRepeat) {
            event = last;
          } else {
            synchronized (app.eventGenerator) {
              event = app.eventGenerator.hasNext() ? app.eventGenerator.next() : null;
            }
            if (event == null) {
              app.totalEventCount.decrementAndGet();
              more = false;
              break;
            }
          }
          last = event;
          sent++;
          final String line = types.asJSONObject(event).toJSONString();
          batch.add(line);
          if (app.showEvents) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                app.appendEvent(line);
              }
            });
          }
        }
        if (batch.isEmpty())
          break;
        String body = StringUtils.join(batch, "\n");
        if (app.outputWriter != null) {
          synchronized (app.outputWriter) {
            app.outputWriter.println(body);
          }
        } else {
          HttpHelper.post(url, MediaType.APPLICATION_JSON, null, body);
        }
      }
      logger.info("Thread " + id + " finished after " + sent + " events");
    } catch (Exception exn) {
      logger.error("Thread " + id + " failed: " + exn.getMessage(), exn);
      synchronized (app) {
        app.runFailedException = exn;
      }
      app.setRunning(false);
    } finally {
      if (app.outputWriter != null) {
        app.outputWriter.flush();
      }
      app.threadFinished();
    }
  }
}
