/*
 * Wraps another single-query bird and forwards events, queries, stats, flushing, purging and
 * deletion to it, so the wrapped bird keeps all storage and counters. Only the aggregate template
 * is the adapter's own: the superclass builds this adapter's aggregate, accumulator and
 * evalCounter from the template given to the constructor. Counters therefore come from the wrapped
 * bird but are turned into rows with the new template's aggregate, since evalCounters is
 * inherited, not delegated.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.model.AggregateTemplate;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.storage.PurgeResults;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Adapter pattern. Defers all functionality to a wrapped single performer.
 *
 * @param <X> the datatype of the x value of the count.
 * @param <CounterType> the type of the single counter.
 */
public abstract class AbstractSingleBirdAdapter<X extends Comparable<X>,CounterType> extends AbstractSingleQueryBird<X, CounterType> {
	protected final AbstractSingleQueryBird underlying;
	
	public AbstractSingleBirdAdapter(AbstractSingleQueryBird toWrap,
			AggregateTemplate newAggTemplate) {
		// Name, types, version and props are taken from the wrapped bird, but tableName comes from
		// newAggTemplate.tableName(); a null toWrap throws NullPointerException here.
		super(toWrap.eventReceiverName, toWrap.birdTypes, toWrap.version, toWrap.props, newAggTemplate);
		underlying = toWrap;
	}
		
	@Override
	public String getName() {
		return underlying.getName();
	}
	
	@Override
	public Collection<RowColModel> getModelsForThisAggregate(RowColModelSet rowColModelSet) {
		return underlying.getModelsForThisAggregate(rowColModelSet);
	}
	
	@Override
	public PurgeResults clean(LongType minTime, LongType maxTime,
			Collection<RowColModel> rowColModels, int verbosity) throws IOException {
		return underlying.clean(minTime, maxTime, rowColModels, verbosity);
	}
	
	@Override
	public void drop() throws IOException {
		underlying.drop();
	}
	
	@Override
	public void truncate() throws IOException {
		underlying.truncate();
	}
	
	@Override
	public void event(Object[] event) throws IOException {
		// Parsing, checking and the EVENTS count all happen in the wrapped bird, so this adapter's
		// own stats counters stay at zero; getStats below reports the wrapped bird's counters.
		underlying.event(event);
	}
	
	@Override
	public void event(Key event) throws IOException {
		underlying.event(event);
	}
	
	@Override
	public void event(Map<String, Object> datum) throws IOException {
		underlying.event(datum);
	}

	@Override
	public List<Group> addCompulsoryGroups(List<SelectExpression> select, List<Group> group) {
		return underlying.addCompulsoryGroups(select, group);
	}
	
	@Override
	public Iterator<Map.Entry<Key, CounterType>> queryCounters(
			AbstractBooleanCondition[] wheres, Group[] groups) throws IOException {
		// Subclasses such as ApproxTopBird override this to check or reshape the groups before
		// forwarding.
		return underlying.queryCounters(wheres, groups);
	}
	

	@Override
	public JSONObject getStats() {
		return underlying.getStats();
	}
	
	@Override
	public void flush() throws IOException {
		underlying.flush();
	}
	
	@Override
	public Collection<RowColModel> rowColModels() {
		return underlying.rowColModels();
	}
	
	@Override
	public PurgeResults purge() throws IOException {
		return underlying.purge();
	} 
	
	@Override
	public PurgeResults purgeOld(TimeDim timeDim, String timeColumn,
			LongType cutoff) throws IOException {
		return underlying.purgeOld(timeDim, timeColumn, cutoff);
	}
	
	@Override
	public String toString() {
		return "Adapter("+underlying.toString()+")";
	}
}
