package com.brivavel.analytics.backfill;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/** Database-like storage for back fill jobs and work items. */
public interface BackfillJobStore {
    /**
     * PENDING is the state new items are queued under. FINISHED and ERROR are the final states
     * passed to removeWorkItem.
     */
    public static enum WorkItemState {
        PENDING, RUNNING, FINISHED, ERROR
    }
    
    public void put(BackfillJob job) throws IOException;

    public BackfillJob get(String jobId) throws IOException;

    public Set<BackfillJob> list() throws IOException;
    
    public void remove(String jobId);

    /**
     * Add a new work item to the job and add it to the work queue under the
     * specified state.
     */
    public void addWorkItem(BackfillJob job, WorkItem workItem, WorkItemState state) throws IOException;

    /**
     * Add a batch of work items to the job and add them to the work queue under
     * the specified state.
     */
    public void addWorkItems(BackfillJob job, Collection<WorkItem> workItems, WorkItemState pending) throws IOException;
    
    /**
     * Remove a work item from the job, recording it under the given final state.
     */
    public void removeWorkItem(BackfillJob job, WorkItem workItem, WorkItemState finalState);

    /**
     * Queue from which worker threads take work items.
     */
    public BackfillWorkQueue getWorkQueue();
    
    public BackfillManager.BackfillStatus getJobStatus(String jobId) throws IOException;
}
