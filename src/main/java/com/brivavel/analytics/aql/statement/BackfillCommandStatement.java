/*
 * Backfill management command (list, status or delete) carrying an identifier, dispatched to
 * visitors. toAQLString returns null, so this statement has no AQL text form.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public class BackfillCommandStatement extends AbstractAQLStatement {

  public static enum Command {
    LIST,
    STATUS,
    DELETE;
  };
  
  public final String id;
  public final Command cmd;

  public BackfillCommandStatement(String id, Command cmd) {
    this.id = id;
    this.cmd = cmd;
  }

  @Override
  public void accept(StatementVisitor v) throws IOException {
    v.visit(this);
  }
  
  @Override
  public String toAQLString() {
    return null;
  }
}
