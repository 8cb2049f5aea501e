/*
 * Drives the command-line Cli end to end: cli() swaps System.out for a buffer, builds AProperties
 * from key=value arguments with url forced to local, runs the Cli and keeps everything printed in
 * the output field. Each test passes a script through exec= (or, in loadFromStdin, through
 * System.in), then checks the returned Status and substrings of output. The CREATE and INSERT
 * templates are formatted with a per-test table name, so scripts share one schema and one event
 * set. memConfig must run before any Cli is built, so all storage is in memory.
 */
package com.brivavel.analytics.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.config.Config;
import com.brivavel.util.AProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Cli as its user runs it, with exec="…" against the in-process in-memory engine
 * (url=local). Without a console failOnError is on, so the first error ends the run with ERROR,
 * which main turns into exit code 1. Each test uses its own table names, as the engine is shared.
 */
public class CliTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; only loadAndFlush writes
     * its input files there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds what the most recent cli() call printed and is replaced on every call, so a test that
     * calls cli() several times must check output after each one.
     */
    private String output;

    @BeforeClass
    public static void memConfig() {
        // Applies to every table made in the class, which is why the tests share one engine and
        // need distinct table names.
        Config.setAllStorage(StorageType.MEM);
        // Set once, before any Cli exists, so every Cli made in this class reads the same jline
        // terminal setting.
        System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
    }

    /** Runs the Cli with url=local and the given key=value arguments, keeping what it prints. */
    private Cli.Status cli(String... args) throws IOException {
        // Saved so the finally block can restore it even when construction or run throws, as
        // unknownOptionFailsStartup expects.
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on and the charset is UTF-8, matching the decode in the finally block so
        // the captured bytes read back as the printed text.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            AProperties props = new AProperties(args);
            // Set after the arguments are parsed, so it overrides any url a test passes.
            props.setProperty("url", "local");
            return new Cli(props).run();
        } finally {
            System.setOut(stdout);
            // Runs in finally, so output is filled even when run throws.
            output = captured.toString("UTF-8");
        }
    }

    /**
     * Every placeholder is %1$s, so the one argument names the table in all three statements.
     */
    private static final String CREATE = "create table %1$s (ts TIME(DAY,HOUR,MIN,SEC), country STRING, n LONG);"
        + " create cube count(*), sum(n) from %1$s group by country;"
        + " create cube count(*) from %1$s group by ts;";

    /**
     * The first two times are one second apart; the third is 3,600,000 ms (one hour) after the
     * first. The events are uk 3, fr 4 and uk 5.
     */
    private static final String INSERT = "insert into %s (ts, country, n) values"
        + " (1400000000000, 'uk', 3), (1400000001000, 'fr', 4), (1400003600000, 'uk', 5);";

    @Test
    public void aqlStatements() throws IOException {
        // CREATE + INSERT is concatenated before formatting, so both the %1$s and the %s
        // placeholders get the one table name.
        assertEquals(Cli.Status.EXIT, cli("exec=" + String.format(CREATE + INSERT, "aql1") + "\n"
            + "select count(*), sum(n) from aql1 group by country;\n"
            + "select count(*) from aql1 group by ts(HOUR);\n"
            + "alter table aql1 add dimension browser STRING;\n"
            + "truncate table aql1;\n"
            + "select count(*) from aql1 group by country;\n"
            + "drop table aql1;\n"
            + "exit;\n"
            + "list;"));
        // uk: 3 + 5, fr: 4; 16:53:20 and 16:53:21 fall in the 16:00 hour, 17:53:20 in the next
        assertTrue(output, output.contains("[ [ \"fr\" ], [ 1, 4 ] ],\n   [ [ \"uk\" ], [ 2, 8 ] ]"));
        // Hour keys are the hour's start in epoch ms: 1400000000000 mod 3600000 = 3200000, so its
        // hour starts at 1399996800000, and 1400003600000 falls in the hour starting at
        // 1400000400000.
        assertTrue(output, output.contains("[ [ 1399996800000 ], [ 2 ] ],\n   [ [ 1400000400000 ], [ 1 ] ]"));
        // After truncate, the select prints only its two header rows (names and types) and no data
        // rows.
        assertTrue(output, output.contains("truncated table 'aql1'\n> [\n   [ [ \"country\" ], [ \"COUNT\" ] ],\n"
            + "   [ [ \"STRING\" ], [ \"Long\" ] ]\n]"));
        assertTrue(output, output.contains("dropped table 'aql1'"));
        // nothing runs after exit
        assertFalse(output, output.contains("found:"));
    }

    @Test
    public void optionsAndHelp() throws IOException {
        // _headers=NONE comes from the command line and the rest from set, including "set _format
        // tabbed" without '='. Once semiEnd is false, lines need no ';', and the trailing
        // backslash carries "help create" on to "table".
        assertEquals(Cli.Status.EXIT, cli("_headers=NONE", "exec=" + String.format(CREATE + INSERT, "opt1") + "\n"
            + "set _format=csv;\n"
            + "select count(*), sum(n) from opt1 group by country;\n"
            + "set _format tabbed;\n"
            + "set _headers=NAMES;\n"
            + "select count(*), sum(n) from opt1 group by country;\n"
            + "set _format=json;\n"
            + "set _nice_times=true;\n"
            + "select count(*) from opt1 group by ts(SEC);\n"
            + "set semiEnd=false;\n"
            + "config\n"
            + "help create \\\n"
            + "table\n"
            + "usage verbosity"));
        // CSV with headers NONE has no header line, only the group and its count and sum.
        assertTrue(output, output.contains("fr, 1, 4\nuk, 2, 8\n"));
        // After _headers=NAMES the tabbed output opens with a line of column names.
        assertTrue(output, output.contains("country\tCOUNT\tSUM(n)\nfr\t1\t4\n"));
        // With _nice_times, the SEC keys of the first two events print as times of day rather than
        // epoch milliseconds.
        assertTrue(output, output.contains("[ [ \"16:53:20\" ], [ 1 ] ],\n   [ [ \"16:53:21\" ], [ 1 ] ]"));
        // failOnError reads TRUE because no console is attached, and _format is listed as a media
        // type.
        assertTrue(output, output.contains("_format       : application/json\n_headers      : NAMES\n"
            + "_nice_times   : true\nfailOnError   : TRUE\nsemiEnd       : false\nverbosity     : NORMAL\n"));
        assertTrue(output, output.contains("use the command dbs."));
        assertTrue(output, output.contains("  - NONE     Nothing but query results"));
    }

    @Test
    public void verbosityNonePrintsOnlyResults() throws IOException {
        // A table just created has only version 0, so versions prints [ 0 ].
        assertEquals(Cli.Status.EXIT, cli("verbosity=NONE", "exec=create table quiet1 (ts TIME, c STRING);\nversions quiet1;"));
        // Comparing the whole output shows that nothing but the result is printed, with no prompt
        // or messages.
        assertEquals("[ 0 ]\n", output);
    }

    @Test
    public void catalogue() throws IOException {
        assertEquals(Cli.Status.EXIT, cli("exec=" + String.format(CREATE + INSERT, "cat1") + "\n"
            + "ls tables;\nversions cat1;\nshow cat1 1;\ndbs;\ndb default;\nstats cat1;\nmodels cat1;\npatterns cat1;"));
        assertTrue(output, output.contains("  cat1\n"));
        // create table, then one version per cube
        assertTrue(output, output.contains("[ 2, 1, 0 ]"));
        // The cube made with count(*) and sum(n) is printed as one CREATE CUBE statement per
        // aggregate.
        assertTrue(output, output.contains("STORAGE DEFAULT\nPROPERTIES `drill`='true', product_version='4.1.0', store='true';\n"
            + "CREATE CUBE COUNT FROM cat1 GROUP BY country;\nCREATE CUBE SUM(n) FROM cat1 GROUP BY country;\n"));
        // dbs lists two databases here, MEM and DEFAULT.
        assertTrue(output, output.contains("2 databases:\n   MEM\n   DEFAULT\n"));
        assertTrue(output, output.contains("Database default: "));
        // stats reports the three inserted events.
        assertTrue(output, output.contains("\"EVENTS\": 3"));
        assertTrue(output, output.contains("\"SUM(n)\": [\n      \"//1/\"\n   ]"));
        assertTrue(output, output.contains("{ \"where\": [ false, false, false ], \"group\": [ true, false, false ] }"));
    }

    @Test
    public void loadAndFlush() throws IOException {
        File white = tmp.newFile("white.txt");
        // The comment line and the blank line add no events, so this file loads two.
        FileUtils.writeStringToFile(white, "1400000000000 uk 3\n# comment\n\n1400000001000 fr 4\n", StandardCharsets.UTF_8);
        File array = tmp.newFile("array.json");
        FileUtils.writeStringToFile(array, "[1400000002000, \"de\", 7]\n", StandardCharsets.UTF_8);
        File map = tmp.newFile("map.json");
        // Only the first object is loaded; the EOF line ends the load before the object after it.
        FileUtils.writeStringToFile(map, "{\"ts\":1400000003000,\"country\":\"uk\",\"n\":10}\nEOF\n{\"ts\":1,\"country\":\"x\",\"n\":1}\n",
            StandardCharsets.UTF_8);
        // Only CREATE is used, so every event comes from the files.
        assertEquals(Cli.Status.EXIT, cli("exec=" + String.format(CREATE, "load1") + "\n"
            + "load load1 " + white + ";\n"
            + "load load1 " + array + " JSON_ARRAY;\n"
            + "load load1 " + map + " JSON_MAP;\n"
            + "load load1 show " + array + " JSON_ARRAY;\n"
            + "flush load1;\n"
            + "select count(*), sum(n) from load1 group by country;"));
        assertTrue(output, output.contains("Loaded 2 events into table 'load1'"));
        // load … show prints the file's events and reports them as shown rather than loaded.
        assertTrue(output, output.contains("   [ 1400000002000, \"de\", 7 ]\n\nShowed 1 events for table 'load1'"));
        assertTrue(output, output.contains("flushed table 'load1'"));
        // the shown file is not loaded again, and the map file stops at its EOF line
        assertTrue(output, output.contains("[ [ \"de\" ], [ 1, 7 ] ],\n   [ [ \"fr\" ], [ 1, 4 ] ],\n   [ [ \"uk\" ], [ 2, 13 ] ]\n]"));
    }

    /** Pipes a load of one good event and the given line, then a query: both the event and the query count. */
    private void loadFromStdin(String table, String line, String... args) throws IOException {
        // Saved and restored in finally, so later tests read the real stdin.
        InputStream stdin = System.in;
        // The whole script comes through stdin: after "load t -", lines are events until EOF or an
        // error, and the select after them is read as a command.
        System.setIn(new ByteArrayInputStream((String.format(CREATE, table) + "\nload " + table + " - JSON_MAP;\n"
            + "{\"ts\":1400000000000,\"country\":\"uk\",\"n\":2}\n" + line + "\n"
            + "select count(*), sum(n) from " + table + " group by country;\n").getBytes(StandardCharsets.UTF_8)));
        try {
            // Only options are passed; there is no exec=, so the commands are read from stdin.
            assertEquals(Cli.Status.EXIT, cli(args));
        } finally {
            System.setIn(stdin);
        }
        assertTrue(output, output.contains("Loaded 1 events into table '" + table + "'"));
        assertTrue(output, output.contains("[ [ \"uk\" ], [ 1, 2 ] ]"));
    }

    /** Events piped after 'load t -' end at EOF, and the commands after them still run. */
    @Test
    public void loadFromStdinLeavesTheRestForTheConsole() throws IOException {
        loadFromStdin("stdin1", "EOF");
    }

    /** A bad line ends the load with an error; the events before it are kept and the session goes on. */
    @Test
    public void aBadLineInALoadFromStdinEndsOnlyTheLoad() throws IOException {
        // With failOnError=false the bad line's error does not end the run, so the select still
        // runs and the status is EXIT.
        loadFromStdin("stdin2", "not json", "failOnError=false");
    }

    @Test
    public void maintenance() throws IOException {
        // Timestamps are in ms; the purge time 1400003000000 lies after both hour starts,
        // 1399996800000 and 1400000400000.
        assertEquals(Cli.Status.EXIT, cli("exec=" + String.format(CREATE + INSERT, "mnt1") + "\n"
            + "compact mnt1;\n"
            + "purge mnt1 1400003000000 HOUR;\n"
            + "select count(*) from mnt1 group by ts(HOUR);\n"
            + "select count(*) from mnt1 group by country;\n"
            + "drop_version mnt1 1;\n"
            + "versions mnt1;"));
        assertTrue(output, output.contains("purged unnecessary rows from table 'mnt1'"));
        // both hours start before the max time, while the country cube keeps its counts
        assertTrue(output, output.contains("[ [ \"ts(HOUR)\" ], [ \"COUNT\" ] ],\n   [ [ \"TIME('UTC')\" ], [ \"Long\" ] ]\n]"));
        assertTrue(output, output.contains("[ [ \"fr\" ], [ 1 ] ],\n   [ [ \"uk\" ], [ 2 ] ]"));
        // Dropping version 1 leaves [ 2, 0 ].
        assertTrue(output, output.contains("dropped version 1 of table 'mnt1'\n> [ 2, 0 ]"));
    }

    @Test
    public void errorsEndTheRunWhenFailOnError() throws IOException {
        // With failOnError on, the first error ends the run, so list never runs and the error line
        // is the last thing printed.
        assertEquals(Cli.Status.ERROR, cli("exec=bogus;\nlist;"));
        assertTrue(output, output.endsWith("ERROR: Unknown command 'bogus'\n"));

        assertEquals(Cli.Status.ERROR, cli("exec=select count(*) from;\nlist;"));
        assertTrue(output, output.contains("ERROR: Cannot recognize AQL syntax"));
        // "found:" would come from list, so its absence shows that the run stopped at the syntax
        // error.
        assertFalse(output, output.contains("found:"));

        // Three errors in a row: two unknown tables and a version that is not an integer. With
        // failOnError off, list still runs after them.
        assertEquals(Cli.Status.EXIT, cli("failOnError=false", "exec=purge nosuch1;\ndrop_version nosuch1 x;\ndrop_version nosuch2 1;\nlist;"));
        assertTrue(output, output.contains("ERROR: No such table 'nosuch1'"));
        assertTrue(output, output.contains("ERROR: No such table 'nosuch2'"));
        assertTrue(output, output.contains("ERROR: Could not interpret 'x' as an integer version number"));
        assertTrue(output, output.contains("found:"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOptionFailsStartup() throws IOException {
        // The IllegalArgumentException passes through cli(), whose finally still restores
        // System.out.
        cli("colour=blue");
    }
}
