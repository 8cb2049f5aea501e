/*
 * Tests how events posted to a table that does not exist yet are held in /pending. Posts run on
 * background threads because each request stays open until the pending table is created with PUT
 * or cancelled with DELETE; postPending polls /pending until the table shows up. Once the table is
 * created, the held requests answer 200 and their events are inserted; once it is cancelled, they
 * answer 400 and nothing is stored. A failed create leaves the table pending so a later create
 * still releases the waiting request.
 */
package com.brivavel.analytics.server;

import static com.brivavel.analytics.server.BackfillResourceTest.query;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events posted to a table that does not exist yet wait in /pending until the table is
 * created there, or are dropped when it is cancelled.
 */
public class PendingResourceTest extends WebAppTestBase {

    /**
     * Per request, page a sums 1 + 3 = 4 and b sums 2.
     */
    private static final String EVENTS = "{\"k\":\"a\",\"n\":1}\n{\"k\":\"b\",\"n\":2}\n{\"k\":\"a\",\"n\":3}\n";
    /**
     * A cached pool gives each blocked post its own thread, so two posts can wait at once.
     */
    private static final ExecutorService posters = Executors.newCachedThreadPool();

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
    }

    @AfterClass
    public static void stopPosters() {
        // shutdownNow interrupts any post still waiting when the class ends.
        posters.shutdownNow();
    }

    /** Posts the events to the table in the background and waits until they are pending. */
    static Future<Reply> postPending(final String table) throws Exception {
        Future<Reply> post = posters.submit(new Callable<Reply>() {
            @Override
            public Reply call() throws Exception {
                // This call does not return until the pending table is created or cancelled.
                return send("POST", "data/" + table, "application/json", EVENTS);
            }
        });
        // Polls at most 100 times, 100 ms apart; if the table never appears it returns anyway and
        // later assertions fail.
        for (int i = 0; i < 100 && !get("pending", "application/json").body.contains(table); i++)
            Thread.sleep(100);
        return post;
    }

    @Test
    public void eventsWaitForTheTable() throws Exception {
        // two requests wait on one pending table
        Future<Reply> post = postPending("later"), again = postPending("later");
        String[] pending = {};
        // Waits until both requests' three events, six lines in all, are listed.
        for (int i = 0; i < 100 && pending.length < 6; i++, Thread.sleep(100))
            pending = ((String) ((JSONObject) JSONValue.parse(get("pending", "application/json").body)).get("later")).split("\n");
        // Sorting removes the ordering between the two requests.
        Arrays.sort(pending);
        String a1 = "{\"k\":\"a\",\"n\":1}", a3 = "{\"k\":\"a\",\"n\":3}", b2 = "{\"k\":\"b\",\"n\":2}";
        assertEquals(Arrays.asList(a1, a1, a3, a3, b2, b2), Arrays.asList(pending));

        String def = "{'data':[{'name':'k','type':'STRING','id':0},{'name':'n','type':'LONG','id':1}],"
                + "'queries':[{'select':'SUM(n)','patterns':[{'where':[],'group':['k']}]}]}";
        // Creating the table through /pending releases both waiting requests.
        assertEquals(204, send("PUT", "pending/later", "application/json", def.replace('\'', '"')).status);
        assertEquals(200, post.get(10, TimeUnit.SECONDS).status);
        assertEquals(200, again.get(10, TimeUnit.SECONDS).status);
        // each request inserts its own events once
        assertEquals("[[[\"a\"],[8]],[[\"b\"],[4]]]", query("select sum(n) from later group by k"));
        // Nothing is left pending, and creating the same table again is refused with 400.
        assertEquals("{}", get("pending", "application/json").body.replaceAll("\\s", ""));
        assertEquals(400, send("PUT", "pending/later", "application/json", def.replace('\'', '"')).status);
    }

    @Test
    public void aFailedCreateLeavesTheTablePending() throws Exception {
        Future<Reply> post = postPending("retry");
        // Truncated JSON makes the create fail with 500, and the post keeps waiting.
        assertEquals(500, send("PUT", "pending/retry", "application/json", "{\"data\":").status);
        String def = "{'data':[{'name':'k','type':'STRING','id':0},{'name':'n','type':'LONG','id':1}],"
                + "'queries':[{'select':'SUM(n)','patterns':[{'where':[],'group':['k']}]}]}";
        assertEquals(204, send("PUT", "pending/retry", "application/json", def.replace('\'', '"')).status);
        assertEquals(200, post.get(10, TimeUnit.SECONDS).status);
        // a = 1 + 3 = 4 and b = 2, so the events were inserted only once despite the failed
        // attempt.
        assertEquals("[[[\"a\"],[4]],[[\"b\"],[2]]]", query("select sum(n) from retry group by k"));
    }

    @Test
    public void deleteCancelsThePendingTable() throws Exception {
        Future<Reply> post = postPending("never");
        assertEquals(204, send("DELETE", "pending/never", null, null).status);
        // The cancelled request answers 400 and no table is made.
        assertEquals(400, post.get(10, TimeUnit.SECONDS).status);
        assertEquals("{}", get("pending", "application/json").body.replaceAll("\\s", ""));
        assertEquals(404, get("schema/never", "application/json").status);
        // A second cancel answers 400 since nothing is pending under that name.
        assertEquals(400, send("DELETE", "pending/never", null, null).status);
    }
}
