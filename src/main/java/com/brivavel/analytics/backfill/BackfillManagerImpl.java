package com.brivavel.analytics.backfill;

import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.QueryPattern;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.Pair;
import com.brivavel.util.PeekableIterator;
import com.brivavel.util.WhereGroupOption;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and queues backfill and clean jobs. The work is done by worker threads started in the
 * constructor.
 */
public class BackfillManagerImpl implements BackfillManager {
	private static final Logger logger = LoggerFactory.getLogger(BackfillManagerImpl.class);
	private final static Random rand = new Random();

	private static final int RETRIES = 3;
	private static final int WORKITEM_BATCH_SIZE = 1000;

	private final BackfillJobStore store;
	private final BackfillWorker workers[];
	private final SchemaManager schemaManager;
	private final Clean cleaner;


	/**
	 * Workers start at once and share the store. With workerThreads of 0 none are started.
	 */
	public BackfillManagerImpl(BackfillJobStore store, int workerThreads, SchemaManager schemaManager) {
		this.store = store;
		this.schemaManager = schemaManager;
		workers = new BackfillWorker[workerThreads];
		cleaner = new CleanImpl(schemaManager);
		for (int i = 0; i < workerThreads; ++i) {
			workers[i] = new BackfillWorker(store, schemaManager, cleaner);
			workers[i].start();
		}
	}

	private String makeJobId() {
		// Always 16 lowercase hex digits, zero-padded, with negative longs in two's complement: -1
		// gives "ffffffffffffffff". Uniqueness is not checked.
		return String.format("%016x",rand.nextLong());
	}
	
	/**
	 * Adds a job which backfills versions (baseVersion,targetVersion] for table
	 * name, processing events from the table's event store. The dataset associated
	 * with each version being backfilled is filled with any relevant events
	 * timestamped between startTime and endTime. If endTime is Long.MAX_VALUE then,
	 * for each version, it is taken to be the earliest event time received by that
	 * version.
	 * 
	 * A version is only processed if it adds query patterns which are not in the
	 * previous version. If all of the added patterns use the time dimension, one
	 * work item is created per largest time bucket; otherwise a single work item
	 * covers the whole range. Work items of different versions with the same range
	 * are merged.
	 * 
	 * Returns null if the event store is empty or there are no work items.
	 */
	@Override
	public String create(String tableName, long startTime, long endTime, int baseVersion, int targetVersion) throws IOException {
		if (endTime <= startTime) throw new IllegalArgumentException("endTime must be greater than startTime");

		TableDef table = schemaManager.getTable(tableName);
		if (table == null) throw new IllegalArgumentException("unknown table " + tableName);
		if (targetVersion <= baseVersion || targetVersion > table.version) throw new IllegalArgumentException("invalid [baseVersion,targetVersion]: (" + baseVersion + "," + targetVersion + "). Max table version is " + table.version);
		if (!table.isStoringEvents()) throw new IllegalArgumentException("table " + tableName + " does not store events, so backfill is not supported");

		EventStore<?, ? super Map<String, Object>> eventStore = EventStoreFactory.makeOrGet(table, table.eventStoreProps());
		// Returns before any job ID is made or any job is stored.
		if (eventStore.getKeyEstimate() == 0) {
			return null; // empty eventstore
		}
		String jobId = makeJobId();
		Iterator<WorkItem> workItems = calculateSegments(table, startTime, endTime, baseVersion, targetVersion, jobId,
				eventStore);
		// Checked before store.put, so a job with no work items is never stored.
		if (!workItems.hasNext()) return null; // zero work items

		BackfillJob job = new BackfillJob(jobId, tableName, startTime, endTime, baseVersion, targetVersion);
		store.put(job);
		logger.info("Creating backfill job for " + tableName + " with ID " + jobId);

		long count = 0;
		List<WorkItem> itemBatch = new ArrayList<WorkItem>(WORKITEM_BATCH_SIZE);

		while (workItems.hasNext()) {
			WorkItem item = workItems.next();
			itemBatch.add(item);
			// Items are written in batches of WORKITEM_BATCH_SIZE. The remainder is flushed after
			// the loop.
			if (itemBatch.size() == WORKITEM_BATCH_SIZE) {
				store.addWorkItems(job, itemBatch, BackfillJobStore.WorkItemState.PENDING);
				itemBatch.clear();
			}
			// Called for every item as it is produced, including items still waiting in the
			// unflushed batch.
			for (int v : item.getTargetVersions()) {
				eventStore.updateMinTime(v, item.getStartTime());
			}
			logger.info("Created work item " + item);
			count++;
		}
		if (!itemBatch.isEmpty()) {
			store.addWorkItems(job, itemBatch, BackfillJobStore.WorkItemState.PENDING);
		}
		logger.info("Queued " + count + " work items for backfill job " + jobId);
		return job.id;
	}

