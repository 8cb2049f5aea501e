package com.brivavel.analytics.compute;

import static com.brivavel.analytics.EngineTest.cube;
import static com.brivavel.analytics.EngineTest.insert;
import static com.brivavel.analytics.EngineTest.query;
import static com.brivavel.analytics.EngineTest.row;
import static com.brivavel.analytics.EngineTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavel.analytics.EngineTest;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every aggregate the engine offers, family by family, over five events of two regions.
 * Region n gets q = 2, 6, 4 (inserted in that order, at times 1000, 3600500, 2000) with p = 1.5,
 * 3.0, 2.5 and users a, a, b; region s gets q = 10, 1 with p = 0.5, 4.0 and user c twice.
 */
public class AggregatesTest {

    @BeforeClass
    public static void events() throws IOException {
        EngineTest.memConfig();
        table("{'name':'agg','data':[{'name':'t','type':'TIME','id':0},{'name':'r','type':'STRING','id':1},"
                + "{'name':'q','type':'LONG','id':2},{'name':'p','type':'DOUBLE','id':3},{'name':'u','type':'STRING','id':4},"
                + "{'name':'s','type':'STRING','id':5}]}");
        cube("create cube COUNT, SUM(q), SUM SQUARED(q), MIN(q), MAX(q), AVG(q), VARIANCE(q), STDDEV(q), SUM(p), MAX(p),"
                + " SUM PRODUCT(q, p), COVAR(q, p), CORR(q, p) from agg group by r");
        cube("create cube LATEST(q), EARLIEST(q), LAST(q) from agg group by r");
        cube("create cube APPROX TOP(u, 2) from agg group by r");
        insert("agg", "t,r,q,p,u,s", row(1000L, "n", 2L, 1.5, "a", "on"), row(3600500L, "n", 6L, 3.0, "a", "off"),
                row(2000L, "n", 4L, 2.5, "b", "on"), row(1500L, "s", 10L, 0.5, "c", "on"), row(3601000L, "s", 1L, 4.0, "c", "on"));
    }

    @Test
    public void sumsAndMoments() throws IOException {
        // n: 4+36+16 = 56; variance (56 - 12*12/3)/2 = 4; s: (101 - 11*11/2)/1 = 40.5
        assertEquals(Arrays.asList("[n, 3, 12, 56, 2, 6, 4.0, 4.0, 2.0, 7.0, 3.0]", "[s, 2, 11, 101, 1, 10, 5.5, 40.5, "
                + Math.sqrt(40.5) + ", 4.5, 4.0]"), query("select COUNT, SUM(q), SUM SQUARED(q), MIN(q), MAX(q), AVG(q),"
                + " VARIANCE(q), STDDEV(q), SUM(p), MAX(p) from agg group by r"));
        // n: sum q*p = 3+18+10 = 31, covariance (31 - 12*7/3)/3 = 1 over the whole population;
        // the correlation rescales it to the sample: 1*3/2 / (2 * sqrt((17.5 - 49/3)/2))
        ResultsSet rows = EngineTest.sm.query("select SUM PRODUCT(q, p), COVAR(q, p), CORR(q, p) from agg group by r");
        assertMoments(rows.next(), 31.0, 1.0, 1.5 / (2 * Math.sqrt(7.0 / 12)));
        // s: (9 - 11*4.5/2)/2 = -7.875; two points lie on a falling line
        assertMoments(rows.next(), 9.0, -7.875, -1.0);
    }

    private static void assertMoments(ResultsRow row, double sumProduct, double covar, double corr) {
        assertEquals(sumProduct, row.getDouble(0), 1e-9);
        assertEquals(covar, row.getDouble(1), 1e-9);
        assertEquals(corr, row.getDouble(2), 1e-9);
    }

    @Test
    public void latestEarliestAndLastReceived() throws IOException {
        // n's latest time is 3600500 (q=6), its earliest 1000 (q=2), and q=4 came last
        assertEquals(Arrays.asList("[n, 6, 2, 4]", "[s, 1, 10, 1]"),
                query("select LATEST(q), EARLIEST(q), LAST(q) from agg group by r"));
    }

    @Test
    public void roundingAndDifferences() throws IOException {
        table("{'name':'rnd','data':[{'name':'t','type':'TIME','id':0},{'name':'r','type':'STRING','id':1},"
                + "{'name':'q','type':'LONG','id':2},{'name':'s','type':'STRING','id':3}]}");
        cube("create cube SUM(q) from rnd group by r");
        cube("create cube LAST(s) from rnd group by t(hour)");
        insert("rnd", "t,r,q,s", row(1000L, "m", -1260L, "ab"), row(3601000L, "n", 1250L, "abcd"), row(3602000L, "o", -1234L, "abcd"));
        // as on the Double path: -12.6 rounds to -13, 12.5 to 13; the floor of -12.34 is -13
        assertEquals(Arrays.asList("[m, -1300, -1300]", "[n, 1300, 1200]", "[o, -1200, -1300]"),
                query("select ROUND(SUM(q), -2), FLOOR(SUM(q), -2) from rnd group by r"));
        // the difference of two strings is what the later one adds
        assertEquals(Arrays.asList("[3600000, cd]"), query("select diff LAST(s) from rnd group by t(hour)"));
    }

    @Test
    public void percentileAndApproximateTop() throws IOException {
        table("{'name':'ranks','data':[{'name':'r','type':'STRING','id':0},{'name':'q','type':'LONG','id':1}]}");
        cube("create cube PERCENTILE(q, 50) from ranks group by r");
        insert("ranks", "r,q", row("m", 3L), row("n", 2L), row("n", 6L), row("n", 4L));
        // the cube's 50 is the fraction 0.5, by either name: the value at position int(0.5 * count)
        // of the sorted values, so 3 of 3 and 4 of 2, 4, 6
        assertEquals(Arrays.asList("[m, 3, 3]", "[n, 4, 4]"),
                query("select PERCENTILE(q, 50), PERCENTILE(q, 0.5) from ranks group by r"));
        assertEquals(Arrays.asList("[n, a, 2]", "[n, b, 1]", "[s, c, 2]"), query("select APPROX TOP(u, 2) from agg group by r"));
        // with room for two, c evicts b (count 1) and counts one more: 2, so the counts add up to the 4 events
        table("{'name':'tops','data':[{'name':'r','type':'STRING','id':0},{'name':'u','type':'STRING','id':1}]}");
        cube("create cube APPROX TOP(u, 2, 2) from tops group by r");
        insert("tops", "r,u", row("x", "a"), row("x", "a"), row("x", "b"), row("x", "c"));
        assertEquals(Arrays.asList("[x, a, 2]", "[x, c, 2]"), query("select APPROX TOP(u, 2, 2) from tops group by r"));
        try {
            query("select PERCENTILE(q, 150) from ranks group by r");
            fail();
        } catch (IllegalArgumentException exn) {
            assertEquals("Illegal percentile 150.0 must be less than 100", exn.getMessage());
        }
    }
}
