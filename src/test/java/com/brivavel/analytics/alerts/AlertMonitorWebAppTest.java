/*
 * Runs the alert monitor end to end against a live web app and a local webhook server. The class
 * setup creates table plays with two cubes and posts four events. Each test builds a YAML config
 * whose alerts point at an HttpServer on a free port, loads it, runs AlertMonitor on its own
 * thread, and compares the sorted requests the hook recorded. The hook's handler thread and the
 * polling loop share one synchronized list. The config is loaded before the monitor thread starts.
 */
package com.brivavel.analytics.alerts;

import static org.junit.Assert.assertEquals;

import com.brivavel.analytics.server.WebAppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alert monitor runs its queries against the web app and calls a webhook on this
 * machine once per result row.
 */
public class AlertMonitorWebAppTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
        // allowMulti=true lets the three semicolon-separated statements go in one POST. The cube
        // grouped by genre serves the genres alert and the places super_query, and the cube with a
        // genre condition grouped by place serves the places query.
        Reply r = call("POST", "aql?allowMulti=true", "text/plain",
                ("create table plays (t time, genre string, place path);"
                        + "create cube select count from plays group by genre;"
                        + "create cube select count from plays where genre group by place").getBytes(StandardCharsets.UTF_8));
        assertEquals(r.toString(), 200, r.status);
        // Hip hop appears three times (twice in London, once in Paris) and jazz once in Leeds,
        // which gives the counts 3 and 1 the tests expect.
        r = send("POST", "data/plays", "application/json", "{\"t\":1000,\"genre\":\"hip hop\",\"place\":\"/UK/London\"}\n"
                + "{\"t\":2000,\"genre\":\"hip hop\",\"place\":\"/UK/London\"}\n"
                + "{\"t\":3000,\"genre\":\"jazz\",\"place\":\"/UK/Leeds\"}\n"
                + "{\"t\":4000,\"genre\":\"hip hop\",\"place\":\"/France/Paris\"}");
        assertEquals(r.toString(), 200, r.status);
    }

    /** Runs a monitor on the given alerts until it has made n requests, or for 1.5 s when n is 0. */
    private static List<String> monitor(String test, String alerts, int n) throws Exception {
        // Synchronized because the hook's handler thread adds entries while the test thread reads
        // the size in its wait loop.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which is read back for the hook global.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String body = IOUtils.toString(x.getRequestBody(), StandardCharsets.UTF_8);
                // Each request is recorded as "METHOD URI X-From", plus " body" when there is one,
                // so tests also see that the http_headers entry reached the webhook.
                requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-From")
                        + (body.isEmpty() ? "" : " " + body));
                // A length of -1 sends the 200 with no response body.
                x.sendResponseHeaders(200, -1);
                x.close();
            }
        });
        hook.start();
        File yaml = File.createTempFile("alerts", ".yaml");
        yaml.deleteOnExit();
        // The alerts text is appended under the alerts: key, so callers indent each entry by two
        // spaces.
        FileUtils.writeStringToFile(yaml, "global:\n"
                + "  analytics_url: " + api + "\n"
                + "  test: " + test + "\n"
                + "  unsplit_row_json: TRUE\n" // the rows are asked for unsplit
                + "  hook: http://127.0.0.1:" + hook.getAddress().getPort() + "\n"
                + "http_headers:\n"
                + "  X-From: monitor\n"
                + "alerts:\n" + alerts, "UTF-8");
        AlertMonitorConfig.load(yaml.getPath());
        Thread thread = new Thread(new AlertMonitor());
        thread.start();
        try {
            // With n == 0 nothing is expected, so the loop waits a fixed 1.5 s; otherwise it stops
            // once n requests have arrived, or after 20 s, and the assertion then shows what did
            // arrive.
            long end = System.currentTimeMillis() + (n == 0 ? 1500 : 20000);
            while (System.currentTimeMillis() < end && (n == 0 || requests.size() < n))
                Thread.sleep(50);
        } finally {
            // The interrupt ends the monitor, and the join waits for its thread before the hook is
            // stopped and the list is copied.
            thread.interrupt();
            thread.join();
            hook.stop(0);
        }
        // Sorted because concurrent alerts and rows can reach the hook in any order.
        List<String> sorted = new ArrayList<String>(requests);
        Collections.sort(sorted);
        return sorted;
    }

    @Test
    public void oneRequestPerResultRow() throws Exception {
        String alerts = "  - name: genres\n"
                + "    query: select count as n from plays group by genre\n"
                + "    frequency_seconds: 3600\n"
                + "    destination: ${hook}/genre?g=$[genre]\n"
                + "    body: '{\"genre\": \"${genre}\", \"n\": ${n}}'\n"
                + "  - name: places\n"
                + "    super_query: select count from plays group by genre\n"
                + "    query: select count as n from plays where genre = '${genre}' group by place\n"
                + "    frequency_seconds: 3600\n"
                + "    destination: ${hook}/place?g=$[genre]&p=$[place]&n=${n}\n"
                + "    method: GET\n";
        // With test set to true, 1.5 s of running must produce no request at all.
        assertEquals(Collections.emptyList(), monitor("true", alerts, 0));
        assertEquals("[GET /place?g=hip+hop&p=%2FFrance%2F*&n=1 monitor, "
                + "GET /place?g=hip+hop&p=%2FUK%2F*&n=2 monitor, "
                + "GET /place?g=jazz&p=%2FUK%2F*&n=1 monitor, "
                + "POST /genre?g=hip+hop monitor {\"genre\": \"hip hop\", \"n\": 3}, "
                + "POST /genre?g=jazz monitor {\"genre\": \"jazz\", \"n\": 1}]",
                monitor("false", alerts, 5).toString());
    }

    @Test
    public void goesOnAfterAFailedSend() throws Exception {
        // Binding port 0 and closing the socket leaves a port number nothing listens on, so every
        // send by the down alert fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close(); // nothing listens on its port now
        String alerts = "  - name: down\n"
                + "    query: select count as n from plays group by genre\n"
                + "    frequency_seconds: 3600\n"
                + "    destination: http://127.0.0.1:" + closed.getLocalPort() + "/down\n"
                + "    method: GET\n"
                + "  - name: up\n" // due again every second, so it is sent after the failure too
                + "    query: select count as n from plays where genre = 'jazz' group by place\n"
                + "    frequency_seconds: 1\n"
                + "    destination: ${hook}/up\n"
                + "    method: GET\n";
        // Two GET /up requests show the monitor kept checking after the failed send. Up is due
        // every second, and jazz has one place row, so each check sends one request.
        assertEquals("[GET /up monitor, GET /up monitor]", monitor("false", alerts, 2).toString());
    }

    @Test
    public void postsWithoutABody() throws Exception {
        String alerts = "  - name: nobody\n"
                + "    query: select count as n from plays where genre = 'jazz' group by place\n"
                + "    frequency_seconds: 3600\n"
                + "    destination: ${hook}/nobody?n=${n}\n";
        // With no method the alert uses POST. With no body only the URI is recorded, and n=1 comes
        // from jazz's single Leeds row.
        assertEquals("[POST /nobody?n=1 monitor]", monitor("false", alerts, 1).toString());
    }
}
