/*
 * Holds a LIMIT clause as a row count plus an optional column, printed as the count alone or as
 * "count, column".
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;

/**
 * <code>LIMIT</code> clause for <code>SELECT</code> statements.
 */
public class Limit implements AQLPrintable
{
	public Integer limitSize;
	public String limitColumn = null;
	
	public Limit(String limit)
	{
		super();
		// Integer.parseInt throws NumberFormatException for text that is not a whole number, such
		// as "ten".
		limitSize = Integer.parseInt(limit);
	}

	public Limit(Integer limit)
	{
		super();
		limitSize = limit;
	}
	
	public void setLimit(Integer limit)
	{
		limitSize = limit;
	}
	
	public void setLimitColumn(String limitColumn)
	{
		this.limitColumn = limitColumn;
	}

	@Override
	public String toString() {
	    return toAQLString();
	}
    
    @Override
    public String toAQLString()
    {
        // For example, limitSize 10 with limitColumn "region" prints 10 followed by ", " and
        // region in AQL.asIdentifierString form.
        return limitSize + (limitColumn != null ? ", " + AQL.asIdentifierString(limitColumn) : "");
    }
}
