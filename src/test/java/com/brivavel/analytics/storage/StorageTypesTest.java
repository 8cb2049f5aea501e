/*
 * Runs one table schema, two cubes and five events on several counter storages and checks that
 * each gives the same answers. Further tests check that a cached counter which cannot be written
 * out fails the flush, that a SCAN table grouped by a bag column gives counter-like results, and
 * that a backfill fills only a cube added later. The static helpers from EngineTest work on the
 * in-memory config that memConfig sets up before any test. Each storage run uses its own table
 * name, so tables left from earlier runs do not interfere.
 */
package com.brivavel.analytics.storage;

import static com.brivavel.analytics.EngineTest.cube;
import static com.brivavel.analytics.EngineTest.insert;
import static com.brivavel.analytics.EngineTest.query;
import static com.brivavel.analytics.EngineTest.row;
import static com.brivavel.analytics.EngineTest.sm;
import static com.brivavel.analytics.EngineTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavel.analytics.EngineTest;
import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.backfill.CleanImpl;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.AProperties;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.prettyprint.hector.api.exceptions.HTimedOutException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The same table and events on each counter storage a database can name, and the
 * filtered storage a backfill writes through.
 */
public class StorageTypesTest {

    /**
     * The column list spliced into each table definition in fill(): ids 0 to 5 for t, r, q, p, u
     * and s.
     */
    private static final String COLUMNS = "'data':[{'name':'t','type':'TIME','id':0},{'name':'r','type':'STRING','id':1},"
            + "{'name':'q','type':'LONG','id':2},{'name':'p','type':'DOUBLE','id':3},{'name':'u','type':'STRING','id':4},"
            + "{'name':'s','type':'STRING','id':5}]";

    /**
     * Used both as the first cube and as the query, so that query is answered by a cube with
     * exactly these aggregates.
     */
    private static final String SELECTS = "COUNT, SUM(q), SUM(p), MIN(q), MAX(p), COUNT DISTINCT(u), APPROX COUNT DISTINCT(u),"
            + " LATEST(q), USERDEFINED('com.brivavel.analytics.compute.SelectIncrementOrReset', 's', 'off')";

    @BeforeClass
    public static void memConfig() throws IOException {
        EngineTest.memConfig();
    }

    /** The table on a database of the given storage, its cubes and its events, in time order. */
    private static void fill(String name, StorageType storage, String properties) throws IOException {
        // The database for the storage is registered before the table that names it.
        Config.getInstance().addDBForStorage(storage);
        table("{'name':'" + name + "','storage':'" + storage + "','properties':{" + properties + "}," + COLUMNS + "}");
        cube("create cube " + SELECTS + " from " + name + " group by r");
        cube("create cube COUNT, SUM(q) from " + name + " where t group by t(HOUR), r");
        // Times are in milliseconds: 1000, 1500 and 2000 fall in hour 0, while 3600500 and 3601000
        // fall in the hour starting at 3600000.
        insert(name, "t,r,q,p,u,s", row(1000L, "n", 2L, 1.5, "a", "on"), row(1500L, "s", 10L, 0.5, "c", "on"),
                row(2000L, "n", 4L, 2.5, "b", "on"), row(3600500L, "n", 6L, 3.0, "a", "off"),
                row(3601000L, "s", 1L, 4.0, "c", "on"));
    }

    @Test
    public void sameAnswersOnEveryStorage() throws IOException {
        // MEM and SCAN each run twice, once plain and once with properties.
        String[][] storages = { { "MEM", "" }, { "MEMSER", "" }, { "SCAN", "" }, { "MEM", "'cache_size':'100'" },
                { "SCAN", "'store':'false','drill':'false'" } };
        for (String[] storage : storages) {
            // The name joins the storage with the length of its properties string, e.g. st_MEM0,
            // st_MEM18 and st_SCAN31, so every run gets its own table.
            String name = "st_" + storage[0] + storage[1].length();
            // In the first query, n's events (q 2, 4, 6 at t 1000, 2000, 3600500) give count 3,
            // sum 12, min 2 and LATEST 6 from the latest event; s (q 10, 1) gives sum 11 and
            // LATEST 1.
            fill(name, StorageType.valueOf(storage[0]), storage[1]);
            // n: on, on, off ends with a high-water mark of 2
            assertEquals(name, Arrays.asList("[n, 3, 12, 7.0, 2, 3.0, 2, 2, 6, 2]", "[s, 2, 11, 4.5, 1, 4.0, 1, 1, 1, 2]"),
                    query("select " + SELECTS + " from " + name + " group by r"));
            // Hour 0 holds n at 1000 and 2000 (count 2, sum 2+4=6) and s at 1500 (1, 10); hour
            // 3600000 holds one event of each.
            assertEquals(name, Arrays.asList("[0, n, 2, 6]", "[0, s, 1, 10]", "[3600000, n, 1, 6]", "[3600000, s, 1, 1]"),
                    query("select COUNT, SUM(q) from " + name + " group by t(HOUR), r"));
            // s shows count 1 and sum 10, so the event at 3601000 falls outside the range: 1000
            // counts but 3601000 does not.
            assertEquals(name, Arrays.asList("[n, 3, 12]", "[s, 1, 10]"),
                    query("select COUNT, SUM(q) from " + name + " where t between 1000 and 3601000 group by r"));
            sm.truncate(name);
            // After truncate the table has no events left, so the query returns no rows.
            assertEquals(name, Collections.emptyList(), query("select COUNT, SUM(q) from " + name + " group by t(HOUR), r"));
        }
    }

