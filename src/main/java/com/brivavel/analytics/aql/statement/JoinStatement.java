/*
 * Holds the sub-queries of an AQL join, the join kind and the USING columns, and prints them back
 * as AQL text. Sub-queries are appended in order through addSubQuery. toAQLString joins their
 * printed forms with the keyword picked from joinType, then adds a USING list when join columns
 * are present. getGroups merges the join columns with each sub-query's own groups, keeping
 * first-seen order and dropping duplicates. accept hands the statement to a StatementVisitor.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.util.join.JoinType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** An AQL join statement, joining multiple {@code SELECT} statements into a single result set. */
public class JoinStatement extends AbstractSelectStatement
{
    public List<SubQuery> subQueries;
    public Collection<Group> joinColumns;

    public JoinStatement()
    {
        subQueries = new ArrayList<SubQuery>();
        // A LinkedHashSet keeps columns in insertion order for printing and collapses duplicates
        // by Group equality.
        joinColumns = new LinkedHashSet<Group>();
    }

    /**
     * Defaults to INNER, which prints as a plain " JOIN " with no qualifier.
     */
    public JoinType joinType = JoinType.INNER;

    public void setType(JoinType joinType)
    {
        this.joinType = joinType;
    }

    public void addSubQuery(SubQuery subQuery)
    {
        subQueries.add(subQuery);
    }

    /**
     * Returns the join columns together with the groups of every sub-query.
     * 
     * @return the set of columns on which this query groups
     */
    @Override
    public Collection<Group> getGroups()
    {
        // Join columns go in first, so they lead the result and win over any equal group a
        // sub-query also reports.
        Collection<Group> groups = new LinkedHashSet<Group>();
        groups.addAll(joinColumns);
        for (SubQuery subQuery : subQueries)
            groups.addAll(subQuery.select.getGroups());
        return groups;
    }

    public Collection<? extends Group> getJoinColumns()
    {
        return joinColumns;
    }

    public void setJoinColumns(Collection<Group> joinColumns)
    {
        // Stores the given collection itself rather than a copy, so later changes the caller makes
        // to it show up in printing and in getGroups.
        this.joinColumns = joinColumns;
    }

    @Override
    protected void toAQLString(StringBuilder builder)
    {
        String joinString = null;
        // Each keyword is padded with spaces so it can sit between two printed sub-queries, for
        // example "(a) LEFT JOIN (b)" for LEFT.
        switch (joinType)
        {
            case OUTER:
                joinString = " OUTER JOIN ";
                break;

            case INNER:
                joinString = " JOIN ";
                break;

            case LEFT:
                joinString = " LEFT JOIN ";
                break;

            case RIGHT:
                joinString = " RIGHT JOIN ";
                break;
        }
        builder.append(AQL.joinAQL(subQueries, joinString));

        // A null or empty join-column collection prints no USING clause at all.
        if ((joinColumns != null) && !joinColumns.isEmpty())
            builder.append(" USING (").append(AQL.joinAQL(joinColumns, ", ")).append(")");
    }

    @Override
    public void accept(StatementVisitor v) throws IOException
    {
        v.visit(this);
    }

}
