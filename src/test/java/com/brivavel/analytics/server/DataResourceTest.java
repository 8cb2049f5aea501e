/*
 * Starts the server once, defines the web table through a schema PUT and loads five events into
 * it, and creates an orders table keyed by oid, with a daily cube, through a multi-statement AQL
 * POST. Tests that write events use tables of their own from createWeb or the orders table,
 * leaving web with its five rows for the query tests. The helpers q, bytes, gzip and postMultipart
 * build request bodies, and rows turns a JSON answer into a compact string for comparison.
 * Expected rows pair a group key array with an array of aggregate values, with times in epoch
 * milliseconds.
 */
package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /data over HTTP: events in every body format, queries by AQL and REST in every format,
 * batch queries, replace, combine, truncate and stats.
 */
public class DataResourceTest extends WebAppTestBase {

    private static final String JSON = "application/json";
    private static final String DAY1 = "1704067200000", DAY2 = "1704153600000"; // 2024-01-01, 2024-01-02
    /**
     * Five events over two days, written with single quotes for q: page /a has 100 and 10 bytes on
     * the first day and 1 on the second, and page /b has 50 and then 2.
     */
    private static final String WEB_EVENTS = "{'t':'2024-01-01T10:00:00Z','page':'/a','bytes':100}\n"
            + "{'t':'2024-01-01T11:30:00Z','page':'/b','bytes':50}\n"
            + "{'t':'2024-01-01T12:00:00Z','page':'/a','bytes':10}\n"
            + "{'t':'2024-01-02T12:00:00Z','page':'/a','bytes':1}\n"
            + "{'t':'2024-01-02T13:00:00Z','page':'/b','bytes':2}\n";

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
        createWeb("web");
        // One JSON object per line as text/plain, after q has turned the single quotes into double
        // ones.
        assertEquals(200, send("POST", "data/web", "text/plain", q(WEB_EVENTS)).status);
        // A multi-statement POST answers 200 even when a statement fails, so the body is also
        // checked for an Error status.
        Reply r = call("POST", "aql?allowMulti=true", "text/plain",
                bytes("create table orders (oid string primary key, t time, shop string, qty long);"
                        + "create cube select count, sum(qty) from orders where shop group by t(day)"), "Accept", JSON);
        assertTrue(r.toString(), r.status == 200 && !r.body.contains("Error"));
    }

    /**
     * Lets JSON be written in Java strings without escapes; every single quote becomes a double
     * quote, so a value cannot contain one.
     */
    private static String q(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Defines a TIME column t bucketed by DAY and HOUR, plus page and bytes, and two query
     * patterns, count and sum(bytes), each filtered by page and grouped by t, so queries of that
     * shape have a cube to answer them; success is 204.
     */
    private static void createWeb(String name) throws Exception {
        Reply r = send("PUT", "schema/" + name, JSON, q("{'data':[{'name':'t','type':'TIME','id':0,'buckets':['DAY','HOUR']},"
                + "{'name':'page','type':'STRING','id':1},{'name':'bytes','type':'LONG','id':2}],'queries':["
                + "{'select':'count','patterns':[{'where':['page'],'group':['t']}]},"
                + "{'select':'sum(bytes)','patterns':[{'where':['page'],'group':['t']}]}]}"));
        assertEquals(r.toString(), 204, r.status);
    }

    /** The JSON rows of a query, one line, for comparison. */
    private static String rows(String aql) throws Exception {
        // Parsing and re-serialising drops the indentation and line breaks of the pretty-printed
        // answer, giving the compact form the expected strings use.
        Reply r = get("data?q=" + enc(aql), JSON);
        assertEquals(r.toString(), 200, r.status);
        return JSONValue.toJSONString(JSONValue.parse(r.body));
    }

    private static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream has to be closed before toByteArray so the gzip trailer is written, which the
        // try block does.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes(s));
        }
        return out.toByteArray();
    }

    /** A multipart/form-data body; each part is name, content type, content (String or byte[]). */
    private static Reply postMultipart(String path, Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // parts is read in threes, so its length must be a multiple of three; each part reuses its
        // name as its filename, and the closing delimiter after the loop ends the body.
        for (int i = 0; i < parts.length; i += 3) {
            out.write(bytes("--XyZ\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"; filename=\"" + parts[i]
                    + "\"\r\nContent-Type: " + parts[i + 1] + "\r\n\r\n"));
            // A byte[] content goes in as it is; anything else must be a String, encoded as UTF-8.
            out.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : bytes((String) parts[i + 2]));
            out.write(bytes("\r\n"));
        }
        out.write(bytes("--XyZ--\r\n"));
        return call("POST", path, "multipart/form-data; boundary=XyZ", out.toByteArray());
    }

    @Test
    public void eventsInEveryBodyFormat() throws Exception {
        createWeb("ins");
        createWeb("ins2");
        // One text/plain body with four lines in four shapes: a JSON object, a JSON array, bare
        // CSV and a tuple in parentheses. This post expects 200, while the gzip and multipart
        // posts below expect 204.
        assertEquals(200, send("POST", "data/ins", "text/plain", q("{'t':'2024-01-01T10:00:00Z','page':'/a','bytes':100}\n"
                + "['2024-01-01T11:00:00Z','/a',20]\n"
                + "2024-01-01T12:00:00Z,/a,3\n"
                + "(2024-01-02T12:00:00Z,'/a',4)\n")).status);
        assertEquals(204, call("POST", "data/ins", "application/gzip",
                gzip(q("{'t':'2024-01-02T13:00:00Z','page':'/a','bytes':5}\n"))).status);
        // Each multipart part is read by its own content type, here plain text and gzip.
        assertEquals(204, postMultipart("data/ins", "one", "text/plain", q("{'t':'2024-01-02T14:00:00Z','page':'/a','bytes':6}\n"),
                "two", "application/gzip", gzip(q("{'t':'2024-01-02T15:00:00Z','page':'/a','bytes':7}\n"))).status);
        // POST /data: each object names the tables its events go to
        assertEquals(204, send("POST", "data", "text/plain", q("{'ins':{'t':'2024-01-02T16:00:00Z','page':'/a','bytes':8},"
                + "'ins2':{'t':'2024-01-02T16:00:00Z','page':'/a','bytes':9}}\n  {'ins2':{'t':'2024-01-01T00:00:00Z','page':'/a','bytes':10}}")).status);

        String byDay = " where page='/a' group by t(day)";
        // For ins the first day holds 100, 20 and 3, so count 3 and sum 123. The second day holds
        // 4, 5, 6, 7 and 8, from the tuple, the gzip body, the two multipart parts and the POST
        // /data object, so count 5 and sum 30.
        assertEquals("[[[" + DAY1 + "],[3,123]],[[" + DAY2 + "],[5,30]]]", rows("select count, sum(bytes) from ins" + byDay));
        // ins2 got only the two events routed through POST /data: 10 on the first day and 9 on the
        // second.
        assertEquals("[[[" + DAY1 + "],[1,10]],[[" + DAY2 + "],[1,9]]]", rows("select count, sum(bytes) from ins2" + byDay));

        // A tuple without its closing parenthesis, a truncated JSON object and a POST /data line
        // that is not an object of table names are each rejected with 400.
        Reply bad = send("POST", "data/ins", "text/plain", "(2024-01-03T00:00:00Z,/a,1");
        assertEquals(400, bad.status);
        assertTrue(bad.body, bad.body.startsWith("Unmatched parentheses"));
        assertEquals(400, send("POST", "data/ins", "text/plain", "{\"t\":").status);
        assertEquals(400, send("POST", "data", "text/plain", "[1]").status);

        // the profile puts every event directly under the stream, also after a blank line
        String report = send("POST", "data/ins2?_profile=1", "text/plain", q("{'t':'2024-01-03T00:00:00Z','page':'/c','bytes':1}\n\n"
                + "{'t':'2024-01-03T00:00:00Z','page':'/c','bytes':1}\n")).body;
        assertTrue(report, report.contains("Calling put() on ins2"));
        // Every line that logs a one-event put must start with a tab and the event printed from
        // [t=.
        for (String line : report.split("\n"))
            if (line.contains("Calling put() with one event"))
                assertTrue(report, line.startsWith("\t[t="));
    }

    @Test
    public void queryByAqlInEveryFormat() throws Exception {
        // Hourly /a rows: 100 at ten and 10 at noon on the first day, then 1 at noon on the
        // second.
        String byHour = "data?q=" + enc("select count, sum(bytes) from web where page='/a' group by t(hour)");
        assertEquals("[\n   [ [ 1704103200000 ], [ 1, 100 ] ],\n   [ [ 1704110400000 ], [ 1, 10 ] ],\n"
                + "   [ [ 1704196800000 ], [ 1, 1 ] ]\n]\n", get(byHour, JSON).body);
        // _page_start counts from zero, so start 1 with size 1 returns only the second row, under
        // a header line of column names.
        assertEquals("t(HOUR), COUNT, SUM(bytes)\n1704110400000, 1, 10\n",
                get(byHour + "&_headers=names&_page_start=1&_page_size=1", "text/csv").body);
        // A page size of Integer.MAX_VALUE from start 2 still returns just the one remaining row,
        // with no header line.
        assertEquals("1704196800000, 1, 1\n",
                get(byHour + "&_headers=none&_page_start=2&_page_size=" + Integer.MAX_VALUE, "text/csv").body);
        // _format=tabbed overrides the JSON Accept, and _nice_times prints each hour as a readable
        // day and time instead of milliseconds.
        assertEquals("01-Jan 10:00\t1\t100\n01-Jan 12:00\t1\t10\n02-Jan 12:00\t1\t1\n",
                get(byHour + "&_nice_times=true&_format=tabbed", JSON).body);
        // _headers=all adds a second header row with the column types, _page_size=1 keeps one data
        // row, and download=true asks for an attachment named query.html.
        Reply html = get(byHour + "&_headers=all&_page_size=1&download=true", "text/html");
        assertEquals("<html><body>\n<table>\n   <tr><th>t(HOUR)</th><th>COUNT</th><th>SUM(bytes)</th></tr>\n"
                + "   <tr><th>TIME('UTC')</th><th>Long</th><th>Long</th></tr>\n"
                + "   <tr><td>1704103200000</td><td>1</td><td>100</td></tr>\n</table>\n</body></html>\n", html.body);
        assertEquals("attachment; filename=\"query.html\"", html.header("Content-Disposition"));

        // Without q, and with a query that has no group by, /data answers 400.
        assertEquals(400, get("data", JSON).status);
        assertEquals(400, get("data?q=" + enc("select count from web"), JSON).status);
    }

    @Test
    public void restQuery() throws Exception {
        // REST form: page takes a JSON list of values, and select and group are URL-encoded
        // parameters.
        String both = "data/web?page=" + enc("[\"/a\",\"/b\"]") + "&select=" + enc("count, sum(bytes)") + "&group=" + enc("[t(day)]");
        // the rows of both pages are summed per day
        assertEquals("[[[" + DAY1 + "],[3,160]],[[" + DAY2 + "],[2,3]]]", JSONValue.toJSONString(JSONValue.parse(get(both, JSON).body)));
        // having count>2 keeps only the first day; limit=1 keeps the first row, which text/plain
        // prints tab-separated.
        assertEquals(DAY1 + ", 3, 160\n", get(both + "&having=" + enc("count>2"), "text/csv").body);
        assertEquals(DAY1 + "\t3\t160\n", get(both + "&limit=1", "text/plain").body);

        Reply file = get("data/web/json?page=%2Fb&select=count&group=t(day)", "*/*");
        assertEquals("[[[" + DAY1 + "],[1]],[[" + DAY2 + "],[1]]]", JSONValue.toJSONString(JSONValue.parse(file.body)));
        assertEquals("attachment; filename=\"web.json\"", file.header("Content-Disposition"));

        // Here q is taken as a column filter and refused as an unknown column; an unknown table is
        // also 400, not 404.
        Reply unknown = get("data/web?q=" + enc("select count from web"), JSON);
        assertEquals(400, unknown.status);
        assertTrue(unknown.body, unknown.body.startsWith("Unknown column 'q'"));
        assertEquals(400, get("data/nosuch?page=%2Fa", JSON).status);

        // _profile=1 returns a timing report instead of rows, naming MultiQueryBird.query.
        Reply profile = get("data/web?page=%2Fb&select=count&group=t(day)&_profile=1", "text/plain");
        assertEquals(profile.toString(), 200, profile.status);
        assertTrue(profile.body, profile.body.contains("MultiQueryBird.query"));
    }

    @Test
    public void batchQuery() throws Exception {
        // One query object per line; the reply is an array of result arrays in the same order,
        // counting /a per day as 2 then 1 and summing /b bytes as 50 then 2.
        Reply r = send("POST", "data/web/query", JSON, q("{'select':'count','where':{'page':'/a'},'group':['t(day)']}\n"
                + "{'select':'sum(bytes)','where':{'page':'/b'},'group':['t(day)']}\n"));
        assertEquals(200, r.status);
        // parseWithException throws on a malformed body instead of returning null.
        assertEquals("[[[[" + DAY1 + "],[2]],[[" + DAY2 + "],[1]]],[[[" + DAY1 + "],[50]],[[" + DAY2 + "],[2]]]]",
                JSONValue.toJSONString(JSONValue.parseWithException(r.body)));
    }

    /** qty of each stored order of a shop, by id. */
    private static String quantities(String shop) throws Exception {
        StringBuilder b = new StringBuilder();
        // A drill query returns events; the first element of each row's value list is read as an
        // event object, and its oid and qty are joined as oid=qty.
        for (Object row : (JSONArray) JSONValue.parse(get("data?q=" + enc("select drill from orders where shop='" + shop
                + "' group by t(day)"), JSON).body)) {
            JSONObject event = (JSONObject) ((JSONArray) ((JSONArray) row).get(1)).get(0);
            b.append(event.get("oid")).append('=').append(event.get("qty")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void replaceAndCombine() throws Exception {
        // Two orders of shop s1 in consecutive hours, with oid as the primary key.
        assertEquals(200, send("POST", "data/orders", "text/plain", q("{'oid':'o1','t':'2024-02-01T10:00:00Z','shop':'s1','qty':2}\n"
                + "{'oid':'o2','t':'2024-02-01T11:00:00Z','shop':'s1','qty':3}\n")).status);
        // replace finds the stored event by its oid and stores qty 10 in place of 2, answering
        // 204.
        assertEquals(204, send("POST", "data/orders/replace", "text/plain", q("{'oid':'o1','t':'2024-02-01T10:00:00Z','shop':'s1','qty':10}")).status);
        assertEquals("o1=10 o2=3", quantities("s1"));
        // the replaced event is counted once in its minute
        assertEquals("[[[1706781600000],[1]],[[1706785200000],[1]]]",
                rows("select eventcount from orders where t between '2024-02-01' and '2024-02-02' group by t(hour)"));
        // Without oid, replace has no key to match and answers 400.
        Reply noId = send("POST", "data/orders/replace", "text/plain", q("{'t':'2024-02-01T10:00:00Z','shop':'s1','qty':1}"));
        assertEquals(400, noId.status);
        assertTrue(noId.body, noId.body.startsWith("No id found in event"));

        // The qty part is a zip archive whose single entry holds the JSON value 7.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("qty.json"));
            z.write(bytes("7"));
        }
        // combine builds one event from multipart parts named by column, each holding that
        // column's JSON value, and answers 200 with the body 1.
        Reply one = postMultipart("data/orders/combine", "oid", JSON, "\"o3\"", "t", JSON, "\"2024-02-02T10:00:00Z\"",
                "shop", JSON, "\"s2\"", "qty", "application/zip", zip.toByteArray());
        assertEquals(200, one.status);
        assertEquals("1", one.body);
        assertEquals("o3=7", quantities("s2"));
        // Leaving out t makes combine fail with 500, with the error code and message carried in
        // the Ghls-Error headers.
        Reply missing = postMultipart("data/orders/combine", "oid", JSON, "\"o4\"", "shop", JSON, "\"s2\"");
        assertEquals(500, missing.status);
        assertEquals("3", missing.header("Ghls-Error-Code"));
        assertEquals("Missing value for column 't'", missing.header("Ghls-Error-Msg"));
    }

    @Test
    public void truncateAndStats() throws Exception {
        // Its own table, so the delete below leaves web untouched.
        createWeb("tr");
        assertEquals(200, send("POST", "data/tr", "text/plain", q(WEB_EVENTS)).status);
        // stats counts the five events posted just above.
        JSONObject stats = (JSONObject) JSONValue.parse(get("data/tr/stats", JSON).body);
        assertEquals(5, ((Number) stats.get("EVENTS")).intValue());
        // The * form returns stats for every table, keyed by name; a missing table is 404 here,
        // unlike the 400 of a REST query.
        JSONObject all = (JSONObject) JSONValue.parse(get("data/*/stats", JSON).body);
        assertTrue(all.keySet().toString(), all.containsKey("tr") && all.containsKey("web"));
        assertEquals(404, get("data/nosuch/stats", JSON).status);

        // DELETE truncates the table with 204; afterwards both the cube query and the eventcount
        // query come back empty while still answering 200.
        assertEquals(204, send("DELETE", "data/tr", null, null).status);
        assertEquals("[]", rows("select count from tr where page='/a' group by t(day)"));
        assertEquals("[]", rows("select eventcount from tr where t between '2024-01-01' and '2024-01-03' group by t(hour)"));
        assertEquals(404, send("DELETE", "data/nosuch", null, null).status);
    }
}
