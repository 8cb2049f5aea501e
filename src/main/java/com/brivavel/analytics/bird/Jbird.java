package com.brivavel.analytics.bird;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.constraint.Constraint;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraint;
import com.brivavel.analytics.constraint.StorageSlice;
import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.AggregateTemplate;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentSlice;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.QueryPattern;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.EnumDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.storage.AggregateStorage;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.AProperties;
import com.brivavel.util.FunctionUtils.NamedFunction;
import com.brivavel.util.FunctionUtils.NamedPredicate;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.IteratorUtils.AccDuplicatesIterator;
import com.brivavel.util.IteratorUtils.BatchReorderAcc;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>Bird</code> backed by a single <code>Aggregate</code>.
 * 
 * @param <X> Event type.
 * @param <CounterType> Data type stored in the backing <code>AggregateStorage</code>.
 */
public class Jbird<X extends Comparable<X>, CounterType> extends AbstractSingleQueryBird<X, CounterType> {
	private static Logger logger = LoggerFactory.getLogger(Jbird.class);

	/** The aggregate used to compute counters from events. */
	private final Aggregate<X, CounterType> aggregate;
	/** The underlying store for the aggregates. */
	protected final AggregateStorage<CounterType> storage;
	/** A list of all models that need to be used to store an event. */
	private final Collection<RowColModel> allModels;
	/** Comparator for ordering rows, used for query result re-ordering. */
	protected final Comparator<Key> fullCmp;

	/**
	 * @param birdName The name for the bird.
	 * @param types The definition of the events being added.
	 * @param version The bird data version.
	 * @param storage The underlying storage to use for the aggregates.
	 * @param props Configuration information.
	 * @param aggTemplate An <code>AggregateTemplate</code> for the query aggregate (AKA the select statement).
	 */
	@SuppressWarnings("unchecked")
	protected Jbird(String birdName, DataDef types, int version, AggregateStorage<CounterType> storage,
			AProperties props, AggregateTemplate aggTemplate) {
		super(birdName, types, version, props, aggTemplate);
		// The unchecked cast assumes the template's select is an Aggregate over this bird's event
		// and counter types.
		this.aggregate = (Aggregate<X, CounterType>) aggTemplate.getSelect();
		this.storage = storage;
		this.allModels = aggTemplate.getAllRowColModels();
		this.fullCmp = types.keyComparator;
	}

	@Override
	public void event(Key values) throws IOException {
		checkEvent(values);

		for (RowColModel model : allModels) {
			// Each model gets its own copy because recursiveExpand overwrites the event's
			// components with each choice's value.
			expandRCChoices(model, values.copy());
		}
	}

	/** Takes an event which does not match the supplied model and expands it into all the matching events. */
	private void expandRCChoices(RowColModel model, Key event) throws IOException {
		RowCol[][] modelChoices = new RowCol[birdTypes.length][];
		for (int i = 0; i < birdTypes.length; i++) {
			Dimension dim = birdTypes.dims[i];
			String rowId = model.rowBucketIdsPerDim[i];
			String colId = model.colBucketIdsPerDim[i];

			// A null choice array means this model does not store the event, so nothing is
			// aggregated for it.
			modelChoices[i] = dim.getChoices(event.comp(i), rowId, colId);
			if (modelChoices[i] == null)
				return;
			assert (modelChoices[i].length > 0);
		}

		recursiveExpand(model, modelChoices, event);
	}

