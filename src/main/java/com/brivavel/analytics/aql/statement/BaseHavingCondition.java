/*
 * Leaf HAVING condition that compares one selected column with a constant under a Comparison
 * operator. Both predicate builders look the column up in the select list first and read the row's
 * value array. Failing that, they look among the groups and read by full index; otherwise they
 * throw, listing the select choices. Each predicate delegates to eval, which applies the null
 * rules and PolymorphicValue ordering.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.TableDef;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** This represents a direct comparison of a value from the result list
 * against a constant. */
public class BaseHavingCondition extends AbstractHavingCondition {
  public final BaseSelect select;
  public final Comparable<?> value;
  public final Comparison cmpValue;
  
  public BaseHavingCondition(BaseSelect select, Object value, Comparison cmpValue) {
    this.select = select;
    // A non-Comparable constant fails here with ClassCastException. A null constant is allowed and
    // matches only null row values under EQ.
    this.value = (Comparable<?>)value;
    this.cmpValue = cmpValue;
  }
  
  public BaseHavingCondition(BaseSelect select, Object value, String cmpValue) {
    // Comparison.ofSymbol turns the operator text into the enum value used by eval.
    this(select, value, Comparison.ofSymbol(cmpValue));
  }
  @Override
  public void add(AbstractHavingCondition condition) {
    throw new UnsupportedOperationException("Cannot add condition to basic HAVING condition.");
  }
  
  @Override
  public Predicate<ResultsRow> makePredicate(Collection<Group> groups, List<SelectExpression> selects) {
    // A select position wins over a group position when a name could match both.
    int dimIndex = select.indexOfColumn(selects);
    if (dimIndex >= 0)
      return evalValueIndex(dimIndex);
    dimIndex = GroupOrder.indexOf(groups, select.toString());
    if (dimIndex >= 0)
      return evalFullIndex(dimIndex);
    throw new IllegalArgumentException("HAVING clause refers to missing group or expression '" + select.toAQLString() + "'; choices are " + StringUtils.join(selects, ", "));
  }

  @Override
  public Predicate<ResultsRow> makeTableOrderPredicate(Group[] groupArray, List<SelectExpression> selects) {
    int dimIndex = select.indexOfColumn(selects);
    if (dimIndex >= 0)
      return evalValueIndex(dimIndex);
    // Same search as makePredicate, except that groups are looked up in the array by table order.
    dimIndex = GroupOrder.tableIndexOf(groupArray, select.toString());
    if (dimIndex >= 0)
      return evalFullIndex(dimIndex);
    throw new IllegalArgumentException("HAVING clause refers to missing group or expression '" + select.toAQLString() + "'; choices are " + StringUtils.join(selects, ", "));
  }

  @Override
  public void validate(TableDef tableDef) {
    // Checks only this condition's column name against the table definition through
    // queryTemplateByName. A leaf has no sub-clauses to visit.
    tableDef.queryTemplateByName(select.toString());
  }

  protected final boolean eval(Comparable rowValue) {
    if (rowValue == null) {
      /** Comparison of null field with any non-null
       * 'value' always yields false. Comparison against
       * null yield true when '=' is used, and false
       * for all other comparison operators. */
      return ((cmpValue == Comparison.EQ) && value == null);
    }
    // Value is non-null
    final int comp = PolymorphicValue.compare(rowValue, value);
    // The sign of compare drives the result. A row value of 7 against a constant of 5 gives a
    // positive comp, so GT, GE and NE hold while LT, LE and EQ fail.
    switch (cmpValue) {
      case LT:
        return comp < 0;
      case LE:
        return comp <= 0;
      case EQ:
        return comp == 0;
      case NE:
        return comp != 0;
      case GE:
        return comp >= 0;
      case GT:
        return comp > 0;
    }
    // Cannot happen
    throw new ParseException("Unknown comparator " + cmpValue);
  }
  
  protected Predicate<ResultsRow> evalValueIndex(final int dimIndex) {
    return new Predicate<ResultsRow>() {
      @Override
      public boolean apply(ResultsRow row) {
        // Select-list positions index into the row's value array.
        final Comparable rowValue = ((Comparable[])row.getValue())[dimIndex];
        return eval(rowValue);
      }
      
      @Override
      public String toString() {return BaseHavingCondition.this.toString();}
    };
  }
  
  protected Predicate<ResultsRow> evalFullIndex(final int dimIndex) {
    return new Predicate<ResultsRow>() {
      @Override
      public boolean apply(ResultsRow row) {
        // Group positions are read through the row's full index rather than the value array.
        final Comparable rowValue = row.getByFullIndex(dimIndex);
        return eval(rowValue);
      }
      
      @Override
      public String toString() {return BaseHavingCondition.this.toString();}
    };
  }
  
  @Override
  public String toString() {
    return toAQLString();
  }

  @Override
  public String toAQLString() {
    return select.toAQLString() + " " + cmpValue.symbol + " " + AQL.asAQLString(value);
  }

}
