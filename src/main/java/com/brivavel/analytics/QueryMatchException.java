/*
 * Reports a query that could not be matched, with a message that restates the query in an AQL-like
 * form. The message holds a prefix, the select, the table, then the distinct dimension names used
 * by the where conditions and groups. It is built once in the constructor. getMessage and toString
 * return it as built, and the superclass is given no message.
 */
package com.brivavel.analytics;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;

import java.util.Collection;
import java.util.HashSet;

/**
 * Exception to be thrown when an analytics query cannot be matched.
 */
public class QueryMatchException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    
    /* The message is built once, at construction time. */
    private final String message;
    
    public QueryMatchException(String tableName, Object select,
    AbstractBooleanCondition[] where, Group[] group) {
        // The two-argument form uses "No such cube" as the message prefix.
        this("No such cube", tableName, select, where, group);
    }
    
    public QueryMatchException(String myMessage, String tableName, Object select,
            AbstractBooleanCondition[] where, Group[] group) {
        this.message = makeMessage(myMessage, tableName, select, where, group);
    }
    
    /**
     * @return The message, followed by an AQL-like description of the unmatched query.
     */
    private String makeMessage(String initialMessage, String tableName, Object select,
    AbstractBooleanCondition[] wheres, Group[] groups) {
        StringBuilder builder = new StringBuilder();
        builder.append(initialMessage);
        builder.append(" \"");
        // select, wheres and groups must be non-null. Null elements inside wheres or groups are
        // skipped.
        builder.append(select.toString());
        builder.append(" FROM ").append(AQL.asIdentifierString(tableName));
        // These are sets, so a dimension used by several conditions or groups is listed once, in
        // no fixed order.
        Collection<String> whereDimNames = new HashSet<String>();
        Collection<String> groupDimNames = new HashSet<String>();
        for (AbstractBooleanCondition condition: wheres) {
            if (condition != null) {
                Collection<String> dimNames = condition.dimNames();
                whereDimNames.addAll(dimNames);
            }
        }
        for (Group group: groups) {
            if (group != null) {
                groupDimNames.add(group.columnName);
            }
        }
        // The WHERE part names only the dimensions the conditions touch, not their values or
        // operators. Empty parts are left out entirely.
        if (!whereDimNames.isEmpty()) {
            builder.append(" WHERE ");
            builder.append(AQL.asIdentifierList(whereDimNames));
        }
        if (!groupDimNames.isEmpty()) {
            builder.append(" GROUP ");
            builder.append(AQL.asIdentifierList(groupDimNames));
        }
        // Closes the quote opened after the prefix, so the whole query text sits inside one pair
        // of quotes.
        builder.append("\"");
        return builder.toString();
    }
    
    @Override
    public String toString() {
        return getMessage();
    }
    
    @Override
    public String getMessage() {
        return this.message;
    }
}
