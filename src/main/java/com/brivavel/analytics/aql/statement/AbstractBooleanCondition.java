/*
 * Base for conditions on a single dimension. The constructor stores the name with backticks
 * stripped for getDimName, its identifier form for printing, and a one-element list of the name
 * exactly as given, which dimNames returns.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public abstract class AbstractBooleanCondition implements BooleanExpression {
  private final String dimName;
  protected final String dimNameIdentifier;

  private final Collection<String> dims;

  public AbstractBooleanCondition(String dimName) {
    this.dimName = AQL.stripBackticks(dimName);
    this.dimNameIdentifier = AQL.asIdentifierString(dimName);
    this.dims = ImmutableList.of(dimName);
  }

  public String getDimName() {
    return dimName;
  }

  @Override
  public Collection<String> dimNames() {
    return dims;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + toAQLString() + "]";
  }

  @Override
  public String toAQLString() {
    return dimNameIdentifier;
  }
}