	/**
	 * Create all of the combinations of row-col-values that a single event corresponds to.
	 * We cannot know in advance which (row,col)-pairs will have the same values, so we just try them all.
	 */
	private void recursiveExpand(RowColModel model, RowCol[][] allChoices, Key event) throws IOException {
		Key row = new Key(birdTypes.length), col = new Key(birdTypes.length);

		int numChoices = 1; // product of the number of choices per dim
		final int[] indices = new int[allChoices.length]; // indices is an integer composed of different-base dimensions
		// Start every dimension at its first choice, so the first pass of the loop below already
		// covers combination (0,0,...). The indices then act as a mixed-radix counter with
		// dimension 0 varying fastest.
		for (int i = 0; i < allChoices.length; i++) {
			int numDimChoices = allChoices[i].length;
			numChoices *= numDimChoices;
			RowCol rowCol = allChoices[i][0];
			event.setComp(i, rowCol.value());
			row.setComp(i, rowCol.row());
			col.setComp(i, rowCol.col());
		}

		boolean overflow = false;

		// With choice counts [2,3] this runs 6 times, visiting
		// (0,0),(1,0),(0,1),(1,1),(0,2),(1,2). event, row and col are rewritten in place between
		// passes, so the counter is recomputed from the current event each time.
		for (int j = 0; j < numChoices; j++) {
			// aggregate value with current row and col
			incOp(Bird.Stats.COUNTERS);

			CounterType value = aggregate.counterOfKey(event);
			LatencyTracker.current().pushState("aggregate for type %s, row=%s, col=%s", storage.aggregateType(),
					row, col);
			storage.aggregate(model, row, col, value);
			LatencyTracker.current().popState();

			// increment the indices
			int indexDim = 0;
			// Add one to the current digit. If it reaches its dimension's length it wraps to 0 and
			// carries into the next dimension. On the last pass every digit wraps, indexDim runs
			// past the end and the do-while stops.
			do {
				indices[indexDim]++;
				overflow = (indices[indexDim] == allChoices[indexDim].length);
				if (overflow) indices[indexDim] = 0;
				RowCol rowCol = allChoices[indexDim][indices[indexDim]];
				event.setComp(indexDim, rowCol.value());
				row.setComp(indexDim, rowCol.row());
				col.setComp(indexDim, rowCol.col());
				if (indices[indexDim] == 0) indexDim += 1;
			} while ((indexDim < allChoices.length) && (overflow));
		}
	}

	/**
	 * Gets a predicate which is true for keys which satisfy the supplied condition and false for other keys.
	 * 
	 * @param constraint The condition which the filtering keys must satisfy.
	 * @param <S> The data stored in the filtered keys.
	 * @return A predicate which is true for keys which satisfy the supplied condition and false for other keys.
	 */
	private static <S> Predicate<Entry<Key, S>> fWhere(final Constraint<Key> constraint) {
		return new NamedPredicate<Entry<Key, S>>("fWhere") {
			public boolean apply(Entry<Key, S> keyValue) {
				return constraint.apply(keyValue.getKey());
			}
		};
	}

