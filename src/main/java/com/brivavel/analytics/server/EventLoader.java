package com.brivavel.analytics.server;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

/**
 * Class to load data, and report status during the data load.
 */
public class EventLoader {

  private EventReceiver eventReceiver;

  private class Loader implements Runnable {
    private final int id = threadId++;

    /**
     * Read by execute only after threadsRunning has dropped to zero.
     */
    public IOException exn = null;

    /**
     * Read by execute only after threadsRunning has dropped to zero.
     */
    public RuntimeException runtimeExn = null;

    @Override
    public String toString() {
      return "LoadThread[" + id + "]";
    }

    @Override
    public void run() {
      try {
        while (iterator.hasNext()) {
          Map<String, Object> event = nextMap();
          if (removeDim) {
            // This is too slow && other issues.
            event.remove(idDim);
          }
          eventReceiver.event(event);
          events.incrementAndGet();
        }
        eventReceiver.flush();
      }
      catch (IOException exn) {
        this.exn = exn;
      }
      catch (RuntimeException exn) {
        this.runtimeExn = exn;
      }
      finally {
        // The decrement sits in finally so that execute's wait loop ends even when loading fails.
        threadsRunning.decrementAndGet();
      }
    }
  }

  private PrintWriter writer = new PrintWriter(System.out);
  private Iterator<?> iterator;
  private TableDef underlyingTable;
  private DataDef underlyingTypes;
  private AtomicInteger events = new AtomicInteger(0);
  private Thread loadThread;
  private static int threadId = 0;
  private AtomicLong threadsRunning = new AtomicLong(0);
  private boolean removeDim;
  private String idDim = "_id";
  private long startTime;
  private long lastReportTime;

  public EventLoader(Iterator<?> iterator, EventReceiver deltaBird, TableDef underlyingTable) {
    this.eventReceiver = deltaBird;
    this.iterator = iterator;
    this.underlyingTable = underlyingTable;
    this.underlyingTypes = underlyingTable.types();
  }

  /**
   * Convert the map element produced by <code>iterator</code> so it is an actual <code>Map</code> of field name to
   * value.
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  protected synchronized Map<String, Object> nextMap() {
    Map.Entry entry = (Map.Entry) this.iterator.next();
    Object obj = entry.getValue();
    if (obj instanceof Map) { return (Map<String, Object>) obj; }
    if (obj instanceof Collection) { return underlyingTypes.mapOfValues((Collection<?>) obj); }
    if (obj instanceof Object[]) { return underlyingTypes.mapOfValues((Object[]) obj); }
    throw new ServerException("Cannot process event, neither map nor collection: " + obj);
  }

  /**
   * Populate a table by reading events sequentially from the iterator given at construction.
   * @return the number of events loaded
   * @throws IOException if unable to communicate with underlying storage.
   */
  public int execute() throws IOException {

    // Until it exceeds AnalyticsProxy::batchSize, the load thread is
    // just waiting, so we can write some data serially to obtain a
    // coarse lower bound on loader progress.
    Map<String, Object> event = nextMap();

    // Whether to strip _id is decided from the first event alone, and later events are assumed to
    // have the same shape.
    removeDim = removeIdDim(event.containsKey(idDim));
    if (removeDim) {
      // This is horrendous way of improving performance
      event.remove(idDim);
    }

    eventReceiver.event(event);
    events.incrementAndGet();

    try {
      Loader loader = new Loader();
      loadThread = new Thread(loader);
      loadThread.start();
      threadsRunning.incrementAndGet();

      // Don't wait on that first event: get that out the way
      startTime = System.currentTimeMillis();
      lastReportTime = startTime;

      int delta = 800;

      writer.println("Elapsed/s | Events loaded");
      writer.println("----------+--------------");
      writer.flush();

      while (threadsRunning.get() > 0) {
        long time = System.currentTimeMillis();
        // Sleeps for 80% of the time left until the next report is due. Example: 500 ms after the
        // last report, delta = (1000 - 500) * 0.8 = 400 ms. Once delta is 2 ms or less, it
        // reports.
        delta = (int) ((lastReportTime - time + 1000L) * 0.8);
        if (delta > 2) {
          Thread.sleep(delta);
        }
        else {
          report(time);
        }
      }

      // Once the load thread has finished, rethrow any exception it hit
      if (loader.exn != null) { throw loader.exn; }
      if (loader.runtimeExn != null) { throw loader.runtimeExn; }

    }
    catch (InterruptedException ecn) {
      throw new ServerException("Backfill interrupted: ", ecn);
    }

    // Final update
    report(System.currentTimeMillis());

    return events.get();

  }

  // TODO: remove iff table config for dimension managed more centrally
  private boolean removeIdDim(boolean eventsContainId) {
    // _id is stripped only when the table neither drills down nor allows extra fields.
    return eventsContainId && !underlyingTable.isDrilldown() && !underlyingTable.allowExtra();
  }

  /* Report a summary of the number of events done, etc. */
  private void report(long time) {
    // Elapsed time is rounded to one decimal place, so 12345 ms becomes 123 / 10.0 = 12.3 s.
    double seconds = Math.round((time - startTime) / 100.0) / 10.0;

    StringBuilder builder = new StringBuilder();
    builder.append(StringUtils.rightPad(Utils.onePlace.format(seconds), 10));
    builder.append("|");
    builder.append(" ").append(StringUtils.rightPad(Integer.toString(events.get()), 15));

    writer.println(builder.toString());
    writer.flush();

    // The report time advances by exactly one second rather than to the current time, so a late
    // report does not shift later reports off the one-second grid.
    lastReportTime += 1000L;

  }

}
