/*
 * Tests whether a column equals one of the collected values.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.util.ArrayList;
import java.util.List;

public class EqualityCondition extends AbstractBooleanCondition {

	public List<Object> values = new ArrayList<Object>();
	
	public EqualityCondition(String columnName) {
		super(columnName);
	}

	public EqualityCondition(String columnName, Object value) {
		super(columnName);
		add(value);
	}
	
	public final void add(Object value) {
		values.add(value);
	}
	
	public String getValuesAsString() {
		// A single value is shown with toString, while several are AQL-joined inside brackets.
		if (values.size()==1) return values.get(0).toString();
		return "[" + AQL.joinAQL(values, ",") + "]";
	}

	@Override
	public String toAQLString() {
		// One value prints as col=value, and more than one prints as col IN (v1, v2).
		if (values.size() == 1) {
			return dimNameIdentifier + "=" + AQL.asAQLString(values.get(0));
		} else {
			return dimNameIdentifier + " IN (" + AQL.joinAQL(values, ", ") + ")";
		}
	}

}
