/*
 * Holds a name. toString returns it raw, while toAQLString passes it through AQL identifier
 * formatting.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;

public class Identifier implements AQLPrintable {

	public final String text;

	public Identifier(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public String toAQLString() {
		return AQL.asIdentifierString(text);
	}

}
