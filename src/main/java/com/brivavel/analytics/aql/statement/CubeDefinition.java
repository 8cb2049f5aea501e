/*
 * Describes a cube as select expressions over a table, filtered on where dimensions and grouped by
 * group dimensions, and prints it as AQL. makeCubes takes comma- or space-separated dimension
 * lists, in which a leading "?" marks a dimension as optional. A recursive walk then expands them
 * into every combination of included optional dimensions. mergeBySelectExpression and
 * singleSelectCubes split multi-select cubes into one-select cubes that share their source's where
 * and group lists.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.server.ServerException;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CubeDefinition implements AQLPrintable {

	public static final String MAINTAIN_TOKEN = "";

	public static Collection<CubeDefinition> makeCubes(String wheres,
			String groups, String selects) {
		List<SelectExpression> selectList = SelectExpression
				.parseMultipleAQLSelects(selects);
		// StringUtils.split treats every comma and space as a separator and skips empty tokens, so
		// "a, b" and "a,b" both give [a, b].
		String[] where = StringUtils.split(wheres, ", ");
		String[] group = StringUtils.split(groups, ", ");
		RecursiveViewConstructor t = new RecursiveViewConstructor(where, group,
				selectList);
		return t.cubes;
	}

	/**
	 * Works position by position, first over the where dimensions and then the group dimensions. A
	 * required dimension is always included, and an optional one is tried first in and then out,
	 * so k optional dimensions yield 2^k cubes.
	 */
	private static class RecursiveViewConstructor {

		private String[] whereDims;
		private String[] groupDims;
		private boolean[] whereOptional;
		private boolean[] groupOptional;
		private List<SelectExpression> selectList;
		private int length;
		private Collection<CubeDefinition> cubes = new ArrayList<CubeDefinition>();
		private boolean[] whereIn;
		private boolean[] groupIn;

		public RecursiveViewConstructor(String[] where, String[] group,
				List<SelectExpression> selectList) {
			this.selectList = selectList;
			whereDims = new String[where.length];
			whereOptional = new boolean[where.length];
			whereIn = new boolean[where.length];
			fill(where, whereDims, whereOptional);
			groupDims = new String[group.length];
			groupOptional = new boolean[group.length];
			groupIn = new boolean[group.length];
			fill(group, groupDims, groupOptional);
			length = where.length + group.length;
			construct(0);
		}

		private void fill(String[] optDims, String[] dims, boolean[] opts) {
			for (int i = 0; i < optDims.length; i++) { // Check for optional
														// dims
				opts[i] = optDims[i].startsWith("?");
				if (opts[i])
					dims[i] = optDims[i].substring(1);
				else
					dims[i] = optDims[i];
			}
		}

		private void construct(int pos) {
			// Example: where "a, ?b" with group "?c" produces, in order, a,b|c, then a,b|none,
			// then a|c, then a|none.
			if (pos >= length) {
				List<String> whereList = choose(whereDims, whereIn);
				List<String> groupList = choose(groupDims, groupIn);
				CubeDefinition cubeDef = new CubeDefinition();
				cubeDef.groups = groupList;
				cubeDef.wheres = whereList;
				// Every cube refers to the same selectList object, while its where and group lists
				// are new for each cube.
				cubeDef.selects = selectList;
				cubes.add(cubeDef);
			} else if (pos < whereDims.length) {
				int index = pos;
				// whereIn and groupIn are shared across the recursion, and each branch sets its
				// flag before descending, so the leaf reads the current choice for every position.
				whereIn[index] = true;
				construct(pos + 1);
				if (whereOptional[index]) {
					whereIn[index] = false;
					construct(pos + 1);
				}
			} else {
				int index = pos - whereDims.length;
				groupIn[index] = true;
				construct(pos + 1);
				if (groupOptional[index]) {
					groupIn[index] = false;
					construct(pos + 1);
				}
			}
		}

		private List<String> choose(String[] dims, boolean[] in) {
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < dims.length; i++) {
				if (in[i])
					l.add(dims[i]);
			}
			return l;
		}
	}

	/**
	 * Groups together cube definitions with the same select part.
	 */
	public static Map<SelectExpression, Collection<CubeDefinition>> mergeBySelectExpression(
			Collection<CubeDefinition> allCubes, String tableName) {
		Map<SelectExpression, Collection<CubeDefinition>> 
			cubeMap = new LinkedHashMap<SelectExpression, Collection<CubeDefinition>>();
		for (CubeDefinition cube : allCubes) {
			// The table name is written into each input cube, so the caller's cubes are changed.
			cube.tableName = tableName;
			for (SelectExpression expr : cube.selects) {
				// Lookup relies on SelectExpression's equals and hashCode. The LinkedHashMap keeps
				// selects in the order they are first seen.
				Collection<CubeDefinition> cubes = cubeMap
						.get(expr);
				if (cubes == null) {
					cubes = new ArrayList<CubeDefinition>();
					cubeMap.put(expr, cubes);
				}
				cubes.add(cube.forSelectExpression(expr));
			}
		}
		return cubeMap;
	}

	public String tableName;
	public List<SelectExpression> selects = new ArrayList<SelectExpression>();
	public List<String> wheres = new ArrayList<String>();
	public List<String> groups = new ArrayList<String>();

	public CubeDefinition() {

	}

	public CubeDefinition(String tableName, SelectExpression select,
			Map.Entry<Collection<String>, Collection<String>> whereGroups) {
		this(tableName, ImmutableList.of(select), whereGroups);
	}

	public void setSelects(List<SelectExpression> selects) {
		this.selects = selects;
	}

	public CubeDefinition(String tableName, Collection<SelectExpression> selects,
			Map.Entry<Collection<String>, Collection<String>> whereGroups) {
		this();
		// These checks run only when assertions are enabled.
		assert tableName != null;
		assert selects != null;
		this.tableName = tableName;
		this.selects.addAll(selects);
		if (whereGroups == null) {
			// A null pair leaves both lists null instead of empty.
			this.wheres = null;
			this.groups = null;
		} else {
			Collection<String> wheres = whereGroups.getKey();
			Collection<String> groups = whereGroups.getValue();
			if (wheres == null || groups == null)
				throw new IllegalArgumentException(
						"Cannot have non-null pair with null components: "
								+ whereGroups);
			for (String where : wheres) {
				addWhere(where);
			}
			for (String group : groups) {
				addGroup(group);
			}
		}
	}

	public Collection<CubeDefinition> singleSelectCubes() {
		Collection<CubeDefinition> cubes = new ArrayList<CubeDefinition>();
		for (SelectExpression expr : selects) {
			cubes.add(forSelectExpression(expr));
		}
		return cubes;
	}

	public CubeDefinition forSelectExpression(SelectExpression expr) {
		CubeDefinition cube = new CubeDefinition();
		cube.tableName = tableName;
		// The where and group lists are shared by reference, so adding to one cube's wheres also
		// changes the other cube's.
		cube.wheres = wheres;
		cube.groups = groups;
		cube.selects.add(expr);
		return cube;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addSelect(SelectExpression select) {
		selects.add(select);
	}

	public void addWhere(String where) {
		wheres.add(where);
	}

	public void addGroup(String group) {
		groups.add(group);
	}

	@Override
	public String toString() {
		return toAQLString();
	}

	@Override
	public String toAQLString() {
		StringBuilder builder = new StringBuilder();
		// The output has the shape: selects FROM table [WHERE wheres] [GROUP BY groups], and an
		// empty list drops its clause.
		builder.append(MAINTAIN_TOKEN).append(AQL.joinAQL(selects, ", "));
		builder.append(" FROM ").append(AQL.asIdentifierString(tableName));
		if (!wheres.isEmpty()) {
			builder.append(" WHERE ").append(AQL.asIdentifierList(wheres));
		}
		if (!groups.isEmpty()) {
			builder.append(" GROUP BY ").append(AQL.asIdentifierList(groups));
		}
		return builder.toString();
	}

	public String singleSelectString() {
		// Throws ServerException unless there is exactly one select.
		if (selects.size() != 1)
			throw new ServerException("Expecting single select but there were "
					+ selects.size() + ": " + selects);
		return selects.get(0).toAQLString();
	}

}
