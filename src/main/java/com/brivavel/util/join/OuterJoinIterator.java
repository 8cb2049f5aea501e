package com.brivavel.util.join;

import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator which joins multiple SORTED lists together. This is an outer
 * join. To use the lowest element as the key, use OuterJoinIterator.wrap
 *
 * The behaviour is undefined (and needlessly inefficient) if the lists are not
 * sorted lowest allowed value to highest.
 *
 */
public class OuterJoinIterator<E> extends AbstractIterator<List<E>> {

    public static <E> Iterator<List<E>> wrap(List<Iterator<E>> iterators, Comparator<E> comparator) {
        return new OuterJoinIterator<E>(iterators, comparator);
    }

    protected final List<Iterator<E>> iterators;
    protected final Comparator<E> comparator;
    protected final int length;
    //  the head element of each iterator
    protected final List<E> elements;

    public OuterJoinIterator(List<Iterator<E>> iterators, Comparator<E> comparator) {
        this.iterators = iterators;
        this.comparator = comparator;
        this.length = iterators.size();
        // A null slot marks an exhausted iterator, so lists must not contain null elements.
        this.elements = new ArrayList<E>(Collections.<E>nCopies(length, null));
        if (length == 0)
            endOfData();
        // Reads the first element of each iterator so the first computeNext() has heads to
        // compare.
        for (int i = 0; i < length; i++) {
            advance(i);
        }
    }

    @Override
    protected List<E> computeNext() {
        E ith = pickKeyElement();
        if (ith == null) {
            this.endOfData();
            return null;
        }
        return getAllEqualTo(ith);
    }
    
    protected E pickKeyElement() {
        // elements holds null for exhausted iterators, so the comparator is called with nulls. The
        // result is null, ending the join, whenever the comparator ranks null lowest.
        return Collections.min(elements, comparator);        
    }

    /**
     * @return List of length N, where the ith entry is either null, or the
     * matching element.
     */
    protected List<E> getAllEqualTo(E minElement) {
        List<E> joined = new ArrayList<E>(length);
        for (int i = 0; i < length; i++) {
            E ith = elements.get(i);
            int cmp = 0;
            // Heads below the key are skipped and never returned. With the minimum as key there
            // are none, but an indexed key can skip some.
            while (ith != null && (cmp = comparator.compare(ith, minElement)) < 0) {
                advance(i);
                ith = elements.get(i);
            }
            // Each result is aligned by position with the iterators, with null where an iterator
            // is exhausted or its head is past the key. For example, [1,2] and [1,3] give [1,1],
            // then [2,null], then [null,3].
            if (ith == null)
                joined.add(null);
            else if (cmp == 0) {
                joined.add(ith);
                // The matched head is consumed, so duplicates within one list come out in separate
                // results.
                advance(i);
            } else if (cmp > 0) {
                joined.add(null);
            }
        }
        return joined;
    }


    /**
     * Advances the ith iterator. Sets the returned next value, or null if
     * the iterator is exhausted.
     */
    private void advance(int num) {
        E element = null;
        if (iterators.get(num).hasNext())
            element = iterators.get(num).next();
        elements.set(num, element);
    }

    @Override
    public String toString() {
        return "OuterJoinIterator(" + iterators.toString() + ")";
    }
}
