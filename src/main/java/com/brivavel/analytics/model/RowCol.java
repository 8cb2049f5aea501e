/*
 * Holds an immutable triple of a value component with optional row and column components, exposed
 * through accessors, a debug string and a JSON object.
 */
package com.brivavel.analytics.model;

import com.brivavel.util.JSONic;

import net.minidev.json.JSONObject;

public class RowCol implements JSONic {
	private final Component row;
	private final Component col;
	private final Component value;

	/**
	 * A value with neither row nor column. Note the constructor takes the value first, then row,
	 * then column.
	 */
	public static final RowCol nn(Component value) {
		return new RowCol(value,null,null);
	}
	
	public static final RowCol[] nnArr(Component value) {
		return new RowCol[] { nn(value) };
	}
	
	public RowCol(Component value, Component row, Component col) {
		this.value = value;
		this.row = row;
		this.col = col;
	}
	
	public Component row() {
		return row;
	}
	
	public Component col() {
		return col;
	}
	
	public Component value() {
		return value;
	}

	@Override
	public String toString() {
		return "(" + value + ", R=" + row + ", C=" + col + ")"; 
	}
	
	/**
	 * Returns a copy that keeps value and row and drops the column.
	 */
	public RowCol nullCol() {
		return new RowCol(value,row,null);
	}

	@Override
	public JSONObject json() {
		JSONObject o = new JSONObject();
		o.put("value", value);
		o.put("row", row);
		o.put("col", col);
		return o;
	}
}
