package com.brivavel.analytics.storage;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.AProperties;
import com.brivavel.util.AggregateCounterMap;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.google.common.base.Function;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minidev.json.JSONObject;

import org.apache.cassandra.thrift.ConsistencyLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate storage which stores data in a Cassandra cluster.
 * 
 * 
 * @param <CounterType> the type of the aggregated values
 */
public abstract class CassandraStorageBase<CounterType> extends AggregateStorage<CounterType> {

	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	/**
	 * A terminator to attach to slices. CassandraStorage iterators are lazy, so there is no need to return a sensible end-point to a slice.
	 */
	public static final ByteBuffer INFTY = EMPTY_BUFFER;

	private static Logger logger = LoggerFactory.getLogger(CassandraStorageBase.class);

	private static List<String> keyspaceNames = new ArrayList<>();

	protected final String keyspaceName;


	public static final String STAT_TIMEOUTS = "timeouts";

	/*
	 * Cassandra-level properties
	 */
	/**
	 * Default keyspace.
	 */
	public static final String DEFAULT_KEYSPACE = "analytics";
	public static final String DEFAULT_STRATEGY = "org.apache.cassandra.locator.SimpleStrategy";
	public static final AProperties DEFAULT_STRATEGY_OPTIONS;
	static {
		AProperties props = new AProperties();
		props.setInt("replication_factor", 1);
		DEFAULT_STRATEGY_OPTIONS = props;
	}
	/***
	 * Default consistency level to use on reads.
	 */
	public static final String DEFAULT_CL_READ = "QUORUM";
	/**
	 * Default consistency level to use on writes.
	 */
	public static final String DEFAULT_CL_WRITE = "QUORUM";
	/**
	 * Replicate on write by default?
	 */
	public static final boolean DEFAULT_REPLICATE = true;

	public static final int DEFAULT_MIN_BATCH = 256;
	public static final int DEFAULT_MAX_BATCH = 4096;
	public static final int DEFAULT_READ_BATCH = 4096;

	protected ConsistencyLevel consistencyLevelRead;
	protected ConsistencyLevel consistencyLevelWrite;

	protected boolean replicateOnWrite;

	protected final int minBatchSize;
	protected final int maxBatchSize;
	protected final int readBatchSize;

	protected String cfName;


	/**
	 * Name of the table
	 */
	protected final String tableName;

	/**
	 * Types for the key
	 */
	protected final DataDef types;

	protected boolean isCounterType = false;

	protected AtomicLong counters = new AtomicLong(0);
	protected AtomicLong timeouts = new AtomicLong(0);

	protected AggregateCounterMap<Integer, Integer> bytesCs;
	protected final CassandraKeySerialiser keySerialiser;

	/**
	 * @param cfName The name of the column family in Cassandra
	 *   
	 * @param dbProps A map of global Cassandra-level parameters.
	 * @param tableProps A map of table-specific properties.
	 * 
	 * */
	protected CassandraStorageBase(String cfName, String tableName, DataDef types, AProperties dbProps, AProperties tableProps)
			throws IOException {

		this.tableName = tableName;
		this.types = types;

		keySerialiser = new CassandraKeySerialiser(types);
		/*
		 * DB-level properties
		 */

		synchronized (keyspaceNames) {
			// The static list is shared by every storage in this JVM, so lookup and insert happen
			// under its lock. The loop below then swaps ks for the instance already stored, so all
			// storages on one keyspace hold the same String object.
			String ks = dbProps.getProperty("keyspace", DEFAULT_KEYSPACE); // use the key map, with fallback to default
			if (!keyspaceNames.contains(ks)) {
				keyspaceNames.add(ks);
			}
			for (String ksSingleton : keyspaceNames) { // ensures we re-use the same string instance in hash-tables
				if (ksSingleton.equals(ks)) {
					ks = ksSingleton;
				}
			}
			this.keyspaceName = ks;
		}
		/* 
		 * Optionally keep statistics on the sizes of serialised keys
		 */
		if (tableProps.getBoolean("keyStats", true)) {
			bytesCs = AggregateCounterMap.orderedInt();
		}

		consistencyLevelRead = getConsistency(dbProps, "consistency_level_read", DEFAULT_CL_READ);
		consistencyLevelWrite = getConsistency(dbProps, "consistency_level_write", DEFAULT_CL_WRITE);
		replicateOnWrite = dbProps.getBoolean("replicate_on_write", DEFAULT_REPLICATE);

		this.minBatchSize = tableProps.getInt("min_batch_size", DEFAULT_MIN_BATCH);
		this.maxBatchSize = tableProps.getInt("max_batch_size", DEFAULT_MAX_BATCH);
		this.readBatchSize = tableProps.getInt("read_batch_size", DEFAULT_READ_BATCH);

		// Each '(', '-' and ')' becomes '_'; for example "a-b(c)" gives "a_b_c_".
		String colfName = cfName.replaceAll("[(\\-)]", "_");
		this.cfName = colfName;

		// Log created storage
		logger.debug("      Table properties: {}", tableProps);
		logger.debug("      Database properties: {}", dbProps);
		// props() reads every field set above, including both consistency levels, so this log line
		// must stay after them.
		logger.info("      " + props().toJSONString());

	}

