package com.brivavel.analytics.server.metrics;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Monitors the various metrics for each pre-processor endpoint
 * 
 */
public class PreProcessorMetrics implements PreProcessorMetricsMBean {

    /** endpoint -> PreProcessorMetrics for that endpoint */
    private static ConcurrentHashMap<String, PreProcessorMetrics> stats = new ConcurrentHashMap<String, PreProcessorMetrics>();

    /**
     * Return the Metrics for the given endpoint, in a thread-safe way
     * 
     * @param endpoint
     *            if null, won't have a persistent stats object
     */
    public static PreProcessorMetrics get(String endpoint) {
        // A null endpoint gets a fresh object that is neither kept in stats nor registered, so its
        // counts are lost when the caller drops it.
        if (endpoint == null) {
            return new PreProcessorMetrics(null);
        }

        PreProcessorMetrics pm = stats.get(endpoint);
        if (pm == null) {
            // This is the first use of this endpoint
            PreProcessorMetrics newMetrics = new PreProcessorMetrics(endpoint);
            // putIfAbsent keeps the first inserted instance, so callers share one object per
            // endpoint.
            if ((pm = stats.putIfAbsent(endpoint, newMetrics)) == null) {
                // Make sure we only use one instance across threads.
                pm = newMetrics;
            } else {
                // The discarded instance may have registered first; expose the shared one.
                pm.replaceRegisteredMBean();
            }
        }

        return pm;
    }

    public static void stopTracking(String endpoint) {
        if (endpoint == null) {
            return;
        }

        PreProcessorMetrics pm = stats.get(endpoint);
        if (pm == null) {
            return;
        }
        // When the bean is registered, unregisterMBean calls back into stopTracking. The nested
        // call ends because the bean is no longer registered, and the second remove is a no-op.
        pm.unregisterMBean();
        stats.remove(endpoint);
    }

    /** Name of the JMX object, when registered */
    private String mbeanName = null;

    /** Marks whether we installed this stats object in the MBean server */
    private boolean installed = false;
    /**
     * Window of time of measurements used to make the statistics, measured in
     * ms. The histogram is reset every five minutes.
     */
    private static final long WRITE_LATENCY_RESET_PERIOD_MS = 300 * 1000;

    /** Endpoint to which these metrics correspond to */
    private final String endpoint;

    /** Number of events insterted since startup of the server */
    private final AtomicLong eventCount = new AtomicLong();
    /** Last time the histogram for write latency was replaced */
    private volatile long lastWriteLatencyReset = 0;
    /**
     * A measure of the latency to pre-process creating the buffers for writing
     */
    private volatile EstimatedHistogram writeLatencyHistogram = new EstimatedHistogram();
    /**
     * Timestamp of the last time we got an update. Default to 0, means that it
     * was never used.
     */
    private volatile long lastTimeUsed = 0;

    /**
     * @param endpoint
     *            If null, then won't register it with the Mbean server.
     */
    public PreProcessorMetrics(String endpoint) {
        this.endpoint = endpoint;
        // Registration is eager here, and skipped for a null endpoint.
        registerMBean();
    }

    /**
     * Register the object in the MBean server. Failures are ignored.
     */
    private void registerMBean() {

        if (installed || endpoint == null) {
            // Don't bother registering the MBean if the endpoint wasn't
            // provided.
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // The endpoint goes into the ObjectName as is. A malformed name throws, is ignored,
            // and the object still counts as installed.
            mbeanName = "com.brivavel.analytics.server.metrics:type=PreprocessorMetrics,name=" + endpoint;
            ObjectName nameObj = new ObjectName(mbeanName);
            if (!mbs.isRegistered(nameObj)) {
                mbs.registerMBean(this, nameObj);
            }
        } catch (Exception e) {
            // Ignored.
        } finally {
            installed = true;
        }
    }

    /**
     * Make this object the one registered under its name. Failures are ignored.
     */
    private void replaceRegisteredMBean() {
        if (mbeanName == null) {
            return;
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName nameObj = new ObjectName(mbeanName);
            if (mbs.isRegistered(nameObj)) {
                mbs.unregisterMBean(nameObj);
            }
            mbs.registerMBean(this, nameObj);
        } catch (Exception e) {
            // Ignored.
        }
    }

    /**
     * Unregister the object from the MBean server and stop tracking it.
     * Failures are ignored.
     */
    public void unregisterMBean() {

        if (!installed || mbeanName == null) {
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName nameObj = new ObjectName(mbeanName);
            if (mbs.isRegistered(nameObj)) {
                mbs.unregisterMBean(nameObj);
                stopTracking(endpoint);
            }
        } catch (Exception e) {
            // Ignored.
        } finally {
            installed = false;
        }
    }

    /**
     * Calling this means that we added a new event to the pre-processor rate.
     */
    public synchronized void handledEvent(long latencyMillisec) {
        long now = System.currentTimeMillis();
        // lastWriteLatencyReset starts at 0, so the first event always starts a new histogram.
        // After that, a reset happens once more than 300000 ms have passed, so percentiles cover
        // only the current window.
        if (now > lastWriteLatencyReset + WRITE_LATENCY_RESET_PERIOD_MS) {
            // One period has elapsed, replace the histogram by a new clean one.
            writeLatencyHistogram = new EstimatedHistogram();
            // Reset the timestamp
            lastWriteLatencyReset = now;
        }
        writeLatencyHistogram.add(latencyMillisec);
        eventCount.incrementAndGet();
        // This stays 0 until the first event is handled.
        lastTimeUsed = now;
    }

    @Override
    public long getEventCount() {
        return eventCount.get();
    }

    /**
     * @return the mean latency for inserting an event. measured as the 50
     *         percentile of the distribution
     */
    @Override
    public long getInsertLatencyMs50() {
        return writeLatencyHistogram.percentile(0.5);
    }

    /**
     * @return the 95th latency for inserting an event corresponds to the value
     *         below which falls 95% of the distribution
     */
    @Override
    public long getInsertLatencyMs95() {
        return writeLatencyHistogram.percentile(0.95);
    }

    /**
     * @return the 99th latency for inserting an event corresponds to the value
     *         below which falls 99% of the distribution
     */
    @Override
    public long getInsertLatencyMs99() {
        return writeLatencyHistogram.percentile(0.99);
    }

    @Override
    public long getLastTimeUsed() {
        return lastTimeUsed;
    }
}
