/*
 * Exercises the load generator against the web app started once for the class, whose setup makes
 * tables hits and guihits, each with a count and sum(n) cube grouped by verb. run() launches
 * LoadGeneratorApp in a separate JVM with gui=false and the test's API URL, sends its combined
 * output to a log file and returns its exit code. The headless test reads results back through the
 * aql GET endpoint after each run. The GUI test builds the app in process, clicks start, waits for
 * its threads and always stops it; it is skipped without a display.
 */
package com.brivavel.analytics.loadgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.server.WebAppTestBase;
import com.brivavel.util.AProperties;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The load generator run headless, as its user runs it (its own JVM, so its exit code
 * can be read), against the web app; and in its GUI, in process, where there is a display.
 */
public class LoadGeneratorWebAppTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
        // allowMulti=true lets one request body carry four ';'-separated statements.
        Reply r = call("POST", "aql?allowMulti=true", "text/plain",
                ("create table hits (t time, verb string, page path, n long) properties vgs='realtime,get/post,default,for(1;1)';"
                        + "create cube select count, sum(n) from hits group by verb;"
                        + "create table guihits (t time, verb string, page path, n long);"
                        + "create cube select count, sum(n) from guihits group by verb").getBytes(StandardCharsets.UTF_8));
        // The reply's text is the failure message, so a rejected statement shows what the server
        // answered.
        assertEquals(r.toString(), 200, r.status);
    }

    private static int run(File log, String... args) throws Exception {
        // Uses the running JVM's java binary, and surefire's test class path when present, else
        // this JVM's class path; the fixed options come before the test's own arguments.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Danalytics.config.path=conf/analytics.yaml", LoadGeneratorApp.class.getName(), "gui=false", "url=" + api));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout and the log file is truncated on each run, so the log holds
        // only the latest run's output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        return p.waitFor();
    }

    @Test
    public void headlessRunPostsEveryEvent() throws Exception {
        File log = File.createTempFile("loadgen", ".log");
        log.deleteOnExit();
        File out = File.createTempFile("loadgen", ".json");
        out.deleteOnExit();

        // maxEvents is per thread; repeated events are sent too
        assertEquals(0, run(log, "table=hits", "numThreads=2", "mput=3", "maxEvents=10", "pRepeat=0.5",
                "vgs=realtime,const(GET),dc-rack-m,const(2)"));
        assertEquals("[\n   [ [ \"GET\" ], [ 20, 40 ] ]\n]\n",
                get("aql?q=" + enc("select count, sum(n) from hits group by verb"), "application/json").body);

        // with out= the events go to the file instead, and maxEvents counts all threads together
        assertEquals(0, run(log, "table=hits", "numThreads=3", "maxEvents=7", "out=" + out.getPath(), "maxStringLength=2"));
        assertEquals(7, FileUtils.readLines(out, "UTF-8").size());
        for (String line : FileUtils.readLines(out, "UTF-8"))
            assertTrue(line, line.contains("\"verb\":\"GE\"") || line.contains("\"verb\":\"PO\""));
        // The counts are still 20 and 40, so the run with out= posted nothing to the table.
        assertEquals("[\n   [ [ \"GET\" ], [ 20, 40 ] ]\n]\n",
                get("aql?q=" + enc("select count, sum(n) from hits group by verb"), "application/json").body);

        // An unknown table makes the process exit with code 1.
        assertEquals(1, run(log, "table=nosuch"));
        assertEquals(true, FileUtils.readFileToString(log, "UTF-8").contains("Failed to set table 'nosuch' -- no such table known"));
    }

    @Test
    public void guiUsesValueGeneratorsNotInItsMenus() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        AProperties props = new AProperties();
        // 10 events with n = 2 from const(2) should give count 10 and sum 20 on guihits.
        props.parseParams(new String[] { "url=" + api, "table=guihits", "maxEvents=10", "report=false",
                "vgs=realtime,const(GET),default,const(2)" });
        LoadGeneratorApp app = new LoadGeneratorApp(props);
        try {
            app.show();
            // The click runs on the Swing event thread, and invokeAndWait returns only after it
            // has been handled.
            SwingUtilities.invokeAndWait(app.btnStart::doClick);
            // in the GUI the run stays on after maxEvents, until stop
            for (int i = 0; i < 300 && app.threadsRunning.get() > 0; i++)
                Thread.sleep(100);
        } finally {
            // In finally, so the generator's threads stop and its window closes even if the wait
            // fails.
            app.stop();
            app.frame.dispose();
        }
        assertEquals("[\n   [ [ \"GET\" ], [ 10, 20 ] ]\n]\n",
                get("aql?q=" + enc("select count, sum(n) from guihits group by verb"), "application/json").body);
    }
}