	/**
	 * Gets the <code>CounterType</code>s from the storage which satisfy all of the conditions of the query.
	 * 
	 * @param where Conditions which must be satisfied by the <code>Key</code>s.
	 * @param group Requirements for grouping in the result.
	 * @return An iterator over <code>Key</code>s and their associated <code>CounterType</code>s.
	 * @throws IOException If the underlying storage reader generates an IOException.
	 */
	@Override
	protected Iterator<Entry<Key, CounterType>> queryCounters(AbstractBooleanCondition[] where, Group[] group)
			throws IOException {
		LatencyTracker.current().pushState("Jbird.queryCounters");
		try {
			incOp(Bird.Stats.QUERIES);

			// where and group must each hold exactly one entry per dimension. A null where entry
			// is accepted and read later as no condition.
			if (where.length != birdTypes.length) throw new IllegalArgumentException("Wrong number of dimensions in where clause: "
					+ Arrays.toString(where) + " but expected " + birdTypes.length + " values.");
			if (group.length != birdTypes.length) throw new IllegalArgumentException("Wrong number of dimensions in group clause: "
					+ Arrays.toString(group) + " but expected " + birdTypes.length + " values.");
			if (logger.isDebugEnabled()) logger.debug("WHERE={}, GROUP={}", new Object[] { Arrays.toString(where), Arrays.toString(group) });

			// No query pattern matches, so no stored model can answer this query. The error is
			// logged and thrown, and the finally block still pops the latency state.
			QueryPattern matchingQueryPattern = aggTemplate.findFirstMatch(where, group);
			if (matchingQueryPattern == null) {
				QueryMatchException exn = new QueryMatchException(tableName, aggTemplate.select(), where, group);
				logger.error(exn.toString());
				throw exn;
			}

			ModelGroup[] modelGroups = getGroups(where, group);

			// When true, all slices are read back to back as one stream instead of being merged by
			// key.
			boolean canConcat = canConcat(modelGroups, where);

			ISliceConstraint[] dimSlices = getDimensionConstraints(where, modelGroups);

			// The recorded read latency covers slice setup and merge construction. Work done
			// later, while the caller reads the returned iterator, is not included.
			long start = System.currentTimeMillis();

			Iterator<Iterator<Entry<Key, CounterType>>> sliceIterators = getAllSlices(dimSlices);

			// now we have an Iterator<Iterator>

			if (canConcat) {
				// lift concatenation above the repeats combination
				sliceIterators = IteratorUtils.singletonIterator(IteratorUtils.concatenate(sliceIterators));
				// since we need to concatenate, keep the order the same and concatenate.
				// concat(concat) would have treated everything as having the same key
			}

			// filter out empty slices before map
			sliceIterators = IteratorUtils.filter(sliceIterators, new NamedPredicate<Iterator>("hasNext") {
				@Override
				public boolean apply(Iterator iterator) {
					// Empty slices are dropped here so the merge step gets fewer inputs.
					return iterator.hasNext();
				}
			});

			// [keep where: fWhere( conjunction(dimSlices) ),  random, map group: fReplacePairWithGrouped(modelGroups),  flatMap concat, merge repeats (fromSorted?), merge repeats, test]

			// remember to do where here in case there is filtering below the lowest level...
			sliceIterators = IteratorUtils.map(sliceIterators,
					new NamedFunction<Iterator<Entry<Key, CounterType>>, Iterator<Entry<Key, CounterType>>>(
							"where-group-filter") {
						// where function:
						final Predicate<Entry<Key, CounterType>> fKeep = fWhere(AbstractEventReceiver.conjunction(dimSlices));
						Function<Entry<Key, CounterType>, Entry<Key, CounterType>> groupFunction = Key.fReplacePairWithGrouped(modelGroups);

						@Override
						public Iterator<Entry<Key, CounterType>> apply(Iterator<Entry<Key, CounterType>> sliceIt) {
							// The where test must see keys before grouping replaces their
							// components.
							sliceIt = IteratorUtils.filter(sliceIt, fKeep);
							sliceIt = IteratorUtils.map(sliceIt, groupFunction);
							return sliceIt;
						}

						@Override
						public String toString() {
							return "Apply where and group";
						}
					});

			// find reordering prefix

			// A "bucketed dimension" is one where (where=ANY or where=VALUE) and
			// ((group=UNGROUPED and FLATTEN is append-compatible with SIMPLE) or group=SIMPLE)
			// This means that prefix = [bucketed]* ([!bucketed]+ [any]*)?

			int index = 0;
			// Finds how many leading key components already come back in order from storage. Only
			// those dims are in the prefix, and rows are reordered within it.
			while (index < birdTypes.length) {
				// The decrement cancels the increment at line 277, so an EnumDim and everything
				// after it are left out of the prefix.
				if (birdTypes.dims[index] instanceof EnumDim) { // not bucketed means not in prefix
					index--; // includes this dim, so index=prefix.length-1. incremented at end
					break;
				} else if (!(birdTypes.dims[index] instanceof AbstractRangeDim)) { // only range dims can be bucketed
					// A dim that is neither range nor enum ends the prefix, itself included, only
					// when it is grouped and its equality condition lists more than one value.
					if (!(modelGroups[index] == null || !(where[index] instanceof EqualityCondition) || ((EqualityCondition) where[index]).values.size() <= 1)) break;
				} else {
					// A range dim stays in the prefix while ungrouped with no condition,
					// SIMPLE-grouped or bucket-grouped. Otherwise it ends the prefix, itself
					// included.
					if (!((modelGroups[index] == ModelGroup.UNGROUPED && where[index] == null) || modelGroups[index] == ModelGroup.SIMPLE || modelGroups[index] instanceof AbstractRangeDim.BucketGroup))
						break;
				}
				index++;
			}

			// With 4 dims: stopping at range dim 2 gives 3, an EnumDim at index 2 gives 2, and
			// finishing the loop gives index 4, clamped to 4.
			int maxPrefix = Math.min(birdTypes.length, index + 1); // trim unused last comp of prefix to prevent reordering prefix
			Iterator<Entry<Key, CounterType>> iterator;
			if (maxPrefix == birdTypes.length) {
				logger.debug("No reordering necessary");
				iterator = mergeWithReorder(sliceIterators, maxPrefix);
			} else {
				logger.debug("Max prefix = {} / {} dims", maxPrefix, birdTypes.length);
				iterator = mergeWithReorder(sliceIterators, maxPrefix);
			}
			// After grouping, different stored keys can become equal. They are adjacent once
			// merged, and acc combines them into one entry.
			iterator = new AccDuplicatesIterator<>(iterator, acc, false);

			aggTemplate.recordReadLatency(matchingQueryPattern, System.currentTimeMillis() - start);

			return iterator;
		} finally {
			LatencyTracker.current().popState();
		}
	}

