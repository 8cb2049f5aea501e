/*
 * Orders arrays element by element with compareNullSafe, so a null sorts after any value; when one
 * array is a prefix of the other, the shorter sorts first.
 */
package com.brivavel.util;

import java.util.Arrays;

/**
 * An array of Comparables, compared element by element (null last), then by length.
 */
@SuppressWarnings("rawtypes")
public class ComparableArray implements Comparable<ComparableArray> {

	/**
	 * Kept as given, not copied, so later changes to the array change ordering, equality and hash.
	 */
	public final Comparable[] comp;

	public ComparableArray(Comparable[] values) {
		this.comp = values;
	}

	@Override
	public int compareTo(ComparableArray o) {
		for (int i = 0; i < Math.min(comp.length, o.comp.length); i++) {
			int c = ComparatorUtils.compareNullSafe(comp[i], o.comp[i]);
			if (c != 0)
				return c;
		}
		// For example, [a] against [a, b] gives 1 - 2 = -1.
		return comp.length - o.comp.length;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ComparableArray && Arrays.equals(comp, ((ComparableArray) o).comp);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(comp);
	}

	@Override
	public String toString() {
		return Arrays.toString(comp);
	}

}