	/**
	 * Calculates the work items which need to be performed to populate
	 * versions (baseVersion,targetVersion] of the table for events in
	 * eventStore
	 * 
	 * @param table the table to be rolled forwards and backfilled
	 * @param startTime lower bound on event times to be reprocessed
	 * @param endTime upper bound on event times to be reprocessed
	 * @param baseVersion version to start from
	 * @param targetVersion version to upgrade
	 * @param jobId the job allocated to perform this task
	 * @param eventStore the eventstore
	 * @return an iterator of work items, sorted in start time order, which covers
	 * the event ranges of all versions needing processing.
	 * @throws IOException if there is error reading the eventstore  
	 */
	private Iterator<WorkItem> calculateSegments(TableDef table, long startTime, long endTime, int baseVersion, int targetVersion,
			final String jobId, EventStore<?, ? super Map<String, Object>> eventStore) throws IOException {
		// The key is the earliest event time and the value is the latest.
		Map.Entry<Long, Long> minMaxEventTime = eventStore.getTimeRange();
		final long earliestEvent = minMaxEventTime.getKey();
		final long latestEvent = minMaxEventTime.getValue();

		int timeIndex = table.types().timeIndex(false);
		// An index of -1 means the table has no time dimension. buckets[0] is used as the largest
		// bucket.
		TimeDim timeDim = (timeIndex == -1 ? null : (TimeDim)table.types().dims[timeIndex]);
		final Bucketifier<Long, LongType> largestTimeBucket = (timeDim == null ? null : timeDim.buckets[0]);


		// Loop through and build up the start and end times of the work items
		// for each new version.
		
		Map<Integer,Long> versionMinTimes = getMinTimes(baseVersion, table.version, eventStore);
		
		List<PeekableIterator<WorkItem>> workItemsPerVersion = new ArrayList<PeekableIterator<WorkItem>>();
		for (int v = baseVersion + 1; v <= targetVersion; ++v) {
			final int version = v;
			// getMinTimes fills every version up to table.version, so this unboxing never meets
			// null here.
			long firstEventInVersion = versionMinTimes.get(v);

			// With endTime of Long.MAX_VALUE, each version ends at the first event that version
			// received. A version with no such time gets Long.MAX_VALUE, so its range is bounded
			// only by latestEvent.
			final long endTimeForVersion = (endTime == Long.MAX_VALUE ? firstEventInVersion : endTime);
			
			logger.info("Earliest event received by version " + v + " is at " + firstEventInVersion);
			if (endTimeForVersion <= startTime) {
				logger.info("endTimeForVersion <= startTime (" + startTime + "," + endTime + ")");
				continue; // no processing for this version!
			}

			// Version 0 has no previous table, so all of its patterns count as new.
			TableDef oldTable = (v > 0 ? (schemaManager.getTables(table.name,v-1).get(table.name).get(v-1)) : null);
			TableDef newTable = schemaManager.getTables(table.name,v).get(table.name).get(v);
			Set<Pair<String,QueryPattern>> newPatterns = findNewPatterns(oldTable, newTable);
			if (newPatterns.isEmpty()){
				logger.info("No cubes added between " + (v-1) + " and " + v + " in table " + table.name);
				continue; // no processing for this version
			}

			logger.info("New patterns in version " + v + " are " + newPatterns.toString());
			// Are all the new queries for this new version time-based?
			boolean allTimeBasedCubes = true;
			for (Pair<String,QueryPattern> cube : newPatterns) {
				// A pattern whose time choice is NEITHER does not use the time dimension. One such
				// pattern puts the whole version into a single work item.
				if (timeDim == null || cube.getValue().getChoices().get(timeIndex) == WhereGroupOption.NEITHER) {
					allTimeBasedCubes = false;
					break;
				}
			}
  
			if (!allTimeBasedCubes){
				// Clipped to the span of events actually present in the store.
				long workItemStart = Math.max(startTime, earliestEvent);
				long workItemEnd = Math.min(endTimeForVersion, latestEvent);
 				
				logger.info("no time dimension in version " + v);
				workItemsPerVersion.add(new PeekableIterator<WorkItem>(Iterators.<WorkItem>singletonIterator(new ProcessEventsWorkItem(jobId, workItemStart, workItemEnd,
						Collections.singletonList(new Integer(v)),
						false,
						RETRIES))));
				continue; // no other processing for this version
			}

			// Items step bucket by bucket from roundedStartBucket up to roundedEndBucket. Each
			// item is then clipped to [startTime, endTimeForVersion], but not to the event range.
			final long roundedStartBucket = largestTimeBucket.floorValue(Math.max(startTime,earliestEvent));
			final long roundedEndBucket = largestTimeBucket.ceilValue(Math.min(endTimeForVersion, latestEvent));

			workItemsPerVersion.add(new PeekableIterator<WorkItem>(new Iterator<WorkItem>() {
				private long nextStart = roundedStartBucket;

				@Override
				public boolean hasNext() {
					// Terminates only if succValue always returns a larger value.
					return nextStart < roundedEndBucket;
				}

				@Override
				public WorkItem next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					long bucketStart = nextStart;
					long bucketEnd = largestTimeBucket.succValue(nextStart);
					nextStart = bucketEnd;
					long workItemStart = Math.max(bucketStart, startTime);
					long workItemEnd = Math.min(bucketEnd, endTimeForVersion);
					// cleanOnError is true only when the item covers a whole bucket without
					// clipping.
					return new ProcessEventsWorkItem(jobId, workItemStart, workItemEnd, Collections.singletonList(version),
							workItemStart == bucketStart && workItemEnd == bucketEnd, RETRIES);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			}));

		}
				
		// If every version was skipped the list is empty, the merged iterator has no items, and
		// create returns null.
		return mergedWorkItemIterator(workItemsPerVersion);
	}

