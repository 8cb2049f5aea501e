package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

/**
 * A specialization of {@link EqualityCondition} printed as a
 * <code>MATCHES</code> condition.
 */
public class PathCondition extends EqualityCondition
{
	/**
	 * Kept here so toAQLString can print the value after MATCHES instead of the equality form.
	 */
	private final Object value;
	
	public PathCondition(String columnName, Object value)
    {
        super(columnName, value);
        this.value = value;
    }

    @Override
    public String toAQLString()
    {
        return dimNameIdentifier + " MATCHES " + AQL.asAQLString(value);
    }
}
