/*
 * A Mutation holding only the row key and column family; its class alone sets it apart from
 * RowDeletion.
 */
package com.brivavel.analytics.storage.hector;

public class CounterRowDeletion<K> extends Mutation<K> {

	public CounterRowDeletion(K key, String columnFamily) {
		super(key, columnFamily);
	}
	public String toString() {
		return "CounterRowDeletion [key=" + key + ", columnFamily=" + columnFamily + "]";
	}
}
