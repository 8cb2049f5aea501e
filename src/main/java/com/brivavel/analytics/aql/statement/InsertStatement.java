/*
 * Inserts rows into a table. It prints as INSERT, then the table identifier and the ColumnValues
 * text, and is dispatched to visitors through accept.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;

public class InsertStatement extends AbstractAQLStatement {

	public String table;
	public ColumnValues values;

	public void setTable(String table) {
		this.table = table;
	}

	public void setValues(ColumnValues values) {
		this.values = values;
	}

	@Override
	public void accept(StatementVisitor v) throws IOException {
		v.visit(this);
	}

	@Override
	public String toAQLString() {
		StringBuilder sb = new StringBuilder();
		// values must be set before printing, because its output supplies the column list and
		// VALUES.
		sb.append("INSERT ").append(AQL.asIdentifierString(table)).append(" ").append(values.toAQLString());
		return sb.toString();
	}

}
