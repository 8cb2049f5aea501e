/*
 * Holds a parsed CLEAN statement: the table, an optional time range, base and target versions, and
 * a forced flag. A visitor carries it out, and it can print itself back as AQL.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;

public class CleanDataStatement extends AbstractAQLStatement {

    public final String tableName;

    /**
     * The time bounds are kept in their raw parsed form and are turned into epoch values only when
     * the statement is visited.
     */
    public Object maxTime;

    public Object minTime;

    public Integer baseVersion;

    public Integer targetVersion;

    public boolean forced;

    public CleanDataStatement(String tableName) {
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
    public void accept(StatementVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public String toAQLString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CLEAN ").append(AQL.asIdentifierString(tableName));
        // A maximum with no minimum prints as "TO max". Any minimum prints as "BETWEEN min AND
        // max". With neither, no time clause is printed. targetVersion and forced are never
        // printed.
        if (minTime == null) {
            if (maxTime != null) {
                builder.append(" TO ").append(AQL.asAQLString(maxTime));
            }
        }
        else {
            builder.append(" BETWEEN ").append(AQL.asAQLString(minTime)).append(" AND ").append(AQL
                    .asAQLString(maxTime));
        }
        if (baseVersion != null) {
            builder.append(" SINCE VERSION ").append(baseVersion);
        }
        return builder.toString();
    }
}
