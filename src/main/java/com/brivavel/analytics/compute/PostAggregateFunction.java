/*
 * Numeric functions applied after aggregation to the value of one inner expression. The public
 * evaluate computes the inner value, returns null for null, and sends Double and Long values to
 * the subclass's typed evaluate; any other type raises a ServerException. Log, power, root and
 * trigonometric functions widen both types to double and report Double, while Abs and the rounding
 * functions report the inner type. An optional parameter set through setParam tunes the function
 * and is printed back by toAQLString.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.statement.ArithmeticExpression;
import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.bird.aql.ResultIndex;
import com.brivavel.analytics.server.ServerException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class PostAggregateFunction implements ArithmeticExpression {
  protected String type;
  protected ArithmeticExpression expr;

  /**
   * Base for functions defined only on doubles: both boxed types become a double for the one
   * abstract evaluate, and the Double result type is inherited.
   */
  private static abstract class ItsAllDoubleDutchToMe extends
      PostAggregateFunction {
    protected ItsAllDoubleDutchToMe(String type, ArithmeticExpression expr) {
      super(type, expr);
    }

    protected abstract Comparable<?> evaluate(double num);

    protected final Comparable<?> evaluate(Double num) {
      return evaluate(num.doubleValue());
    }

    protected final Comparable<?> evaluate(Long num) {
      return evaluate(num.doubleValue());
    }
  }

  /**
   * Base for CEIL, ROUND and FLOOR with optional decimal places; positive places act on digits
   * after the point, negative places on digits before it.
   */
  private static abstract class RoundingFunction extends PostAggregateFunction {
    private int places = 0;
    protected long multiplierLong = 1;

    public RoundingFunction(String type, ArithmeticExpression expr) {
      super(type, expr);
    }

    /**
     * multiplierLong becomes 10 to the power |places|, so 2 and -2 both give 100 and 0 keeps 1;
     * intParam is also set, so toAQLString prints the places.
     */
    public void setParam(int places) {
      super.setParam(places);
      this.places = places;
      if (places != 0) {
        long longNum = 1;
        for (int i = 0; i < Math.abs(places); i++) {
          longNum *= 10;
        }
        multiplierLong = longNum;
      }
    }

    @Override
    protected Comparable<?> evaluate(Long num) {
      // A long has no fractional digits, so zero or positive places leave it unchanged.
      if (places >= 0) {
        return num;
      } else {
        // Division truncates toward zero, so the remainder keeps num's sign: with places -2, 1234
        // splits into 1200 and 34, and -1234 into -1200 and -34; subclasses decide whether to move
        // whole one step.
        long whole = multiplierLong * (num / multiplierLong);
        long part = num - whole;
        return evaluate4Real(whole, part);
      }
    }

    protected abstract long evaluate4Real(long whole, long part);

    @Override
    protected Comparable<?> evaluate(Double num) {
      if (places > 0) {
        // Scaling brings the wanted digit to the units: with places 2, 3.14159 becomes 314.159,
        // CEIL gives 315, and dividing back yields 3.15.
        return evaluate4Real(num * multiplierLong) / multiplierLong;
      } else if (places < 0) {
        return evaluate4Real(num / multiplierLong) * multiplierLong;
      } else {
        return evaluate4Real(num);
      }
    }

    protected abstract double evaluate4Real(double num);

    public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
      return underlyingValueType(classIndex);
    }
  }

  public static class Abs extends PostAggregateFunction {
    public Abs(ArithmeticExpression expr) {
      super("ABS", expr);
    }

    protected Comparable<?> evaluate(Double number) {
      return Math.abs(number.doubleValue());
    }

    protected Comparable<?> evaluate(Long number) {
      return Math.abs(number.longValue());
    }

    public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
      return underlyingValueType(classIndex);
    }
  }

  public static class Ceil extends RoundingFunction {
    public Ceil(ArithmeticExpression expr) {
      super("CEIL", expr);
    }

    @Override
    protected long evaluate4Real(long whole, long part) {
      // Only a positive remainder moves up: 1234 at places -2 gives 1300, while -1234, remainder
      // -34, stays at -1200.
      if (part > 0) {
        return whole + multiplierLong;
      } else {
        return whole;
      }
    }

    @Override
    protected double evaluate4Real(double num) {
      return Math.ceil(num);
    }

  }

  public static class Round extends RoundingFunction {
    public Round(ArithmeticExpression expr) {
      super("ROUND", expr);
    }

    @Override
    protected long evaluate4Real(long whole, long part) {
      // Halves go toward positive infinity as on the Double path: 1250 at places -2 gives 1300,
      // and -1250 gives -1200.
      if (part >= multiplierLong / 2) {
        return whole + multiplierLong;
      } else if (part < -(multiplierLong / 2)) {
        return whole - multiplierLong;
      } else {
        return whole;
      }
    }

    @Override
    protected double evaluate4Real(double num) {
      // Math.round takes halves toward positive infinity, e.g. -2.5 gives -2, and its long result
      // is widened back to double.
      return Math.round(num);
    }

  }

  public static class Floor extends RoundingFunction {
    public Floor(ArithmeticExpression expr) {
      super("FLOOR", expr);
    }

    @Override
    protected long evaluate4Real(long whole, long part) {
      // Only a negative remainder moves down: -1234 at places -2 gives -1300, while 1234 stays at
      // 1200.
      if (part < 0) {
        return whole - multiplierLong;
      } else {
        return whole;
      }
    }

    @Override
    protected double evaluate4Real(double num) {
      return Math.floor(num);
    }
  }

  public static class Log extends ItsAllDoubleDutchToMe {
    /**
     * Natural log of the base; the initial value makes LOG base 10 until setParam is called.
     */
    private double baseLog = Math.log(10);

    public Log(ArithmeticExpression expr) {
      super("LOG", expr);
    }

    public void setParam(int base) {
      // The base is stored as a double, so toAQLString prints an int base 2 as 2.0 through
      // doubleParam.
      setParam((double) base);
    }

    public void setParam(double base) {
      super.setParam(base);
      // Base 1 is rejected because its natural log, 0, is the divisor in evaluate.
      if (base == 1) {
        throw new IllegalArgumentException("Cannot take logarithm to base "
            + base);
      }
      this.baseLog = Math.log(base);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      // Change of base, ln(x) / ln(base): 100 with the default base gives about 2.
      return Math.log(num) / baseLog;
    }

  }

  public static class Power extends ItsAllDoubleDutchToMe {
    public Power(ArithmeticExpression expr) {
      super("POWER", expr);
    }

    public void setParam(int exponent) {
      // The exponent lands in doubleParam, which evaluate unboxes, so setParam must be called
      // before evaluation.
      setParam((double) exponent);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      return Math.pow(num, doubleParam);
    }
  }

  public static class Cos extends ItsAllDoubleDutchToMe {
    public Cos(ArithmeticExpression expr) {
      super("COS", expr);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      return Math.cos(num);
    }
  }

  public static class Sin extends ItsAllDoubleDutchToMe {
    public Sin(ArithmeticExpression expr) {
      super("SIN", expr);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      return Math.sin(num);
    }
  }

  public static class Tan extends ItsAllDoubleDutchToMe {
    public Tan(ArithmeticExpression expr) {
      super("TAN", expr);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      return Math.tan(num);
    }
  }

  public static class Sqrt extends ItsAllDoubleDutchToMe {
    public Sqrt(ArithmeticExpression expr) {
      super("SQRT", expr);
    }

    @Override
    protected Comparable<?> evaluate(double num) {
      return Math.sqrt(num);
    }
  }

  protected Integer intParam = null;
  protected Double doubleParam = null;
  protected Class<?> underlyingType = null;

  protected PostAggregateFunction(String type, ArithmeticExpression expr) {
    this.type = type;
    this.expr = expr;
  }

  public void setParam(int param) {
    this.intParam = param;
  }

  public void setParam(double param) {
    this.doubleParam = param;
  }

  protected abstract Comparable<?> evaluate(Double num);

  protected abstract Comparable<?> evaluate(Long num);

  public Collection<BaseSelect> base() {
    return expr.base();
  }

  public Class<?> rawValueType(Map<String, Class<?>> classIndex) {
    return Double.class;
  }

  /**
   * The inner type is looked up once and cached; later calls return it whatever classIndex they
   * pass.
   */
  protected Class<?> underlyingValueType(Map<String, Class<?>> classIndex) {
    if (underlyingType == null)
      underlyingType = expr.rawValueType(classIndex);
    return underlyingType;
  }

  public Comparable<?> evaluate(Map<String, ResultIndex> nameMap,
      List<Comparable<?>[]> subqueryResults) {
    Comparable<?> innerValue = expr.evaluate(nameMap, subqueryResults);
    if (innerValue == null) {
      return null;
    } else if (innerValue instanceof Double) {
      return evaluate((Double) innerValue);
    } else if (innerValue instanceof Long) {
      return evaluate((Long) innerValue);
    } else {
      throw new ServerException("Cannot take the square root of a non-number "
          + "\"" + innerValue + "\"" + " of class "
          + innerValue.getClass().getSimpleName());
    }
  }

  @Override
  public String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append(type).append("(").append(expr.toAQLString());
    // ROUND after setParam(2) prints as ROUND(x, 2); if both parameters are set the int comes
    // before the double.
    if (intParam != null)
      builder.append(", ").append(intParam);
    if (doubleParam != null)
      builder.append(", ").append(doubleParam);
    builder.append(")");
    return builder.toString();
  }

}
