package com.brivavel.analytics.storage;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.constraint.StorageSlice;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.server.metrics.TableMetrics;
import com.brivavel.analytics.server.ss.InstallationException;
import com.brivavel.analytics.storage.hector.CounterMutation;
import com.brivavel.analytics.storage.hector.CounterRowDeletion;
import com.brivavel.analytics.storage.hector.Insertion;
import com.brivavel.analytics.storage.hector.Mutation;
import com.brivavel.analytics.storage.hector.RowDeletion;
import com.brivavel.util.AProperties;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.PagedIterator;
import com.brivavel.util.Pair;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import me.prettyprint.cassandra.serializers.ByteBufferSerializer;
import me.prettyprint.cassandra.serializers.LongSerializer;
import me.prettyprint.cassandra.service.BatchSizeHint;
import me.prettyprint.cassandra.service.CassandraHostConfigurator;
import me.prettyprint.cassandra.service.FailoverPolicy;
import me.prettyprint.cassandra.service.OperationType;
import me.prettyprint.cassandra.service.ThriftKsDef;
import me.prettyprint.cassandra.service.template.ColumnFamilyTemplate;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ConsistencyLevelPolicy;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.Serializer;
import me.prettyprint.hector.api.beans.OrderedRows;
import me.prettyprint.hector.api.beans.Row;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ColumnType;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.exceptions.HInvalidRequestException;
import me.prettyprint.hector.api.exceptions.HTimedOutException;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.mutation.Mutator;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.RangeSlicesQuery;

