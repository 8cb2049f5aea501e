package com.brivavel.analytics.flume.ng;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.server.ServiceManager;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SinkCounter;
import org.apache.flume.sink.AbstractSink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flume Sink that can parse events (Flume events) containing JSON text and
 * forward these onto the Analytics service.
 * 
 * <p>
 * Flume Events come with headers, but we use the Event body as the JSON text. A
 * Flume Event body can contain one or more lines of JSON text.
 * 
 * <p>
 * There are also two modes of usage. One mode we forward entire log lines
 * to an configured endpoint. In the the other mode, the log lines get
 * translated into one or more insert operations. We adopt the following
 * scheme:
 * <ul>
 * <li>the log body contains a JSON object.
 * <li>the JSON object outer nesting keys -- typically one -- are endpoints to insert the values into.
 * <li>the JSON object inner nesting is a map of keys and values corresponding the entity to insert.
 * </ul>
 * However, when the configuration options or an "endpoint" event header detail
 * a endpoint name, the entire line within the body is forwarded to that
 * pre-existing endpoint.
 * 
 */
public class JbirdSink extends AbstractSink implements Configurable {

  private static Logger logger = LoggerFactory.getLogger(JbirdSink.class);

  private Logger rejectionsLogger;
  private Logger failureLogger;
  
  public Logger getRejectionsLogger() {
    return rejectionsLogger;
  }

  public void setRejectionsLogger(Logger rejectionsLogger) {
    this.rejectionsLogger = rejectionsLogger;
  }

  public Logger getFailureLogger() {
    return failureLogger;
  }

  public void setFailureLogger(Logger failureLogger) {
    this.failureLogger = failureLogger;
  }

  public static final String CHARSET = "UTF-8";

  /**
   * Amount of time to wait for outstanding log line submissions to complete
   * before terminating the worker pool.
   */
  private static final int TIMEOUT_SHUTDOWN = 15000;

  private static final int defaultThreadPoolSize = 4;
  private static final int defaultBatchSize = 25;
  private static final boolean defaultMultiLinePerEvent = false;
  private static final double defaultRollbackThreshold = 1.0;

  private double rollbackThreshold;

  private int threadsPoolSize;
  private int batchSize;
  private boolean multiLinePerEvent;

  /**
   * Configured endpoint to which entire lines are forwarded; an "endpoint"
   * header on a Flume event takes precedence over it.
   */
  private String endpoint = null;

  private SinkCounter sinkCounter;
  private Context context;

  private ExecutorService workerPool;
  
  /**
   * All active JbirdSinks in current process.
   */
  private static AtomicInteger numberActiveSinks = new AtomicInteger(0);

  @Override
  public void configure(Context context) {
    this.context = context;

    threadsPoolSize = context.getInteger("brivavel.threadsPoolSize",
        defaultThreadPoolSize);
    Preconditions.checkArgument(threadsPoolSize > 0, "threadsPoolSize must be greater than 0");

    batchSize = context.getInteger("brivavel.batchSize", defaultBatchSize);
    Preconditions.checkArgument(batchSize > 0, "batchSize must be greater than 0");

    try {
      rollbackThreshold = Double.parseDouble(context.getString(
          "brivavel.rollbackThreshold", String
              .valueOf(defaultRollbackThreshold)));
      Preconditions.checkArgument(rollbackThreshold > 0, "rollbackThreshold must be greater than 0");
    } catch (NumberFormatException e) {
      // checkArgument(false) turns an unparseable value into an IllegalArgumentException. Values
      // of 1.0 or more disable rollback entirely.
      Preconditions.checkArgument(false, "brivavel.rollbackThreshold is invalid.");
    }
    
    multiLinePerEvent = context.getBoolean("brivavel.multiLinePerEvent",
        defaultMultiLinePerEvent);
    if (multiLinePerEvent) {
      logger.info("brivavel.multiLinePerEvent is set: each Flume event will be broken into lines and treated as separate events");
    }

    endpoint = context.getString("brivavel.endpoint", null);
    // An empty brivavel.endpoint is treated as unset, so lines follow the header or JSON mode.
    if (endpoint != null && endpoint.equals("")) endpoint = null;
    
    if (endpoint != null) logger.info(String.format("Entire log lines will be forwarded to endpoint %s", endpoint));
    else logger.info("No brivavel.endpoint property specified. We'll be expecting endpoint header or else format {table_name : {k : v,.. }, ...} format.");

    // The counter is created only once, so reconfiguring keeps the same counter.
    if (sinkCounter == null) {
      sinkCounter = new SinkCounter(getName());
    }

    String rejectedLogName = context.getString("brivavel.logNameRejected",
        "com.brivavel.flume.rejected");
    String failedLogName = context.getString("brivavel.logNameFailed",
        "com.brivavel.flume.failed");
    rejectionsLogger = LoggerFactory.getLogger(rejectedLogName);
    failureLogger = LoggerFactory.getLogger(failedLogName);
  }

