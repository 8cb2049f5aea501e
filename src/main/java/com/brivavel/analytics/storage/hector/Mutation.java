/*
 * Base holder for a row key and a column family name, extended by Insertion, CounterMutation,
 * RowDeletion and CounterRowDeletion.
 */
package com.brivavel.analytics.storage.hector;

public class Mutation<K> {

	public K key;

	public String columnFamily;

	public Mutation(K key, String columnFamily) {
		super();
		this.key = key;
		this.columnFamily = columnFamily;
	}

	@Override
	public String toString() {
		return "Mutation [key=" + key + ", columnFamily=" + columnFamily + "]";
	}

}
