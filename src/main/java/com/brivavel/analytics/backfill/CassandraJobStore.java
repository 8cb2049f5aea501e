package com.brivavel.analytics.backfill;

import com.brivavel.analytics.server.ss.InstallationException;
import com.brivavel.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.prettyprint.cassandra.serializers.ByteBufferSerializer;
import me.prettyprint.cassandra.serializers.CompositeSerializer;
import me.prettyprint.cassandra.serializers.LongSerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Serializer;
import me.prettyprint.hector.api.beans.AbstractComposite;
import me.prettyprint.hector.api.beans.ColumnSlice;
import me.prettyprint.hector.api.beans.Composite;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.mutation.Mutator;
import me.prettyprint.hector.api.query.SliceQuery;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of BackfillJobStore that stores the job details in a Cassandra-backed store so they can be recovered if
 * the backfill service goes down.
 * <p>
 * Backfill jobs are stored as columns of the "jobs" row of the "backfill_jobs" column family. The work items of each job
 * are stored in a row keyed by the job id, with each column keyed by the item's state, start time, end time and target
 * versions.
 */
public class CassandraJobStore implements BackfillJobStore {
    private static final Logger logger = LoggerFactory.getLogger(CassandraJobStore.class);

    public static final String DEFAULT_CF = "backfill_jobs";
    // Rowkey for the job details.
    private static final String JOBS_KEY = "jobs";

    private final BackfillWorkQueue workQueue;

    private final ThreadLocal<Mutator<String>> mutator;
    private BackfillHectorDetails hectorConnection;
    /** Name of the local host, recorded with each stored job and work item. */
    private final String hostname;

    /**
     * Uses a HectorLockingWorkQueue on the same connection, so pending items are shared through
     * Cassandra rather than held only in this process.
     */
    public CassandraJobStore(BackfillHectorDetails hectorConnection) throws IOException {
        this(hectorConnection, new HectorLockingWorkQueue(hectorConnection));
    }

    public CassandraJobStore(BackfillHectorDetails hectorConnection, BackfillWorkQueue workQueue) throws IOException {
        this.workQueue = workQueue;
        logger.info("Creating CassandraJobStore");
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        this.hectorConnection = hectorConnection;

        // The column family is never created here; a keyspace without it fails at construction
        // with an InstallationException.
        boolean foundCf = false;
        for (ColumnFamilyDefinition cfDef : hectorConnection.getKeyspaceDef().getCfDefs()) {
            if (DEFAULT_CF.equals(cfDef.getName())) {
                foundCf = true;
            }
        }
        if (!foundCf) {
            throw new InstallationException("Failed to find backfill column family: " + DEFAULT_CF);
        }
        logger.info("Found cf {}", DEFAULT_CF);

        // One mutator per thread, because insertions are batched on the mutator until execute(). A
        // shared one would let one thread's execute() send another thread's half-built batch.
        mutator = new ThreadLocal<Mutator<String>>() {
            @Override
            protected Mutator<String> initialValue() {
                return HFactory.createMutator(hectorConnection.getKeyspace(), StringSerializer.get());
            }
        };

        // This must run last, after the mutator exists, because recovery writes through it.
        // Passing our own hostname recovers the items a previous process on this host left
        // RUNNING.
        recoverFromFailure(hostname);
    }

