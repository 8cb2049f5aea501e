/*
 * Answers a boolean expression over a bag dimension by running one counter query per term, each
 * with an equality condition on that term and each forced to group on the id dimension. The
 * per-term result streams are passed to a boolean merge keyed on id only, together with the term
 * predicate, which judges each id by which terms it matched. Merged entries are then regrouped to
 * the grouping of the caller's query, and entries whose regrouped keys are equal are combined with
 * the bird's accumulator.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.util.Accumulator;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoolCrunch {

	private static Logger logger = LoggerFactory.getLogger(BoolCrunch.class);

	private final Integer bagIndex;
	private final String bagName;

	/**
	 * Term order here fixes each term's position in the boolean array the predicate receives, and
	 * in the per-term iterator array built by crunch.
	 */
	private final String[] terms;
	/** Decides a match from which of the terms were matched */
	private final Predicate<boolean[]> termPredicate;
	private final int idIndex;
	private final Group idGroup;
	private final DataDef types;

	public BoolCrunch(DataDef types, int idIndex, int bagIndex, AbstractBagExpression bagExpression) {
		this.types = types;
		this.bagIndex = bagIndex;
		this.bagName = types.dims[bagIndex].name;

		this.idIndex = idIndex;
		this.idGroup = AbstractEventReceiver.getForcedGroup(types.dims[idIndex]);
		Set<String> termSet = bagExpression.terms();
		// The predicate is built from this same array, so index i means the same term for both the
		// queries and the predicate.
		this.terms = termSet.toArray(new String[termSet.size()]);
		
		this.termPredicate = bagExpression.fMatches(terms);
	}
	
	@Override
	public String toString() {
		return "Boolean(badDim=" + bagName + ", (" + JsonHelper.jsonOneLine(terms) + ", "
				+ JsonHelper.jsonOneLine(termPredicate) + ")";
	}

	/**
	 * Queries each term separately, merges the results on id and combines them with the term predicate.
	 */
	public <CounterType> Iterator<Map.Entry<Key, CounterType>> crunch(AbstractSingleQueryBird<?, CounterType> bird,
			AbstractBooleanCondition[] wheres, Group[] groups) throws IOException {

		/**
		 * Force grouping by id - the keys for the results from each term match will come back with '_id'
		 */
		if (logger.isDebugEnabled()) {
			logger.debug("crunch bools, where={}, group={}", JsonHelper.jsonOneLine(wheres),
					JsonHelper.jsonOneLine(groups));
		}

		/** Force group */
		Group[] groupsForced = AbstractEventReceiver.forceGroup(groups, idIndex, idGroup);

		// One counter iterator per term, at the same index as its term.
		Iterator<Map.Entry<Key, CounterType>>[] itArray = new Iterator[terms.length];
		for (int i = 0; i < terms.length; i++) {
			// This overwrites the caller's where array in place, replacing whatever condition sat
			// at the bag dimension with an equality on the current term.
			wheres[bagIndex] = new EqualityCondition(bagName, terms[i]);
			try {
				itArray[i] = bird.queryCounters(wheres, groupsForced);
			} catch (QueryMatchException exn) {
				// Logged and then rethrown unchanged, so the caller still receives the original
				// exception.
				logger.error("Boolean expression queries are only possible where grouping on id is enabled");
				throw exn;
			}
		}

		// Compares only the id part of a key, so entries from different term streams line up by id
		// whatever their other key parts hold.
		final Comparator<Key> cmpKeyOnly = Key.cmpOnly(idIndex);
		Comparator<Map.Entry<Key, CounterType>> cmpId = new Comparator<Map.Entry<Key, CounterType>>() {
			@Override
			public int compare(Map.Entry<Key, CounterType> keyCounter1, Map.Entry<Key, CounterType> keyCounter2) {
				return cmpKeyOnly.compare(keyCounter1.getKey(), keyCounter2.getKey());
			}

			@Override
			public String toString() {
				return "cmpId";
			}
		};

		@SuppressWarnings("unchecked")
		Map.Entry<Key, CounterType>[] next = new Map.Entry[terms.length];
		Iterator<Map.Entry<Key, CounterType>> iterator = IteratorUtils.mergeBoolean(next, itArray, termPredicate, cmpId);

		/*
		 * Keys arrive force-grouped on id, so work out the groups from the original query and regroup
		 */
		ModelGroup[] modelGroups = types.getGroups(wheres, groups);
		// Maps each id-grouped key back to the groups of the caller's query, so several ids can
		// end up with the same key.
		Function<Map.Entry<Key, CounterType>, Map.Entry<Key, CounterType>> fReplaceWithGrouped = Key
				.fReplacePairWithGrouped(modelGroups);
		iterator = IteratorUtils.map(iterator, fReplaceWithGrouped);
		@SuppressWarnings("unchecked")
		Accumulator<CounterType> acc = bird.acc;
		// Entries that now share a key are combined with the accumulator; for example, two
		// matching ids that fall in the same group give one entry with their counters combined.
		return IteratorUtils.accumulateDuplicatesUnordered(iterator, null, acc);
	}

}
