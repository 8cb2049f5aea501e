/*
 * Models a select over one named table with an optional where clause and an optional group list,
 * filled in through the setters and printed back to AQL by toAQLString. getWhereForDimension reads
 * the where clause as a conjunction of single-dimension conditions. It caches those conditions in
 * a map keyed by lowercased dimension name, so setWhere must be called before the first lookup for
 * the map to reflect it.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ConstrainedSimpleQuery;
import com.brivavel.analytics.aql.AQL;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableSelectStatement extends AbstractSelectStatement implements QueryStructure, ConstrainedSimpleQuery {

    public String tableName;
    private BooleanExpression where;
    private Collection<Group> groups;
    private Map<String, AbstractBooleanCondition> wherePerDim;

    /**
     * Fails with a ClassCastException when the text parses to a different kind of select
     * statement.
     */
    public static TableSelectStatement parse(String tsql) {
        return (TableSelectStatement)AbstractSelectStatement.parse(tsql);
    }

    @Override
    public AbstractBooleanCondition getWhereForDimension(String dim) {
        if( dim==null ) return null;
        if( wherePerDim==null ) {
            extractWherePerDim();
        }
        return wherePerDim.get(dim);
    }

    private void extractWherePerDim() {
        wherePerDim = new HashMap<String, AbstractBooleanCondition>();
        if( where==null ) return;

        // The where clause must be an AndExpression whose children are all
        // AbstractBooleanCondition, and any other shape fails with a ClassCastException. When two
        // conditions name the same dimension, the later one replaces the earlier in the map.
        AndExpression and = (AndExpression)where;
        List<BooleanExpression> notConditions = and.expressions;
        for(BooleanExpression not : notConditions) {
            AbstractBooleanCondition condition = (AbstractBooleanCondition)not;

            String dimension = condition.getDimName().toLowerCase();
            wherePerDim.put(dimension, condition);
        }
    }

    public void setTableName(String name) {
        this.tableName = name;
    }

    public void setWhere(BooleanExpression where) {
        this.where = where;
    }

    public void setGroups(Collection<Group> groups) {
        this.groups = groups;
    }

    @Override
    protected void toAQLString(StringBuilder builder) {
        builder.append(AQL.asIdentifierString(tableName));
        if( where!=null ) {
            builder.append(" WHERE ").append(where.toAQLString());
        }
        if( groups!=null && !groups.isEmpty() ) {
            builder.append(" ").append("GROUP BY ").append(AQL.joinAQL(groups, ", "));
        }
    }

    @Override
    public void accept(StatementVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public BooleanExpression getWhere() {
        return where;
    }

    @Override
    public Collection<Group> getGroups() {
        if( groups==null ) {
            // A missing group list is replaced by an empty immutable list and stored, so callers
            // never receive null.
            groups = ImmutableList.of();
        }
        return groups;
    }
}
