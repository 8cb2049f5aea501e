/*
 * Runs a polling worker thread that drains the backfill work queue. The run method peeks for an
 * item and checks it again under the queue lock. It then records the item as RUNNING in the job
 * store, removes it from the queue and dispatches it through the visitor methods. Each visit drops
 * items whose job is gone and resolves the table and target versions, refreshing the schema once
 * when a lookup fails. It then either replays stored events into per-version receivers or cleans a
 * time range. Failures become a cleanup item with one fewer retry, or an ERROR entry.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.SchemaManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread for backfill jobs. It takes WorkItems from the store's work queue and executes them.
 */
public class BackfillWorker extends Thread implements WorkItemVisitor {
  private static final Logger logger = LoggerFactory.getLogger(BackfillWorker.class);
  
  private final BackfillJobStore store;
  private final BackfillWorkQueue workQueue;
  private final SchemaManager schemaManager;
  private final Clean cleaner;
  
  public BackfillWorker(BackfillJobStore store, SchemaManager schemaManager, Clean cleaner) {
    this.store = store;
    this.workQueue = store.getWorkQueue();
    this.schemaManager = schemaManager;
    this.cleaner = cleaner;
  }
  
  @Override
  public void run() {
    logger.info("Starting backfill worker thread " + Thread.currentThread().getName());
    while (true) {
      try {
        // This unlocked peek is only a cheap emptiness check. The item is read again after the
        // lock is taken, because another worker may have removed it in between.
        WorkItem workItem = this.workQueue.peek();
        if (workItem == null) {
          Thread.sleep(1000);
        } else {
          BackfillJob job;
          this.workQueue.acquireLock();
          try {
            workItem = this.workQueue.peek();
            if (workItem == null) {
              // A continue inside the try still runs the finally block, so the lock is released on
              // this path and on the dropped-job path.
              continue;
            }
            logger.info("Executing backfill work item " + workItem);
            job = this.store.get(workItem.getJobId());
            if (job == null) {
              logger.info("Dropping backfill work item " + workItem + " for job which no longer exists");
              this.workQueue.remove();
              continue;
            }
            // The item is recorded as RUNNING and then removed from the queue, both while the lock
            // is held.
            this.store.addWorkItem(job, workItem, BackfillJobStore.WorkItemState.RUNNING);
            this.workQueue.remove();
          } finally {
            this.workQueue.releaseLock();
          }
          try {
            // Exceptions from either visit method are caught here so the job's item state is
            // updated; the outer catch in run only logs.
            workItem.accept(this);
          } catch (Exception e) {
            logger.error("Error while executing backfill work item " + workItem, e);
            // if the item asks for cleanup on error and has retries left, queue a clean job.
            if (workItem.isCleanOnError() && workItem.getRetries() > 0) {
              // Each fallback decrements retries. For example, an item with 2 retries becomes a
              // cleanup with 1; an item with 0 retries, or without clean-on-error, goes to the
              // ERROR branch.
              this.store.addWorkItem(job, new CleanupWorkItem(job.id, workItem.getStartTime(), workItem.getEndTime(), workItem.getTargetVersions(), 
                  workItem.isBackfill(), workItem.getRetries() - 1), BackfillJobStore.WorkItemState.PENDING);
            } else {
              this.store.addWorkItem(job, workItem, BackfillJobStore.WorkItemState.ERROR);
              // The failed item is recorded as ERROR and also removed from the PENDING state.
              this.store.removeWorkItem(job, workItem, BackfillJobStore.WorkItemState.PENDING);
            }
          }
          logger.info("Finished running work item " + workItem);
          // Reached after both success and handled failure, so the RUNNING entry is cleared either
          // way.
          this.store.removeWorkItem(job, workItem, BackfillJobStore.WorkItemState.RUNNING);
        }
      } catch (InterruptedException e) {
        logger.info("Exiting backfill worker thread " + Thread.currentThread().getName());
        // Restores the interrupt flag before the thread exits.
        Thread.currentThread().interrupt();
        return;
      } catch (Exception e) {
        // Any other error is logged, and the loop continues with the next item.
        logger.error("Unhandled error in backfill thread:", e);
      }
    }
  }
  
