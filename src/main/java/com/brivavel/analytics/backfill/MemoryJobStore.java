/*
 * Keeps backfill jobs and their work items in memory, with one map per item state keyed by job id,
 * each holding a TreeSet of items. put creates the four empty sets for a job, and the item methods
 * look those sets up, so a job must be put before items are added or removed. Adding a PENDING
 * item also offers it to the in-memory work queue. Every method that reads or changes the maps is
 * synchronized on the store.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.util.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** A non-persisted backfill job store. */
public class MemoryJobStore implements BackfillJobStore {

  /**
   * Handed out by getWorkQueue; remove and removeWorkItem leave items already offered here in
   * place.
   */
  private final MemoryWorkQueue workQueue = new MemoryWorkQueue();

  private final Map<String, BackfillJob> jobs = new HashMap<String, BackfillJob>();
  private final Map<String, Set<WorkItem>> pendingItems = new HashMap<String, Set<WorkItem>>();
  private final Map<String, Set<WorkItem>> runningItems = new HashMap<String, Set<WorkItem>>();
  private final Map<String, Set<WorkItem>> finishedItems = new HashMap<String, Set<WorkItem>>();
  private final Map<String, Set<WorkItem>> errorItems = new HashMap<String, Set<WorkItem>>();

  @Override
  public synchronized void addWorkItem(BackfillJob job, WorkItem item, WorkItemState state) {
    switch (state) {
      case PENDING:
        pendingItems.get(job.id).add(item);
        workQueue.offer(item);
        break;
      case RUNNING:
        runningItems.get(job.id).add(item);
        break;
      case FINISHED:
        this.finishedItems.get(job.id).add(item);
        this.pendingItems.get(job.id).remove(item);
        break;
      case ERROR:
        this.errorItems.get(job.id).add(item);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void addWorkItems(BackfillJob job, Collection<WorkItem> items, WorkItemState state)
      throws IOException {
    // Not synchronized itself; each item goes through the synchronized addWorkItem, so other
    // threads may interleave between items.
    for (WorkItem item : items)
      addWorkItem(job, item, state);
  }

  @Override
  public synchronized void removeWorkItem(BackfillJob job, WorkItem item, WorkItemState state) {
    switch (state) {
      case PENDING:
        pendingItems.get(job.id).remove(item);
        break;
      case RUNNING:
        runningItems.get(job.id).remove(item);
        break;
      case FINISHED:
        this.finishedItems.get(job.id).remove(item);
        break;
      case ERROR:
        this.errorItems.get(job.id).remove(item);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public synchronized BackfillJob get(String id) {
    return jobs.get(id);
  }

  @Override
  public BackfillWorkQueue getWorkQueue() {
    return workQueue;
  }

  @Override
  public synchronized Set<BackfillJob> list() {
    return new HashSet<BackfillJob>(jobs.values());
  }

  @Override
  public synchronized void put(BackfillJob job) {
    jobs.put(job.id, job);
    // TreeSet orders and deduplicates items by their natural ordering, so WorkItem must be
    // comparable. Putting an existing id again replaces the job and empties all its item sets.
    pendingItems.put(job.id, new TreeSet<WorkItem>());
    runningItems.put(job.id, new TreeSet<WorkItem>());
    finishedItems.put(job.id, new TreeSet<WorkItem>());
    errorItems.put(job.id, new TreeSet<WorkItem>());
  }

  @Override
  public synchronized void remove(String id) {
    jobs.remove(id);
    pendingItems.remove(id);
    runningItems.remove(id);
    finishedItems.remove(id);
    errorItems.remove(id);
  }

  private List<Pair<String, WorkItem>> makeHostnameItemPairs(Set<WorkItem> workItems) {
    List<Pair<String, WorkItem>> pairItems = new ArrayList<Pair<String, WorkItem>>();
    // An unknown job has no item sets and reads as empty, as in CassandraJobStore.
    if (workItems == null)
      return pairItems;
    // Each item is paired with this machine's hostname, looked up again for every item.
    for (WorkItem item : workItems) {
      try {
        pairItems.add(new Pair<String, WorkItem>(InetAddress.getLocalHost().getHostName(), item));
      } catch (UnknownHostException e) {
        throw new RuntimeException(e);
      }
    }
    return pairItems;
  }

  @Override
  public synchronized BackfillManager.BackfillStatus getJobStatus(String id) {
    // A TreeMap keyed by the enum orders the states by declaration order; an unknown id yields
    // four empty lists and a null job.
    Map<WorkItemState, List<Pair<String, WorkItem>>> workItemStatus =
        new TreeMap<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>>();
    workItemStatus.put(WorkItemState.PENDING, makeHostnameItemPairs(pendingItems.get(id)));
    workItemStatus.put(WorkItemState.RUNNING, makeHostnameItemPairs(runningItems.get(id)));
    workItemStatus.put(WorkItemState.FINISHED, makeHostnameItemPairs(finishedItems.get(id)));
    workItemStatus.put(WorkItemState.ERROR, makeHostnameItemPairs(errorItems.get(id)));
    return new BackfillManager.BackfillStatus(get(id), workItemStatus);
  }

}
