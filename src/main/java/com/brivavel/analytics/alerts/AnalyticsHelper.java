/*
 * Turns an analytics engine's JSON response into an iterator of row maps. comprehendAAResult
 * parses the whole stream into one JSON array, flattens its first element into column names, and
 * then lazily flattens each later element into a map keyed by those names. flatten chooses how to
 * turn one row into a flat list according to the UnsplitJsonRow mode, and splitJsonAdd joins a
 * two-part row into one list.
 */
package com.brivavel.analytics.alerts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.brivavel.analytics.alerts.Parameters.UnsplitJsonRow;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

public class AnalyticsHelper {

	/**
	 * Reads in a JSON response from the analytics engine and comprehends it,
	 * returning an iterator over the resulting rows.
	 * 
	 * The first row is taken as the column names.
	 */
	public static Iterator<Map<String, Object>> comprehendAAResult(InputStream in,
			UnsplitJsonRow unsplitJsonRow) throws ParseException, IOException {
		// A null stream gives a null iterator rather than an empty one. An empty array fails
		// later, at it.next(), because there is no header row.
		if (in == null)
			return null;
		Object result = JSONValue.parseWithException(in);
		if (!(result instanceof JSONArray)) {
			// A bare JSON string at the top level is raised as the exception message itself.
			if (result instanceof String)
				throw new IllegalArgumentException((String) result);
			else
				throw new IllegalArgumentException("Expected JSON Array but got " + result.getClass());
		}
		JSONArray ary = (JSONArray) result;
		Iterator<Object> it = ary.iterator();
		List<String> cols = new ArrayList<String>();

		// The header row is passed -1 as its size, so it is never size-checked, and every later
		// row must match its width.
		List<Object> row = flatten(it.next(), -1, unsplitJsonRow);
		for (Object col : row)
			cols.add("" + col);

		return new Iterator<Map<String, Object>>() {
			int numCols = cols.size();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public void remove() {
				it.remove();
			}

			@Override
			public Map<String, Object> next() {
				Map<String, Object> rowResult1 = new HashMap<String, Object>();
				// The width check in flatten means values has exactly numCols entries whenever
				// numCols is positive, so the get(i) calls stay in range.
				List<Object> values = flatten(it.next(), numCols, unsplitJsonRow);
				// A JSON null element in the array yields a null map here instead of ending the
				// iteration.
				if (values == null)
					return null;
				for (int i = 0; i < numCols; i++) {
					rowResult1.put(cols.get(i), values.get(i));
				}
				return rowResult1;
			}

		};
	}

	public static List<Object> flatten(Object row, int expectedSize, UnsplitJsonRow unsplitJsonRow) {
		if (row == null)
			return null;
		List<Object> result = new ArrayList<Object>();
		if (!(row instanceof JSONArray)) {
			throw new IllegalArgumentException("Expected json array, got " + row.getClass());
		}
		JSONArray rowArray = (JSONArray) row;

		// In BEST_GUESS mode, a row such as [[a,b],[c]] has two elements and an array first, so it
		// is split into [a,b,c]. A row such as [a,b] is kept as it is.
		if (unsplitJsonRow.equals(UnsplitJsonRow.BEST_GUESS)) {
			if (rowArray.size() == 2 && rowArray.get(0) instanceof JSONArray) {
				splitJsonAdd(result, rowArray);
			} else
				result = rowArray;
		} else if (unsplitJsonRow.equals(UnsplitJsonRow.TRUE)) {
			result = rowArray;
		} else if (unsplitJsonRow.equals(UnsplitJsonRow.FALSE)) {
			splitJsonAdd(result, rowArray);
		}

		// A non-positive expectedSize (the header's -1, or zero columns) turns the width check
		// off.
		if (expectedSize > 0 && expectedSize != result.size()) {
			throw new IllegalArgumentException("Row had wrong size, was " + result.size() + ", should have been "
					+ expectedSize);
		}
		return result;
	}

	public static void splitJsonAdd(List<Object> result, JSONArray rowArray) {
		// A row must be exactly two arrays, and they are concatenated in order.
		if (rowArray.size() != 2)
			throw new IllegalArgumentException("Mal-formed row, expected two components, got " + rowArray.size());
		for (Object rowComp : rowArray) {
			if (!(rowComp instanceof JSONArray))
				throw new IllegalArgumentException("Mal-formed row component.  Expected array, got "
						+ rowComp.getClass());
			JSONArray rowCompA = (JSONArray) rowComp;
			result.addAll(rowCompA);
		}
	}
}