	private JSONObject props() {
		JSONObject props = new JSONObject();
		props.put("read_batch_size", this.readBatchSize);
		props.put("min_batch_size", this.minBatchSize);
		props.put("max_batch_size", this.maxBatchSize);
		props.put("keyspace", this.keyspaceName);
		props.put("replicate_on_write", this.replicateOnWrite);
		props.put("consistency_level_read", this.consistencyLevelRead.toString());
		props.put("consistency_level_write", this.consistencyLevelWrite.toString());
		props.put("cfName", this.cfName);
		return props;
	}

	public static final ConsistencyLevel getConsistency(AProperties props, String paramName, String defaultConsistency) {
		String cl = props.getProperty(paramName, defaultConsistency);
		// Upper-casing lets properties spell the level in any case, such as "quorum". A name that
		// is not a ConsistencyLevel constant logs a warning and falls back to ONE instead of
		// failing construction.
		cl = cl.toUpperCase();
		try {
			return ConsistencyLevel.valueOf(cl);
		} catch (Exception e) {
			logger.warn(e.getMessage());
			return ConsistencyLevel.ONE;
		}
	}

	/**
	 * Shared by all instances; holds the last value handed out by timestamp().
	 */
	private static AtomicLong ts = new AtomicLong(System.currentTimeMillis() * 1000);

	/** Returns a timestamp in microseconds since the epoch, Hector's clock, ensuring that timestamps are monotonic 
	 * (by cheating, a bit). */
	public static long timestamp() {
		// Hector stamps its deletes in microseconds since the epoch, so aggregates use the same
		// clock. When the clock has not moved past the last value, the last value plus one is
		// returned: last=100 and now=100 gives 101, and a later now=105 gives 105.
		long now = System.currentTimeMillis() * 1000;
		while (true) {
			long last = ts.get();
			long next = (now <= last) ? last + 1 : now; // cheat, if necessary
			if (ts.compareAndSet(last, next))
				return next;
		}
	}

	/**
	 * Both comparators are composites of BytesType only, with fixed component counts that do not
	 * depend on this table's DataDef.
	 */
	protected Pair<String, String> getComparators() {
		int rowDims = 21;
		int colDims = 20;
		String rv = validator(rowDims);
		String cv = validator(colDims);
		return new Pair<String, String>(rv, cv);
	}

	/**
	 * @param compositeDescriptor
	 * @return The number of dimensions
	 */
	protected static int dimsOf(String compositeDescriptor) {
		// Counts commas plus one, ignoring whatever is in the first position: "A,B,C" gives 3 and
		// "AB" gives 1. An empty descriptor throws StringIndexOutOfBoundsException from the first
		// substring call.
		logger.trace("find dimensionality of " + compositeDescriptor);
		int dimCount = 0;
		int index = 0;
		String cdr = compositeDescriptor;
		while (index >= 0) {
			cdr = cdr.substring(index + 1);
			index = cdr.indexOf(",");
			dimCount++;
		}
		return dimCount;
	}

