package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQLPrintable;

/**
 * The four arithmetic operators of AQL select expressions.
 */
public final class ArithmeticOperator {

  public enum Operator implements AQLPrintable {
    PLUS("+"), MINUS("-"), TIMES("*"), DIVIDE("/");

    private final String symbol;

    private Operator(String symbol) {
      this.symbol = symbol;
    }

    @Override
    public String toString() {
      return symbol;
    }

    @Override
    public String toAQLString() {
      return symbol;
    }
  }

  private ArithmeticOperator() {
  }

  /**
   * Maps an operator symbol (+, -, * or /) to its Operator.
   */
  public static Operator parse(String symbol) {
    for (Operator op : Operator.values())
      if (op.symbol.equals(symbol))
        return op;
    throw new ParseException("Unknown arithmetic operator '" + symbol + "'");
  }
}
