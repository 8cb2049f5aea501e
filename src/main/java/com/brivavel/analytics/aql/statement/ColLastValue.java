/*
 * LAST aggregate over one column, which prints as just the column's identifier rather than as a
 * function call.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

public class ColLastValue extends OneArgAggregate {

    private final String colIdentifier;

    public ColLastValue(String col) {
        super("LAST", col);
        colIdentifier = AQL.asIdentifierString(col);
    }

    public String toAQLString() {
        return colIdentifier;
    }

    public String colIdentifier() {
        return colIdentifier;
    }
}