  // our notion of work for a given log line
  public class LineInsertionTask implements Callable<Void> {

    protected final String line;
    protected final Event event;

    public LineInsertionTask(Event event, String line) {
      this.event = event;
      this.line = line;
    }

    public String getLine() { return line; }

    public Event getEvent() { return event; }
    
    @Override
    public Void call() throws Exception {
      // The "endpoint" header overrides the configured endpoint. A header set to "" overrides it
      // too and switches this line to JSON mode.
      String endpointToUse = endpoint;
      if (event.getHeaders() != null) {
        String endpointHdr = event.getHeaders().get("endpoint");
        if (endpointHdr != null) endpointToUse = endpointHdr;
      }

      if (endpointToUse != null && !endpointToUse.equals("")) {
        if (logger.isDebugEnabled()) logger.debug(String.format("Put line to endpoint %s: %s", endpointToUse,line));

        // In forward mode a missing endpoint or bad data is rethrown as IllegalArgumentException,
        // so process() logs it as a rejection; any other exception is a failure.
        try {
          EventReceiver bird = AnalyticsEngine.getSchemaManager().lookupEventReceiver(endpointToUse);
          if (bird == null) throw new IllegalArgumentException(String.format("Endpoint does not exist: %s", endpointToUse));
          
          // forward the entire line to the aggregator
          DataResource.put(bird, line, endpointToUse);

        } catch (IllegalArgumentException e) {
          // problem was with receiver data, thus rejection
          throw new IllegalArgumentException(String.format("Exception during insert of %s: %s", line, e.getMessage()), e);
        } catch (Exception e) {
          throw new Exception(String.format("Exception during insert of %s: %s", line, e.getMessage()), e);
        }
      } else {

        // try parse text as JSON 
        Object wobj = JSONValue.parse(line);
        if (!(wobj instanceof JSONObject)) throw new ParseException(String.format("Expecting nested JSON objects: %s",line));
        JSONObject outerJson = (JSONObject) wobj;

        if (outerJson.keySet().isEmpty()) throw new ParseException(String.format("JSON object lists no target endpoints: %s", line));

        // Each outer key is inserted in turn. An error on one key stops the remaining keys, while
        // those already sent stay inserted.
        for (String endpointInEvent : outerJson.keySet()) {
          Object tobj = outerJson.get(endpointInEvent);
          if (!(tobj instanceof JSONObject)) throw new ParseException(String.format("Expecting JSON object for target endpoint %s: %s", endpointInEvent, line));
          JSONObject jsonEvt = (JSONObject) tobj;

          if (logger.isDebugEnabled()) logger.debug(String.format("Put event to endpoint %s: %s", endpointInEvent, jsonEvt));

          try {
            EventReceiver bird = AnalyticsEngine.getSchemaManager().lookupEventReceiver(endpointInEvent);
            if (bird == null) throw new IllegalArgumentException(String.format("Endpoint does not exist: %s", endpointInEvent));

            // copy the JSON fields into a plain map for the receiver
            Map<String, Object>fields = new HashMap<String, Object>((Map<String, Object>)(Map) jsonEvt);

            bird.event(fields);

          } catch (ParseException e) {
            throw new ParseException(String.format("Exception during insert of %s: %s", line, e.getMessage()), e);
          } catch (IllegalArgumentException e) {
            // problem was with receiver data, thus rejection
            throw new IllegalArgumentException(String.format("Exception during insert of %s: %s", line, e.getMessage()), e);
          } catch (Exception e) {
            throw new Exception(String.format("Exception during insert of %s: %s", line, e.getMessage()), e);
          }
        }
      }

      return null;
    }

  };

