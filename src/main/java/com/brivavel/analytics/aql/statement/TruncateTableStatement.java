/*
 * Collects the names of tables to truncate, in the order added, and prints them as a truncate
 * statement; visitors receive it through accept.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TruncateTableStatement extends AbstractAQLStatement {

    public List<String> tableNames = new ArrayList<String>();

    public void addTableName(String name) {
        tableNames.add(name);
    }

    @Override
    public String toString() {
        return "TruncateTableStatement [tableNames=" + tableNames + "]";
    }

    @Override
    public void accept(StatementVisitor v) throws IOException {
        v.visit(this);
    }

    @Override
    public String toAQLString() {
        // The lowercase keyword is followed by the whole list rendered through
        // AQL.asIdentifierList.
        return "truncate " + AQL.asIdentifierList(tableNames);
    }

}
