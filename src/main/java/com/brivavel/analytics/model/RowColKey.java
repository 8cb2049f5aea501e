/*
 * Pairs a row key and a column key into one value for hash lookups. Equality and the hash both
 * come from the two keys, either of which may be null.
 */
package com.brivavel.analytics.model;

/**
 * A row key and a column key together, used as one cache key.
 */
public class RowColKey {
	private Key row;
	private Key col;

	public RowColKey(Key row, Key col) {
		this.row = row;
		this.col = col;
	}

	public Key row() {
		return row;
	}

	public Key col() {
		return col;
	}

	/**
	 * Changing a key while this object sits in a hash-based map changes its hash, so the map can
	 * no longer find it.
	 */
	public void setRow(Key row) {
		this.row = row;
	}

	public void setCol(Key col) {
		this.col = col;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null key counts as 0.
		result = prime * result + ((row == null) ? 0 : row.hashCode());
		result = prime * result + ((col == null) ? 0 : col.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RowColKey other = (RowColKey) obj;
		return (row == null ? other.row == null : row.equals(other.row))
				&& (col == null ? other.col == null : col.equals(other.col));
	}

	@Override
	public String toString() {
		return "(row=" + row + ", col=" + col + ")";
	}
}