  public Status process() throws EventDeliveryException {

    Status status = Status.READY;
    Channel channel = getChannel();
    Transaction transaction = channel.getTransaction();

    List<Future<Void>> results;
    List<LineInsertionTask> tasks = new ArrayList<LineInsertionTask>(batchSize*2);
    int txnEventCount = 0;

    transaction.begin();
    try {
      
      // drain up to batchSize events from the Flume transaction
      for (int i = 0; i < batchSize; i++) {
        Event event = channel.take();
        if (event == null) {
          break;
        }
        if (logger.isDebugEnabled()) logger.debug("Receive event: " + new String(event.getBody(), CHARSET));

        ++txnEventCount;

        List<String> lines = new ArrayList<String>(multiLinePerEvent?4:1);
        
        // readLine splits on \n, \r or \r\n and drops the terminators, so an empty body gives no
        // lines. In the other mode the whole body, including any newlines, is a single line.
        if (multiLinePerEvent) {
          // read all the lines contained in the body of the Flume event
          final InputStream stream = new ByteArrayInputStream(event.getBody());
          final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, CHARSET));
          try {
            String line = null;
            while ((line = reader.readLine()) != null) lines.add(line);
          } finally {
            reader.close();
          }
        } else {
          String line = new String(event.getBody(), CHARSET);
          lines.add(line);
        }

        for (String line : lines) {
          tasks.add(new LineInsertionTask(event,line));
        }

      }

      // Reached with no events, or with events whose bodies gave no lines. Those events are
      // consumed without any insert, the empty transaction is committed, and BACKOFF asks Flume to
      // wait before polling again.
      if (tasks.isEmpty()) {
        transaction.commit();
        return Status.BACKOFF;
      }

      // invokeAll blocks until every task has finished and returns futures in the same order as
      // tasks, which is what lets r pick the matching line below.
      results = workerPool.invokeAll(tasks);

      int genuineProblems = 0; int successes = 0; int r = 0;
      for (Future<Void> result : results) {
        assert(result.isDone());
        try {
          result.get();
          ++successes;
        } catch (ExecutionException e) {
          String line = tasks.get(r).getLine();
          Throwable ie = e.getCause();
          if (ie != null) logger.warn("Event submission failed: {}", ie.toString());
          
          // Only IllegalArgumentException causes are treated as bad data: they are logged as
          // rejections and do not count against the rollback threshold. Every other cause is a
          // genuine problem.
          if (ie instanceof IllegalArgumentException) {
            // problem was with receiver data, thus rejection
            if (rejectionsLogger != null) {
              rejectionsLogger.warn(ie.toString());
              rejectionsLogger.error(line);
            }
          } else {

            ++genuineProblems;

            // problem was something external, thus failure
            if (failureLogger != null) {
              if (ie != null) failureLogger.warn("Event submission failed: {}", ie.toString());
              failureLogger.error(line);
            }
          }
        } catch (InterruptedException e) {
          // ignore selected exceptions
        } catch (CancellationException e) {
          // ignore selected exceptions
        }
        // An interrupted or cancelled result still counts in results.size() but in neither
        // successes nor genuineProblems, so it lowers the failure ratio.
        ++r;
      }

      // txnEventCount counts Flume events while results.size() counts lines. With
      // multiLinePerEvent the two differ: batch counters use events and drain counters use lines.
      if (txnEventCount == 0) {
        sinkCounter.incrementBatchEmptyCount();
      } else if (txnEventCount == batchSize) {
        sinkCounter.incrementBatchCompleteCount();
      } else {
        sinkCounter.incrementBatchUnderflowCount();
      }

