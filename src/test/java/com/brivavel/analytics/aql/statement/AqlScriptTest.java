/*
 * Runs AQL scripts end to end through one BaseStatementVisitor, built once in connect from the
 * Cli's data resource, schema manager and backfill manager. Each test passes a script to run,
 * which parses it with parseMulti, feeds every statement to the visitor and returns the result
 * output with all white space removed, so expected values compare as compact JSON. Status text
 * goes to the separate messages buffer, which backfillJobs reads to find job ids. run clears both
 * buffers first, so each check sees only what its own statements wrote.
 */
package com.brivavel.analytics.aql.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.cli.Cli;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.util.AProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AQL scripts run through BaseStatementVisitor on the in-memory engine, joined as the Cli
 * joins it with url=local. Every expected value is worked out from the inserted rows.
 */
public class AqlScriptTest {

    /**
     * Shared by all tests. It writes result rows to out and status lines to messages, so both
     * buffers are reused and must be reset before each script.
     */
    private static BaseStatementVisitor visitor;
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static final StringWriter messages = new StringWriter();

    @BeforeClass
    public static void connect() throws IOException {
        SchemaManagerImpl.getInstance("conf/analytics.yaml");
        JbirdFactory.reUseMemStorage = false; // as a new process has it, before the Cli connects
        AProperties props = new AProperties();
        props.setProperty("url", "local");
        props.setProperty("verbosity", "NONE");
        // Connecting sets up the data resource, schema manager and backfill manager that the
        // visitor is built from, so it must come before the visitor is constructed.
        Cli.setURL(props);
        // The PrintWriter flushes automatically, so each status line is in messages as soon as the
        // visitor prints it.
        visitor = new BaseStatementVisitor(Cli.getDataResource(), Cli.getSchemaManager(), Cli.getBackfillManager(),
                new PrintWriter(messages, true));
        visitor.setOutputStream(out);
        visitor.setResultSetParams(new ResultSetParams());
        visitor.setVerbosity(1);
    }

    /** Runs the statements and returns what they wrote to the output, without white space. */
    private static String run(String aql) throws IOException {
        // Both buffers are emptied in place, so a following assertion reads only this call's
        // output and not earlier tests'.
        out.reset();
        messages.getBuffer().setLength(0);
        // A script may hold several statements separated by ';'. They run in the order given, so a
        // create must come before an insert that uses it in the same script.
        for (AbstractAQLStatement stmt : AbstractAQLStatement.parseMulti(aql))
            stmt.accept(visitor);
        // Stripping all white space, including inside strings, makes the comparison independent of
        // formatting; for example [["north"], [6, 2]] becomes [["north"],[6,2]].
        return out.toString("UTF-8").replaceAll("\\s", "");
    }

    /**
     * Reads the current definition through the Cli's schema manager, so each call sees the effect
     * of the latest alter.
     */
    private static TableDef table(String name) throws IOException {
        return Cli.getSchemaManager().getTable(name);
    }

