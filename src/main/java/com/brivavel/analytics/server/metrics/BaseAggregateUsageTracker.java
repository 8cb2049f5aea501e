package com.brivavel.analytics.server.metrics;

import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.QueryPattern;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Monitors the usage of every type of query/aggregate defined by the user
 * <p>
 * The user can inspect:
 * <ul>
 * <li>number of queries being processed
 * <li>recent latency
 * </ul>
 * Used by JMX to collect stats
 * 
 */
public class BaseAggregateUsageTracker implements BaseAggregateUsageTrackerMBean {

    /** uniqueName -> the metrics obj for that aggregate/query pair. */
    private static ConcurrentHashMap<String, BaseAggregateUsageTracker> stats = new ConcurrentHashMap<String, BaseAggregateUsageTracker>();

    /**
     * From the given aggregate/query pair, returns the corresponding tracking
     * object if it exists, creates a new one if it does not
     */
    private static BaseAggregateUsageTracker get(String uniqueName, AbstractTemplate at, QueryPattern qp) {
        // A plain lookup first avoids building a new tracker when one already exists for this
        // name.
        BaseAggregateUsageTracker atm = stats.get(uniqueName);
        if (atm == null) {
            // This is the first use of this aggregate
            BaseAggregateUsageTracker newMetrics = new BaseAggregateUsageTracker(uniqueName, at, qp);
            // putIfAbsent returns the instance another thread inserted first. In that case
            // newMetrics is dropped and the existing one is returned, so all callers share one
            // tracker per unique name.
            if ((atm = stats.putIfAbsent(uniqueName, newMetrics)) == null) {
                // Make sure we only use one instance across threads.
                atm = newMetrics;
            }
        }
        return atm;
    }

    /**
     * Returns the collection of BaseAggregateUsageTrackers corresponding to the
     * given aggregates from the given table
     */
    public static Collection<BaseAggregateUsageTracker> track(AbstractTemplate at) {
        ArrayList<BaseAggregateUsageTracker> metrics = new ArrayList<BaseAggregateUsageTracker>();
        // There is one tracker per pattern, in set iteration order. A template with no patterns
        // yields an empty list.
        Set<QueryPattern> patterns = at.patterns;
        for (QueryPattern qp : patterns) {
            metrics.add(trackPattern(at, qp));
        }
        return metrics;
    }

    private static BaseAggregateUsageTracker trackPattern(AbstractTemplate at, QueryPattern qp) {
        String uniqueName = makeUniqueName(at, qp);
        return get(uniqueName, at, qp);
    }

    /**
     * Produces for the given aggregate/query pair a string representation that
     * will match the full definition of the aggregate
     */
    private static String makeUniqueName(AbstractTemplate at, QueryPattern qp) {
        StringBuilder sb = new StringBuilder();
        // Templates with the same select, table and pattern text get the same name and so share a
        // tracker, e.g. "SELECT x FROM t" followed by the pattern's AQL.
        sb.append("SELECT ").append(at.getSelect().toString()).append(" FROM ").append(at.tableName());

        String aql = qp.toAQLString();
        // An empty pattern adds nothing, so the name then ends at the table name with no trailing
        // space.
        if (!aql.isEmpty()) {
            sb.append(" ").append(aql);
        }
        return sb.toString();
    }

    /** Remove the uniqueName entry from the stats */
    private static void stopTracking(String uniqueName) {
        stats.remove(uniqueName);
    }

    /** Name of the JMX object, when and only when registered */
    private String mbeanName = null;

    /** unique name for the query/aggregate description */
    private final String uniqueName;
    /** underlying table and aggregate */
    private final AbstractTemplate abstractTemplate;
    /** query */
    private final QueryPattern pattern;
    /** marks whether we created this aggregate in the MBean or not */
    private boolean installed = false;
    /** number of all queries on this aggregate */
    private final AtomicLong queryCount;

    /**
     * the recent execution time for the most recent query on this aggregate
     * (i.e. an exponential decay of recent time of executions)
     */
    private Long recentReadLatency = 0l;

