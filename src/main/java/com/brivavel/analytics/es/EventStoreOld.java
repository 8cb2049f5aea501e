package com.brivavel.analytics.es;

import com.brivavel.util.Pair;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Older event store interface keyed by string ids, with range reads over keys and optional time
 * bounds.
 */
public interface EventStoreOld<X>{
    /**
     * A default time key generator.  This uses the milliseconds as the leading
     * component, and then pads the {@link Long} space with a good random number.
     */
    public static Function<Object, String> DEFAULT_ID_FACTORY
            = new Function<Object, String>() {
                Random r = new Random();

                @Override
                public String apply(Object x) {
                    return new SimpleId(System.currentTimeMillis(), r.nextLong()).toHex();
                }
            };

    /**
     * A simple id generator, which just counts up for each request.  <em>Only
     * unique within a single run.</em>
     */
    public static Function<Object, String> SEQUENCE_ID_FACTORY
            = new Function<Object, String>() {
                // The counter starts at 0 for each instance and is held only in memory.
                long x = 0;

                @Override
                public synchronized String apply(Object _foo) {
                    // Ids are padded with zeros to 32 hex digits so that string order matches
                    // counting order. For example, 10 becomes 30 zeros followed by "0a".
                    return String.format("%032x", x++);
                }
            };

    /**
     * This underlying table name in the storage backend
     */
    public String tableName();

    public void put(String id, X x) throws IOException;

    /**
     * Puts several keys and values into the kv-store.
     *
     * @param entries The entries to put.
     * @throws IOException in case any of the puts fail.
     */

    public void mput(List<Pair<String, X>> entries) throws IOException;

    /**
     * Returns the single value stored under the given id.
     */
    public X get(String id) throws IOException;

    public List<X> mget(List<String> ids) throws IOException;

    /**
     * Gets a range of keys from the  store.  If they're UUIDs given in time order
     * then this will be ordered by the time the entry is created.
     * Keys are assumed to be generated in time order.
     *
     * Null represents:
     * <ul>
     * <li>start the start of time</li>
     * <li>end the end of time</li>
     * </ul>
     * @param start The key to start at
     * @param end The key to end at
     * @return The values in the range.
     */
    public Iterator<X> get(String start, String end) throws IOException;

    /**
     * Flush any pending writes to disk.
     */
    public void flush() throws IOException;

    /**
     * Deletes the contents of the underlying table, leaving the table structure
     */
    public void truncate() throws IOException;

    /**
     * Removes, and deallocates the KV-Store.
     */
    public void drop() throws IOException;
    
    /**
     * Get an estimate of the number of keys in this event store
     * @return a estimated key count
     */
    public long getKeyEstimate() throws IOException, UnsupportedOperationException;
    
    /**
     * Gets the earliest and the latest timestamps stored in this event store.
     * The returned Key and Value can be null if one of the values is not known.
     */
    public Map.Entry<Long,Long> getTimeRange() throws IOException;

    /**
     * Make it clear that this event store can accept events of the given time.
     */
    public void stretchTimeRange(long time);


}
