package com.brivavel.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Comparators and comparison helpers.
 */
public class ComparatorUtils {

	/**
	 * A comparator whose toString() is its name.
	 */
	public static abstract class NamedComparator<X> implements Comparator<X> {
		private final String name;

		public NamedComparator(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Descending order of integers, e.g. newest version first. */
	public static final Comparator<Integer> reversedInt = Collections.reverseOrder();

	/**
	 * Compares two Comparables that can be null; null sorts last.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compareNullSafe(Comparable a, Comparable b) {
		if (a == null)
			return b == null ? 0 : 1;
		if (b == null)
			return -1;
		return a.compareTo(b);
	}

	/**
	 * @return a comparator of entries on their keys only.
	 */
	public static <K, V> Comparator<Map.Entry<K, V>> cmpEntry(final Comparator<? super K> c) {
		return new NamedComparator<Map.Entry<K, V>>("cmpEntry(" + c + ")") {
			@Override
			public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
				return c.compare(e1.getKey(), e2.getKey());
			}
		};
	}

	/**
	 * @return the lexicographic comparator: the first comparator that tells the two apart decides.
	 */
	@SafeVarargs
	public static <X> Comparator<X> cmpLex(final Comparator<? super X>... cs) {
		return new Comparator<X>() {
			@Override
			public int compare(X x1, X x2) {
				for (Comparator<? super X> c : cs) {
					int cmp = c.compare(x1, x2);
					if (cmp != 0)
						return cmp;
				}
				return 0;
			}
		};
	}

	public static int longCompare(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

}
