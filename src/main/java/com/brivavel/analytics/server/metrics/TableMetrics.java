/*
 * Keeps one shared set of counters and a write-latency histogram per table name, and can publish
 * that set as a JMX MBean. Callers get the instance through get, which creates it on first use and
 * keeps it in a static map. They then feed it through the incr and registerFlushTimeout methods
 * while JMX reads the getters. Registration is a separate call to registerMBean, and remove drops
 * the map entry and unregisters the bean. Latency percentiles cover only the current window,
 * because the histogram is replaced by the first event after five minutes have passed.
 */
package com.brivavel.analytics.server.metrics;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the various metrics for each table
 * 
 */
public final class TableMetrics implements TableMetricsMBean {

    /**
     * Used only to report a failed unregistration when a table is removed.
     */
    private static Logger logger = LoggerFactory.getLogger(TableMetrics.class);

    /** Table name -> TableMetrics */
    private static ConcurrentHashMap<String, TableMetrics> stats = new ConcurrentHashMap<String, TableMetrics>();

    /**
     * Set by registerMBean before the name is parsed and null until then; unregisterMBean treats
     * null as never registered and does nothing.
     */
    private String mbeanName;

    /**
     * These four fields are package-visible, so code in the same package can reach the counters
     * directly as well as through the methods.
     */
    final String tableName;
    final AtomicLong eventCount;
    final AtomicLong replaceCount;
    final AtomicLong queryCount;
    private final AtomicLong insertTimeoutCount;
    private final AtomicLong counterUpdateTimeoutCount;
    private final AtomicLong deleteTimeoutCount;
    private final AtomicLong counterDeleteTimeoutCount;
    /**
     * Counts calls to registerFlushTimeout, one per failed batch, however many operations that
     * batch carried.
     */
    private final AtomicLong failedCassandraBatches;
    /**
     * Not final because incrEventCount swaps in a fresh histogram at each reset; both the swap and
     * the add run under the object lock.
     */
    private EstimatedHistogram writeLatencyHistogram;

    /**
     * 300 * 1000 = 300000 ms, five minutes, well within int range.
     */
    private static final int WRITE_LATENCY_RESET_PERIOD_MS = 300 * 1000;

    /**
     * Return the Metrics for the given tablename, in a thread-safe way
     */
    public static TableMetrics get(String tableName) {
        // A plain lookup first avoids building a new object on the common path where the table is
        // already known.
        TableMetrics tm = stats.get(tableName);
        if (tm == null) {
            // This is the first use of this table
            TableMetrics newMetrics = new TableMetrics(tableName);
            // When two threads race, putIfAbsent keeps the first instance and hands it to the
            // loser, whose object is dropped; the constructor registers nothing, so the dropped
            // object leaves no trace in JMX.
            if ((tm = stats.putIfAbsent(tableName, newMetrics)) == null) {
                // Make sure we only use one instance across threads.
                tm = newMetrics;
            }
        }
        return tm;
    }

    /**
     * The map entry goes first, so a later get builds a fresh instance; the old bean is then
     * unregistered with any failure logged.
     */
    public static void remove(String tableName) {
        TableMetrics tm = stats.remove(tableName);
        if (tm != null) {
            tm.unregisterMBean(true);
        }
    }

    /**
     * Neither get nor the constructor calls this, so the metrics appear over JMX only after it
     * runs. If another bean already holds the name, this object stays unregistered without error;
     * a malformed name or a failed registration is rethrown unchecked.
     */
    public synchronized void registerMBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            mbeanName = "com.brivavel.analytics.server.metrics:type=TableMetrics,name=" + tableName;
            ObjectName nameObj = new ObjectName(mbeanName);
            if (!mbs.isRegistered(nameObj)) {
                mbs.registerMBean(this, nameObj);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unregisters whatever bean currently holds the stored name; failures are logged only when
     * expectedToSucceed is true and are otherwise swallowed.
     */
    public void unregisterMBean(boolean expectedToSucceed) {
        if (mbeanName == null)
            return;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName nameObj = new ObjectName(mbeanName);
            if (mbs.isRegistered(nameObj)) {
                mbs.unregisterMBean(nameObj);
            }
        } catch (Exception e) {
            if (expectedToSucceed)
                logger.error("Unable to unregister MBean for dropped table " + tableName, e);
        }
    }

