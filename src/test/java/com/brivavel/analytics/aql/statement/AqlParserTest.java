/*
 * Tests the AQL grammars through AbstractAQLStatement.parse and parseMulti and through the smaller
 * entry rules other code calls. For each entry in the statement table, the input is parsed and
 * printed with toAQLString and must match the expected text. That text is then parsed again and
 * must print unchanged, so the printed form is a fixed point. Syntax errors are checked by the
 * ParseException message prefix and by the line and column of the RecognitionException cause.
 */
package com.brivavel.analytics.aql.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.TimeBucketDef;

import java.util.List;
import java.util.concurrent.Callable;

import org.antlr.runtime.RecognitionException;
import org.junit.Test;

/**
 * The AQL grammars. Each statement kind parses, prints, and its printed text parses back
 * to the same text; syntax errors reach the callers as they expect them.
 */
public class AqlParserTest {

    /** Input, and the statement's toAQLString as the printers write it. */
    private static final String[][] STATEMENTS = {
        { "create idempotent table ev (eid string key, ts time('UTC', day, hour), v long(100, 10),"
                + " d decimal(2, 1.00), x double(0.5, *), p path(.), tags bag, e enum('lo', hi), s string)"
                + " storage default properties 'x.y'=3",
          "create idempotent table ev (eid STRING,\nts TIME('UTC',DAY,HOUR),\nv LONG(100, 10),\nd DECIMAL(2, 1.00),\n"
                + "x DOUBLE(0.5, *),\np PATH('.'),\ntags BAG,\ne ENUM('lo','hi'),\ns STRING)"
                + " storage default properties 'primary_key'='eid',\n'x.y'=3,\n'idempotent'=true" },
        { "CREATE TABLE t (ts TIME(DAY, HOUR('Europe/London'), 'h6'(21600000)))",
          "create table t (ts TIME(DAY,HOUR('Europe/London'),'h6'(21600000))) " },
        { "alter table t add dim n decimal(3)", "ALTER TABLE t ADD DIMENSION n DECIMAL(3)" },
        { "alter table t drop dimension n", "ALTER TABLE t DROP DIMENSION n" },
        { "alter table t rename dimension n to m", "ALTER TABLE t RENAME DIMENSION n TO m" },
        { "alter table t set properties 'a'=1, b='x', c=null", "ALTER TABLE t SET PROPERTY 'a'=1, 'b'='x', 'c'=null" },
        { "truncate table a, `count`", "truncate a, `count`" },
        { "drop table if exists a, b", "drop table a, b if exists" },
        { "create cube select sum(x), count from t where a, `version` group by c, d(HOUR)",
          "CREATE CUBE SUM(x), COUNT FROM t WHERE a, `version` GROUP BY c, d(HOUR)" },
        { "drop cube sum(x) from t group by c", "DROP CUBE SUM(x) FROM t GROUP BY c" },
        { "drop cubes select sum(x) from t", "DROP CUBES SUM(x) FROM t" },
        { "create preprocessor pj js from '/tmp/x.js'", "create preprocessor pj JS from '/tmp/x.js'" },
        { "create preprocessor pu java 'com.example.P'", "create preprocessor pu JAVA 'com.example.P'" },
        { "create preprocessor pi integrate on t o = ('select count from t where k=\\'?\\'' / k, j) o2 = ('?' / m)",
          "create preprocessor pi INTEGRATE on t o = ('select count from t where k=\\'?\\''/k, j),\no2 = ('?'/m)" },
        { "create preprocessor pf on t flatten a with prefix 'p_', b expand c",
          "create preprocessor pf FLATTEN on t  flatten a WITH PREFIX 'p_',\nb expand c" },
        { "drop preprocessor if exists pp, `fill`", "DROP PREPROCESSOR pp, `fill` IF EXISTS" },
        { "insert into t (a, b, c, d, e) values ('it\\'s', -1, 2.5e-3, null, true), ([1, 'a'], {'k': 1}, 0, 'x', false)",
          "INSERT t (a, b, c, d, e) VALUES ('it\\'s',-1,0.0025,null,true), ([1, 'a'],{'k': 1},0,'x',false)" },
        { "select count(*), count distinct(x), sum_sq(x), sum squared(x), sum product(a, b), covariance(a, b),"
                + " corr(a, b), var(x), id(data), stddev(x), avg(x), min(x), max(x) from t",
          "SELECT COUNT, COUNT DISTINCT(x), SUM SQ(x), SUM SQ(x), SUM PRODUCT(a, b), COVAR(a, b),"
                + " CORR(a, b), VAR(x), LAST(data), STDDEV(x), AVG(x), MIN(x), MAX(x) FROM t" },
        { "select percentile(x, 0.5), approx count distinct(x, 9), approximate top(x, 10, 100), latest(x, t),"
                + " earliest(x), userdefined('com.example.U', 'a', 1), drill, drill_table, eventcount, ids, *, cols(x, y), x,"
                + " `count` from t",
          "SELECT PERCENTILE(x, 0.5), APPROX COUNT DISTINCT(x, 9), APPROX TOP(x, 10, 100), LATEST(x, t),"
                + " EARLIEST(x), USERDEFINED('com.example.U', 'a', 1), DRILL, DRILLTABLE, EVENTCOUNT, IDS, *, COLS(x, y), x,"
                + " `count` FROM t" },
        // * and / bind tighter than + and -, so the sample variance nests as written.
        { "select (sum sq(x) - sum(x)*sum(x)/count)/(count - 1) as 'var', sum(x)/count mean, -2 * count + 1.5 from t",
          "SELECT ((SUM SQ(x) - (SUM(x) * SUM(x) / COUNT)) / (COUNT - 1)) AS 'var', (SUM(x) / COUNT) AS 'mean',"
                + " ((-2 * COUNT) + 1.5) FROM t" },
        { "select abs(sum(x)), round(avg(x), 2), ceil(x, -1), floor(x), log(sum(x), 2.0), sqrt(count), sin(x),"
                + " cos(x), tan(x), format('%d items', count), concat('a', count) from t",
          "SELECT ABS(SUM(x)), ROUND(AVG(x), 2), CEIL(x, -1), FLOOR(x), LOG(SUM(x), 2.0), SQRT(COUNT), SIN(x),"
                + " COS(x), TAN(x), FORMAT('%d items', COUNT), CONCAT('a', COUNT) FROM t" },
        // A bag expression ends at an AND or OR that no bag value follows.
        { "select count from t where a='x' and b between 1 and 5 and p matches '/a/*'"
                + " and tags contains 'a' or not 'b' and c in (1, 2) and e in ()",
          "SELECT COUNT FROM t WHERE a='x' AND b BETWEEN 1 AND 5 AND p MATCHES '/a/*'"
                + " AND tags CONTAINS 'a' OR NOT 'b' AND c IN (1, 2) AND e IN ()" },
        { "select count from t where (a='x' or a='y') and b=1", "SELECT COUNT FROM t WHERE (a='x' OR a='y') AND b=1" },
        // Open bounds, as ranges over LONG and DOUBLE dimensions print them.
        { "select count from t where b between null and -5 and d between -Infinity and Infinity",
          "SELECT COUNT FROM t WHERE b BETWEEN null AND -5 AND d BETWEEN -Infinity AND Infinity" },
        { "select count from t group ts(HOUR), u(HOUR('Europe/London')), v('h6'(21600000)), w('custom'),"
                + " x(0, 10, 100), y(0.5, *), z('2012-01-01', '2012-02-01')",
          "SELECT COUNT FROM t GROUP BY ts(HOUR), u(HOUR('Europe/London')), v('h6'(21600000)), w('custom'),"
                + " x(0, 10, 100), y(0.5, *), z('2012-01-01', '2012-02-01')" },
        { "select sum(x), count from t group by a having not (count > 1 or sum(x) <= 2) and count != 3"
                + " and count <> 4 and count = 5 and count < 6 and count >= 7 and x = null",
          "SELECT SUM(x), COUNT FROM t GROUP BY a HAVING NOT (COUNT > 1 OR SUM(x) <= 2) AND COUNT != 3"
                + " AND COUNT != 4 AND COUNT = 5 AND COUNT < 6 AND COUNT >= 7 AND x = null" },
        { "select diff sum(x) from t group by a order by (sum(x) desc, count) limit 10, a",
          "SELECT DIFF SUM(x) FROM t GROUP BY a ORDER BY (SUM(x) DESC, COUNT ASC) LIMIT 10, a" },
        { "select cum sum(x) from t order by sum(x)", "SELECT CUMULATIVE SUM(x) FROM t ORDER BY SUM(x) ASC" },
        { "select l.x, r.COUNT from (select sum(b) from t group by a) as l outer join (select count from u group by a) r"
                + " using (a, ts(HOUR)) having count > 1 limit 5",
          "SELECT l.x, r.COUNT FROM (SELECT SUM(b) FROM t GROUP BY a) AS l OUTER JOIN (SELECT COUNT FROM u GROUP BY a)"
                + " AS r USING (a, ts(HOUR)) HAVING COUNT > 1 LIMIT 5" },
        { "select sum(b) from (select sum(b) from t) left join (select count from u)",
          "SELECT SUM(b) FROM (SELECT SUM(b) FROM t) LEFT JOIN (SELECT COUNT FROM u)" },
        { "pipe (select sum(b) as s from t group by a | sum(s) as total"
                + " | select diff s where s between 1 and 3 group by a having s > 1 order by s limit 2)",
          "PIPE (SELECT SUM(b) AS 's' FROM t GROUP BY a | SUM(s) AS 'total'"
                + " | DIFF s WHERE s BETWEEN 1 AND 3 GROUP BY a HAVING s > 1 ORDER BY s ASC LIMIT 2)" },
        { "backfill t to 1000", "BACKFILL t TO 1000" },
        { "backfill t between '2012-01-01' and 1000 since version 2 until 3 forced",
          "BACKFILL t BETWEEN '2012-01-01' AND 1000 SINCE VERSION 2 UNTIL VERSION 3" },
        { "clean t between 0 and 86400000 since 1", "CLEAN t BETWEEN 0 AND 86400000 SINCE VERSION 1" },
        { "exit", "exit" },
    };

