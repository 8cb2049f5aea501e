/*
 * Builds the functions that derive event ids and times from table definitions, and implements the
 * shared write path of an event store. put gets an id from idFactory, then a time from
 * timeFactory. It records the resulting TId through putTId, widens the stored time range, lowers
 * the per-table-version minimum time if needed, and finally calls update with insert set. replace
 * reuses an existing TId when one exists. Subclasses supply storage through the protected abstract
 * hooks. minTimeMap caches minimum times and is read and written only inside synchronized methods.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventES<Id extends Comparable<Id>,X> implements EventStore<Id,X>{

    private static Logger logger = LoggerFactory.getLogger(AbstractEventES.class);
    
    /**
     * Uses the primary-key dimension's value as the id when the table has one; otherwise ids come
     * from a random generator.
     */
    public static <X extends Map<String,Object>> Function<X,String> canonicalIdFactory(TableDef tableDef) {
        Function<X,String> uniqueFactory;
        int idIndex = tableDef.getPrimaryKeyIndex();
        if (idIndex >= 0) {
            uniqueFactory = uniqueFromEvent(tableDef.dims()[idIndex]);
        } else {
            // A fresh random seed gives each factory built here its own id sequence.
            uniqueFactory = uniqueFromRandom(new Random().nextLong());
        }
        return uniqueFactory;
    }
    
    /**
     * A null event gives a null id; an event without a value for the dimension fails with
     * IllegalArgumentException.
     */
    public static <X extends Map<String,Object>> Function<X,String> uniqueFromEvent(final Dimension<?,?> dim) {
        return new FunctionUtils.NamedFunction<X,String>("unique(" + dim.name + ")") {
            @Override
            public String apply(X event) {
                if (event==null) return null;
                Object obj = event.get(dim.name);
                if (obj == null)
                    throw new IllegalArgumentException("No value found for dimension '" + dim.name + "' but found dimensions " + event.keySet());
                return Utils.toString(obj);
            }
        };
    }

    /**
     * Each id is 32 hex digits from two longs. One seeded Random serves all calls, so the same
     * seed yields the same id sequence.
     */
    public static <X> Function<X,String> uniqueFromRandom(final long seed) {
        final Random rand = new Random(seed);
        return new FunctionUtils.NamedFunction<X,String>("unqiue(random)") {
            @Override
            public String apply(Object event) {
                return String.format("%016x%016x", rand.nextLong(), rand.nextLong());
            }};
    }

    /**
     * The time fills the first 16 hex digits, zero-padded, so for non-negative times the ids sort
     * as strings in time order; a random long breaks ties.
     */
    public static <X> Function<X,String> sidFromRandom(final long seed, final Function<X,Long> timeFactory) {
        final Random rand = new Random(seed);
        return new FunctionUtils.NamedFunction<X,String>("sid(" + timeFactory.toString() + ")") {
            @Override
            public String apply(X event) {
                return String.format("%016x%016x", timeFactory.apply(event), rand.nextLong());
            }};
    }
    
    /**
     * timeIndex(false) below zero means there is no time dimension, so arrival wall-clock time is
     * used. The raw cast is needed because realTimeId returns Function<?,Long>.
     */
    public static <X extends Map<String,Object>> Function<X,Long> canonicalTimeFactory(TableDef tableDef) {
        Function<X,Long> idFactory;
        int timeIndex = tableDef.types().timeIndex(false);
        if (timeIndex < 0)
            idFactory = (Function) realTimeId();
        else {
            TimeDim timeDim = (TimeDim)tableDef.dims()[timeIndex];
            idFactory = eventTimeId(timeDim);
        }
        return idFactory;
    }
    
    /**
     * Ignores the event's contents; only a null event is treated differently.
     */
    public static <X> Function<?,Long> realTimeId() {
        return new FunctionUtils.NamedFunction<X,Long>("time(realtime)") {
            @Override
            public Long apply(X event) {
                if (event==null) return null;
                return System.currentTimeMillis();
            }
        };
    }
    
    /**
     * Parses the event's time-dimension value through the dimension and fails when the value is
     * absent.
     */
    public static <X extends Map<String,Object>> Function<X,Long> eventTimeId(final TimeDim timeDim) {
        return new FunctionUtils.NamedFunction<X,Long>("time(" + timeDim.name + ")") {
            @Override
            public Long apply(X event) {
                if (event==null) return null;
                Object timeObj = event.get(timeDim.name);
                if (timeObj==null)
                    throw new IllegalArgumentException("No time dimension found ... expected '" + timeDim.name + "' but found dimensions " + event.keySet());
                return timeDim.parse(timeObj).value();
            }
            
        };
    }
    
    /**
     * Orders by time first, then by id. A null id sorts before any non-null id, and every TId
     * sorts after null.
     */
    protected class TId implements Comparable<TId> {
        
        public long time;
        public Id id;
        
        public TId(long time, Id id) {
            this.time = time;
            this.id = id;
        }

        @Override
        public int compareTo(TId other) {
            if (other == null) return 1;
            int comp = ComparatorUtils.longCompare(time, other.time);
            if (comp != 0) return comp;
            if (id == null)
                return other.id == null ? 0 : -1;
            if (other.id == null) return 1;
            return id.compareTo(other.id);
        }
        
        @Override
        public String toString() {
            return "(" + time + ", " + id + ")";
        }
        
    }

    /** Cached min times. */
    private final Map<Integer, Long> minTimeMap = new HashMap<Integer,Long>();
    
    public final String tableName;
    /** Creates primary keys for objects. */
    private final Function<? super X, Id> idFactory;
    /**
     * Applied only when a new TId is made, so replacing an event that is already stored keeps its
     * first recorded time.
     */
    private final Function<? super X, Long> timeFactory;
    
    public AbstractEventES(String tableName, Function<? super X, Id> idFactory, Function<? super X, Long> timeFactory) {
        this.tableName = tableName;
        this.idFactory = idFactory;
        this.timeFactory = timeFactory;
    }

    @Override
    public String getName() {
        return tableName;
    }
    
    /**
     * The TId is stored and the time range stretched before the min time and the event are
     * written.
     */
    public final Id put(int tableVersion, X event) throws IOException {
        Id id = idFactory.apply(event);
        TId tid = makeNewTId(id, event);
        updateMinTime(tableVersion, tid.time);
        update(tid, event, true);
        return id;
    }

    @Override
    public final void replace(Id id, X event) throws IOException {
        TId tid = getTId(id);
        if (tid==null) tid = makeNewTId(id, event);
        update(tid, event, false);
    }

    /**
     * Writes the id-to-time mapping and widens the time range before returning, so update always
     * runs after both are recorded.
     */
    private TId makeNewTId(Id id, X event) throws IOException {
        long time = timeFactory.apply(event);
        TId tid = new TId(time,id);
        putTId(tid);
        stretchTimeRange(time);
        return tid;
    }

    /**
     * Only lowers the value. For example, with 100 cached, a time of 80 writes 80 to both store
     * and cache, while 120 changes nothing. A version not yet cached is first read from the store.
     */
    public synchronized void updateMinTime(int tableVersion, long time) throws IOException {
        Long minTime = minTimeMap.containsKey(tableVersion) ? minTimeMap.get(tableVersion) : getMinTimeUncached(tableVersion);
        if (minTime==null || minTime > time) {
            putMinTimeUncached(tableVersion, time);
            minTimeMap.put(tableVersion, time);
        }
    }

    @Override
    public synchronized Long getMinTime(int tableVersion) {
        if (minTimeMap.containsKey(tableVersion)) {
            return minTimeMap.get(tableVersion);
        } else {
            try {
                Long minTime = getMinTimeUncached(tableVersion);
                if (minTime != null)
                    minTimeMap.put(tableVersion, minTime);
                return minTime;
            } catch (IOException exn) {
                logger.error("Could not get min time: " + exn.getMessage(), exn);
                return null;
            }
        }
    }

    /**
     * Storage hooks that subclasses implement; the put and replace paths call them in a fixed
     * order.
     */
    protected abstract Long getMinTimeUncached(int tableVersion) throws IOException;
    protected abstract void putMinTimeUncached(int tableVersion, long time) throws IOException;
    protected abstract void putTId(TId tid) throws IOException;
    protected abstract TId getTId(Id id) throws IOException;
    protected abstract void stretchTimeRange(long time);
    protected abstract void update(TId tid, X event, boolean insert) throws IOException;
    
    /**
     * Wraps get so it can be used as a Function; an IOException is rethrown as the unchecked
     * ServerException.
     */
    public Function<Id,X> getFn = new FunctionUtils.NamedFunction<Id,X>("get") {
        @Override
        public X apply(Id id) {
            try {
                return AbstractEventES.this.get(id);
            } catch (IOException exn) {
                throw new ServerException(exn);
            }
        }
    };
    /**
     * Same wrapping for put, bound to one table version.
     */
    public Function<X,Id> putFn(final int tableVersion) {
        return new FunctionUtils.NamedFunction<X,Id>("put") {
            @Override
            public Id apply(X event) {
                try {
                    return AbstractEventES.this.put(tableVersion, event);
                } catch (IOException exn) {
                    throw new ServerException(exn);
                }
            }
        };
    }
    
    @Override
    public Iterator<X> mget(Iterator<Id> ids) throws IOException {
        return IteratorUtils.map(ids,getFn);
    }

    @Override
    public Iterator<Id> mput(int tableVersion, Iterator<X> events) throws IOException {
        return IteratorUtils.map(events,putFn(tableVersion));
    }
}
