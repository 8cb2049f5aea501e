/*
 * Both parts sit in fields that setValue and setFst overwrite in place, so changing a pair already
 * held in a hashed set or map changes its hash.
 */
package com.brivavel.util;

import java.io.Serializable;
import java.util.Map;

/**
 * A mutable pair, usable as a map entry. Equality and hashing follow the Map.Entry contract.
 */
public class Pair<K, V> implements Map.Entry<K, V>, Copyable<Pair<K, V>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected K fst;
	protected V snd;

	/**
	 * Leaves both parts null until they are set.
	 */
	public Pair() {
	}

	public Pair(K k, V v) {
		this.fst = k;
		this.snd = v;
	}

	@Override
	public K getKey() {
		return fst;
	}

	@Override
	public V getValue() {
		return snd;
	}

	@Override
	public V setValue(V v) {
		V old = snd;
		snd = v;
		return old;
	}

	public void setFst(K k) {
		fst = k;
	}

	/** Shallow: the parts are shared. */
	@Override
	public Pair<K, V> copy() {
		return new Pair<K, V>(fst, snd);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Map.Entry))
			return false;
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		// Accepts any Map.Entry, not only a Pair, so a pair can equal a HashMap entry with the
		// same key and value.
		return Utils.equalOrBothNull(fst, e.getKey()) && Utils.equalOrBothNull(snd, e.getValue());
	}

	@Override
	public int hashCode() {
		// XOR of the part hashes, with 0 for null; a key and value with equal hashes give 0.
		return (fst == null ? 0 : fst.hashCode()) ^ (snd == null ? 0 : snd.hashCode());
	}

	@Override
	public String toString() {
		return "(" + fst + ", " + snd + ")";
	}

}