    @Test
    public void queriesOverCubes() throws IOException {
        // Cubes are made for each shape of query below: one grouped by region with the qty sum,
        // count and price sum, and three counting cubes filtered on region, qty and the bag
        // dimension tags.
        run("create table sales (region string, qty long, price double, ts time, tags bag);"
                + "create cube sum(qty), count, sum(price) from sales group by region;"
                + "create cube count from sales where region, qty; create cube count from sales where tags, region;"
                + "create cube count from sales where tags;"
                + "insert into sales (region, qty, price, ts, tags) values"
                + " ('north', 1, 0.5, 1000, 'new'), ('south', 2, 1.5, 2000, 'old'), ('north', 5, 2.0, 3000, 'new')");

        // north: qty 1+5, 2 rows, price 0.5+2.0; south: qty 2, 1 row, price 1.5.
        assertEquals("[[[\"north\"],[6,2,3.0,2.5]],[[\"south\"],[2,1,2.0,1.5]]]",
                run("select sum(qty), count, sum(qty)/count as mean, sum(price) from sales group by region"));
        // * and / bind tighter than + and -: 6*2+1 and 6-2*2 for north, 2*2+1 and 2-1*2 for south.
        assertEquals("[[[\"north\"],[13,2,36.0]],[[\"south\"],[5,0,4.0]]]",
                run("select sum(qty) * 2 + 1, sum(qty) - count * 2, power(sum(qty), 2) from sales group by region"));
        // having filters after grouping: north's count of 2 passes, south's count of 1 does not.
        assertEquals("[[[\"north\"],[6,2]]]", run("select sum(qty), count from sales group by region having count > 1"));
        // Ascending by default, so south's 2 comes before north's 6.
        assertEquals("[[[\"south\"],[2]]]", run("select sum(qty) from sales group by region order by sum(qty) limit 1"));
        // Ranges include the lower bound and exclude the upper: 2 <= qty < 5 holds for south only.
        assertEquals("[[[],[1]]]", run("select count from sales where region in ('north', 'south') and qty between 2 and 5"));
        // Both north rows carry the tag new, so the count is 2.
        assertEquals("[[[],[2]]]", run("select count from sales where tags contains 'new' and region='north'"));
        // Only the south row carries the tag old.
        assertEquals("[[[],[1]]]", run("select count from sales where tags contains 'old'"));
        // The second stage sums the first stage's rows: 6+2 and 2+1.
        assertEquals("[[[],[8,3]]]",
                run("pipe (select sum(qty) as q, count as n from sales group by region | sum(q), sum(n))"));
        // The join matches the two subqueries' rows on region, with each side supplying one
        // measure: north gets 6 and 2, south gets 2 and 1.
        assertEquals("[[[\"north\"],[6,2]],[[\"south\"],[2,1]]]",
                run("select sum(qty), count from (select sum(qty) from sales group by region) as l"
                        + " join (select count from sales group by region) as r using (region)"));

        // Truncate removes the events but keeps the table and its cubes, so the grouped query
        // returns an empty list instead of failing.
        run("truncate table sales");
        assertEquals("[]", run("select count from sales group by region"));
        run("drop table sales");
        assertFalse(Cli.getSchemaManager().containsTable("sales"));
    }

    @Test
    public void colsCubesAnswerWithTheRowsColumns() throws IOException {
        // rows has a * cube and pairs has a cols cube over two columns. Both are grouped by ts, so
        // each event becomes its own group.
        run("create table rows (region string, qty long, ts time); create cube * from rows group by ts;"
                + "create table pairs (region string, qty long, ts time); create cube cols(region, qty) from pairs group by ts;"
                + "insert into rows (region, qty, ts) values ('north', 1, 1000);"
                + "insert into pairs (region, qty, ts) values ('north', 1, 1000), ('south', 2, 2000)");
        String row = run("select * from rows group by ts");
        // The * cube answers with the row as an escaped JSON object string. Only its start and the
        // region and ts fields are checked, not the whole string.
        assertTrue(row, row.startsWith("[[[1000],[\"{") && row.contains("\\\"region\\\":\\\"north\\\"") && row.contains("\\\"ts\\\":1000"));
        // The cols cube keeps only the named columns, listed qty before region although they were
        // asked for as region, qty.
        assertEquals("[[[1000],[\"{\\\"qty\\\":1,\\\"region\\\":\\\"north\\\"}\"]],[[2000],[\"{\\\"qty\\\":2,\\\"region\\\":\\\"south\\\"}\"]]]",
                run("select cols(region, qty) from pairs group by ts"));
        // One drop statement removes both tables.
        run("drop table rows, pairs");
    }

    @Test
    public void idempotentTableKeepsOneEventPerKey() throws IOException {
        // oid is the key of an idempotent table, so the repeated ('o1', 5, 1000) is not counted:
        // sum 5+7=12 over 2 events, rather than 17 over 3.
        run("create idempotent table orders (oid string key, amount long, ts time) properties 'owner'='ops';"
                + "create cube sum(amount), count from orders;"
                + "insert into orders (oid, amount, ts) values ('o1', 5, 1000), ('o2', 7, 2000), ('o1', 5, 1000)");
        assertEquals("[[[],[12,2]]]", run("select sum(amount), count from orders"));
        assertTrue(table("orders").isIdempotent());
        assertEquals("oid", table("orders").getPrimaryKeyName());
        assertEquals("ops", table("orders").props().getProperty("owner"));
        run("drop table orders");
    }

