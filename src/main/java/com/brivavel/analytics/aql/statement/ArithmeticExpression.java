/*
 * Contract for arithmetic nodes. evaluate reads per-subquery result rows through a name-to-index
 * map, base lists the referenced selects, and rawValueType predicts the result class from a
 * name-to-class index.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.bird.aql.ResultIndex;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ArithmeticExpression extends AQLPrintable {

  public abstract Comparable<?> evaluate(Map<String, ResultIndex> nameMap, List<Comparable<?>[]> subqueryResults);

  public abstract Collection<BaseSelect> base();

  public Class<?> rawValueType(Map<String, Class<?>> classIndex);

}
