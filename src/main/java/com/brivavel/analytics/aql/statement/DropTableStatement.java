/*
 * Lists tables to drop and prints them in lower case as drop table followed by the names, adding
 * if exists when ifExists is set. accept passes the statement to a visitor.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropTableStatement extends AbstractAQLStatement {

	public boolean ifExists = false;
	public List<String> names = new ArrayList<String>();

	public void addTableName(String tableName) {
		names.add(tableName);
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
		String s = "drop table " + AQL.asIdentifierList(names);
		if (ifExists) {
			s += " if exists";
		}
		return s;
	}
}