    @Test
    public void everyStatementPrintsTextThatParsesBack() {
        for (String[] s : STATEMENTS) {
            // The input text is the message, so a failure names the entry. For example, "alter
            // table t add dim n decimal(3)" must print ALTER TABLE t ADD DIMENSION n DECIMAL(3).
            assertEquals(s[0], s[1], AbstractAQLStatement.parse(s[0]).toAQLString());
            // The printed text, parsed again, must print exactly as before.
            assertEquals(s[1], s[1], AbstractAQLStatement.parse(s[1]).toAQLString());
        }
    }

    @Test
    public void backfillCommandsAndScripts() {
        // The leading ;, the empty ;; and the trailing ; add no statements, so three remain. A
        // lone ";" is still an error, as syntaxErrorsCarryTheirPosition shows.
        List<AbstractAQLStatement> stmts = AbstractAQLStatement.parseMulti(";select backfillid from backfill;;"
                + " SELECT BACKFILLSTATUS FROM BACKFILL WHERE BACKFILLID = 'j1'; delete from backfill where backfillid='j2';");
        assertEquals(3, stmts.size());
        BackfillCommandStatement list = (BackfillCommandStatement) stmts.get(0);
        BackfillCommandStatement status = (BackfillCommandStatement) stmts.get(1);
        BackfillCommandStatement delete = (BackfillCommandStatement) stmts.get(2);
        assertEquals(BackfillCommandStatement.Command.LIST, list.cmd);
        // LIST takes no id.
        assertNull(list.id);
        assertEquals(BackfillCommandStatement.Command.STATUS, status.cmd);
        assertEquals("j1", status.id);
        assertEquals(BackfillCommandStatement.Command.DELETE, delete.cmd);
        assertEquals("j2", delete.id);
        // forced is set even with no range or version given.
        assertTrue(((BackFillDataStatement) AbstractAQLStatement.parse("backfill t forced")).forced);
    }

