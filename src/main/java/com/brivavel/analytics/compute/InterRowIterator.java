package com.brivavel.analytics.compute;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.server.ServerException;

import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over the rows of an underlying result set and applies an
 * {@link InterRowOperator} to consecutive rows.
 * 
 * Rows form a batch when all but the last key column match; the operator is
 * only applied between rows of the same batch. Each computed row takes the key
 * of the later row.
 */
public class InterRowIterator implements Iterator<ResultsRow> {

  /**
   * Debug output in advance() is built by string concatenation even when debug logging is off.
   */
  private static Logger logger = LoggerFactory
      .getLogger(InterRowIterator.class);

  protected String shortName;
  protected boolean returnFirstRow;
  protected final InterRowOperator operator;

  private final Iterator<ResultsRow> results;
  /** current row we have fetched, but may be combined with future <code>next</code> */
  protected ResultsRow prevRow;
  /** row that will be returned by the next call to {@link #next()} */
  protected ResultsRow computedRow;
  private final int numResults;
  private final Comparator<Key> batchKey;

  /**
   * Precondition: results holds at least one row, because the first row is read here without
   * checking hasNext. That row fixes the column count and key width used for every later row.
   */
  public InterRowIterator(InterRowOperator operator,
      Iterator<ResultsRow> results) {

    shortName = operator.name();
    returnFirstRow = operator.returnFirstRow();
    this.operator = operator;

    this.results = results;

    // Read the first row
    prevRow = results.next();

    // Set local variables
    numResults = prevRow.getValue().length;
    // The ignored column is chosen from the first row's key width, so every later key is expected
    // to have the same width.
    batchKey = Key.cmpExcept(prevRow.getKey().size() - 1);
    computedRow = prevRow;

    // Without a first row to return, look ahead straight away for the first pair of rows that
    // share a batch.
    if (!returnFirstRow)
      advance();
  }

  /**
   * Fills computedRow with the row that the next call to next() should return, or null once the
   * input is used up.
   */
  private void advance() {
    if (!results.hasNext()) {
      // No more rows in the base iterator
      computedRow = null;
      return;
    }

    ResultsRow nextRow = results.next();
    boolean startAgain = true;

    // The first row of each batch is returned unchanged
    if (returnFirstRow) {

      // True means don't compute an operation on this row, and start again
      // from the new key
      startAgain = batchKey.compare(prevRow.getKey(), nextRow.getKey()) != 0;
      if (startAgain) {
        prevRow = nextRow;
        computedRow = nextRow;
        return;
      }

    } else {

      // Skip forward until two consecutive rows share a batch key
      while ((startAgain = batchKey.compare(prevRow.getKey(), nextRow.getKey()) != 0)
          && results.hasNext()) {
        prevRow = nextRow;
        nextRow = results.next();
      }
    }

    // Still true here only when the input ran out before any two consecutive rows shared a batch.
    if (startAgain) {
      computedRow = null;
    } else {
      logger.debug("Got prev key of " + prevRow.getKey() + ", next key of "
          + nextRow.getKey());

      // Construct a new response row corresponding to the current row
      computedRow = new ResultsRow(nextRow.getKey(),
          new Comparable<?>[numResults]);

      // Do the correct operation on each column in turn using the values
      // from each row
      Comparable<?>[] prevResults = prevRow.getValue();
      Comparable<?>[] nextResults = nextRow.getValue();
      Comparable<?>[] diffResults = computedRow.getValue();
      for (int i = 0; i < numResults; i++)
        diffResults[i] = safeOperate(prevResults[i], nextResults[i]);

      // Ask the operator which row should be stored as the previous row
      prevRow = operator.nextPrevRow(computedRow, nextRow);
    }
  }

  /**
   * Attempts to perform the chosen operation suitable to the data in the two
   * input rows.
   */
  protected Comparable<?> safeOperate(Comparable<?> prev, Comparable<?> next) {

    // TODO: how to handle null results in time series

    if (prev == null) {
      // No previous value: keep the next value as it is
      return next;
    } else if (next == null) {
      // No next value: the result is missing too
      return null;
    }

    // Classes must match exactly: a Long next to a Double in the same column throws.
    if (!next.getClass().equals(prev.getClass())) // FIXME Why not use
      // isAssignableFrom?
      throw new ServerException("Incompatible types to do " + shortName
          + " previous class is " + prev.getClass() + ", next class is "
          + next.getClass());

    // The later value is passed first. With difference, 10 followed by 15 gives 15 - 10 = 5.
    if (next instanceof Long) {
      return operator.operate((Long) next, (Long) prev);
    } else if (next instanceof Double) {
      return operator.operate((Double) next, (Double) prev);
    } else if (next instanceof String) {
      return operator.operate((String) next, (String) prev);
    } else {
      throw new ServerException("Cannot perform " + shortName
          + " on items of type " + next.getClass());
    }
  }

  /**
   * A null computedRow is the only signal that the iteration has ended.
   */
  public boolean hasNext() {
    return computedRow != null;
  }

  /**
   * Hands back the row computed earlier, then computes the following one ahead of time.
   */
  public synchronized ResultsRow next() {
    ResultsRow row = computedRow;
    advance();
    return row;
  }

  public void remove() {
    results.remove();
  }

  public String toString() {
    return shortName + "(" + results.toString() + ")";
  }

}
