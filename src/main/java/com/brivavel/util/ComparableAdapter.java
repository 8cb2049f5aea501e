package com.brivavel.util;

/**
 * Makes any object Comparable, by its string form.
 */
public class ComparableAdapter<X> implements Comparable<Object> {

	public final X value;

	public ComparableAdapter(X value) {
		this.value = value;
	}

	/**
	 * @return null for null, o if it is Comparable, else o wrapped.
	 */
	public static Comparable<?> ensureComparable(Object o) {
		if (o == null)
			return null;
		if (o instanceof Comparable)
			return (Comparable<?>) o;
		return new ComparableAdapter<Object>(o);
	}

	/**
	 * Compares the string forms; null sorts first.
	 */
	@Override
	public int compareTo(Object o) {
		return o == null ? 1 : toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ComparableAdapter && Utils.equalOrBothNull(value, ((ComparableAdapter<?>) o).value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