    @Test
    public void schemaChanges() throws IOException {
        run("create table items (name string, ts time);"
                + "alter table items add dimension size long;"
                + "alter table items rename dimension size to weight;"
                + "alter table items set properties 'colour'='red'");
        // The renamed dimension keeps its place as the last one, after the dimensions the table
        // was created with.
        assertEquals(Arrays.asList("name", "ts", "weight"), Arrays.asList(table("items").types().dimNames));
        assertEquals("red", table("items").props().getProperty("colour"));
        run("alter table items drop dimension weight");
        assertEquals(Arrays.asList("name", "ts"), Arrays.asList(table("items").types().dimNames));

        // The flat preprocessor turns each item map into an items event with its fields as
        // columns, so inserting into flat gives one event each for bolt and nut.
        run("create cube count from items group by name; create cube count from items;"
                + "create preprocessor flat on items flatten item;"
                + "insert into flat (item, ts) values ({'name': 'bolt'}, 1000), ({'name': 'nut'}, 2000)");
        assertEquals("[[[\"bolt\"],[1]],[[\"nut\"],[1]]]", run("select count from items group by name"));
        run("drop preprocessor flat");
        assertFalse(Cli.getSchemaManager().containsPreProcessor("flat"));

        // Only the grouped cube is dropped. The ungrouped count cube stays and is still listed in
        // the table's AQL.
        run("drop cube count from items group by name");
        assertFalse(table("items").toAQLString().contains("GROUP BY name"));
        assertTrue(table("items").toAQLString().contains("CREATE CUBE COUNT FROM items;"));
        // drop cubes removes every count cube left on items, after which no CREATE CUBE remains.
        run("drop cubes count from items");
        assertFalse(table("items").toAQLString().contains("CREATE CUBE"));
        // if exists lets the unknown table nothing pass without error while items is dropped.
        run("drop table items, nothing if exists");
        assertFalse(Cli.getSchemaManager().containsTable("items"));
    }

    @Test
    public void backfillJobs() throws Exception {
        // The hourly cube is created after the inserts, so it starts empty and only the backfill
        // fills it from the stored events.
        run("create table visits (page string, ts time); create cube count from visits group by page;"
                + "insert into visits (page, ts) values ('home', 1000), ('home', 2000), ('away', 3600000);"
                + "create cube count from visits where ts group by ts(hour);"
                + "backfill visits");
        String started = messages.toString().trim();
        assertTrue(started, started.startsWith("Started backfill with id "));
        // The job id is the rest of the status line after the fixed prefix. It is kept so the job
        // can be found and deleted below.
        String id = started.substring("Started backfill with id ".length());
        // the new cube is filled from the stored events; the first keeps its counts
        String hours = "";
        // The backfill runs in the background, so the query is polled every 200 ms for up to 20 s
        // until its output is longer than 9 characters, which an empty [] never is.
        for (long end = System.currentTimeMillis() + 20000; hours.length() < 10 && System.currentTimeMillis() < end; Thread.sleep(200))
            hours = run("select count from visits group by ts(hour)");
        // Events at 1000 and 2000 ms fall in the hour starting at 0, and the one at 3600000 falls
        // in the next hour.
        assertEquals("[[[0],[2]],[[3600000],[1]]]", hours);
        assertEquals("[[[\"away\"],[1]],[[\"home\"],[2]]]", run("select count from visits group by page"));

        run("select backfillid from backfill");
        // The id list is printed to messages. Splitting on white space makes the check match the
        // id as a whole word.
        assertTrue(messages.toString(), Arrays.asList(messages.toString().split("\\s+")).contains(id));
        run("select backfillstatus from backfill where backfillid = '" + id + "'");
        assertTrue(messages.toString(), messages.toString().contains("    table: visits"));
        // After the delete, the job is no longer listed by id.
        run("delete from backfill where backfillid = '" + id + "'");
        run("select backfillid from backfill");
        assertFalse(messages.toString(), messages.toString().contains(id));

        // A clean over the first day starts its own job and reports it with a matching message.
        run("clean visits between 0 and 86400000");
        assertTrue(messages.toString(), messages.toString().startsWith("Started clean with id "));
    }
}
