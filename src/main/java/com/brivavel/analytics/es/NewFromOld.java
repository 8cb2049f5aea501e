/*
 * Adapts a string-keyed old-style event store to the AbstractEventES API, keeping each event's id
 * inside the event itself under the id dimension. Writes put the id into the event map and then
 * store it under that id string; time-range reads turn the timestamps into old-style id bounds and
 * rebuild each (id, event) pair from the stored value's id dimension. Per-version minimum times
 * and TId records are not stored: their hooks do nothing, and getTId rebuilds a TId by parsing the
 * id string. Bucketed key estimates are not supported.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * EventStore that uses old-style String ids, e.g. jBird, extracting the id from each value via the id dimension,
 * and the time range from the time range of the underlying table.
 */
public class NewFromOld<X extends Map<String,Object>> extends AbstractEventES<String,X> {

    /** Name of the id dimension, either _id, or the name of the dimension used as id */
    private String idDimName;

    /** Underlying jBird-ish event store */
    private EventStoreOld<X> esOld;

    public NewFromOld(TableDef tableDef, EventStoreOld<X> esOld, Function<? super X,String> idFactory, Function<? super X,Long> timeFactory) {
        super(esOld.tableName(), idFactory, timeFactory);
        this.esOld = esOld;
        // With no tableDef the index is -1, so the primary key name is never asked for and "_id"
        // is used.
        int idIndex = tableDef==null ? -1 : tableDef.getPrimaryKeyIndex();
        if (idIndex>=0)
            idDimName=tableDef.getPrimaryKeyName();
        else
            idDimName = "_id";
    }

    /** Store the event under the given id, writing the id into the event's id dimension. */
    @Override
    public void update(AbstractEventES<String,X>.TId tid, X event, boolean requestNewId) throws IOException {
        String ids = simpleIdStringFromId(tid);
        // This changes the caller's map; getByTime depends on the stored event carrying its id
        // under idDimName.
        event.put(idDimName, ids);
        esOld.put(ids, event);
    }

    @Override
    public X get(String id) throws IOException {
        return esOld.get(id);
    }

    @Override
    public Iterator<Map.Entry<String,X>> getByTime(Long start, Long end) throws IOException {
        // A null bound stays null and goes to the underlying range read as it is; a non-null time
        // becomes an old-style id string.
        String idStart = (start==null) ? null : EventStoreJbirdImpl.getId(start, false).toString();
        String idEnd = (end==null) ? null : EventStoreJbirdImpl.getId(end, false).toString();
        Iterator<X> oldIterator = esOld.get(idStart, idEnd);
        return IteratorUtils.map(oldIterator, new Function<X,Map.Entry<String,X>>() {
            @Override
            public Map.Entry<String,X> apply(X value) {
                // An event with no value under the id dimension makes the mapping throw instead of
                // yielding a pair with a null id.
                String idStr = Utils.toString(value.get(idDimName));
                if (idStr == null) {
                    throw new IllegalArgumentException("Event has null id: " + value);
                }
                return new Pair<String,X>(idStr, value);
            }
            @Override
            public String toString() {
                // Gives the mapping function a readable name in debug output.
                return "ExtractId";
            }
        });
    }

    @Override
    public void flush() throws IOException { esOld.flush(); }

    @Override
    public void truncate() throws IOException { esOld.truncate(); }

    @Override
    public void drop() throws IOException { esOld.drop(); }

    @Override
    public long getKeyEstimate() throws IOException, UnsupportedOperationException { return esOld.getKeyEstimate(); }

    @Override
    public Iterator<Map.Entry<Long, Long>> getKeyEstimate(Long start, Long end, Group bucket) throws IOException, UnsupportedOperationException {
        // The old store offers only the total estimate, so bucketed counts are refused.
        throw new UnsupportedOperationException("get estimates not supported for old event stores");
    }

    @Override
    public String toString() { return "NewFromOld(" + esOld.toString() + ")"; }

    @Override
    public Map.Entry<Long, Long> getTimeRange() throws IOException { return esOld.getTimeRange(); }

    /**
     * No TId record is kept because getTId can rebuild one from the id string alone.
     */
    @Override
    protected void putTId(AbstractEventES<String,X>.TId tid) {
        // do nothing
    }

    @Override
    protected AbstractEventES<String,X>.TId getTId(String id) {
        // The id must be 32 hex characters, with an optional "0x" prefix, or a ParseException is
        // thrown; its first 16 hex characters become the TId timestamp.
        SimpleId sid = SimpleId.parse(id);
        return new AbstractEventES.TId(sid.timestamp, id);
    }

    public String simpleIdStringFromId(AbstractEventES<String,X>.TId tid) { return tid.id; }

    @Override
    protected void stretchTimeRange(long time) { esOld.stretchTimeRange(time); }

    /**
     * Null means the minimum time for this version is not known.
     */
    @Override
    protected Long getMinTimeUncached(int tableVersion) throws IOException { return null; }

    @Override
    protected void putMinTimeUncached(int tableVersion, long time) throws IOException { /* do nothing */ }
}
