/*
 * Exercises the /internal endpoints on one web app started from the "conf" directory: listing and
 * dropping table versions, inserting and renaming dimensions, setting properties, reading query
 * patterns and models, and flushing. Each test makes its own table and cube with the AQL helper
 * borrowed from BackfillResourceTest, posts events through /data, then checks the /internal JSON
 * replies and the query results that must survive the change. The body helper fails the test on
 * any status but 200 and strips whitespace, so replies compare as compact JSON strings. Tests
 * share one server, so every table has its own name.
 */
package com.brivavel.analytics.server;

import static com.brivavel.analytics.server.BackfillResourceTest.aql;
import static com.brivavel.analytics.server.BackfillResourceTest.query;
import static com.brivavel.analytics.server.BackfillResourceTest.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The /internal endpoints, on the shipped all-in-memory config. */
public class InternalResourceTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        // This sets the config dir and the api base URL that get and send use, so it must run
        // before any test.
        startWebApp("conf");
    }

    static String body(String path) throws Exception {
        Reply r = get("internal/" + path, "application/json");
        assertEquals(r.toString(), 200, r.status);
        // Every whitespace character goes, including any inside JSON strings; the expected strings
        // here hold none.
        return r.body.replaceAll("\\s", "");
    }

    @Test
    public void versionsAndDropVersion() throws Exception {
        aql("CREATE TABLE iv (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM iv GROUP BY page");
        // CREATE TABLE makes version 0 and CREATE CUBE version 1, so latest is 1 and the list runs
        // newest first as [1,0].
        assertEquals("{\"iv\":[1]}", body("iv/versions/latest"));
        assertEquals("{\"iv\":[1,0]}", body("iv/versions/list"));
        // "*" reports every table on the server, including other tests' tables, so only
        // containment is checked.
        assertTrue(body("*/versions/latest").contains("\"iv\":[1]"));
        JSONObject all = (JSONObject) ((JSONObject) JSONValue.parse(body("iv/versions"))).get("iv");
        assertEquals(2, all.size());
        // Version 0 is the table before the cube was added, hence its empty queries array.
        JSONObject v0 = (JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse(body("iv/versions/0"))).get("iv")).get("0");
        assertEquals("[]", v0.get("queries").toString());

        // Dropping version 1 leaves version 0 as the only one listed.
        assertEquals(204, send("DELETE", "internal/iv/versions/1", null, null).status);
        assertEquals("{\"iv\":[0]}", body("iv/versions/list"));
        // A version that is not a number answers 400, while an unknown table answers 404.
        assertEquals(400, send("DELETE", "internal/iv/versions/x", null, null).status);
        assertEquals(404, get("internal/none/versions/list", "application/json").status);
    }

    @Test
    public void droppingAnOlderVersionKeepsTheCountersAndEvents() throws Exception {
        aql("CREATE TABLE ov (t TIME, page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM ov GROUP BY page");
        assertEquals(200, send("POST", "data/ov", "application/json", "{\"t\":1000,\"page\":\"a\",\"n\":3}").status);
        assertEquals(204, send("DELETE", "internal/ov/versions/0", null, null).status);
        // Dropping a version that does not exist still answers 204.
        assertEquals(204, send("DELETE", "internal/ov/versions/99", null, null).status);
        assertEquals("{\"ov\":[1]}", body("ov/versions/list"));
        // mintimes maps each remaining version to its smallest event time, 1000 from the single
        // event posted.
        assertEquals("{\"1\":1000}", body("ov/versions/mintimes"));
        assertEquals("[[[\"a\"],[3]]]", query("select sum(n) from ov group by page"));
        // the stored event fills a new cube
        aql("CREATE CUBE count FROM ov GROUP BY page");
        // A count of 1 afterwards shows the one stored event was replayed into the cube created
        // after it.
        runJob("data/ov/backfill?from=1");
        assertEquals("[[[\"a\"],[1]]]", query("select count from ov group by page"));
    }

    @Test
    public void dimensionsAndProperties() throws Exception {
        aql("CREATE TABLE dm (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM dm GROUP BY page");
        assertEquals(200, send("POST", "data/dm", "application/json", "{\"page\":\"a\",\"n\":1}").status);

        // a dimension inserted at position 0 and renamed; the counters so far are kept
        assertEquals(204, send("POST", "internal/dm/dimensions/0", "application/json", "{\"name\":\"region\",\"type\":\"STRING\",\"id\":2}").status);
        // The new name is sent as the plain-text body.
        assertEquals(204, send("POST", "internal/dm/dimensions/region/rename", "text/plain", "area").status);
        JSONObject def = (JSONObject) JSONValue.parse(get("schema/dm", "application/json").body);
        // Version 1 came from the cube, 2 from the inserted dimension and 3 from the rename.
        assertEquals(3, def.get("version"));
        assertTrue(def.get("data").toString().startsWith("[{\"name\":\"area\",\"id\":2,\"type\":\"STRING\"}"));
        // Sum 1 + 2 = 3 for page a shows the counter from before the dimension change is kept.
        assertEquals(200, send("POST", "data/dm", "application/json", "{\"area\":\"n\",\"page\":\"a\",\"n\":2}").status);
        assertEquals("[[[\"a\"],[3]]]", query("select sum(n) from dm group by page"));

        assertEquals(204, send("PUT", "internal/dm/properties", "application/json", "{\"key\":\"owner\",\"value\":\"me\"}").status);
        // /properties takes one key and value, /props a map of several at once.
        assertEquals(204, send("PUT", "internal/dm/props", "application/json", "{\"team\":\"x\",\"allow_missing\":\"true\"}").status);
        JSONObject props = (JSONObject) JSONValue.parse(body("dm/properties"));
        assertEquals("me", props.get("owner"));
        assertEquals("x", props.get("team"));
        // allow_missing took effect: an event without area is taken
        assertEquals(200, send("POST", "data/dm", "application/json", "{\"page\":\"b\",\"n\":4}").status);
        assertEquals("[[[\"a\"],[3]],[[\"b\"],[4]]]", query("select sum(n) from dm group by page"));
    }

    @Test
    public void modelsPatternsAndFlush() throws Exception {
        aql("CREATE TABLE im (t TIME(DAY, HOUR), page STRING)");
        aql("CREATE CUBE count(*) FROM im WHERE t GROUP BY page");
        // Each boolean array is indexed by dimension position, t at 0 and page at 1: t is filtered
        // on, page grouped by.
        assertEquals("{\"im\":{\"COUNT\":[{\"where\":[true,false],\"group\":[false,true]}]}}", body("im/patterns"));
        // as_map keys the same flags by position as strings.
        assertEquals("{\"im\":{\"COUNT\":[{\"where\":{\"0\":true,\"1\":false},\"group\":{\"0\":false,\"1\":true}}]}}",
                body("im/patterns?as_map"));
        // days as columns, and day rows of hour columns, each with the page
        assertTrue(body("im/models").contains("\"COUNT\":[\"//0.DAY/1/\",\"/0.DAY//0.HOUR/1/\"]"));
        assertEquals(200, send("POST", "data/im", "application/json", "{\"t\":\"2024-01-01T10:00:00Z\",\"page\":\"a\"}").status);
        // The flush reply counts the events written, here the one just posted.
        assertEquals(1L, ((Number) ((JSONObject) JSONValue.parse(body("im/flush"))).get("EVENTS")).longValue());
    }
}
