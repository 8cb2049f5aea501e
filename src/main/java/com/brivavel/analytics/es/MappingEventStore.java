package com.brivavel.analytics.es;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

/**
 * An event store that implements {@link EventStoreOld} by mapping to another event store
 * implementation internally.
 */
public class MappingEventStore<A,B> implements EventStoreOld<A> {

    /**
     * Keys are written to the underlying store as strings and parsed back into Keys on read, both
     * using the conversions held by the given DataDef.
     */
    public static EventStoreOld<Key> keyStoreOfStringStore(DataDef types, EventStoreOld<String> esString) {
        return new MappingEventStore<Key,String>(types.stringOfKeyFn, esString, types.keyOfStringFn);
    }

    public static EventStoreOld<Key> keyStoreOfMapStore(DataDef types, EventStoreOld<Map<String,Object>> esMap) {
        return new MappingEventStore<Key,Map<String,Object>>(types.mapOfKeyFn, esMap, types.keyOfMapFn);
    }

    /**
     * Create an event store with json representations as its values
     *
     * @param stringStore an event store that holds Strings, e.g. stored serialised as json.
     */
    public static EventStoreOld<Object> jsonify(EventStoreOld<String> stringStore) {
        // Values are written as single-line JSON text and parsed back on read. Stored text that is
        // not valid JSON only fails when it is read, as a ParseException.
        return new MappingEventStore<Object,String>(JsonHelper.fJsonOneLine(), stringStore, MappingEventStore.jsonOfString);
    }

    /** Parsing the string representing json into a java object representing json */
    private static final Function<String,Object> jsonOfString = new Function<String,Object>() {
        public Object apply(String str) {
            // Any parser failure is rethrown as a ParseException that quotes the offending input.
            try { return JSONValue.parseWithException(str); }
            catch (Exception exn) {
                throw new ParseException("Cannot parse '" + str + "' -- " + exn.getMessage(), exn);
            }
        }
    };

    /** Parse a json String to a Map, assuming json is a json object */
    public static final Function<String,Map<String,Object>> jsonObjectOfString = new Function<String,Map<String,Object>>() {
        public Map<String,Object> apply(String str) {
            try {
                // A null string maps to null rather than to a parse error.
                if (str == null) return null;
                // A JSON array or scalar fails this cast with a ClassCastException. The catch
                // below turns that into a ParseException as well.
                return (Map<String,Object>) JSONValue.parseWithException(str);

            } catch (Exception exn) {
                throw new ParseException("Cannot parse '" + str + "' -- " + exn.getMessage(), exn);
            }
        }
    };

    private Function<? super A,? extends B> bOfA;
    private EventStoreOld<B> esB;
    private Function<? super B,? extends A> aOfB;

    public MappingEventStore(Function<? super A,? extends B> bOfA
                           , EventStoreOld<B> esB
                           , Function<? super B,? extends A> aOfB
                            ) {
        this.bOfA = bOfA;
        this.esB = esB;
        this.aOfB = aOfB;
    }

    public EventStoreOld<B> underlying() { return esB; }

    /** Store the given event */
    @Override
    public void put(String idStr, A event) throws IOException {
        // The event is converted before the write, so a failing conversion leaves the underlying
        // store untouched.
        esB.put(idStr, bOfA.apply(event));
    }
    @Override
    public void mput(List<Pair<String, A>> events) throws IOException {
        // The whole batch is converted before anything is written. If one event fails to convert,
        // none of the batch reaches the underlying store. Order and ids are kept pair for pair.
        List<Pair<String,B>> bList = new ArrayList<Pair<String, B>>();
        for (Pair<String, A> event : events) {
            B bEvent = bOfA.apply(event.getValue());
            bList.add(new Pair<String, B>(event.getKey(), bEvent));
        }
        esB.mput(bList);
    }

    /** Retrieve the event with the given id string; throws NotFoundException if there is none. */
    @Override
    public A get(String idStr) throws IOException {
        B obj = esB.get(idStr);
        // A null from the underlying store counts as missing, so aOfB is never applied to null
        // here.
        if (obj == null) {
            throw new NotFoundException(idStr);
        }
        return aOfB.apply(obj);
    }

    @Override
    public List<A> mget(List<String> idList) throws IOException {
        List<B> bList = esB.mget(idList);
        List<A> aList = new ArrayList<A>();
        // Unlike get, this loop has no null check. Every element, null included, is passed to
        // aOfB, and the result keeps the order of idList.
        for (B bEvent : bList) {
            aList.add(aOfB.apply(bEvent));
        }
        return aList;
    }

    /** Return the underlying store's events between the given id strings, mapped back to A. */
    @Override
    public Iterator<A> get(String start, String end) throws IOException {
        return IteratorUtils.map(esB.get(start,end), aOfB);
    }

    @Override
    public void truncate() throws IOException { esB.truncate(); }

    @Override
    public void drop() throws IOException { esB.drop(); }

    @Override
    public void flush() throws IOException { esB.flush(); }

    @Override
    public long getKeyEstimate() throws IOException, UnsupportedOperationException { return esB.getKeyEstimate(); }

    @Override
    public String tableName() { return esB.tableName(); }

    /**
     * The "Remap(" prefix tells this wrapper apart from MappingEventStoreNew, which prints "Map(".
     */
    @Override
    public String toString() { return "Remap(" + esB.toString() + ")"; }

    @Override
    public Map.Entry<Long, Long> getTimeRange() throws IOException{
        return esB.getTimeRange();
    }

    @Override
    public void stretchTimeRange(long time) {
        esB.stretchTimeRange(time);
    }
}
