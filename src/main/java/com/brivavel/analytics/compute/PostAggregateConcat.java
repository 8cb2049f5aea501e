/*
 * Builds a string from a list of expressions: evaluate renders each one's value in the order added
 * and joins them with no separator, while toAQLString prints them as a CONCAT call.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.statement.ArithmeticExpression;
import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.bird.aql.ResultIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents the String concatenation of zero or more expressions.
 */
public class PostAggregateConcat implements ArithmeticExpression {

  private final List<ArithmeticExpression> expressions = new ArrayList<ArithmeticExpression>();

  public void addExpression(ArithmeticExpression expr) {
    this.expressions.add(expr);
  }

  public Collection<BaseSelect> base() {
    // Union of the base selects of all parts; the HashSet keeps one copy of a select used by
    // several parts.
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
    // With no expressions the result is the empty string; a null part value is appended by
    // StringBuilder as the text "null".
    StringBuilder builder = new StringBuilder();
    for (ArithmeticExpression expr : expressions)
      builder.append(expr.evaluate(nameMap, subqueryResults));
    return builder.toString();
  }

  public String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CONCAT(");
    for (int i = 0; i < expressions.size(); i++) {
      ArithmeticExpression expr = expressions.get(i);
      builder.append(expr.toAQLString());
      // Separators go only between parts: a, b, c print as CONCAT(a, b, c), and no parts as
      // CONCAT().
      if (i < expressions.size() - 1)
        builder.append(", ");
    }
    builder.append(")");
    return builder.toString();
  }
}
