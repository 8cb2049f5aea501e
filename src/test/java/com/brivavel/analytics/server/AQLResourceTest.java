/*
 * Starts the server on the conf directory once per class and drives its aql endpoint over HTTP,
 * building a web table and its daily cube with one multi-statement POST that every test then
 * reads. A POST with allowMulti returns a JSON array with one entry per statement that ran, each
 * holding a status, results or an error. A GET answers a single query in the format its Accept
 * header asks for. A GET with allowMulti runs the queries and refuses the modifications entry by
 * entry. The last test checks which requests are refused as a whole with 403 or 400.
 */
package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/** /aql over HTTP: statements by POST, queries by GET in each format, allowMulti. */
public class AQLResourceTest extends WebAppTestBase {

    private static final String JSON = "application/json";
    /**
     * With the rows from start this gives two rows: the first day holds the /a events of 100 and
     * 50 bytes, so count 2 and sum 150, and the next day the single /a event of 1 byte; the /b
     * event of 9 bytes is filtered out.
     */
    private static final String BY_DAY = "select count, sum(bytes) from web where page='/a' group by t(day)";

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
        // The cube filters on page and groups by t(day), the shape BY_DAY asks for; the four
        // inserts put three /a events and one /b event in the table.
        JSONArray done = postMulti("create table web (t time, page string, bytes long);"
                + "create cube select count, sum(bytes) from web where page group by t(day);"
                + "insert into web (t, page, bytes) values ('2024-01-01T10:00:00Z', '/a', 100);"
                + "insert into web (t, page, bytes) values ('2024-01-01T12:00:00Z', '/a', 50);"
                + "insert into web (t, page, bytes) values ('2024-01-02T08:00:00Z', '/a', 1);"
                + "insert into web (t, page, bytes) values ('2024-01-01T11:00:00Z', '/b', 9)", "");
        // Each statement must report Success before any test runs, and the entry's own text is the
        // failure message.
        for (Object entry : done)
            assertEquals(entry.toString(), "Success", ((JSONObject) entry).get("status"));
    }

    /**
     * Always sends allowMulti=true, so any extra params must start with an ampersand; the HTTP
     * status is 200 even when a statement fails, because the failure comes back as that
     * statement's status and error.
     */
    private static JSONArray postMulti(String aql, String params) throws Exception {
        Reply r = call("POST", "aql?allowMulti=true" + params, "text/plain", aql.getBytes(StandardCharsets.UTF_8),
                "Accept", JSON);
        assertEquals(r.toString(), 200, r.status);
        return (JSONArray) JSONValue.parse(r.body);
    }

    private static JSONObject entry(JSONArray multi, int i) {
        return (JSONObject) multi.get(i);
    }

    @Test
    public void postRunsEveryKindOfStatement() throws Exception {
        // Five statements give five entries; the second eur insert is one second before its day
        // ends, so both share a day bucket and the query's single row is count 2 and sum 5 + 7 =
        // 12.
        JSONArray out = postMulti("create table fx (t time, ccy string, amt long);"
                + "create cube select count, sum(amt) from fx where ccy group by t(day);"
                + "insert into fx (t, ccy, amt) values ('2024-03-01T09:00:00Z', 'eur', 5);"
                + "insert into fx (t, ccy, amt) values ('2024-03-01T23:59:59Z', 'eur', 7);"
                + "select count, sum(amt) from fx where ccy='eur' group by t(day)", "");
        assertEquals(5, out.size());
        assertEquals("Success", entry(out, 4).get("status"));
        assertEquals("[[[1709251200000],[2,12]]]", JSONValue.toJSONString(entry(out, 4).get("results")));
        // A statement that is not a query still carries a results field, left empty.
        assertEquals("[]", JSONValue.toJSONString(entry(out, 0).get("results")));

        // failOnError (the default) stops at the first failing statement
        String twoQueries = "select count from nosuch group by t(day); select count from fx where ccy='eur' group by t(day)";
        out = postMulti(twoQueries, "");
        // Only the failing first entry comes back, because the second query never ran.
        assertEquals(1, out.size());
        assertEquals("Error", entry(out, 0).get("status"));
        assertEquals("No such query endpoint 'nosuch'", entry(out, 0).get("error"));
        // With failOnError=false the error stays in entry 0 and the second query still runs.
        out = postMulti(twoQueries, "&failOnError=false");
        assertEquals(2, out.size());
        assertEquals("Success", entry(out, 1).get("status"));
    }

    @Test
    public void adhocFallbackForEveryQueryOfAPost() throws Exception {
        // the first query is answered by the cube, the second has none and falls back to ad-hoc
        JSONArray out = postMulti(BY_DAY + "; select max(bytes) from web group by page", "&_adhoc=true");
        assertEquals(2, out.size());
        assertEquals(entry(out, 1).toString(), "Success", entry(out, 1).get("status"));
    }

    @Test
    public void getAnswersInTheAcceptedFormat() throws Exception {
        // The same query is answered per Accept header as indented JSON rows, CSV with a comma and
        // a space, tab-separated TSV or an HTML table, each with times in epoch milliseconds and
        // no header row.
        String q = "aql?q=" + enc(BY_DAY);
        assertEquals("[\n   [ [ 1704067200000 ], [ 2, 150 ] ],\n   [ [ 1704153600000 ], [ 1, 1 ] ]\n]\n",
                get(q, JSON).body);
        assertEquals("1704067200000, 2, 150\n1704153600000, 1, 1\n", get(q, "text/csv").body);
        assertEquals("1704067200000\t2\t150\n1704153600000\t1\t1\n", get(q, "text/tsv").body);
        assertEquals("<html><body>\n<table>\n"
                + "   <tr><td>1704067200000</td><td>2</td><td>150</td></tr>\n"
                + "   <tr><td>1704153600000</td><td>1</td><td>1</td></tr>\n"
                + "</table>\n</body></html>\n", get(q, "text/html").body);
        // the ad-hoc fallback keeps the readable times
        assertEquals("01-Jan, 2, 150\n02-Jan, 1, 1\n", get(q + "&_adhoc=true&_nice_times=true", "text/csv").body);
    }

    @Test
    public void getWithAllowMultiRunsQueriesOnly() throws Exception {
        // If this insert of 1000 bytes ran, the first-day sum would grow from 150 to 1150, so
        // equal results in entries 0 and 2 show it was refused.
        String insert = "insert into web (t, page, bytes) values ('2024-01-01T13:00:00Z', '/a', 1000)";
        // With allowMulti a GET still answers 200 with one entry per statement; the insert is
        // reported as Not acceptable, and each entry echoes its statement rewritten with
        // upper-case keywords.
        Reply r = get("aql?allowMulti=true&q=" + enc(BY_DAY + "; " + insert + "; " + BY_DAY), JSON);
        assertEquals(200, r.status);
        JSONArray out = (JSONArray) JSONValue.parse(r.body);
        assertEquals(3, out.size());
        assertEquals("Not acceptable", entry(out, 1).get("status"));
        assertEquals("SELECT COUNT, SUM(bytes) FROM web WHERE page='/a' GROUP BY t(DAY)", entry(out, 0).get("query"));
        // the insert did not run
        assertEquals(entry(out, 0).get("results"), entry(out, 2).get("results"));

        // In HTML each statement gets an h1 with its rewritten text, _headers=names adds a header
        // row of column names to a query's table, and a refused statement shows its status in an
        // h2 and its message in a pre.
        String html = get("aql?allowMulti=true&_headers=names&q=" + enc(BY_DAY + "; " + insert), "text/html").body;
        assertTrue(html, html.startsWith("<html><body>\n<h1>SELECT COUNT, SUM(bytes) FROM web WHERE page='/a' GROUP BY t(DAY)</h1>\n<table>\n"
                + "   <tr><th>t(DAY)</th><th>COUNT</th><th>SUM(bytes)</th></tr>\n"));
        assertTrue(html, html.endsWith("</table>\n<h2>Success</h2>\n<h1>INSERT web (t, page, bytes) VALUES ('2024-01-01T13:00:00Z','/a',1000)</h1>\n"
                + "<h2>Not acceptable</h2>\n<pre>No modifications allowed within GET method, use POST instead</pre>\n</body></html>\n"));
    }

    @Test
    public void refusedAndBadQueries() throws Exception {
        // Two queries without allowMulti are refused as a whole with 403 rather than as entries.
        Reply two = get("aql?q=" + enc(BY_DAY + "; " + BY_DAY), JSON);
        assertEquals(403, two.status);
        assertEquals("Forbidden: Multiple queries are disabled, enable with allowMulti=true", two.body.trim());
        // allowMulti with a CSV Accept is refused even for one query.
        assertEquals(403, get("aql?allowMulti=true&q=" + enc(BY_DAY), "text/csv").status);
        // A misspelt keyword fails parsing with 400.
        Reply bad = get("aql?q=" + enc("selec count from web"), JSON);
        assertEquals(400, bad.status);
        assertTrue(bad.body, bad.body.startsWith("Cannot recognize AQL syntax"));
        // A query grouping web by page rather than by t(day), sent without _adhoc, also gives 400.
        assertEquals(400, get("aql?q=" + enc("select count from web group by page"), JSON).status);
        // A lone insert by GET is a plain 400 carrying the message that allowMulti reports inside
        // an entry.
        Reply insert = get("aql?q=" + enc("insert into web (t, page, bytes) values ('2024-01-01T13:00:00Z', '/a', 1000)"), JSON);
        assertEquals(400, insert.status);
        assertEquals("No modifications allowed within GET method, use POST instead", insert.body.trim());
    }
}
