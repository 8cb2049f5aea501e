package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.cli.Cli;
import com.brivavel.util.AProperties;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backfill and clean jobs run by the server's BackfillManagerImpl (memory job store, MEM
 * counters and events), on the shipped all-in-memory config.
 */
public class BackfillResourceTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
    }

    /** Makes table {name} with a count and sum by page, holding a:1 and b:2 on Jan 1 and a:4 on Jan 2. */
    static void webTable(String name) throws Exception {
        aql("CREATE TABLE " + name + " (t TIME(DAY, HOUR), page STRING, n LONG)");
        aql("CREATE CUBE count(*), sum(n) FROM " + name + " GROUP BY page");
        assertEquals(200, send("POST", "data/" + name, "application/json", "{'t':'2024-01-01T10:00:00Z','page':'a','n':1}\n"
                + "{'t':'2024-01-01T11:00:00Z','page':'b','n':2}\n{'t':'2024-01-02T10:00:00Z','page':'a','n':4}".replace('\'', '"')).status);
    }

    static void aql(String statement) throws Exception {
        Reply r = send("POST", "aql", "text/plain", statement);
        assertEquals(r.toString(), 200, r.status);
    }

    /** The result rows of a query, without white space. */
    static String query(String aql) throws Exception {
        Reply r = get("data?q=" + enc(aql), "application/json");
        assertEquals(r.toString(), 200, r.status);
        return r.body.replaceAll("\\s", "");
    }

    /** Starts a job, waits for it to leave no item pending or running, and returns its status. */
    static JSONObject runJob(String path) throws Exception {
        Reply r = send("POST", path, null, null);
        assertEquals(r.toString(), 200, r.status);
        String id = (String) ((JSONObject) JSONValue.parse(r.body)).get("id");
        for (int i = 0; i < 100; i++) {
            JSONObject status = (JSONObject) JSONValue.parse(get("data/backfill/" + id, "application/json").body);
            JSONObject items = (JSONObject) status.get("workItems");
            if (items.get("PENDING").toString().equals("[]") && items.get("RUNNING").toString().equals("[]"))
                return status;
            Thread.sleep(200);
        }
        throw new AssertionError("job " + id + " did not finish");
    }

    @Test
    public void backfillFillsACubeAddedAfterTheEvents() throws Exception {
        webTable("bf");
        aql("CREATE CUBE sum(n) FROM bf WHERE t GROUP BY page");
        String byDay = "select sum(n) from bf where t between '2024-01-01' and '2024-01-03' group by page";
        assertEquals("[]", query(byDay));

        JSONObject status = runJob("data/bf/backfill");
        JSONObject job = (JSONObject) status.get("job");
        assertEquals("bf", job.get("table"));
        assertEquals(-1, job.get("baseVersion"));
        assertEquals(2, job.get("targetVersion"));
        // one item per day for the new time-based cube, one (empty) before version 1's first event
        assertEquals(3, ((java.util.List<?>) ((JSONObject) status.get("workItems")).get("FINISHED")).size());
        assertEquals("[]", ((JSONObject) status.get("workItems")).get("ERROR").toString());

        assertEquals("[[[\"a\"],[5]],[[\"b\"],[2]]]", query(byDay));
        // the cube that had the events live is not counted again
        assertEquals("[[[\"a\"],[2,5]],[[\"b\"],[1,2]]]", query("select count(*), sum(n) from bf group by page"));

        String id = (String) job.get("id");
        assertTrue(get("data/backfill", "application/json").body.contains(id));
        assertEquals(204, send("DELETE", "data/backfill/" + id, null, null).status);
        assertFalse(get("data/backfill", "application/json").body.contains(id));
    }

    @Test
    public void cleanRemovesADayThatABackfillRestores() throws Exception {
        webTable("cl");
        aql("CREATE CUBE sum(n) FROM cl WHERE t GROUP BY page");
        assertEquals(200, send("POST", "data/cl", "application/json", "{\"t\":\"2024-01-01T12:00:00Z\",\"page\":\"a\",\"n\":8}").status);
        String byDay = "select sum(n) from cl where t between '2024-01-01' and '2024-01-03' group by page";
        assertEquals("[[[\"a\"],[8]]]", query(byDay));

        // the range must start and end on a day, the largest time bucket
        assertEquals(500, send("POST", "data/cl/clean?start=2024-01-01T05:00:00Z&end=2024-01-02", null, null).status);
        JSONObject status = runJob("data/cl/clean?start=2024-01-01&end=2024-01-02");
        assertTrue(status.get("workItems").toString().contains("\"type\":\"clean\""));
        assertEquals("[]", query(byDay));

        // refills the day from all its stored events, the live one included
        runJob("data/cl/backfill?start=2024-01-01&end=2024-01-02&from=1&to=2");
        assertEquals("[[[\"a\"],[9]],[[\"b\"],[2]]]", query(byDay));

        // FORCED takes a range that is not whole days: the day that starts in it goes
        status = runJob("data/cl/clean?start=2024-01-01&end=2024-01-01T12:00:00Z&forced=true");
        assertEquals("[]", ((JSONObject) status.get("workItems")).get("ERROR").toString());
        assertEquals("[]", query(byDay));
    }

    /** The Cli's BACKFILL against the server, given the url without its final "/". */
    @Test
    public void cliBackfillOnTheServer() throws Exception {
        webTable("bfc");
        aql("CREATE CUBE sum(n) FROM bfc WHERE t GROUP BY page");
        System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
        try {
            assertEquals(Cli.Status.EXIT, new Cli(new AProperties(new String[] { "url=" + api.substring(0, api.length() - 1),
                    "exec=backfill bfc;" })).run());
        } finally {
            HttpHelper.setHelperClientFromProps(null);
        }
        String byDay = "select sum(n) from bfc where t between '2024-01-01' and '2024-01-03' group by page";
        String filled = "[[[\"a\"],[5]],[[\"b\"],[2]]]";
        for (int i = 0; i < 100 && !query(byDay).equals(filled); i++)
            Thread.sleep(200);
        assertEquals(filled, query(byDay));
    }
}
