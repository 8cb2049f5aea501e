/*
 * Stores event strings in a counter bird whose rows have three dimensions: a time, a unique number
 * and the event text. It answers point and time-range lookups by building AQL query strings.
 * String ids are parsed by SimpleId into timestamp and unique parts; put writes these as the first
 * two dimensions, and get uses them as between bounds. The constructor builds the event table and
 * a time-only table on the database named by the config's "storage" entry, and prepares the query
 * prefix, suffix and min/max statements. It then calls ensureMinMax. getMinTime and getMaxTime
 * query the main bird, and range reads fall back on them when a bound is missing.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.QueryPattern;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.LongDim;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.model.dim.bucket.LongBucketifier;
import com.brivavel.util.AProperties;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.brivavel.util.WhereGroupOption;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EventStore implementation backed by counter birds. It exposes 3 dimensions
 * - a time dimension, a unique id dimension, and a 'blob' of data - which is an event
 *
 */
public class EventStoreJbirdImpl implements EventStoreOld<String>
{
	private static final Logger logger = LoggerFactory.getLogger(EventStoreJbirdImpl.class);

	/** Name of the default DBDef in config */
	public static final String DEFAULT_STORAGE = "DEFAULT";

	/** The underlying bird */
	protected Bird bird;

	/**
	 * Time-only bird made from makeMinMaxTable; updateMinMaxTimes writes the earliest and latest
	 * times into it.
	 */
	protected Bird timeBird;

	/**
	 * The three dimension names sit at positions 0, 1 and 2 in makeEventTable, the same order in
	 * which put builds its value array.
	 */
	protected static final String DIM_TIME = "idt";

	protected static final String DIM_UNIQ = "idu";

	protected static final String DIM_DATA = "data";

	/* --- Query strings are case-sensitive: they must match those defined in makeEventTable */

	protected static final String SEL_ID = "ID(" + DIM_DATA + ")";

	protected static final String SEL_MIN = "MIN(" + DIM_TIME + ")";

	protected static final String SEL_MAX = "MAX(" + DIM_TIME + ")";

	protected static final String SEL_MIN_MAX = SEL_MIN + "," + SEL_MAX;

	/**
	 * Appended to every event query through aqlEnd, so results are grouped by time and then by
	 * unique.
	 */
	protected static final List<String> getGroup = Arrays.asList(DIM_TIME, DIM_UNIQ);

	protected static final List<String> emptyGroup = Arrays.asList();

	/**
	 * Takes the first element of the row's value array, the ID(data) select, and renders it as the
	 * event string.
	 */
	private static final Function<ResultsRow, String> extractEvent = new Function<ResultsRow, String>()
	{
		@Override
		public String apply(final ResultsRow x)
		{
			return Utils.toString(((Comparable[]) x.getValue())[0]);
		}
	};

	private String aqlStart;

	private String aqlEnd;

	private final TableSelectStatement stmtMin;

	private final TableSelectStatement stmtMax;

	public final String tableName;

	/**
	 * A null string gives null. Without a TimeDim the string is parsed as a plain long; otherwise
	 * it goes through timeDim.parse. The unique part is Long.MAX_VALUE for an upper bound and
	 * Long.MIN_VALUE for a lower one, so "1000" with upper true gives (1000, MAX_VALUE).
	 */
	public static SimpleId getId(final TimeDim timeDim, final String timeStr, final boolean upper)
	{
		if(timeStr == null) return null;
		Long time = null;
		if(timeDim == null)
		{
			time = Long.parseLong(timeStr);
		}
		else
		{
			time = timeDim.parse(timeStr).value();
		}
		return new SimpleId(time, upper ? Long.MAX_VALUE : Long.MIN_VALUE);
	}

	/**
	 * Same bounding as above for a time that is already numeric.
	 */
	public static SimpleId getId(final Long time, final boolean upper)
	{
		if(time == null) return null;
		return new SimpleId(time, upper ? Long.MAX_VALUE : Long.MIN_VALUE);
	}