      sinkCounter.addToEventDrainSuccessCount(successes);
      sinkCounter.addToEventDrainAttemptCount(results.size());
      
      if (logger.isInfoEnabled()) logger.info(String.format(
          "Batch: results=%d, successes=%d, genuineProblems=%d, rollbackThreshold=%.2f",
          results.size(), successes, genuineProblems, rollbackThreshold));
      
      // Commits unless the share of genuine problems exceeds rollbackThreshold; rejections never
      // count toward it. With the default 1.0 a batch is always committed. Example: threshold 0.2,
      // 10 lines, 3 failures gives 0.3 > 0.2, so the whole transaction is rolled back and all its
      // events go back to the channel, including lines that were already inserted.
      if ((rollbackThreshold >= 1.0) || ((double) genuineProblems / (double) results.size()) <= rollbackThreshold) {
        transaction.commit();
        status = Status.READY;
      } else {
        transaction.rollback();
        status = Status.BACKOFF;
        sinkCounter.incrementConnectionFailedCount();
      }

    } catch (Throwable th) {
      // Any unexpected throwable aborts the whole batch. Errors propagate unchanged and everything
      // else is wrapped for Flume.
      transaction.rollback();
      logger.error("process failed", th);
      if (th instanceof Error) {
        throw (Error) th;
      } else {
        throw new EventDeliveryException(th);
      }
    } finally {
      transaction.close();
    }

    return status;
  }

  @Override
  public synchronized void start() {
    logger.info("Initializing Brivavel Analytics sink {} ", getName());

    // The counter is static, so all sinks in the JVM share one AnalyticsEngine. The first sink to
    // start initializes it and the last one to stop shuts it down.
    if (numberActiveSinks.incrementAndGet() == 1) {
      logger.info("First sink, hence starting up AnalyticsEngine");
    
      try {
        AnalyticsEngine.initialize();
        ServiceManager.init();
      } catch (IOException e) {
        numberActiveSinks.decrementAndGet();
        throw new ServerException("Unable to initialize analytics engine", e);
      } catch (RuntimeException e) {
        numberActiveSinks.decrementAndGet();
        throw e;
      }
    }

    try {
      // A missing endpoint is only logged. The sink still starts, and lines sent to it are
      // rejected at insert time.
      if ((endpoint != null) && !AnalyticsEngine.getSchemaManager().containsEventReceiver(endpoint)) logger.error(String.format("Expected endpoint doesn't exist: %s", endpoint));
    } catch (IOException e) {
      logger.error(String.format("Error checking schema for endpoint: %s", endpoint), e);
    }
    
    String workerName = "brivavel-" + getName() + "-worker-%d";
    workerPool = Executors.newFixedThreadPool(threadsPoolSize, new ThreadFactoryBuilder().setNameFormat(workerName).build());

    sinkCounter.start();
    super.start();

    logger.info("Brivavel Analytics sink {} now initialized", getName());
  }

  @Override
  public synchronized void stop() {
    logger.info("Shutting down Brivavel Analytics sink {} ", getName());
 
    workerPool.shutdown();
    
    try {
      // Waits in TIMEOUT_SHUTDOWN slices until every submitted task has ended. An interrupt
      // abandons the wait, but shutdown carries on.
      while (!workerPool.isTerminated()) {
        workerPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException ex) {
      logger.warn("shutdown interrupted on " + workerPool, ex);
    }

    if (numberActiveSinks.decrementAndGet() == 0) {
      logger.info("Shutting down AnalyticsEngine since sink {} is last sink, implicitly flushing caches...", getName());
      
      ServiceManager.destroy();
      AnalyticsEngine.shutdown();
    }

    sinkCounter.stop();
    super.stop();

    logger.info("Brivavel Analytics sink {} is now shutdown...", getName());
  }
  

}
