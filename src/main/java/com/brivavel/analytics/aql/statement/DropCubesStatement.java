/*
 * Drops a table's cubes by select expression. It prints as DROP CUBES, the cube maintain token,
 * the select, then FROM and the table, and accept passes it to a visitor.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;

import java.io.IOException;

public class DropCubesStatement extends AbstractAQLStatement implements AQLPrintable {

	/** The name of the table for cubes. */
	public final String tableName;
	
	/** The select clause to be dropped. */
	public final SelectExpression select;

	public DropCubesStatement(String tableName, SelectExpression select) {
		this.tableName = tableName;
		this.select = select;
	}

	@Override
	public void accept(StatementVisitor visitor) throws IOException {
		visitor.visit(this);
	}
	
	@Override
	public String toAQLString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DROP CUBES ");
		// CubeDefinition.toAQLString puts this same token before its selects, so both print the
		// select part alike.
		builder.append(CubeDefinition.MAINTAIN_TOKEN).append(select.toAQLString());
		builder.append(" FROM ").append(AQL.asIdentifierString(tableName));
		return builder.toString();
	}
	
}