	private Map<Integer, Long> getMinTimes(int baseVersion, int targetVersion,
			EventStore<?, ? super Map<String,Object>> eventStore) {
		Map<Integer,Long> minTimes = new HashMap<Integer,Long>();
		// Walks downward so that a version with no recorded min time takes the next higher
		// version's value. For example, with getMinTime(5)=100 and getMinTime(4)=null, version 4
		// gets 100.
		for (int v = targetVersion; v > baseVersion; --v){
			Long minTime = eventStore.getMinTime(v);
			if (minTime == null) minTime = (minTimes.containsKey(v + 1) ? minTimes.get(v + 1) : Long.MAX_VALUE);
			minTimes.put(v, minTime);
		}
		return minTimes;
	}

	/**
	 * Extracts the new query patterns discovered in newTable, given the schema
	 * in oldTable
	 */
	private Set<Pair<String, QueryPattern>> findNewPatterns(TableDef oldTable, TableDef newTable) {
		Set<Pair<String, QueryPattern>> newCubes = new HashSet<Pair<String, QueryPattern>>();
		for (QueryTemplate qt : newTable.queryTemplates()) {
			for (QueryPattern qp : qt.patterns) {
				// A pattern is keyed together with its select's AQL string, so the same pattern
				// under a different select counts as new.
				newCubes.add(new Pair<String, QueryPattern>(qt.getSelect().toAQLString(), qp));
			}
		}
		if (oldTable == null) {  // all new
			return newCubes;
		}

		Set<Pair<String, QueryPattern>> oldCubes = new HashSet<Pair<String, QueryPattern>>();
		for (QueryTemplate qt : oldTable.queryTemplates()) {
			for (QueryPattern qp : qt.patterns) {
				oldCubes.add(new Pair<String, QueryPattern>(qt.getSelect().toAQLString(), qp));
			}
		}
		// Sets.difference returns a view backed by both sets, not a copy.
		return Sets.difference(newCubes, oldCubes);
	}
	/**
	 * Two work items are mergeable/equivalent if they have the same start time,
	 * end time and clean-on-error flag.
	 */
	private static final Comparator<WorkItem> workItemMergeCmp = new Comparator<WorkItem>() {
		@Override
		public int compare(WorkItem o1, WorkItem o2) {
			int c = new Long(o1.getStartTime()).compareTo(o2.getStartTime());
			if (c == 0) {
				c = new Long(o1.getEndTime()).compareTo(o2.getEndTime());
			}
			if (c == 0) {
				c = new Boolean(o1.isCleanOnError()).compareTo(o2.isCleanOnError());
			}
			return c;
		}
	};

