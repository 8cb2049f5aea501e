/*
 * Carries one cleanup (deletion) job's time range, target versions and retry count to a worker,
 * which receives it through the visitor's visit call. Items are ordered by jobId, then startTime,
 * then endTime, and equals and hashCode use those same three fields, so targetVersions, isBackfill
 * and retries never tell two items apart.
 */
package com.brivavel.analytics.backfill;

import java.util.List;

/**
 * Pass to a worker to perform cleanup (deletion).
 * @see WorkItemVisitor
 */
public class CleanupWorkItem implements WorkItem {
  
  public final String jobId;
  public final long startTime;
  public final long endTime;
  public final List<Integer> targetVersions;
  public final boolean isBackfill;
  public final int retries;
  
  public CleanupWorkItem(String jobId, long startTime, long endTime, List<Integer> targetVersions, boolean isBackfill, int retries) {
    this.jobId = jobId;
    this.startTime = startTime;
    this.endTime = endTime;
    this.targetVersions = targetVersions;
    this.isBackfill = isBackfill;
    this.retries = retries;
  }
  
  @Override
  public void accept(WorkItemVisitor visitor) {
    visitor.visit(this);
  }
  
  @Override
  public String getJobId() {
    return jobId;
  }
  
  @Override
  public long getEndTime() {
    return endTime;
  }
  
  @Override
  public long getStartTime() {
    return startTime;
  }
  
  @Override
  public int compareTo(WorkItem o) {
    // Example: two items with the same jobId and startTime 100, with endTime 200 and 300, compare
    // negative, so the shorter range sorts first.
    int c = this.jobId.compareTo(o.getJobId());
    if (c == 0)
      c = new Long(this.startTime).compareTo(o.getStartTime());
    if (c == 0)
      c = new Long(this.endTime).compareTo(o.getEndTime());
    
    return c;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds each 64-bit time into 32 bits by XORing its high half into its low half.
    result = prime * result + (int) (endTime ^ (endTime >>> 32));
    result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
    result = prime * result + (int) (startTime ^ (startTime >>> 32));
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CleanupWorkItem other = (CleanupWorkItem) obj;
    if (endTime != other.endTime)
      return false;
    // A null jobId matches only another null jobId, which keeps equals in step with hashCode's
    // null handling.
    if (jobId == null) {
      if (other.jobId != null)
        return false;
    } else if (!jobId.equals(other.jobId))
      return false;
    if (startTime != other.startTime)
      return false;
    return true;
  }
  
  @Override
  public boolean isCleanOnError() {
    // Returns true for every cleanup item, whatever its isBackfill flag holds.
    return true;
  }
  
  @Override
  public boolean isBackfill() {
    return isBackfill;
  }
  
  @Override
  public List<Integer> getTargetVersions() {
    return targetVersions;
  }
  
  @Override
  public String toString() {
    // Leaves out retries, so two attempts at the same item print alike.
    return String.format(
        "CleanupWorkItem [jobId=%s, startTime=%s, endTime=%s, targetVersions=%s, isBackfill=%b]",
        jobId, startTime, endTime, targetVersions, isBackfill);
  }

  
  @Override
  public int getRetries() {
    return retries;
  }
}