	private boolean canConcat(ModelGroup[] modelGroups, AbstractBooleanCondition[] where) {
		// if all (having[i], group[i]) satisfy:
		//   (having[i]=ANY or (having[i]=VALUE and group[i]=UNGROUPED and !(dims[i] instanceof EnumDim)))
		// (and group[i] != SINGLE)
		// then identity prefix. This means:
		//   for all i,
		//     (group[i] = UNGROUPED and having[i] = ANY or one VALUE) or
		//     ( dims[i] instanceof RangeDim, and
		//       having [i] = A or (group[i] = C and having[i].bucket = C) )

		for (int i = 0; i < modelGroups.length; i++) {
			// Concatenation is allowed only if every grouped dim is a range dim grouped by bucket.
			if (modelGroups[i] != ModelGroup.UNGROUPED) {
				if (!(birdTypes.dims[i] instanceof AbstractRangeDim)) return false;
				if (!(modelGroups[i] instanceof AbstractRangeDim.BucketGroup)) return false;
			} else if (where[i] != null && !(where[i] instanceof EqualityCondition && ((EqualityCondition) where[i]).values.size() == 1)) {
				return false; // several slices on a dim grouped away come out of key order
			}
		}
		return true;
	}

	/**
	 * Get a result iterator, reordering the keys which have known ordering up to <code>maxPrefix</code> by the
	 * full <code>Key.Comparator</code>.
	 * 
	 * @param sliceIterators A MetaIterator over all the required slices.
	 * @param maxPrefix The longest prefix of the key that is known to be sorted.
	 * @return An iterator over reordered <code>Keys</code>.
	 */
	private Iterator<Entry<Key, CounterType>> mergeWithReorder(
			Iterator<Iterator<Entry<Key, CounterType>>> sliceIterators, final int maxPrefix) {
		final Comparator<Key> prefix = Key.getCmpPrefix(maxPrefix);

		LatencyTracker.current().pushState("Jbird.queryCounters: set up slice re-ordering");

		ArrayList<Iterator<Entry<Key, CounterType>>> sliceItList = new ArrayList<Iterator<Entry<Key, CounterType>>>();
		while (sliceIterators.hasNext()) {
			Iterator<Entry<Key, CounterType>> sliceIt = sliceIterators.next();
			if (maxPrefix < birdTypes.length) {
				LatencyTracker.current().pushState(
						"Jbird.queryCounters: read first batch, maxPrefix=" + maxPrefix + ", types.length="
								+ birdTypes.length);
				// Only needed when part of the key is outside the known-sorted prefix. Entries
				// sharing a prefix are then ordered by the full key comparator.
				sliceIt = new BatchReorderAcc<>(sliceIt, prefix, fullCmp, acc);
				LatencyTracker.current().popState();
			}
			sliceItList.add(sliceIt);
		}
		LatencyTracker.current().popState();

		Iterator<Entry<Key, CounterType>> iterator;

		// A single input needs no merge and is returned as is.
		if (sliceItList.size() == 1) {
			logger.debug("Only one iterator");
			iterator = sliceItList.get(0);
		} else {
			logger.debug("{} iterators", sliceItList.size());

			@SuppressWarnings("unchecked")
			Iterator<Entry<Key, CounterType>>[] arr = (Iterator<Entry<Key, CounterType>>[]) sliceItList.toArray(new Iterator<?>[sliceItList.size()]);

			LatencyTracker.current().pushState("Jbird.queryCounters: merge repeats");
			@SuppressWarnings("unchecked")
			Entry<Key, CounterType>[] next = (Entry<Key, CounterType>[]) new Entry<?, ?>[arr.length];
			// Merges the slices by key. next holds one head entry per input iterator.
			Comparator<Entry<Key, CounterType>> cmp = Key.cmpFst();
			iterator = IteratorUtils.mergeRepeats(next, cmp, arr);
			LatencyTracker.current().popState();
		}
		return iterator;
	}

