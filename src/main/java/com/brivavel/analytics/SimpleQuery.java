/*
 * Declares a query type that exposes its select expressions and group clauses, on top of what
 * AQLPrintable requires.
 */
package com.brivavel.analytics;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;

import java.util.Collection;
import java.util.List;

public interface SimpleQuery extends AQLPrintable {
	public List<SelectExpression> getSelects();
	/**
	 * Returned as a Collection rather than a List, so callers should not rely on any grouping
	 * order.
	 */
	public Collection<Group> getGroups();
}
