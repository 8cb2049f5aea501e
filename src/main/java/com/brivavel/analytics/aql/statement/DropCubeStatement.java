/*
 * Removes one cube, identified by its full definition. It prints as DROP CUBE followed by that
 * definition's AQL and is dispatched to visitors through accept.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQLPrintable;

import java.io.IOException;

public class DropCubeStatement extends AbstractAQLStatement implements AQLPrintable {

	/** The full definition of the cube to remove. */
	public final CubeDefinition cube;

	public DropCubeStatement(CubeDefinition cube) {
		this.cube = cube;
	}

	@Override
	public void accept(StatementVisitor visitor) throws IOException {
		visitor.visit(this);
	}

	@Override
	public String toAQLString() {
		return "DROP CUBE " + cube.toAQLString();
	}
	
}
