package com.brivavel.analytics.bird;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.model.AggregateTemplate;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A bird with just one query API for counters, other APIs that convert to this underlying query.
 * So all APIs from queryCounters downwards are independent of the actual event counter type.
 *
 *
 * @param <X> The datatype of the x values, eg. Long for time
 * @param <CounterType> the type of the counters
 */
public abstract class AbstractSingleQueryBird<X extends Comparable<X>,CounterType> extends AbstractEventReceiver implements Purgeable {

	protected final AggregateTemplate aggTemplate;
	protected final Aggregate<X,CounterType> aggregate;
	protected final Accumulator<CounterType> acc;
	protected final String aggAQL;
	protected Function<Map.Entry<Key, CounterType>,ResultsRow> evalCounter;
	
	protected AbstractSingleQueryBird(String eventReceiverName, DataDef birdTypes, int version,
			AProperties props, AggregateTemplate aggTemplate) {
		// The table name is taken from the aggregate template, not passed in.
		super(eventReceiverName, aggTemplate.tableName(), birdTypes, version, props);
		this.aggTemplate = aggTemplate;
		// The template's select must be an Aggregate. Its type parameters are not checked, so a
		// mismatch shows up only where a counter is used.
		this.aggregate = (Aggregate<X, CounterType>)aggTemplate.getSelect();
		this.aggAQL = aggregate.toAQLString();
		this.acc = aggregate.getAccumulator();
		// Built once from this bird's aggregate. The field is not final, so subclasses may replace
		// it.
		this.evalCounter = pairToRow(aggregate);
	}
	
	/**
	 * Convert a pair of (counter key, counter) into a ResultsRow with the count evaluated according to the aggregate.
	 * @param agg
	 * @return a function for Pair(counter key, counter) Rows
	 */
	public static <X extends Comparable<X>, CounterType> Function<Map.Entry<Key, CounterType>, ResultsRow> pairToRow(final Aggregate<X, CounterType> agg) {
		return new FunctionUtils.NamedFunction<Map.Entry<Key, CounterType>, ResultsRow>("evalCounter") {
			@Override
			public ResultsRow apply(Map.Entry<Key, CounterType> input) {
				// The evaluated counter must be Comparable, because ResultsRow takes a Comparable
				// value.
				Comparable<?> result = (Comparable<?>)agg.evalCounter(input.getValue());
				return new ResultsRow(input.getKey(), result);
			}
		};
	}

	public String selectString() {
		return this.aggTemplate.getSelect().toAQLString();
	}
	
	public  Collection<RowColModel> getModelsForThisAggregate(final RowColModelSet rowColModelSet) {
		assert rowColModelSet!=null;
		// Models are looked up by the select's AQL text. An absent entry gives an empty immutable
		// list, so callers never see null.
		Collection<RowColModel> models = rowColModelSet.get(selectString());
			if(models == null) {
				models = ImmutableList.of();
			}
		return models;
	}
	
	/** {@inheritDoc} */
	public abstract PurgeResults clean(LongType minTime, LongType maxTime,
			Collection<RowColModel> rowColModels, int verbosity) throws IOException;
	
	/** {@inheritDoc} */
	public Collection<RowColModel> rowColModels() {
		return aggTemplate.getAllRowColModels();
	}
	
	
	/**
	 * Evaluate an iterator over counters to return an iterator over the evaluated ResultRows. 
	 */
	protected Iterator<ResultsRow> evalCounters(Iterator<Map.Entry<Key, CounterType>> rawIt) {
		// Mapping is lazy: each counter is evaluated only as the result iterator is advanced.
		return IteratorUtils.map(rawIt, evalCounter);
	}
	
	/**
	 * Query this bird to get an Iterator over the counters matching
	 * the given conditions and groups.
	 * 
	 * @param wheres
	 * @param groups
	 * @return
	 * @throws IOException 
	 */
	protected abstract Iterator<Map.Entry<Key,CounterType>> queryCounters(
			AbstractBooleanCondition[] wheres, Group[] groups) throws IOException;
	

	/**
	 * @return a single row holding the evaluated zero counter
	 */
	public Iterator<ResultsRow> emptyRow(int numQueryGroups) {
		// One key sized to the query's group count, paired with the aggregate's zero counter. This
		// lets a query with no matching counters still return one evaluated row.
		Map.Entry<Key,CounterType> cPair = new Pair<Key,CounterType>(new Key(numQueryGroups), aggregate.zero());
		Iterator<Map.Entry<Key,CounterType>> cIterator = Iterators.singletonIterator(cPair);
		return evalCounters(cIterator);
	}
}
