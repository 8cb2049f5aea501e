/*
 * ORs any number of HAVING subconditions, printed with " OR " between them.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.google.common.base.Predicate;

import java.util.List;

/**
 * <code>OR</code> condition on a subcondition for <code>SELECT</code>
 * <code>HAVING</code> clauses.
 */
public class OrHavingCondition extends AbstractCompoundHavingCondition
{
	public OrHavingCondition()
	{
		super(" OR ");
	}

	@Override
	public boolean combine(ResultsRow x, List<Predicate<ResultsRow>> predicates)
	{
		// Returns true at the first predicate that accepts the row; an empty list yields false.
		for (Predicate<ResultsRow> predicate : predicates)
			if (predicate.apply(x)) return true;
		return false;
	}

}
