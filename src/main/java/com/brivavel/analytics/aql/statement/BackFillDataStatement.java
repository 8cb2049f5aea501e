/*
 * Backfill statement for one table. The time range, version bounds and forced flag are filled in
 * through setters after construction, then the statement is dispatched to visitors or rendered
 * back to AQL.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;

public class BackFillDataStatement extends AbstractAQLStatement {

  public final String tableName;

  public Object maxTime;
  public Object minTime;
  public Integer baseVersion;
  public Integer targetVersion;
  public boolean forced;

  public BackFillDataStatement(String tableName) {
    this.tableName = tableName;
  }

  public void setForced(boolean forced) {
    this.forced = forced;
  }

  public void setMinMaxTimes(Object minTime, Object maxTime) {
    this.minTime = minTime;
    this.maxTime = maxTime;
  }

  public void setMaxTime(Object maxTime) {
    this.maxTime = maxTime;
  }
  
  public void setBaseVersion(Integer baseVersion) {
    this.baseVersion = baseVersion;
  }
  
  public void setTargetVersion(Integer targetVersion) {
    this.targetVersion = targetVersion;
  }
  
  @Override
  public void accept(StatementVisitor v) throws IOException {
    v.visit(this);
  }

  @Override
  public String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BACKFILL ").append(AQL.asIdentifierString(tableName));
    // The time range renders as TO max when only a maximum is set, and as BETWEEN min AND max when
    // a minimum is set. It is omitted when neither is set. With table t and only a maximum, the
    // text is BACKFILL t TO followed by the maximum as an AQL literal.
    if (minTime == null) {
      if (maxTime != null)
        builder.append(" TO ").append(AQL.asAQLString(maxTime));
    }
    else
      builder.append(" BETWEEN ").append(AQL.asAQLString(minTime)).append(" AND ").append(AQL.asAQLString(maxTime));
    // SINCE VERSION and UNTIL VERSION are appended independently, each only when its bound is
    // non-null.
    if (baseVersion != null)
      builder.append(" SINCE VERSION ").append(baseVersion);
    if (targetVersion != null)
      builder.append(" UNTIL VERSION ").append(targetVersion);
    return builder.toString();
  }
}
