package com.brivavel.util.join;

import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator which joins multiple SORTED lists together. This is an inner
 * join.
 *
 * The behaviour is undefined (and needlessly inefficient) if the lists are not
 * sorted lowest allowed value to highest.
 *
 */
public class InnerJoinIterator<E> extends AbstractIterator<List<E>> {

    public static <E> Iterator<List<E>> wrap(List<Iterator<E>> iterators, Comparator<E> comparator) {
        return new InnerJoinIterator<E>(iterators, comparator);
    }

    protected List<Iterator<E>> iterators;
    protected Comparator<E> comparator;
    protected int length;
    //  the head element of each iterator
    protected List<E> elements;

    public InnerJoinIterator(List<Iterator<E>> iterators, Comparator<E> comparator) {
        this.iterators = iterators;
        this.comparator = comparator;
        this.length = iterators.size();
        // nCopies is immutable, so it is copied into an ArrayList to allow set(i) on each slot.
        this.elements = new ArrayList<E>(Collections.<E>nCopies(length, null));
        if (length == 0)
            endOfData();
    }

    @Override
    protected List<E> computeNext() {
        // Every call first moves each iterator forward by one, consuming the previous match. Any
        // element is therefore used in at most one result.
        if (!advanceAll())
            return endOfData();
        E minElement = Collections.min(elements, comparator);
        E maxElement = Collections.max(elements, comparator);
        // advance iterators until each element equals max element
        // if an element is greater than max element update max element
        while (comparator.compare(minElement, maxElement) != 0) {
            for (int i = 0; i < length; i++) {
                E element = elements.get(i);
                while (comparator.compare(element, maxElement) < 0) {
                    element = advance(i);
                    // Once any iterator is exhausted, no further key can be common to all of them.
                    if (element == null)
                        return endOfData();
                }
                // element is never below maxElement here, so max never decreases.
                maxElement = element;
            }
            minElement = Collections.min(elements, comparator);
        }
        // elements are equal, return them
        return new ArrayList<E>(elements);
    }

    /**
     * Advances all iterators having their elements set to
     * the head of each list.
     *
     * @return false if any iterator is exhausted
     */
    protected boolean advanceAll() {
        for (int i = 0; i < length; i++) {
            if (advance(i) == null)
                return false;
        }
        return true;
    }

    /**
     * Advances an iterator and returns the new head element.
     *
     * @return the new head element, or null if the iterator is exhausted
     */
    protected E advance(int num) {
        // On exhaustion the slot keeps its old head.
        if (!(iterators.get(num).hasNext()))
            return null;
        E element = iterators.get(num).next();
        elements.set(num, element);
        return element;
    }

    @Override
    public String toString() {
        return "JoinIterator(" + iterators.toString() + ")";
    }
}
