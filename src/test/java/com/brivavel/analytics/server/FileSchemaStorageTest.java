/*
 * Writes a config to a temporary folder that keeps the schema in a file and counters and events in
 * memory, then starts the server on it. The test creates two tables, a cube and two pre-processors
 * and checks the stored file. It then restarts the server on the same folder and compares the
 * versions list and the pre-processor list with the ones read before the stop. It ends by posting
 * through a pre-processor to show the reloaded schema still routes events.
 */
package com.brivavel.analytics.server;

import static com.brivavel.analytics.server.BackfillResourceTest.aql;
import static com.brivavel.analytics.server.BackfillResourceTest.query;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** With schema_storage FILE, tables and pre-processors survive a server restart. */
public class FileSchemaStorageTest extends WebAppTestBase {

    /**
     * Created before start runs and deleted after the class, so the schema file lasts only for
     * this class.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File confDir;

    @BeforeClass
    public static void start() throws Exception {
        confDir = tmp.newFolder("conf");
        File schemaDir = tmp.newFolder("schema");
        // shiro.ini is copied from the working directory's conf folder because the server reads
        // its whole config from confDir.
        Files.copy(new File("conf/shiro.ini").toPath(), new File(confDir, "shiro.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String yaml = "schema_storage:\n  type: FILE\n  location: " + schemaDir.getAbsolutePath() + "\n"
                + "databases:\n  default:\n    counter_store:\n      type: MEM\n    event_store:\n      type: MEM\n";
        Files.write(new File(confDir, "analytics.yaml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        startWebApp(confDir.getPath());
    }

    @Test
    public void tablesAndPreProcessorsSurviveARestart() throws Exception {
        aql("CREATE TABLE fa (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM fa GROUP BY page");
        aql("CREATE TABLE fb (k STRING)");
        // pa forwards its events to fa; pb is a TOKEN pre-processor writing field k into fb.
        assertEquals(204, send("POST", "preprocessor/pa", "application/json", "{\"type\":\"FORWARD\",\"dest\":[\"fa\"]}").status);
        assertEquals(204, send("POST", "preprocessor/pb", "application/json", "{\"type\":\"TOKEN\",\"dest\":\"fb\",\"field_in\":\"k\"}").status);
        // two of each in the file, so it holds only if its entries are separated
        JSONObject file = (JSONObject) JSONValue.parseWithException(new String(
                Files.readAllBytes(tmp.getRoot().toPath().resolve("schema/analytics.conf")), StandardCharsets.UTF_8));
        assertEquals(2, ((JSONObject) file.get("tables")).size());
        String versions = get("internal/*/versions/list", "application/json").body;
        String preprocessors = get("preprocessor", "application/json").body;

        stopWebApp();
        startWebApp(confDir.getPath());

        assertEquals(versions, get("internal/*/versions/list", "application/json").body);
        assertEquals("{\"fa\":[1,0],\"fb\":[0]}", versions.replaceAll("\\s", ""));
        assertEquals(preprocessors, get("preprocessor", "application/json").body);
        // The event is posted to pa, not to fa, so a sum of 2 in fa shows the reloaded forward
        // rule ran.
        assertEquals(200, send("POST", "data/pa", "application/json", "{\"page\":\"a\",\"n\":2}").status);
        assertEquals("[[[\"a\"],[2]]]", query("select sum(n) from fa group by page"));
    }
}
