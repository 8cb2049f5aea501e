/*
 * Unit tests of alert parsing without a server. They cover AlertConfig built from a local and a
 * global map at check time T, the templates it compiles, AlertMonitorConfig read from a temporary
 * YAML file, and AnalyticsHelper.comprehendAAResult turning JSON query results into row maps.
 * Helpers build maps from alternating keys and values, fix the first check time, expect an exact
 * refusal message, and write then load a config file.
 */
package com.brivavel.analytics.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.alerts.Parameters.UnsplitJsonRow;
import com.brivavel.analytics.server.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * An alert as the monitor reads it from its YAML file, the templates it fills per result
 * row, and the rows it reads from a query result.
 */
public class AlertRulesTest {

    /**
     * Fixed first check time in milliseconds, so the timestamp windows have known values.
     */
    private static final long T = 1000000000L;

    private static Map<String, Object> alert(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments pair up as key, value. An odd count fails with ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static AlertConfig config(Map<String, Object> local, Map<String, Object> global) {
        return new AlertConfig(local, global, T);
    }

    /**
     * An empty global map means only the local keys count. The fail() AssertionError is not an
     * IllegalArgumentException, so it escapes the catch.
     */
    private static void refused(Map<String, Object> local, String message) {
        try {
            config(local, new HashMap<String, Object>());
            fail("accepted " + local);
        } catch (IllegalArgumentException exn) {
            assertEquals(message, exn.getMessage());
        }
    }

    private static AlertMonitorConfig load(String yaml) throws IOException {
        File f = File.createTempFile("alerts", ".yaml");
        f.deleteOnExit();
        FileUtils.writeStringToFile(f, yaml, "UTF-8");
        AlertMonitorConfig.load(f.getPath());
        // The loaded config is read back through getInstance rather than returned by load.
        return AlertMonitorConfig.getInstance();
    }

    @Test
    public void templatesFillRowValuesPlainOrUrlEncoded() {
        AlertConfig ac = config(alert("query", "select count from t where g='${g}'", "frequency_seconds", 60,
                "destination", "${hook}/a?g=$[g]&n=${n}", "body", "{\"g\": \"${g}\", \"to\": ${end_timestamp}}"),
                alert("hook", "http://h:1"));
        Map<String, Object> row = alert("hook", "http://h:1", "g", "hip hop/rock", "n", 3L, "end_timestamp", T);
        // ${..} inserts the row value as is and $[..] URL-encodes it with AlertMonitor.CHARSET, so
        // "hip hop/rock" becomes hip+hop%2Frock. The hook also comes from the row map.
        assertEquals("http://h:1/a?g=hip+hop%2Frock&n=3", ac.destinationTemplate.composeURLEncoded(row, AlertMonitor.CHARSET));
        // end_timestamp is filled like any other row variable, so T prints as 1000000000.
        assertEquals("{\"g\": \"hip hop/rock\", \"to\": 1000000000}", ac.bodyTemplate.compose(row));
        assertEquals("select count from t where g='hip hop/rock'", ac.queryTemplate.compose(row));
        try {
            // A row without hook makes compose throw an IllegalArgumentException naming the
            // missing variable.
            ac.destinationTemplate.compose(alert("g", "x"));
            fail();
        } catch (IllegalArgumentException exn) {
            assertEquals("Variable 'hook' not found.", exn.getMessage());
        }
        // An unclosed $[ is refused when the AlertConfig is built, not when the template is first
        // filled.
        refused(alert("query", "q", "frequency_seconds", 1, "destination", "http://h/$[g"), "Mismatched token found $[ but not ]: '$[g'");
    }

    @Test
    public void alertRules() {
        // query, frequency_seconds and destination are each required, and the refusal names the
        // first one missing.
        refused(alert("frequency_seconds", 60, "destination", "d"), "The alert parameter 'query' must be provided");
        refused(alert("query", "q", "destination", "d"), "The alert parameter 'frequency_seconds' must be provided");
        refused(alert("query", "q", "frequency_seconds", 0, "destination", "d"), "The alert check frequency 0s is too low");
        // The text "1.5" ends up as 0 seconds and is refused like 0.
        refused(alert("query", "q", "frequency_seconds", "1.5", "destination", "d"), "The alert check frequency 0s is too low");
        refused(alert("query", "q", "frequency_seconds", 1), "The alert parameter 'destination' must be provided");
        // methods are case-sensitive
        refused(alert("query", "q", "frequency_seconds", 1, "destination", "d", "method", "get"),
                "No enum constant com.brivavel.analytics.server.HttpHelper.Method.get");

        // the frequency may come from the globals; POST is the default method
        AlertConfig ac = config(alert("name", "a", "query", "q", "destination", "d"), alert("frequency_seconds", "60"));
        // POST is the default method, and with no body key there is no body template.
        assertEquals(HttpHelper.Method.POST, ac.method);
        assertNull(ac.bodyTemplate);

        // the window spans two periods and ends at the first check time; advance moves it on
        assertEquals(alert("prev_timestamp", T - 120000, "start_timestamp", T - 60000, "end_timestamp", T), ac.timestampWindow);
        // The period here is 60000 ms, from the global "60", so each advance shifts all three
        // stamps by 60000: prev T-120000 becomes T-60000 and end T becomes T+60000.
        ac.advance();
        assertEquals(alert("prev_timestamp", T - 60000, "start_timestamp", T, "end_timestamp", T + 60000), ac.timestampWindow);
        // The next check time, T+60000, is long past by the wall clock, so the alert is due.
        assertTrue(ac.isDue());
        // A first check time a minute ahead of now is not due yet.
        assertFalse(new AlertConfig(alert("query", "q", "frequency_seconds", 5, "destination", "d"), alert(),
                System.currentTimeMillis() + 60000).isDue());

        // The copy keeps the name, which toString returns, along with the method and the current
        // window.
        AlertConfig copy = ac.copy();
        assertEquals("a", copy.toString());
        assertEquals(HttpHelper.Method.POST, copy.method);
        assertEquals(ac.timestampWindow, copy.timestampWindow);
    }

    @Test
    public void configFileSections() throws IOException {
        AlertMonitorConfig config = load("global:\n"
                + "  hook: http://${host}/alert\n" // refers to a global defined after it
                + "  host: 127.0.0.1:9\n"
                + "  test: true\n"
                + "http_headers:\n"
                + "  X-From: ${host}\n"
                + "alerts:\n"
                + "  - {name: a, query: q, frequency_seconds: 5, destination: '${hook}', method: GET}\n");
        // The global that refers to a later one is filled after all globals are read.
        assertEquals("http://127.0.0.1:9/alert", config.globalVars.get("hook"));
        // Header values are templates filled from the globals.
        assertEquals(alert("X-From", "127.0.0.1:9"), new HashMap<String, Object>(config.httpHeaders));
        assertTrue(config.test);
        // Without analytics_url the default from Parameters is used.
        assertEquals(Parameters.DEFAULT_ANALYTICS_URL, config.analyticsURL);
        assertEquals(1, config.alerts.size());
        assertEquals(HttpHelper.Method.GET, config.alerts.get(0).method);

        try {
            // ssl_details must be a map, and a YAML list is refused with a RuntimeException.
            load("ssl_details: [ks]\n");
            fail();
        } catch (RuntimeException exn) {
            assertTrue(exn.getMessage(), exn.getMessage().contains("Was expecting map of ssl details"));
        }
        try {
            // An alert refused by AlertConfig surfaces from load as a RuntimeException whose cause
            // carries AlertConfig's message.
            load("alerts:\n  - {name: a, query: q, frequency_seconds: 0, destination: d}\n");
            fail();
        } catch (RuntimeException exn) {
            assertEquals("The alert check frequency 0s is too low", exn.getCause().getMessage());
        }
    }

    /**
     * The JSON goes in as UTF-8 bytes, and unsplit selects which row layout the reader expects.
     */
    private static Iterator<Map<String, Object>> rows(String json, UnsplitJsonRow unsplit) throws Exception {
        InputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        return AnalyticsHelper.comprehendAAResult(in, unsplit);
    }

    @Test
    public void resultRowsSplitOrFlat() throws Exception {
        // In the split layout each entry is a pair of arrays, dimension values then measure
        // values, and FALSE and BEST_GUESS both read it.
        String split = "[[[\"g\"],[\"n\"]], [[\"pop\"],[3]], [[\"rock\"],[1]]]";
        for (UnsplitJsonRow u : new UnsplitJsonRow[] { UnsplitJsonRow.FALSE, UnsplitJsonRow.BEST_GUESS }) {
            Iterator<Map<String, Object>> it = rows(split, u);
            assertEquals(alert("g", "pop", "n", 3), it.next());
            assertEquals(alert("g", "rock", "n", 1), it.next());
            assertFalse(it.hasNext());
        }
        // In the flat layout each row is one array, and TRUE and BEST_GUESS both read it.
        String flat = "[[\"g\",\"n\"], [\"pop\",3]]";
        assertEquals(alert("g", "pop", "n", 3), rows(flat, UnsplitJsonRow.TRUE).next());
        assertEquals(alert("g", "pop", "n", 3), rows(flat, UnsplitJsonRow.BEST_GUESS).next());
        try {
            // A row shorter than the header fails when it is read with next(), with both sizes in
            // the message.
            rows("[[\"g\",\"n\"], [\"pop\"]]", UnsplitJsonRow.TRUE).next();
            fail();
        } catch (IllegalArgumentException exn) {
            assertEquals("Row had wrong size, was 1, should have been 2", exn.getMessage());
        }
        try {
            // A JSON string instead of an array is taken as an error message and thrown at once,
            // before any row is read.
            rows("\"No such table\"", UnsplitJsonRow.TRUE);
            fail();
        } catch (IllegalArgumentException exn) {
            assertEquals("No such table", exn.getMessage());
        }
    }
}
