package com.brivavel.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.CreateCubeStatement;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.backfill.CleanImpl;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine as the server joins it. Tables are made from their JSON definition, cubes
 * added, events inserted through the table's receiver and AQL queries read back, on an
 * all-in-memory config. The static helpers are shared with the compute and storage tests.
 */
public class EngineTest {

    public static SchemaManagerImpl sm;

    @BeforeClass
    public static void memConfig() throws IOException {
        Config.setAllStorage(StorageType.MEM);
        sm = SchemaManagerImpl.getInstance();
    }

    /** Creates a table as the schema resource does; single quotes stand for double. */
    public static TableDef table(String singleQuotedJson) throws IOException {
        TableDef table = TableDef.parseJSON((JSONObject) JSONValue.parse(singleQuotedJson.replace('\'', '"')), true);
        sm.putTable(table);
        return sm.getTable(table.name);
    }

    public static void cube(String aql) throws IOException {
        sm.alterTableAddQuery(((CreateCubeStatement) AbstractAQLStatement.parse(aql)).cubeDef);
    }

    /** Inserts one event per row, the values named by the comma-separated columns. */
    public static void insert(String table, String columns, Object[]... rows) throws IOException {
        String[] names = columns.split(",");
        for (Object[] row : rows) {
            Map<String, Object> event = new HashMap<String, Object>();
            for (int i = 0; i < names.length; i++)
                event.put(names[i], row[i]);
            sm.lookupEventReceiver(table).event(event);
        }
    }

    /** Each result row as its grouped values followed by its selected values. */
    public static List<String> query(String aql) throws IOException {
        List<String> rows = new ArrayList<String>();
        ResultsSet results = sm.query(aql);
        while (results.hasNext())
            rows.add(Arrays.toString(results.next().asArray()));
        return rows;
    }

    public static Object[] row(Object... values) {
        return values;
    }

    private static final String TRADES = "{'name':'%s','data':[{'name':'t','type':'TIME','id':0},"
            + "{'name':'r','type':'STRING','id':1},{'name':'q','type':'LONG','id':2}]}";

    /** Region n has two events in the first hour and one in the second, region s one in each. */
    private static void trades(String name) throws IOException {
        table(String.format(TRADES, name));
        cube("create cube COUNT, SUM(q) from " + name + " where t group by t(HOUR), r");
        insert(name, "t,r,q", row(1000L, "n", 2L), row(2000L, "n", 4L), row(3600000L, "n", 7L), row(1500L, "s", 10L),
                row(3600000L, "s", 1L));
    }

    @Test
    public void groupWhereOrderLimitAndTruncate() throws IOException {
        trades("trades");
        // every hour is read back, even the last that starts at the latest event
        assertEquals(Arrays.asList("[0, n, 2, 6]", "[0, s, 1, 10]", "[3600000, n, 1, 7]", "[3600000, s, 1, 1]"),
                query("select COUNT, SUM(q) from trades group by t(HOUR), r"));
        // a range is half-open: 1000 is in, 3600000 is out
        assertEquals(Arrays.asList("[n, 2, 6]", "[s, 1, 10]"),
                query("select COUNT, SUM(q) from trades where t between 1000 and 3600000 group by r"));
        assertEquals(Arrays.asList("[n, 1, 7]", "[s, 1, 1]"),
                query("select COUNT, SUM(q) from trades where t between 3600000 and 7200000 group by r"));
        assertEquals(Arrays.asList("[0, s, 1, 10]", "[3600000, n, 1, 7]"),
                query("select COUNT, SUM(q) from trades group by t(HOUR), r order by SUM(q) desc limit 2"));
        assertEquals(Arrays.asList("[0, n, 2, 6]", "[3600000, n, 1, 7]", "[3600000, s, 1, 1]"),
                query("select COUNT, SUM(q) from trades group by t(HOUR), r order by r, SUM(q) limit 3"));

        sm.truncate("trades");
        assertEquals(Collections.emptyList(), query("select COUNT, SUM(q) from trades group by t(HOUR), r"));
        insert("trades", "t,r,q", row(5000L, "s", 3L));
        assertEquals(Arrays.asList("[0, s, 1, 3]"), query("select COUNT, SUM(q) from trades group by t(HOUR), r"));
    }

