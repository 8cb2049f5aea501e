package com.brivavel.util;

import com.brivavel.util.join.IndexedJoinIterator;
import com.brivavel.util.join.InnerJoinIterator;
import com.brivavel.util.join.JoinType;
import com.brivavel.util.join.OuterJoinIterator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazy operations on iterators: mapping, filtering, merging, reordering and joining.
 */
public class IteratorUtils {

	/**
	 * Lazy transform. A null iterator gives an empty one.
	 */
	@SuppressWarnings("unchecked")
	public static <F, T> Iterator<T> map(Iterator<? extends F> it, Function<? super F, ? extends T> f) {
		if (it == null)
			return Collections.emptyIterator();
		return Iterators.transform((Iterator<F>) it, f);
	}

	public static <X> Iterator<X> filter(Iterator<X> it, Predicate<? super X> p) {
		return Iterators.filter(it, p);
	}

	/**
	 * Lazy flatten: the elements of each iterator in turn.
	 */
	public static <X> Iterator<X> concatenate(Iterator<? extends Iterator<? extends X>> its) {
		return Iterators.concat(its);
	}

	public static <X> Iterator<X> singletonIterator(X x) {
		return Iterators.singletonIterator(x);
	}

	public static <X> Iterator<X> emptyIterator() {
		return Collections.emptyIterator();
	}

	/**
	 * @return a view of the array, which can be iterated many times.
	 */
	@SafeVarargs
	public static <X> Iterable<X> iterable(X... arr) {
		return Arrays.asList(arr);
	}

	/**
	 * @return an Iterable that returns it, so it can be iterated only once.
	 */
	public static <X> Iterable<X> iterable(final Iterator<X> it) {
		return new Iterable<X>() {
			@Override
			public Iterator<X> iterator() {
				return it;
			}
		};
	}

	public static <X> Iterable<X> singletonIterable(X x) {
		return Collections.singletonList(x);
	}

	/**
	 * Every combination of one element of each iterable, the last index moving fastest. Each
	 * combination is a fresh copy of buffer, so it keeps buffer's runtime type. An iterable is
	 * walked again (by a new iterator()) each time an earlier index advances.
	 */
	public static <X> Iterator<X[]> lexWalk(final Iterable<? extends X>[] its, final X[] buffer) {
		final int n = its.length;
		final List<Iterator<? extends X>> current = new ArrayList<Iterator<? extends X>>(Collections.<Iterator<? extends X>> nCopies(n, null));
		return new AbstractIterator<X[]>() {
			boolean started = false;

			@Override
			protected X[] computeNext() {
				int i = 0;
				if (started) {
					// advance the last index that can, and restart the ones after it
					i = n - 1;
					while (i >= 0 && !current.get(i).hasNext())
						i--;
					if (i < 0)
						return endOfData();
					buffer[i] = current.get(i).next();
					i++;
				}
				started = true;
				for (; i < n; i++) {
					current.set(i, its[i].iterator());
					if (!current.get(i).hasNext())
						return endOfData();
					buffer[i] = current.get(i).next();
				}
				return buffer.clone();
			}
		};
	}

	/**
	 * k-way merge of sorted iterators, keeping repeats; ties go in index order. next[i] holds the
	 * head of its[i], or null once it is exhausted.
	 */
	public static <X> Iterator<X> mergeRepeats(final X[] next, final Comparator<? super X> cmp, final Iterator<X>[] its) {
		for (int i = 0; i < its.length; i++)
			next[i] = its[i].hasNext() ? its[i].next() : null;
		return new AbstractIterator<X>() {
			@Override
			protected X computeNext() {
				int min = -1;
				for (int i = 0; i < next.length; i++) {
					if (next[i] != null && (min < 0 || cmp.compare(next[i], next[min]) < 0))
						min = i;
				}
				if (min < 0)
					return endOfData();
				X x = next[min];
				next[min] = its[min].hasNext() ? its[min].next() : null;
				return x;
			}
		};
	}

	/**
	 * Merges iterators sorted by cmp. For each value, m[i] tells whether the head of its[i] equals
	 * it, and those heads are consumed. The first matching head is returned when pred accepts m.
	 */
	public static <X> Iterator<X> mergeBoolean(final X[] next, final Iterator<X>[] its, final Predicate<boolean[]> pred,
			final Comparator<? super X> cmp) {
		for (int i = 0; i < its.length; i++)
			next[i] = its[i].hasNext() ? its[i].next() : null;
		return new AbstractIterator<X>() {
			@Override
			protected X computeNext() {
				while (true) {
					X min = null;
					for (X x : next) {
						if (x != null && (min == null || cmp.compare(x, min) < 0))
							min = x;
					}
					if (min == null)
						return endOfData();
					boolean[] m = new boolean[next.length];
					for (int i = 0; i < next.length; i++) {
						if (next[i] != null && cmp.compare(next[i], min) == 0) {
							m[i] = true;
							next[i] = its[i].hasNext() ? its[i].next() : null;
						}
					}
					if (pred.apply(m))
						return min;
				}
			}
		};
	}

