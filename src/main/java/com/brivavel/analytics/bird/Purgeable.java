package com.brivavel.analytics.bird;

import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.storage.PurgeResults;

import java.io.IOException;

/**
 * An interface for birds whose data can be purged - i.e. remove duplicate and old data.  It
 * may be possible to limit the effects of this to a specific bucket.
 */
public interface Purgeable {
    /**
     * Purge the database of duplicate or old data, according to current expiration settings.
     * This will only purge data which has expired, and will deduplicate data.  This method may be 
     * slow! purgeOld() on specific buckets will generally be faster than this method.
     * @return statistics about the amount of data purged.
     */
    public PurgeResults purge() throws IOException;
    /**
     * Delete old data from a specific bucket.  This method removes all data older than the provided
     * expiry threshold, but for all other data the call may do nothing at all.
     * @param dim The time dimension.
     * @param bucketId The bucket to purge.
     * @param expiryThreshold The expiry threshold. 
     * @return statistics about the amount of data purged.
     */
    PurgeResults purgeOld(TimeDim dim, String bucketId, LongType expiryThreshold) throws IOException;
}
