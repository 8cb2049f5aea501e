/*
 * Evaluates arithmetic strictly left to right over an initial expression and a chain of
 * operator/term pairs, with no precedence among terms. evaluate folds each term into a
 * PolymorphicValue accumulator after coercing both sides to a shared type. rawValueType predicts
 * the result class without evaluating, and base collects the selects referenced anywhere in the
 * chain. Both string forms wrap the chain in parentheses only when it has terms.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.statement.ArithmeticOperator.Operator;
import com.brivavel.analytics.bird.aql.ResultIndex;
import com.brivavel.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ArithmeticCompound implements ArithmeticExpression {
  public ArithmeticExpression initialExpr;
  /**
   * Insertion order is evaluation order, so a - b + c means (a - b) + c.
   */
  public List<Entry<Operator, ArithmeticExpression>> terms = new ArrayList<Entry<Operator, ArithmeticExpression>>();

  public ArithmeticCompound(ArithmeticExpression initialExpr) {
    // Rejected here because evaluate, base, rawValueType and toString dereference initialExpr
    // without checking it.
    if (initialExpr == null)
      throw new IllegalArgumentException("null initial expression not permitted");
    this.initialExpr = initialExpr;
  }

  public void addTerm(String operator, ArithmeticExpression expr) {
    // ArithmeticOperator.parse maps the operator text to an Operator before the pair is stored.
    terms.add(new Pair<Operator, ArithmeticExpression>(ArithmeticOperator.parse(operator), expr));
  }

  /**
   * Null-tolerant class lookup: returns null for a null value instead of throwing.
   */
  public static final Class getClass(Object value) {
    return value == null ? null : value.getClass();
  }
  
  @Override
  public Comparable<?> evaluate(Map<String, ResultIndex> nameMap, List<Comparable<?>[]> subqueryResults) {
    // The accumulator starts from the initial expression's value. Wherever it still has no class
    // after coercion, the term's value replaces it, so a leading null is skipped much like a null
    // term.
    PolymorphicValue value = new PolymorphicValue(initialExpr.evaluate(nameMap, subqueryResults));
    for (Entry<Operator, ArithmeticExpression> term : terms) {
      final Operator operator = term.getKey();
      final ArithmeticExpression expr = term.getValue();
      final PolymorphicValue termValue = new PolymorphicValue(expr.evaluate(nameMap, subqueryResults));
      if (null==termValue.clazz)
        // treat 'x + null + y' as just we wrote 'x + y' in sql
        continue;
      // Coercion is left to PolymorphicValue. The branches below then test only the accumulator's
      // class and read the matching field of the term.
      PolymorphicValue.coerce(value,termValue);
      switch(operator) {
        case PLUS:
          // PLUS on strings concatenates, so 'ab' + 'c' gives 'abc'. MINUS, TIMES and DIVIDE throw
          // UnsupportedOperationException for strings.
          if (value.clazz == null) value = termValue;
          else if (value.clazz == Long.class) value.longValue += termValue.longValue;
          else if (value.clazz == Double.class) value.doubleValue+= termValue.doubleValue;
          else if (value.clazz == String.class) value.stringValue += termValue.stringValue;
          break;
        case MINUS:
          if (value.clazz == null) value = termValue;
          else if (value.clazz == Long.class) value.longValue -= termValue.longValue ;
          else if (value.clazz == Double.class) value.doubleValue -= termValue.doubleValue;
          else if (value.clazz == String.class) throw new UnsupportedOperationException("Cannot subtract one string from another");
          break;
        case TIMES:
          if (value.clazz == null) value = termValue;
          else if (value.clazz == Long.class) value.longValue *= termValue.longValue;
          else if (value.clazz == Double.class) value.doubleValue *= termValue.doubleValue;
          else if (value.clazz == String.class) throw new UnsupportedOperationException("Cannot multiply strings");
          break;
        case DIVIDE:
          if (value.clazz == null) value = termValue;
          else if (value.clazz == Long.class) {value.clazz = Double.class; value.doubleValue = ((double)value.longValue)/termValue.longValue;}
          else if (value.clazz == Double.class) value.doubleValue /= termValue.doubleValue;
          else if (value.clazz == String.class) throw new UnsupportedOperationException("Cannot divide strings");
          break;
      }
    }
    // Converts the accumulator back into a Comparable of its current class.
    return value.value();
  }
  
  @Override
  public Collection<BaseSelect> base() {
    // Duplicate selects across terms are merged under the set's equality rules.
    final HashSet<BaseSelect> base = new HashSet<BaseSelect>();
    base.addAll(initialExpr.base());
    for (Map.Entry<Operator, ArithmeticExpression> entry : terms)
      base.addAll(entry.getValue().base());
    return base;
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // A lone initial expression prints bare, and a chain prints parenthesised so that nested
    // compounds keep their grouping.
    if (! terms.isEmpty())
      sb.append('(');
    sb.append(initialExpr.toString());
    for (Map.Entry<Operator, ArithmeticExpression> term : terms) {
      sb.append(" " + term.getKey().toString() + " " + term.getValue().toString());
    }
    if (! terms.isEmpty())
      sb.append(')');
    return sb.toString();
  }

  @Override
  public String toAQLString() {
    final StringBuilder sb = new StringBuilder();
    if (! terms.isEmpty())
      sb.append('(');
    if (initialExpr == null)
      // Should not happen
      return "()";
    sb.append(initialExpr.toAQLString());
    for (Map.Entry<Operator, ArithmeticExpression> term : terms)
      sb.append(" " + term.getKey().toAQLString() + " " + term.getValue().toAQLString());
    if (! terms.isEmpty())
      sb.append(')');
    return sb.toString();
  }

  @Override
  public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
    // Any String operand makes the result String, returned at once. Otherwise any Double operand,
    // or any DIVIDE, makes it Double; otherwise the initial class stands. Long a / Long b gives
    // Double, and Long a + Long b gives Long.
    Class<?> clazz = initialExpr.rawValueType(classIndex);
    if (clazz == String.class) return clazz;
    for (Map.Entry<Operator, ArithmeticExpression> term : terms) {
      final Operator operator = term.getKey();
      final ArithmeticExpression expr = term.getValue();
      final Class<?> nextClass = expr.rawValueType(classIndex);
      if (nextClass == String.class)
        return String.class;
      else if (nextClass == Double.class)
        clazz = Double.class;
      // Once the result is Double, only a later String operand can change it, so the operator no
      // longer matters.
      if (clazz == Double.class)
        continue;
      switch (operator) {
        case DIVIDE:
          clazz = Double.class;
          continue;
        default:
          continue;
      }
    }
    return clazz;
  }

}
