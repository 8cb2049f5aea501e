/*
 * AND compound expression. The parent constructor receives the keyword and the value 1.
 */
package com.brivavel.analytics.aql.statement;

public class AndExpression extends AbstractCompoundExpression {

  public AndExpression() {
    super("AND", 1);
  }
}
