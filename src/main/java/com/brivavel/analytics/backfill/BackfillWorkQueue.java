/*
 * Blocking queue of backfill work items with an explicit lock to acquire and release.
 */
package com.brivavel.analytics.backfill;

import java.util.concurrent.BlockingQueue;

public interface BackfillWorkQueue extends BlockingQueue<WorkItem> {
    void acquireLock() throws InterruptedException;
    
    void releaseLock();
}
