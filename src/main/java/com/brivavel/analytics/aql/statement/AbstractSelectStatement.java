/*
 * Shared state and AQL rendering for SELECT statements: select list, diff/cumulative mode, HAVING
 * condition, ordering and limit. Subclasses supply the groups and the text after FROM. The static
 * parse builds a statement from AQL text through the lexer, parser and tree walker. toAQLString
 * reassembles the clauses in a fixed order, with the subclass output spliced in after FROM.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public abstract class AbstractSelectStatement extends AbstractQueryStatement implements Diffable, SimpleQuery {

  protected List<SelectExpression> selects;
  protected DiffCumType diffCum;
  protected AbstractHavingCondition having;
  protected List<Order> order;
  protected Limit limit;

  public void setSelects(List<SelectExpression> exprs) {
    this.selects = exprs;
  }
  
  /**
   * Needs selects already set to a mutable list. With a null field this throws
   * NullPointerException. After getSelects has substituted the empty immutable list, adding throws
   * UnsupportedOperationException.
   */
  public void addSelect(SelectExpression select) {
    selects.add(select);
  }
  
  @Override
  public List<SelectExpression> getSelects() {
    // A null list is replaced by an empty immutable list and kept, so this getter never returns
    // null.
    if (selects == null)
      selects = ImmutableList.of();
    return selects;
  }

  @Override
  public void setDiffCumType(DiffCumType type) {
    diffCum = type;
  }
  
  @Override
  public DiffCumType getDiffCumType() {
    return diffCum;
  }
  
  @Override
  public abstract Collection<Group> getGroups();
  
  public void setHaving(AbstractHavingCondition having) {
    this.having = having;
  }
  
  public AbstractHavingCondition getHaving() {
    return having;
  }
  
  public void setLimit(Limit limit) {
    this.limit = limit;
  }

  public Limit getLimit() {
    return limit;
  }
  
  public void setOrder(List<Order> order) {
    this.order = order;
  }
  
  public List<Order> getOrder() {
    return order;
  }
  
  /**
   * Mirrors AbstractHavingCondition.parse but starts at the select rule. On failure the parser's
   * reportError runs before a ParseException with the text and the ANTLR message is thrown.
   */
  public static AbstractSelectStatement parse(String aql) {
    final CharStream charStream = new ANTLRStringStream(aql);
    final AqlLexer lexer = new AqlLexer(charStream);
    final CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(lexer);
    final AqlParser parser = new AqlParser(tokens);
    try {
      final AqlParser.select_return parserResult = parser.select();
      final CommonTree ast = parserResult.getTree();
      final AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
      return treeParser.select();
    }
    catch(RecognitionException exn) {
      parser.reportError(exn);
      throw new ParseException("Cannot recognize AQL syntax '" + aql + "' -- " + exn.getMessage());
    }
  }

  @Override
  public final String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ");
    DiffCumType.toAQLString(builder, diffCum);
    // Goes through getSelects rather than the field, so a null select list becomes the empty list
    // before joining.
    builder.append(AQL.joinAQL(getSelects(), ", "));
    builder.append(" FROM ");
    toAQLString(builder);
    if (having != null)
      builder.append(" HAVING ").append(having.toAQLString());
    if (order != null) {
      builder.append(" ORDER BY ");
      Order.toAQLString(builder, order);
    }
    if (limit != null)
      builder.append(" LIMIT ").append(limit.toAQLString());
    return builder.toString();
  }
  
  /**
   * Subclasses append everything that follows FROM and precedes HAVING to the shared builder.
   */
  protected abstract void toAQLString(StringBuilder builder);
}
