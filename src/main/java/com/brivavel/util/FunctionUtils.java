package com.brivavel.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.List;
import java.util.Map;

/**
 * Named functions and predicates, and combinators on them.
 */
public class FunctionUtils {

	/**
	 * A function whose toString() is its name.
	 */
	public static abstract class NamedFunction<F, T> implements Function<F, T> {
		private final String name;

		public NamedFunction(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A predicate whose toString() is its name.
	 */
	public static abstract class NamedPredicate<X> implements Predicate<X> {
		private final String name;

		public NamedPredicate(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * @return the predicate arr -> arr[i].
	 */
	public static Predicate<boolean[]> component(final int i) {
		return new NamedPredicate<boolean[]>("component(" + i + ")") {
			@Override
			public boolean apply(boolean[] arr) {
				return arr[i];
			}
		};
	}

	/** False when the list is empty. */
	public static <X> Predicate<X> or(List<Predicate<X>> ps) {
		return Predicates.or(ps);
	}

	/** True when the list is empty. */
	public static <X> Predicate<X> and(List<Predicate<X>> ps) {
		return Predicates.and(ps);
	}

	public static <X> Predicate<X> not(Predicate<X> p) {
		return Predicates.not(p);
	}

	/**
	 * @return the function that maps the value of an entry with f and keeps its key.
	 */
	public static <K, F, T> Function<Map.Entry<K, F>, Map.Entry<K, T>> toPairs(final Function<? super F, ? extends T> f) {
		return new NamedFunction<Map.Entry<K, F>, Map.Entry<K, T>>("toPairs(" + f + ")") {
			@Override
			public Map.Entry<K, T> apply(Map.Entry<K, F> e) {
				return new Pair<K, T>(e.getKey(), f.apply(e.getValue()));
			}
		};
	}

}
