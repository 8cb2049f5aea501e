/*
 * Conjunction of HAVING conditions, rendered with the separator " AND ".
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.google.common.base.Predicate;

import java.util.List;

public class AndHavingCondition extends AbstractCompoundHavingCondition {
  public AndHavingCondition() {
    super(" AND ");
  }
  
  @Override
  public boolean combine(ResultsRow x, List<Predicate<ResultsRow>> predicates) {
    for (Predicate<ResultsRow> predicate : predicates)
      if (! predicate.apply(x))
        return false;
    return true;
  }
}
