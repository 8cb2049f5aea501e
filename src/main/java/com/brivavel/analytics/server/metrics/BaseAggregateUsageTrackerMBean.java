package com.brivavel.analytics.server.metrics;

/**
 * Interface to implemented by MBeans that monitor the usages of base aggregate metrics.
 *
 */
public interface BaseAggregateUsageTrackerMBean {
    /**
     * @return the table on which the metrics are gathered
     */
    public String getTable();
    /**
     * @return the aggregate defining the metrics
     */

    public String getAggregate();
    /**
     * @return the pattern being recorded
     */
    public String getPattern();
    /**
     * @return the full definition of the pattern 
     */
    public String getFullAqlDefinition();
    /**
     * @return the number of queries executed for this metrics
     */
    public Long getQueryCount();
    /**
     * @return the latency observed for the most recent queries
     */
    public Long getRecentReadLatency();

}
