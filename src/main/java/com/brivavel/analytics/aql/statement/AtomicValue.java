/*
 * Constant leaf in an arithmetic expression. evaluate returns the stored value for every row, base
 * is an empty set, and the type is the value's runtime class.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.bird.aql.ResultIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AtomicValue<V extends Comparable<V>> implements ArithmeticExpression {
  public V value;

  public AtomicValue(V value) {this.value = value;}
  /**
   * The cast is unchecked, so the value's real type is not verified here.
   */
  public AtomicValue(Object value) {this.value = (V)value;}
  @Override
  public Comparable<?> evaluate(Map<String, ResultIndex> nameMap, List<Comparable<?>[]> subqueryResults) {return value;}
  @Override
  public String toString() {return value.toString();}
  @Override
  public Collection<BaseSelect> base() {return new HashSet<BaseSelect>();}

  @Override
  public String toAQLString() {
    return AQL.asAQLString(value);
  }

  @Override
  public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
    return value.getClass();
  }
}
