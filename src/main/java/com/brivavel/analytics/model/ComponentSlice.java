package com.brivavel.analytics.model;

/**
 * The part of a storage slice that one dimension contributes: its row component and the
 * inclusive range of its column components. A null column bound means the dimension is not in
 * the column key.
 */
@SuppressWarnings("rawtypes")
public class ComponentSlice {
	public final Component row;
	public Component minCol;
	public Component maxCol;

	public ComponentSlice(Component row, Component minCol, Component maxCol) {
		this.row = row;
		this.minCol = minCol;
		this.maxCol = maxCol;
	}

	/**
	 * Every column of the row at the given column bucket, from negative to positive infinity. A
	 * null bucket id means the dimension has no column, so both bounds are null.
	 */
	public static ComponentSlice all(Component row, String colBucketId) {
		if (colBucketId == null)
			return new ComponentSlice(row, null, null);
		return new ComponentSlice(row, Component.infComp(false, colBucketId), Component.infComp(true, colBucketId));
	}

	@Override
	public String toString() {
		return "(row=" + row + ", cols=[" + minCol + ", " + maxCol + "])";
	}
}
