/*
 * Carries one Hector counter column to apply under a row key in a column family; the column field
 * is public and can be reassigned after construction.
 */
package com.brivavel.analytics.storage.hector;

import me.prettyprint.hector.api.beans.HCounterColumn;

public class CounterMutation<K, N> extends Mutation<K> {

	public HCounterColumn<N> column;
	
	public CounterMutation(K key, String columnFamily, HCounterColumn<N> column) {
		super(key, columnFamily);
		this.column = column;
	}
	
	@Override
	public String toString() {
		return "Counter [column=" + column + ", key=" + key
				+ ", columnFamily=" + columnFamily + "]";
	}
	
}
