/*
 * Attributes JMX can read for one table's metrics: name, event and query counts, per-kind timeout
 * counts, failed batches and three latency percentiles.
 */
package com.brivavel.analytics.server.metrics;

/**
 * Interface implemented by MBeans used to monitor metrics of Tables
 *
 */
public interface TableMetricsMBean {

    public String getName();

    public long getEventCount();

    public long getQueryCount();

    public long getFailedCassandraBatches();

    public long getCounterDeleteTimeoutCount();

    public long getDeleteTimeoutCount();

    public long getCounterUpdateTimeoutCount();

    public long getInsertTimeoutCount();

    public long getEventInsertionLatencyMean();

    public long getEventInsertionLatency95();

    public long getEventInsertionLatency99();
}
