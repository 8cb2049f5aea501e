package com.brivavel.analytics.backfill;

import java.io.IOException;

/**
 * A segment history keeps track of <i>segment</i>s. Segments represent areas in a conceptual 2D cube of time and version. A segment represents a 
 * block of work, and also represents an invalidation of the underlying data if that table is built from derived map/reduce views.  
 * <p>
 * Note that this model enforces a conceptual blocking behaviour: when a segment is being built, the results are invalid. 
 */
public interface SegmentHistory
{
    /**
     * Finds the latest time in the 2D plane for the given table, version pair for which the corresponding time segments 
     * of all preceding versions of the table are not dirty. 
     * @param tableName
     * @param version
     * @return A time, or null for unknown.
     * @throws IOException 
     */
    Long getLatestEmptyTime(String tableName, int version) throws IOException;

    /**
     * Creates a new version in the segment history.
     * @param tableName
     * @param version
     * @throws IOException 
     */
    void newVersion(String tableName, int version) throws IOException;

    /**
     * Claim a segment, marking it as dirty.
     * @param tableName
     * @param version
     * @param startTime
     * @param endTime
     * @param ownerId Identifier of the server claiming this segment
     */
    void claimSegment(String tableName, int version, long startTime, long endTime, String ownerId) throws IOException;
    
    /**
     * Finish a segment.
     * @param tableName
     * @param version
     * @param startTime
     * @param endTime
     * @param ownerId Identifier of the server claiming this segment.
     * @throws IOException
     */
    void finishSegment(String tableName, int version, long startTime, long endTime, String ownerId) throws IOException;
    
    /**
     * Release a segment. This happens when something has gone wrong.
     * @param tableName
     * @param version
     * @param startTime
     * @param endTime
     * @param ownerId The server that failed.
     * @throws IOException
     */
    void releaseSegment(String tableName, int version, long startTime, long endTime, String ownerId) throws IOException;

    /**
     * Initialises segment state for every version of a table.
     * @param tableName
     * @throws IOException 
     */
    void bootstrap(String tableName) throws IOException ;
}
