/*
 * Checks that the JMX beans the server registers on the JVM's platform MBean server count events
 * and queries per table, per pre-processor and per aggregate. The test posts to a table directly
 * and through a JavaScript pre-processor that re-emits to it, runs one query, then reads the
 * beans' attributes by object name. Deleting the pre-processor must unregister its bean.
 */
package com.brivavel.analytics.server;

import static com.brivavel.analytics.server.BackfillResourceTest.aql;
import static com.brivavel.analytics.server.BackfillResourceTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JMX beans of tables, pre-processors and aggregates count what the server does. */
public class MetricsTest extends WebAppTestBase {

    /**
     * Object names are this domain followed by key properties such as type and name.
     */
    private static final String DOMAIN = "com.brivavel.analytics.server.metrics:";
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
    }

    static Object attribute(String name, String attribute) throws Exception {
        // getAttribute throws if no bean has that name, so a missing bean fails the test.
        return mbs.getAttribute(new ObjectName(DOMAIN + name), attribute);
    }

    @Test
    public void beansCountEventsAndQueries() throws Exception {
        aql("CREATE TABLE mt_tab (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM mt_tab GROUP BY page");
        // Two newline-separated events go in one request.
        assertEquals(200, send("POST", "data/mt_tab", "application/json", "{\"page\":\"a\",\"n\":1}\n{\"page\":\"b\",\"n\":2}").status);
        assertEquals(204, send("POST", "preprocessor/mt_pp", "application/json",
                "{\"type\":\"JS\",\"script\":\"emit('mt_tab', event);\"}").status);
        assertEquals(200, send("POST", "data/mt_pp", "application/json", "{\"page\":\"a\",\"n\":4}").status);
        // Page a sums 1 + 4 = 5, showing the pre-processor's event reached mt_tab.
        assertEquals("[[[\"a\"],[5]],[[\"b\"],[2]]]", query("select sum(n) from mt_tab group by page"));

        // events are counted where they were posted
        assertEquals(2L, attribute("type=TableMetrics,name=mt_tab", "EventCount"));
        // The single query run above is the one counted.
        assertEquals(1L, attribute("type=TableMetrics,name=mt_tab", "QueryCount"));
        assertEquals("mt_tab", attribute("type=TableMetrics,name=mt_tab", "Name"));
        assertEquals(1L, attribute("type=PreprocessorMetrics,name=mt_pp", "EventCount"));

        // The platform MBean server is shared by the whole JVM, so trackers of other tables may
        // match and are filtered by their Table attribute.
        Set<ObjectName> trackers = mbs.queryNames(new ObjectName(DOMAIN + "type=BaseAggregateUsageTracker,*"), null);
        int found = 0;
        for (ObjectName tracker : trackers) {
            if ("mt_tab".equals(mbs.getAttribute(tracker, "Table"))) {
                assertEquals("SELECT SUM(n) FROM mt_tab GROUP BY page", mbs.getAttribute(tracker, "FullAqlDefinition"));
                assertEquals(1L, mbs.getAttribute(tracker, "QueryCount"));
                found++;
            }
        }
        // Exactly one aggregate belongs to mt_tab.
        assertEquals(1, found);

        assertEquals(204, send("DELETE", "preprocessor/mt_pp", null, null).status);
        assertFalse(mbs.isRegistered(new ObjectName(DOMAIN + "type=PreprocessorMetrics,name=mt_pp")));
    }
}