    @Test
    public void aCachedCounterThatCannotBeWrittenOutFailsTheFlush() throws IOException {
        // The backing storage throws Hector's runtime timeout on every write; the test expects the
        // cached aggregate to hold the value without writing, and flush to report the failure as
        // an IOException.
        CachedStorage<Long> cached = new CachedStorage<Long>(new DevNullStorage<Long>() {
            @Override
            public void aggregate(RowColModel model, Key row, Key col, Long value) {
                throw new HTimedOutException("timed out");
            }
        }, Accumulator.sumLong, 100, new AProperties());
        cached.aggregate(new RowColModel(null, "m"), new Key(0), new Key(0), 1L);
        try {
            cached.flush();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void scanTableGroupedByABagFiltersAndCountsTheEventsOwnValues() throws IOException {
        Config.getInstance().addDBForStorage(StorageType.SCAN);
        table("{'name':'st_bag','storage':'SCAN','data':[{'name':'t','type':'TIME','id':0},"
                + "{'name':'tags','type':'BAG','id':1},{'name':'q','type':'LONG','id':2}]}");
        cube("create cube COUNT, SUM(q) from st_bag group by tags, q");
        // The events arrive out of time order; for the filter q 6 to 20, tag a has q 7 and 12
        // (count 2, sum 19) and tag b keeps only 12 of 12 and 5.
        insert("st_bag", "t,tags,q", row(1500L, Arrays.asList("a"), 7L), row(1000L, Arrays.asList("a", "b"), 12L),
                row(3601000L, Arrays.asList("b"), 5L));
        // as on counter storage: the filter reads each event's own q, and the sums are of q, not of bucket starts
        assertEquals(Arrays.asList("[a, 2, 19]", "[b, 1, 12]"),
                query("select COUNT, SUM(q) from st_bag where q between 6 and 20 group by tags"));
        // Buckets of 0, 10 and 20 place q 7 and 5 at 0 and q 12 at 10; each row sums the event's
        // q, e.g. a at 10 gives 12.
        assertEquals(Arrays.asList("[a, 0, 1, 7]", "[a, 10, 1, 12]", "[b, 0, 1, 5]", "[b, 10, 1, 12]"),
                query("select COUNT, SUM(q) from st_bag group by tags, q(0, 10, 20)"));
    }

    @Test
    public void backfillFillsOnlyTheNewCube() throws IOException {
        // The flag is static, so its old value is saved here and restored in finally for the other
        // tests.
        boolean reUse = JbirdFactory.reUseMemStorage;
        // as the server runs, so that the backfill writes into the table's own counters
        JbirdFactory.reUseMemStorage = true;
        try {
            table("{'name':'st_filtered','data':[{'name':'r','type':'STRING','id':0},{'name':'q','type':'LONG','id':1}]}");
            cube("create cube COUNT from st_filtered group by r");
            Object[][] events = { row("n", 2L), row("n", 4L), row("s", 10L) };
            insert("st_filtered", "r,q", events);
            // The version is read before the SUM cube is added, so chooseModelsSinceVersion should
            // pick only that cube; had it also picked COUNT, replaying would double the counts to
            // n 4 and s 2.
            int before = sm.getTable("st_filtered").version;
            cube("create cube SUM(q) from st_filtered group by r");
            // as the Cli's "load st_filtered since=<before>" replays the events
            Pair<TableDef, RowColModelSet> models = new CleanImpl(sm).chooseModelsSinceVersion(before, sm.getTable("st_filtered"));
            EventReceiver backfill = JbirdFactory.makeBackfillReceiver(models.getKey(), models.getValue());
            for (Object[] event : events) {
                // Each event becomes a column-to-value map keyed by the table's column names.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("r", event[0]);
                map.put("q", event[1]);
                backfill.event(map);
            }
            // Only flush writes the replayed sums out; they are 2+4=6 for n and 10 for s.
            backfill.flush();
            List<String> rows = query("select COUNT, SUM(q) from st_filtered group by r");
            // the counts were not stored again
            assertEquals(Arrays.asList("[n, 2, 6]", "[s, 1, 10]"), rows);
        } finally {
            JbirdFactory.reUseMemStorage = reUse;
        }
    }
}
