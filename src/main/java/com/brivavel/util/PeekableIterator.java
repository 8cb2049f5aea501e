package com.brivavel.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator wrapper with added support for peeking at the next value.
 */
public class PeekableIterator<E> implements Iterator<E> {
  private final Iterator<E> delegate;
  /**
   * Holds an element taken from the delegate by peek but not yet returned by next.
   */
  private E next;

  public PeekableIterator(Iterator<E> delegate) {
    this.delegate = delegate;
  }

  public boolean hasNext() {
    return next != null || delegate.hasNext();
  }


  public E next() {
    if (!hasNext())
      throw new NoSuchElementException();
    // A buffered element is handed out before the delegate is advanced again.
    if (next != null) {
      E tmp = next;
      next = null;
      return tmp;
    } else
      return delegate.next();
  }

  /** Return (but don't consume) the next element in the iterator */
  public E peek() {
    // Peeking at an exhausted iterator throws, like next.
    if (next == null) {
      if (!delegate.hasNext())
        throw new NoSuchElementException();
      next = delegate.next();
    }
    return next;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

}
