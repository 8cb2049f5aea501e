/*
 * Boolean expressions over bags of string terms form a tree of Value leaves combined by Or, And
 * and Not nodes. The tree is either parsed from AQL text or built by calling add. Each node can
 * test a set of strings directly with matches, or compile with fMatches into a Guava predicate
 * over a boolean array whose positions follow a given term list. The integer precedence (OR 0, AND
 * 1, NOT 2, Value 3) decides where toAQLString adds parentheses, and terms collects the leaf
 * strings.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.util.FunctionUtils;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public abstract class AbstractBagExpression implements AQLPrintable {
  /**
   * Child expressions in insertion order; a Value keeps this empty and a Not holds exactly one.
   */
  protected List<AbstractBagExpression> clauses = new ArrayList<AbstractBagExpression>();
  protected final String type;
  /**
   * Higher binds tighter; a child whose precedence is lower than its parent's is parenthesised
   * when printed.
   */
  protected final int precedence;

  /** Entry point for parsing an expression */
  public static AbstractBagExpression parse(String str) {
    // Null yields null. A string that contains none of the substrings OR, AND or NOT skips the
    // parser and becomes a single Value. The test is on substrings anywhere, so e.g. "ORANGE"
    // still goes through the parser.
    if (str == null)
      return null;
    else if (!str.contains("OR") && !str.contains("AND") && !str.contains("NOT"))
      return new Value(str);

    CharStream cs = new ANTLRStringStream(str);
    AqlLexer lex = new AqlLexer(cs);

    CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(lex);
    AqlParser parser = new AqlParser(tokens);
    try {
      AqlParser.bagExpr_return r = parser.bagExpr();
      CommonTree t = r.getTree();
      AqlJava walker = new AqlJava(new CommonTreeNodeStream(t));

      return walker.bagExpr();
    } catch (RecognitionException e) {
      // The message carries the input string and the exception's own message.
      throw new ParseException("Cannot recognize AQL syntax for '" + str + "' -- " + e.getMessage());
    }
  }

  /** Basic value formed from an atomic string */
  public static class Value extends AbstractBagExpression implements AQLPrintable {
    public final String value;
    /**
     * Singleton set holding the value, filled once in the constructor and returned by terms().
     */
    private final Set<String> valueSet = new HashSet<String>();

    public Value(String value) {
      // Type is null because a leaf prints no operator; precedence 3 is above every operator's, so
      // a Value is never parenthesised.
      super(null, 3);
      if (value != null) {
        this.value = value;
        valueSet.add(value);
      } else
        throw new IllegalArgumentException("null value not permitted");
    }

    @Override
    public void add(AbstractBagExpression clause) {
      throw new UnsupportedOperationException("Cannot add clause to " + getClass().getSimpleName());
    }

    @Override
    public Set<String> terms() {
      return valueSet;
    }

    @Override
    public boolean matches(Set<String> bag) {
      return bag.contains(value);
    }

    @Override
    public String toString() {
      return value;
    }

    @Override
    public String toAQLString() {
      return AQL.asAQLString(value);
    }

    @Override
    public Predicate<boolean[]> fMatches(String[] terms) {
      // Takes the first position where terms holds this value; e.g. value "b" in ["a","b","b"]
      // gives index 1, which is handed to FunctionUtils.component. A value absent from the list
      // fails when the predicate is built, not when it is applied.
      int index = -1;
      for (int i = 0; index < 0 && i < terms.length; i++) {
        if (value.equals(terms[i])) index = i;
      }
      if (index < 0) {
        throw new IllegalArgumentException("Value '" + value + "' not found in term list "
            + JsonHelper.jsonOneLine(terms));
      }
      return FunctionUtils.component(index);
    }
  }

  /** Boolean OR of sub clauses */
  public static class Or extends AbstractBagExpression {
    public Or() {
      super("OR", 0);
    }

    @Override
    public boolean matches(Set<String> bag) {
      // Stops at the first matching clause; with no clauses the loop never runs, so an empty Or
      // matches nothing.
      for (AbstractBagExpression expr : clauses) {
        if (expr.matches(bag)) return true;
      }
      return false;
    }

    @Override
    public Predicate<boolean[]> fMatches(String[] terms) {
      // Every child is compiled against the same term list, so all flag positions refer to the
      // same indices before FunctionUtils.or combines them.
      final List<Predicate<boolean[]>> fun = new ArrayList<Predicate<boolean[]>>();
      for (AbstractBagExpression expr : clauses) {
        fun.add(expr.fMatches(terms));
      }
      return FunctionUtils.or(fun);
    }
  }

  /** Boolean AND of sub clauses */
  public static class And extends AbstractBagExpression {
    public And() {
      super("AND", 1);
    }

    @Override
    public boolean matches(Set<String> bag) {
      // Stops at the first failing clause; an empty And matches every bag.
      for (AbstractBagExpression expr : clauses) {
        if (!expr.matches(bag)) return false;
      }
      return true;
    }

    @Override
    public Predicate<boolean[]> fMatches(String[] terms) {
      final List<Predicate<boolean[]>> fun = new ArrayList<Predicate<boolean[]>>();
      for (AbstractBagExpression expr : clauses) {
        fun.add(expr.fMatches(terms));
      }
      return FunctionUtils.and(fun);
    }
  }

  /** Boolean NOT of a single sub clause. Enforce that only the single clause may be added */
  public static class Not extends AbstractBagExpression {
    protected AbstractBagExpression clause;

    public Not(AbstractBagExpression expr) {
      super("NOT", 2);
      // The clause is stored both in clauses, so terms() and getClauses() see it, and in the field
      // that matches and toAQLString use.
      clauses.add(expr);
      this.clause = expr;
    }

    @Override
    public void add(AbstractBagExpression clause) {
      throw new UnsupportedOperationException("Cannot add clause to " + getClass().getSimpleName());
    }

    @Override
    public String toAQLString() {
      // NOT has precedence 2, so an Or or And child is wrapped, e.g. NOT (x AND y), while a Value
      // or nested Not is not.
      if (clause.precedence < precedence)
        return "NOT (" + clause.toAQLString() + ")";
      else
        return "NOT " + clause.toAQLString();
    }

    @Override
    public boolean matches(Set<String> bag) {
      return !clause.matches(bag);
    }

    public AbstractBagExpression getClause() {
      return clause;
    }

    @Override
    public Predicate<boolean[]> fMatches(String[] terms) {
      return FunctionUtils.not(clause.fMatches(terms));
    }
  }

  protected AbstractBagExpression(String type, int precedence) {
    this.type = type;
    this.precedence = precedence;
  }

  public void add(AbstractBagExpression subClause) {
    clauses.add(subClause);
  }

  public List<AbstractBagExpression> getClauses() {
    return clauses;
  }

  @Override
  public String toString() {
    return toAQLString();
  }

  /**
   * Shared by Or and And. E.g. an And holding Value v1 and an Or of v2 and v3 prints v1 AND (v2 OR
   * v3), because the Or's precedence 0 is below AND's 1.
   */
  @Override
  public String toAQLString() {
    // For 0 or 1 clauses -- ignore the operator
    if (clauses.isEmpty())
      return "()";
    else if (clauses.size() == 1)
      return clauses.get(0).toAQLString();
    // For multiple clauses
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < clauses.size(); ++i) {
      AbstractBagExpression expr = clauses.get(i);
      // Need to add parentheses to enforce precedence
      if (expr.precedence < precedence)
        builder.append("(").append(expr.toAQLString()).append(")");
      else
        builder.append(expr.toAQLString());
      // If there are further clauses, add boolean operator
      if (i < clauses.size() - 1)
        builder.append(" ").append(type).append(" ");
    }
    return builder.toString();
  }

  /** Returns the required search terms */
  public Set<String> terms() {
    // Union over the children, so duplicates collapse; a Not contributes its clause's terms even
    // though a match requires them to be absent.
    Set<String> termSet = new HashSet<String>();
    for (AbstractBagExpression expr : clauses) {
      termSet.addAll(expr.terms());
    }
    return termSet;
  }

  /**
   * Match element against expression
   * @param bag Input element to match
   * @return True if element matches condition
   */
  public abstract boolean matches(Set<String> bag);

  /**
   * Builds a predicate over flags marking which of the given terms are present.
   * @param terms the term list the flag positions refer to
   */
  public abstract Predicate<boolean[]> fMatches(String[] terms);
}
