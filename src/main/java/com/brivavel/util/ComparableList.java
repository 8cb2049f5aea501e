package com.brivavel.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of Comparables, compared element by element, then by length. It is not itself a
 * Collection.
 */
public class ComparableList<X extends Comparable<? super X>> implements Comparable<ComparableList<X>> {

	public final List<X> items;

	public ComparableList(Collection<? extends X> items) {
		this.items = new ArrayList<X>(items);
	}

	@Override
	public int compareTo(ComparableList<X> o) {
		for (int i = 0; i < Math.min(items.size(), o.items.size()); i++) {
			int c = items.get(i).compareTo(o.items.get(i));
			if (c != 0)
				return c;
		}
		return items.size() - o.items.size();
	}

	@Override
	public String toString() {
		return items.toString();
	}

}