	/**
	 * SCAN storage is rejected. The time dimension is bucketed at 1000000, 1000 and 1, followed by
	 * a long unique and a string data dimension. The first event pattern marks time and unique
	 * BOTH, which matches the point query in get. The second marks unique GROUP only, which
	 * matches the range query that filters on time alone. Data is NEITHER in both. The three
	 * templates cover ID(data) and MIN and MAX of time.
	 */
	public static TableDef makeEventTable(final String tableName, final DBDef storage)
	{
		if(storage.counterStoreType == JbirdFactory.StorageType.SCAN)
		{
			throw new IllegalArgumentException("Event store in scan storage is recursive");
		}
		
		final Dimension dims[] = new Dimension[] {
				new LongDim(DIM_TIME, new DataType(DimensionFactory.DimensionType.LONG), 0,
						new LongBucketifier(1000000L), new LongBucketifier(1000L), new LongBucketifier(
								1L)), new LongDim(DIM_UNIQ, 1),
						new StringDim(DIM_DATA, 2) };
		final DataDef types = new DataDef(dims);

		final List<QueryPattern> minMaxList = Arrays.asList(QueryPattern.makeTrivial(types));
		final List<QueryPattern> eventList = Arrays.asList(new QueryPattern(types,
				new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.BOTH, WhereGroupOption.BOTH,
						WhereGroupOption.NEITHER})),
				new QueryPattern(types, new WhereGroupOptionVector(new WhereGroupOption[]{WhereGroupOption.BOTH,
						WhereGroupOption.GROUP, WhereGroupOption.NEITHER})));

		@SuppressWarnings({ "deprecation" })
		final QueryTemplate[] qt = {
				new QueryTemplate(tableName, types, eventList, SelectFactory.parseCompSelect(SEL_ID,
						types, false)),
				new QueryTemplate(tableName, types, minMaxList, SelectFactory.parseCompSelect(SEL_MIN,
						types, false)),
				new QueryTemplate(tableName, types, minMaxList, SelectFactory.parseCompSelect(SEL_MAX,
						types, false)),

		};

		final AProperties props = new AProperties();
		props.setBoolean("drill", false);
		props.setBoolean("store", false);

		return new TableDef(tableName, 0, storage, types, qt, props);
	}

	/**
	 * A cut-down makeEventTable with only the time dimension and the MIN and MAX templates.
	 */
	public static TableDef makeMinMaxTable(final String tableName, final DBDef storage)
	{
		if(storage.counterStoreType == JbirdFactory.StorageType.SCAN)
		{
			throw new IllegalArgumentException("Event store in scan storage is recursive");
		}

		final Dimension dims[] = new Dimension[] {
				new LongDim(DIM_TIME, new DataType(DimensionFactory.DimensionType.LONG), 0,
						new LongBucketifier(1000000L), new LongBucketifier(1000L), new LongBucketifier(
								1L)) };
		final DataDef types = new DataDef(dims);

		final List<QueryPattern> minMaxList = Arrays.asList(QueryPattern.makeTrivial(types));

		@SuppressWarnings({ "deprecation" })
		final QueryTemplate[] qt = {
				new QueryTemplate(tableName, types, minMaxList, SelectFactory.parseCompSelect(SEL_MIN,
						types, false)),
				new QueryTemplate(tableName, types, minMaxList, SelectFactory.parseCompSelect(SEL_MAX,
						types, false)),

		};

		final AProperties props = new AProperties();
		props.setBoolean("drill", false);
		props.setBoolean("store", false);

		return new TableDef(tableName, 0, storage, types, qt, props);
	}

	/**
	 * The config must name a database in "storage"; its DBDef comes from Config. Both birds are
	 * built under the same "_evs_"-prefixed name on that database.
	 */
	public EventStoreJbirdImpl(final String tableName, final AProperties config) throws IOException
	{
		this.tableName = tableName;
		final String dbName = config.getProperty("storage");
		if(dbName == null) throw new IllegalArgumentException("No storage parameter defined for event storage.  Use 'storage' to select a database.");

		final DBDef dbDef = Config.getInstance().getDB(dbName);

		// make bird
		final String storageName = "_evs_" + tableName;
		final TableDef table = makeEventTable(storageName, dbDef);
		bird = JbirdFactory.make(table);

		// make min/max bird
		timeBird = JbirdFactory.make(makeMinMaxTable(storageName, dbDef));

		logger.info("Made new " + EventStoreJbirdImpl.class.getSimpleName() + " with underlying bird "
				+ bird);

		// Every event query is aqlStart plus a where clause plus aqlEnd. For example: "select
		// ID(data) from <bird> where idt between 5 and 6 and idu between 7 and 8 group idt, idu".
		aqlStart = "select " + SEL_ID + " from " + bird.getName();
		aqlEnd = " group " + StringUtils.join(getGroup, ", ");

		// Parsed once and reused by every getMinTime and getMaxTime call.
		stmtMin = TableSelectStatement.parse("select " + SEL_MIN + " from " + bird.getName());
		stmtMax = TableSelectStatement.parse("select " + SEL_MAX + " from " + bird.getName());

		// ensure we have min/max
		ensureMinMax();
	}

	/**
	 * Acts only when min or max is missing, or when they read as the pair 0 and 1, which
	 * getTimeRange also treats as no data. It then groups events by the 1000000 time bucket and by
	 * unique, and takes getLongFull(0) of the first row as the earliest time. That time is
	 * recorded in timeBird with the current wall-clock time as the latest.
	 */
	private void ensureMinMax() throws IOException
	{
		final Long min = getMinTime();
		final Long max = getMaxTime();
		if(min == null || max == null || (min == 0 && max == 1))
		{
			final StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append(aqlStart);
			// add dim selects
			queryBuilder.append(" group by ").append(DIM_TIME).append("(1000000), ").append(DIM_UNIQ);
			final TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());
			final Iterator<ResultsRow> it = bird.query(stmt);
			if(it.hasNext())
			{
				final ResultsRow row = it.next();
				final Long minTime = row.getLongFull(0);
				if(minTime != null)
				{
					updateMinMaxTimes(minTime, System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Two single-value events go in, then timeBird is flushed.
	 */
	private void updateMinMaxTimes(final long minTime, final long maxTime) throws IOException
	{
		timeBird.event(new Object[] { minTime });
		timeBird.event(new Object[] { maxTime });
		timeBird.flush();
	}

	@Override
	public String tableName()
	{
		return tableName;
	}

	/**
	 * One get per id, in the same order; an id with no event yields a null entry.
	 */
	@Override
	public List<String> mget(final List<String> ids) throws IOException
	{
		final List<String> l = new ArrayList<String>();
		for(final String id : ids)
		{
			l.add(get(id));
		}
		return l;
	}

	/**
	 * Plain sequential puts, with no flush; call flush to push them through the bird.
	 */
	@Override
	public void mput(final List<Pair<String, String>> events) throws IOException
	{
		for(final Pair<String, String> p : events)
		{
			put(p.getKey(), p.getValue());
		}
	}

	@Override
	public void put(final String ids, final String event) throws IOException
	{
		// The parsed timestamp and unique become the time and unique dimensions, followed by the
		// raw event text.
		final SimpleId id = SimpleId.parse(ids);
		final Object[] ev = new Object[] { id.timestamp, id.unique, event };
		bird.event(ev);
	}

	/**
	 * Matches on both the time and the unique part. Id (5, 7) gives "where idt between 5 and 6 and
	 * idu between 7 and 8". A unique of Long.MAX_VALUE makes the upper bound wrap to
	 * Long.MIN_VALUE. The first row is returned, or null if there is none.
	 */
	@Override
	public String get(final String ids) throws IOException
	{
		final SimpleId id = SimpleId.parse(ids);
		final StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(aqlStart);
		queryBuilder.append(" where ").append(DIM_TIME);
		queryBuilder.append(" between ").append(id.timestamp).append(" and ")
				.append(id.timestamp + 1);
		queryBuilder.append(" and ").append(DIM_UNIQ);
		queryBuilder.append(" between ").append(id.unique).append(" and ").append(id.unique + 1);
		queryBuilder.append(aqlEnd);
		final TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());
		final Iterator<ResultsRow> it = bird.query(stmt);
		if(!it.hasNext())
		{
			return null;
		}
		// extract first result
		final ResultsRow row = it.next();
		return extractEvent.apply(row);
	}

	/**
	 * Reads MIN(idt) from the main bird and returns null when no row comes back.
	 */
	protected Long getMinTime() throws IOException
	{
		final Iterator<ResultsRow> it = bird.query(stmtMin);
		if(!it.hasNext())
		{
			return null;
		}
		return (Long) it.next().getValue()[0];
	}

	protected Long getMaxTime() throws IOException
	{
		final Iterator<ResultsRow> it = bird.query(stmtMax);
		if(!it.hasNext())
		{
			return null;
		}
		final Long max = (Long) it.next().getValue()[0];
		// One is added so the value works as an exclusive end; a latest time of 1000 is returned
		// as 1001.
		return max == null ? null : max + 1;
	}

	/**
	 * A null bound is replaced by the store's min or max time, and an empty iterator is returned
	 * if that is missing. Only the timestamps enter the where clause; the unique parts of start
	 * and end play no part.
	 */
	@Override
	public Iterator<String> get(final String starts, final String ends) throws IOException
	{
		SimpleId start = SimpleId.parse(starts);
		SimpleId end = SimpleId.parse(ends);
		if(start == null)
		{
			// start of time
			final Long minTime = getMinTime();
			logger.debug("eventStore read min time of {}", minTime);
			if(minTime == null)
			{
				return IteratorUtils.emptyIterator();
			}
			start = new SimpleId(minTime, Long.MIN_VALUE);
		}
		if(end == null)
		{
			// end of time
			final Long maxTime = getMaxTime();
			logger.debug("eventStore read max time of {}", maxTime);
			if(maxTime == null)
			{
				return IteratorUtils.emptyIterator();
			}
			end = new SimpleId(maxTime, Long.MAX_VALUE);
		}

		// now run query
		final StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(aqlStart);
		queryBuilder.append(" where ").append(DIM_TIME);
		queryBuilder.append(" between ").append(start.timestamp).append(" and ")
				.append(end.timestamp);
		queryBuilder.append(aqlEnd);
		final TableSelectStatement stmt = TableSelectStatement.parse(queryBuilder.toString());
		final Iterator<ResultsRow> it = bird.query(stmt);
		if(!it.hasNext())
		{
			return IteratorUtils.emptyIterator();
		}

		// generate event iterator
		return IteratorUtils.map(it, extractEvent);
	}

	@Override
	public void flush() throws IOException
	{
		bird.flush();
	}

	@Override
	public void truncate() throws IOException
	{
		bird.truncate();
	}

	@Override
	public void drop() throws IOException
	{
		// Besides dropping the bird, this removes the factory's cache entry for tableName.
		bird.drop();
		EventStoreFactory.forget(tableName());
	}

	@Override
	public long getKeyEstimate() throws IOException, UnsupportedOperationException
	{
		// Always throws; this store keeps no event count.
		throw new UnsupportedOperationException("'internal' event store does not support count");
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append(getClass().getSimpleName()).append("[").append(hashCode())
				.append("]").append("(").append(tableName).append(")").toString();
	}

	@Override
	public Map.Entry<Long, Long> getTimeRange() throws IOException
	{
		// Null when either end is missing or the pair is 0 and 1. Otherwise the min is the
		// earliest time and the max is one past the latest.
		final Pair<Long, Long> range = new Pair<Long, Long>(getMinTime(), getMaxTime());
		if(range.getKey() == null || range.getValue() == null
				|| (range.getKey().equals(0L) && range.getValue().equals(1L)))
		{
			return null;
		}
		return range;
	}

	/**
	 * The range is read from the bird each time getTimeRange runs, so there is nothing to record
	 * here.
	 */
	@Override
	public void stretchTimeRange(final long time)
	{
		// no-op
	}

}
