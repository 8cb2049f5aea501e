/*
 * Wraps a cube definition, prints it as CREATE CUBE followed by the definition's own AQL, and
 * passes itself to visitors through accept.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public class CreateCubeStatement extends AbstractAQLStatement {

	public CubeDefinition cubeDef;

	public CreateCubeStatement(CubeDefinition cubeDef) {
		this.cubeDef = cubeDef;
	}

	@Override
	public void accept(StatementVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	@Override
	public String toAQLString() {
		return "CREATE CUBE " + cubeDef.toAQLString();
	}

}
