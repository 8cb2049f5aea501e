/*
 * Checks that the component bytes of long, double and decimal values sort in unsigned byte order
 * the same way as the values, and that they parse back through their dimensions. It also checks
 * that the parsers ParseUtils builds split an event into an array in DataDef column order.
 * assertAscending compares neighbouring encodings after skipping their first two bytes.
 */
package com.brivavel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.ParseException;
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
import com.google.common.primitives.UnsignedBytes;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/**
 * The rules of the foundation classes that the jobs rest on.
 */
public class UtilRulesTest {

    /** The order of stored components: unsigned bytes from the type byte on, as CompositeType compares. */
    private static void assertAscending(byte[]... wrapped) {
        Comparator<byte[]> unsigned = UnsignedBytes.lexicographicalComparator();
        for (int i = 1; i < wrapped.length; i++) {
            byte[] a = Arrays.copyOfRange(wrapped[i - 1], 2, wrapped[i - 1].length);
            byte[] b = Arrays.copyOfRange(wrapped[i], 2, wrapped[i].length);
            // The comparison is strict, so two adjacent equal encodings fail as well.
            assertTrue("component " + i + " sorts after the one before", unsigned.compare(a, b) < 0);
        }
    }

    @Test
    public void componentBytesSortLikeTheirValuesAndDecodeBack() {
        LongDim n = new LongDim("n", 0);
        long[] longs = { Long.MIN_VALUE, -1L, 0L, 1L, Long.MAX_VALUE };
        // Two extra slots hold the null encoding first and +infinity last.
        byte[][] wrapped = new byte[longs.length + 2][];
        wrapped[0] = Key.NULL_BYTES();
        for (int i = 0; i < longs.length; i++) {
            wrapped[i + 1] = new LongType(longs[i]).getCompBytes();
            assertEquals(Long.valueOf(longs[i]), n.parseCompBytes("", wrapped[i + 1]).value());
        }
        wrapped[longs.length + 1] = Key.INF_POS_BYTES();
        // null first and +infinity last, around the values
        assertAscending(wrapped);
        // The null encoding parses to null, not to a value.
        assertNull(n.parseCompBytes("", Key.NULL_BYTES()));

        DoubleDim x = new DoubleDim("x", 0);
        // Infinities and tiny values on either side of zero test the sign handling, where a wrong
        // encoding would sort negatives after positives.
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
            // With 2 decimals the internal value is scaled by 100: -125 reads back as -1.25.
            assertEquals(Double.valueOf(internals[i] / 100.0), d.parseCompBytes("", wrapped[i]).value());
        }
        assertAscending(wrapped);
    }

    @Test
    public void eventParsersSplitEventsIntoColumns() {
        DataDef types = new DataDef(new Dimension[] { new StringDim("verb", 0), new StringDim("page", 1) });

        // The map parser takes columns by name in DataDef order and ignores extra keys; if a
        // column is missing, the whole result is null.
        EventParser json = ParseUtils.makeEventParser(types, "json_map");
        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) json.parse("{\"page\":\"/a\",\"extra\":1,\"verb\":\"GET\"}"));
        assertNull(json.parse("{\"verb\":\"GET\"}"));

        // The parser name is accepted in either case, here in upper case.
        EventParser array = ParseUtils.makeEventParser(types, "JSON_ARRAY");
        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) array.parse("[\"GET\",\"/a\"]"));
        try {
            array.parse("{\"verb\":\"GET\"}");
            fail("an object is not an array");
        } catch (IllegalArgumentException expected) {
        }

        // The whitespace parser splits on tabs and spaces and ignores them at both ends.
        assertArrayEquals(new Object[] { "GET", "/a" }, (Object[]) ParseUtils.makeEventParser(types, "white").parse(" GET\t /a "));

        // fragments: '_' drops a token, a column named twice joins its tokens with a space
        EventParser frag = ParseUtils.makeEventParser(types, "frag(verb; _; page; verb)");
        // Tokens GET, x, /a, 1.1: verb takes GET, '_' drops x, page takes /a, and verb adds 1.1,
        // giving "GET 1.1".
        assertArrayEquals(new Object[] { "GET 1.1", "/a" }, (Object[]) frag.parse("GET x /a 1.1"));
        // a short line: verb's second token is missing, so verb is missing as a whole
        assertArrayEquals(new Object[] { null, "/a" }, (Object[]) frag.parse("GET x /a"));
        try {
            // A missing fragment list raises ParseException, while an unknown parser name raises
            // IllegalArgumentException.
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
}
