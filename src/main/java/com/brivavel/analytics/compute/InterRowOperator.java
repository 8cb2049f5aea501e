package com.brivavel.analytics.compute;

import com.brivavel.analytics.ResultsRow;

/**
 * Interface for post-processing the results of an inner query, for operations
 * which compute results on a working set of more than one row at a time.
 */
public interface InterRowOperator {

  /** @return the name of this operator for printing in results and logging */
  public String name();

  /**
   * @return whether the first row of each batch is returned unchanged
   */
  public boolean returnFirstRow();

  /**
   * InterRowIterator passes the later row's value as prev and the earlier row's value as current.
   */
  public Long operate(Long prev, Long current);

  public Double operate(Double prev, Double current);

  public String operate(String prev, String current);

  /**
   * Chooses the row that {@link InterRowIterator} keeps as its working
   * "previous" row after a row has been computed.
   * 
   * @param computedRow
   *          the row just computed
   * @param nextRow
   *          the row read from the underlying results
   * @return the row to use as the previous row
   */
  public ResultsRow nextPrevRow(ResultsRow computedRow, ResultsRow nextRow);

  /**
   * The first row of a batch passes unchanged. Each later row adds to the running total, so 2, 3,
   * 5 gives 2, 5, 10.
   */
  public static InterRowOperator cumulative = new InterRowOperator() {

    public String name() {
      return "Cumulative";
    }

    public boolean returnFirstRow() {
      return true;
    }

    // Long sums wrap on overflow without any error.
    public Long operate(Long prev, Long current) {
      return prev + current;
    }

    public Double operate(Double prev, Double current) {
      return prev + current;
    }

    // The later value comes first, so "a" then "b" accumulates to "ba".
    public String operate(String prev, String current) {
      return prev + current;
    }

    public ResultsRow nextPrevRow(ResultsRow computedRow, ResultsRow nextRow) {
      return computedRow;
    }

  };

  /**
   * The first row of a batch is dropped. Each later row yields its change from the row before, so
   * 10, 15, 12 gives 5, -3.
   */
  public static InterRowOperator difference = new InterRowOperator() {

    public String name() {
      return "Difference";
    }

    public boolean returnFirstRow() {
      return false;
    }

    public Long operate(Long prev, Long current) {
      return prev - current;
    }

    public Double operate(Double prev, Double current) {
      return prev - current;
    }

    // Returns what prev holds beyond current, e.g. prev "abcd" and current "ab" give "cd". Any
    // other pair throws.
    public String operate(String prev, String current) {
      if (prev.startsWith(current))
        return prev.substring(current.length());
      else
        throw new UnsupportedOperationException("Cannot subtract strings");
    }

    public ResultsRow nextPrevRow(ResultsRow computedRow, ResultsRow nextRow) {
      return nextRow;
    }
  };

}
