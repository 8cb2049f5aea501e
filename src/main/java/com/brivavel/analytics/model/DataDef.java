package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.ColumnDefinition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.dim.BagDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.EnumDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.util.WhereGroupOption;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.antlr.runtime.RecognitionException;

/**
 * The columns of a table: an ordered array of dimensions, with the conversions between keys,
 * value arrays and name-to-value maps that follow from it.
 */
public class DataDef {
	public final Dimension<?, ?>[] dims;
	public final String[] dimNames;
	public final int length;

	/**
	 * Compares keys dimension by dimension: enum dimensions in declaration order, the others by
	 * value ignoring buckets, with null components last.
	 */
	public final Comparator<Key> keyComparator;

	public final Function<Key, Map<String, Object>> mapOfKeyFn = new Function<Key, Map<String, Object>>() {
		@Override
		public Map<String, Object> apply(Key key) {
			return mapOfKey(key);
		}
	};

	public final Function<Map<String, Object>, Key> keyOfMapFn = new Function<Map<String, Object>, Key>() {
		@Override
		public Key apply(Map<String, Object> map) {
			return keyOfMap(map);
		}
	};

	/** A key as the one-line JSON text of its name-to-value map. */
	public final Function<Key, String> stringOfKeyFn = new Function<Key, String>() {
		@Override
		public String apply(Key key) {
			return JsonHelper.jsonOneLine(JsonHelper.asJSONObject(mapOfKey(key)));
		}
	};

	public final Function<String, Key> keyOfStringFn = new Function<String, Key>() {
		@Override
		public Key apply(String str) {
			return keyOfMap(JsonHelper.asJSONObject(str));
		}
	};

	public DataDef(Dimension<?, ?>[] dims) {
		this.dims = dims;
		this.length = dims.length;
		this.dimNames = new String[length];
		for (int i = 0; i < length; i++)
			dimNames[i] = dims[i].name;
		this.keyComparator = makeKeyComparator(dims);
	}

	/** Dimension ids are assigned in turn, each one above the highest so far. */
	public static DataDef make(List<ColumnDefinition> columns) {
		Dimension<?, ?>[] dims = new Dimension[columns.size()];
		int maxId = -1;
		for (int i = 0; i < dims.length; i++) {
			dims[i] = DimensionFactory.make(columns.get(i), maxId);
			maxId = Math.max(maxId, dims[i].id);
		}
		return new DataDef(dims);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Comparator<Key> makeKeyComparator(final Dimension<?, ?>[] dims) {
		final Comparator[] cmps = new Comparator[dims.length];
		for (int i = 0; i < dims.length; i++) {
			if (dims[i] instanceof EnumDim) {
				cmps[i] = ((EnumDim) dims[i]).indexOrder;
			} else {
				cmps[i] = new Comparator<Component>() {
					@Override
					public int compare(Component c1, Component c2) {
						if (c1 == null)
							return c2 == null ? 0 : 1;
						if (c2 == null)
							return -1;
						return c1.compareNoBucket(c2);
					}
				};
			}
		}
		return new Comparator<Key>() {
			@Override
			public int compare(Key k1, Key k2) {
				for (int i = 0; i < cmps.length; i++) {
					int cmp = cmps[i].compare(k1.comp(i), k2.comp(i));
					if (cmp != 0)
						return cmp;
				}
				return 0;
			}

			public String toString() {
				return "keyComparator";
			}
		};
	}

	/**
	 * The index of the named column; an exact match wins over one that differs only in case.
	 * Throws ParseException for an unknown name.
	 */
	public int indexOf(String name) {
		return indexOf(name, true);
	}

	/** As indexOf(name), but gives -1 for an unknown name unless mustExist. */
	public int indexOf(String name, boolean mustExist) {
		name = AQL.stripBackticks(name);
		for (int i = 0; i < length; i++)
			if (dimNames[i].equals(name))
				return i;
		for (int i = 0; i < length; i++)
			if (dimNames[i].equalsIgnoreCase(name))
				return i;
		if (mustExist)
			throw new ParseException("Unknown column '" + name + "'; columns are " + Arrays.toString(dimNames));
		return -1;
	}

	/** The index of the dimension with the given id; IllegalArgumentException if there is none. */
	public int indexOf(int dimId) {
		for (int i = 0; i < length; i++)
			if (dims[i].id == dimId)
				return i;
		throw new IllegalArgumentException("No dimension with id " + dimId + " in " + this);
	}

	public boolean hasDimension(String name) {
		return indexOf(name, false) >= 0;
	}

	public boolean hasDimension(int dimId) {
		for (int i = 0; i < length; i++)
			if (dims[i].id == dimId)
				return true;
		return false;
	}

	/** The highest dimension id, or -1 when there are no dimensions. */
	public int maxDimId() {
		int maxId = -1;
		for (int i = 0; i < length; i++)
			maxId = Math.max(maxId, dims[i].id);
		return maxId;
	}

	/** The index of the first time dimension; -1 if there is none, unless mustExist. */
	public int timeIndex(boolean mustExist) {
		for (int i = 0; i < length; i++)
			if (dims[i] instanceof TimeDim)
				return i;
		if (mustExist)
			throw new IllegalArgumentException("No time dimension found in " + this);
		return -1;
	}

	public List<Integer> bagDimIndices() {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < length; i++)
			if (dims[i] instanceof BagDim)
				indices.add(i);
		return indices;
	}