    protected void recoverFromFailure(String failedHostname) throws IOException {
        logger.info("Recovering previous backfill jobs");
        for (Pair<String, BackfillJob> hostAndJob : listInternal()) {
            // Items left RUNNING on the failed host are either queued for cleanup or marked as ERROR,
            // and are then removed from the RUNNING state.
            BackfillJob j = hostAndJob.getValue();
            List<Pair<String, WorkItem>> workItems = getWorkItems(j.id, WorkItemState.RUNNING);
            for (Pair<String, WorkItem> hostAndItem : workItems) {
                if (failedHostname.equals(hostAndItem.getKey())) {
                    WorkItem item = hostAndItem.getValue();
                    logger.info("Found interrupted backfill work item: {}", item);
                    // The cleanup item gets the same state, start, end and versions, so its
                    // PENDING column replaces any PENDING column for that range. Its retry count
                    // is one lower, e.g. 3 becomes 2.
                    if (item.isCleanOnError()) {
                        // add a new work item to clean out the last set of events
                        addWorkItem(j,
                                new CleanupWorkItem(j.id, item.getStartTime(), item.getEndTime(), item.getTargetVersions(), item.isBackfill(),
                                        item.getRetries() - 1), WorkItemState.PENDING, true);
                    } else {
                        // Recording ERROR before deleting means an interruption between the writes
                        // leaves the item in both states rather than in neither.
                        addWorkItem(j, item, WorkItemState.ERROR);
                        removeWorkItem(j, item, WorkItemState.PENDING);
                    }
                    // RUNNING is removed only after the replacement state is written, for the same
                    // reason.
                    removeWorkItem(j, item, WorkItemState.RUNNING);
                }
            }
        }
    }

    /**
     * Add a work item to a job. This should be called by the BackfillManager to add the items to the job.
     * 
     * @param job
     * @param item
     * @throws IOException
     */
    @Override
    public void addWorkItem(BackfillJob job, WorkItem item, WorkItemState state) throws IOException {
        addWorkItem(job, item, state, true);
    }

    /**
     * Add a work item to a job to indicate the state for the item. This should be called by the BackfillManager to add the
     * items to the job.
     * 
     * @param job
     * @param item
     * @throws IOException
     */
    private void addWorkItem(BackfillJob job, WorkItem item, WorkItemState state, boolean queue) throws IOException {
        // Append the item to the end of the job
        addWorkItemInternal(job, item, state);

        // The column is persisted before the item is offered, so a worker never picks up an item
        // the store has not recorded.
        mutator.get().execute();
        if (queue && WorkItemState.PENDING == state) {
            workQueue.offer(item);
        }
        // A finished range no longer needs its PENDING column; this issues a separate write.
        if (WorkItemState.FINISHED == state) {
            removeWorkItem(job, item, WorkItemState.PENDING);
        }
    }

    /**
     * Add a work item to a job to indicate the state for the item. This should be called by the BackfillManager to add the
     * items to the job.
     * 
     * @param job
     * @param item
     * @throws IOException
     */
    private void addWorkItemInternal(BackfillJob job, WorkItem item, WorkItemState state) throws IOException {
        // Append the item to the end of the job
        Composite columnKey = new Composite();
        // The state is the first component so getWorkItems(jobId, state) can slice one state. Two
        // items with the same state, start, end and version list share one column and overwrite
        // each other.
        columnKey.addComponent(state.toString(), StringSerializer.get());
        columnKey.addComponent(item.getStartTime(), LongSerializer.get());
        columnKey.addComponent(item.getEndTime(), LongSerializer.get());
        // Versions are joined with commas, e.g. [3, 4] is stored as "3,4". deserializeWorkItem
        // splits on the same character.
        columnKey.addComponent(StringUtils.join(item.getTargetVersions(), ","), StringSerializer.get());

        // This only queues the insertion; the caller must execute the mutator.
        mutator.get().addInsertion(job.id, DEFAULT_CF,
                HFactory.createColumn(columnKey, serializeWorkItem(item), CompositeSerializer.get(), ByteBufferSerializer.get()));
    }

    /**
     * Add a list of work items to a job and to the work queue. This should be called by the BackfillManager to add the items
     * to the job.
     * 
     * @param job
     * @param items
     * @throws IOException
     */
    @Override
    public void addWorkItems(BackfillJob job, Collection<WorkItem> items, WorkItemState state) throws IOException {
        // Append the item to the end of the job
        for (WorkItem item : items) {
            // All insertions go out in one execute() below, before any item reaches the queue.
            addWorkItemInternal(job, item, state);
        }

        mutator.get().execute();
        if (WorkItemState.PENDING == state) {
            workQueue.addAll(items);
        }
        if (WorkItemState.FINISHED == state) {
            // Each removal executes on its own, so a failure part way leaves some PENDING columns
            // behind.
            for (WorkItem item : items) {
                removeWorkItem(job, item, WorkItemState.PENDING);
            }
        }
    }

