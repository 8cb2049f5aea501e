/*
 * Lists preprocessors to drop and prints them as DROP PREPROCESSOR followed by the names, adding
 * IF EXISTS when ifExists is set. accept passes the statement to a visitor.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropPreProcessorStatement extends AbstractAQLStatement {

	public boolean ifExists = false;
	public List<String> names = new ArrayList<String>();

	public void addPreProcessorName(String name) {
		names.add(name);
	}

	public void setIfExists(boolean ifExists) {
		this.ifExists = ifExists;
	}

	@Override
	public void accept(StatementVisitor v) throws IOException {
		v.visit(this);
	}

	@Override
	public String toAQLString() {
		String s = "DROP PREPROCESSOR " + AQL.asIdentifierList(names);
		if (ifExists) {
			s += " IF EXISTS";
		}
		return s;
	}
}
