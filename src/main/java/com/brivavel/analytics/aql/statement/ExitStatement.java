/*
 * Prints as exit and passes itself to a visitor through accept.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public class ExitStatement extends AbstractAQLStatement {

	@Override
	public void accept(StatementVisitor v) throws IOException {
		v.visit(this);
	}

	@Override
	public String toAQLString() {
		return "exit";
	}

}
