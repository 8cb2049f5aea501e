/*
 * Serves drill queries by asking the underlying bird for just the id column under the given where
 * clause. Depending on the drill type, it then returns those ids unchanged, replaces each id with
 * its stored event, or expands the event into one value per external field. When the underlying
 * bird cannot answer, it throws a query-match exception whose message tells a forbidden group
 * clause apart from a plain mismatch. A spawned bird is wrapped again in a drill bird, the
 * patterns come from the external table's query templates, and the row/column models exclude the
 * "_id" entry.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrillBird extends StoreBird {
	private static Logger logger = LoggerFactory.getLogger(DrillBird.class);

	protected final Group idDimGroup;
	private final List<SelectExpression> idSelectList;

	public DrillBird(MultiQueryBird bird,
			TableDef externalTableDef,
			EventStore<String, ? super Map<String, Object>> eventStore) {
		super(bird, externalTableDef, eventStore);
		this.idDimGroup = new Group(idDimName);
		logger.debug("Set id dimension to '{}' with index '{}'", idDimName, Integer.valueOf(idDimIndex));
		// A select list holding only the id column; drillQueryInternal passes it to the underlying
		// bird.
		idSelectList = Arrays.asList(SelectExpression.atomicColTerm(idDimName));
	}

	@Override
	public MultiQueryBird spawn(Collection<AbstractCompositeSelect<?>> compSelects) {
		MultiQueryBird underSpawn = underlying.spawn(compSelects);
		// Wraps the spawned bird again so that spawned copies keep the drill behaviour.
		return new DrillBird(underSpawn, externalTableDef, eventStore);
	}

	@Override
	public Map<String, Collection<WhereGroupOptionVector>> getAllPatterns() {
		Map<String, Collection<WhereGroupOptionVector>> map = new HashMap<String, Collection<WhereGroupOptionVector>>();
		for (QueryTemplate queryTemplate : externalTableDef.queryTemplates()) {
			// When two templates supply the same key, the later template's collection replaces the
			// earlier one.
			map.putAll(queryTemplate.getWhereGroupOptionsMap());
		}
		return map;
	}
	
	/** Given a row with a _id key replace with the stored event */
	protected Function<ResultsRow, ResultsRow> fetch = new FunctionUtils.NamedFunction<ResultsRow, ResultsRow>("fetch-event") {
		@Override
		public ResultsRow apply(ResultsRow row) {
			// The row's string value is taken as the event id to look up.
			String idStr = row.getString();
			Object obj = null;
			try {
				obj = eventStore.get(idStr);
			} catch (IOException exn) {
				// On a read failure the event stays null, so the row is returned with a null value
				// instead of failing the whole iteration.
				logger.error("Could not retrieve event for id " + idStr, exn);
				// Continue and return nulls
			}
			// Wrapped so an arbitrary stored object can serve as a Comparable row value.
			Comparable<?> value = obj == null ? null : new ComparableAdapter(obj);
			return new ResultsRow(row.getKey(), value);
		}
	};

	/** Given a row with a _id key replace with the values of the fields */
	protected Function<ResultsRow, ResultsRow> fetchExpand = new FunctionUtils.NamedFunction<ResultsRow, ResultsRow>("fetch-expand") {
		@Override
		public ResultsRow apply(ResultsRow row) {
			String idStr = row.getString();
			Object obj = null;
			try {
				obj = eventStore.get(idStr);
			} catch (IOException exn) {
				logger.error("Could not retrieve event for id " + idStr, exn);
				// Continue and return nulls
			}
			Comparable<?>[] values;
			// Any object that is not a Map, including null after a failed read, gives an all-null
			// array of externalTypes.length, so every row has the same width.
			if (obj instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) obj;
				values = valuesFromMap(map);
			} else {
				values = new Comparable<?>[externalTypes.length];
			}
			return new ResultsRow(row.getKey(), values);
		}
	};

	protected String[] augment(String[] condition) {
		// Pads a condition array that is exactly one shorter than birdTypes; for example, with 4
		// bird types a length-3 array becomes length 4 with slot 3 null, and any other length is
		// returned as the same array.
		if (birdTypes.length == condition.length + 1) {
			String[] augmentedConditions = new String[birdTypes.length];
			System.arraycopy(condition, 0, augmentedConditions, 0, condition.length);
			return augmentedConditions;
		} else {
			return condition;
		}
	}

	@Override
	protected Iterator<ResultsRow> drillQueryInternal(DrillType drillType, AbstractBooleanCondition[] where, GroupOrder groupOrder)
			throws IOException {
		try {
			/**
			 * Get the ids from the underlying bird if possible
			 */
			Iterator<ResultsRow> idIt = underlying.queryInternal(idSelectList, where, groupOrder);
			// Now turn the id into the event
			switch (drillType) {
			case DRILL:
				return IteratorUtils.map(idIt, fetch);
			case DRILLTABLE:
				return IteratorUtils.map(idIt, fetchExpand);
			// IDS returns the id rows without reading from the event store.
			case IDS:
				return idIt;
			// TIMERANGE and EVENTCOUNT are not handled here and end up in this branch.
			default:
				throw new ServerException("Unknown drill type " + drillType);
			}
		} catch (QueryMatchException exn) {
			/** Set the external table, while at the same time checking we are not trying to group the background query */
			boolean tryingToGroup = false;
			// Only the first externalTypes.length groups are copied into the group array carried
			// by the exception.
			Group[] externalGroup = new Group[externalTypes.length];
			for (int i = 0; i < externalGroup.length; i++) {
				externalGroup[i] = groupOrder.groupsArray[i];
				// Any non-null group on a dimension other than the id counts as grouping; for
				// example, a group at index 0 with the id at index 2 sets the flag.
				tryingToGroup = tryingToGroup || externalGroup[i] != null && i != idDimIndex;
			}
			if (tryingToGroup) {
				throw new QueryMatchException("Drill queries may not have a group clause.", drillType, where, externalGroup);
			} else {
				// With no forbidden grouping, the exception carries the table name instead of the
				// message.
				throw new QueryMatchException(tableName, drillType, where, externalGroup);
			}
		}
	}

	@Override
	public RowColModelSet rowColModels() {
		RowColModelSet modelSet = super.rowColModels();
		/** Remove the RowColModel for ID in this case */
		modelSet.getMap().remove("_id");
		return modelSet;
	}

	@Override
	public String toString() {
		return "Drill(" + underlying.toString() + ")";
	}
}
