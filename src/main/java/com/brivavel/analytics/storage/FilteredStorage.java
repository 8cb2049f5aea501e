/*
 * Wraps another storage and forwards an aggregate only when its row/column model is in a given
 * set. Every call is counted, whether it is forwarded or dropped. That count is added to the
 * wrapped storage's stats under its own key.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AggregateStorage which only passes on aggregates for a given set of row/column models.
 */
public class FilteredStorage<CounterType> extends StorageAdapter<CounterType> {

	private static final Logger logger = LoggerFactory.getLogger(FilteredStorage.class);

	public static final String STAT_UNFILTERED = "unfiltered_counters";

	/**
	 * Membership is decided by the set's contains, so it relies on RowColModel equality and, for
	 * hashed sets, its hash code.
	 */
	protected Set<RowColModel> rowColsIn;
	protected AtomicLong unfiltered = new AtomicLong(0);

	public FilteredStorage(DataDef types, AggregateStorage<CounterType> underlying, Set<RowColModel> rowColsIn) {
		super(underlying, underlying.type());
		this.rowColsIn = rowColsIn;
	}

	@Override
	public void aggregate(RowColModel model, Key row, Key col, CounterType counterValue) throws IOException {
		// Counted before the filter, so the total includes dropped as well as forwarded
		// aggregates.
		unfiltered.incrementAndGet();
		boolean pass = rowColsIn.contains(model);
		logger.debug("model={}, pass={}", model, pass);

		if (pass) {
			// Models outside the set are silently dropped here.
			store.aggregate(model, row, col, counterValue);
		}
	}

	@Override
	public JSONObject stats() {
		JSONObject stats = store.stats();
		// Stores the AtomicLong object itself under this key, not a snapshot of its value.
		stats.put(STAT_UNFILTERED, unfiltered);
		return stats;
	}

}
