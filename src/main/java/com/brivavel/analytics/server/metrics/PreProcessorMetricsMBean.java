/*
 * JMX read-only view of one pre-processor endpoint: event count, last use time and latency
 * percentiles.
 */
package com.brivavel.analytics.server.metrics;

public interface PreProcessorMetricsMBean {

    public long getEventCount();

    public long getLastTimeUsed();

    public long getInsertLatencyMs50();

    public long getInsertLatencyMs95();

    public long getInsertLatencyMs99();
}
