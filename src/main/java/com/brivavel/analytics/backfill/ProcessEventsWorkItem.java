/*
 * Immutable description of one unit of backfill work over a time range of a job, which a
 * WorkItemVisitor handles through accept. Equality, hashing and ordering use only the job id,
 * start time and end time, so two items that differ only in target versions, clean-on-error flag
 * or retries count as the same item.
 */
package com.brivavel.analytics.backfill;

import java.util.List;

public class ProcessEventsWorkItem implements WorkItem
{
    public final String jobId;
    public final long startTime;
    public final long endTime;
    /**
     * Versions this item builds; the constructor stores the list as passed.
     */
    public final List<Integer> targetVersions;
    public final boolean cleanOnError;
    /**
     * How many retries this item carries; it takes no part in equality or ordering.
     */
    public final int retries;

    public ProcessEventsWorkItem(String jobId, long startTime, long endTime, List<Integer> targetVersions, boolean cleanOnError, int retries)
    {
        this.jobId = jobId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.targetVersions = targetVersions;
        this.cleanOnError = cleanOnError;
        this.retries = retries;
    }
    
    @Override
    public void accept(WorkItemVisitor visitor)
    {
        // Double dispatch: this's static type picks the ProcessEventsWorkItem overload of visit.
        visitor.visit(this);
    }
    
    @Override
    public String getJobId()
    {
        return jobId;
    }
    
    @Override
    public long getEndTime()
    {
        return endTime;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public int compareTo(WorkItem o)
    {
        // Orders by job id, then start time, then end time; e.g. two items of job "a" that both
        // start at 100 compare by end time, so 200 sorts before 300. The other side is any
        // WorkItem, so an item of another class with the same three values compares as 0, while
        // equals requires the same class.
        int c = jobId.compareTo(o.getJobId());
        if (c == 0)
        {
            c = new Long(startTime).compareTo(o.getStartTime());
        }
        if (c == 0)
        {
            c = new Long(endTime).compareTo(o.getEndTime());
        }
        return c;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 31-multiplier hash over the same three fields that equals checks, folding each long's
        // high and low halves together with XOR.
        result = prime * result + (int) (endTime ^ (endTime >>> 32));
        result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
        result = prime * result + (int) (startTime ^ (startTime >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so a subclass or another WorkItem type never equals this.
        if (getClass() != obj.getClass()) return false;
        ProcessEventsWorkItem other = (ProcessEventsWorkItem) obj;
        if (endTime != other.endTime) return false;
        if (jobId == null)
        {
            if (other.jobId != null) return false;
        }
        else if (!jobId.equals(other.jobId)) return false;
        if (startTime != other.startTime) return false;
        return true;
    }

    @Override
    public boolean isCleanOnError()
    {
        return cleanOnError;
    }
    
    @Override
    public List<Integer> getTargetVersions()
    {
        return targetVersions;
    }
    
    @Override
    public String toString()
    {
        return String.format("ProcessEventsWorkItem [jobId=%s, startTime=%s, endTime=%s, targetVersions=%s, cleanOnError=%s]", jobId, startTime, endTime, targetVersions, cleanOnError);
    }

    @Override
    public boolean isBackfill()
    {
        return true;   // backfill for a segment is always a backfill
    }

    @Override
    public int getRetries()
    {
        return retries;
    }


}