	/**
	 * Get a list of slice constraints on each dimension.
	 * 
	 * @param wherePerDim Conditions which must be satisfied by the <code>Key</code>s.
	 * @param groupPerDim Requirements for grouping in the result.
	 * @return An array of per-dimension constraints.
	 */
	protected ISliceConstraint[] getDimensionConstraints(AbstractBooleanCondition[] wherePerDim,
			ModelGroup[] groupPerDim) {
		ISliceConstraint[] dimSlices = new ISliceConstraint[birdTypes.length];

		for (int i = 0; i < birdTypes.length; i++) {
			Dimension dim = birdTypes.dims[i];
			dimSlices[i] = dim.getSliceConstraint(wherePerDim[i], groupPerDim[i]);
			if (logger.isTraceEnabled()) logger.trace("dim[{}] slice = {} of type {}", new Object[] { i, JsonHelper.jsonOneLine(dimSlices[i]),
					dimSlices[i].getClass().getSimpleName() });
		}
		return dimSlices;
	}

	/**
	 * Get an iterator over all slices satisfying the supplied constraints.
	 * 
	 * @param dimSlices Constraints on each dimension of the required slices.
	 * @return Iterator over all slices satisfying the supplied constraints.
	 * @throws IOException If the storage iterator generates an IOException.
	 */
	private Iterator<Iterator<Entry<Key, CounterType>>> getAllSlices(ISliceConstraint<?, ?>[] dimSlices)
			throws IOException {
		Iterable[] slices = new Iterable[birdTypes.length];
		for (int i = 0; i < birdTypes.length; i++) {
			slices[i] = dimSlices[i].getSlices();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("slices -- ");
			for (int i = 0; i < birdTypes.length; i++) {
				logger.debug(slices[i].toString());
			}
		}

		// Walks every combination of one slice per dimension. Each combination becomes one storage
		// read below.
		Iterator<ComponentSlice[]> sliceChoices = IteratorUtils.lexWalk(slices, new SliceConstraint[birdTypes.length]);

		Function<ComponentSlice[], Iterator<Entry<Key, CounterType>>> sliceChoiceToIt = new NamedFunction<ComponentSlice[], Iterator<Entry<Key, CounterType>>>(
				"CombineCompSlicesAndQuery") {
			@Override
			public Iterator<Entry<Key, CounterType>> apply(ComponentSlice[] sliceChoice) {
				StorageSlice slice = StorageSlice.combine(birdTypes, sliceChoice);
				incOp(Bird.Stats.SLICES);
				logger.debug("get {}", slice);

				LatencyTracker.current().pushState("Running get_slice()");

				try {
					return storage.getSlice(slice.model, slice.rowKey, slice.minColKey, slice.maxColKey);
				} catch (IOException exn) {
					// Function.apply cannot throw a checked IOException, so it is rethrown
					// wrapped.
					throw new ServerException(exn);
				} finally {
					LatencyTracker.current().popState();
				}
			}
		};
		return IteratorUtils.map(sliceChoices, sliceChoiceToIt);
	}