  /**
   * The store=false and allow_missing=true properties are set before the drill-down table is
   * taken. Target and previous versions both pass through here, so the delta below compares tables
   * built the same way.
   */
  private static TableDef processStoreAndDrill(TableDef table) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("store", false);
    props.put("allow_missing", true);
    return JbirdFactory.getUnderlyingTableForDrillDown(table.setProperties(props));
  }
  
  /**
   * Throws RuntimeException if the table is still missing after one refresh.
   */
  private void verifyTableAndVersions(BackfillJob job, WorkItem workItem) throws IOException {
    TableDef table = this.schemaManager.getTable(job.tableName);
    if (table == null) {
      // refresh if not found, maybe it was just created?
      logger.info("Refreshing schema to find table {}", job.tableName);
      this.schemaManager.refresh();
      table = this.schemaManager.getTable(job.tableName);
      if (table == null) {
        throw new RuntimeException("Failed to find table " + job.tableName);
      }
    }
    // Each version is retried once after a refresh; a second IllegalVersionException propagates to
    // the caller.
    for (int version : workItem.getTargetVersions()) {
      Map<?, ?> tables;
      try {
        // check for illegalversionException
        tables = this.schemaManager.getTables(job.tableName, version);
        ((Map<?, ?>) tables.get(job.tableName)).get(version);
      } catch (SchemaManager.IllegalVersionException e) {
        logger.info("Refreshing schema to find table {} at version {}", job.tableName, version);
        this.schemaManager.refresh();
        tables = this.schemaManager.getTables(job.tableName, version);
        ((Map<?, ?>) tables.get(job.tableName)).get(version);
      }
    }
  }
  
  @Override
  public void visit(ProcessEventsWorkItem workItem) {
    logger.info("Starting ProcessEventsWorkItem " + workItem);
    try {
    BackfillJob job = this.store.get(workItem.jobId);
    if (job == null) {
      logger.info("Dropping backfill work item " + workItem + " for job which no longer exists");
      return;
    }
    verifyTableAndVersions(job, workItem);

    TableDef currentTable = this.schemaManager.getTable(job.tableName);
    // Make event receivers
    List<EventReceiver> recvs = new ArrayList<EventReceiver>();
    // Version 0 receives every aggregate measure, while version v above 0 receives only its delta
    // against v-1. For example, targets [0, 3] yield receivers for all of version 0 and for what
    // version 3 adds over version 2.
    for (int targetVersion : workItem.getTargetVersions()) {
      TableDef targetTable = (TableDef) ((Map<?, ?>) this.schemaManager.getTables(job.tableName, targetVersion).get(job.tableName)).get(targetVersion);
      targetTable = processStoreAndDrill(targetTable);
      RowColModelSet newMeasures;
      if (targetVersion == 0) {
        newMeasures = targetTable.aggNameRowColModelSet();
      } else {
        TableDef prevTable = (TableDef) ((Map<?, ?>) this.schemaManager.getTables(job.tableName, targetVersion-1).get(job.tableName)).get(targetVersion-1);
        prevTable = processStoreAndDrill(prevTable);
        newMeasures = JbirdFactory.rowColDelta(targetTable, prevTable);
      }
      recvs.add(JbirdFactory.makeBackfillReceiver(targetTable, newMeasures));
    }

    // Events are read from the current table's event store, whatever the target versions are.
    EventStore<?, ? super Map<String, Object>> es = EventStoreFactory.makeOrGet(currentTable, currentTable.eventStoreProps());
    Iterator<?> iter = es.getByTime(workItem.startTime, workItem.endTime);
    long count = 0;
    // An empty range is only logged; the receivers are still flushed and the item is marked
    // FINISHED.
    if (!iter.hasNext()) {
      logger.error("Found 0 events between " + workItem.startTime + " and " + workItem.endTime);
    }
    while (iter.hasNext()) {
      @SuppressWarnings("unchecked")
      Map.Entry<Object, Object> idAndEvent = (Map.Entry<Object, Object>) iter.next();
      @SuppressWarnings("unchecked")
      Map<String, Object> event = (Map<String, Object>) idAndEvent.getValue();
      for (EventReceiver recv : recvs) {
        recv.event(event);
      }
      count++;
    }
    // Receivers are flushed once, after every event has been fed to all of them.
    for (EventReceiver recv : recvs) {
      recv.flush();
    }
    
    logger.info("Processed " + count + " events for work item " + workItem);
    this.store.addWorkItem(job, workItem, BackfillJobStore.WorkItemState.FINISHED);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void visit(CleanupWorkItem workItem) {
    logger.info("Starting " + workItem);
    try {
    BackfillJob job = this.store.get(workItem.jobId);
    if (job == null) {
      logger.info("Dropping backfill work item " + workItem + " for job which no longer exists");
      return;
    }
    verifyTableAndVersions(job, workItem);

    // A clean job's range was checked (or FORCED) when the job was made, so only a backfill's
    // own cleanup is held to the largest buckets here.
    this.cleaner.clean(job.tableName, workItem.getStartTime(), workItem.getEndTime(), workItem.getTargetVersions(), !workItem.isBackfill());
    if (workItem.isBackfill()) {
      logger.info("Queueing retry of ProcessEvents for " + workItem);
      // A backfill cleanup requeues processing with one fewer retry. For example, cleanup with 1
      // retry leads to ProcessEvents with 0, whose failure then goes to ERROR in run.
      this.store.addWorkItem(this.store.get(workItem.jobId), new ProcessEventsWorkItem(workItem.jobId, workItem.getStartTime(), workItem.getEndTime(), 
          workItem.getTargetVersions(), true, workItem.getRetries() - 1), BackfillJobStore.WorkItemState.PENDING);
    } else {
      // Only a non-backfill cleanup is marked FINISHED itself; a backfill cleanup hands off to the
      // requeued item.
      this.store.addWorkItem(job, workItem, BackfillJobStore.WorkItemState.FINISHED);
    }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
