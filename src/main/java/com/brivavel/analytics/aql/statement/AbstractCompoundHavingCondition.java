package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.AQL;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for logic applied to several conditions.
 * Implementations of this class provide a specific way of
 * combining the conditions.
 */
public abstract class AbstractCompoundHavingCondition extends AbstractHavingCondition {
  /**
   * Separator placed between clauses in both toString and toAQLString.
   */
  protected String symbol;

  public AbstractCompoundHavingCondition(String symbol) {
    super(new ArrayList<AbstractHavingCondition>());
    this.symbol = symbol;
  }

  @Override
  public void add(AbstractHavingCondition condition) {
    clauses.add(condition);
  }

  @Override
  public Predicate<ResultsRow> makePredicate(final Collection<Group> groups, List<SelectExpression> selects) {
    // Child predicates are built once, here, so clauses added after this call do not affect the
    // returned predicate.
    final List<Predicate<ResultsRow>> predicates = new ArrayList<Predicate<ResultsRow>>(clauses.size());
    for (AbstractHavingCondition clause : clauses) {
      predicates.add(clause.makePredicate(groups, selects));
    }
    return new Predicate<ResultsRow>() {
      @Override
      public boolean apply(ResultsRow r) {
        // How the child results are merged is left to the subclass through combine.
        return combine(r, predicates);
      }

      @Override
      public String toString() {
        return AbstractCompoundHavingCondition.this.toString();
      }
    };
  }

  @Override
  public Predicate<ResultsRow> makeTableOrderPredicate(final Group[] groupArray, List<SelectExpression> selects) {
    // Same as makePredicate, but the group array is passed on to each clause instead of the group
    // collection.
    final List<Predicate<ResultsRow>> predicates = new ArrayList<Predicate<ResultsRow>>(clauses.size());
    for (AbstractHavingCondition clause : clauses) {
      predicates.add(clause.makeTableOrderPredicate(groupArray, selects));
    }
    return new Predicate<ResultsRow>() {
      @Override
      public boolean apply(ResultsRow r) {
        return combine(r, predicates);
      }

      @Override
      public String toString() {
        return AbstractCompoundHavingCondition.this.toString();
      }
    };
  }

  /**
   * Combines the results of the predicates for a row.
   * @param results the row to test against the predicates
   * @param predicates the predicates to combine
   * @return the combined value for results.
   */
  public abstract boolean combine(ResultsRow results, List<Predicate<ResultsRow>> predicates);

  @Override
  public String toString() {
    return StringUtils.join(clauses, symbol);
  }

  @Override
  public String toAQLString() {
    return AQL.joinAQL(clauses, symbol);
  }
}