	//
	// Utility Methods
	//

	@Override
	public String toString() {
		// hashCode tells apart birds with the same table and query.
		return this.getClass().getSimpleName() + "(" + tableName + ")." + aggAQL + "." + hashCode();
	}

	@Override
	public void drop() throws IOException {
		// Statistics are cleared before the storage is dropped.
		clearStats();
		storage.drop();
	}

	@Override
	public void flush() throws IOException {
		storage.flush();
	}

	@Override
	public void truncate() throws IOException {
		storage.truncate();
	}

	public static Predicate<Entry<RowColModel, Key>> isNotIn(AbstractTemplate template) {
		final Predicate<String> notIn = QueryTemplate.isNotIn(template);
		final Predicate<Entry<RowColModel, Key>> purgeFn = new NamedPredicate<Entry<RowColModel, Key>>(
				"apply-to-key(" + notIn.toString() + ")") {
			public boolean apply(Entry<RowColModel, Key> modelKey) {
				// The purge test reads only the model name held in the row key.
				return notIn.apply(modelKey.getKey().model);
			}
		};
		return purgeFn;
	}

	@Override
	public PurgeResults purge() throws IOException {
		logger.info("Purge {}", eventReceiverName);
		Predicate<Entry<RowColModel, Key>> purgeFn = isNotIn(aggTemplate);
		return storage.purgeRows(birdTypes, purgeFn, null, null);
	}

	@Override
	public PurgeResults purgeOld(final TimeDim dim, final String bucketId, final LongType maxTime) throws IOException {
		final int index = birdTypes.indexOf(dim.id);
		final Predicate<Entry<RowColModel, Key>> purgeFn = new NamedPredicate<Entry<RowColModel, Key>>(
				"purge-bucket'" + bucketId + "'<=" + maxTime) {
			public boolean apply(Entry<RowColModel, Key> modelKey) {
				RowColModel model = modelKey.getKey();
				Key key = modelKey.getValue();
				String foundId = model.rowBucketIdsPerDim[index];
				// Only rows whose time dim is bucketed with the given id are candidates.
				if (!bucketId.equals(foundId)) {
					logger.info("bucket id = {} does not match required {}", new Object[] { foundId, bucketId });
					return false;
				}
				Component comp = key.comp(index);
				LongType timeComp = (LongType) comp;
				int cmp = timeComp.compareNoBucket(maxTime);
				logger.info("Got time {} which compares to max of {} as {}", new Object[] { timeComp, maxTime, cmp });
				// Strictly older than maxTime is purged. A time equal to maxTime is kept.
				return cmp < 0;
			}
		};
		return storage.purgeRows(birdTypes, purgeFn, null, null);
	}