    /**
     * The field order must match deserializeWorkItem exactly. writeUTF rejects strings over 65535
     * encoded bytes.
     */
    private ByteBuffer serializeWorkItem(WorkItem item) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        // The writing host is stored so recoverFromFailure can pick out only that host's RUNNING
        // items.
        os.writeUTF(hostname);
        os.writeBoolean(item.isCleanOnError());
        os.writeBoolean(item.isBackfill());
        os.writeInt(item.getRetries());
        // The simple class name picks the constructor on read. Renaming a work item class makes
        // already stored items unreadable.
        os.writeUTF(item.getClass().getSimpleName());
        os.flush();
        return ByteBuffer.wrap(baos.toByteArray());
    }

    @Override
    public BackfillJob get(String id) throws IOException {
        SliceQuery<String, Composite, ByteBuffer> sliceQuery = HFactory.createSliceQuery(hectorConnection.getKeyspace(),
                StringSerializer.get(), CompositeSerializer.get(), ByteBufferSerializer.get());
        sliceQuery.setColumnFamily(DEFAULT_CF);
        sliceQuery.setKey(JOBS_KEY);
        Composite start = new Composite();
        // EQUAL at the start and GREATER_THAN_EQUAL at the finish bound the slice to columns whose
        // first component is exactly id.
        start.addComponent(0, id, AbstractComposite.ComponentEquality.EQUAL);
        Composite finish = new Composite();
        finish.addComponent(0, id, AbstractComposite.ComponentEquality.GREATER_THAN_EQUAL);
        sliceQuery.setRange(start, finish, false, Integer.MAX_VALUE);
        ColumnSlice<Composite, ByteBuffer> result = sliceQuery.execute().get();
        List<HColumn<Composite, ByteBuffer>> jobsCols = result.getColumns();
        if (jobsCols.isEmpty()) {
            // An unknown id gives null, not an exception.
            return null;
        }
        // The stored hostname is dropped here.
        return deserializeJob(jobsCols.get(0).getValue()).getValue();
    }

    /**
     * Return the work queue that pending work items are offered to.
     * 
     * @return
     */
    @Override
    public BackfillWorkQueue getWorkQueue() {
        return workQueue;
    }

    /**
     * List all backfills previously stored by this backend. A later call to {@link #remove(String)} should be called to
     * remove each job from the store when it has been imported into the analytics system.
     * 
     * @return
     * @throws IOException
     */
    @Override
    public Set<BackfillJob> list() throws IOException {
        Set<BackfillJob> ret = new HashSet<BackfillJob>();
        Set<Pair<String, BackfillJob>> jobs = listInternal();
        for (Pair<String, BackfillJob> job : jobs) {
            ret.add(job.getValue());
        }
        return ret;
    }

    /**
     * List all backfills previously stored by this backend, including the host that stored them. A later call to
     * {@link #remove(String)} should be called to remove each job from the store when it has been imported into the analytics
     * system.
     * 
     * @return The set of all jobs registered for backfill.
     * @throws IOException
     *             Thrown when an IO error was recieved on the backing job store.
     */
    private Set<Pair<String, BackfillJob>> listInternal() throws IOException {
        SliceQuery<String, Composite, ByteBuffer> sliceQuery = HFactory.createSliceQuery(hectorConnection.getKeyspace(),
                StringSerializer.get(), CompositeSerializer.get(), ByteBufferSerializer.get());
        sliceQuery.setColumnFamily(DEFAULT_CF);
        sliceQuery.setKey(JOBS_KEY);
        // Empty composites on both ends slice the whole "jobs" row, with no count limit.
        sliceQuery.setRange(new Composite(), new Composite(), false, Integer.MAX_VALUE);
        ColumnSlice<Composite, ByteBuffer> result = sliceQuery.execute().get();
        List<HColumn<Composite, ByteBuffer>> jobsCols = result.getColumns();
        Set<Pair<String, BackfillJob>> jobs = new HashSet<>();
        for (HColumn<Composite, ByteBuffer> col : jobsCols) {
            jobs.add(deserializeJob(col.getValue()));
        }
        return jobs;
    }

    /**
     * The field order must match deserializeJob.
     */
    private ByteBuffer serializeJob(BackfillJob job) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        os.writeUTF(hostname);
        os.writeUTF(job.id);
        os.writeUTF(job.tableName);
        os.writeLong(job.startTime);
        os.writeLong(job.endTime);
        os.writeInt(job.baseVersion);
        os.writeInt(job.targetVersion);
        os.flush();
        return ByteBuffer.wrap(baos.toByteArray());
    }

    private Pair<String, BackfillJob> deserializeJob(ByteBuffer inbuf) throws IOException {
        // This reads from a duplicate so the column value's buffer position is left untouched.
        ByteBuffer buf = inbuf.duplicate();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream is = new DataInputStream(bais);
        // This is the host that stored the job, not this store's own hostname.
        String hostname = is.readUTF();
        String id = is.readUTF();
        String tableName = is.readUTF();
        long startTime = is.readLong();
        long endTime = is.readLong();
        int baseVersion = is.readInt();
        int targetVersion = is.readInt();
        return new Pair<String, BackfillJob>(hostname, new BackfillJob(id, tableName, startTime, endTime, baseVersion,
                targetVersion));
    }

    /**
     * Add a backfill to the store.
     * 
     * @param job
     * @throws IOException
     */
    @Override
    public void put(BackfillJob job) throws IOException {
        // add to the store
        Composite columnKey = new Composite();
        // The key is the job id alone, so putting the same id again overwrites the stored job.
        columnKey.addComponent(job.id, StringSerializer.get());
        mutator.get().addInsertion(JOBS_KEY, DEFAULT_CF,
                HFactory.createColumn(columnKey, serializeJob(job), CompositeSerializer.get(), ByteBufferSerializer.get()));
        mutator.get().execute();
    }

    /**
     * Remove a backfill job.
     * 
     * @param id
     */
    @Override
    public void remove(String id) {
        // remove from the store
        Composite columnKey = new Composite();
        columnKey.addComponent(id, StringSerializer.get());
        // The job column and the job's whole work item row are deleted in one execute().
        mutator.get().addDeletion(JOBS_KEY, DEFAULT_CF, columnKey, CompositeSerializer.get());
        // Remove the entire work items row.
        mutator.get().addDeletion(id, DEFAULT_CF);
        mutator.get().execute();
    }

    /**
     * Remove a work item from the state given.
     * 
     * @param job
     * @param item
     * @param state
     */
    @Override
    public void removeWorkItem(BackfillJob job, WorkItem item, WorkItemState state) {
        // The key must be built exactly as in addWorkItemInternal, or the deletion matches no
        // column.
        Composite columnKey = new Composite();
        columnKey.addComponent(state.toString(), StringSerializer.get());
        columnKey.addComponent(item.getStartTime(), LongSerializer.get());
        columnKey.addComponent(item.getEndTime(), LongSerializer.get());
        columnKey.addComponent(StringUtils.join(item.getTargetVersions(), ","), StringSerializer.get());

        mutator.get().addDeletion(job.id, DEFAULT_CF, columnKey, CompositeSerializer.get());
        // execute() also sends any insertions still queued on this thread's mutator.
        mutator.get().execute();
    }

    private Map<WorkItemState, List<Pair<String, WorkItem>>> getWorkItems(String jobId) throws IOException {
        Map<WorkItemState, List<Pair<String, WorkItem>>> workItems = new HashMap<>();
        SliceQuery<String, Composite, ByteBuffer> sliceQuery = HFactory.createSliceQuery(hectorConnection.getKeyspace(),
                StringSerializer.get(), CompositeSerializer.get(), ByteBufferSerializer.get());
        sliceQuery.setColumnFamily(DEFAULT_CF);
        sliceQuery.setKey(jobId);
        sliceQuery.setRange(new Composite(), new Composite(), false, Integer.MAX_VALUE);
        ColumnSlice<Composite, ByteBuffer> result = sliceQuery.execute().get();
        List<HColumn<Composite, ByteBuffer>> itemCols = result.getColumns();
        for (HColumn<Composite, ByteBuffer> col : itemCols) {
            Composite colKey = col.getName();
            // This relies on WorkItemState.toString() returning the constant's name, since valueOf
            // parses it.
            WorkItemState state = WorkItemState.valueOf(colKey.get(0, StringSerializer.get()));
            Pair<String, WorkItem> workItem = deserializeWorkItem(jobId, col);
            if (!workItems.containsKey(state)) {
                workItems.put(state, new ArrayList<Pair<String, WorkItem>>());
            }
            workItems.get(state).add(workItem);
        }
        return workItems;
    }
    
    private List<Pair<String, WorkItem>> getWorkItems(String jobId, WorkItemState state) throws IOException {
        List<Pair<String, WorkItem>> items = new ArrayList<>();
        SliceQuery<String, Composite, ByteBuffer> sliceQuery = HFactory.createSliceQuery(hectorConnection.getKeyspace(),
                StringSerializer.get(), CompositeSerializer.get(), ByteBufferSerializer.get());
        sliceQuery.setColumnFamily(DEFAULT_CF);
        sliceQuery.setKey(jobId);
        Composite start = new Composite();
        start.addComponent(0, state.toString(), AbstractComposite.ComponentEquality.EQUAL);
        Composite finish = new Composite();
        // This covers only columns whose first component equals the given state.
        finish.addComponent(0, state.toString(), AbstractComposite.ComponentEquality.GREATER_THAN_EQUAL);
        sliceQuery.setRange(start, finish, false, Integer.MAX_VALUE);
        ColumnSlice<Composite, ByteBuffer> result = sliceQuery.execute().get();
        List<HColumn<Composite, ByteBuffer>> itemCols = result.getColumns();
        for (HColumn<Composite, ByteBuffer> col : itemCols) {
            Composite colKey = col.getName();
            WorkItemState itemstate = WorkItemState.valueOf(colKey.get(0, StringSerializer.get()));
            // Checked only when assertions are enabled.
            assert state.equals(itemstate);
            Pair<String, WorkItem> workItem = deserializeWorkItem(jobId, col);
            items.add(workItem);
        }
        return items;
    }
    
    // Extract hostname, work item from column col.
    private Pair<String, WorkItem> deserializeWorkItem(String jobId, HColumn<Composite, ByteBuffer> col) throws IOException {
        Composite colKey = col.getName();
        long startTime = colKey.get(1, LongSerializer.get());
        long endTime = colKey.get(2, LongSerializer.get());
        String versionString = colKey.get(3, StringSerializer.get());
        String[] versionStrings = StringUtils.split(versionString, ',');
        List<Integer> versions = new ArrayList<Integer>();
        for (String v : versionStrings) {
            // A non-numeric version entry throws NumberFormatException and aborts the whole read.
            versions.add(Integer.parseInt(v));
        }
        ByteBuffer buf = col.getValue().duplicate();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream is = new DataInputStream(bais);
        String hostname = is.readUTF();
        boolean isCleanOnError = is.readBoolean();
        boolean isBackfill = is.readBoolean();
        int retries = is.readInt();
        String clazz = is.readUTF();
        WorkItem item;
        // ProcessEventsWorkItem takes isCleanOnError but not isBackfill; CleanupWorkItem takes
        // isBackfill but not isCleanOnError.
        if (ProcessEventsWorkItem.class.getSimpleName().equals(clazz)) {
            item = new ProcessEventsWorkItem(jobId, startTime, endTime, versions, isCleanOnError, retries);
        } else if (CleanupWorkItem.class.getSimpleName().equals(clazz)) {
            item = new CleanupWorkItem(jobId, startTime, endTime, versions, isBackfill, retries);
        } else {
            // One unreadable column fails the whole listing, including recovery at construction.
            throw new RuntimeException("Unknown work item type: " + clazz);
        }
        return new Pair<>(hostname, item);
    }

    @Override
    public BackfillManager.BackfillStatus getJobStatus(String id) throws IOException {
        // For an unknown id the status carries a null job and an empty item map.
        return new BackfillManager.BackfillStatus(get(id), getWorkItems(id));
    }
}
