package com.brivavel.util;

import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Ungroup a list of lists by merging them sequentially. This is essentially an iterator
 * for the concat operation. 
 *
 */
public class UngroupIterator<E> extends UnmodifiableIterator<E> {

    protected Iterator<List<E>> iterator;
    protected Iterator<E> group;

    public UngroupIterator(Iterator<List<E>> iterator) {
	this.iterator = iterator;
	// Starts empty so that the first next() pulls the first list.
	this.group = Iterators.emptyIterator();
    }
    
    @Override
    public boolean hasNext() {
	return group.hasNext() || iterator.hasNext();
    }

    @Override
    public E next() {
	if (!group.hasNext())
	    group = iterator.next().iterator();
	return group.next();
    }

}
