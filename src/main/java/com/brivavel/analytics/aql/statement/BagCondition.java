/*
 * Condition that a named column contains what a bag expression describes. It renders as the
 * parent's column identifier, then CONTAINS, then the expression's AQL.
 */
package com.brivavel.analytics.aql.statement;

public class BagCondition extends AbstractBooleanCondition {

  public final AbstractBagExpression expr;

  public BagCondition(String columnName, AbstractBagExpression expr) {
    super(columnName);
    this.expr = expr;
  }

  @Override
  public String toAQLString() {
    return dimNameIdentifier + " CONTAINS " + expr.toAQLString();
  }

}
