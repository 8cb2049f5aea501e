/*
 * Drives /schema over HTTP against one app started from "conf": creating a table from a JSON
 * definition, reading it singly and in the full list, dropping it, and adding and dropping
 * dimensions. The table helper fails on any status but 200 and parses the definition; dims reduces
 * it to "name:id" strings in order so dimension layout compares as one string. One test also runs
 * the command-line Cli against the server's URL to insert, flush and drop a table. Version numbers
 * are checked to rise by one with each schema change.
 */
package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.cli.Cli;
import com.brivavel.util.AProperties;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/** /schema over HTTP: list, get, create, drop and add/drop a dimension. */
public class SchemaResourceTest extends WebAppTestBase {

    private static final String JSON = "application/json";
    /**
     * Single quotes keep the literal readable; quoted turns them into double quotes before
     * sending.
     */
    private static final String VISITS = "{'data':[{'name':'t','type':'TIME','id':0,'buckets':['DAY']},"
            + "{'name':'page','type':'STRING','id':1}],"
            + "'queries':[{'select':'count','patterns':[{'where':['page'],'group':['t']}]}]}";

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
    }

    private static String quoted(String s) {
        // Every single quote is replaced, so values here can't contain an apostrophe.
        return s.replace('\'', '"');
    }

    private static JSONObject table(String name) throws Exception {
        Reply r = get("schema/" + name, JSON);
        assertEquals(r.toString(), 200, r.status);
        return (JSONObject) JSONValue.parse(r.body);
    }

    /** "name:id" of each dimension, in order. */
    private static List<String> dims(JSONObject table) {
        List<String> dims = new ArrayList<String>();
        // Each dimension object contributes its name and id, like "t:0".
        for (Object d : (JSONArray) table.get("data"))
            dims.add(((JSONObject) d).get("name") + ":" + ((JSONObject) d).get("id"));
        return dims;
    }

    /** The Cli against the server drops a table it has flushed, as it does in process. */
    @Test
    public void cliDropsATableAfterFlushingIt() throws Exception {
        assertEquals(204, send("PUT", "schema/cdrop", JSON, quoted(VISITS)).status);
        // An unsupported terminal lets the Cli run without a console.
        System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
        try {
            // The Cli gets the server URL and three statements to run in turn, and must end with
            // EXIT.
            assertEquals(Cli.Status.EXIT, new Cli(new AProperties(new String[] { "url=" + api,
                    "exec=insert into cdrop (t, page) values (1000, 'a');\nflush cdrop;\ndrop table cdrop;" })).run());
        } finally {
            // The helper client set from the Cli's properties is cleared whether or not run
            // succeeded.
            HttpHelper.setHelperClientFromProps(null);
        }
        // The table is gone after the Cli's drop.
        assertEquals(404, get("schema/cdrop", JSON).status);
    }

    @Test
    public void createGetListDrop() throws Exception {
        // the name comes from the path, whatever the body says
        assertEquals(204, send("PUT", "schema/visits", JSON, quoted(VISITS.replace("{'data'", "{'name':'other','data'"))).status);
        JSONObject visits = table("visits");
        assertEquals("visits", visits.get("name"));
        // A newly created table is at version 0.
        assertEquals(0, visits.get("version"));
        assertEquals("[t:0, page:1]", dims(visits).toString());

        JSONObject all = (JSONObject) JSONValue.parse(get("schema", JSON).body);
        assertTrue(all.containsKey("visits"));
        assertEquals(dims(visits), dims((JSONObject) all.get("visits")));

        Reply again = send("PUT", "schema/visits", JSON, quoted(VISITS));
        assertEquals(400, again.status);
        // The error body names the table.
        assertEquals("Table 'visits' already exists.", again.body.trim());
        // a definition that doesn't parse
        assertEquals(400, send("PUT", "schema/broken", JSON, quoted("{'data':[{'name':'a','type':'STRING'}]}")).status);

        assertEquals(204, send("DELETE", "schema/visits", null, null).status);
        assertEquals(404, get("schema/visits", JSON).status);
        assertEquals(404, send("DELETE", "schema/visits", null, null).status);
    }

    @Test
    public void addAndDropDimensions() throws Exception {
        assertEquals(204, send("PUT", "schema/clicks", JSON, quoted(VISITS)).status);
        // JSON names its id; AQL takes the next free one
        assertEquals(204, send("POST", "schema/clicks/dimensions", JSON, quoted("{'name':'user','type':'STRING','id':5}")).status);
        // With an AQL body, the id is the next free one after 5, which is 6.
        assertEquals(204, send("PUT", "schema/clicks/dimensions/size", JSON, "size LONG").status);
        JSONObject clicks = table("clicks");
        // Two added dimensions raise the version from 0 to 2.
        assertEquals(2, clicks.get("version"));
        assertEquals("[t:0, page:1, user:5, size:6]", dims(clicks).toString());

        Reply dup = send("POST", "schema/clicks/dimensions", JSON, "user STRING");
        assertEquals(400, dup.status);
        assertEquals("Table 'clicks' already has a dimension named 'user'", dup.body.trim());
        // A dimension with no type is refused with 400; an unknown table answers 404.
        assertEquals(400, send("POST", "schema/clicks/dimensions", JSON, "size").status);
        assertEquals(404, send("POST", "schema/nope/dimensions", JSON, "size LONG").status);

        assertEquals(204, send("DELETE", "schema/clicks/dimensions/size", null, null).status);
        clicks = table("clicks");
        // Dropping the dimension raises the version to 3.
        assertEquals(3, clicks.get("version"));
        assertEquals("[t:0, page:1, user:5]", dims(clicks).toString());
        // Dropping it again answers 400 since it no longer exists.
        assertEquals(400, send("DELETE", "schema/clicks/dimensions/size", null, null).status);
    }
}
