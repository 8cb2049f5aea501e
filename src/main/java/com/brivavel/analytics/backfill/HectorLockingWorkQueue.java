/*
 * Implements a FIFO work queue stored in one Cassandra row, where each item is a column named by a
 * sequential long id that holds the serialized item. A second row holds the head, which is the
 * last consumed id, and the tail, which is the last assigned id. Mutating operations wrap their
 * read-modify-write of head or tail in acquireLock/releaseLock. Those combine a JVM-wide
 * ReentrantLock with a per-thread, reentrant Cassandra lock from the Hector lock manager. Items
 * are encoded field by field with DataOutputStream and decoded in the same order, and the
 * blocking-queue methods delegate to add and poll, doing timed waits by sleeping and polling
 * again.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.server.ss.InstallationException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import me.prettyprint.cassandra.locking.HLockManagerImpl;
import me.prettyprint.cassandra.serializers.ByteBufferSerializer;
import me.prettyprint.cassandra.serializers.LongSerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.beans.ColumnSlice;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.locking.HLock;
import me.prettyprint.hector.api.locking.HLockManager;
import me.prettyprint.hector.api.locking.HLockManagerConfigurator;
import me.prettyprint.hector.api.mutation.Mutator;
import me.prettyprint.hector.api.query.ColumnQuery;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.SliceQuery;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cassandra backed work queue using the hector client.
 * 
 * Work items are serialized into byte arrays before being put into cassandra.
 * 
 */
public class HectorLockingWorkQueue implements BackfillWorkQueue {

  public static final String DEFAULT_CF = "backfill_queue";

  private static final String QUEUE_LOCK_PATH = "/backfill/queue";
  private static final String QUEUE_KEY = "queue";
  private static final String QUEUE_META_KEY = "queue_meta";
  /**
   * Column names in the meta row; a missing column reads as 0, so a fresh queue has head and tail
   * both 0 and the first item added gets id 1.
   */
  private static final long QUEUE_HEAD_COL_KEY = 0;
  private static final long QUEUE_TAIL_COL_KEY = 1;

  /**
   * Number of pending insertions addAll lets build up on the mutator before executing them and
   * persisting the tail.
   */
  private static final int ADDALL_BATCH_SIZE = 200;

  private static final Logger logger = LoggerFactory.getLogger(HectorLockingWorkQueue.class);

  private final BackfillHectorDetails hectorConnection;

  private final HLockManager lockManager;

  /**
   * Each thread gets its own mutator, so insertions queued by addAll on one thread are executed
   * only by that thread's execute calls.
   */
  private final ThreadLocal<Mutator<String>> mutator;

  /**
   * Held for as long as the Cassandra lock is, making threads of this JVM take turns; it is locked
   * once per acquireLock call and unlocked once per releaseLock call.
   */
  private final ReentrantLock processLock = new ReentrantLock(false);

  /**
   * The Cassandra lock this thread last created; paired with threadLocalLockDepth so that
   * acquireLock is reentrant per thread.
   */
  private final ThreadLocal<HLock> threadLocalLock = new ThreadLocal<HLock>() {
    @Override
    protected HLock initialValue() {
      return null;
    }
  };