	/**
	 * Orders work item iterators by their head work items; exhausted iterators
	 * sort last.
	 */
	private static final Comparator<PeekableIterator<WorkItem>> workItemIterCmp = new Comparator<PeekableIterator<WorkItem>>() {
		@Override
		public int compare(PeekableIterator<WorkItem> o1, PeekableIterator<WorkItem> o2) {
			if (!o1.hasNext()) return 1;
			if (!o2.hasNext()) return -1;
			return workItemMergeCmp.compare(o1.peek(), o2.peek());
		}
	};
	
	/**
	 * Return a single iterator out of several peekable iterators which return time-ordered outputs,
	 * merging mergeable outputs.
	 */
	private Iterator<WorkItem> mergedWorkItemIterator(final List<PeekableIterator<WorkItem>> workItemsPerVersion) {
		// A single iterator is returned as is, with its one-version items unchanged.
		if (workItemsPerVersion.size() == 1) {
			return workItemsPerVersion.get(0);
		}
		return new Iterator<WorkItem>() {
			@Override
			public boolean hasNext() {
				for (PeekableIterator<WorkItem> it : workItemsPerVersion) {
					if (it.hasNext()) {
						return true;
					}
				}
				return false;
			}

			@Override
			public WorkItem next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				// Re-sorted on every call so that index 0 holds the smallest head and equal heads
				// sit next to it. This mutates the caller's list.
				Collections.sort(workItemsPerVersion, workItemIterCmp);

				List<Integer> versions = new ArrayList<Integer>();
				// Assumes each per-version iterator is in ascending order and each of its items
				// has exactly one target version, which get(0) reads.
				WorkItem first = workItemsPerVersion.get(0).next();
				versions.add(first.getTargetVersions().get(0));
				for (int i = 1; i < workItemsPerVersion.size() && workItemsPerVersion.get(i).hasNext(); ++i) {
					WorkItem next = workItemsPerVersion.get(i).peek();
					if (workItemMergeCmp.compare(first, next) != 0) {
						break;
					}
					next = workItemsPerVersion.get(i).next();
					versions.add(next.getTargetVersions().get(0));
				}

				// The merged item gets a fresh retry count rather than any count carried by the
				// source items.
				return new ProcessEventsWorkItem(first.getJobId(), first.getStartTime(), first.getEndTime(), versions, first.isCleanOnError(), RETRIES);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public String clean(String tableName, long startTime, long endTime, int baseVersion, int targetVersion, boolean force)
			throws IOException {
		TableDef table = schemaManager.getTable(tableName);
		if (table == null) throw new IllegalArgumentException("unknown table " + tableName);
		if (targetVersion <= baseVersion || targetVersion > table.version) throw new IllegalArgumentException(
				"invalid [baseVersion,targetVersion]: (" + baseVersion + "," + targetVersion + "). Max table version is " + table.version);
		if (!table.isStoringEvents()) logger.warn("Cleaning from a table which is not storing events means backfill will not be possible");
		// Runs before any job is stored, so a rejected range leaves nothing behind. force is
		// passed through to the cleaner.
		cleaner.validateTimeAlignment(tableName, startTime, endTime, force);
		String jobId = makeJobId();
		BackfillJob job = new BackfillJob(jobId, tableName, startTime, endTime, baseVersion, targetVersion);
		store.put(job);
		logger.info("Creating clean job for " + tableName + " with ID " + jobId);
        List<Integer> versions = new ArrayList<Integer>();
        for (int v = baseVersion + 1; v <= targetVersion; ++v) {
            versions.add(v);
        }
		// One cleanup item covers every version and the whole range, unlike create, which splits
		// the work.
		CleanupWorkItem item = new CleanupWorkItem(jobId, startTime, endTime, versions, false, RETRIES);
		store.addWorkItem(job, item, BackfillJobStore.WorkItemState.PENDING);
		logger.info("Created work item " + item);
		return jobId;
	}

	@Override
	public void shutdown() {
		// All workers are interrupted first and then joined, so they wind down together rather
		// than one at a time.
		for (int i = 0; i < workers.length; ++i) {
			workers[i].interrupt();
		}
		for (int i = 0; i < workers.length; ++i) {
			try {
				workers[i].join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps joining the remaining workers.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public BackfillStatus getStatus(String jobId) throws IOException {
		return store.getJobStatus(jobId);
	}

	@Override
	public void remove(String jobId) {
		store.remove(jobId);
	}

	@Override
	public Set<String> list() throws IOException {
		// TreeSet returns the job IDs in sorted order.
		Set<String> ret = new TreeSet<String>();
		for (BackfillJob job : store.list()) {
			ret.add(job.id);
		}
		return ret;
	}

}
