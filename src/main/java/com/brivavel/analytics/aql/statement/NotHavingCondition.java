/*
 * Negates a single HAVING subcondition. The constructor stores it as the only clause, combine
 * inverts that clause's predicate for a row, and both printers put "NOT " before the clause.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.google.common.base.Predicate;

import java.util.List;

/**
 * <code>NOT</code> condition on a subcondition for <code>SELECT</code>
 * <code>HAVING</code> clauses.
 */
public class NotHavingCondition extends AbstractCompoundHavingCondition
{
	public NotHavingCondition(AbstractHavingCondition condition)
	{
		// No joining text is given, because only one clause is ever held.
		super(null);
		add(condition);
	}

	@Override
	public boolean combine(ResultsRow x, List<Predicate<ResultsRow>> predicates)
	{
		// These asserts guard the one-clause rule only when the JVM runs with assertions enabled;
		// otherwise extra clauses are silently ignored.
		assert predicates.size() == 1;
		return !predicates.get(0).apply(x);
	}

	@Override
	public String toString()
	{
		assert clauses.size() == 1;
		return "NOT " + clauses.get(0);
	}
	
	@Override
    public String toAQLString()
    {
        assert clauses.size() == 1;
        return "NOT " + clauses.get(0).toAQLString();
    }

}
