/*
 * Wraps one having condition in parentheses. The row test delegates to that single condition's
 * predicate, and both printed forms put brackets around its text.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.google.common.base.Predicate;

import java.util.List;

public class GroupHavingCondition extends AbstractCompoundHavingCondition {

	public GroupHavingCondition(AbstractHavingCondition condition) {
		super(null);
		add(condition);
	}

	@Override
	public boolean combine(ResultsRow x,
			List<Predicate<ResultsRow>> predicates) {
		// This is checked only when assertions are on, and exactly one predicate is expected.
		assert predicates.size() == 1;
		return predicates.get(0).apply(x);
	}

	@Override
	public String toString() {
		assert clauses.size() == 1;
		return "(" + clauses.get(0) + ")";
	}

	@Override
	public String toAQLString() {
		assert clauses.size() == 1;
		return "(" + clauses.get(0).toAQLString() + ")";
	}

}
