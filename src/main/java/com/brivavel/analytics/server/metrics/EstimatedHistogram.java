package com.brivavel.analytics.server.metrics;

/**
 * The latency histogram of the metrics beans: Cassandra's estimated histogram, which counts values
 * in buckets on a roughly logarithmic scale and reads percentiles from the bucket counts.
 */
public class EstimatedHistogram extends org.apache.cassandra.utils.EstimatedHistogram {
}