	/**
	 * Combines the values of entries with the same key with acc. The input need not be sorted.
	 * Keys are matched by equals, and come out in order of first appearance; cmp is unused (its
	 * only caller passes null).
	 */
	public static <K, V> Iterator<Map.Entry<K, V>> accumulateDuplicatesUnordered(Iterator<? extends Map.Entry<K, V>> it,
			Comparator<? super K> cmp, Accumulator<V> acc) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		while (it.hasNext()) {
			Map.Entry<K, V> e = it.next();
			map.put(e.getKey(), map.containsKey(e.getKey()) ? acc.accumulate(map.get(e.getKey()), e.getValue()) : e.getValue());
		}
		return map.entrySet().iterator();
	}

	/**
	 * Reads everything and @return it stable-sorted by cmp.
	 */
	public static <X> Iterator<X> reorderBy(Iterator<X> it, Comparator<? super X> cmp) {
		List<X> list = new ArrayList<X>();
		Iterators.addAll(list, it);
		Collections.sort(list, cmp);
		return list.iterator();
	}

	/**
	 * Joins sorted iterators: INNER and OUTER on the lowest element, LEFT on the first iterator
	 * and RIGHT on the last.
	 */
	public static <E> Iterator<List<E>> join(JoinType t, List<? extends Iterator<E>> its, Comparator<E> cmp) {
		List<Iterator<E>> iterators = new ArrayList<Iterator<E>>(its);
		switch (t) {
		case INNER:
			return InnerJoinIterator.wrap(iterators, cmp);
		case OUTER:
			return OuterJoinIterator.wrap(iterators, cmp);
		case LEFT:
			return IndexedJoinIterator.wrapLeft(iterators, cmp);
		case RIGHT:
			return IndexedJoinIterator.wrapRight(iterators, cmp);
		default:
			throw new IllegalArgumentException("Unknown join " + t);
		}
	}

	/**
	 * Reorders an iterator sorted on prefixCmp: each batch of consecutive elements equal under
	 * prefixCmp is stable-sorted by fullCmp (null means natural order).
	 */
	public static class BatchReorder<X> implements Iterator<X> {
		protected final PeekingIterator<X> it;
		protected final Comparator<? super X> prefixCmp;
		protected final Comparator<? super X> fullCmp;
		protected Iterator<X> batch = Collections.emptyIterator();

		public BatchReorder(Iterator<X> it, Comparator<? super X> prefixCmp, Comparator<? super X> fullCmp) {
			this.it = Iterators.peekingIterator(it);
			this.prefixCmp = prefixCmp;
			this.fullCmp = fullCmp;
		}

		@Override
		public boolean hasNext() {
			return batch.hasNext() || it.hasNext();
		}

		@Override
		public X next() {
			if (!batch.hasNext())
				batch = readBatch().iterator();
			return batch.next();
		}

		protected List<X> readBatch() {
			List<X> list = new ArrayList<X>();
			X first = it.next();
			list.add(first);
			while (it.hasNext() && prefixCmp.compare(first, it.peek()) == 0)
				list.add(it.next());
			Collections.sort(list, fullCmp);
			return list;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A BatchReorder on the keys of entries, which also merges the entries of a batch whose keys
	 * are equal under fullKeyCmp, combining their values with acc. The first batch is read at
	 * construction.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class BatchReorderAcc<E extends Map.Entry> extends BatchReorder<E> {
		private final Comparator fullKeyCmp;
		private final Accumulator acc;

		public BatchReorderAcc(Iterator<E> it, Comparator prefixKeyCmp, Comparator fullKeyCmp, Accumulator acc) {
			super(it, ComparatorUtils.cmpEntry(prefixKeyCmp), ComparatorUtils.cmpEntry(fullKeyCmp));
			this.fullKeyCmp = fullKeyCmp;
			this.acc = acc;
			if (this.it.hasNext())
				batch = readBatch().iterator();
		}

		@Override
		protected List<E> readBatch() {
			List<E> merged = new ArrayList<E>();
			for (E e : super.readBatch()) {
				int last = merged.size() - 1;
				if (last >= 0 && fullKeyCmp.compare(merged.get(last).getKey(), e.getKey()) == 0) {
					E prev = merged.get(last);
					merged.set(last, (E) new Pair(prev.getKey(), acc.accumulate(prev.getValue(), e.getValue())));
				} else
					merged.add(e);
			}
			return merged;
		}
	}

	/**
	 * Collapses adjacent entries with equal keys into one, combining their values with acc. The
	 * flag is unused (its only caller passes false).
	 */
	public static class AccDuplicatesIterator<K, V> implements Iterator<Map.Entry<K, V>> {
		private final PeekingIterator<Map.Entry<K, V>> it;
		private final Accumulator<V> acc;

		public AccDuplicatesIterator(Iterator<? extends Map.Entry<K, V>> it, Accumulator<V> acc, boolean checkOrder) {
			this.it = Iterators.<Map.Entry<K, V>> peekingIterator(it);
			this.acc = acc;
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public Map.Entry<K, V> next() {
			Map.Entry<K, V> e = it.next();
			if (!it.hasNext() || !Utils.equalOrBothNull(e.getKey(), it.peek().getKey()))
				return e;
			V value = e.getValue();
			while (it.hasNext() && Utils.equalOrBothNull(e.getKey(), it.peek().getKey()))
				value = acc.accumulate(value, it.next().getValue());
			return new Pair<K, V>(e.getKey(), value);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
