package com.brivavel.util.join;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator which joins multiple SORTED lists together. This is an outer
 * join, using the element at a specific index as the key.
 *
 * The behaviour is undefined (and needlessly inefficient) if the lists are not
 * sorted lowest allowed value to highest.
 *
 */
public class IndexedJoinIterator<E> extends OuterJoinIterator<E> {

    /**
     * Create an iterator which left joins over iterators, using the index 0
     * (first element) as key.
     *
     * @return the iterator
     */
    public static <E> Iterator<List<E>> wrapLeft(List<Iterator<E>> iterators, Comparator<E> comparator) {
        return new IndexedJoinIterator<E>(iterators, comparator, 0);
    }

    /**
     * Create an iterator which right joins over iterators, using the last index
     * as key.
     *
     * @return the iterator
     */
    public static <E> Iterator<List<E>> wrapRight(List<Iterator<E>> iterators, Comparator<E> comparator) {
        // Needs at least one iterator, because an empty list makes the index -1.
        return new IndexedJoinIterator<E>(iterators, comparator, iterators.size() - 1);
    }


    protected final int index;

    public IndexedJoinIterator(List<Iterator<E>> iterators, Comparator<E> comparator, int index) {
        super(iterators, comparator);
        this.index = index;
        // length is set by the super constructor, which has also already read the first element of
        // every iterator.
        assert (index >= 0);
        assert (index < length);
    }

    @Override
    protected E pickKeyElement() {
        // The key is the current head of one chosen iterator, not the minimum. Lower entries in
        // the other iterators are skipped, and the join ends once this iterator is exhausted.
        return elements.get(index);
    }


    @Override
    public String toString() {
        return "IndexedJoinIterator(" + iterators.toString() + ", index=" + index + ")";
    }
}