	/**
	 * Builds one component per entry of rowWBytes, passing the row and column bytes of the same
	 * dimension to that dimension's parser. dims and the other three arrays must be at least as
	 * long as rowWBytes. Components beyond its length stay unset in the key.
	 */
	public static Key keyOfCompBytes(Dimension<?, ?>[] dims, String[] rowBucketIdsPerDim, byte[][] rowWBytes, String[] colBucketIdsPerDim,
			byte[][] colWBytes) {
		/*
		 * Walk the data back to a key.
		 */
		Key key = new Key(dims.length);
		for (int i = 0; i < rowWBytes.length; i++) {
			key.setComp(i, dims[i].parsePair(rowBucketIdsPerDim[i], rowWBytes[i], colBucketIdsPerDim[i], colWBytes[i]));
		}
		return key;
	}

	@Override
	public JSONObject stats() {
		JSONObject stats = new JSONObject();
		stats.put("cass.counters", counters.get());
		stats.put(STAT_TIMEOUTS, timeouts.get());
		if (bytesCs != null) {
			stats.put("cass.key_sizes", bytesCs.asJSONArray());
		}
		return stats;
	}

	/**
	 * Produces numDims BytesType components, so 3 gives
	 * "CompositeType(BytesType,BytesType,BytesType)". With assertions off, a value below 1 still
	 * yields one component.
	 */
	protected static String validator(int numDims) {
		assert (numDims > 0);
		StringBuilder sb = new StringBuilder();
		sb.append("CompositeType(");
		for (int i = 0; i < numDims - 1; i++) {
			sb.append("BytesType,");
		}
		sb.append("BytesType)");
		return sb.toString();
	}

	@Override
	public void aggregate(RowColModel rowColModel, Key rowKey, Key colKey, CounterType value) throws IOException {
		if (logger.isTraceEnabled())
			logger.trace("aggregate row={}, col={}, value={}", new Object[] { rowKey, colKey, value });

		ByteBuffer rowBytes = keySerialiser.serialiseRow(rowColModel, rowKey);
		ByteBuffer colBytes = keySerialiser.serialiseColumn(rowColModel, colKey);

		// Key sizes are bucketed by the combined capacity of the row and column buffers, one count
		// per call. They are kept only when keyStats is on, which is the default.
		if (bytesCs != null)
			bytesCs.add(rowBytes.capacity() + colBytes.capacity(), 1);

		aggregate(rowBytes, colBytes, value);
	}

	/**
	 * Aggregates a value into the given serialised row and column.
	 * 
	 * @param rowBytes
	 * @param colBytes
	 * @param value
	 * @throws IOException
	 */
	protected abstract void aggregate(ByteBuffer rowBytes, ByteBuffer colBytes, CounterType value) throws IOException;

	@Override
	public Iterator<Map.Entry<Key, CounterType>> getSlice(RowColModel rowColModel, Key rowKeyExpanded, Key minColKey, Key maxColKey)
			throws IOException {

		// The returned iterator is lazy. The row components below are computed once here and
		// shared by every mapped entry.
		Iterator<Map.Entry<ByteBuffer, CounterType>> colIt = getSliceBytes(rowColModel, rowKeyExpanded, minColKey, maxColKey);

		byte[][] rowCompsExpanded = StorageUtils.compsOfKey(rowKeyExpanded);

		if (logger.isTraceEnabled())
			logger.trace("range, row comps=" + JsonHelper.json(rowCompsExpanded));

		// map each set of bytes to a Pair<Key, CounterType>
		Function<Map.Entry<ByteBuffer, CounterType>, Map.Entry<Key, CounterType>> bytesToKeys = bytesToKey(rowColModel, rowCompsExpanded);

		return IteratorUtils.map(colIt, bytesToKeys);
	}

	public Iterator<Map.Entry<ByteBuffer, CounterType>> getSliceBytes(RowColModel rowColModel, Key rowKeyExpanded, Key minColKeyExpanded,
			Key maxColKeyExpanded) throws IOException {
		logger.debug("range model={}, row={}, col \\in [{}, {}]", new Object[] { rowColModel.model, rowKeyExpanded, minColKeyExpanded,
				maxColKeyExpanded });
		ByteBuffer rowBytesCompressed = keySerialiser.serialiseRow(rowColModel, rowKeyExpanded);
		ByteBuffer minColBytesCompressed = keySerialiser.serialiseColumn(rowColModel, minColKeyExpanded);
		ByteBuffer maxColBytesCompressed = keySerialiser.serialiseColumn(rowColModel, maxColKeyExpanded);

		return getSlice(rowBytesCompressed, minColBytesCompressed, maxColBytesCompressed);
	}

