/*
 * Groups query statements and routes visitors to the visit overload that takes
 * AbstractQueryStatement.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public abstract class AbstractQueryStatement extends AbstractAQLStatement {

  @Override
  public void accept(StatementVisitor v) throws IOException {
    v.visit(this);
  }

}
