package com.brivavel.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AggregateCounterMap is a thread-safe ordered map with aggregating counters.
 * The keys are dimensions over which multiple values can be aggregated.
 */
public class AggregateCounterMap<K,X> extends ConcurrentSkipListMap<K,X> 
{

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(AggregateCounterMap.class);
	
	/** Used to avoid tests in the common case. **/
	private final boolean isTrace = logger.isTraceEnabled();
	
	/** Defines how to combine two different x in the counter. **/
	protected Accumulator<X> acc;
	
	public AggregateCounterMap(Accumulator<X> acc) {
		this.acc=acc;
	}

	public static <K extends Comparable<K>> AggregateCounterMap<K,Integer> orderedInt() {
		return new AggregateCounterMap(Accumulator.sumInt);
	}
	
	
	/**
	 * Atomically accumulates the given value into the entry for the given key.</br>
	 * @param key The key.
	 * @param value The value to accumulate.
	 * @return The accumulated value now stored under the key.
	 */
	
	public X add(K key, X value) {
		// Example with sumInt: a stored 3 plus value 2 stores and returns 5; if the key is absent,
		// 2 is stored as-is.
		X existing=get(key);
		if (existing==null) {
			// If another thread inserted first, this returns its value and the loop below merges
			// into it.
			existing=putIfAbsent(key, value);
			if (existing==null) {
				//Don't use a lock on the initial set of a row, just race.
				return value;
			}
		}
		while (true) {
			//Before we lock, get the up-to-date value of the row.
			existing=get(key);
			X other;
			//Lock on the current value while accumulating and replacing it; retry if it changed.
			synchronized (existing) {
				other=acc.accumulate(existing, value);
				// replace succeeds only while the stored value still equals existing; if another
				// writer changed it, the loop re-reads the value and retries.
				if (replace(key, existing, other))
					return other;
			}
		}	
	}

	
	/** Extracts all records between minKey and maxKey, and returns them as an iterator. **/
	public Iterator<Map.Entry<K,X>> getSlice(K minKey, K maxKey) {
		// Both bounds are inclusive: keys 1..5 with slice(2, 4) yield 2, 3 and 4.
		if (isTrace) logger.trace("key in ["+minKey+", "+maxKey+"]");
		//Calculate the headMap and tailMap.
		ConcurrentNavigableMap<K,X> headMap=headMap(maxKey, true);
		// If minKey is above maxKey, it falls outside the head view and tailMap throws
		// IllegalArgumentException.
		ConcurrentNavigableMap<K,X> sliceMap=headMap.tailMap(minKey, true);
		// The iterator is a live, weakly consistent view, so concurrent adds may or may not appear
		// in it.
		return sliceMap.entrySet().iterator();
	}
	
	public JSONArray asJSONArray() {
		// Each entry becomes a two-element [key, value] array, in key order.
		JSONArray arr=new JSONArray();
		for (Map.Entry<K, X> entry:entrySet()) {
			JSONArray pair=new JSONArray();
			pair.add(entry.getKey());
			pair.add(entry.getValue());
			arr.add(pair);
		}
		return arr;
	}

	@Override
	public String toString() {
		Set<Map.Entry<K,X>> entrySet=entrySet();
		if (entrySet.isEmpty())
			return "{}";
		StringBuilder builder=new StringBuilder();
		builder.append("{");
		for (Map.Entry<K,X> entry:entrySet()) {
			builder.append("'").append(entry.getKey()).append("' -> '")
				   .append(entry.getValue()).append("', ");
		}
		// Removes the trailing ", " after the last entry, e.g. {'a' -> '1'}.
		builder.setLength(builder.length()-2);
		builder.append("}");
		return builder.toString();
	}

}
