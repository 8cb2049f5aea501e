package com.brivavel.analytics.aql.statement;

/**
 * An <code>OR</code> boolean condition on {@link BooleanExpression}s.
 */ 
public class OrExpression extends AbstractCompoundExpression
{
	public OrExpression()
	{
		// Passes OR as the operator name to the compound base.
		super("OR", 0);
	}
}
