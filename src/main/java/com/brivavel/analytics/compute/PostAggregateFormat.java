/*
 * Formats the values of a list of expressions with a printf-style pattern: evaluate computes each
 * expression in order and hands the values to String.format, and toAQLString prints a FORMAT call
 * with the pattern first.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.ArithmeticExpression;
import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.bird.aql.ResultIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements a printf-style format function to convert the results of
 * {@link ArithmeticExpression}s to a {@link String}.
 */
public class PostAggregateFormat implements ArithmeticExpression {

  private final String formatString;
  private final List<ArithmeticExpression> expressions = new ArrayList<ArithmeticExpression>();

  public PostAggregateFormat(String formatString) {
    this.formatString = formatString;
  }

  public void addExpression(ArithmeticExpression expr) {
    this.expressions.add(expr);
  }

  public Collection<BaseSelect> base() {
    Collection<BaseSelect> base = new HashSet<BaseSelect>();
    for (ArithmeticExpression expr : expressions)
      base.addAll(expr.base());
    return base;
  }

  public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
    return String.class;
  }

  public Comparable<?> evaluate(Map<String, ResultIndex> nameMap,
      List<Comparable<?>[]> subqueryResults) {
    // Arguments keep the order of addExpression calls, so the first added fills the first
    // specifier; String.format throws if the pattern needs more arguments than were added or a
    // value does not suit its specifier.
    Object[] args = new Object[expressions.size()];
    int argIndex = 0;
    for (ArithmeticExpression expr : expressions)
      args[argIndex++] = expr.evaluate(nameMap, subqueryResults);
    return String.format(formatString, args);
  }

  @Override
  public String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FORMAT(");
    builder.append(AQL.asAQLString(formatString));
    // Each expression gets a leading separator because the pattern always comes first, e.g.
    // FORMAT(pattern, a, b).
    for (ArithmeticExpression expr : expressions)
      builder.append(", ").append(expr.toAQLString());
    builder.append(")");
    return builder.toString();
  }
}
