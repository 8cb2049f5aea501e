/*
 * Leaf arithmetic node for one selected column. Its AQL text is the key into the name map during
 * evaluation and into the class index during typing.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.bird.aql.ResultIndex;
import com.brivavel.analytics.config.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomicTerm implements ArithmeticExpression {
  private static final Logger logger = LoggerFactory.getLogger(AtomicTerm.class);

  public final BaseSelect term;
  public final String termString;
  private final Collection<BaseSelect> base;
  
  public AtomicTerm(BaseSelect term) {
    this.term = term;
    // A fixed one-element list built once, since the term is final.
    this.base = Arrays.asList(term);
    this.termString = term.toAQLString();
  }

  @Override
  public Comparable<?> evaluate(Map<String, ResultIndex> nameMap, List<Comparable<?>[]> subqueryResults) {
    // A missing key fails with UnknownTermException, which lists the known names, instead of
    // failing later on a null index.
    if (! nameMap.containsKey(termString))
      throw new UnknownTermException(termString, nameMap.keySet());
    final ResultIndex idx = nameMap.get(termString);
    // subqueryIndex selects one subquery's row, and selectIndex the column within that row.
    return subqueryResults.get(idx.subqueryIndex)[idx.selectIndex];
  }

  @Override
  public Collection<BaseSelect> base() {
    return base;
  }
  
  @Override
  public String toString() {
    return term.toString();
  }

  @Override
  public String toAQLString() {
    return term.toAQLString();
  }

  @Override
  public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
    // Looks the name up exactly first, then with backticks stripped, then lower-cased and
    // upper-cased in Parameters.locale. For example `Price` is found under Price, price or PRICE.
    // If nothing matches, it logs an error and returns String, which also makes any enclosing
    // ArithmeticCompound String.
    String checkString = termString;
    Class<?> clazz = classIndex.get(checkString);
    if (clazz == null) {
      checkString = checkString.replaceAll("`", "");
      clazz = classIndex.get(checkString);
    }
    if (clazz == null)
      clazz = classIndex.get(checkString.toLowerCase(Parameters.locale));
    if (clazz == null)
      clazz = classIndex.get(checkString.toUpperCase(Parameters.locale));
    if (clazz == null) {
      logger.error("Could not deduce type of '" + checkString + "', revert to string");
      return String.class;
    }
    return clazz;
  }
}
