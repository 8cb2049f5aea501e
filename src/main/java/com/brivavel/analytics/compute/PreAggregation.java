package com.brivavel.analytics.compute;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.Key;
import com.google.common.base.Function;

/**
 * Factories for per-key functions evaluated on each row's key before aggregation.
 */
public class PreAggregation {
  /**
   * Standard function from a key to a long. In this case always returns 1, for
   * counting query results
   */
  public static final CounterEvaluation<Long> ONE = new CounterEvaluation<Long>() {
    public Long apply(Key key) {
      return 1L;
    }

    public String toAQLString() {
      return "1";
    }
  };

  /**
   * Returns the key value at dimIndex. dimName is used only for the AQL text.
   */
  public static CounterEvaluation<?> counterFromCol(final String dimName,
      final int dimIndex) {
    return new CounterEvaluation<Object>() {
      public Object apply(Key key) {
        return key.value(dimIndex);
      }

      @Override
      public String toAQLString() {
        return dimName;
      }
    };
  }

  /**
   * Creates a function that raises the output of createCounter to the power
   * power
   */
  public static CounterEvaluation<Long> powerLong(
      final Function<Key, Long> createCounter, final int power) {
    return new CounterEvaluation<Long>() {
      public Long apply(Key key) {
        Long counter = createCounter.apply(key);
        if (counter == null)
          return null;
        else
          return (long) Math.pow(counter, power);
      }

      public String toAQLString() {
        // createCounter is printed with toString, not toAQLString, because it is typed as a
        // Function.
        return "POW(" + createCounter + ", " + power + ")";
      }
    };
  }

  /** Creates a function that raises the output of createCounter to power power */
  public static CounterEvaluation<Double> powerDouble(
      final Function<Key, Double> createCounter, final int power) {
    return new CounterEvaluation<Double>() {
      public Double apply(Key key) {
        Double counter = createCounter.apply(key);
        if (counter == null)
          return null;
        else
          return Math.pow(counter, power);
      }

      public String toAQLString() {
        return "POW(" + createCounter + ", " + power + ")";
      }
    };
  }

  /** Creates a function that returns the product of the results of two other functions */
  public static CounterEvaluation<Long> productLongLong(
      final CounterEvaluation<Long> createCounter1,
      final CounterEvaluation<Long> createCounter2) {
    return new CounterEvaluation<Long>() {
      public Long apply(Key key) {
        Long counter1 = createCounter1.apply(key);
        if (counter1 == null)
          return null;
        // The second function is not called when the first yields null.
        Long counter2 = createCounter2.apply(key);
        if (counter2 == null)
          return null;
        // Long multiplication wraps on overflow without any error.
        return counter1 * counter2;
      }

      public String toAQLString() {
        return createCounter1.toAQLString() + "*"
            + createCounter2.toAQLString();
      }
    };
  }

  /**
   * Interface for a {@link PreAggregation} function to produce a typed value.
   * 
   * @param <X>
   *          the type of the produced value.
   */
  public interface CounterEvaluation<X> extends Function<Key, X>, AQLPrintable {
  }
}
