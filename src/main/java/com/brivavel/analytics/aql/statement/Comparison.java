package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;

/**
 * The comparison operators of HAVING conditions, with their AQL symbols.
 */
public enum Comparison {
  LT("<"), LE("<="), EQ("="), NE("!="), GE(">="), GT(">");

  public final String symbol;

  private Comparison(String symbol) {
    this.symbol = symbol;
  }

  /**
   * Maps an operator symbol to its Comparison; "<>" is read as NE.
   */
  public static Comparison ofSymbol(String symbol) {
    for (Comparison c : values())
      if (c.symbol.equals(symbol))
        return c;
    if ("<>".equals(symbol))
      return NE;
    throw new ParseException("Unknown comparison operator '" + symbol + "'");
  }
}
