/*
 * Wraps a select statement used inside a join, printed in parentheses and followed by " AS alias"
 * when an alias is set.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQLPrintable;

public class SubQuery implements AQLPrintable
{

    public AbstractSelectStatement select;
    public String alias = null;

    public SubQuery(AbstractSelectStatement select)
    {
        this.select = select;
        return;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    @Override
    public String toString()
    {
        return toAQLString();
    }

    @Override
    public String toAQLString()
    {
        // The alias is appended unquoted, so alias t gives the parenthesized select followed by "
        // AS t".
        return "(" + select.toAQLString() + ")" + (alias != null ? " AS " + alias : "");
    }

}
