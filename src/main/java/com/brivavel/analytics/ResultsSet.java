package com.brivavel.analytics;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.RangeTypeDefinition;
import com.brivavel.analytics.aql.statement.type.TimeBucketDef;
import com.brivavel.analytics.bird.DrillType;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.LongBucketifier;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.minidev.json.JSONArray;

import org.antlr.runtime.RecognitionException;

/**
 * API representation of the resultset of a query.
 */
public class ResultsSet implements Iterator<ResultsRow> {
	/** headers[0] is names, headers[1] is types */
	private final List<ResultsRow> headers;
	/**
	 * Not final because toString swaps in a buffered copy after draining it.
	 */
	private Iterator<ResultsRow> results;

	/**
	 * Expects the array's first two rows to be the names header and then the types header; all
	 * later rows stay lazy and are read only while iterating.
	 */
	public static ResultsSet fromJSON(JSONArray arr) {
		Iterator<ResultsRow> rowIterator =
				IteratorUtils.map(arr.iterator(), new Function<Object, ResultsRow>() {
					public ResultsRow apply(Object obj) {
						JSONArray rowArray = (JSONArray) obj;
						return ResultsRow.resultsRowOfJSON(rowArray);
					}
				});
		List<ResultsRow> header = new ArrayList<ResultsRow>();
		header.add(rowIterator.next());
		header.add(rowIterator.next());
		return new ResultsSet(header, rowIterator);
	}

	public ResultsSet(List<ResultsRow> headers, Iterator<ResultsRow> results) {
		this.headers = headers;
		this.results = results;
	}

	public List<ResultsRow> getHeaders() {
		return headers;
	}

	public DataDef asDataDef(String typesName, List<Group> groups) {
		Map<String, Group> groupMap = new HashMap<String, Group>();
		for (Group group : groups) {
			// Keyed by upper-cased column name so header names match groups case-insensitively; if
			// two groups share a name, the later one wins.
			groupMap.put(Utils.toUpperCase(group.columnName), group);
		}
		if (headers == null || headers.size() < 2) {
			throw new ServerException("Cannot extract dimension types: too few headers:\n" + headers);
		} else {
			ResultsRow namesRow = headers.get(0), typesRow = headers.get(1);
			Dimension[] dims = new Dimension[namesRow.size()];

			for (int i = 0; i < namesRow.size(); i++) {
				Pair<String, String> nameParams = ParseUtils.nameParams(namesRow.getStringFull(i));
				String name = nameParams.getKey();
				String typeStr = typesRow.getStringFull(i);
				// Parameters are read through nameParams before they are stripped, so the bare
				// name is used for group lookup and the dimension.
				name = DataResource.stripParams(name);

				Group dimGroup = groupMap.get(Utils.toUpperCase(name));
				Object soleBucket = dimGroup == null ? null : dimGroup.getSingleBucket();

				if (soleBucket instanceof TimeBucketDef.CustomTimeBucket) {
					TimeBucketDef.CustomTimeBucket cBucket = (TimeBucketDef.CustomTimeBucket) soleBucket;
					// A custom size of 0 means unset. The size is copied into the group's own
					// bucket object, so the caller's groups are changed as well.
					if (cBucket.getCustomSize() == 0) {
						// We might know the bucket size because it was specified in the Groups
						// clause.
						// Parse name with nameParams and see if the bucket defiinition is a custom
						// bucket with a size parameter
						try {
							TimeBucketDef tbd = TimeBucketDef.parseTimeBucketDef(nameParams.getValue());
							TimeBucketDef.CustomTimeBucket cBucket2 =
									(TimeBucketDef.CustomTimeBucket) tbd.getLastBucket();
							cBucket.setCustomSize(cBucket2.getCustomSize());
						} catch (RecognitionException exn) {
							// no size parameter; ignore
						}
					}
				}

				// Must come after the custom size is filled in, since extractType may copy this
				// group's bucket into the returned type.
				DataType type = extractType(typeStr, dimGroup);
				// The dimension index is the column position, so dimensions keep header order.
				dims[i] = DimensionFactory.make(name, type, i);
			}
			return new DataDef(dims);
		}
	}