    /**
     * Returns the RecognitionException behind the ParseException, and fails the test when the text
     * parses.
     */
    private static RecognitionException syntaxError(String aql) {
        try {
            AbstractAQLStatement.parseMulti(aql);
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot recognize AQL syntax -- "));
            return (RecognitionException) e.getCause();
        }
        throw new AssertionError("parsed: " + aql);
    }

    @Test
    public void syntaxErrorsCarryTheirPosition() {
        String junk = "select x from t junk";
        RecognitionException e = syntaxError(junk);
        assertEquals(1, e.line);
        // Columns count from 0, so the word junk starts at 16 after "select x from t ".
        assertEquals(16, e.charPositionInLine);
        // The report is the text before the error, a newline, 16 spaces, ^^^, then the rest of the
        // input.
        assertEquals("select x from t \n                ^^^junk", AQL.reportRecognitionException(junk, e));

        e = syntaxError("select x\nfrom t\nwhere");
        // Lines count from 1. Column 5 is just past "where" at the end of input, where a condition
        // was expected.
        assertEquals(3, e.line);
        assertEquals(5, e.charPositionInLine);
        // An unclosed quote fails where it opens.
        assertEquals(24, syntaxError("select x from t where a='b").charPositionInLine);
        // A second statement needs a separator.
        assertEquals(16, syntaxError("select x from t select y from t").charPositionInLine);
        // Input without a statement is an error, not an empty script.
        assertEquals(1, syntaxError(";").charPositionInLine);

        // The Cli runs old-style commands when AQL fails on their first word.
        for (String old : new String[] { "show t", "?", "quit", "set a=b", "flush t", "help" }) {
            e = syntaxError(old);
            assertEquals(old, 1, e.line);
            assertEquals(old, 0, e.charPositionInLine);
        }
    }

