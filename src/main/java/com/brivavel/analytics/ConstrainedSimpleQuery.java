/*
 * A SimpleQuery that also exposes a where condition, returned by getWhere as a BooleanExpression.
 */
package com.brivavel.analytics;

import com.brivavel.analytics.aql.statement.BooleanExpression;

public interface ConstrainedSimpleQuery extends SimpleQuery {
	
	BooleanExpression getWhere();

}