	/**
	 * Return an iterator containing all columns whose names lie in the interval <code>[minColKey, maxColKey]</code>.
	 * @param rowBytes The row name.
	 * @param minColBytes The min column name.
	 * @param maxColBytes The max column name.
	 * @return an iterator over values in the range.
	 * @throws IOException
	 */
	protected abstract Iterator<Map.Entry<ByteBuffer, CounterType>> getSlice(ByteBuffer rowBytes, ByteBuffer minColBytes,
			ByteBuffer maxColBytes) throws IOException;

	/**
	 * @param rowColModel
	 * @param rowCompsExpanded
	 * @return a function mapping serialised column entries to expanded key entries
	 */
	@SuppressWarnings("serial")
	protected Function<Map.Entry<ByteBuffer, CounterType>, Map.Entry<Key, CounterType>> bytesToKey(RowColModel rowColModel,
			byte[][] rowCompsExpanded) {
		// Model lookups are taken once per slice and captured by the function below, not repeated
		// for each column.
		final int numCols = rowColModel.numColDims();
		final Integer[] colCopyTo = rowColModel.colMap();
		final String[] rowBucketIdsPerDim = rowColModel.rowBucketIdsPerDim;
		final String[] colBucketIdsPerDim = rowColModel.colBucketIdsPerDim;
		if (logger.isDebugEnabled())
			logger.debug("Bytes to Key mapping using row col model " + rowColModel + ", in particular colBucketIdsPerDim="
					+ Arrays.toString(colBucketIdsPerDim));

		/*
		 * Important that the rowCompExpanded is only evaluated once per call to range(...), not once per element
		 */
		/*
		 * A function which maps a (column name bytes, value) entry to a <Key, Value> pair.
		 */
		Function<Map.Entry<ByteBuffer, CounterType>, Map.Entry<Key, CounterType>> bytesToKeys = new FunctionUtils.NamedFunction<Map.Entry<ByteBuffer, CounterType>, Map.Entry<Key, CounterType>>(
				"DeserialiseAndExpandKey") {
			@Override
			public Map.Entry<Key, CounterType> apply(Map.Entry<ByteBuffer, CounterType> keyValueCompressed) {
				ByteBuffer colBytesCompressed = keyValueCompressed.getKey();
				CounterType counter = keyValueCompressed.getValue();

				// expand the composite column name to a col comps array of default length
				byte[][] colCompsExpanded = new byte[types.length][];
				// The expanded array is fresh for each entry and sized by types.length, so
				// keyOfCompBytes can index column components by dimension and no two keys share
				// it.
				byte[][] colCompsCompressed = StorageUtils.decompose(numCols, colBytesCompressed);

				// now expand into this array
				StorageUtils.expand(types.length, colCompsCompressed, colCopyTo, colCompsExpanded);
				// we now know enough to construct our Key (in an expanded, semantically meaningful form)
				Key keyExpanded = keyOfCompBytes(types.dims, rowBucketIdsPerDim, rowCompsExpanded, colBucketIdsPerDim, colCompsExpanded);

				if (logger.isTraceEnabled())
					logger.trace("range got column '" + ByteUtils.hex(colBytesCompressed) + "' ==> " + JsonHelper.json(colCompsExpanded)
							+ " =Group= " + keyExpanded + ", value = " + counter);
				else if (logger.isDebugEnabled())
					logger.debug("range got column k=" + keyExpanded + ", value=" + counter);

				return new Pair<Key, CounterType>(keyExpanded, counter);
			}
		};
		return bytesToKeys;
	}

	/**
	 * A function which buffers expensive computation on per-row items.
	 */
	@SuppressWarnings("serial")
	protected class BytesToKey implements Function<ByteBuffer, Key> {
		private int numCols;
		private Integer[] colCopyTo;
		private String[] rowBucketIdsPerDim;
		private String[] colBucketIdsPerDim;
		private byte[][] rowCompsExpanded;

