package com.brivavel.analytics.es;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONValue;

/**
 * An event store that implements {@link EventStore} by mapping to another event store
 * implementation internally.
 */
public class MappingEventStoreNew<Id,A,B> implements EventStore<Id,A> {


    /**
     * Keys are stored as strings and parsed back on read, using the DataDef's conversions. The ids
     * pass through unchanged.
     */
    public static <Id> EventStore<Id,Key> keyStoreOfStringStore(DataDef types, EventStore<Id,String> esString) {
        return new MappingEventStoreNew<Id,Key,String>(types.stringOfKeyFn, esString, types.keyOfStringFn);
    }

    public static <Id> EventStore<Id,Key> keyStoreOfMapStore(DataDef types, EventStore<Id,Map<String,Object>> esMap) {
        return new MappingEventStoreNew<Id,Key,Map<String,Object>>(types.mapOfKeyFn, esMap, types.keyOfMapFn);
    }


    /**
     * Create an event store with json representations as its values
     *
     * @param stringStore an event store that holds Strings, e.g. stored serialised as json.
     */
    public static <Id> EventStore<Id,Object> jsonify(EventStore<Id,String> stringStore) {
        // Values are stored as single-line JSON text. Invalid text only surfaces as a
        // ParseException when it is read back.
        return new MappingEventStoreNew<Id,Object,String>(JsonHelper.fJsonOneLine(), stringStore, MappingEventStoreNew.jsonOfString);
    }


    /** Parsing the string representing json into a java object representing json */
    private static final Function<String,Object> jsonOfString = new Function<String,Object>() {
        public Object apply(String str) {
            // Any parser failure becomes a ParseException that quotes the input.
            try { return JSONValue.parseWithException(str); }
            catch (Exception exn) {
                throw new ParseException("Cannot parse '" + str + "' -- " + exn.getMessage(), exn);
            }
        }
    };

    private Function<? super A,? extends B> bOfA;
    private EventStore<Id,B> esB;
    private Function<? super B,? extends A> aOfB;
    /**
     * Entry-wise form of aOfB. It converts only the value and keeps the id, and getByTime uses it.
     */
    private Function<Map.Entry<Id, B>, Map.Entry<Id, A>> aOfBPair;

    public MappingEventStoreNew(Function<? super A,? extends B> bOfA
                           , EventStore<Id,B> esB
                           , Function<? super B,? extends A> aOfB
                            ) {
        this.bOfA = bOfA;
        this.esB = esB;
        this.aOfB = aOfB;
        // It is built once from the constructor's aOfB, so getByTime does not create a new
        // function on every call.
        aOfBPair = FunctionUtils.toPairs(aOfB);
    }

    @Override
    public String getName() {
        return esB.getName();
    }

    /**
     * Upload this event given the tableVersion
     *
     * @param eventObj   event to upload
     */
    public Id put(int tableVersion, A eventObj) throws IOException{
        // The event is converted before it is handed on. The returned id is whatever the
        // underlying store assigns for this table version.
        return esB.put(tableVersion, bOfA.apply(eventObj));
    }

    public void replace(Id id, A event) throws IOException {
        esB.replace(id, bOfA.apply(event));
    }

    /**
     * Retrive event given id
     * @param id    id of the row
     * @return      event
     * @throws IOException
     */
    @Override
    public A get(Id id) throws IOException {
        // Unlike MappingEventStore.get, there is no null check here. Whatever esB.get returns,
        // null included, goes straight to aOfB.
        return aOfB.apply(esB.get(id));
    }

    /**
     * Upload several events given the tableVersion.
     *
     * @param eventObjectIterator    iterator over events
     * @return                 ids of new rows
     */
    public Iterator<Id> mput(int tableVersion, Iterator<A> eventObjectIterator) throws IOException{
        // Each event is converted with bOfA. The ids returned are exactly those produced by the
        // underlying store.
        Iterator<B> bEventIterator = IteratorUtils.map(eventObjectIterator, bOfA);
        return esB.mput(tableVersion, bEventIterator);
    }

    /** Return events with the given ids, in the order they are returned by idList*/
    public Iterator<A> mget(Iterator<Id> idList) throws IOException{
        Iterator<B> bIterator = esB.mget(idList);
        return IteratorUtils.map(bIterator, aOfB);
    }

    @Override
    public Iterator<Map.Entry<Id, A>> getByTime(Long start, Long end) throws IOException {
        // Only the values are converted. The ids and the time bounds go to and come from the
        // underlying store unchanged.
        return IteratorUtils.map(esB.getByTime(start, end), aOfBPair);
    }

    @Override
    public void flush() throws IOException {
        esB.flush();
    }

    /**
     * Truncates the underlying event store
     */
    public void truncate() throws IOException{
        esB.truncate();
    }

    /**
     * Drops the underlying event store
     */
    public void drop() throws IOException{
        esB.drop();
    }

    /**
     * Returns an estimate of the number of rows in the table
     */
    public long getKeyEstimate() throws IOException, UnsupportedOperationException{
        return esB.getKeyEstimate();
    }

    /**
     * Returns an estimate of the number of rows between start and end inclusive
     * @param start start of time range
     * @param end   end of time range
     * @return      an iterator of (timestamp, number of rows in time range) in the order of timestamp
     */
    public Iterator<Map.Entry<Long, Long>> getKeyEstimate(Long start, Long end, Group bucket) throws IOException, UnsupportedOperationException{
        // Buckets and counts come straight from the underlying store. Values are not converted, so
        // no mapping is needed.
        return esB.getKeyEstimate(start, end, bucket);
    }

    /**
     * The "Map(" prefix tells this wrapper apart from MappingEventStore, which prints "Remap(".
     */
    public String toString() { return "Map(" + esB.toString() + ")"; }

    /**
     * Gives an min and max timestamps of events in this table.
     *
     * @return Map.Entry with a min timestamp as key and a max timestamp as value
     */
    public Map.Entry<Long, Long> getTimeRange() throws IOException{
        return esB.getTimeRange();
    }

    /**
     * Gets the smallest time value for the table version
     * @param tableVersion  the table version which to get the min time from
     * @return  null if uncertain OW the min time
     */
    public Long getMinTime(int tableVersion) {return esB.getMinTime(tableVersion);}

    /**
     * Updates the minimum time for the tableVersion
     * @param time  the minimum time of events put in tableVersion
     * @throws java.io.IOException
     */
    public void updateMinTime(int version, long time) throws IOException {
        // This only forwards to the underlying store. The wrapper keeps no minimum-time state of
        // its own.
        esB.updateMinTime(version, time);
    }
}
