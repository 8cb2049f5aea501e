/*
 * Keeps an approximate top-k of items within a fixed number of counters. Counters sit in a doubly
 * linked list ordered by count, highest at the head and lowest at the tail, and a map from item to
 * list node gives direct lookup. increment and absorb change a counter and then relocate its node
 * to restore the order; when the list is full, the tail counter is handed to a new item. A summary
 * built with one item holds just that item until realise turns it into lists, which query,
 * increment, absorb and the serialiser each do first; query, increment and absorb lock on the
 * summary itself.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.Accumulator;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparableList;
import com.brivavel.util.Serialiser;
import com.clearspring.analytics.util.DoublyLinkedList;
import com.clearspring.analytics.util.ListNode2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopSummary<T extends Component<T,?>> {
	private static Logger logger = LoggerFactory.getLogger(TopSummary.class);
	/**
	 * Read once when the class loads, so the traces that use it follow the log level of that
	 * moment.
	 */
	private static final boolean isTrace = logger.isTraceEnabled();
	/**
	 * Capacity: the most counters kept; a new item beyond it takes over the tail counter.
	 */
	protected int maxSize;
	/**
	 * How many counters query returns at most.
	 */
	protected int k;
	/**
	 * Null while a single item is held; otherwise each key maps to the node holding its counter
	 * and is kept in step with counterList.
	 */
	protected HashMap<T, ListNode2<Counter<T>>> counterMap;
	protected DoublyLinkedList<Counter<T>> counterList;

	/**
	 * A summary holding a single item keeps only that item; the counter
	 * lists are built lazily on first access.
	 */
	private T item = null;

	/**
	 * Instantiate a new TopKSummary with a given capacity and target of top
	 * {@code k} items.
	 */
	public TopSummary(int maxSize, int k, T item) {
		this.maxSize = maxSize;
		this.k = k;
		this.item = item;
		if (logger.isTraceEnabled()) logger.trace(getParams());
		// With an item, both structures stay null, so every path that reads them must call realise
		// first.
		if (item == null) {
			buildLists();
		}
	}

	/**
	 * Instantiate a new TopKSummary with a given capacity and target of top
	 * {@code k} items.
	 */
	public TopSummary(int maxSize, int k) {
		this(maxSize, k, null);
	}

	private void buildLists() {
		// Lists are built only once; realise depends on them still being absent.
		assert (counterMap == null);
		assert (counterList == null);
		counterMap = new HashMap<T, ListNode2<Counter<T>>>();
		counterList = new DoublyLinkedList<Counter<T>>();
	}

	private void realise() {
		assert (item != null);
		buildLists();
		// The held item becomes a counter of 1 with no error, and clearing item marks the summary
		// as list-based.
		counterMap.put(item, counterList.enqueue(new Counter<T>(item, 1, 0)));
		item = null;
	}

	/**
	 * Instantiate a new TopKSummary which is a copy of the given parameter.
	 */
	public TopSummary(TopSummary<T> original) {
		this(original.maxSize, original.k, original.item);
		// A single-item original is already carried over by the delegated constructor. Only a
		// list-based original has its counters copied, each as a new Counter, so later count
		// changes do not reach the original.
		if (original.item == null) {
			synchronized(original) {
				for (Counter<T> c : original.counterList) {
					Counter<T> c2 = new Counter<T>(c);
					ListNode2<Counter<T>> ln = this.counterList.add(c2);
					this.counterMap.put(c2.item, ln);
				}
			}
		}
	}

	public int size() {
		// A held item counts as one entry.
		if (item != null) return 1;
		return counterMap.size();
	}

	/**
	 * Returns the top (most popular) k items, in order of decreasing popularity.
	 */
	public ComparableList<Counter<T>> query() {
		synchronized (this) {
			if (item != null) realise();
			if (logger.isDebugEnabled()) logger.debug("query, counters=" + this.toString());
			List<Counter<T>> topK = new ArrayList<Counter<T>>(this.k);
			// From the head, getPrev steps toward lower counts; the loop stops after k counters,
			// or sooner if fewer exist.
			for (ListNode2<Counter<T>> node = counterList.head(); node != null; node = node
			.getPrev()) {
				topK.add(node.getValue());
				if (topK.size() == this.k)
					break;
			}
			return new ComparableList<Counter<T>>(topK);
		}
	}

	void increment(T t) {
		// Null items are ignored.
		if (t == null) return;
		synchronized (this) {
			if (item != null) realise();
			ListNode2<Counter<T>> n = counterMap.get(t);
			if (n == null) {
				// While there is room, a new counter of 1 goes straight to the tail, the
				// lowest-count end.
				if (counterList.size() < maxSize) {
					Counter<T> c = new Counter<T>(t, 1, 0);
					addToTail(c);
				} else {
					// When full, the tail (lowest count) is evicted and the new item takes over
					// its count plus one. The evicted count is recorded as error, the amount by
					// which the new count may overstate the item.
					n = counterList.tail();
					counterList.remove(n);
					Counter<T> c = n.getValue();
					counterMap.remove(c.item);
					// If the evicted tail counted 7, the new item starts at 8 with error 7, and
					// relocate then lifts it above any counter below 8.
					c = new Counter<T>(t, c.count + 1, c.count);
					addToTail(c);
					relocate(counterMap.get(t));
				}
			} else {
				// For a known item, add one and move it up past counters that are now lower.
				n.getValue().count+=1;
				relocate(n);
			}
		}
	}

	private void addToTail(Counter<T> c) {
		ListNode2<Counter<T>> n = counterList.enqueue(c);
		counterMap.put(c.item, n);
	}

	/**
	 * @param s
	 *          summary to merge into this one.
	 */
	public void absorb(TopSummary<T> s) {
		synchronized (this) {
			if (item != null) realise();
			// A single-item incoming summary adds one occurrence of its item through increment.
			if (s.item != null) {
				increment(s.item);
				return;
			} 
			if (logger.isTraceEnabled()) {
				logger.trace("existing counters=" + this.toString());
				logger.trace("incoming counters=" + s.toString());
			}
			// Each incoming counter is added into the matching counter, count and error both, or
			// copied to the tail. For example, A at 3 with error 0 absorbing A at 2 with error 1
			// becomes 5 with error 1. Only that one node is out of place, so a single relocate
			// restores the order.
			for (Map.Entry<T, ListNode2<Counter<T>>> e : s.counterMap.entrySet()) {
				T key = e.getKey();
				Counter<T> s_counter = e.getValue().getValue();
				ListNode2<Counter<T>> curr_node = counterMap.get(key);

				if(curr_node != null) {
					Counter<T> counter = curr_node.getValue();
					counter.count += s_counter.count;
					counter.error += s_counter.error;
				}
				else {
					curr_node = counterList.enqueue(new Counter<T>(s_counter));
					counterMap.put(key, curr_node);
				}
				relocate(curr_node);
			}
			if (logger.isTraceEnabled()) logger.trace("after merge, counters=" + this.toString());
			// Trim: counters past the first maxSize from the head, the lowest, are dropped; with
			// maxSize 3, five merged counters leave the top three.
			int i = 0;
			for (ListNode2<Counter<T>> n = counterList.head(); n != null; n = n.getPrev()) {
				if (i >= maxSize) remove(n);
				i++;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("after discard, counters=" + this.toString());
				// The order check runs only when trace logging is on.
				sanityCheck();
			}
		}
	}

	private void relocate(ListNode2<Counter<T>> curr_node) {

		// Nodes only ever move toward the head. The walk passes each next node with a strictly
		// lower count and stops at an equal or higher one. A tail node raised to 3, below counters
		// 2 and 4, passes the 2 and is placed between 2 and 4.
		long count = curr_node.getValue().count;
		ListNode2<Counter<T>> node = curr_node;

		while(node.getNext() != null && node.getNext().getValue().count < count) {
			node = node.getNext();
		}
		if(node != curr_node) {
			this.counterList.remove(curr_node);
			this.counterList.addAfter(node, curr_node);
		}
	}

	private void remove(ListNode2<Counter<T>> n) {
		// Unlinks the node and drops its map entry together, keeping both structures in step.
		counterList.remove(n);
		counterMap.remove(n.getValue().item);
	}

	public String getParams() {
		return "TopKSummary m=" + maxSize + ", k=" + k;
	}

	private void sanityCheck() {
		// Going from tail to head with the list iterator, counts must never fall; a fall throws.
		long curr = 0;
		Iterator<Counter<T>> it = counterList.iterator();
		Counter<T> counter;
		while(it.hasNext()) {
			counter = it.next();
			if(curr > counter.getCount()) {
				throw new ServerException("FAIL");
			}
			curr = counter.getCount();
		}
	}

	@Override
	public String toString() {
		return toString(10);
	}

	/**
	 * A held item is printed alone. Otherwise the check after each append lets limit plus two
	 * counters through, so the default limit of 10 prints 12.
	 */
	public String toString(int limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("Top{ " + Integer.toHexString(hashCode()) + " ");
		if (item != null) return sb.append(item.toString()).append(" }").toString();
		int i = 0;
		for (ListNode2<Counter<T>> node = counterList.head(); node != null; node = node.getPrev()) {
			Counter<T> counter = node.getValue();
			sb.append(counter.toString() + " ");
			if (i++ > limit) break;
		}
		return sb.toString() + "}";
	}

	/**
	 * count is the tracked frequency, and error is the part of it taken over from replaced or
	 * merged counters.
	 */
	public static class Counter<T extends Component<T, ?>> implements Comparable<Counter<T>> {

		protected T item;
		protected long count;
		protected long error;

		public Counter(T item, long count, long error) {
			this.item = item;
			this.count = count;
			this.error = error;
		}

		/**
		 * Copy constructor.
		 */
		public Counter(Counter<T> original) {
			this(original.item, original.count, original.error);
		}

		public T getItem() {
			return item;
		}

		public long getCount() {
			return count;
		}

		public long getError() {
			return error;
		}

		public String toStringFull() {
			return "(" + item + ':' + count + ':' + error + ')';
		}

		@Override
		public String toString() {
			return "[ " + JsonHelper.jsonOneLine(item) + ", " + count + " ]";
		}
		/**
		 * Construct a serialiser for Counters from a serialiser for the type which
		 * they count.
		 */
		public static final <T extends Component<T,?>> Serialiser<Counter<T>> serCounter(
				final Serialiser<T> serT) {
			// Byte layout: the item's own bytes, then count and error as 8-byte longs.
			return new Serialiser.AbstractLookaheadSerialiser<Counter<T>>() {
				@Override
				public Counter<T> fromBytes(ByteBuffer buf) throws IOException {
					// The start position is saved so the trace can rewind, hex-dump the bytes just
					// read, and restore the position.
					int pos = buf.position();
					T item = serT.fromBytes(buf);
					long count = buf.getLong();
					long error = buf.getLong();
					Counter<T> c = new Counter<T>(item, count, error);
					if (logger.isTraceEnabled()) {
						int newPos = buf.position();
						buf.position(pos);
						logger.trace("got counter " + c + "  from '" + ByteUtils.hex(buf) + "'");
						buf.position(newPos);
						// These checks run only with trace logging on: count must be positive, the
						// bytes consumed must equal sizeInBytes, and error must not exceed count.
						if (count <= 0) throw new ServerException("Illegal count '" + c.count + "'");
						if (newPos - pos != sizeInBytes(c)) {
							throw new ServerException(
									"Deserialisation error: advanced " + (newPos - pos) + " bytes, but size of result is " + sizeInBytes(c));
						}
						if (error > count) throw new ServerException("Illegal count '" + c.count
								+ "' <= error '" + error + "'");
					}
					return c;
				}

				@Override
				public int sizeInBytes(Counter<T> x) {
					int size = serT.sizeInBytes(x.item) + 8 + 8;
					if (isTrace) logger.trace("item size = "+serT.sizeInBytes(x.item)+", +16 for counts = "+size);
					return size;
				}

				@Override
				public void write(ByteBuffer buf, Counter<T> x) throws IOException {
					serT.write(buf, x.item);
					buf.putLong(x.count);
					buf.putLong(x.error);
				}
			};
		}

		@Override
		public int compareTo(Counter<T> other) {
			if (other == null) return 1;
			if (count > other.count) return 1;
			if (count < other.count) return -1;
			if (error > other.error) return -1;
			if (error < other.error) return 1;
			return item.compareTo(other.item);
		}
	}
	
	public static <T extends Component<T,?>> Accumulator<TopSummary<T>> acc(
			Serialiser<T> dummy) {
		return new Accumulator<TopSummary<T>>() {
			@Override
			public TopSummary<T> accumulate(TopSummary<T> dest,
					TopSummary<T> other) {
				// A null destination yields a fresh copy of other rather than other itself.
				// Otherwise other is merged into dest, which is changed and returned.
				if (dest == null) {
					return new TopSummary<T>(other);
				}
				if (other == null) {
					return dest;
				}
				dest.absorb(other);
				return dest;
			}
		};
	}

	public static <T extends Component<T,?>> Serialiser<TopSummary<T>> ser(
			Serialiser<T> serT) {

		final Serialiser<Counter<T>> serCounter = Counter.serCounter(serT);

		return new Serialiser.AbstractLookaheadSerialiser<TopSummary<T>>() {
			@Override
			public TopSummary<T> fromBytes(ByteBuffer buf) throws IOException {
				// Layout: maxSize, k and the number of counters as three ints (12 bytes), then
				// each counter.
				int maxSize = buf.getInt();
				int k = buf.getInt();
				int numCounters = buf.getInt();
				TopSummary<T> sum = new TopSummary<T>(maxSize, k);
				for (int i = 0; i < numCounters; i++) {
					Counter<T> c = serCounter.fromBytes(buf);
					// Counters were written from the head down, so enqueuing each at the tail in
					// read order rebuilds the same order.
					sum.counterMap.put(c.item, sum.counterList.enqueue(c));
				}
				return sum;
			}

			@Override
			public int sizeInBytes(TopSummary<T> x) {
				if (x.item != null) {
					// Sizing and writing first turn a single-item summary into lists, changing x,
					// so the counter count and the bytes written agree.
					x.realise();
				}
				int s = 12;
				for (Counter<T> c : x.counterList) {
					s += serCounter.sizeInBytes(c);
				}
				return s;

			}

			@Override
			public void write(ByteBuffer buf, TopSummary<T> x) throws IOException {
				if (x.item != null) {
					x.realise();
				}
				buf.putInt(x.maxSize);
				buf.putInt(x.k);
				buf.putInt(x.counterList.size());
				if (isTrace) logger.trace("write " + x.counterList.size() + " counters");
				// Writes from the head downward, highest count first, which fromBytes relies on.
				for (ListNode2<Counter<T>> node = x.counterList.head(); node != null; node = node
				.getPrev()) {
					Counter<T> counter = node.getValue();
					serCounter.write(buf, counter);
				}
				if (logger.isTraceEnabled()) logger.trace("buf = '" + ByteUtils.hex(buf) + "'");
			}

		};
	}

}
