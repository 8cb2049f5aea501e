package com.brivavel.analytics.aql.statement;

import java.util.List;

/**
 * Read access to the clauses of a query, regardless of which statement type holds them.
 */
public interface QueryStructure
{
	/**
     * Returns the (possibly <code>null</code>) WHERE condition for a given
     * dimension.
     * 
     * @param dim
     */
	public AbstractBooleanCondition getWhereForDimension(String dim);
	
	public List<SelectExpression> getSelects();
	
	public AbstractHavingCondition getHaving();

	public Limit getLimit();
	
	public List<Order> getOrder();
	
	public Diffable.DiffCumType getDiffCumType();

}