    /**
     * Private so that we can control access to objects and do proper
     * housekeeping.
     */
    private BaseAggregateUsageTracker(String uniqueName, AbstractTemplate at, QueryPattern qp) {
        this.uniqueName = uniqueName;
        abstractTemplate = at;
        pattern = qp;
        queryCount = new AtomicLong();
    }

    /**
     * Register the object in the MBean server. Failures are ignored.
     */
    private void registerMBean() {

        // Registration is lazy: the first getter or incrementQueryCount call does it, not the
        // constructor.
        if (installed) {
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // Using the hash keeps the AQL text, which may contain commas or equals signs, out of
            // the ObjectName value.
            mbeanName = "com.brivavel.analytics.server.metrics:type=BaseAggregateUsageTracker,name="
                    + "BaseAggregateUsageTracker-" + uniqueName.hashCode();
            ObjectName nameObj = new ObjectName(mbeanName);
            if (!mbs.isRegistered(nameObj)) {
                mbs.registerMBean(this, nameObj);
            }
        } catch (Exception e) {
            // If registration fails, just ignore.
        } finally {
            // This is set even when registration failed or the name was already taken, so a
            // failing registration is tried only once.
            installed = true;
        }
    }

    /**
     * Unregister the object from the MBean server and stop tracking it.
     * Failures are ignored.
     */
    public void unregisterMBean() {

        // mbeanName stays null until registerMBean has run, so a tracker that was never registered
        // has nothing to undo.
        if (!installed || mbeanName == null) {
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName nameObj = new ObjectName(mbeanName);
            if (mbs.isRegistered(nameObj)) {
                mbs.unregisterMBean(nameObj);
                // The stats entry is removed only when a registered bean was actually removed.
                stopTracking(uniqueName);
            }
        } catch (Exception e) {
            // Ignored.
        } finally {
            // Clearing installed lets a later getter call register the bean again.
            installed = false;
        }
    }

    /**
     * Get the table name that the query is based on.
     */
    @Override
    public String getTable() {
        registerMBean();
        return abstractTemplate.tableName();
    }

    /**
     * Get the aggregates behind this query.
     */
    @Override
    public String getAggregate() {
        registerMBean();
        return abstractTemplate.getSelect().toString();
    }

    /**
     * Get the specific pattern used for the current aggregate to which this
     * object pertains.
     */
    @Override
    public String getPattern() {
        registerMBean();
        return (pattern == null ? "" : pattern.toAQLString());
    }

    /**
     * Get the number of queries processed by the pattern (includes duplicates,
     * so is actually the number of queries generating that pattern).
     */
    @Override
    public Long getQueryCount() {
        registerMBean();
        return queryCount.get();
    }

    /**
     * Get the full, most specific AQL definition for the pattern.
     */
    @Override
    public String getFullAqlDefinition() {
        registerMBean();
        return uniqueName;
    }

    /**
     * Get the recent execution time for the queries on this pattern (i.e. an
     * exponential decay of recent times).
     */
    @Override
    public Long getRecentReadLatency() {
        // Unlike the other getters, this does not trigger registration.
        return recentReadLatency;
    }

    /**
     * Get the string representation for the full definition of the
     * aggregate/query pair.
     */
    public String getUniqueName() {
        registerMBean();
        return uniqueName;
    }

    /** Increment the number of queries for this pattern by 1 */
    public void incrementQueryCount() {
        registerMBean();
        queryCount.incrementAndGet();
    }

    /**
     * Register that we recorded a query execution with the given total
     * execution time
     */
    public synchronized void recordReadLatency(long timeMillis) {
        // The newest sample carries 90% of the weight. Previous 100 and new 200 give 0.9*200 +
        // 0.1*100 = 190, and the cast truncates the fraction.
        final double coeff = 0.9;
        this.recentReadLatency = (long) (coeff * timeMillis + (1 - coeff) * this.recentReadLatency);
    }
}
