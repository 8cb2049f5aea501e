/*
 * Stores segment history as delta events in the "segments" table, whose cube sums delta per event
 * time for each version and table name. Each segment is written as a pair of events, +delta at its
 * start time and -delta at its end, so the two events of one pair sum to zero. claimSegment adds a
 * dirty pair, releaseSegment writes its negation, and finishSegment writes a full pair plus a
 * cancelling dirty pair. initialise writes one FULL event with delta 1 and no closing event, and
 * getLatestEmptyTime reads the summed deltas of one version.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Row;
import com.brivavel.analytics.client.Table;
import com.brivavel.analytics.es.SimpleId;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SegmentHistoryImpl implements SegmentHistory
{
    public static final String SEGMENT_TABLE_NAME = "segments";
    
    public static final String DIM_TABLE = "tableName";
    public static final String DIM_VERSION = "version";
    public static final String DIM_TIME = "eventTime";
    public static final String DIM_DELTA = "delta";
    public static final String DIM_STATE = "state";
    public static final String DIM_NODE = "node";

    /**
     * Columns appear in the order initialise's positional put uses: table, version, event time,
     * delta, state and node.
     */
    public static final String SEGMENT_TABLE_DEF = 
        "create table " +   SEGMENT_TABLE_NAME + " (" 
            + " " + DIM_TABLE + " string, `version` string, " + DIM_TIME + " long," + DIM_DELTA + " long,"+ DIM_STATE + " string," + DIM_NODE + " string)";
    
    /**
     * DIRTY is written for claimed and released work, FULL for finished work and initial markers.
     */
    private static enum FillState { FULL, DIRTY }
    
    /**
     * Handle on the segments table, fetched once in the constructor and used for every read and
     * write.
     */
    private Table table  ;
    
    public SegmentHistoryImpl() throws IOException
    {
        table =  AnalyticsEngine.getTable(SEGMENT_TABLE_NAME);
    }
    
    /**
     * Development entry point: recreates the segments table and its cube, writes initial markers
     * for a "test" table, claims one segment and prints the raw rows.
     */
    public static void main(String[] args)
    {
        try
        {
            AnalyticsEngine.initialize();
            String tableName = "segments";
            if ( AnalyticsEngine.getSchemaManager().containsTable(tableName) )
            {
                
                // Dropped first so each run rebuilds the table and cube from SEGMENT_TABLE_DEF,
                // discarding any earlier history.
                AnalyticsEngine.dropTable("segments");
            }
            AnalyticsEngine.createTable( SEGMENT_TABLE_DEF);
            // getLatestEmptyTime groups its query the same way: by event time, filtered on version
            // and table name.
            AnalyticsEngine.createCube("create cube select sum(delta) from segments where `version`, tableName group by eventTime");
            
            SegmentHistoryImpl history = new SegmentHistoryImpl();
            // One hour back: version 0 starts here and version 1 half an hour later, and the claim
            // covers minutes 20 to 30 of that hour for version 1.
            long startTime = System.currentTimeMillis() - 3600000;
            
            history.initialise("test", 0, startTime);
            history.initialise("test", 1, startTime + 1800000);
            
            System.out.println("Segment history:\n" + history);
        
            history.claimSegment("test", 1, startTime + 1200000, startTime + 1800000, "loader-1");
            
            Iterable<Row> rows = history.table.query("select drilltable from "  + tableName);
            System.out.println("Drill: \n");
            int i = 0;
            for (Row row : rows)
            {
                System.out.println("row["+ i++ + "] = " + row);
            }
        }
        catch (IOException exn)
        {
            exn.printStackTrace();
        }
    }
    
    @Override
    public void bootstrap(String tableName) throws IOException
    {
        // This local shadows the segments table field, so the query below reads the table being
        // bootstrapped.
        Table table = AnalyticsEngine.getTable(tableName);
        
        // determine oldest event in tableName
        // retrieve record with lowest id
        ResultSetParams params = new ResultSetParams();
        params.setPageStartSize(0, 1);
        // The first row returned supplies the start time; any further rows are not read.
        Iterable<Row> rows = table.query("select drilltable from " + tableName);
        long startTime;
        Iterator<Row> rowIterator = rows.iterator();
        if (!rowIterator.hasNext())
        {
            // An empty table starts its history at the current time.
            startTime = System.currentTimeMillis();
        }
        else
        {
            //extract event time from retrieved id
            Row row = rowIterator.next();
            // The first column of the first row is the id, and the event's values follow in
            // dimension order. Only an INTERNAL event store makes ids that start with the time (a
            // MEM store's are random), so a table with a time dimension gives its event's time.
            int timeIndex = AnalyticsEngine.getSchemaManager().getTable(tableName).types().timeIndex(false);
            if (timeIndex >= 0)
            {
                // e.g. a time dimension at index 2 is read from columns[3], one place past the id.
                startTime = ((Number) row.columns[1 + timeIndex]).longValue();
            }
            else
            {
            String sid = Utils.toString(row.columns[0]);
            // Without a time dimension, the time is taken from the parsed id.
            SimpleId simpleId = SimpleId.parse(sid);
            startTime = simpleId.timestamp;
            }
        }
        
        //initialise segments for each table version
        Collection<Integer> versions = table.getVersions();
        // Every version gets the same start marker, so all versions begin at the table's first
        // event time.
        for (Integer version : versions)
            initialise(tableName, version, startTime);
    }

    @Override
    public void newVersion(String tableName, int version) throws IOException
    {
        // A new version starts its history now, not at the table's first event.
        initialise(tableName, version, System.currentTimeMillis());
    }

    private void initialise(String tableName, int version, long eventTime) throws IOException
    {
            // Only a +1 FULL event, with no matching -1, so this time keeps a positive net sum and
            // passes the having net > 0 filter in getLatestEmptyTime.
            table.put(new Object[] {tableName, version, eventTime, 1, FillState.FULL.name(), "init"});
    }

    /**
     * Finds the latest time in the 2D plane for the given table, version pair for which the corresponding time segments 
     * of all preceding versions of the table are not dirty. 
     * <p>
     * The fact that the segment for this time is clean does not imply that this segment was never dirty.
     * @param tableName
     * @param version
     * @return A time, or null for unknown. 
     */
    @Override
    public Long getLatestEmptyTime(String tableName, int version)
    {
        // Sums deltas of this version and table per event time and keeps times with a positive
        // net; e.g. an initial marker at T nets 1 and is kept, while a claim cancelled by its
        // release at T2 nets 0 and is dropped. State is not part of the filter.
        TableSelectStatement getLatestTimeQuery = TableSelectStatement.parse("select sum(delta) as net  from segments where `version`='" + version + "' and tableName='" + tableName + "' group by eventTime having net > 0");
        try
        {
            Iterable<Row> iterable = table.query(getLatestTimeQuery);
            Iterator<Row> iterator = iterable.iterator();
            if (!iterator.hasNext())
                return null;
            Row row = iterator.next();
            // Returns the group key, the event time, of the first row only; the cast needs the
            // engine to return a Long.
            return (Long) row.groups[0];
        }
        catch (IOException exn)
        {
           // IOException is rethrown as the unchecked ServerException, so this method declares no
           // checked exception.
           throw new ServerException("Could not retrieve segment state: " + exn.getMessage(), exn);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            // Lists every table with its versions and prints each version's getLatestEmptyTime
            // result, padded to five characters, e.g. "    3:  null".
            Map<String,Collection<Integer>> map = AnalyticsEngine.getSchemaManager().list(null, true);
            for ( Map.Entry<String,Collection<Integer>> entry : map.entrySet() )
            {
                String tableName =  entry.getKey();
                Collection<Integer> versions = entry.getValue();
                builder.append(tableName).append(":\n");
                for (Integer version : versions)
                {
                    builder.append(StringUtils.leftPad("" + version, 5));
                    builder.append(":  ");
                    builder.append(getLatestEmptyTime(tableName, version));
                    builder.append("\n");
                }
                builder.append("\n");
            }
        }
        catch (IOException exn)
        {
            builder.append("Could not read table data: " +exn.getMessage());
        }
        return builder.toString();
    }

    @Override
    public void claimSegment(String tableName, int version, long startTime, long endTime, String node) throws IOException
    {
        // Claim: +1 DIRTY at the start and -1 DIRTY at the end.
        addSegment(tableName, version, startTime, endTime, node, 1, FillState.DIRTY);
    }

    @Override
    public void releaseSegment(String tableName, int version, long startTime, long endTime, String node) throws IOException
    {
        // Writes the claim's negation, -1 at the start and +1 at the end, so a claim plus its
        // release sums to zero at both times.
        addSegment(tableName, version, startTime, endTime, node, -1, FillState.DIRTY);
    }

    @Override
    public void finishSegment(String tableName, int version, long startTime, long endTime, String node) throws IOException
    {
        // Two separate writes: a FULL pair, then the pair that cancels the claim's DIRTY pair; if
        // the second write fails, both the FULL and DIRTY pairs stay in place.
        addSegment(tableName, version, startTime, endTime, node, 1, FillState.FULL);
        addSegment(tableName, version, startTime, endTime, node, -1, FillState.DIRTY);
    }

    private void addSegment(String tableName, int version, long startTime, long endTime, String node, int delta, FillState state) throws IOException
    {
        Map<String,Object> event = new HashMap<String,Object>();
        event.put(SegmentHistoryImpl.DIM_TABLE, tableName);
        event.put(SegmentHistoryImpl.DIM_VERSION, version);
        event.put(SegmentHistoryImpl.DIM_TIME, startTime);
        event.put(SegmentHistoryImpl.DIM_DELTA, delta);
        // The enum itself is stored here, while initialise stores its name.
        event.put(SegmentHistoryImpl.DIM_STATE, state);
        event.put(SegmentHistoryImpl.DIM_NODE, node);
        table.put(event);
        // Mark the end
        event.put(SegmentHistoryImpl.DIM_TIME, endTime);
        event.put(SegmentHistoryImpl.DIM_DELTA, -delta);
        table.put(event);
    }

}
