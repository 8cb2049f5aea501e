/*
 * Common view of backfill work items: job and time range, target versions, flags, retries,
 * ordering between items and visitor dispatch through accept.
 */
package com.brivavel.analytics.backfill;

import java.util.List;

public interface WorkItem extends Comparable<WorkItem>
{
    String getJobId();
    long getStartTime();
    long getEndTime();
    List<Integer> getTargetVersions();
    boolean isCleanOnError();
    void accept(WorkItemVisitor visitor);
    boolean isBackfill();
    int getRetries();
}