    /**
     * Starts at 0, so the first event always resets and opens the window at that moment; read and
     * written only under the object lock.
     */
    private long lastWriteLatencyReset = 0;

    private TableMetrics(String tableName) {
        this.tableName = tableName;
        eventCount = new AtomicLong();
        queryCount = new AtomicLong();
        replaceCount = new AtomicLong();
        insertTimeoutCount = new AtomicLong();
        counterUpdateTimeoutCount = new AtomicLong();
        deleteTimeoutCount = new AtomicLong();
        counterDeleteTimeoutCount = new AtomicLong();
        failedCassandraBatches = new AtomicLong();
        writeLatencyHistogram = new EstimatedHistogram();
    }

    @Override
    public long getEventCount() {
        return eventCount.get();
    }

    /**
     * The counter is atomic and bumped outside the lock, which guards only the histogram. Example:
     * with a reset at 1,000,000 ms, an event at 1,300,000 is not past 1,300,000 and joins the
     * current histogram, while one at 1,300,001 replaces it and restarts the window there.
     */
    public void incrEventCount(long latencyMillisec) {
        eventCount.incrementAndGet();
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (now > lastWriteLatencyReset + WRITE_LATENCY_RESET_PERIOD_MS) {
                // One period has elapsed, replace the histogram by a new clean one.
                writeLatencyHistogram = new EstimatedHistogram();
                // Reset the timestamp
                lastWriteLatencyReset = now;
            }
            writeLatencyHistogram.add(latencyMillisec);
        }
    }

    public void incrReplaceCount() {
        replaceCount.incrementAndGet();
    }

    /**
     * Not declared in TableMetricsMBean, so JMX does not expose the replace count; only Java
     * callers can read it.
     */
    public long getReplaceCount() {
        return replaceCount.get();
    }

    @Override
    public long getQueryCount() {
        return queryCount.get();
    }

    public void incrQueryCount() {
        queryCount.incrementAndGet();
    }

    /**
     * Adds each kind's count to its running total and counts the call as one failed batch, even
     * when all four counts are zero.
     */
    public void registerFlushTimeout(int inserts, int counterUpdates, int deletes, int counterDeletes) {
        insertTimeoutCount.addAndGet(inserts);
        counterUpdateTimeoutCount.addAndGet(counterUpdates);
        deleteTimeoutCount.addAndGet(deletes);
        counterDeleteTimeoutCount.addAndGet(counterDeletes);
        failedCassandraBatches.incrementAndGet();
    }

    @Override
    public long getInsertTimeoutCount() {
        return insertTimeoutCount.get();
    }

    @Override
    public long getCounterUpdateTimeoutCount() {
        return counterUpdateTimeoutCount.get();
    }

    @Override
    public long getDeleteTimeoutCount() {
        return deleteTimeoutCount.get();
    }

    @Override
    public long getCounterDeleteTimeoutCount() {
        return counterDeleteTimeoutCount.get();
    }

    @Override
    public long getFailedCassandraBatches() {
        return failedCassandraBatches.get();
    }

    @Override
    public String getName() {
        return tableName;
    }

    /**
     * @return the mean latency for inserting an event. measured as the 50
     *         percentile of the distribution
     */
    @Override
    public long getEventInsertionLatencyMean() {
        // Reads whichever histogram is current, so right after a reset the percentile covers only
        // events since then.
        return writeLatencyHistogram.percentile(0.5);
    }

    /**
     * @return the 95th latency for inserting an event corresponds to the value
     *         below which falls 95% of the distribution
     */
    @Override
    public long getEventInsertionLatency95() {
        return writeLatencyHistogram.percentile(0.95);
    }

    /**
     * @return the 99th latency for inserting an event corresponds to the value
     *         below which falls 99% of the distribution
     */
    @Override
    public long getEventInsertionLatency99() {
        return writeLatencyHistogram.percentile(0.99);
    }
}
