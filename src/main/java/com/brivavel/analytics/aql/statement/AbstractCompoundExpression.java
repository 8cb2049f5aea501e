/*
 * Base for boolean expressions that join child expressions with a single connector word. Children
 * are kept in insertion order, dimNames returns the union of their dimension names, and
 * toAQLString prints them separated by the connector.
 */
package com.brivavel.analytics.aql.statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCompoundExpression implements BooleanExpression {
  public List<BooleanExpression> expressions = new ArrayList<BooleanExpression>();
  /**
   * Both fields are set only by the constructor; subclasses choose the word and its binding
   * strength.
   */
  protected String connector;
  protected int precedence;

  /**
   * Creates a compound of conditions joined by the given connector.
   */
  public AbstractCompoundExpression(String connector, int precedence) {
    this.connector = connector;
    this.precedence = precedence;
  }

  /**
   * Adds a new condition to the list of boolean expressions.
   *
   * @param expr the condition to add
   */
  public void add(BooleanExpression expr) {
    expressions.add(expr);
  }

  @Override
  public Collection<String> dimNames() {
    // A HashSet, so a dimension used by several children appears once and its order is not kept.
    Collection<String> dims = new HashSet<String>();
    for (BooleanExpression expr : expressions) {
      dims.addAll(expr.dimNames());
    }
    return dims;
  }

  @Override
  public String toString() {
    return "CompoundExpression [expressions=" + expressions + "]";
  }

  @Override
  public String toAQLString() {
    if (expressions.isEmpty())
      return "";
    StringBuilder sb = new StringBuilder();
    for (Iterator<BooleanExpression> it = expressions.iterator(); it.hasNext();) {
      BooleanExpression be = it.next();
      // Only compound children are checked. One whose precedence is below this one's is wrapped,
      // e.g. A <conn> (B <other> C); other expressions print without parentheses.
      if (be instanceof AbstractCompoundExpression) {
        AbstractCompoundExpression ce = (AbstractCompoundExpression) be;
        // For sub expressions of lower precedence, add parentheses
        if (ce.precedence < precedence)
          sb.append("(").append(ce.toAQLString()).append(")");
        else
          sb.append(ce.toAQLString());
      } else
        sb.append(be.toAQLString());
      // The connector is padded with single spaces and written only between children, never after
      // the last one.
      if (it.hasNext())
        sb.append(" " + connector + " ");
    }
    return sb.toString();
  }
}
