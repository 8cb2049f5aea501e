/*
 * Runs the web app against a CassandraStandIn server started on a thread in this JVM, and checks
 * keyspace creation, counter cubes, truncate, restart, drop, and backfill and clean jobs through
 * the HTTP helpers of WebAppTestBase. start picks a free port, waits until the server accepts
 * connections, writes config directories from a yaml resource template, makes the keyspaces with
 * KeyspaceInitializer and starts the web app on the Hector config. All tests share that server and
 * web app, so each uses its own table names. The test that switches to the Thrift config restores
 * the Hector one before it ends.
 */
package com.brivavel.analytics.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.config.KeyspaceInitializer;
import com.brivavel.analytics.server.WebAppTestBase;
import com.brivavel.analytics.server.ss.InstallationException;
import com.brivavel.analytics.server.ss.SchemaStorageFactory;
import com.brivavel.stubs.cassandra.CassandraStandIn;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.KsDef;
import org.apache.commons.io.IOUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Cassandra jobs against the Cassandra stand-in, started here in-process. The
 * keyspaces are made by KeyspaceInitializer; the web app then runs on CASSANDRA (Hector) schema
 * storage, and on CASSANDRA_THRIFT where a test says so, with counters in Cassandra and the es2
 * event store.
 */
public class CassandraJobsTest extends WebAppTestBase {

