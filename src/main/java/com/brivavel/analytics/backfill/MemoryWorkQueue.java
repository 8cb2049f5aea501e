/*
 * Adds a JVM-local ReentrantLock to a LinkedBlockingQueue of work items; acquireLock and
 * releaseLock lock and unlock it, reentrantly per thread.
 */
package com.brivavel.analytics.backfill;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In memory work queue for a single JVM.
 */
public class MemoryWorkQueue extends LinkedBlockingQueue<WorkItem> implements BackfillWorkQueue {

  private final ReentrantLock lock = new ReentrantLock();

  @Override
  public void acquireLock() throws InterruptedException {
    lock.lock();
  }

  @Override
  public void releaseLock() {
    lock.unlock();
  }

}