    /** The entry rules that other parts of the program call on fragments of AQL. */
    @Test
    public void fragmentsParseAndPrintBack() throws Exception {
        // Each parse call is wrapped in a Callable so the loop can run it and compare its
        // printing. For example, "sum(x)/count as m" prints as (SUM(x) / COUNT) AS 'm', with the
        // division bracketed and the alias quoted.
        Object[][] fragments = {
            { (Callable<AQLPrintable>) () -> SelectExpression.parseSelectExpression("sum(x)/count as m"),
              "(SUM(x) / COUNT) AS 'm'" },
            { (Callable<AQLPrintable>) () -> BaseSelect.parseAQL("approx top(x)"), "APPROX TOP(x)" },
            { (Callable<AQLPrintable>) () -> PostProcessStatement.parse("| sum(s) group by a"), "| SUM(s) GROUP BY a" },
            { (Callable<AQLPrintable>) () -> AbstractBagExpression.parse("'it\\'s' AND NOT ('b' OR c)"), "'it\\'s' AND NOT ('b' OR 'c')" },
            { (Callable<AQLPrintable>) () -> ColumnDefinition.parseAQL("`day` TIME('UTC',DAY)"), "`day` TIME('UTC',DAY)" },
            { (Callable<AQLPrintable>) () -> DataType.parseAQL("LONG(1000)"), "LONG(1000)" },
            { (Callable<AQLPrintable>) () -> AbstractHavingCondition.parse("count > 1 and (x <= 2.5)"), "COUNT > 1 AND (x <= 2.5)" },
            { (Callable<AQLPrintable>) () -> TableSelectStatement.parse("select COUNT from t where idt between 5 and 6 and idu between 7 and 8"),
              "SELECT COUNT FROM t WHERE idt BETWEEN 5 AND 6 AND idu BETWEEN 7 AND 8" },
            { (Callable<AQLPrintable>) () -> CreateTableStatement.fromAQL("t", new String[] { "a LONG", "b STRING" }, "default", null),
              "create table t (a LONG,\nb STRING) storage default " },
        };
        // call() passes any parse exception up, and the test method declares Exception.
        for (Object[] f : fragments)
            assertEquals(f[1], ((Callable<AQLPrintable>) f[0]).call().toAQLString());

        // A comma-separated list gives one SelectExpression per item.
        assertEquals(2, SelectExpression.parseMultipleAQLSelects("count, sum(x)").size());
        TimeBucketDef.CustomTimeBucket custom = (TimeBucketDef.CustomTimeBucket)
                TimeBucketDef.parseTimeBucketDef("'custom'(3600000)").getLastBucket();
        // The size in parentheses after the custom bucket's name is kept as a long.
        assertEquals(3600000L, custom.getCustomSize());

        // A WHERE clause is always an AndExpression, even with one condition.
        EqualityCondition id = (EqualityCondition) ((AndExpression) TableSelectStatement.parse(
                "select LAST(data) from _evs_t where tableVersion='global'").getWhere()).expressions.get(0);
        // The first condition of the AndExpression keeps the dimension name as written.
        assertEquals("tableVersion", id.getDimName());
        // a value's backslashes and quotes survive printing and parsing back
        for (String v : new String[] { "a\\", "a\\'b\\\\c" }) {
            // AQL.asAQLString quotes and escapes v. Parsing gives back the original value, a
            // trailing backslash included.
            id = (EqualityCondition) ((AndExpression) TableSelectStatement.parse(
                    "select count from t where r = " + AQL.asAQLString(v)).getWhere()).expressions.get(0);
            assertEquals(v, id.values.get(0));
        }

        try {
            // This entry rule reports the failed input in quotes, unlike parseMulti's "Cannot
            // recognize AQL syntax -- " prefix.
            AbstractSelectStatement.parse("select from t");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot recognize AQL syntax 'select from t'"));
        }
    }
}