import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HectorStorage<T> extends CassandraStorageBase<T> {
    private static Logger logger = LoggerFactory.getLogger(HectorStorage.class);
    private static boolean isTrace = logger.isTraceEnabled();
    /**
     * Whether Cassandra row tombstones may be used when purging rows.
     * When false, rows are purged column by column instead.
     */
    public static boolean rowTombstonesWork = false;

    private static String simpleClassName = HectorStorage.class.getSimpleName();

    public static final String DEFAULT_FAILOVER_POLICY = "FAIL_FAST";
    public static final FailoverPolicy DEFAULT_FAILOVER_POLICY_OBJECT = FailoverPolicy.FAIL_FAST;
    public static final Serializer<ByteBuffer> BYTEBUFFER_SERIALIZER = (Serializer<ByteBuffer>) ByteBufferSerializer.get();
    public static final Serializer<Long> LONG_SERIALIZER = (Serializer<Long>) LongSerializer.get();
    protected static final Object HECTOR_LOCK = new Object();
    protected static final long MAX_QTAKE_TIME = 10000; //milliseconds
    protected static int CONCURRENT_FLUSH_BATCHES = 128;

    protected String clusterName;
    protected Cluster cluster;
    protected ThriftKsDef ksDef;
    protected ConsistencyLevelPolicy clPolicy;
    protected FailoverPolicy failoverPolicy;

    protected Keyspace keyspace;
    protected BatchSizeHint batchSizeHint;

    public static final boolean isNonExistentCF(HInvalidRequestException exn) {
        // Classification relies on the text of the server's error message.
        return exn.getMessage().contains("unconfigured columnfamily")
               || exn.getMessage().contains("non existing");
    }

    private ReadWriteLock mutationsLock = new ReentrantReadWriteLock();

    /**
     * A pool of preallocated mutators.
     * We use a blocking queue to preallocate these since,
     * allegedly, mutator creation is expensive.
     * If a waiting thread is interrupted after more than MAX_QTAKE_TIME, getMutator throws an exception.
     */
    private BlockingQueue<Mutator<ByteBuffer>> mutators;


    /**
     * All methods which write to a batch call this private member to do so.
     * The entire getting and setting of batches uses a reader writer lock which is locked for reading by all
     * writing tasks and write locked by the flush task.
     *
     * This level of synchronization is very low. The main read locks are uncontended by multiple reader threads.
     * Only when batches are replaced, which is write locked, do all reader threads have to wait.
     */
    private BlockingQueue<Mutation<ByteBuffer>> mutations;


    /**
     * The next available batch sequence number
     */
    private AtomicLong currentSeqID = new AtomicLong(0);

    /**
     * Keep track of batches which are in flight so that the flush() method can
     * synchronize against them.
     */
    private PriorityBlockingQueue<Long> inflightBatches = new PriorityBlockingQueue<Long>();


    protected HectorStorage(String _cfName, String tableName, DataDef types,
                            AProperties dbProps, AProperties tableProps) throws IOException {
        super(_cfName, tableName, types, dbProps, tableProps);
        logger.info("{} create with dbProps :" + dbProps + " tableProps: " + tableProps, simpleClassName);
        // Initialise cluster
        this.cluster = clusterFromProperties(dbProps);

        logger.info("{} cluster configured:" + cluster.getKnownPoolHosts(false) + ", name=" + cfName + ", numDims=" + types.length, simpleClassName);
        ensureSchema();
        this.clPolicy = new HectorConsistencyLevelPolicy(
                HConsistencyLevel.valueOf(consistencyLevelRead.name()),
                HConsistencyLevel.valueOf(consistencyLevelWrite.name()));
        logger.info("{} consistency levels {}", simpleClassName, clPolicy);
        final String failoverPolicyName = tableProps.getProperty("failover_policy", DEFAULT_FAILOVER_POLICY);
        try {
            // The name must match a public static field of FailoverPolicy, such as FAIL_FAST. Any
            // reflective failure, including an unknown name, falls back to the default.
            this.failoverPolicy = (FailoverPolicy) FailoverPolicy.class.getField(failoverPolicyName).get(null);
            logger.info("{} failover policy {}, retires={}, sleep={}", simpleClassName, failoverPolicyName, failoverPolicy.numRetries, failoverPolicy.sleepBetweenHostsMilli);
        } catch (Exception exn) {
            this.failoverPolicy = DEFAULT_FAILOVER_POLICY_OBJECT;
            logger.warn("{} unable to load failover policy {}, using default policy (retries={}, sleep={})", simpleClassName, failoverPolicyName, failoverPolicy.numRetries, failoverPolicy.sleepBetweenHostsMilli);
        }
        this.keyspace = HFactory.createKeyspace(keyspaceName, cluster, clPolicy, failoverPolicy);
        this.batchSizeHint = new BatchSizeHint(minBatchSize, 1);

        // The pool is filled to its exact capacity, so the offer in putMutator succeeds as long as
        // only mutators taken from the pool are returned; the assert relies on this. The pool size
        // also caps concurrent finishBatch executions at CONCURRENT_FLUSH_BATCHES.
        mutators = new ArrayBlockingQueue<Mutator<ByteBuffer>>(CONCURRENT_FLUSH_BATCHES);
        for (int i = 0; i < CONCURRENT_FLUSH_BATCHES; i++) {
            putMutator(HFactory.createMutator(keyspace, BYTEBUFFER_SERIALIZER, batchSizeHint));
        }

        // Installs the initial mutations queue. This must happen before any aggregate call, since
        // addToBatch dereferences mutations.
        createBatchReturnOld();

        // Registration comes last, after the keyspace, mutator pool and batch queue exist.
        HectorConnectionManager.registerStorage(this);
    }

    public static Cluster clusterFromProperties(AProperties dbProps) {

        // Create the cluster configuration
        String hosts = dbProps.getProperty("hosts");
        // A missing, empty or literal "null" hosts value falls back to localhost:9160.
        if(hosts == null || hosts.equals("") || hosts.equals("null")) {
            hosts = "localhost:9160";
        }
        CassandraHostConfigurator configurator = new CassandraHostConfigurator(hosts);
        // Populate bean with any cassandra properties passed in
        AProperties camelProps = dbProps.copyToCamelCase();
        logger.debug("Populating configurator with camelCased properties: {}", camelProps);
        try{
            // A failure is logged and ignored. The configurator keeps its host list and any
            // properties set before the failure.
            BeanUtils.populate(configurator, (java.util.Map) camelProps);
        } catch(Exception e) {
            logger.warn("Tried to set invalid CassandraHostConfigurator property, ignoring", e);
        }

        // Use getOrCreate() in case another CF has set up the cluster for us.
        // TODO Might we want to have more than one cluster at some point? Maybe this factory method needs a more
        // secure way of ensuring the correct name once and for all.
        String clusterName = hosts.replaceAll("\\W","_");
        logger.debug("Creating cluster '{}' with configurator: {}", clusterName, configurator);

        // The cluster name is the hosts string with every non-word character replaced by '_'. For
        // example, "localhost:9160" gives "localhost_9160". Storages with the same hosts string
        // share one cluster, while host lists differing only in order or spacing get separate
        // ones.
        return HectorConnectionManager.getOrCreateCluster(clusterName, configurator);
    }

    protected final void ensureSchema() {
        // HECTOR_LOCK is static, so schema reads and changes are serialized across all instances
        // in this JVM. drop and truncate take the same lock.
        synchronized (HECTOR_LOCK) {
            ensureKeyspace();
            ensureColFamily();
        }
    }

    protected final void ensureKeyspace() {
        // A missing keyspace aborts construction. The keyspace is never created here.
        this.ksDef = (ThriftKsDef) this.cluster.describeKeyspace(keyspaceName);
        if (ksDef == null) {
            throw new InstallationException(CassandraStorageBase.missingKeyspaceMessage(keyspaceName));
        }
        logger.info("Found keyspace {}", ksDef.getName());
        logger.info("Replication strategy {}, strategy options {}", ksDef.getStrategyClass(), ksDef.getStrategyOptions());
    }

    private final void ensureColFamily() {
        for (ColumnFamilyDefinition ksCf : ksDef.getCfDefs()) {
            if (ksCf.getName().equals(cfName)) {
                logger.debug("Found existing column family {}", ksCf);
                logger.debug("Comparator type: {}", ksCf.getComparatorType().getTypeName());
                final int cDims = dimsOf(ksCf.getComparatorType().getTypeName());
                final int rDims = dimsOf(ksCf.getKeyValidationClass());
                // For example, with types.length 3 the family is accepted if the comparator has at
                // least 3 components and the key validator at least 4. Otherwise both are replaced
                // from getComparators(), whichever one fell short.
                if (cDims >= types.length && rDims >= 1 + types.length) {
                    // The CF has enough dimensions.
                    logger.debug("Found existing column family " + ksCf.getName()
                                 + ", rDims=" + rDims + ", cDims=" + cDims + " acceptable");
                } else {
                    logger.debug("Found existing column family " + ksCf.getName()
                                 + ", rDims=" + rDims + ", cDims=" + cDims + " => update to new dimensionalities"
                                 + " rDims=" + (1 + types.length) + ", cDims=" + (types.length));
                    // Update to hold more
                    setComparators(ksCf);
                    // Set the new schema.
                    String schemaId = cluster.updateColumnFamily(ksCf, true);
                    logger.info("New version is {}", schemaId);
                    return;
                }
                return;
            }
        }
        ColumnFamilyDefinition cfDef = getCfDef();
        logger.info("Creating column family {}", cfDef);
        // Reached only when no column family named cfName exists in the keyspace.
        String schemaId = cluster.addColumnFamily(cfDef, true);
        logger.info("Created column family {} at schema id {}", cfDef.getName(), schemaId);

    }

    protected ColumnFamilyDefinition getCfDef() {
        ColumnFamilyDefinition cfDef = HFactory.createColumnFamilyDefinition(keyspaceName, cfName, ComparatorType.COMPOSITETYPE);
        cfDef.setColumnType(ColumnType.STANDARD);
        cfDef.setReplicateOnWrite(replicateOnWrite);
        setComparators(cfDef);
        return cfDef;
    }

    protected final void setComparators(ColumnFamilyDefinition cfDef) {
        final Pair<String, String> v = getComparators();
        cfDef.setKeyValidationClass(v.getKey());
        cfDef.setComparatorType(ComparatorType.getByClassName(v.getValue()));
    }

    /**
     * Offers happen under the read lock, so a concurrent swap in createBatchReturnOld cannot leave
     * a mutation in a queue that has already gone to the flusher. The read lock is released before
     * finishBatch because finishBatch takes the write lock, and a ReentrantReadWriteLock reader
     * cannot upgrade to the write lock; holding both would deadlock. After the synchronous flush
     * the loop retries against the fresh queue.
     */
    private void addToBatch(Mutation<ByteBuffer> m) throws IOException {
        while (true) {
            mutationsLock.readLock().lock();
            try {
                if (mutations.offer(m))
                    return;
            } finally {
                mutationsLock.readLock().unlock();
            }
            // Batch is full. Do a synchronous batch flush.
            finishBatch(false);
        }
    }

    @Override
    protected void aggregate(ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException {
        long ts = timestamp();
        if(isTrace) logger.trace("aggregate counter for row=" + ByteUtils.hexPrefix(rowBytes) + ", col=" + ByteUtils.hex(colBytes) + ", value=" + value + ", ts=" + ts);
        addToBatch(doAggregate(ts, rowBytes, colBytes, value));
    }

    public abstract Mutation<ByteBuffer> doAggregate(long ts, ByteBuffer rowBytes, ByteBuffer colBytes, T value) throws IOException;

    /**
     * Blocks until all previous batches have been committed.
     *
     * This doesn't guarantee that mutations from previous batches are immediately viewable
     * to concurrent readers, but it's possible.
     *
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        // For example, if the current id is 7, finishBatch below takes 8 and has removed it again
        // by the time it returns. The loop then polls every millisecond until no batch numbered 7
        // or lower from another thread is still in flight. Interrupts during the sleep are
        // ignored.
        long seqID = currentSeqID.get();
        finishBatch(true);
        while (true) {
            Long min = inflightBatches.peek();
            if(min == null || min > seqID)  break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        // TODO could consider use a wait/notifyall here, but polling should be easier and only needed if we're synchronously flushing
    }

    @Override
    protected Iterator<Entry<ByteBuffer, T>> getSlice(ByteBuffer rowBytes, ByteBuffer minColBytes, ByteBuffer maxCol) throws IOException {
        ByteBuffer maxColBytes = maxCol;
        int pageSize = readBatchSize;
        // For a single-column request the end becomes the empty buffer and the page size 1. The
        // iterator then reads from minColBytes one column per page instead of stopping at the
        // given max.
        if(minColBytes.equals(maxColBytes)){
            // Iterating over a single column (performing aggregation).
            // Use an empty byte buffer to specify end of row
            maxColBytes = ByteBufferUtil.EMPTY_BYTE_BUFFER;
            pageSize = 1;
        }
        if (logger.isTraceEnabled()) logger.trace("range row={}, col \\in [{}, {}]", new Object[]{ByteUtils.hex(rowBytes), ByteUtils.hex(minColBytes), ByteUtils.hex(maxColBytes)});
        return new PagedIterator<ByteBuffer, T>(rowBytes, minColBytes, maxColBytes, pageSize, pageGenerator);
    }

    /**
     * Fetch all data from one row, with column names between start and end but no more than pageSize
     * @param rowBytes
     * @param minColBytes
     * @param maxColBytes
     * @param pageSize
     * @return
     */
    protected abstract List<Entry<ByteBuffer, T>> getSlice(final ByteBuffer rowBytes, final ByteBuffer minColBytes, final ByteBuffer maxColBytes, int pageSize);

    /**
     * Function to allow PagedIterator to read one chunk at a time.
     */
    final protected Function<PagedIterator<ByteBuffer, T>.Params, List<Entry<ByteBuffer, T>>> pageGenerator = new Function<PagedIterator<ByteBuffer, T>.Params, List<Entry<ByteBuffer, T>>>() {
        public List<Entry<ByteBuffer, T>> apply(final PagedIterator<ByteBuffer, T>.Params params) {
            return getSlice(params.rowKey, params.colStart, params.colEnd, params.pageSize);
        }
    };

    @Override
    public JbirdFactory.StorageType type() {
        return JbirdFactory.StorageType.CASSANDRA;
    }

    @Override
    public void finishBatch() throws IOException {
        finishBatch(false);
    }

    /**
     * Grabs the old mutations and replaces them with a new queue
     * @return The old mutations
     */
    private BlockingQueue<Mutation<ByteBuffer>> createBatchReturnOld() {
        // Once the write lock is held, no thread is inside an offer, so after the swap only the
        // caller sees the old queue. The first call, from the constructor, returns null and only
        // installs the initial queue bounded by maxBatchSize.
        mutationsLock.writeLock().lock();
        try {
            BlockingQueue<Mutation<ByteBuffer>> oldMutations = mutations;
            mutations = new LinkedBlockingQueue<Mutation<ByteBuffer>>(maxBatchSize);
            return oldMutations;
        } finally {
            mutationsLock.writeLock().unlock();
        }
    }

    /**
     * Blocks until a pooled mutator is free. An interrupt within MAX_QTAKE_TIME (10000 ms) of the
     * start is swallowed and the wait resumes. A later interrupt throws InterruptedException,
     * because mutator is still null at that point. A wait with no interrupt has no time limit.
     */
    protected Mutator<ByteBuffer> getMutator() throws InterruptedException {
        Mutator<ByteBuffer> mutator = null;
        long startTime = System.currentTimeMillis();
        while(true){
            try {
                mutator = mutators.take();
            } catch(InterruptedException e) {
                if((System.currentTimeMillis() - startTime) < MAX_QTAKE_TIME) {
                    continue;
                } else {
                    if(mutator == null) {
                        throw new InterruptedException();
                    }
                }
            }
            return mutator;
        }
    }
    protected void putMutator(Mutator<ByteBuffer> mutator) {
        if(mutator == null) {
            return;
        }
        boolean ret = mutators.offer(mutator);
        assert ret;
    }

    /**
     * Execute the current batch - only if we have enough mutations
     * @param evenIfSmall Execute even if there are fewer than minBatchSize mutations
     * @throws IOException
     */
    private void finishBatch(boolean evenIfSmall) throws IOException {
        // The size is read without the lock and may already be stale. A skipped batch stays queued
        // for a later call.
        if(!evenIfSmall && mutations.size() < minBatchSize){
            logger.debug("batch skipped since size {} < {}", mutations.size(), minBatchSize);
            return;
        }

        // Replace old mutations with a fresh queue
        final BlockingQueue<Mutation<ByteBuffer>> batch = createBatchReturnOld();

        final int size = batch.size();
        // The id is registered before any work and removed in the finally block on every path, so
        // flush never waits on a batch that has ended, even by exception.
        final Long seqID = currentSeqID.incrementAndGet();
        inflightBatches.add(seqID);
        logger.trace("finish batch of size {}", batch.size());
        if(isTrace) logger.trace("Writing at consistency level {}", clPolicy.get(OperationType.WRITE));

        int inserts = 0, counterUpdates = 0, deletes = 0, counterDeletes = 0;
        Mutator<ByteBuffer> mutator = null;
        try {
            logger.debug("Executing {} mutations on {}", batch.size(), cfName);
            mutator = getMutator();
            for (Mutation<ByteBuffer> mutation : batch) {
                if (mutation instanceof Insertion) {
                    Insertion<ByteBuffer,ByteBuffer,ByteBuffer> m = (Insertion<ByteBuffer, ByteBuffer, ByteBuffer>) mutation;
                    mutator.addInsertion(m.key, m.columnFamily, m.column);
                    inserts++;
                } else if (mutation instanceof CounterMutation) {
                    CounterMutation<ByteBuffer,ByteBuffer> m = (CounterMutation<ByteBuffer, ByteBuffer>) mutation;
                    mutator.addCounter(m.key, m.columnFamily ,m.column);
                    counterUpdates++;
                } else if (mutation instanceof RowDeletion) {
                    RowDeletion<ByteBuffer> m = (RowDeletion<ByteBuffer>) mutation;
                    mutator.addDeletion(m.key, m.columnFamily);
                    deletes++;
                } else if (mutation instanceof CounterRowDeletion) {
                    CounterRowDeletion<ByteBuffer> m = (CounterRowDeletion<ByteBuffer>) mutation;
                    mutator.addCounterDeletion(m.key, m.columnFamily);
                    counterDeletes++;
                } else {
                    // Mutations of other types are not sent and not counted.
                    logger.warn("Unknown mutation {}", mutation);
                }
            }
            mutator.execute();
        } catch (HInvalidRequestException exn) {
            // A missing column family abandons the batch. Any other invalid request propagates
            // after the finally block has run.
            if (isNonExistentCF(exn)) {
                logger.info("Aborting flush to unconfigured columnfamily " + cfName);
            } else throw exn;
        } catch (HTimedOutException exn) {
            // A timed-out batch is dropped, not retried. The counts cover the whole batch, since
            // every mutation is tallied before execute.
            logger.warn("Batch timed out, skipping", exn);
            timeouts.incrementAndGet();
            TableMetrics metrics = TableMetrics.get(tableName);
            if(metrics != null) {
                metrics.registerFlushTimeout(inserts, counterUpdates, deletes, counterDeletes);
            }
        } catch (InterruptedException exn){
            // An interruption while waiting for a mutator drops the batch and is reported to the
            // caller as an InterruptedIOException.
            Thread.currentThread().interrupt();
            InterruptedIOException ioe = new InterruptedIOException("Interrupted while waiting for a mutator");
            ioe.initCause(exn);
            throw ioe;
        } finally {
            // putMutator ignores null, which is the case when getMutator threw before taking a
            // mutator.
            putMutator(mutator);
            inflightBatches.remove(seqID);
        }

        // Counted even when the batch was abandoned for a missing column family or a timeout.
        // Skipped only when an exception escapes.
        counters.addAndGet(size);
    }

    /**
     * Not synchronized with the rest of this class as we don't provide any guarantees of mutual exclusivity with any other public methods.
     * TODO: Ensure that no writes can occur while doing a purge. It won't really be safe any other way.
     * TODO: No shared state with other methods, no synceds
     */
    @Override
    public synchronized PurgeResults purgeRows(DataDef types, final Predicate<Entry<RowColModel, Key>> purgeRowFn, final Predicate<Entry<RowColModel, Key>> colChooseRowFn, final Predicate<Key> purgeColFn) throws IOException {
        PurgeResults results = new PurgeResults();
        // TODO: We only need one col, but can't set colEnd to null to do aggregation in getRangeSlices.
        // TODO need the row key so that the colGet can take advantage of this!
        Function<PagedIterator<ByteBuffer, ByteBuffer>.Params, List<Entry<ByteBuffer, ByteBuffer>>> pageGenerator
                = new Function<PagedIterator<ByteBuffer, ByteBuffer>.Params, List<Entry<ByteBuffer, ByteBuffer>>>() {
            public List<Entry<ByteBuffer, ByteBuffer>> apply(final PagedIterator<ByteBuffer, ByteBuffer>.Params params) {
                return getRangeSlice(params.colStart, params.colEnd, params.pageSize);
            }
        };
        // Empty start and end keys scan the whole column family. The page size of 1024 is passed
        // on, but getRangeSlice does not apply it.
        Iterator<Entry<ByteBuffer, ByteBuffer>> rowIterator = new PagedIterator<ByteBuffer, ByteBuffer>(ByteBufferUtil.EMPTY_BYTE_BUFFER,
                ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, 1024, pageGenerator);

        // TODO: flush before starting any purges.
        // Hector has restrictive interfaces on what you can do with row tombstones: ColumnFamilyTemplate is close but not enough
        // As a quick hack, we use a ThriftColumnFamilyTemplate instead
        ThriftColumnFamilyTemplate<ByteBuffer, ByteBuffer> template = new ThriftColumnFamilyTemplate<ByteBuffer, ByteBuffer>(keyspace, cfName, BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER);

        while (rowIterator.hasNext()) {
            final Entry<ByteBuffer, ByteBuffer> row = rowIterator.next();
            final ByteBuffer rowBuf = row.getKey();
            final Entry<RowColModel, Key> modelAndRow = bytesToModelAndKey(types, rowBuf);
            final RowColModel model = modelAndRow.getKey();
            final Key rowKey = modelAndRow.getValue();
            // The row predicate wins over column selection. colChooseRowFn may be null, in which
            // case rows it would have picked are left untouched. numRowsChecked counts every row
            // either way.
            if (purgeRowFn.apply(modelAndRow)) {
                purgeEntireRow(results, template, model, rowKey, rowBuf);
            } else if (colChooseRowFn != null && colChooseRowFn.apply(modelAndRow)) {
                purgeColsFromRow(results, template, model, rowKey, rowBuf, purgeColFn);
            } else {
                logger.debug("  --> do not purge {}", modelAndRow);
            }
            results.numRowsChecked++;
        }
        logger.info("Purge results -- {}", results);
        // Row tombstones from purgeEntireRow go through the batch. This forced flush writes them
        // even if there are fewer than minBatchSize.
        finishBatch(true);
        return results;
    }

    /**
     * Deletes an entire row. If rowTombstonesWork is false, we do a count + delete to prevent deleted rows from reappearing when counters are re-aggregated.
     * @param results
     * @param template
     * @param model
     * @param rowKey
     * @param rowBuf
     * @throws IOException
     */
    protected void purgeEntireRow(PurgeResults results,
                                  ColumnFamilyTemplate<ByteBuffer, ByteBuffer> template, RowColModel model,
                                  Key rowKey, ByteBuffer rowBuf) throws IOException {
        // With a null rowKey no column range can be built, so a row tombstone is the only option.
        // On the column path each column is deleted through the template rather than the batch,
        // and only numColsDeleted grows, not numRowsDeleted.
        if (rowTombstonesWork || rowKey == null) {
            // TODO: Flush only needed to make sure no subsequent writes will come when we think we've purged.
            // Maybe the flush belongs in Purger instead?
            logger.warn("   --> purge row {}", rowKey);
            addToBatch(delete(rowBuf));
            results.numRowsDeleted++;
        } else {
            StorageSlice all = StorageSlice.all(types, model, rowKey);
            // Using the raw byte iterator, restrained to the row's column range.
            Iterator<Entry<ByteBuffer,T>> colBytesIterator = getSliceBytes(model, rowKey, all.minColKey, all.maxColKey);
            int numCols = 0;
            while (colBytesIterator.hasNext()) {
                Entry<ByteBuffer, T> entry = colBytesIterator.next();
                ByteBuffer colBytes = entry.getKey();
                template.deleteColumn(rowBuf, colBytes);
                results.numColsDeleted++;
                numCols++;
            }
            logger.warn("   --> purge row {} with {} columns", rowKey, numCols);
        }
    }

    /**
     * Find all the cols in 'row' for which purgeColFn returns true and delete. If rowTombstonesWork is unset, we do a
     * count + delete to prevent values from reappearing when counters are re-aggregated
     * @param purgeResults Summary statistics.
     * @param template
     * @param model
     * @param rowKey Used to find all columns in the row, and to filter columns before they're deleted.
     * @param rowBuf
     * @param purgeColFn - function to decide which keys should be deleted.
     * @throws IOException
     */
    protected void purgeColsFromRow(PurgeResults purgeResults,
                                    ColumnFamilyTemplate<ByteBuffer, ByteBuffer> template,
                                    final RowColModel model, Key rowKey, ByteBuffer rowBuf, final Predicate<Key> purgeColFn)
            throws IOException {
        // First get all the columns that need to be checked
        StorageSlice all = StorageSlice.all(types, model, rowKey);
        Iterator<Entry<ByteBuffer,T>> colBytesIterator = getSliceBytes(model, rowKey, all.minColKey, all.maxColKey);

        // Turn the row into component bytes. TODO: Do this in advance, rather than each time!
        final byte[][] rowComps = StorageUtils.compsOfKey(rowKey);
        // Function for generating columns from bytes with this model and row.
        final Function<ByteBuffer, Key> bytesToKey = new BytesToKey(model, rowComps);
        // Predicate for filtering columns based on purgeColFn
        Predicate<Entry<ByteBuffer, T>> checkCol = new Predicate<Entry<ByteBuffer, T>>() {
            public boolean apply(Entry<ByteBuffer, T> entry) {
                Key col = bytesToKey.apply(entry.getKey());
                final boolean purge = purgeColFn.apply(col);
                // Counts every column examined, deleted or not. The filter is lazy, so counting
                // happens while the loop below advances.
                purgeResults.numColsChecked++;
                logger.info("Purge for col {} = {}", col, purge);
                return purge;
            }
        };
        Iterator<Entry<ByteBuffer,T>> colIterator = IteratorUtils.filter(colBytesIterator, checkCol);
        // Finally, iterate over matching columns, deleting each one.
        while (colIterator.hasNext()) {
            Entry<ByteBuffer,T> entry = colIterator.next();
            ByteBuffer colBytes = entry.getKey();
            logger.warn("Delete column {} for row {}", ByteUtils.hex(colBytes), rowBuf);
            template.deleteColumn(rowBuf, colBytes);
            purgeResults.numColsDeleted++;
        }
    }

    /**
     * Reads a range of row keys from Cassandra.
     * TODO Resolve magic numbers.
     * @param rowStart The first row key to read.
     * @param rowEnd The last row key to read.
     * @param pageSize Not applied to the query.
     * @return A List of row key bytebuffers with attached empty values to conform with type expectations.
     */
    protected List<Entry<ByteBuffer, ByteBuffer>> getRangeSlice(ByteBuffer rowStart, ByteBuffer rowEnd, int pageSize){

        Function<Row<ByteBuffer, ByteBuffer, ByteBuffer>, Entry<ByteBuffer, ByteBuffer>> extractRowKey = new Function<Row<ByteBuffer, ByteBuffer, ByteBuffer>, Entry<ByteBuffer, ByteBuffer>>() {
            public Entry<ByteBuffer, ByteBuffer> apply(final Row<ByteBuffer, ByteBuffer, ByteBuffer> row) {
                return new Pair<ByteBuffer, ByteBuffer>(row.getKey(), ByteBufferUtil.EMPTY_BYTE_BUFFER);
            }
        };

        RangeSlicesQuery<ByteBuffer, ByteBuffer, ByteBuffer> query = HFactory.createRangeSlicesQuery(keyspace,
                BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER, BYTEBUFFER_SERIALIZER);

        // One column per row is requested because only the row keys are used.
        query.setColumnFamily(cfName).setKeys(rowStart, rowEnd)
                .setRange(ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, false, 1);
        QueryResult<OrderedRows<ByteBuffer, ByteBuffer, ByteBuffer>> status = query.execute();
        OrderedRows<ByteBuffer, ByteBuffer, ByteBuffer> result = status.get();
        List<Row<ByteBuffer, ByteBuffer, ByteBuffer>> rows = result.getList();
        // Lists.transform returns a lazy view, so extractRowKey runs on each access.
        return Lists.transform(rows, extractRowKey);

    }

    public Mutation<ByteBuffer> delete(ByteBuffer rowBytes) {
        return new RowDeletion<ByteBuffer>(rowBytes, cfName);
    }

    @Override
    public void drop() {
        synchronized (HECTOR_LOCK) {
            logger.info("Dropping column family {}.{}", keyspaceName, cfName);
            try {
                String schemaId = cluster.dropColumnFamily(keyspaceName, cfName, true);
                logger.info("New version is {}", schemaId);
            } catch (HInvalidRequestException exn) {
                // A missing column family is not logged on drop. Other failures are logged and not
                // thrown.
                if (!isNonExistentCF(exn)) logger.warn("Failed to drop storage {}: {}", cfName, exn.getMessage());
            } catch (Exception exn) {
                logger.warn("Failed to drop storage {}: {}", cfName, exn.getMessage());
            }
        }
    }

    @Override
    public void truncate() {
        synchronized (HECTOR_LOCK) {
            logger.info("Truncating column family {}.{}", keyspaceName, cfName);
            // The batch not yet written is dropped too, else the next flush writes it back.
            createBatchReturnOld();
            // Unlike drop, failures here propagate to the caller.
            cluster.truncate(keyspaceName, cfName);
        }
    }
}
