/*
 * Exposes a single Aggregate as a composite select: AQL text, raw type and zero value come from
 * the aggregate, and evaluation reads entry 0 of the global values.
 */
package com.brivavel.analytics.compute;

import java.util.Map;

public class PassThroughCompositeSelect<X> extends
    AbstractSimpleCompositeSelect<X> {

  protected Aggregate underlying;

  public PassThroughCompositeSelect(Aggregate underlying) {
    super(SelectFactory.SelectType.ofAgg(underlying.type()), underlying);
    this.underlying = underlying;
  }

  public String toAQLString() {
    return underlying.toAQLString();
  }

  public String toString() {
    return underlying.toString();
  }

  @Override
  public X evalComposite(Map<String, Integer> globalIndex,
      Comparable[] globalAggregateValues) {
    assert globalIndex != null;
    // Position 0 is passed to the inherited get because this select wraps only the one aggregate
    // handed to the superclass.
    return (X) get(globalIndex, globalAggregateValues, 0);
  }

  @Override
  public Class<?> rawValueType() {
    return underlying.rawValueType();
  }

  @SuppressWarnings("unchecked")
  @Override
  public X zeroValue() {
    Object zero = underlying.zero();
    if (zero == null) // e.g. zero for string is null
      return null;
    else
      return (X) zero;
  }

}