    /**
     * Holds the config directories for this class. JUnit deletes the folder after the class has
     * run.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static int port;
    private static File hectorConf, thriftConf;

    /**
     * Two events on page a five seconds apart with n 3 and 5, and one on page b a day later with n
     * 7. Every expected value below is worked out from these.
     */
    private static final String EVENTS = "{\"t\":\"2024-01-01T10:00:00Z\",\"page\":\"a\",\"n\":3}\n"
            + "{\"t\":\"2024-01-01T10:00:05Z\",\"page\":\"a\",\"n\":5}\n"
            + "{\"t\":\"2024-01-02T10:00:00Z\",\"page\":\"b\",\"n\":7}\n";
    /** The two days of EVENTS, 2024-01-01 and 2024-01-02 UTC. */
    private static final String DAY1 = "1704067200000", DAY2 = "1704153600000";

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        // The server runs on a daemon thread, so start can continue and the thread does not keep
        // the JVM alive once the tests end.
        Thread standIn = new Thread(() -> {
            try {
                CassandraStandIn.main(new String[] { Integer.toString(port) });
            } catch (Exception e) {
                // A lambda here cannot throw checked exceptions, so the failure is wrapped and
                // ends that thread.
                throw new IllegalStateException(e);
            }
        });
        standIn.setDaemon(true);
        standIn.start();
        // Polls by connecting, 100 ms apart. After 51 failed attempts (about 5 s) the last
        // IOException is rethrown and the class fails to start.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        hectorConf = confDir("hector", "CASSANDRA", "127.0.0.1:" + port);
        // For Thrift, the host and port lines follow the type with yaml indentation, so they are
        // passed inside the type value.
        thriftConf = confDir("thrift", "CASSANDRA_THRIFT\n  host: 127.0.0.1\n  port: " + port, "127.0.0.1:" + port);
        // the yaml's schema host is a dead port: only the argument leads to the stand-in
        Config.load(new File(confDir("init", "CASSANDRA", "127.0.0.1:1"), "analytics.yaml").getPath());
        // The argument points KeyspaceInitializer at the server. This must run before the web app
        // starts, since a missing keyspace is refused (see the last test).
        KeyspaceInitializer.main(new String[] { "127.0.0.1:" + port });
        startWebApp(hectorConf.getPath());
    }

    /** The first free port of the stand-in ports 19161-19169. */
    private static int freePort() {
        // Binding a ServerSocket tests whether the port is free. The socket closes on return, so
        // the server can bind the port afterwards.
        for (int p = 19161; p <= 19169; p++)
            try (ServerSocket s = new ServerSocket()) {
                s.bind(new InetSocketAddress("127.0.0.1", p));
                return p;
            } catch (java.io.IOException e) {
                // taken
            }
        throw new IllegalStateException("no free port in 19161-19169");
    }

    /**
     * Each directory holds analytics.yaml built from the template with the storage type, schema
     * hosts and port filled in, next to a copy of conf/shiro.ini.
     */
    private static File confDir(String name, String type, String schemaHosts) throws Exception {
        File dir = tmp.newFolder(name);
        String yaml = IOUtils.toString(CassandraJobsTest.class.getResourceAsStream("/cassandra/analytics.yaml"), StandardCharsets.UTF_8)
                .replace("@TYPE@", type).replace("@SCHEMA_HOSTS@", schemaHosts).replace("@PORT@", Integer.toString(port));
        Files.write(new File(dir, "analytics.yaml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("conf/shiro.ini"), new File(dir, "shiro.ini").toPath());
        return dir;
    }

    /**
     * Only the web app restarts. The CassandraStandIn server keeps running with its data, so
     * tables written before the restart can be read after it.
     */
    private static void restart(File conf) throws Exception {
        stopWebApp();
        startWebApp(conf.getPath());
    }

    private static void aql(String statement) throws Exception {
        // The reply is put in the failure message, so a refused statement shows the server's
        // answer.
        Reply r = send("POST", "aql", "text/plain", statement);
        assertEquals(r.toString(), 200, r.status);
    }

    private static void insert(String table) throws Exception {
        assertEquals(200, send("POST", "data/" + table, "application/json", EVENTS).status);
        // The flush makes the posted events written before a later query reads them.
        assertEquals(200, get("internal/" + table + "/flush", "application/json").status);
    }

    private static String query(String aql) throws Exception {
        Reply r = get("data?q=" + enc(aql), "application/json");
        assertEquals(r.toString(), 200, r.status);
        return r.body.replaceAll("\\s", "");
    }

    /** Runs a backfill or clean job until no item is pending or running, and checks none failed. */
    private static void runJob(String path) throws Exception {
        Reply r = send("POST", path, null, null);
        assertEquals(r.toString(), 200, r.status);
        // The job id comes from the JSON reply. Its status is then polled up to 100 times, 100 ms
        // apart, for about 10 s.
        String id = (String) ((JSONObject) JSONValue.parse(r.body)).get("id");
        for (int i = 0; i < 100; i++) {
            // the Cassandra job store lists only the states that hold items
            JSONObject items = (JSONObject) ((JSONObject) JSONValue.parse(get("data/backfill/" + id, "application/json").body)).get("workItems");
            if (!items.containsKey("PENDING") && !items.containsKey("RUNNING")) {
                // Once nothing is pending or running, the job must have finished items and no
                // ERROR items.
                assertTrue(items.toString(), items.containsKey("FINISHED") && !items.containsKey("ERROR"));
                return;
            }
            Thread.sleep(100);
        }
        fail("job " + id + " did not finish");
    }

    @Test
    public void keyspaceInitializerMakesTheKeyspacesAtTheSchemaHostGiven() throws Exception {
        TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", port));
        transport.open();
        Map<String, Map<String, String>> comparators = new TreeMap<String, Map<String, String>>();
        // Column families named with k or _evs_k, the prefixes the tests' own tables use, are
        // skipped, so the result does not depend on which tests ran first.
        for (KsDef ks : new Cassandra.Client(new TBinaryProtocol(transport)).describe_keyspaces()) {
            comparators.put(ks.name, new TreeMap<String, String>());
            for (CfDef cf : ks.cf_defs)
                if (!cf.name.startsWith("k") && !cf.name.startsWith("_evs_k"))
                    comparators.get(ks.name).put(cf.name, cf.comparator_type.replace("org.apache.cassandra.db.marshal.", ""));
            // Every keyspace has replication factor 1.
            assertEquals("1", ks.strategy_options.get("replication_factor"));
        }
        transport.close();
        // HLocks comes from the server's lock manager, the rest from KeyspaceInitializer
        assertEquals("{analytics={}, analytics_meta={AnalyticsSchema=IntegerType, AnalyticsSchemaPreProcessors=UTF8Type, "
                + "HLocks=UTF8Type, backfill_jobs=CompositeType(UTF8Type,LongType,LongType,UTF8Type), backfill_queue=LongType}}",
                comparators.toString());
    }

    @Test
    public void countersOfEachKindAnswerQueriesAndTruncate() throws Exception {
        // count: counter columns, min: read-modify-write, last: values; then the same behind a cache
        aql("CREATE TABLE kc (t TIME, page STRING, n LONG)");
        aql("CREATE TABLE kd (t TIME, page STRING, n LONG) PROPERTIES cache_size=100");
        for (String t : new String[] { "kc", "kd" }) {
            aql("CREATE CUBE count(*), min(n), last(n) FROM " + t + " GROUP BY page");
            String q = "select count(*), min(n), last(n) from " + t + " group by page";
            // both events of page a go to Cassandra in one batch: min must see 3 before writing 5
            insert(t);
            // Page a: count 2, min(3,5)=3, last 5. Page b: count 1, with min and last both 7.
            assertEquals("[[[\"a\"],[2,3,5]],[[\"b\"],[1,7,7]]]", query(q));
            // DELETE on data/<table> truncates and answers 204, after which the query returns an
            // empty list.
            assertEquals(204, send("DELETE", "data/" + t, null, null).status);
            assertEquals("[]", query(q));
            // Inserting again after the truncate gives the same values, so nothing from before the
            // truncate remains in the counters.
            insert(t);
            assertEquals("[[[\"a\"],[2,3,5]],[[\"b\"],[1,7,7]]]", query(q));
            // a truncate at once after a post takes the events not yet written too
            assertEquals(200, send("POST", "data/" + t, "application/json", EVENTS).status);
            assertEquals(204, send("DELETE", "data/" + t, null, null).status);
            assertEquals(200, get("internal/" + t + "/flush", "application/json").status);
            assertEquals("[]", query(q));
        }
    }

    @Test
    public void tablesSurviveARestartAndDropRemovesThem() throws Exception {
        // kr is truncated and then filled again before the restart, so the day counts come only
        // from the second insert.
        aql("CREATE TABLE kr (t TIME, page STRING, n LONG)");
        aql("CREATE CUBE count(*) FROM kr GROUP BY t(DAY)");
        insert("kr");
        assertEquals(204, send("DELETE", "data/kr", null, null).status);
        insert("kr");
        restart(hectorConf);

        // without a WHERE the time range comes from the event store, as kept after the truncate
        String byDay = "[[[" + DAY1 + "],[2]],[[" + DAY2 + "],[1]]]";
        // DAY1 holds the two page a events and DAY2 holds the page b event.
        assertEquals(byDay, query("select count(*) from kr group by t(DAY)"));

        // DELETE on schema/kr drops the table, after which its schema answers 404.
        assertEquals(204, send("DELETE", "schema/kr", null, null).status);
        assertEquals(404, get("schema/kr", "application/json").status);
        aql("CREATE TABLE kr (t TIME, page STRING, n LONG)");
        aql("CREATE CUBE count(*) FROM kr GROUP BY t(DAY)");
        // A table made again under the same name starts empty, even over the old events' range.
        assertEquals("[]", query("select count(*) from kr where t between '2024-01-01' and '2024-01-03' group by t(DAY)"));
    }

    @Test
    public void cleanThenBackfillLosesNoData() throws Exception {
        aql("CREATE TABLE kb (t TIME, page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM kb GROUP BY page");
        insert("kb");
        // The daily cube is added after the insert, so its query stays empty until a backfill
        // fills it.
        aql("CREATE CUBE count(*), max(n) FROM kb GROUP BY t(DAY)");
        String q = "select count(*), max(n) from kb group by t(DAY)";
        String byDay = "[[[" + DAY1 + "],[2,5]],[[" + DAY2 + "],[1,7]]]";
        assertEquals("[]", query(q));

        // an open-ended backfill stops at the version's first event, which the first one sets
        String range = "?from=1&start=2024-01-01&end=2024-01-03";
        // The backfill fills the daily cube from the stored events: day one has 2 events with max
        // 5, day two has 1 event with max 7.
        runJob("data/kb/backfill" + range);
        assertEquals(byDay, query(q));
        // Clean empties the same range of the daily cube, and a second backfill restores it.
        runJob("data/kb/clean" + range);
        assertEquals("[]", query(q));
        runJob("data/kb/backfill" + range);
        assertEquals(byDay, query(q));
        // The sum cube is not doubled by the jobs: page a stays 3+5=8 and page b stays 7.
        assertEquals("[[[\"a\"],[8]],[[\"b\"],[7]]]", query("select sum(n) from kb group by page"));
    }

    @Test
    public void thriftSchemaStorageSharesTheTablesOfHector() throws Exception {
        aql("CREATE TABLE kh (t TIME, page STRING, n LONG)");
        aql("CREATE CUBE count(*) FROM kh GROUP BY page");
        insert("kh");
        // finally restores the Hector config, so later tests run on it even if an assertion here
        // fails.
        try {
            restart(thriftConf);
            // Counts written under Hector storage are read under Thrift storage.
            assertEquals("[[[\"a\"],[2]],[[\"b\"],[1]]]", query("select count(*) from kh group by page"));
            aql("CREATE TABLE kt (t TIME, page STRING, n LONG)");
            assertEquals(204, send("DELETE", "schema/kh", null, null).status);
        } finally {
            restart(hectorConf);
        }
        // Changes made under Thrift are seen under Hector: kt exists and kh is gone.
        assertEquals(200, get("schema/kt", "application/json").status);
        assertEquals(404, get("schema/kh", "application/json").status);
    }

    @Test
    public void aMissingKeyspaceNamesTheInstallCommand() throws Exception {
        try {
            // A keyspace that KeyspaceInitializer did not make causes an InstallationException
            // whose message names the install command.
            SchemaStorageFactory.make(null, "{\"type\":\"CASSANDRA\",\"hosts\":\"127.0.0.1:" + port + "\",\"keyspace\":\"nothere\"}");
            fail();
        } catch (InstallationException e) {
            assertEquals("Missing keyspace 'nothere', did you run 'jbird-create-keyspaces'?  Please consult the installation documentation.",
                    e.getMessage());
        }
    }
}
