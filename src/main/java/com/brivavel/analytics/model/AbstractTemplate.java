package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.metrics.BaseAggregateUsageTracker;
import com.brivavel.util.JSONic;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A select on a table together with the query patterns (where/group choices) it can answer. The
 * patterns decide which row/column models are stored for the select.
 */
public abstract class AbstractTemplate<T extends AbstractTemplate<T, S>, S extends AQLPrintable> implements JSONic {
	private static final Logger logger = LoggerFactory.getLogger(AbstractTemplate.class);

	protected final String tableName;
	protected final DataDef types;
	/** Sorted and free of duplicates; addAll changes it in place. */
	public final Set<QueryPattern> patterns;
	private final S select;

	/** One usage tracker per pattern, built on the first recorded read. */
	private Map<QueryPattern, BaseAggregateUsageTracker> trackers;

	/** The patterns are copied; null means none. */
	public AbstractTemplate(String tableName, DataDef types, Collection<QueryPattern> patterns, S select) {
		this.tableName = tableName;
		this.types = types;
		this.patterns = new TreeSet<QueryPattern>();
		if (patterns != null)
			this.patterns.addAll(patterns);
		this.select = select;
	}

	protected abstract T makeNewTemplate(DataDef types, Collection<QueryPattern> patterns, S select);

	public S getSelect() {
		return select;
	}

	public S select() {
		return select;
	}

	public String tableName() {
		return tableName;
	}

	public synchronized void addAll(Collection<QueryPattern> newPatterns) {
		patterns.addAll(newPatterns);
		trackers = null;
	}

	/** Every model that some pattern stores. */
	public Collection<RowColModel> getAllRowColModels() {
		Set<RowColModel> models = new TreeSet<RowColModel>();
		for (QueryPattern p : patterns)
			models.addAll(RowColModel.createModels(types, p.getChoices()));
		return models;
	}

	/** The first pattern that answers the per-dimension where and group values, or null. */
	public QueryPattern findFirstMatch(Object[] where, Object[] group) {
		for (QueryPattern p : patterns)
			if (p.matches(where, group))
				return p;
		return null;
	}

	public boolean matches(Object[] where, Object[] group) {
		return findFirstMatch(where, group) != null;
	}

	public boolean matchesGroup(Group[] group) {
		for (QueryPattern p : patterns)
			if (p.matchesGroup(group))
				return true;
		return false;
	}

	/** The same select with every pattern's group flag on the dimension set to state. */
	public T forceGroup(int dimIndex, boolean state) {
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>();
		for (QueryPattern p : patterns)
			newPatterns.add(p.forceGroup(dimIndex, state));
		return makeNewTemplate(types, newPatterns, select);
	}

	/** The same select with every grouped dimension turned into a where. */
	public T groupToWhere() {
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>();
		for (QueryPattern p : patterns)
			newPatterns.add(p.groupToWhere());
		return makeNewTemplate(types, newPatterns, select);
	}

	/**
	 * Adds to every pattern a twin that also groups on the primary key, so that the select can be
	 * answered per key. Null when there are no patterns.
	 */
	public T ensurePossible(int primaryKeyIndex) {
		if (patterns.isEmpty())
			return null;
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>(patterns);
		for (QueryPattern p : patterns)
			newPatterns.add(p.ensureMustGroup(primaryKeyIndex));
		return makeNewTemplate(types, newPatterns, select);
	}

	/**
	 * The template moved onto new columns: the select, with renamed columns renamed, is parsed
	 * again against them, and the patterns that still make sense are kept. Null when the select no
	 * longer parses or no pattern is left.
	 */
	@SuppressWarnings("unchecked")
	public T revalidate(DataDef newTypes, boolean isIdempotent) {
		S newSelect;
		try {
			newSelect = (S) SelectFactory.parseCompSelect(renameColumns(select.toAQLString(), newTypes), newTypes, isIdempotent);
		} catch (RuntimeException exn) {
			logger.info("Select '{}' no longer valid: {}", select.toAQLString(), exn.getMessage());
			return null;
		}
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>();
		for (QueryPattern p : patterns) {
			QueryPattern newP = p.revalidate(newTypes);
			if (newP != null)
				newPatterns.add(newP);
		}
		if (newPatterns.isEmpty())
			return null;
		return makeNewTemplate(newTypes, newPatterns, newSelect);
	}