		/**
		 * Captures the per-row model state once, so apply() only has to decode the column name.
		 */
		public BytesToKey(RowColModel rowColModel, byte[][] rowCompsExpanded) {
			this.numCols = rowColModel.numColDims();
			this.colCopyTo = rowColModel.colMap();
			this.rowBucketIdsPerDim = rowColModel.rowBucketIdsPerDim;
			this.colBucketIdsPerDim = rowColModel.colBucketIdsPerDim;
			this.rowCompsExpanded = rowCompsExpanded;
		}

		/**
		 * @param nameBytes
		 *            bytes of the composite column name.
		 */
		@Override
		public Key apply(ByteBuffer nameBytes) {
			byte[][] colCompsExpanded = new byte[types.length][];
			byte[][] colCompsCompressed = StorageUtils.decompose(numCols, nameBytes);

			StorageUtils.expand(types.length, colCompsCompressed, colCopyTo, colCompsExpanded);

			// we now know enough to construct our Key (in an expanded, semantically meaningful form)
			return keyOfCompBytes(types.dims, rowBucketIdsPerDim, rowCompsExpanded, colBucketIdsPerDim, colCompsExpanded);
		}
	}

	/**
	 * Row layout read here: a two-byte length L, one skipped byte, L-1 prefix bytes, one more
	 * skipped byte, then the row key bytes. The duplicate leaves the caller's buffer position
	 * unchanged.
	 */
	public Map.Entry<RowColModel, Key> bytesToModelAndKey(DataDef types, ByteBuffer rowBytes) {
		// read the length-prefixed model prefix at the start of the row
		ByteBuffer buf = rowBytes.duplicate();
		// A length of 0 makes len negative and throws NegativeArraySizeException, and a short
		// buffer throws BufferUnderflowException. Both happen outside the try below and reach the
		// caller. The prefix is decoded with the platform default charset.
		int len = buf.getShort() - 1;
		buf.get();
		byte[] b = new byte[len];
		buf.get(b, 0, len);
		buf.get();
		String prefix = new String(b);

		// construct a model from the prefix, then reuse that as the basis to decompose the Key
		RowColModel model = null;
		Key key = null;
		// Any failure building the model or decoding the key is absorbed, returning a model with
		// null types and a null key. A null types argument also gives a null key.
		try {
			model = new RowColModel(types, prefix);
			if (types != null)
				key = bytesToKey(model, buf);
		} catch (Exception exn) {
			model = new RowColModel(null, prefix);

			logger.warn("model {} not relevant to types {}", model, types);
		}

		if (key != null)
			logger.debug("Check model '{}' and key '{}'", model, key);
		else
			logger.debug("Check model '{}'", prefix);

		return new Pair<RowColModel, Key>(model, key);
	}

	/**
	 * Decodes row components only. The column bucket ids and column bytes passed on are all null,
	 * one slot per dimension.
	 */
	protected Key bytesToKey(RowColModel model, ByteBuffer rowBytes) {
		logger.debug("Bytes to Key mapping using row col model {}", model);

		int numRowComps = model.numRowDims();
		Integer[] rowCopyTo = model.rowMap();
		String[] rowBucketIdsPerDim = model.rowBucketIdsPerDim;
		String[] colBucketIdsPerDim = new String[this.types.length];
		byte[][] colComps = new byte[this.types.length][];

		byte[][] rowCompsCompressed = StorageUtils.decompose(numRowComps, rowBytes);

		byte[][] rowComps = new byte[this.types.length][];
		StorageUtils.expand(this.types.length, rowCompsCompressed, rowCopyTo, rowComps);

		// we now have enough information to unwrap
		return keyOfCompBytes(this.types.dims, rowBucketIdsPerDim, rowComps, colBucketIdsPerDim, colComps);
	}

	@Override
	public String toString() {
		return super.toString() + " [" + cfName + "]";
	}

	public static final String missingKeyspaceMessage(Object keyspace) {
		return new StringBuilder()
				.append("Missing keyspace '")
				.append(keyspace)
				.append("', did you run '")
				.append("jbird-create-keyspaces")
				.append("'?  Please consult the installation documentation.").toString();
	}

}
