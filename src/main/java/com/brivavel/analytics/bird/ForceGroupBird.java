package com.brivavel.analytics.bird;

import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.Accumulator;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Force grouping on the dimension at the index passed in at construction. Results of the underlying bird are then
 * regrouped to the grouping of the original query and accumulated.
 */
public class ForceGroupBird<X extends Comparable<X>, CounterType> extends AbstractSingleBirdAdapter<X, CounterType> {
	private final int forcedGroupIndex;
	/**
	 * The group is assumed to be on the group dimension. This should arguably be controlled by the type of dimension.
	 */
	private final Group overrideGroup;
	/**
	 * Combines counters whose keys become equal once the forced dimension is regrouped away.
	 */
	private final Accumulator<CounterType> accUser;

	protected ForceGroupBird(int forcedGroupIndex, AbstractSingleQueryBird<X, CounterType> underlyingBird,
			Accumulator<CounterType> accUser) {
		// The aggregate template is forced on the same index as the queries, so the models and the
		// results agree.
		super(underlyingBird, underlyingBird.aggTemplate.forceGroup(forcedGroupIndex, false));
		this.accUser = accUser;
		this.forcedGroupIndex = forcedGroupIndex;
		Dimension dim = underlyingBird.birdTypes.dims[forcedGroupIndex];
		this.overrideGroup = AbstractEventReceiver.getForcedGroup(dim);
	}

	@Override
	public Collection<RowColModel> getModelsForThisAggregate(RowColModelSet rowColModelSet) {
		Collection<RowColModel> rowColModels = underlying.getModelsForThisAggregate(rowColModelSet);
		Collection<RowColModel> groupedRowColModels = new ArrayList<RowColModel>();
		for (RowColModel model : rowColModels) {
			// Each model is forced on the same index as the query. The reported models then match
			// the forced query.
			model = model.forceGroup(forcedGroupIndex);
			groupedRowColModels.add(model);
		}
		return groupedRowColModels;
	}

	@Override
	public Iterator<Map.Entry<Key, CounterType>> queryCounters(AbstractBooleanCondition[] where, Group[] groups)
			throws IOException {
		/**
		 * Force grouping on the forced dimension, then regroup to the original grouping and accumulate.
		 */
		Group[] groupsForced = forceGroup(groups, forcedGroupIndex, overrideGroup);
		Iterator<Map.Entry<Key, CounterType>> iterator = underlying.queryCounters(where, groupsForced);
		// Model groups come from the original, unforced groups, so keys are mapped back to the
		// grouping the caller asked for.
		ModelGroup[] modelGroups = getGroups(where, groups);
		Function<Map.Entry<Key, CounterType>, Map.Entry<Key, CounterType>> groupFunction = Key
				.fReplacePairWithGrouped(modelGroups);
		iterator = IteratorUtils.map(iterator, groupFunction);
		/**
		 * Accumulate only within the key prefix up to and including the forced group dimension.
		 */
		iterator = new IteratorUtils.BatchReorderAcc<Map.Entry<Key, CounterType>>(iterator,
				Key.getCmpPrefix(forcedGroupIndex + 1), Key.cmpNoBuckets, accUser);
		return iterator;
	}

	@Override
	public String toString() {
		return "Force(" + forcedGroupIndex + " on " + underlying.toString() + ")";
	}
}