	/** The AQL with each column that has another name in newTypes (same dimension id) renamed. */
	private String renameColumns(String aql, DataDef newTypes) {
		for (Dimension<?, ?> dim : types.dims) {
			if (!newTypes.hasDimension(dim.id))
				continue;
			String newName = newTypes.dims[newTypes.indexOf(dim.id)].name;
			if (!newName.equals(dim.name))
				aql = aql.replaceAll("(?<![\\w`])`?" + Pattern.quote(dim.name) + "`?(?![\\w`])",
						Matcher.quoteReplacement(AQL.asIdentifierString(newName)));
		}
		return aql;
	}

	/** A copy without the pattern; null when no pattern would be left. */
	public T removePattern(QueryPattern pattern) {
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>(patterns);
		newPatterns.remove(pattern);
		if (newPatterns.isEmpty())
			return null;
		return makeNewTemplate(types, newPatterns, select);
	}

	/** True when one of the cube's selects is this select and the cube's pattern is one of ours. */
	public boolean matches(CubeDefinition cube) {
		if (!patterns.contains(new QueryPattern(types, cube)))
			return false;
		Set<String> names = SelectFactory.getNames(select);
		for (SelectExpression expr : cube.selects)
			if (names.contains(expr.toAQLString()))
				return true;
		return false;
	}

	/** One CREATE CUBE statement per pattern. */
	public void toAQLString(StringBuilder builder, String table) {
		for (QueryPattern p : patterns) {
			builder.append("CREATE CUBE ").append(select.toAQLString());
			builder.append(" FROM ").append(AQL.asIdentifierString(table));
			String aql = p.toAQLString();
			if (!aql.isEmpty())
				builder.append(" ").append(aql);
			builder.append(";\n");
		}
	}

	/** The select's AQL mapped to the where/group choices of every pattern. */
	public Map<String, Collection<WhereGroupOptionVector>> getWhereGroupOptionsMap() {
		Collection<WhereGroupOptionVector> choices = new ArrayList<WhereGroupOptionVector>();
		for (QueryPattern p : patterns)
			choices.add(p.getChoices());
		Map<String, Collection<WhereGroupOptionVector>> map = new LinkedHashMap<String, Collection<WhereGroupOptionVector>>();
		map.put(select.toAQLString(), choices);
		return map;
	}

	/** Counts a query answered through the pattern and records how long the read took. */
	public synchronized void recordReadLatency(QueryPattern pattern, long timeMillis) {
		if (trackers == null) {
			trackers = new HashMap<QueryPattern, BaseAggregateUsageTracker>();
			// track gives one tracker per pattern, in the order of the patterns.
			Iterator<BaseAggregateUsageTracker> it = BaseAggregateUsageTracker.track(this).iterator();
			for (QueryPattern p : patterns)
				trackers.put(p, it.next());
		}
		BaseAggregateUsageTracker tracker = trackers.get(pattern);
		if (tracker != null) {
			tracker.incrementQueryCount();
			tracker.recordReadLatency(timeMillis);
		}
	}

	public synchronized void clearAllJmxStats() {
		for (BaseAggregateUsageTracker tracker : BaseAggregateUsageTracker.track(this))
			tracker.unregisterMBean();
		trackers = null;
	}

	/** True for a model string that no pattern of the template stores, i.e. one to purge. */
	@SuppressWarnings("rawtypes")
	public static Predicate<String> isNotIn(AbstractTemplate template) {
		final Set<String> models = new HashSet<String>();
		for (Object model : template.getAllRowColModels())
			models.add(model.toString());
		final String name = "isNotIn(" + template.tableName + ": " + template.getSelect() + ")";
		return new Predicate<String>() {
			@Override
			public boolean apply(String model) {
				return !models.contains(model);
			}

			public String toString() {
				return name;
			}
		};
	}

	@Override
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.put("select", select.toAQLString());
		JSONArray patternArray = new JSONArray();
		for (QueryPattern p : patterns)
			patternArray.add(p.json());
		json.put("patterns", patternArray);
		return json;
	}

	@Override
	public String toString() {
		return JsonHelper.jsonOneLine(json());
	}
}
