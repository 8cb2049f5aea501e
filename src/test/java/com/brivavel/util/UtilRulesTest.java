package com.brivavel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.DecimalDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DoubleDim;
import com.brivavel.analytics.model.dim.LongDim;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.util.join.JoinType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.UnsignedBytes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Issue 2: the rules of the foundation classes that the jobs rest on.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class UtilRulesTest {

    /** The order of stored components: unsigned bytes from the type byte on, as CompositeType compares. */
    private static void assertAscending(byte[]... wrapped) {
        Comparator<byte[]> unsigned = UnsignedBytes.lexicographicalComparator();
        for (int i = 1; i < wrapped.length; i++) {
            byte[] a = Arrays.copyOfRange(wrapped[i - 1], 2, wrapped[i - 1].length);
            byte[] b = Arrays.copyOfRange(wrapped[i], 2, wrapped[i].length);
            assertTrue("component " + i + " sorts after the one before", unsigned.compare(a, b) < 0);
        }
    }

    @Test
    public void componentBytesSortLikeTheirValuesAndDecodeBack() {
        LongDim n = new LongDim("n", 0);
        long[] longs = { Long.MIN_VALUE, -1L, 0L, 1L, Long.MAX_VALUE };
        byte[][] wrapped = new byte[longs.length + 2][];
        wrapped[0] = Key.NULL_BYTES();
        for (int i = 0; i < longs.length; i++) {
            wrapped[i + 1] = new LongType(longs[i]).getCompBytes();
            assertEquals(Long.valueOf(longs[i]), n.parseCompBytes("", wrapped[i + 1]).value());
        }
        wrapped[longs.length + 1] = Key.INF_POS_BYTES();
        // null first and +infinity last, around the values
        assertAscending(wrapped);
        assertNull(n.parseCompBytes("", Key.NULL_BYTES()));

        DoubleDim x = new DoubleDim("x", 0);
        double[] doubles = { Double.NEGATIVE_INFINITY, -2.5, -1e-300, 0.0, 1e-300, 2.5, Double.POSITIVE_INFINITY };
        wrapped = new byte[doubles.length][];
        for (int i = 0; i < doubles.length; i++) {
            wrapped[i] = new DoubleType(doubles[i]).getCompBytes();
            assertEquals(Double.valueOf(doubles[i]), x.parseCompBytes("", wrapped[i]).value());
        }
        assertAscending(wrapped);

        DecimalDim d = new DecimalDim("d", 0, 2);
        long[] internals = { -125L, 0L, 125L };
        wrapped = new byte[internals.length][];
        for (int i = 0; i < internals.length; i++) {
            wrapped[i] = new DecimalType(2, internals[i]).getCompBytes();
            assertEquals(Double.valueOf(internals[i] / 100.0), d.parseCompBytes("", wrapped[i]).value());
        }
        assertAscending(wrapped);
    }

    @Test
    public void apropertiesParseArgumentsAndValues() {
        // command-line arguments, as Cli and LoadGeneratorApp read them
        AProperties args = new AProperties(new String[] { "url=local", "exec=select a=b", "advanced", "--debug=INFO" });
        assertEquals("local", args.getProperty("url"));
        assertEquals("select a=b", args.getProperty("exec"));
        assertTrue(args.getBoolean("advanced"));
        assertEquals("INFO", args.getProperty("debug"));
        assertFalse(args.getBoolean("absent"));

        AProperties p = AProperties.fromMap(ImmutableMap.of("strategy_options", ImmutableMap.of("replication_factor", 2),
                "max_active", 20, "vgs", "a,,b", "options", "replication_factor:2, 'dc1' : \"3\""));
        assertEquals("{replication_factor=2}", p.getProperty("strategy_options"));
        assertArrayEquals(new String[] { "a", "", "b" }, p.getList("vgs"));
        assertEquals(ImmutableMap.of("replication_factor", "2", "dc1", "3"), p.getProperties("options", null).asMap());
        assertNull(p.getProperties("absent", null));
        assertEquals("20", p.copyToCamelCase().getProperty("maxActive"));

        // AQL form as a table prints it, hidden keys left out, values quoted
        AProperties shown = AProperties.fromMap(ImmutableMap.of("owner", "it's me", "vgs", "x", "idempotentKey", "id"));
        StringBuilder sb = new StringBuilder();
        shown.toAQLString(sb, Collections.singleton("idempotentKey"));
        assertEquals("PROPERTIES owner='it\\'s me', vgs='x'", sb.toString());
        assertEquals("", new AProperties().toAQLString());
    }

    @Test
    public void eventParsersSplitEventsIntoColumns() {
        DataDef types = new DataDef(new Dimension[] { new StringDim("verb", 0), new StringDim("page", 1) });

        EventParser json = ParseUtils.makeEventParser(types, "json_map");
        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) json.parse("{\"page\":\"/a\",\"extra\":1,\"verb\":\"GET\"}"));
        assertNull(json.parse("{\"verb\":\"GET\"}"));

        EventParser array = ParseUtils.makeEventParser(types, "JSON_ARRAY");
        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) array.parse("[\"GET\",\"/a\"]"));
        try {
            array.parse("{\"verb\":\"GET\"}");
            fail("an object is not an array");
        } catch (IllegalArgumentException expected) {
        }

        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) ParseUtils.makeEventParser(types, "white").parse(" GET\t /a "));

        // fragments: '_' drops a token, a column named twice joins its tokens with a space
        EventParser frag = ParseUtils.makeEventParser(types, "frag(verb; _; page; verb)");
        assertArrayEquals(new Object[] { "GET 1.1", "/a" }, (Object[]) frag.parse("GET x /a 1.1"));
        try {
            ParseUtils.makeEventParser(types, "frag");
            fail("a fragment parser needs its fragments");
        } catch (ParseException expected) {
        }
        try {
            ParseUtils.makeEventParser(types, "xml");
            fail("unknown parser");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void mergesKeepRepeatsOrApplyTheTermPredicate() {
        // heads compare on their first character only; ties come out in iterator order
        Comparator<String> first = new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.charAt(0) - b.charAt(0);
            }
        };
        Iterator<String>[] its = new Iterator[] { Iterators.forArray("1a", "3a", "5a"), Iterators.forArray("1b", "2b", "5b") };
        assertEquals(Arrays.asList("1a", "1b", "2b", "3a", "5a", "5b"),
                Lists.newArrayList(IteratorUtils.mergeRepeats(new String[2], first, its)));

        // ids tagged 'red' and not 'blue', as BoolCrunch merges one sorted id list per term
        AbstractBagExpression expr = new AbstractBagExpression.And();
        expr.add(new AbstractBagExpression.Value("red"));
        expr.add(new AbstractBagExpression.Not(new AbstractBagExpression.Value("blue")));
        Set<String> termSet = expr.terms();
        String[] terms = termSet.toArray(new String[termSet.size()]);
        Map<String, List<Integer>> ids = new HashMap<String, List<Integer>>();
        ids.put("red", Arrays.asList(1, 2, 4, 5));
        ids.put("blue", Arrays.asList(2, 3, 5));
        Iterator<Integer>[] idIts = new Iterator[terms.length];
        for (int i = 0; i < terms.length; i++)
            idIts[i] = ids.get(terms[i]).iterator();
        assertEquals(Arrays.asList(1, 4), Lists.newArrayList(
                IteratorUtils.mergeBoolean(new Integer[terms.length], idIts, expr.fMatches(terms), Ordering.natural())));
    }

    private static List<List<Integer>> join(JoinType type) {
        List<Iterator<Integer>> its = Arrays.asList(Iterators.forArray(1, 2, 4), Iterators.forArray(1, 3, 4));
        return Lists.newArrayList(IteratorUtils.join(type, its, Ordering.<Integer> natural().nullsLast()));
    }

    private static List<Integer> row(Integer a, Integer b) {
        return Arrays.asList(a, b);
    }

    @Test
    public void joinTypePicksTheJoin() {
        assertEquals(Arrays.asList(row(1, 1), row(4, 4)), join(JoinType.INNER));
        assertEquals(Arrays.asList(row(1, 1), row(2, null), row(null, 3), row(4, 4)), join(JoinType.OUTER));
        assertEquals(Arrays.asList(row(1, 1), row(2, null), row(4, 4)), join(JoinType.LEFT));
        assertEquals(Arrays.asList(row(1, 1), row(null, 3), row(4, 4)), join(JoinType.RIGHT));
    }

    @Test
    public void templateFillsVariablesAndEncodesUrlVariables() {
        StringTemplate t = StringTemplate.parse(" http://h/${path}/q?x=$[arg]&n=${n} ");
        assertEquals("http://h/${path}/q?x=$[arg]&n=${n}", t.toString());
        Map vars = new HashMap();
        vars.put("path", "a/b");
        vars.put("arg", "a b&c");
        vars.put("n", 5L);
        assertEquals("http://h/a/b/q?x=a+b%26c&n=5", t.compose(vars));
        vars.remove("n");
        try {
            t.compose(vars);
            fail("a missing variable");
        } catch (IllegalArgumentException expected) {
        }
        try {
            StringTemplate.parse("http://h/${path");
            fail("an unclosed variable");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void pagesShareOneCountingIterator() {
        // as DataResource serves pages [from, to) of one cached result
        CountingIterator<Integer> results = new CountingIterator<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9).iterator());
        assertEquals(Arrays.asList(0, 1, 2), Lists.newArrayList(new PageIterator<Integer>(results, 0, 2)));
        // nothing past the page was read, so the next page starts where this one ended
        assertEquals(3, results.nextIndex());
        assertEquals(Arrays.asList(3, 4, 5), Lists.newArrayList(new PageIterator<Integer>(results, 3, 5)));
        assertEquals(Arrays.asList(8, 9), Lists.newArrayList(new PageIterator<Integer>(results, 8, Integer.MAX_VALUE - 1)));
    }
}
