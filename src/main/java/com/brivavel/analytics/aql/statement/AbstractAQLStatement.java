/*
 * Base for parsed AQL statements. Two static entry points turn AQL text into statement objects,
 * and every statement renders back to AQL text. Both parse methods run the same pipeline: the
 * ANTLR lexer, a token stream, and the parser that builds a syntax tree, then the AqlJava tree
 * walker that builds the statement objects. They differ only in the grammar rule used on each
 * side. Subclasses supply accept for a StatementVisitor and toAQLString, which toString reuses.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public abstract class AbstractAQLStatement implements Executable, AQLPrintable {
  /**
   * Parse the AQL statements contained in the aql input string
   *
   * @param aql Input {@link String} to parse
   */
  public static List<AbstractAQLStatement> parseMulti(String aql) throws ParseException {
    // The lexer reads the whole input string, and the token stream feeds its tokens to the parser.
    CharStream cs = new ANTLRStringStream(aql);
    AqlLexer lex = new AqlLexer(cs);

    CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(lex);
    AqlParser parser = new AqlParser(tokens);
    try {
      // rootMulti is the grammar rule for a sequence of statements; the walker runs the matching
      // rule over the resulting tree and returns the statements as a list.
      AqlParser.rootMulti_return r = parser.rootMulti();
      CommonTree t = r.getTree();
      AqlJava walker = new AqlJava(new CommonTreeNodeStream(t));

      return walker.rootMulti();
    } catch (RecognitionException e) {
      // The parser's own error text, with token names resolved, goes into the message, and the
      // RecognitionException is chained as the cause.
      throw new ParseException("Cannot recognize AQL syntax -- " + parser.getErrorMessage(e, parser.getTokenNames()), e);
    }
  }

  /**
   * Same pipeline as parseMulti but with the single-statement root rule; ParseException needs no
   * throws clause here for this to compile.
   */
  public static AbstractAQLStatement parse(String aql) {
    CharStream cs = new ANTLRStringStream(aql);
    AqlLexer lex = new AqlLexer(cs);

    CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(lex);
    AqlParser parser = new AqlParser(tokens);
    try {
      AqlParser.root_return r = parser.root();
      CommonTree t = r.getTree();
      AqlJava walker = new AqlJava(new CommonTreeNodeStream(t));

      return walker.root();
    } catch (RecognitionException e) {
      throw new ParseException("Cannot recognize AQL syntax -- " + parser.getErrorMessage(e, parser.getTokenNames()), e);
    }
  }

  @Override
  public String toString() {
    return toAQLString();
  }
}