    @Test
    public void purgeOldDropsTheFinerCountersBeforeTheTime() throws IOException {
        trades("purged");
        // as the Cli's "purge purged 3600000 SEC": the second counters, held in hour rows, of the
        // hours before 3600000 go
        TimeDim timeDim = (TimeDim) sm.getTable("purged").types().dims[0];
        LongType maxTime = timeDim.parse("3600000");
        maxTime.setBucketId("HOUR");
        assertTrue(new CleanImpl(sm).purgeOld("purged", timeDim, "HOUR", maxTime).numRowsDeleted > 0);
        assertEquals(Arrays.asList("[n, 1, 7]", "[s, 1, 1]"),
                query("select COUNT, SUM(q) from purged where t between 1000 and 3601000 group by r"));
        // the hour counters are kept
        assertEquals(4, query("select COUNT, SUM(q) from purged group by t(HOUR), r").size());
    }

    @Test
    public void cleanIsRefusedWhenWritesAreNotPermitted() throws IOException {
        trades("kept");
        Config.load("src/test/resources/readonly/analytics.yaml");
        try {
            new CleanImpl(sm).clean("kept", 0, 7200000, Arrays.asList(0, 1), true);
            fail();
        } catch (UnsupportedOperationException expected) {
        } finally {
            Config.setAllStorage(StorageType.MEM);
        }
        assertEquals(4, query("select COUNT, SUM(q) from kept group by t(HOUR), r").size());
    }

    @Test
    public void purgeRemovesTheCountersOfADroppedCube() throws Exception {
        boolean reUse = JbirdFactory.reUseMemStorage;
        // as the server runs: counters in memory outlive the table's bird
        JbirdFactory.reUseMemStorage = true;
        try {
            table(String.format(TRADES, "dropped"));
            cube("create cube SUM(q) from dropped group by r");
            cube("create cube SUM(q) from dropped where t group by t(HOUR)");
            insert("dropped", "t,r,q", row(1000L, "n", 2L));
            // as a DROP CUBE does
            sm.alterTableRemoveQuery("dropped", SelectExpression.parseSelectExpression("SUM(q)"),
                    new Pair<Collection<String>, Collection<String>>(Collections.<String> emptyList(), Arrays.asList("r")));
            assertTrue(new CleanImpl(sm).purge("dropped").numRowsDeleted > 0);
            cube("create cube SUM(q) from dropped group by r");
            assertEquals(Collections.emptyList(), query("select SUM(q) from dropped group by r"));
            assertEquals(Arrays.asList("[0, 2]"), query("select SUM(q) from dropped group by t(HOUR)"));
        } finally {
            JbirdFactory.reUseMemStorage = reUse;
        }
    }

    @Test
    public void nullPropertyIsRemoved() throws IOException {
        table("{'name':'props','data':[{'name':'a','type':'STRING','id':0}],'properties':{'x':'1','y':'2'}}");
        sm.alterTableSetProperties("props", Collections.<String, Object> singletonMap("x", null));
        assertFalse(sm.getTable("props").props().containsKey("x"));
        assertEquals("2", sm.getTable("props").props().getProperty("y"));
    }

    @Test
    public void keywordColumnGroupedByBucket() throws IOException {
        table("{'name':'kw','data':[{'name':'count','type':'TIME','id':0}]}");
        cube("create cube COUNT from kw group by `count`(HOUR)");
        insert("kw", "count", row(3600000L), row(1000L));
        assertEquals(Arrays.asList("[0, 1]", "[3600000, 1]"), query("select COUNT from kw group by `count`(HOUR)"));
    }

    @Test
    public void queryAfterDroppingTheLatestVersion() throws IOException {
        table("{'name':'versions','data':[{'name':'r','type':'STRING','id':0}]}");
        cube("create cube COUNT from versions group by r");
        insert("versions", "r", row("n"));
        int version = sm.alterTableAddDimension("versions", "d LONG", null).version;
        sm.dropTable("versions", version);
        // the dropped version's bird took its counters and events with it
        assertEquals(Collections.emptyList(), query("select COUNT from versions group by r"));
        insert("versions", "r", row("n"));
        assertEquals(Arrays.asList("[n, 1]"), query("select COUNT from versions group by r"));
    }
}