	private static DataType extractType(String str, Group group) {
		// A missing type string yields a null type rather than an error.
		if (str == null) return null;
		Pair<String, String> nameParams = ParseUtils.nameParams(str);

		// use simple capitalisation for type names
		String typeStr = Utils.toUpperCase(nameParams.getKey());
		// Reverses the display-only type labels that makeHeaders gives to "percent..." and
		// "...time" aliases, so they parse as real AQL types.
		if ("PERCENTAGE".equals(typeStr)) {
			typeStr = "DOUBLE";
		} else if ("DURATION".equals(typeStr)) {
			typeStr = "TIME";
		}
		// class names contain no lowercase, so this should work fine
		nameParams.setFst(typeStr);
		String normalised = ParseUtils.toStringNameParams(nameParams);
		DimensionFactory.DimensionType dimType = DimensionFactory.DimensionType.parse(typeStr);

		DataType dataType = DataType.parseAQL(normalised);
		if (dimType.isRange && group != null && group.buckets != null
				&& group.buckets instanceof RangeTypeDefinition) {
			// Null when the type string carries no range definition; handled below.
			RangeTypeDefinition rangeDef = (RangeTypeDefinition) dataType.typeDef;
			List<Object> buckets = ((RangeTypeDefinition) group.buckets).getBuckets();
			if (buckets != null && buckets.size() == 1) {
				// A groups-clause with a single bucket definition takes precedence over a
				// bucket-definition embedded in the type string. (Group-clauses bucket definitions
				// tend to be more precise, and always specify only one bucket)
				Object bucket = buckets.get(0);
				if (rangeDef != null) {
					// Range definition in type string. Replace it with the Group-clause bucket
					// definition
					rangeDef.getBuckets().clear();
					rangeDef.getBuckets().add(bucket);
				} else {
					// No range definition in type string. Use the Group-clause bucket definition
					rangeDef = (RangeTypeDefinition) group.buckets;
					dataType.setBuckets(rangeDef);
				}
				// A timezone on the group bucket overrides the one on the range definition in use;
				// without one, the existing timezone is kept.
				if (bucket instanceof TimeBucketDef.StdTimeBucket
						&& ((TimeBucketDef.StdTimeBucket) bucket).timeZone != null) {
					// A timezone-specifier has been added to the group-clause bucket.
					// This takes precedence over the timezone specifed in the global
					// TimeBucketDef.
					((TimeBucketDef) rangeDef).setTimeZone(((TimeBucketDef.StdTimeBucket) bucket).timeZone);
				}
			}
		}

		return dataType;
	}

	/**
	 * Generate the two header rows for the JSON representation from a select statement.
	 * 
	 * @param types
	 *          the types of the data def this is being selected from
	 */
	public static List<ResultsRow> makeHeaders(DataDef types, List<Group> groups,
			List<SelectExpression> selectExprs) {
		LatencyTracker.current().pushState("Getting headers for queryable object and its params");

		Comparable<?>[] selectNames, selectTypes;
		Key groupNames;
		Key groupTypes;

		// With no selects, both header rows are empty and the groups are ignored.
		if (selectExprs.isEmpty()) {
			groupNames = new Key(0);
			groupTypes = new Key(0);
			selectNames = new Comparable[0];
			selectTypes = new Comparable[0];
		} else {
			SelectExpression select = selectExprs.get(0);
			// Drill queries are detected from the whole select list and get fixed column names
			// instead of per-expression ones.
			DrillType drillType = DrillType.getDrillType(selectExprs);
			if (drillType != null) {
				// Special-case the selected column names for summary functions
				List<ResultsRow> drillHeaders = makeDrillHeaders(drillType, types, groups);
				LatencyTracker.current().popState();
				return drillHeaders;
			}

			selectNames = new Comparable[selectExprs.size()];
			selectTypes = new Comparable[selectExprs.size()];
			for (int i = 0; i < selectExprs.size(); i++) {
				select = selectExprs.get(i);
				String alias = AQL.stripBackticks(select.getAlias());
				selectNames[i] = alias;
				String lowerAlias = alias.toLowerCase(Parameters.locale);
				// Get result type of select-expr by creating and discarding a composite select and
				// checking its raw type.
				AbstractCompositeSelect<?> compSelect =
						SelectFactory.makeFromSelectExpression(select, types, false);
				Class<?> rawValueType = compSelect.rawValueType();
				// The suffix is tested first, so an alias such as "percent_time" is labelled
				// DURATION.
				if (lowerAlias.endsWith("time")) {
					selectTypes[i] = "DURATION";
				} else if (lowerAlias.startsWith("percent") && !lowerAlias.contains("(")) {
					// has name 'percent...' and doesn't have brackets -> not a function
					selectTypes[i] = "PERCENTAGE";
				} else {
					selectTypes[i] = rawValueType.getSimpleName();
				}
			}
			// Group columns come before select columns in both header rows.
			Map.Entry<Key, Key> groupHeaders = makeGroupHeaders(groups, types);
			groupNames = groupHeaders.getKey();
			groupTypes = groupHeaders.getValue();
		}

		List<ResultsRow> headers = packageHeaders(groupNames, groupTypes, selectNames, selectTypes);
		LatencyTracker.current().popState();
		return headers;
	}

