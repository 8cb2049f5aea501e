/*
 * Write-back cache in front of another AggregateStorage. aggregate merges each value into a Guava
 * cache entry keyed by row and column, and the value reaches the underlying store only when the
 * cache removes that entry, whether through the size limit, expiry after write, or invalidateAll.
 * finishBatch, getSlice, drop, truncate, flush and purgeRows invalidate the cache before
 * delegating, so pending values are written before the store is read or changed. aggregate and the
 * removal listener coordinate through a lock on each CacheEntry and its evicted flag. Write
 * failures raised in the listener are held in writeFailure until the next flush throws them.
 */
package com.brivavel.analytics.storage;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColKey;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import me.prettyprint.hector.api.exceptions.HTimedOutException;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedStorage<CounterType> extends AggregateStorage<CounterType>
{
    private static Logger logger = LoggerFactory.getLogger(CachedStorage.class);
    /**
     * Sampled once at construction, so raising the log level later does not enable trace output
     * for this instance.
     */
    private boolean isTrace = logger.isTraceEnabled();
    /**
     * Both defaults are in milliseconds: five minutes between forced flushes, one minute before an
     * entry expires after its last write.
     */
    public static final int DEFAULT_FLUSH_PERIOD =  5 * 60 * 1000;
    public static final int DEFAULT_EXPIRATION_TIME = 1 * 60 * 1000;
    private static final int CACHE_CONCURRENCY = 16;

    private final AggregateStorage<CounterType> underlying;
    /**
     * Holds pending aggregates; an entry removed for any reason is written to underlying by the
     * removal listener.
     */
    private final Cache<RowColKey, CacheEntry<CounterType>> cache;
    private final Accumulator<CounterType> aggregator;
    /**
     * Milliseconds that finishBatch lets pass since lastFlush before it writes out the whole
     * cache.
     */
    private long maxInterFlushTime;
    private long expirationTime;

    /**
     * A cache entry in the CachedStorage LRU cache.
     */
    public static class CacheEntry<T>
    {
        RowColModel model;
        boolean evicted; // If this is true then the entry should not be used any more, and a fresh put tried in the cache.
        public T value;

        /**
         * row and col are not stored; the listener takes them from the cache's RowColKey instead.
         */
        CacheEntry(RowColModel model, Key row, Key col, T value)
        {
            this.model = model;
            this.value = value;
            this.evicted = false;
        }
        protected void markEvicted() { evicted = true; }
        protected boolean isEvicted() { return evicted; }
        @Override
        public String toString() { return "CacheEntry(" + value + ")"; }
    }

    /**
     * Updated only by finishBatch and compared against maxInterFlushTime there.
     */
    protected AtomicLong lastFlush = new AtomicLong(System.currentTimeMillis());

    /**
     * Also passed to Guava as maximumSize; finishBatch flushes everything if the reported size
     * exceeds it.
     */
    private int maxNumSize;

    /*
     * Some stats for tracking the performance of this cache
     */
    private AtomicLong evictions = new AtomicLong(0);
    /**
     * inplace counts accumulations into an entry that already held a non-null value; updates
     * counts every aggregate call, so stats derives misses as their difference.
     */
    private AtomicLong inplace = new AtomicLong(0);
    private AtomicLong updates = new AtomicLong(0);

    /** The first failed write-out since the last flush, which flush then throws. */
    private final AtomicReference<Exception> writeFailure = new AtomicReference<Exception>();

    /**
     * flush_period and expiration_time are read in milliseconds; cache_type is lowercased and
     * accepted when it is a prefix of "lru", such as "l" or "LR"; any other value throws
     * IllegalArgumentException.
     */
    public CachedStorage(final AggregateStorage<CounterType> underlying, Accumulator<CounterType> aggregator, int maxNumItems, final AProperties props)
    {
        this.underlying = underlying;
        this.maxNumSize = maxNumItems;
        this.aggregator = aggregator;
        this.maxInterFlushTime = props.getInt("flush_period", DEFAULT_FLUSH_PERIOD);
        this.expirationTime = props.getInt("expiration_time", DEFAULT_EXPIRATION_TIME);
        logger.info("Create cached storage with capacity {}, flush period {}, expiration time {}",new Object[] { maxNumItems, maxInterFlushTime, expirationTime });

        String cacheType = props.getProperty("cache_type","lru").toLowerCase();
        // support fuzzy full names
        if ("lru".startsWith(cacheType))
            cache = CacheBuilder.newBuilder().concurrencyLevel(CACHE_CONCURRENCY).maximumSize(maxNumItems)
                .expireAfterWrite(expirationTime, TimeUnit.MILLISECONDS).
                removalListener(new RemovalListener<RowColKey, CacheEntry<CounterType>>() {

                    // Called for every removal, including size eviction, expiry and invalidateAll.
                    @Override
                    public void onRemoval(
                        RemovalNotification<RowColKey, CacheEntry<CounterType>> notification) {
                        // Guava runs this on the thread doing cache maintenance, so store writes
                        // happen inside get and invalidateAll. A failed write is logged and kept for
                        // the next flush to throw; the value is not retried.
                        try {
                            RowColKey rc = notification.getKey();
                            CacheEntry<CounterType> ce = notification.getValue();
                            if (logger.isDebugEnabled()) logger.debug("evict {}, {}, counter = {}", 
                                new Object[] { underlying, rc, ce.value } );
                            // lock entry while we flush it to storage
                            // This prevents any other thread repopulating the entry while it is being flushed
                            synchronized(ce) {
                                // Marking under the entry's lock before writing means a concurrent
                                // aggregate that already holds this entry sees it as evicted and
                                // retries with a fresh one, so no value is added after the
                                // write-out.
                                ce.markEvicted();
                                underlying.aggregate(ce.model, rc.row(), rc.col(), ce.value);
                            }
                            // Counts only successful writes, because any exception skips this
                            // line.
                            evictions.incrementAndGet();
                        } catch (HTimedOutException e) {
                            logger.warn("A timeout occurred while inserting an aggregate into Cassandra");
                            // compareAndSet keeps just the first failure since the last flush;
                            // later ones are only logged.
                            writeFailure.compareAndSet(null, e);
                        } catch (IOException e) {
                            logger.error("IO Error inserting aggregate", e);
                            writeFailure.compareAndSet(null, e);
                        } catch (Exception e) {
                            logger.error("Error inserting aggregate", e);
                            writeFailure.compareAndSet(null, e);
                        }
                    }
                }).build();
            else throw new IllegalArgumentException("Unknown cache type '" + cacheType + "'");

        // Registers this instance with HectorConnectionManager as its final step.
        HectorConnectionManager.registerStorage(this);
    }

    @Override
    public JbirdFactory.StorageType type() {
        return underlying.type();
    }

    @Override
    public AggregateType aggregateType() { return underlying.aggregateType(); }

    @Override
    public void aggregate(final RowColModel model, final Key row, final Key col, final CounterType counterValue) throws IOException {
        if (isTrace) logger.trace("aggregate row=" + row + ", col=" + col + ", value=" + counterValue);

        // Now atomically either add a new entry, or if one already exists,
        //  aggregate the new counter into the old.
        final RowColKey rc = new RowColKey(row, col);
        // Set only inside the loader, so it is true exactly when this call created the entry,
        // which already holds counterValue.
        final AtomicBoolean isUpdated = new AtomicBoolean(false);

        CacheEntry<CounterType> c;
        do
        {
        // first optimistically put - this actually replaces expired entries too
            try {
                c = cache.get(rc, // memoizing lookup
                        new Callable<CacheEntry<CounterType>>() { @Override public CacheEntry<CounterType> call() {
                            // The stored key and entry reference the copies returned by copy()
                            // rather than the caller's row and col objects.
                            final Key rowCopy = row.copy();
                            final Key colCopy = col.copy();
                            rc.setRow(rowCopy);rc.setCol(colCopy); // update cache entry to reference copies
                            isUpdated.set(true);
                            if (isTrace) logger.trace("put new cache entry");
                            return new CacheEntry<CounterType>(model.copy(), rowCopy, colCopy, counterValue);
                        }});
            } catch (ExecutionException e) {throw new IOException(e);/*shouldn't happen*/}
            // A newly loaded entry already contains counterValue, so accumulating again would
            // count it twice.
            if (isUpdated.get()) {
                break; // done
            }
            // lock entry while we get it to flush
            synchronized(c) {
                // An evicted entry has already been written out and removed from the cache, so the
                // loop calls get again, which loads a new entry.
                if (!c.isEvicted()) { // we can obtain the entry 
                    if (c.value!=null) inplace.incrementAndGet();
                    // The accumulator also receives a null current value, and that case does not
                    // count as an in-place hit.
                    c.value = aggregator.accumulate(c.value,counterValue);
                    break;
                }
            // try again
            }
        } while(true);
        updates.incrementAndGet();
    }

    @Override
    public void finishBatch() throws IOException  { 
        long t = System.currentTimeMillis();
        // flush if necessary
        if ((t - lastFlush.get() > maxInterFlushTime) || (cache.size() > maxNumSize)) {
            cache.invalidateAll(); // flush all when batch is done
            lastFlush.set(System.currentTimeMillis());
            underlying.finishBatch();
        }
    }

    @Override
    public Iterator<Map.Entry<Key, CounterType>> getSlice(RowColModel rowColModel, Key row, Key minCol, Key maxCol) throws IOException {
        // The whole cache is written out so the slice read from underlying includes every pending
        // value.
        cache.invalidateAll(); // hmm, how expensive is this really? We just need to "flush entries for specified range"
        return underlying.getSlice(rowColModel, row, minCol, maxCol);
    }

    @Override
    public void drop() throws IOException 
    {
        cache.invalidateAll();
        underlying.drop();
    }

    @Override
    public void truncate() throws IOException 
    {
        cache.invalidateAll();
        underlying.truncate();
    }

    @Override
    public void flush() throws IOException
    {
        if (cache.size()==0) logger.debug("flush called on empty cache");
        else {
            logger.info("flush cache {} with {} counters", toString(), cache.size() );
            cache.invalidateAll();
            underlying.flush();
        }
        // Checked even when the cache was empty, because evictions since the last flush may have
        // failed to write.
        Exception failure = writeFailure.getAndSet(null);
        if (failure != null) throw new IOException("Cached aggregates could not be written to " + underlying, failure);
    }

    @Override
    public JSONObject stats()
    {
        JSONObject stats = underlying.stats();
        stats.put("cache.0.update", updates.get());
        stats.put("cache.1.hit", inplace.get());
        // For example, 10 updates with 7 in-place hits report 3 misses.
        stats.put("cache.2.miss", updates.get()-inplace.get());
        stats.put("cache.3.size", cache.size());
        stats.put("cache.4.evictions", evictions.get());
        return stats;
    }

    @Override
    public String toString()
    {
        return "Cache-" + underlying.toString();
    }

    public String toFullString()
    {
        // Combines identity with the one-line JSON of stats(), including the underlying store's
        // figures.
        return CachedStorage.class.getSimpleName() + "(" + this.hashCode() + ") - " + JsonHelper.jsonOneLine(stats());
    }

    @Override
    public synchronized PurgeResults purgeRows(DataDef types, final Predicate<java.util.Map.Entry<RowColModel, Key>> purgeRowFn,
        final Predicate<java.util.Map.Entry<RowColModel, Key>> colChooseRowFn, final Predicate<Key> colPurgeFn) throws IOException
    {
        // Flushing first puts all cached values into the store before the purge, and throws any
        // earlier write failure before anything is deleted.
        flush();
        return underlying.purgeRows(types, purgeRowFn, colChooseRowFn, colPurgeFn);
    }
}
