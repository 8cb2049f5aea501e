package com.brivavel.util;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.PropertyDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Properties whose values are always Strings, with typed getters and setters, and conversions
 * from command-line arguments, maps and AQL property definitions.
 */
public class AProperties extends java.util.Properties implements JSONic, AQLPrintable {

	private static final long serialVersionUID = 1L;

	public AProperties() {
	}

	public AProperties(String[] args) {
		parseParams(args);
	}

	/**
	 * Reads command-line arguments: "k=v" (split at the first '=') sets k to v, a bare "k" sets
	 * k to "true". Leading '-' are dropped from the key.
	 */
	public void parseParams(String[] args) {
		for (String arg : args) {
			String key = StringUtils.substringBefore(arg, "=");
			String value = arg.contains("=") ? StringUtils.substringAfter(arg, "=") : "true";
			setProperty(StringUtils.stripStart(key, "-"), value);
		}
	}

	/**
	 * @return the entries of m, with values as Strings; null values are left out. A null map
	 *         gives no entries.
	 */
	public static AProperties fromMap(Map<?, ?> m) {
		AProperties props = new AProperties();
		if (m != null) {
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (e.getValue() != null)
					props.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		return props;
	}

	public static AProperties fromAQL(List<PropertyDefinition> defs) {
		AProperties props = new AProperties();
		for (PropertyDefinition def : defs)
			props.setProperty(def.getKey(), Utils.toString(def.getValue()));
		return props;
	}

	public AProperties copy() {
		AProperties props = new AProperties();
		props.putAll(this);
		return props;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @throws NumberFormatException if the key is absent or not an int.
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key).trim());
	}

	public int getInt(String key, int def) {
		String value = getProperty(key);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public double getDouble(String key, double def) {
		String value = getProperty(key);
		return value == null ? def : Double.parseDouble(value.trim());
	}

	/**
	 * @return the value split on ',', keeping empty items; null when absent.
	 */
	public String[] getList(String key) {
		String value = getProperty(key);
		return value == null ? null : StringUtils.splitPreserveAllTokens(value, ',');
	}

	public void setBoolean(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	public void setInt(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * @return the entries whose key starts with prefix, with the prefix removed.
	 */
	public AProperties extractByPrefix(String prefix) {
		AProperties props = new AProperties();
		for (String key : stringPropertyNames()) {
			if (key.startsWith(prefix))
				props.setProperty(key.substring(prefix.length()), getProperty(key));
		}
		return props;
	}

	/** Overlays o's entries on these. */
	public void setProps(AProperties o) {
		putAll(o);
	}

	/** Overlays o's entries on these. */
	public void setAll(AProperties o) {
		putAll(o);
	}

	/**
	 * @return a sorted copy of the entries; later changes to either do not reach the other.
	 */
	public Map<String, String> asMap() {
		Map<String, String> map = new TreeMap<String, String>();
		for (String key : stringPropertyNames())
			map.put(key, getProperty(key));
		return map;
	}

	/**
	 * Reads a value of the form "k1:v1, k2:v2" as properties; quotes around keys and values are
	 * dropped. @return def when the key is absent.
	 */
	public AProperties getProperties(String key, AProperties def) {
		String value = getProperty(key);
		if (value == null)
			return def;
		AProperties props = new AProperties();
		for (String item : StringUtils.split(value, ',')) {
			String k = StringUtils.substringBefore(item, ":");
			String v = StringUtils.substringAfter(item, ":");
			props.setProperty(StringUtils.strip(k, " \t'\""), StringUtils.strip(v, " \t'\""));
		}
		return props;
	}

	/**
	 * @return a copy with snake_case keys in camelCase, e.g. max_active becomes maxActive.
	 */
	public AProperties copyToCamelCase() {
		AProperties props = new AProperties();
		for (String key : stringPropertyNames()) {
			String camel = StringUtils.uncapitalize(StringUtils.remove(WordUtils.capitalize(key, new char[] { '_' }), '_'));
			props.setProperty(camel, getProperty(key));
		}
		return props;
	}

	@Override
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.putAll(asMap());
		return json;
	}

	@Override
	public String toAQLString() {
		StringBuilder sb = new StringBuilder();
		toAQLString(sb);
		return sb.toString();
	}

	public void toAQLString(StringBuilder sb) {
		toAQLString(sb, Collections.<String> emptySet());
	}

	/**
	 * Appends "PROPERTIES k1='v1', k2='v2'", leaving out the hidden keys; nothing when no key is
	 * left.
	 */
	public void toAQLString(StringBuilder sb, Set<String> hidden) {
		String sep = "PROPERTIES ";
		for (Map.Entry<String, String> e : asMap().entrySet()) {
			if (hidden.contains(e.getKey()))
				continue;
			sb.append(sep).append(AQL.asIdentifierString(e.getKey())).append('=').append(AQL.asAQLString(e.getValue()));
			sep = ", ";
		}
	}

	/**
	 * Sets the level of the named log4j logger (the root logger for null) to the "debug"
	 * property, when it is set.
	 */
	public void setDebug(String loggerName) {
		String debug = getProperty("debug");
		if (debug == null)
			return;
		Logger logger = loggerName == null ? Logger.getRootLogger() : Logger.getLogger(loggerName);
		logger.setLevel(Level.toLevel(debug));
	}

}