	private static List<ResultsRow> makeDrillHeaders(DrillType drillType, DataDef types,
			List<Group> groups) {
		String idName = "_id";
		// Stays -1 unless the grouped column exists in the schema; DRILLTABLE leaves out the
		// column at this index.
		int groupIndex = -1;

		Key groupNames, groupTypes;
		Comparable<?>[] selectNames, selectTypes;

		if (groups.isEmpty()) {
			groupNames = new Key(0);
			groupTypes = new Key(0);
		} else {
			// With "GROUP BY id,...", the _id field is excluded but all other fields are returned
			assert (groups.size() == 1);
			String groupName = groups.get(0).columnName;
			groupIndex = types.indexOf(groupName, false);
			if (groupIndex >= 0) {
				idName = groupName;
			}
			groupNames = new Key(1);
			groupNames.setComp(0, new StringType(idName));
			groupTypes = new Key(1);
			groupTypes.setComp(0, new StringType("String"));
		}

		switch (drillType) {
			case IDS:
				/* fall through */
			case DRILL:
				selectNames = new Comparable[1];
				selectTypes = new Comparable[1];
				if (drillType == DrillType.DRILL) {
					selectNames[0] = "Event";
					selectTypes[0] = "Object";
				} else {
					selectNames[0] = idName;
					selectTypes[0] = "String";
				}
				break;

			case DRILLTABLE:
				// Exclude _id if present.
				int length = types.length;
				// If the schema ends in an _id column, that column is left out instead of the
				// grouped one, so exactly one column is dropped.
				if ("_id".equalsIgnoreCase(types.dimNames[types.length - 1])) {
					groupIndex = length - 1;
					length = length - 1;
				} else if (groupIndex >= 0) {
					length = length - 1;
				}
				selectNames = new Comparable[length];
				selectTypes = new Comparable[length];
				int destIndex = 0;
				for (int i = 0; i < types.length; i++) {
					if (i != groupIndex) {
						selectNames[destIndex] = types.dimNames[i];
						Dimension dim = types.dims[i];
						DimensionFactory.DimensionType dimType = dim.simpleType();
						if (dimType == DimensionFactory.DimensionType.PATH
								|| dimType == DimensionFactory.DimensionType.ENUM) {
							selectTypes[destIndex] = dim.fullAQLType();
						} else if (dimType == DimensionFactory.DimensionType.DECIMAL) {
							selectTypes[destIndex] = "DOUBLE";
						} else {
							selectTypes[destIndex] = dimType.toString();
						}
						destIndex++;
					}
				}
				break;
			case TIMERANGE:
				selectNames = new Comparable[] {"Min", "Max"};
				selectTypes = new Comparable[] {"Time", "Time"};
				break;
			case EVENTCOUNT:
				// Replaces the group header set above with the full group-clause text, typed as
				// Time.
				if (groups.isEmpty()) {
					groupNames = new Key(0);
					groupTypes = new Key(0);
				} else {
					groupNames = new Key(1);
					groupTypes = new Key(1);
					groupNames.setComp(0, new StringType(groups.get(0).toAQLString()));
					groupTypes.setComp(0, new StringType("Time"));
				}
				selectNames = new Comparable[] {"Count"};
				selectTypes = new Comparable[] {"Long"};
				break;
			default:
				throw new IllegalArgumentException("Unknown drill type " + drillType);
		}

		return packageHeaders(groupNames, groupTypes, selectNames, selectTypes);
	}

	private static List<ResultsRow> packageHeaders(Key groupNames, Key groupTypes,
			Comparable<?>[] selectNames, Comparable<?>[] selectTypes) {
		// Row 0 holds names and row 1 holds types, matching the order fromJSON and asDataDef read.
		ResultsRow namesRow = new ResultsRow(groupNames, selectNames);
		ResultsRow typesRow = new ResultsRow(groupTypes, selectTypes);

		List<ResultsRow> headers = new ArrayList<ResultsRow>(2);
		headers.add(namesRow);
		headers.add(typesRow);
		return headers;
	}

