/*
 * Evaluates a SelectExpression against the values of child composite selects. setupNameMap pairs
 * each base select, by its AQL text, with the child at the same position, recording ResultIndex(0,
 * bi) and that child's raw type. evalComposite and zeroValue evaluate the children into one row
 * and pass it as the only subquery result, so every index points into row 0. The order of bArray
 * and children must therefore match.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.bird.aql.ResultIndex;
import com.brivavel.analytics.model.DataDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectExpressionCompositeSelect<X extends Comparable<X>> extends
    AbstractComposedSelect<X> {

  public final SelectExpression expr;
  private Map<String, ResultIndex> baseNameMap;
  private Map<String, Class<?>> classIndex;
  protected BaseSelect[] bArray;
  protected final String aql;

  public SelectExpressionCompositeSelect(SelectExpression expr, DataDef types,
      BaseSelect[] bArray, AbstractCompositeSelect<Comparable<?>>[] children) {
    super(SelectFactory.SelectType.EXPR, children);
    this.expr = expr;
    this.bArray = bArray;

    // Must run after bArray is set, since it reads bArray and the children held by the superclass.
    setupNameMap();
    aql = expr.toAQLString();
  }

  public SelectExpressionCompositeSelect(SelectFactory.SelectType type,
      DataDef types, SelectExpression expr, BaseSelect[] bArray,
      AbstractCompositeSelect<Comparable<?>>[] children) {
    super(type, children);
    assert bArray.length == children.length;
    this.expr = expr;
    this.bArray = bArray;
    setupNameMap();
    // This form prints the expression's alias instead of its full AQL text.
    aql = expr.alias;
  }

  private void setupNameMap() {
    baseNameMap = new HashMap<String, ResultIndex>();
    classIndex = new HashMap<String, Class<?>>();
    for (int bi = 0; bi < bArray.length; bi++) {
      BaseSelect bs = bArray[bi];
      // Base selects with the same AQL text share one entry, the later index replacing the earlier
      // one.
      baseNameMap.put(bs.toAQLString(), new ResultIndex(0, bi));
      classIndex.put(bs.toAQLString(), children[bi].rawValueType());
    }
  }

  @SuppressWarnings(value = { "unchecked", "rawtypes" })
  @Override
  public X evalComposite(Map<String, Integer> globalIndex,
      Comparable[] globalAggregateValues) {
    Comparable<?>[] comp = new Comparable[children.length];
    for (int i = 0; i < comp.length; i++)
      comp[i] = children[i].evalComposite(globalIndex, globalAggregateValues);
    List<Comparable<?>[]> subqueryResults = new ArrayList<Comparable<?>[]>();
    subqueryResults.add(comp);

    Object retVal = expr.select.evaluate(baseNameMap, subqueryResults);

    if (retVal instanceof Double) {
      Double dbl = (Double) retVal;
      // NaN, e.g. from dividing zero by zero, is reported as a missing value.
      if (dbl.isNaN())
        retVal = null;
    }

    return (X) retVal;
  }

  @Override
  public String toAQLString() {
    return aql;
  }

  @Override
  public String toString() {
    return toAQLString();
  }

  @SuppressWarnings(value = { "rawtypes", "unchecked" })
  public X zeroValue() {
    // Evaluates the same expression on each child's zero value to obtain this select's zero.
    Comparable<?>[] comp = new Comparable[children.length];
    for (int i = 0; i < comp.length; i++)
      comp[i] = children[i].zeroValue();
    List<Comparable<?>[]> subqueryResults = new ArrayList<Comparable<?>[]>();
    subqueryResults.add(comp);

    return (X) expr.select.evaluate(baseNameMap, subqueryResults);
  }

  @Override
  public Class<?> rawValueType() {
    return expr.rawValueType(classIndex);
  }
}
