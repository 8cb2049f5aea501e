/*
 * Visitor with one overload per work item class, reached through WorkItem.accept.
 */
package com.brivavel.analytics.backfill;

public interface WorkItemVisitor
{
    void visit(ProcessEventsWorkItem workItem);
    void visit(CleanupWorkItem workItem);
}