	private static Map.Entry<Key, Key> makeGroupHeaders(List<Group> groups, DataDef types) {
		assert (groups != null);
		Key namesKey = new Key(groups.size());
		Key typesKey = new Key(groups.size());
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			String nameStr;
			String typeStr;
			String dimName = group.columnName;
			int dimIndex = types.indexOf(dimName, true);
			Dimension dim = types.dims[dimIndex];

			// Resolve the dimension type to the group-clause type specifier
			// For Path- and Enum-dimensions, "type" is taken from the schema; For other dimensions
			// the grouping spec determines the type.
			DimensionFactory.DimensionType dimType = dim.simpleType();
			// Default label is the dimension type's enum name; the branches below replace it for
			// the types listed.
			typeStr = dimType.name();
			if (dimType == DimensionFactory.DimensionType.ENUM || dimType == DimensionFactory.DimensionType.PATH) {
				typeStr = dim.fullAQLType();
			} else if (dimType == DimensionFactory.DimensionType.DECIMAL) {
				// Simply surfacing 'Decimal' is not helpful; For backwards compatibility, use Double
				typeStr = DimensionFactory.DimensionType.DOUBLE.name();
			} else if (dimType == DimensionFactory.DimensionType.BAG) {
				typeStr = DimensionFactory.DimensionType.STRING.name();
			} else if (dimType == DimensionFactory.DimensionType.TIME) {
				// If a timezone and/or custom offset was specified in the type definition
				// use it in the results set.
				// The timezone can be overridden by a time-bucket timezone specifier.
				// The correct default timezone must also be set in the output.
				TimeBucketDef bucketDef = (TimeBucketDef) dim.getDataType().typeDef;
				TimeZone timeZone = bucketDef.getTimeZone();

				Object bucket = group.getSingleBucket();
				if (bucket != null) {
					// If a timezone-specifier was added to the group-clause, add it to the output
					// type.
					// This also applies to "custom" bucket-types.
					if (bucket instanceof TimeBucketDef.StdTimeBucket) {
						TimeBucketDef.StdTimeBucket std = (TimeBucketDef.StdTimeBucket) bucket;
						if (std.timeZone != null) {
							timeZone = std.timeZone;
						}
						// Set the timezone to null so that it will not be added to the string
						// representation
						std.setTimeZone(null);
					} else if (bucket instanceof TimeBucketDef.CustomTimeBucket) {
						// Special case for parameterised/custom bucket-types:
						// We might know the bucket size because it was specified in the Groups
						// clause. In this case the returned headers must reflect the size of the
						// bucket.
						TimeBucketDef.CustomTimeBucket cBucket = (TimeBucketDef.CustomTimeBucket) bucket;
						if (cBucket.getCustomSize() == 0) {
							// Custom size not set; get size from actual dimension
							TimeDim timeDim = (TimeDim) dim;
							// Takes the size from the dimension's bucketifier whose id matches the
							// custom name, ignoring case. If none matches, the size stays 0.
							for (Bucketifier bucketifier : timeDim.buckets) {
								if (bucketifier.bucketId.equalsIgnoreCase(cBucket.customName)) {
									cBucket.setCustomSize(((LongBucketifier) bucketifier).bucketSize);
									break;
								}
							}
						}
					}
				}
				if (timeZone != null) {
					// For example, a UTC timezone turns "TIME" into "TIME('UTC')".
					typeStr = typeStr + "('" + timeZone.getID() + "')";
				}
			}

			// The name-string, on the other hand, must be faithful to the original statement.
			nameStr = group.toAQLString();

			namesKey.setComp(i, new StringType(nameStr));
			typesKey.setComp(i, new StringType(typeStr));
		}
		// Pair is returned as a Map.Entry: names as key, types as value.
		return new Pair<Key, Key>(namesKey, typesKey);
	}

	@Override
	public boolean hasNext() {
		// Rows can be read once only; iteration consumes the underlying iterator.
		return results.hasNext();
	}

	@Override
	public void remove() {
		results.remove();
	}

	@Override
	public ResultsRow next() {
		return results.next();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ResultsRow row : headers) {
			builder.append(row).append("\n");
		}
		// Printing drains the rows, so they are buffered in memory and replayed. After this,
		// remove() acts only on the buffered copy.
		List<ResultsRow> rows = new ArrayList<ResultsRow>();
		for (ResultsRow row : IteratorUtils.iterable(results)) {
			builder.append(row).append("\n");
			rows.add(row);
		}
		this.results = rows.iterator();
		return builder.toString();
	}

	public static ResultsSet reorder(ResultsSet old, final Set<Integer> keyIndexes) {
		Function<ResultsRow, ResultsRow> reorderColumns = new Function<ResultsRow, ResultsRow>() {
			@Override
			public ResultsRow apply(ResultsRow old) {
				return ResultsRow.reorderColumns(old, keyIndexes);
			};
		};
		// The TreeSet sorts rows by their natural order and drops any row that compares equal to
		// one already added.
		Set<ResultsRow> results = new TreeSet<ResultsRow>();
		// Consumes the old set's rows; the old set can't be iterated again.
		Iterator<ResultsRow> it = Iterators.transform(old.results, reorderColumns);
		/*
		 * Untangle the reorder (due to the key-component reordered) and the sort (needed to get the
		 * results in the correct order after the reordering)
		 */
		while (it.hasNext()){
			results.add(it.next());
		}
		// Headers are not sorted; Lists.transform gives a lazy view that reorders them again on
		// each access.
		return new ResultsSet(Lists.transform(old.headers, reorderColumns), results.iterator());
	}

}
