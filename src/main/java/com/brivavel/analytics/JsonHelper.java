/*
 * Converts between json-smart JSONObject and JSONArray values, plain Java collections and Rhino
 * script objects, reads typed parameters out of JSON maps with defaults, and renders arbitrary
 * objects as indented or one-line JSON text. The typed getters share getObject, which falls back
 * to the default when the map, name or key is absent, and throw ParseException built by
 * cannotConvert when a value can't be turned into the wanted type. asJSON and jsonIndent each test
 * the runtime type in a fixed order and recurse into nested values, so a type matched earlier wins
 * over a later check. json, jsonOneLine and json(obj, depth) all feed jsonIndent, whose
 * depthToOneLine argument decides how many levels are broken across lines.
 */
package com.brivavel.analytics;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.dim.BagDim;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.ComparableList;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.CounterColumn;
import org.apache.cassandra.thrift.Mutation;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsonHelper {
	
	/**
	 * Each element is turned to text with Utils.toString at the same position; a null array gives
	 * null.
	 */
	public static String[] asStringArray(JSONArray arr) {
		if (arr == null)
			return null;
		String[] sArr = new String[arr.size()];
		for (int i = 0; i < sArr.length; i++)
			sArr[i] = Utils.toString(arr.get(i));
		return sArr;
	}

	/**
	 * Wraps map(JSONObject, Function) as a reusable Guava Function, so the same per-value
	 * transform can be passed where a Function is expected; toString shows the wrapped function.
	 */
	public static <X> Function<JSONObject,JSONObject> applyMap(final Function<X,?> func) {
		return new Function<JSONObject,JSONObject>() {

			@Override
			public JSONObject apply(JSONObject json) {
				return map(json, func);
			}
			
			@Override
			public String toString() {
				return "applyToMap(" + func.toString() + ")";
			}
		};
	}
	
	/**
	 * Apply a function to every element of an array.
	 */
	public static <X> Function<JSONArray,JSONArray> applyArray(final Function<X,?> func) {
		return new Function<JSONArray,JSONArray>() {

			@Override
			public JSONArray apply(JSONArray arr) {
				return map(arr, func);
			}
			
			@Override
			public String toString() {
				return "applyToArray(" + func.toString() + ")";
			}
		};
	}
	
	/**
	 * Apply a function to every value in a map.
	 */
	@SuppressWarnings("unchecked")
	public static <X> JSONObject map(JSONObject from, Function<X, ?> func) {
		// A null function returns the input object itself, not a copy, so the caller may get back
		// the instance it passed in.
		if (from == null)
			return null;
		if (func == null)
			return from;
		// Otherwise a new object is filled with every key and the function's result for its value;
		// the cast to X is unchecked, so a value of another type fails only when func uses it.
		JSONObject ret = new JSONObject();
		for (Map.Entry<String,Object> entry: from.entrySet()) {
			String key = entry.getKey();
			X fromValue = (X)entry.getValue();
			Object toValue = func.apply(fromValue);
			ret.put(key, toValue);
		}
		return ret;
	}
	
	/**
	 * Apply a function to every element of an array.
	 */
	@SuppressWarnings("unchecked")
	public static <X> JSONArray map(JSONArray from, Function<X,?> func) {
		if (from == null)
			return null;
		// As with the object form, a null function hands back the same array; otherwise a new
		// array of the same size and order is built.
		if (func == null)
			return from;
		JSONArray ret = new JSONArray();
		for (Object fromValue: from) {
			Object toValue = func.apply((X)fromValue);
			ret.add(toValue);
		}
		return ret;
	}
	
	/**
	 * Writes each entry as "key: value" joined by ", " in the map's iteration order, e.g. {a:1,
	 * b:2} gives "a: 1, b: 2".
	 */
	public static String commaSeparated(JSONObject json) {
		if (json == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String,Object> entry: json.entrySet()) {
			builder.append(entry.getKey() + ": " + entry.getValue() + ", ");
		}
		// Drops the ", " left after the last entry; an empty object yields an empty string.
		if (builder.length() > 0)
			builder.setLength(builder.length() - 2);
		return builder.toString();
	}
	
	/**
	 * Builds rather than throws the error, so callers write throw cannotConvert(...).
	 */
	private static ParseException cannotConvert(String type, Object obj, String param) {
		return new ParseException("Cannot convert '" + obj + "' to " + type + " for parameter '" + param + "'");
	}
	
	/**
	 * Keeps the conversion failure as the cause and appends its message.
	 */
	private static ParseException cannotConvert(String type, Object obj, String param, Exception exn) {
		return new ParseException("Cannot convert '" + obj + "' to " + type + " for parameter '" + param + "': " + exn.getMessage(), exn);
	}

	/**
	 * A missing map, name or key gives the default; a key present with a null value gives null,
	 * which each typed getter maps back to its default.
	 */
	private static Object getObject(Map<String,Object> json, String param, Object defaultValue) {
		if (json == null || param == null)
			return defaultValue;
		if (!json.containsKey(param))
			return defaultValue;
		return json.get(param);
	}
	
	/**
	 * Numbers are truncated by intValue, so 2.9 gives 2; strings go through Integer.parseInt, with
	 * the empty string counting as absent and text such as "2.5" raising ParseException. A missing
	 * key returns the boxed default from getObject, which then takes the Number branch.
	 */
	public static int getInt(JSONObject json, String param, int defaultValue) {
		Object obj = getObject(json, param, defaultValue);
		if (obj == null) 
			return defaultValue;
		if (obj instanceof Number) {
			return ((Number)obj).intValue();
		}
		if (obj instanceof String) {
			String str = (String)obj;
			if ("".equals(str))
				return defaultValue;
			try {
				return Integer.parseInt(str);
			} catch (Exception exn) {
				throw cannotConvert("Integer",str,param,exn);
			}
		}
		// Any other type, such as a Boolean or a nested object, cannot be converted.
		throw cannotConvert("Integer", obj, param);
	}
	
	/**
	 * Same rules as getInt, using longValue truncation and Long.parseLong.
	 */
	public static long getLong(JSONObject json, String param, long defaultValue) {
		Object obj = getObject(json, param, defaultValue);
		if (obj == null) 
			return defaultValue;
		if (obj instanceof Number) {
			Number num = (Number)obj;
			return num.longValue();
		}
		if (obj instanceof String) {
			String str = (String)obj;
			if ("".equals(str))
				return defaultValue;
			try {
				return Long.parseLong(str);
			} catch (Exception exn) {
				throw cannotConvert("Long",str,param,exn);
			}
		}
		throw cannotConvert("Long", obj, param);
	}
	
	/**
	 * Only a Boolean or a String is accepted; Boolean.parseBoolean maps "true" in any letter case
	 * to true and every other non-empty string, such as "yes" or "1", to false.
	 */
	public static boolean getBoolean(Map<String,Object> map, String param, boolean defaultValue) {
		Object obj = getObject(map, param, defaultValue);
		if (obj == null)
			return defaultValue;
		if (obj instanceof Boolean)
			return (Boolean)obj;
		if (obj instanceof String) {
			String str = (String)obj;
			if ("".equals(str))
				return defaultValue;
			try {
				return Boolean.parseBoolean(str);
			} catch (Exception exn) {
				throw cannotConvert("Boolean",str,param,exn);
			}
		}
		throw cannotConvert("Boolean", obj, param);
	}
	
	/**
	 * Follows getInt's rules; strings accept whatever Double.parseDouble does, including forms
	 * such as "1e3".
	 */
	public static double getDouble(JSONObject json, String param, double defaultValue) {
		Object obj = getObject(json, param, defaultValue);
		if (obj == null) 
			return defaultValue;
		if (obj instanceof Number) {
			Number num = (Number)obj;
			return num.doubleValue();
		}
		if (obj instanceof String) {
			String str = (String)obj;
			if ("".equals(str))
				return defaultValue;
			try {
				return Double.parseDouble(str);
			} catch (Exception exn) {
				throw cannotConvert("Double",str,param,exn);
			}
		}
		throw cannotConvert("Double", obj, param);
	}
	
	/**
	 * Any non-null value is accepted and returned as its toString text, so the number 5 becomes
	 * "5".
	 */
	public static String getString(JSONObject json, String param, String defaultValue) {
		Object obj = getObject(json, param, defaultValue);
		if (obj == null)
			return defaultValue;
		else
			return obj.toString();
	}

	/**
	 * Shallow copy: a new top-level object holding the same value references, so nested objects
	 * and arrays stay shared with the source.
	 */
	public static JSONObject copy(JSONObject json) {
		if (json == null)
			return null;
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, Object> entry : json.entrySet())
			ret.put(entry.getKey(), entry.getValue());
		return ret;
	}
	
	/**
	 * Each JSONic element is replaced by its json() form; other elements are added as they are,
	 * without deeper conversion.
	 */
	public static JSONArray asJSONArray(Object[] arr) {
		if (arr == null)
			return null;
		JSONArray ret = new JSONArray();
		for (Object obj : arr) {
			if (obj instanceof JSONic)
				ret.add(((JSONic) obj).json());
			else
				ret.add(obj);
		}
		return ret;
	}

	/**
	 * Same element conversion as the Object[] form, for any Iterable.
	 */
	public static JSONArray asJSONArray(Iterable iterable) {
		if (iterable == null)
			return null;
		JSONArray ret = new JSONArray();
		for (Object obj : iterable) {
			if (obj instanceof JSONic)
				ret.add(((JSONic)obj).json());
			else
				ret.add(obj);
		}
		return ret;
	}

	/**
	 * A String[] argument resolves to this overload rather than the Object[] one, and its strings
	 * are added unchanged.
	 */
	public static JSONArray asJSONArray(String... values) {
		if (values == null)
			return null;
		JSONArray ret = new JSONArray();
		for (String value : values)
			ret.add(value);
		return ret;
	}
	
	/**
	 * A Collection argument selects this overload over the Iterable one; both convert elements the
	 * same way.
	 */
	public static JSONArray asJSONArray(Collection collection) {
		if (collection == null)
			return null;
		JSONArray ret = new JSONArray();
		for (Object obj : collection) {
			if (obj instanceof JSONic)
				ret.add(((JSONic) obj).json());
			else
				ret.add(obj);
		}
		return ret;
	}
	
	/**
	 * Copies the elements into a new array in order, without converting them.
	 */
	public static Object[] asObjectArray(JSONArray event) {
		if (event == null)
			return null;
		Object[] arr = new Object[event.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = event.get(i);
		return arr;
	}

	/**
	 * A JSON array becomes a list of its elements as text; any other non-null value becomes a
	 * one-element list, so "a" gives ["a"]. A missing or null value gives null, not an empty list.
	 */
	public static List<String> getStringList(JSONObject json, String param) {
		if (json == null || param == null )
			return null;
		Object obj = json.get(param);
		if (obj == null)
			return null;
		List<String> ret = new ArrayList<String>();
		if (obj instanceof JSONArray) {
			JSONArray arr = (JSONArray)obj;
			for (Object jao : arr)
				ret.add(Utils.toString(jao));
		} else {
			ret.add(Utils.toString(obj));
		}
		return ret;
	}
	
	/**
	 * Returns a key-sorted TreeMap of the nested object's values as text; a value that is present
	 * but not a JSON object gives an empty map, while a missing or null one gives null.
	 */
	public static Map<String,String> getStringMap(JSONObject json, String param) {
		if (json == null || param == null)
			return null;
		Object obj = json.get(param);
		if (obj == null)
			return null;
		Map<String,String> map = new TreeMap<String,String>();
		if (obj instanceof JSONObject) {
			for (Map.Entry<String, Object> entry : ((JSONObject)obj).entrySet())
				map.put(entry.getKey(), Utils.toString(entry.getValue()));
		}
		return map;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object asJSON(Object obj) {
		if (obj == null)
			return null;
		// JSON containers and these scalars are returned as they are, so the contents of a
		// JSONObject or JSONArray are not converted again.
		if (obj instanceof JSONObject || obj instanceof JSONArray 
				|| obj instanceof Long || obj instanceof Integer || obj instanceof Double
				|| obj instanceof Short || obj instanceof String)
			return obj;
		if (obj instanceof JSONic)
			return ((JSONic)obj).json();
		// Other collections become arrays and maps become objects, each element or value converted
		// recursively.
		if (obj instanceof Collection) {
			JSONArray arr = new JSONArray();
			for (Object collObj : (Collection)obj)
				arr.add(asJSON(collObj));
			return arr;
		}
		// ComparableList is unwrapped to its items, which are converted recursively.
		if (obj instanceof ComparableList)
			return asJSON(((ComparableList)obj).items);
		if (obj instanceof Map) {
			JSONObject ret = new JSONObject();
			for (Object mapObj : ((Map)obj).entrySet()) {
				Map.Entry entry = (Map.Entry)mapObj;
				Object keyObj = entry.getKey();
				// Non-string keys become their toString text, e.g. an Integer key 3 becomes "3".
				String key = (keyObj instanceof String) ? (String) keyObj : keyObj.toString();
				ret.put(key,asJSON(entry.getValue()));
			}
			return ret;
		}
		// ScriptableObject implements Scriptable, so it must be tested first: script objects
		// become JSON objects and any other Scriptable becomes an array.
		if (obj instanceof ScriptableObject) {
			return asJSONObject((ScriptableObject)obj);
		}
		if (obj instanceof Scriptable) {
			return asJSONArray((Scriptable)obj);
		}
		// Any remaining type, including Boolean and Float, comes back as its toString text.
		return obj.toString();
	}
	
	/**
	 * A null argument passes through asMap and asJSON and comes back as null.
	 */
	public static JSONObject asJSONObject(ScriptableObject scriptable) {
		return (JSONObject)asJSON(asMap(scriptable));
	}
	
	/**
	 * Reads every id from getAllIds and fetches each property by its text name, so numeric indices
	 * become string keys; the TreeMap orders keys as strings, e.g. "10" before "2". Values are
	 * left unconverted here.
	 */
	public static Map<String,Object> asMap(ScriptableObject scriptable) {
		if (scriptable == null)
			return null;
		Map<String,Object> map = new TreeMap<String, Object>();
		Object[] ids = scriptable.getAllIds();
		for (Object idObj : ids) {
			String key = idObj.toString();
			Object value = ScriptableObject.getProperty(scriptable, idObj.toString());
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Key-sorted shallow copy of the object's entries.
	 */
	public static Map<String,Object> asMap(JSONObject json) {
		if (json == null)
			return null;
		Map<String,Object> ret = new TreeMap<String, Object>();
		ret.putAll(json);
		return ret;
	}
	
	/**
	 * Reads indices 0 to n-1, where n is the number of ids from getIds, so it expects those ids to
	 * be exactly the dense indices; each value goes through asJSON.
	 */
	public static JSONArray asJSONArray(Scriptable scriptable) {
		JSONArray ret = new JSONArray();
		long length = scriptable.getIds().length;
		for (int i = 0; i < length; i++) {
			Object value = asJSON(scriptable.get(i, null));
			ret.add(value);
		}
		return ret;
	}

	/**
	 * Keeps each key and converts its value with asJSON.
	 */
	public static JSONObject asJSONObject(Map<String,?> map) {
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet())
			ret.put(entry.getKey(), asJSON(entry.getValue()));
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	public static JSONObject asJSONObjectMap(Map map) {
		JSONObject ret = new JSONObject();
		for (Object obj : map.entrySet()) {
			Map.Entry entry = (Map.Entry)obj;
			ret.put(entry.getKey().toString(), asJSON(entry.getValue()));
		}
		return ret;
	}
	
	/**
	 * Parses with parseWithException and rewraps the parser's checked exception as ParseException;
	 * because of the cast, valid JSON that is not an object, such as "[1]", fails with
	 * ClassCastException.
	 */
	public static JSONObject asJSONObject(String json) {
		if (json == null)
			return null;
		try {
			return (JSONObject)JSONValue.parseWithException(json);
		} catch (net.minidev.json.parser.ParseException exn) {
			throw new ParseException(exn);
		}
	}
	
	/**
	 * Uses JSONValue.parse rather than parseWithException, so parse failures are not turned into
	 * ParseException; non-object JSON still fails the cast.
	 */
	public static final Function<String,JSONObject> JSONIFY = new Function<String,JSONObject>() {

		@Override
		public JSONObject apply(String str) {
			return (JSONObject)JSONValue.parse(str);
		}
		
	};
	
	/* pretty printing */
	
	public static String json(Object obj) {
		// Integer.MAX_VALUE levels before collapsing means every nested container is spread over
		// lines.
		return json(obj, Integer.MAX_VALUE);
	}
	
	public static String jsonOneLine(Object obj) {
		// Depth 0 collapses from the top, so the whole value is on one line, e.g. a map with "a"
		// holding [1, 2] prints as { "a": [ 1, 2 ] }.
		return json(obj, 0);
	}
	
	/**
	 * Levels up to depthToOneLine deep are spread over lines with three-space indentation and
	 * deeper ones go on one line; a null value gives null, not the text "null".
	 */
	public static String json(Object obj, int depthToOneLine) {
		if (obj == null)
			return null;
		StringBuilder sb = new StringBuilder();
		jsonIndent(sb, obj, "", "   ", depthToOneLine, false);
		return sb.toString();
	}
	
	/**
	 * Returns a Guava Function that renders any value with jsonOneLine.
	 */
	public static <X> Function<X,String> fJsonOneLine() {
		return new Function<X,String>() {

			@Override
			public String apply(X obj) {
				return jsonOneLine(obj);
			}
			
		}; 	
	}
	
	/**
	 * Appends obj to builder: indent is the current line prefix, tab the extra prefix per level,
	 * depthToOneLine the number of levels still spread over lines, and skipFirst suppresses the
	 * leading indent when the value follows a key or rewraps a value whose indent was already
	 * written.
	 */
	@SuppressWarnings({ "unchecked" })
	private static void jsonIndent(StringBuilder builder, Object obj, final String indent,
			String tab, int depthToOneLine, boolean skipFirst) {
		// Inside a one-line run the depth has gone negative, so no prefix is added.
		if (!skipFirst && depthToOneLine >= 0)
			builder.append(indent);
		int depth = depthToOneLine - 1;
		final String sep;
		final String nextTab; 
		final String nextIndent;
		// With depth left, items are separated by newlines and nested one tab deeper; at 0 or
		// below a space separates them and indentation stops growing. E.g. json(map, 1) puts each
		// key of the top map on its own line, while each value, taking depth 0, prints on one
		// line.
		if (depthToOneLine > 0) {
			sep = "\n";
			nextTab = tab;
			nextIndent = indent + nextTab; 
		} else {
			sep = " ";
			nextTab = ""; 
			nextIndent = indent;
		}
		if (obj == null) {
			builder.append("null");
		} else if (obj instanceof Object[]) {
			Object[] arr = (Object[])obj;
			builder.append("[").append(sep);
			for (int i = 0; i < arr.length; i++) {
				Object item = arr[i];
				jsonIndent(builder,item,nextIndent,nextTab, depth, false);
				if (i < arr.length - 1)
					builder.append(",").append(sep);
			}
			builder.append(sep);
			// The closing bracket is aligned with the opening indent only when this level broke
			// lines, that is when depth is 0 or more.
			if (depth >= 0)
				builder.append(indent);
			builder.append("]");
		} else if (obj instanceof Map) {
			Map map = (Map)obj;
			builder.append("{").append(sep);
			for (Iterator<Map.Entry<?,?>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<?,?> entry = iterator.next();
				// Each key is written with its toString between quotes, without escaping, and its
				// value follows on the same line through skipFirst.
				if (depth >= 0)
					builder.append(nextIndent);
				builder.append("\"").append(entry.getKey()).append("\": ");
				jsonIndent(builder,entry.getValue(), nextIndent, nextTab, depth, true);
				if (iterator.hasNext())
					builder.append(",").append(sep);
			}
			builder.append(sep);
			if (depth >= 0)
				builder.append(indent);
			builder.append("}");
		} else if (obj instanceof boolean[]) {
			builder.append(Arrays.toString((boolean[])obj));
		} else if (obj instanceof int[]) {
			builder.append(Arrays.toString((int[])obj));
		} else if (obj instanceof double[]) {
			builder.append(Arrays.toString((double[])obj));
		} else if (obj instanceof long[]) {
			builder.append(Arrays.toString((long[])obj));
		} else if (obj instanceof float[]) {
			builder.append(Arrays.toString((float[])obj));
		} else if (obj instanceof byte[]) {
			builder.append(ByteUtils.hex((byte[])obj));
		} else if (obj instanceof ByteBuffer) {
			builder.append(ByteUtils.hex((ByteBuffer)obj));
		} else if (obj instanceof Map.Entry){
			Map.Entry pair = (Map.Entry)obj;
			jsonIndent(builder, new Object[] {pair.getKey(),pair.getValue()}, indent, nextTab, depth, true);
		} else if (obj instanceof Collection) {
			Object[] arr = ((Collection)obj).toArray();
			jsonIndent(builder, arr, indent, nextTab, depth, true);
		} else if (obj instanceof Key) {
			// Key values are collected by position into an array.
			Key key = (Key)obj;
			Object[] arr = new Object[key.size()];
			for (int i = 0; i < arr.length; i++)
				arr[i] = key.value(i);
			jsonIndent(builder, arr, indent, nextTab, depth, true);
		} else if (obj instanceof Mutation) {
			// Counter columns render as [hex name, counter value], other columns as [hex name, hex
			// value].
			Mutation mutation = (Mutation)obj;
	        ColumnOrSuperColumn cosc = mutation.column_or_supercolumn;
	        Object[] arr = new Object[2];
	        if (cosc.counter_column != null) {
	        	CounterColumn col = cosc.counter_column;
	        	arr[0] = ByteUtils.hex(col.name);
	        	arr[1] = col.value;
	        } else {
	        	Column c = cosc.column;
	        	arr[0] = ByteUtils.hex(c.name);
	        	arr[1] = ByteUtils.hex(c.value);
	        }
	        jsonIndent(builder,arr,indent,nextTab,depth,true);
		} else if (obj instanceof RowColModelSet) {
			jsonIndent(builder, ((RowColModelSet)obj).getMap(), indent, nextTab, depth, true);
		} else if (obj instanceof JSONic) {
			jsonIndent(builder, ((JSONic)obj).json(), indent, nextTab, depth, true);
		} else if (obj instanceof BagDim.BagType) {
			builder.append(((BagDim.BagType)obj).jsonString);
		} else if (obj instanceof Component) {
			jsonIndent(builder, ((Component)obj).value(), indent, nextTab, depth, true);
		} else if (obj instanceof Integer || obj instanceof Long || obj instanceof Short){
			builder.append(obj);
		} else if (obj instanceof Float){
			if(Float.isNaN((Float)obj) || Float.isInfinite((Float)obj))
				builder.append("null");
			else
				builder.append(obj);
		} else if (obj instanceof Double){
			if(Double.isNaN((Double)obj) || Double.isInfinite((Double)obj))
				builder.append("null");
			else
				builder.append(obj);
		} else if (obj instanceof Boolean) {
			builder.append(obj);
		} else if (obj instanceof String) {
			String escaped = JSONValue.escape((String)obj);
			builder.append("\"").append(escaped).append("\"");
		} else if (obj instanceof ComparableAdapter) {
			jsonIndent(builder, ((ComparableAdapter)obj).value, indent, tab, depthToOneLine, skipFirst);
		} else if (obj instanceof Scriptable) {
			jsonIndent(builder, asJSON(obj), indent, tab, depthToOneLine, skipFirst);
		} else if (obj instanceof ComparableList) {
			jsonIndent(builder, asJSON(obj), indent, tab, depthToOneLine, skipFirst);
		} else
			builder.append("\"" + obj.toString() + "\"");

	}

}
