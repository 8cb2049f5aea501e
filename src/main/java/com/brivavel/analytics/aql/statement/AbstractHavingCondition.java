/*
 * Base type for HAVING (keep-only) conditions. The static parse turns AQL text into a condition
 * object, and subclasses turn that object into Guava predicates over result rows. The clauses list
 * holds sub-conditions, and the default validate walks through it recursively.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.analytics.model.TableDef;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public abstract class AbstractHavingCondition implements AQLPrintable {
  /**
   * Runs three stages in order. The lexer and AqlParser's havingCondition rule build an AST, and
   * AqlJava's havingCondition rule then walks that AST to build the condition object. A
   * RecognitionException from either stage is rethrown as IllegalArgumentException, carrying the
   * input text and the ANTLR message.
   */
  public static AbstractHavingCondition parse(String aql) {
    final AqlLexer lexer = new AqlLexer(new ANTLRStringStream(aql));
    final CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(lexer);
    final AqlParser parser = new AqlParser(tokens);
    try {
      final AqlParser.havingCondition_return parserResult = parser.havingCondition();
      final CommonTree ast = parserResult.getTree();
      final AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
      return treeParser.havingCondition();
    }
    catch(RecognitionException exn) {
      throw new IllegalArgumentException("Cannot recognize keep-only clause \"" + aql + "\" -- " + exn.getMessage());
    }
  }
  
  /** Sub-conditions of compound conditions. */
  protected List<AbstractHavingCondition> clauses = null;

  public AbstractHavingCondition() {
  }
  
  public AbstractHavingCondition(List<AbstractHavingCondition> clauses) {
    this.clauses = clauses;
  }

  /**
   * Appends a sub-condition. BaseHavingCondition, which is a leaf, rejects this with
   * UnsupportedOperationException.
   */
  public abstract void add(AbstractHavingCondition condition);
  
  /**
   * Resolves the names the condition refers to against the query's group collection and select
   * list, then returns a row predicate.
   */
  public abstract Predicate<ResultsRow> makePredicate(
      Collection<Group> groups,
      List<SelectExpression> selects);
  
  /**
   * Same job as makePredicate, but groups come as an array in table order. BaseHavingCondition
   * searches it with a table-order index lookup.
   */
  public abstract Predicate<ResultsRow> makeTableOrderPredicate(
      Group[] groupArray,
      List<SelectExpression> selects);

  public void validate(TableDef tableDef) {
    for (AbstractHavingCondition clause : clauses) {
      clause.validate(tableDef);
    }
  }
}
