/*
 * Keeps events in memory in several structures. A concurrent map goes from id to a TId pairing
 * time with id, and a skip-list map ordered by TId holds the events for time scans. There are also
 * per-minute event counts and a running time range. The protected overrides putTId, getTId, update
 * and stretchTimeRange are superclass hooks that fill this state; get, getByTime and the
 * getKeyEstimate methods read it. truncate empties all four structures, while drop releases the
 * two main maps and forgets the store in EventStoreFactory.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.model.dim.bucket.RoundingTimeBucket;
import com.brivavel.util.Pair;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-memory implementation of {@link EventStore}, based on {@link ConcurrentSkipListMap}
 * 
 * @param <Id>
 *            type of unique id assigned to each event
 * @param <X>
 *            type of event
 */
public class EventStoreMemImpl<Id extends Comparable<Id>, X> extends AbstractEventES<Id, X>
{
	/**
	 * Min is inclusive and max is one past the latest time; both stay null until the first stretch
	 * and after truncate.
	 */
	private final Pair<Long,Long> timeRange = new Pair<Long,Long>(null,null);

	private Map<Id, TId> idTimeMap = new ConcurrentHashMap<Id, TId>();

	/**
	 * Kept in TId order so getByTime can walk a range with ceiling and higher lookups.
	 */
	private NavigableMap<TId, X> rangeMap = new ConcurrentSkipListMap<TId, X>();
	
	/**
	 * Minute rounding in the JVM default time zone; the keys of countByTime are its floor values.
	 */
	private final RoundingTimeBucket minBucket = TimeDim.makeMIN(TimeZone.getDefault());

	private final NavigableMap<Long, AtomicLong> countByTime = new ConcurrentSkipListMap<Long, AtomicLong>();


	public EventStoreMemImpl(final String tableName, final Function<? super X, Id> idFactory,
			final Function<? super X, Long> timeFactory)
	{
		super(tableName, idFactory, timeFactory);
	}

	@Override
	protected void update(final TId tid, final X event, final boolean isPut)
	{
		// Only an event not held before adds one to its minute's count, so a replace does not.
		if (rangeMap.put(tid, event) == null)
			countTime(tid.time);
	}
	
	/**
	 * Double-checked creation under a lock, so two threads meeting a new minute install one
	 * counter and neither increment is lost. The final get relies on entries being removed only by
	 * truncate.
	 */
	private void countTime(final long time)
	{
		final long minute = minBucket.floorValue(time);
		if(!countByTime.containsKey(minute))
		{
			synchronized(countByTime)
			{
				if(!countByTime.containsKey(minute))
				{
					countByTime.put(minute, new AtomicLong(0));
				}
			}
		}
		countByTime.get(minute).incrementAndGet();
	}
	
	/**
	 * For example, 1000 on an empty range gives (1000, 1001); then 900 gives (900, 1001); then
	 * 1001 gives a max of 1002, because 1001 <= 1001.
	 */
	@Override
	protected synchronized void stretchTimeRange(final long time)
	{
		final Long minTime = timeRange.getKey();
		final Long maxTime = timeRange.getValue();
		if(minTime == null || minTime > time)
		{
			timeRange.setFst(time);
		}
		// The max is kept one past the latest time, as the range is read half-open.
		if(maxTime == null || maxTime <= time)
		{
			timeRange.setValue(time + 1);
		}
	}
	
	@Override
	public Pair<Long,Long> getTimeRange()
	{
		// The live pair is returned, not a copy, so callers see later stretches and truncate.
		return timeRange;
	}

	@Override
	public X get(final Id id)
	{
		// An id with no TId yields null without touching rangeMap.
		final TId tid = idTimeMap.get(id);
		return tid == null ? null : rangeMap.get(tid);
	}

