/*
 * Checks how BackfillManagerImpl splits backfill and clean requests into pending work items, read
 * back through getStatus. setUp builds the manager on a MemoryJobStore over the in-memory engine
 * and makes table bt, whose versions 1 and 2 each add a time cube. pending turns each item into a
 * short string of hour offsets from JAN1, target versions, cleanOnError flag and kind, which keeps
 * the assertions readable. The manager and bt are shared by all tests; bn and empty are made by
 * the tests that use them.
 */
package com.brivavel.analytics.backfill;

import static com.brivavel.analytics.EngineTest.cube;
import static com.brivavel.analytics.EngineTest.insert;
import static com.brivavel.analytics.EngineTest.row;
import static com.brivavel.analytics.EngineTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brivavel.analytics.EngineTest;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How BackfillManagerImpl cuts backfill and clean jobs into work items. No workers run, so
 * the items stay pending.
 */
public class BackfillManagerImplTest {

    /**
     * Times are in ms. JAN1 is the point that pending counts hours from.
     */
    private static final long JAN1 = 1704067200000L, HOUR = 3600000L, DAY = 24 * HOUR;
    private static BackfillManagerImpl manager;

    @BeforeClass
    public static void setUp() throws IOException {
        EngineTest.memConfig();
        manager = new BackfillManagerImpl(new MemoryJobStore(), 0, EngineTest.sm);
        eventsTable("bt");
        cube("CREATE CUBE sum(n) FROM bt WHERE t GROUP BY page");
        cube("CREATE CUBE count(*) FROM bt WHERE t GROUP BY page");
    }

    /** Its version 0 receives events on Jan 1 10:00 and Jan 3 05:00. */
    static void eventsTable(String name) throws IOException {
        table("{'name':'" + name + "','data':[{'name':'t','type':'TIME','id':0,'buckets':[{'id':'DAY'},{'id':'HOUR'}]},"
                + "{'name':'page','type':'STRING','id':1},{'name':'n','type':'LONG','id':2}]}");
        // The events lie 10 hours and 53 hours (2 days 5 hours) after JAN1. These bound the items:
        // days 0..72 for time cubes, and 10..53 for a cube without time.
        insert(name, "t,page,n", row(JAN1 + 10 * HOUR, "a", 1L), row(JAN1 + 2 * DAY + 5 * HOUR, "b", 2L));
    }

    /** Each pending item as "start+hours..end+hours versions cleanOnError", hours from Jan 1. */
    static List<String> pending(String jobId) throws IOException {
        List<String> items = new ArrayList<String>();
        // Only the PENDING state is read, since with no worker running every item stays there.
        for (Pair<String, WorkItem> item : manager.getStatus(jobId).workItemStatus.get(BackfillJobStore.WorkItemState.PENDING)) {
            WorkItem w = item.getValue();
            // Offsets are whole hours from JAN1, so an item starting 12*HOUR after JAN1 prints as
            // 12.
            items.add((w.getStartTime() - JAN1) / HOUR + ".." + (w.getEndTime() - JAN1) / HOUR + " " + w.getTargetVersions()
                    + " " + w.isCleanOnError() + " " + (w instanceof CleanupWorkItem ? "clean" : "fill"));
        }
        return items;
    }

    /**
     * create takes the version range (from, to]. (0,2] covers both time cubes, and since the
     * events span days 0 to 3, this gives three one-day items shared by versions 1 and 2.
     */
    @Test
    public void timeCubesGetADayEachMergedAcrossVersions() throws IOException {
        // versions 1 and 2 each add a time cube: whole days from the first event's to the last's
        assertEquals(Arrays.asList("0..24 [1, 2] true fill", "24..48 [1, 2] true fill", "48..72 [1, 2] true fill"),
                pending(manager.create("bt", 0, Long.MAX_VALUE, 0, 2)));
        // a range cuts the first and last day, which are then not cleaned on error
        assertEquals(Arrays.asList("12..24 [1] false fill", "24..36 [1] false fill"),
                pending(manager.create("bt", JAN1 + 12 * HOUR, JAN1 + 36 * HOUR, 0, 1)));
    }

    @Test
    public void aCubeWithoutTimeGetsOneItemOverTheEvents() throws IOException {
        // bn's cube has no time filter, so one item covers just the span of the events, hour 10 to
        // hour 53, and is not cleaned on error.
        eventsTable("bn");
        cube("CREATE CUBE count(*) FROM bn GROUP BY page");
        assertEquals(Arrays.asList("10..53 [1] false fill"), pending(manager.create("bn", 0, Long.MAX_VALUE, 0, 1)));
    }

    @Test
    public void nothingToDoGivesNoJob() throws IOException {
        // version 0 adds no cube
        assertNull(manager.create("bt", 0, Long.MAX_VALUE, -1, 0));
        // This table has no events to span, so create returns null rather than a job.
        table("{'name':'empty','data':[{'name':'t','type':'TIME','id':0}]}");
        cube("CREATE CUBE count(*) FROM empty WHERE t");
        assertNull(manager.create("empty", 0, Long.MAX_VALUE, -1, 1));
    }

    @Test
    public void badRangesAndVersionsAreRefused() throws IOException {
        // An empty range, with start equal to end.
        refused("bt", JAN1, JAN1, 0, 1);
        // The range (1,1] holds no version.
        refused("bt", 0, Long.MAX_VALUE, 1, 1);
        // bt has versions 0 to 2 only.
        refused("bt", 0, Long.MAX_VALUE, 0, 3);
        // No table of that name exists.
        refused("none", 0, Long.MAX_VALUE, 0, 1);
        try {
            // Without force, a clean needs day bounds, and JAN1 + HOUR is not one.
            manager.clean("bt", JAN1 + HOUR, JAN1 + DAY, 0, 2, false);
            fail("clean of a range not on whole days");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Fails the test unless create throws IllegalArgumentException. The message shows the range
     * and versions that were wrongly accepted.
     */
    static void refused(String table, long start, long end, int from, int to) throws IOException {
        try {
            manager.create(table, start, end, from, to);
            fail("backfill " + table + " " + start + ".." + end + " (" + from + "," + to + "]");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cleanIsOneItemOverAllVersions() throws IOException {
        // A clean is a single item over the whole range, covering every version in (-1,2].
        assertEquals(Arrays.asList("0..48 [0, 1, 2] true clean"), pending(manager.clean("bt", JAN1, JAN1 + 2 * DAY, -1, 2, false)));
        // forced, the range need not be on whole days
        assertEquals(Arrays.asList("1..24 [2] true clean"), pending(manager.clean("bt", JAN1 + HOUR, JAN1 + DAY, 1, 2, true)));
    }
}