	@Override
	public PurgeResults clean(final LongType minTime, final LongType maxTime,
			final Collection<RowColModel> rowColModels, final int verbosity) throws IOException {
		assert rowColModels != null;

		final int timeIndex = birdTypes.timeIndex(true);

		PurgeResults results = new PurgeResults();

		final PrintWriter writer = new PrintWriter(System.out);

		Predicate<Entry<RowColModel, Key>> rowPurgeFn = new NamedPredicate<Entry<RowColModel, Key>>(
				"purge-interval[" + minTime + ", " + maxTime + "]") {
			@Override
			public boolean apply(Entry<RowColModel, Key> entry) {
				if (verbosity > 1) writer.print("check row " + entry);
				if (!rowColModels.contains(entry.getKey())) {
					if (verbosity > 1) {
						writer.println(" -- model mismatch");
						writer.flush();
					}
					return false;
				}
				Key key = entry.getValue();
				Component comp = key.comp(timeIndex);
				// Rows with no time component are never purged.
				if (comp == null) {
					if (verbosity > 1) {
						writer.println(" -- no time dim");
						writer.flush();
					}
					return false;
				}
				LongType timeComp = (LongType) comp;
				int cmpMin = timeComp.compareNoBucket(minTime);
				int cmpMax = timeComp.compareNoBucket(maxTime);
				// Half-open interval: minTime is purged, maxTime is kept.
				boolean purge = (cmpMin >= 0 && cmpMax < 0);
				logger.debug("row with model {} and time {} purge = {} compared to [min {}, max {}]",
						new Object[] { entry.getKey(), timeComp, purge, minTime, maxTime });
				if (verbosity > 1) {
					writer.println(" -- time " + timeComp + " purge = " + purge + " compared to [min " + minTime
							+ ", max " + maxTime + "]");
					writer.flush();
				}
				return purge;
			}
		};

		Predicate<Entry<RowColModel, Key>> chooseRowFn = new Predicate<Entry<RowColModel, Key>>() {
			@Override
			public boolean apply(Entry<RowColModel, Key> entry) {
				RowColModel model = entry.getKey();
				if (verbosity > 1) writer.print("choose row " + entry);
				if (!rowColModels.contains(entry.getKey())) {
					if (verbosity > 1) {
						writer.println(" -- model mismatch");
						writer.flush();
					}
					return false;
				}
				// These rows carry time in their columns rather than the row key, so purgeColFn
				// decides per column.
				boolean choose = (model.rowBucketIdsPerDim[timeIndex] == null && model.colBucketIdsPerDim[timeIndex] != null);
				if (verbosity > 1) {
					if (choose) writer.println(" -- top level \"//bucket[0]\" detected.");
					else writer.println(" -- not top level");
					writer.flush();
				}
				return choose;
			}
		};

		Predicate<Key> purgeColFn = new Predicate<Key>() {
			@Override
			public boolean apply(Key colKey) {
				Component comp = colKey.comp(timeIndex);
				LongType timeComp = (LongType) comp;
				int cmpMin = timeComp.compareNoBucket(minTime);
				int cmpMax = timeComp.compareNoBucket(maxTime);
				boolean purge = (cmpMin >= 0 && cmpMax < 0);
				logger.debug("col with time {} purge = {} compared to [min {}, max {}]",
						new Object[] { timeComp, purge, minTime, maxTime });
				if (verbosity > 1) {
					writer.println(
							"   col with time " + timeComp + " purge = " + purge + " compared to [min " + minTime + ", max " + maxTime + "]");
					writer.flush();
				}
				return purge;
			}
		};

		// Whole rows matching rowPurgeFn are purged. Rows picked by chooseRowFn are filtered
		// column by column with purgeColFn.
		results.absorb(storage.purgeRows(birdTypes, rowPurgeFn, chooseRowFn, purgeColFn));
		return results;
	}

	@Override
	public JSONObject getStats() {
		JSONObject stats = super.getStats();
		// Storage stats are merged over the base stats, and a storage entry replaces a base entry
		// with the same name.
		stats.putAll(storage.stats());
		return stats;
	}

}