	@Override
	public Iterator<Map.Entry<Id, X>> getByTime(final Long start, final Long end)
	{
		// Bounds are TIds with a null id. Start is inclusive through ceilingEntry, and any entry
		// comparing at or above the end TId stops iteration.
		final TId startId = start == null ? null : new TId(start, null);
		final TId endId = end == null ? null : new TId(end, null);
		final Iterator<Map.Entry<Id, X>> iterator = new Iterator<Map.Entry<Id, X>>()
		{
			// nextEntry is a pair entry - so buffer it for next.
			Map.Entry<TId, X> nextEntry = startId == null ? rangeMap.firstEntry() : rangeMap.ceilingEntry(startId);
			{
				// The first entry is trimmed against the end at construction, so an empty range
				// reports hasNext false from the start.
				checkEnd();
			}

			private void advance()
			{
				// Looks up the next key in the live map rather than a snapshot, so writes made
				// during iteration can show up.
				nextEntry = rangeMap.higherEntry(nextEntry.getKey());
				checkEnd();
			}

			private void checkEnd()
			{
				if(nextEntry != null && endId != null)
				{
					// check for end of iteration
					if(nextEntry.getKey().compareTo(endId) >= 0)
					{
						nextEntry = null;
					}
				}
			}

			@Override
			public void remove()
			{
				// No op. Iterator is NA and there is no view of the store through map yet.
			}

			@Override
			public boolean hasNext()
			{
				return nextEntry != null;
			}

			@Override
			public Map.Entry<Id, X> next()
			{
				// The id and event are copied out before advancing, because advance replaces
				// nextEntry.
				final Map.Entry<Id, X> nextValue = new Pair<Id, X>(
						nextEntry.getKey().id, nextEntry.getValue());
				advance();
				return nextValue;
			}

			@Override
			public String toString()
			{
				return this.getClass().getSimpleName() + "(next=" + nextEntry + ")";
			}
		};

		return iterator;
	}

	@Override
	public void flush() throws IOException
	{
	}

	@Override
	public void truncate() throws IOException
	{
		rangeMap.clear();
		idTimeMap.clear();
		countByTime.clear();
		timeRange.setFst(null);
		timeRange.setValue(null);
	}

	@Override
	public void drop()
	{
		rangeMap = null;
		idTimeMap = null;
		EventStoreFactory.forget(this.getName());
	}

	@Override
	public long getKeyEstimate() throws IOException, UnsupportedOperationException
	{
		return idTimeMap.size();
	}

	@Override
	public Iterator<Map.Entry<Long, Long>> getKeyEstimate(final Long start, final Long end, final Group bucket)
			throws IOException, UnsupportedOperationException
	{
		// Start is floored and end ceiled to a minute, and the submap includes the start and
		// excludes the end. So when end falls partway through a minute, that minute's count is
		// included. Counts are copied into a TreeMap, giving a snapshot sorted by minute.
		final long startBucket = minBucket.floorValue(start);
		final long endBucket = minBucket.ceilValue(end);
		final NavigableMap<Long, AtomicLong> subMap = countByTime.subMap(startBucket, true, endBucket, false);
		final Map<Long,Long> counts = new TreeMap<Long,Long>();
		for(final Map.Entry<Long,AtomicLong> entry : subMap.entrySet())
		{
			counts.put(entry.getKey(),entry.getValue().get());
		}
		return counts.entrySet().iterator();
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "(" + tableName + ", " + idTimeMap.size()
				+ " events)." + this.hashCode();
	}

	@Override
	protected void putTId(final TId tid)
	{
		// A repeated id replaces its earlier TId here.
		idTimeMap.put(tid.id, tid);
	}

	@Override
	protected TId getTId(final Id id)
	{
		return idTimeMap.get(id);
	}

	/**
	 * Always null, because nothing is cached for this store.
	 */
	@Override
	public Long getMinTimeUncached(final int tableVersion) throws IOException
	{
		/* Not cached, so return null */
		return null;
	}

	@Override
	public void putMinTimeUncached(final int tableVersion, final long time) throws IOException {
		/* nothing happens here */
	}


}
