/*
 * Signals an operand that arithmetic cannot use. The message names the operand's simple class name
 * and text, or says null.
 */
package com.brivavel.analytics.aql.statement;

public class ArithmeticArgumentException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public ArithmeticArgumentException(Object arg) {
    super("Cannot perform arithmetic operation on " + ((arg == null) ? "null" : (arg.getClass().getSimpleName() + " '" + arg + "'")));
  }

}