  /**
   * Number of acquireLock calls this thread has not yet released; the Cassandra lock is given up
   * only when this returns to 0.
   */
  private final ThreadLocal<Integer> threadLocalLockDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };

  /**
   * Builds a lock manager for the connection's keyspace and replication factor and requires the
   * queue column family to exist, throwing InstallationException otherwise. A missing lock column
   * family only logs a warning, and the lock manager is initialised last.
   */
  public HectorLockingWorkQueue(final BackfillHectorDetails hectorConnection) {
    this.hectorConnection = hectorConnection;
    HLockManagerConfigurator lockManagerConfig = new HLockManagerConfigurator();
    lockManagerConfig.setKeyspaceName(hectorConnection.getKeyspace().getKeyspaceName());
    lockManagerConfig.setReplicationFactor(hectorConnection.getKeyspaceDef().getReplicationFactor());
    lockManager = new HLockManagerImpl(hectorConnection.getCluster(), lockManagerConfig);

    boolean foundCf = false;
    boolean foundLockCf = false;
    for (ColumnFamilyDefinition cfDef : hectorConnection.getKeyspaceDef().getCfDefs()) {
      if (DEFAULT_CF.equals(cfDef.getName()))
        foundCf = true;
      if (lockManagerConfig.getLockManagerCF().equals(cfDef.getName())) {
        foundLockCf = true;
      }
    }
    if (!foundCf)
      throw new InstallationException("Failed to find backfill column family: " + DEFAULT_CF);
    if (foundLockCf)
      logger.info("Found cf " + lockManagerConfig.getLockManagerCF());
    else
      logger.warn("Failed to find backfill column family: " + lockManagerConfig.getLockManagerCF());
    logger.info("Found cf " + DEFAULT_CF);

    mutator = new ThreadLocal<Mutator<String>>() {
      @Override
      protected Mutator<String> initialValue() {
        return HFactory.createMutator(hectorConnection.getKeyspace(), StringSerializer.get());
      }
    };

    lockManager.init();

  }

  /**
   * Acquire a cassandra based lock to do atomic read-modify-writes to the work queue.
   * Blocks until lock is acquired.
   * 
   * @throws InterruptedException
   */
  @Override
  public void acquireLock() throws InterruptedException {
    // Taken first so other threads of this JVM wait here rather than contend for the Cassandra
    // lock; a nested call still takes it so that each releaseLock unlock stays balanced.
    processLock.lock();
    HLock lock = threadLocalLock.get();
    // Nested call from a thread that already holds the lock: only the depth grows, e.g. poll
    // inside a caller's acquireLock takes the depth from 1 to 2 and back without releasing the
    // Cassandra lock.
    if (lock != null && lock.isAcquired()) {
      threadLocalLockDepth.set(threadLocalLockDepth.get() + 1);
      return;
    }
    lock = lockManager.createLock(QUEUE_LOCK_PATH);
    threadLocalLock.set(lock);
    boolean acquired = false;
    try {
      lockManager.acquire(lock, 3600000l); // One hour
      acquired = true;
    } finally {
      if (!acquired)
        processLock.unlock();
    }
    threadLocalLockDepth.set(1);
    logger.debug("{} acquired backfill queue lock", Thread.currentThread().getName());
  }

  /** Release a held lock. */
  @Override
  public void releaseLock() {
    final HLock lock = threadLocalLock.get();
    final int lockDepth = threadLocalLockDepth.get();
    // A call without a matching acquireLock, or after the Cassandra lock is no longer held, fails
    // here before any state changes.
    if (lockDepth < 1 || lock == null || !lock.isAcquired())
      throw new IllegalStateException("possible double-release of lock: " + QUEUE_LOCK_PATH);
    threadLocalLockDepth.set(lockDepth - 1);
    // Only the outermost release, with depth going from 1 to 0, gives up the Cassandra lock; the
    // JVM lock is unlocked on every call to match its lock in acquireLock.
    if (lockDepth == 1) {
      lockManager.release(lock);
      logger.debug("{} released backfill queue lock", Thread.currentThread().getName());
    }
    processLock.unlock();
  }

  /**
   * Writes job id, start and end times, target versions joined with commas, the two flags, retries
   * and the simple class name; deserializeWorkItem must read exactly this order. writeUTF caps
   * each string at 65535 encoded bytes.
   */
  private ByteBuffer serializeWorkItem(WorkItem item) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(baos);
    os.writeUTF(item.getJobId());
    os.writeLong(item.getStartTime());
    os.writeLong(item.getEndTime());
    os.writeUTF(StringUtils.join(item.getTargetVersions(), ","));
    os.writeBoolean(item.isBackfill());
    os.writeBoolean(item.isCleanOnError());
    os.writeInt(item.getRetries());
    os.writeUTF(item.getClass().getSimpleName());
    os.flush();

    return ByteBuffer.wrap(baos.toByteArray());
  }

  private WorkItem deserializeWorkItem(ByteBuffer buf) throws IOException {
    // Copies through a duplicate so the caller's buffer position is left unchanged.
    byte[] bytes = new byte[buf.remaining()];
    buf.duplicate().get(bytes);
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    DataInputStream is = new DataInputStream(bais);

    // Fields are read in the order written by serializeWorkItem
    String jobId = is.readUTF();
    long startTime = is.readLong();
    long endTime = is.readLong();
    String versionStr = is.readUTF();
    // An empty version string splits into no elements, so an empty version list round-trips as an
    // empty list.
    String[] versionStrings = StringUtils.split(versionStr, ",");
    List<Integer> versions = new ArrayList<Integer>();
    for (String v : versionStrings) {
      versions.add(Integer.parseInt(v));
    }
    boolean isBackfill = is.readBoolean();
    boolean isCleanOnError = is.readBoolean();
    int retries = is.readInt();
    String clazz = is.readUTF();
    // Any tag other than ProcessEventsWorkItem's simple name yields a CleanupWorkItem. Each
    // constructor takes only one of the two flags, so isBackfill is dropped for process items and
    // isCleanOnError for cleanup items.
    if (ProcessEventsWorkItem.class.getSimpleName().equals(clazz)) {
      return new ProcessEventsWorkItem(jobId, startTime, endTime, versions, isCleanOnError, retries);
    } else {
      return new CleanupWorkItem(jobId, startTime, endTime, versions, isBackfill, retries);
    }
  }

  /**
   * Stores a head or tail value as a long column in the meta row; the mutator's insert executes at
   * once rather than being queued.
   */
  private void setQueueParam(long col, long param) {
    mutator.get().insert(
        QUEUE_META_KEY,
        DEFAULT_CF,
        HFactory.createColumn(col, param, LongSerializer.get(), LongSerializer.get()));
  }

  private void setQueueHead(long head) {
    setQueueParam(QUEUE_HEAD_COL_KEY, head);
    logger.debug("Set backfill queue head to {}", head);
  }

  private void setQueueTail(long tail) {
    setQueueParam(QUEUE_TAIL_COL_KEY, tail);
    logger.debug("Set backfill queue tail to {}", tail);
  }

  /**
   * Reads one meta column by its long name; a missing column gives 0.
   */
  private long getQueueParam(long col) {
    final ColumnQuery<String, Long, Long> query =
        HFactory.createColumnQuery(hectorConnection.getKeyspace(), StringSerializer.get(),
            LongSerializer.get(), LongSerializer.get());
    query.setColumnFamily(DEFAULT_CF);
    query.setKey(QUEUE_META_KEY);
    query.setName(col);
    final QueryResult<HColumn<Long, Long>> result = query.execute();
    final HColumn<Long, Long> column = result.get();
    if (column == null)
      return 0;
    return column.getValue();
  }

  private long getQueueHead() {
    final long head = getQueueParam(QUEUE_HEAD_COL_KEY);
    logger.debug("Backfill queue head is {}", head);
    return head;
  }

  private long getQueueTail() {
    final long tail = getQueueParam(QUEUE_TAIL_COL_KEY);
    logger.debug("Backfill queue tail is {}", tail);
    return tail;
  }

  @Override
  public boolean add(WorkItem item) {
    try {
      acquireLock();
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted", e);
    }
    try {
      // Writes the item under the id after the current tail, then records that id as the new tail;
      // the queue lock keeps two writers from picking the same id and overwriting each other.
      // Example: tail 7 gives the item id 8 and the tail becomes 8.
      final long tail = getQueueTail() + 1;
      mutator.get().insert(
          QUEUE_KEY,
          DEFAULT_CF,
          HFactory.createColumn(tail, serializeWorkItem(item), LongSerializer.get(),
              ByteBufferSerializer.get()));
      setQueueTail(tail);
      logger.debug("Added {} to queue with id {}", item, tail);
      return true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      releaseLock();
    }
  }

  @Override
  public boolean offer(WorkItem e) {
    return add(e);
  }

  @Override
  public boolean offer(WorkItem e, long timeout, TimeUnit unit) throws InterruptedException {
    return add(e); // never blocks
  }

  @Override
  public WorkItem poll(long timeout, TimeUnit unit) throws InterruptedException {
    // Polls once, then polls again after each sleep of at most one second until an item appears or
    // the timeout is spent. For example, 2500 ms sleeps 1000, 1000 and 500 ms and polls four times
    // in all; a zero timeout polls once.
    WorkItem val = poll();
    long millis = unit.toMillis(timeout);
    while (val == null && millis > 0) {
      final long sleepTime = Math.min(millis, 1000);
      Thread.sleep(sleepTime);
      millis -= sleepTime;
      val = poll();
    }
    return val;
  }

  @Override
  public void put(WorkItem e) throws InterruptedException {
    add(e);
  }

  @Override
  public int remainingCapacity() {
    return Integer.MAX_VALUE; // Unbounded
  }

  @Override
  public WorkItem take() throws InterruptedException {
    // TimeUnit caps the converted millisecond count at Long.MAX_VALUE, so this in effect waits
    // without limit.
    return poll(Long.MAX_VALUE, TimeUnit.HOURS);
  }

  @Override
  public WorkItem element() {
    WorkItem item = peek();
    if (item == null)
      throw new NoSuchElementException();
    return item;
  }

  @Override
  public WorkItem peek() {
    try {
      // Reads the next item without taking the queue lock or moving the head.
      final HColumn<Long, ByteBuffer> next = readNextItem();
      if (next == null)
        return null;
      WorkItem item = deserializeWorkItem(next.getValue());
      logger.debug("Peeked item {} with id {}", item, next.getName());
      return item;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public WorkItem poll() {
    try {
      acquireLock();
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted", e);
    }
    try {
      final HColumn<Long, ByteBuffer> next = readNextItem();
      if (next == null)
        return null;
      // Under the lock, the head is moved to the found id before its column is deleted;
      // readNextItem skips a column whose id equals the head, so a column left under the head id
      // is not returned again.
      long newHead = next.getName();
      setQueueHead(newHead);
      mutator.get().delete(QUEUE_KEY, DEFAULT_CF, newHead, LongSerializer.get());
      WorkItem item = deserializeWorkItem(next.getValue());
      logger.debug("Popped {} from queue with id {}", item, newHead);
      return item;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      releaseLock();
    }
  }

  /** Reads the first element in the queue, or null if none are present. */
  private HColumn<Long, ByteBuffer> readNextItem() {
    final long head = getQueueHead();
    final SliceQuery<String, Long, ByteBuffer> query =
        HFactory.createSliceQuery(hectorConnection.getKeyspace(), StringSerializer.get(),
            LongSerializer.get(), ByteBufferSerializer.get());
    query.setColumnFamily(DEFAULT_CF);
    query.setKey(QUEUE_KEY);
    // Head is the id last consumed, so the slice starts there. With head 0 no column has that id
    // and one column suffices; otherwise two are read in case the head's own column still exists.
    // Example: head 5 with columns 5 and 6 present returns 6.
    query.setRange(head, null, false, head == 0 ? 1 : 2);
    final QueryResult<ColumnSlice<Long, ByteBuffer>> result = query.execute();
    final ColumnSlice<Long, ByteBuffer> columnSlice = result.get();
    if (columnSlice == null) {
      return null;
    }
    final List<HColumn<Long, ByteBuffer>> columns = columnSlice.getColumns();
    if (columns.isEmpty())
      return null;
    HColumn<Long, ByteBuffer> next = columns.get(0);
    if (next.getName().equals(head)) {
      // The current head of the queue has not yet been deleted:
      if (columns.size() > 1)
        next = columns.get(1);
      else
        next = null;
    }
    if (next != null)
      logger.debug("Read head of queue with id {}", next.getName().toString());
    return next;
  }

  @Override
  public WorkItem remove() {
    final WorkItem item = poll();
    if (item == null)
      throw new NoSuchElementException();
    return item;
  }

  @Override
  public boolean addAll(Collection<? extends WorkItem> c) {
    try {
      acquireLock();
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted", e);
    }
    try {
      // Items are queued on this thread's mutator with consecutive ids after the current tail and
      // executed whenever ADDALL_BATCH_SIZE mutations are pending. The tail is written after each
      // execute, so it names only written ids. Example: tail 10 and 450 items executes through ids
      // 210 and 410, then 460 at the end.
      long tail = getQueueTail();
      for (WorkItem item : c) {
        tail++;
        mutator.get().addInsertion(
            QUEUE_KEY,
            DEFAULT_CF,
            HFactory.createColumn(tail, serializeWorkItem(item), LongSerializer.get(),
                ByteBufferSerializer.get()));
        logger.debug("Added {} to queue with id {}", item, tail);
        if (mutator.get().getPendingMutationCount() >= ADDALL_BATCH_SIZE) {
          mutator.get().execute();
          // Update the tail after each batch
          setQueueTail(tail);
        }
      }
      // Flushes the last partial batch; with an empty collection the tail is rewritten unchanged.
      mutator.get().execute();
      setQueueTail(tail);
      return true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      releaseLock();
    }
  }

  @Override
  public boolean isEmpty() {
    // Like peek, reads without the queue lock.
    return readNextItem() == null;
  }

  @Override
  public int size() {
    // Each id from head+1 to tail names one item, so tail 12 and head 9 gives 3 (ids 10 to 12);
    // neither read takes the queue lock.
    return (int) (getQueueTail() - getQueueHead());
  }

  /** Not implemented. */
  @Override
  public boolean contains(Object o) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public int drainTo(Collection<? super WorkItem> c) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public int drainTo(Collection<? super WorkItem> c, int maxElements) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public boolean containsAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public Iterator<WorkItem> iterator() {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public Object[] toArray() {
    throw new UnsupportedOperationException();
  }

  /** Not implemented. */
  @Override
  public <T> T[] toArray(T[] a) {
    throw new UnsupportedOperationException();
  }

}