	public Dimension.BucketPair[] getBucketPairsForDim(int dimIndex, WhereGroupOption option) {
		return dims[dimIndex].generateBucketChoices()[option.ordinal()];
	}

	/** One model group per dimension, parsed from the group on that dimension. */
	@SuppressWarnings("rawtypes")
	public ModelGroup[] getGroups(AbstractBooleanCondition[] wheres, Group[] groups) {
		ModelGroup[] modelGroups = new ModelGroup[length];
		for (int i = 0; i < length; i++)
			modelGroups[i] = dims[i].parseGroup(groups[i]);
		return modelGroups;
	}

	public GroupOrder repackageGroups(List<Group> groups) {
		return new GroupOrder(this, groups);
	}

	/**
	 * The map's values in dimension order. A missing column gives null when allowMissing, else
	 * throws; a name that is no column throws unless allowExtra.
	 */
	public Object[] toValues(Map<String, Object> map, boolean allowMissing, boolean allowExtra) {
		checkExtra(map, allowExtra);
		Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			String key = keyFor(map, i);
			if (key != null)
				values[i] = map.get(key);
			else if (!allowMissing)
				throw new ParseException("Missing value for column '" + dimNames[i] + "'");
		}
		return values;
	}

	/** The map's key naming column i: the exact name if present, else one that resolves to it; null if none. */
	private String keyFor(Map<String, Object> map, int i) {
		if (map.containsKey(dimNames[i]))
			return dimNames[i];
		for (String name : map.keySet())
			if (name != null && indexOf(name, false) == i)
				return name;
		return null;
	}

	private void checkExtra(Map<String, Object> map, boolean allowExtra) {
		if (allowExtra)
			return;
		for (String name : map.keySet())
			if (indexOf(name, false) < 0)
				throw new ParseException("Unknown column '" + name + "'; columns are " + Arrays.toString(dimNames));
	}

	public Object[] objArrayOfMap(Map<String, Object> map, boolean allowMissing, boolean allowExtra) {
		return toValues(map, allowMissing, allowExtra);
	}

	/**
	 * A new map holding exactly the table's columns, each value parsed by its dimension. Missing
	 * columns take the dimension's default value when allowMissing, else throw; unknown names
	 * throw unless allowExtra.
	 */
	public Map<String, Object> validateAndFill(Map<String, Object> map, boolean allowMissing, boolean allowExtra) {
		checkExtra(map, allowExtra);
		Map<String, Object> filled = new LinkedHashMap<String, Object>();
		for (int i = 0; i < length; i++) {
			Object value;
			String key = keyFor(map, i);
			if (key != null) {
				Component<?, ?> c = dims[i].parse(map.get(key));
				value = c == null ? null : c.value();
			} else if (allowMissing) {
				value = dims[i].getDefaultValue();
			} else {
				throw new ParseException("Missing value for column '" + dimNames[i] + "'");
			}
			filled.put(dimNames[i], value);
		}
		return filled;
	}

	/** Values paired with the first values.length column names, in order. */
	public Map<String, Object> mapOfValues(Object[] values) {
		if (values.length > length)
			throw new ParseException("Too many values " + Arrays.toString(values) + " for columns " + Arrays.toString(dimNames));
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < values.length; i++)
			map.put(dimNames[i], values[i]);
		return map;
	}

	public Map<String, Object> mapOfValues(Collection<?> values) {
		return mapOfValues(values.toArray());
	}

	public JSONObject toJSON(Object[] values) {
		return JsonHelper.asJSONObject(mapOfValues(values));
	}

	public JSONObject asJSONObject(Object[] values) {
		return toJSON(values);
	}

	private Map<String, Object> mapOfKey(Key key) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < length; i++)
			map.put(dimNames[i], key.value(i));
		return map;
	}

	/** A key of each column's value parsed by its dimension. */
	public Key keyOfMap(Map<String, Object> map) {
		Key key = new Key(length);
		for (int i = 0; i < length; i++)
			key.setComp(i, dims[i].parse(map.get(dimNames[i])));
		return key;
	}

	/**
	 * The templates in a JSON query definition. "select" holds one select, or an array of them
	 * that share the same patterns.
	 */
	public List<QueryTemplate> qtListFromJSON(String tableName, JSONObject json, boolean isIdempotent) throws RecognitionException {
		List<QueryTemplate> templates = new ArrayList<QueryTemplate>();
		Object selectObj = json.get("select");
		if (selectObj instanceof JSONArray) {
			for (Object select : (JSONArray) selectObj) {
				JSONObject single = JsonHelper.copy(json);
				single.put("select", select);
				templates.add(QueryTemplate.qtFromJSON(tableName, this, single, isIdempotent));
			}
		} else {
			templates.add(QueryTemplate.qtFromJSON(tableName, this, json, isIdempotent));
		}
		return templates;
	}

	public DataDef alterAddDimension(Dimension<?, ?> dim, int pos) {
		List<Dimension<?, ?>> newDims = new ArrayList<Dimension<?, ?>>(Arrays.asList(dims));
		newDims.add(pos, dim);
		return new DataDef(newDims.toArray(new Dimension[newDims.size()]));
	}

	public DataDef alterDropDimension(String name) {
		int index = indexOf(name);
		List<Dimension<?, ?>> newDims = new ArrayList<Dimension<?, ?>>(Arrays.asList(dims));
		newDims.remove(index);
		return new DataDef(newDims.toArray(new Dimension[newDims.size()]));
	}

	public DataDef alterRenameDimension(String oldName, String newName) {
		int index = indexOf(oldName);
		Dimension<?, ?>[] newDims = dims.clone();
		newDims[index] = dims[index].copy();
		newDims[index].name = newName;
		return new DataDef(newDims);
	}

	/**
	 * The column list of CREATE TABLE: "(a TYPE,\nb TYPE PRIMARY KEY)\n", the primary key column,
	 * if any, marked PRIMARY KEY.
	 */
	public void toAQLString(StringBuilder builder, int primaryKeyIndex) {
		builder.append("(");
		for (int i = 0; i < length; i++) {
			if (i > 0)
				builder.append(",\n");
			builder.append(dims[i].toAQLString());
			if (i == primaryKeyIndex)
				builder.append(" PRIMARY KEY");
		}
		builder.append(")\n");
	}

	@Override
	public String toString() {
		return Arrays.toString(dimNames);
	}
}
