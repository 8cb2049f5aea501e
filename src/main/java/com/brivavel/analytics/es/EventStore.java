package com.brivavel.analytics.es;

import com.brivavel.analytics.aql.statement.Group;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Id keys each stored event of type X. Writes are tagged with the table version that produced
 * them.
 */
public interface EventStore<Id,X> {

    public String getName();

    /**
     * Get the minimum time that has been inserted into the store, 
     * based only on data from puts  from the specified table version. 
     * If the data has never been initialized or no values were put from that table version, return null.
     */
    public Long getMinTime(int tableVersion);
    
    /** Update the canonical min time for events from a particular table version. */
    public void updateMinTime(int tableVersion, long time) throws IOException;
    
    /**
     * Returns the id under which the event was stored.
     */
    public Id put(int tableVersion, X event) throws IOException;

    /**
     * Stores the event under an existing id.
     */
    public void replace(Id sid, X event) throws IOException;

    public X get(Id sid) throws IOException;

    public Iterator<Id> mput(int tableVersion, Iterator<X> events) throws IOException;

    public Iterator<X> mget(Iterator<Id> sids) throws IOException;
    
    public Iterator<Map.Entry<Id, X>> getByTime(Long minTime, Long maxTime) throws IOException;
    
    public void flush() throws IOException;
    
    public void truncate() throws IOException;
    
    public void drop() throws IOException;
    
    public Map.Entry<Long,Long> getTimeRange() throws IOException;
    
    /**
     * Stores that cannot estimate key counts may throw UnsupportedOperationException.
     */
    public long getKeyEstimate() throws IOException, UnsupportedOperationException;
    
    public Iterator<Map.Entry<Long, Long>> getKeyEstimate(Long minTime, Long maxTime, Group prev) throws IOException, UnsupportedOperationException;
}
