package com.brivavel.analytics.backfill;

/**
 * A backfill or clean job over a time range of a table, from a base version to a target version.
 * Jobs are identified by their id.
 */
public class BackfillJob {

  public final String id;
  public final String tableName;
  public final long startTime;
  public final long endTime;
  public final int baseVersion;
  public final int targetVersion;

  public BackfillJob(String id, String tableName, long startTime, long endTime, int baseVersion, int targetVersion) {
    this.id = id;
    this.tableName = tableName;
    this.startTime = startTime;
    this.endTime = endTime;
    this.baseVersion = baseVersion;
    this.targetVersion = targetVersion;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof BackfillJob && id.equals(((BackfillJob) obj).id);
  }
}
