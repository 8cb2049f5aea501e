/*
 * A storage sink that accepts every call and keeps nothing. Aggregates are only logged at debug
 * level, slices are always empty, stats are an empty object, and purges return an empty result.
 * Batch, drop, flush and truncate do nothing, so any call order is accepted.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A storage sink which simply ignores calls to aggregate.
 *
 * @param <T>
 */
public class DevNullStorage<T> extends AggregateStorage<T> {

	private static Logger logger = LoggerFactory.getLogger(DevNullStorage.class);

	@Override
	public JbirdFactory.StorageType type() {
		// Reports NONE as its storage type.
		return JbirdFactory.StorageType.NONE;
	}

	@Override
	public AggregateType aggregateType() {
		// Reports COUNTER as its aggregate type even though no values are kept.
		return AggregateType.COUNTER;
	}

	@Override
	public void finishBatch() {
	}

	@Override
	public Iterator<Map.Entry<Key, T>> getSlice(RowColModel rowColModel, Key row, Key minCol, Key maxCol) {
		// The guard means the Object[] of log arguments is only built when debug logging is on.
		if (logger.isDebugEnabled())
			logger.debug("Ignore getSlice for row={}, col=[{},{}]", new Object[] { row, minCol, maxCol });
		// Always empty, whatever the range, because aggregate never stores anything.
		return IteratorUtils.emptyIterator();
	}

	@Override
	public void drop() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void truncate() {
	}

	@Override
	public void aggregate(RowColModel rowColModel, Key row, Key col, T value) {
		if (logger.isDebugEnabled())
			logger.debug("Ignore aggregate to row={}, col={}", row, col);
	}

	@Override
	public JSONObject stats() {
		return new JSONObject();
	}

	@Override
	public synchronized PurgeResults purgeRows(
			DataDef types,
			Predicate<Map.Entry<RowColModel, Key>> purgeRowFn,
			Predicate<Map.Entry<RowColModel, Key>> colChooseRowFn,
			Predicate<Key> purgeColFn) throws IOException {
		// The predicates are never called, so nothing is checked or purged.
		return new PurgeResults();
	}
}
