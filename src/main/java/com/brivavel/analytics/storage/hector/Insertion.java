/*
 * Pairs a row key and column family with one Hector HColumn that carries both the column name and
 * its value; the field is public and mutable.
 */
package com.brivavel.analytics.storage.hector;

import me.prettyprint.hector.api.beans.HColumn;

/** An insertion of a single column into Cassandra. **/
public class Insertion<K, N, V> extends Mutation<K> {

	public HColumn<N,V> column;
	
	public Insertion(K key, String columnFamily, HColumn<N,V> column) {
		super(key, columnFamily);
		this.column = column;
	}

	@Override
	public String toString() {
		return "Insertion [column=" + column + ", key=" + key
				+ ", columnFamily=" + columnFamily + "]";
	}
	
}
