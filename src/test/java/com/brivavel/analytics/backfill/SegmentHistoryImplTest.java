package com.brivavel.analytics.backfill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Table;
import com.brivavel.analytics.config.Config;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Segment history kept in the "segments" table, made as SegmentHistoryImpl.main makes it,
 * on the in-memory engine. Times are in ms: an initialised version starts at 1000 here.
 */
public class SegmentHistoryImplTest {

    private SegmentHistoryImpl history;

    @BeforeClass
    public static void memConfig() throws IOException {
        Config.setAllStorage(StorageType.MEM);
        AnalyticsEngine.initialize();
    }

    @Before
    public void segmentsTable() throws IOException {
        if (AnalyticsEngine.getSchemaManager().containsTable(SegmentHistoryImpl.SEGMENT_TABLE_NAME))
            AnalyticsEngine.dropTable(SegmentHistoryImpl.SEGMENT_TABLE_NAME);
        AnalyticsEngine.createTable(SegmentHistoryImpl.SEGMENT_TABLE_DEF);
        AnalyticsEngine.createCube("create cube select sum(delta) from segments where `version`, tableName group by eventTime");
        history = new SegmentHistoryImpl();
    }

    @Test
    public void claimReleaseAndFinish() throws IOException {
        assertNull(history.getLatestEmptyTime("orders", 0));
        AnalyticsEngine.getTable(SegmentHistoryImpl.SEGMENT_TABLE_NAME)
            .put(new Object[] { "orders", 0, 1000L, 1, "FULL", "init" });
        AnalyticsEngine.getTable(SegmentHistoryImpl.SEGMENT_TABLE_NAME)
            .put(new Object[] { "orders", 1, 1000L, 1, "FULL", "init" });
        assertEquals(Long.valueOf(1000), history.getLatestEmptyTime("orders", 0));

        // a claim from 500 to 2000 adds +1 at 500 and -1 at 2000, so 500 is the first time with a
        // positive net; the other version and other tables are untouched
        history.claimSegment("orders", 0, 500, 2000, "loader-1");
        assertEquals(Long.valueOf(500), history.getLatestEmptyTime("orders", 0));
        assertEquals(Long.valueOf(1000), history.getLatestEmptyTime("orders", 1));
        assertNull(history.getLatestEmptyTime("other", 0));

        history.releaseSegment("orders", 0, 500, 2000, "loader-1");
        assertEquals(Long.valueOf(1000), history.getLatestEmptyTime("orders", 0));

        // finish writes the range again as FULL and cancels the DIRTY claim, so 500 keeps +1
        history.claimSegment("orders", 0, 500, 2000, "loader-1");
        history.finishSegment("orders", 0, 500, 2000, "loader-1");
        assertEquals(Long.valueOf(500), history.getLatestEmptyTime("orders", 0));
    }

    /** Bootstrap starts every version at the time of the table's oldest event. */
    @Test
    public void bootstrapStartsAtTheOldestEvent() throws IOException {
        AnalyticsEngine.createTable("create table clicks1 (page STRING, ts TIME)");
        AnalyticsEngine.createCube("create cube count(*) from clicks1 group by page");
        Table clicks = AnalyticsEngine.getTable("clicks1");
        clicks.put(new Object[] { "b", 1400000005000L });
        clicks.put(new Object[] { "a", 1400000000000L });
        history.bootstrap("clicks1");
        assertEquals(Long.valueOf(1400000000000L), history.getLatestEmptyTime("clicks1", 0));
        assertEquals(Long.valueOf(1400000000000L), history.getLatestEmptyTime("clicks1", 1));
    }
}
