/*
 * Holds the column names and row values of an insert and turns them into one JSON object per row
 * or back into AQL text. toJson pairs each row's values with the column names by position, taking
 * the names from the table definition when none were given. toAQLString prints an optional
 * parenthesized column list, then VALUES and each row in parentheses.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.util.FunctionUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import java.util.Arrays;

public class ColumnValues implements AQLPrintable {

	private List<String> columns;
	public List<List<Object>> values;

	public ColumnValues() {

	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public void setValues(List<List<Object>> values) {
		this.values = values;
	}

	public List<JSONObject> toJson(DataDef types) {
		if (columns == null) {
			if (types == null)
				throw new IllegalArgumentException(
						"Column names not provided, but table not recognized -- cannot insert");
			// The fallback names are stored in the field, so later calls and toAQLString also use
			// the table's dimension names.
			columns = Arrays.asList(types.dimNames);
		}
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (List<Object> row : values) {
			// Example: columns [a, b] with rows [[1, 2], [3, 4]] give {a:1, b:2} and {a:3, b:4},
			// while a row of three values throws here.
			if (columns.size() != row.size())
				throw new IllegalArgumentException("Number of values "
						+ row.size() + " does not match number of columns "
						+ columns.size());
			JSONObject json = new JSONObject();
			for (int i = 0; i < row.size(); i++) {
				// If a column name is repeated, only the last value put for it is kept.
				json.put(columns.get(i), row.get(i));
			}
			events.add(json);
		}
		return events;
	}

	@Override
	public String toAQLString() {
		StringBuilder sb = new StringBuilder();
		if (columns != null) {
			sb.append("(").append(AQL.asIdentifierList(columns)).append(") ");
		}
		sb.append("VALUES ");
		if (values != null) {
			// Lists.transform gives a lazy view, so each row is rendered only when the join
			// iterates over it.
			List<String> l = Lists
					.transform(
							values,
							new FunctionUtils.NamedFunction<List<Object>, String>(
									"joinAQL") {
								@Override
								public String apply(List<Object> values) {
									return "(" + AQL.joinAQL(values, ",") + ")";
								}
							});
			sb.append(StringUtils.join(l, ", "));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toAQLString();
	}
}
