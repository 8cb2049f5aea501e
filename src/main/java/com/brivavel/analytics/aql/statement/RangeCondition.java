/*
 * An equality condition over two values, printed as the column identifier followed by "BETWEEN
 * lower AND upper", with each bound rendered by AQL.asAQLString.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

/**
 * A specialization of {@link EqualityCondition} that describes a range.
 */
public class RangeCondition extends EqualityCondition
{
	private Object lower;
	private Object upper;
	
	public RangeCondition(String columnName, Object value1, Object value2)
    {
        super(columnName, value1);
        // The second bound is added to the parent's values after the constructor has taken the
        // first; for example, ("age", 18, 65) stores 18 as lower and 65 as upper.
        add(value2);
        lower = value1;
        upper = value2;
    }

	public Object getLower()
	{
		return lower;
	}
	
	public Object getUpper()
	{
		return upper;
	}
	
	@Override
	public String toAQLString()
    {
        return dimNameIdentifier + " " + toAQLRange();
    }

	public String toAQLRange()
	{
		// Used by toAQLString after the column name, and callable alone to get just the range
		// part.
		return "BETWEEN " + AQL.asAQLString(lower) + " AND " + AQL.asAQLString(upper);
	}
	
}
