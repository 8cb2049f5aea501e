/*
 * A Mutation holding only the row key and column family; its class alone marks the row deletion.
 */
package com.brivavel.analytics.storage.hector;

public class RowDeletion<K> extends Mutation<K> {

	public RowDeletion(K key, String columnFamily) {
		super(key, columnFamily);
	}
	public String toString() {
		return "RowDeletion [key=" + key + ", columnFamily=" + columnFamily + "]";
	}
}
