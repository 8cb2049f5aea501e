package com.brivavel.analytics.loadgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.Dimension;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.junit.Test;

/**
 * The value generators that the load generator builds per dimension from a spec
 * (ValueGeneratorFactory.canonicalVG), for a table as the server describes it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ValueGeneratorFactoryTest {

    static {
        Config.setAllStorage(StorageType.MEM);
    }

    private static final TableDef TABLE = TableDef.fromAQL("CREATE TABLE gen (t TIME, s STRING, b BAG, p PATH, "
            + "l LONG, d DOUBLE, dec DECIMAL(2), e ENUM('x','y'))");

    private final Random r = new Random(7);

    private static Dimension dim(String name) {
        return TABLE.dims()[TABLE.types().indexOf(name)];
    }

    private List<Object> values(String dim, String spec, int n) {
        return canonical(dim, spec).get(n);
    }

    private ValueGenerator canonical(String dim, String spec) {
        return ValueGeneratorFactory.canonicalVG(r, dim(dim), spec);
    }

    private void refused(String dim, String spec, String message) {
        try {
            canonical(dim, spec).get(3);
            fail("accepted " + spec + " for " + dim);
        } catch (IllegalArgumentException exn) {
            assertTrue(exn.getMessage(), exn.getMessage().contains(message));
        }
    }

    /** Every spec the factory offers (the GUI menus) makes values that the column parses. */
    @Test
    public void everyOfferedSpecMakesValuesOfItsColumn() {
        for (Dimension d : TABLE.dims()) {
            for (String spec : ValueGeneratorFactory.getOptions(d)) {
                ValueGenerator vg = ValueGeneratorFactory.canonicalVG(r, d, spec);
                assertNotNull(d.name + " " + spec, vg);
                for (Object v : vg.get(5)) {
                    assertNotNull(d.name + " " + spec, v);
                    d.parse(v);
                }
            }
        }
        // no spec: the first one offered
        assertEquals("realtime", ValueGeneratorFactory.canonicalVG(r, dim("t"), "").toString());
    }

    @Test
    public void genericSpecsOnAnyColumn() {
        // const gives the plain value, not the column's component
        assertEquals(Arrays.asList(7L, 7L), values("l", "const(7)", 2));
        assertEquals(Arrays.asList("zz"), values("s", "const(zz)", 1));
        assertEquals(Arrays.asList("/a/b"), values("p", "const(/a/b)", 1));

        // long ranges include both ends, double ranges exclude the top
        Set<Object> seen = new HashSet<Object>(values("l", "range(3;5)", 200));
        assertEquals(new HashSet<Object>(Arrays.asList(3L, 4L, 5L)), seen);
        for (Object v : values("d", "range(0;1)", 200))
            assertTrue(v + "", (Double) v >= 0 && (Double) v < 1);
        for (Object v : values("s", "range(1;2)", 50))
            assertTrue(v + "", v.equals("1") || v.equals("2"));

        // choices are typed by the column
        assertEquals(new HashSet<Object>(Arrays.asList(1L, 2L)), new HashSet<Object>(values("l", "choose(1;2)", 100)));
        assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), new HashSet<Object>(values("s", "choice(a;b)", 100)));

        // a walk starts at its start and steps within [min, max]
        List<Object> walk = values("l", "walk(10;-1;1)", 100);
        assertEquals(10L, walk.get(0));
        for (int i = 1; i < walk.size(); i++)
            assertTrue(Math.abs((Long) walk.get(i) - (Long) walk.get(i - 1)) <= 1);
        List<Object> dwalk = values("d", "walk(1.5;0;0.5)", 20);
        assertEquals(1.5, dwalk.get(0));
        for (int i = 1; i < dwalk.size(); i++)
            assertTrue((Double) dwalk.get(i) >= (Double) dwalk.get(i - 1));
    }

    @Test
    public void familiesOfEachColumnType() {
        // TIME: one-second-march steps by 10..999 ms, diurnal only moves forward
        List<Object> march = values("t", "one-second-march", 50);
        for (int i = 1; i < march.size(); i++) {
            long dt = (Long) march.get(i) - (Long) march.get(i - 1);
            assertTrue("" + dt, dt >= 10 && dt < 1000);
        }
        List<Object> diurnal = values("t", "diurnal", 50);
        for (int i = 1; i < diurnal.size(); i++)
            assertTrue((Long) diurnal.get(i) >= (Long) diurnal.get(i - 1) + 500);

        // PATH: dc-rack-m counts with the first part fastest; twoints is two numbers
        assertEquals(Arrays.asList("/dc0/rack00/m00", "/dc1/rack00/m00"), values("p", "dc-rack-m", 2));
        assertEquals(Arrays.asList("/dc6/rack00/m00", "/dc7/rack00/m00", "/dc0/rack01/m00"),
                values("p", "dc-rack-m", 11).subList(6, 9));
        assertTrue(((String) values("p", "twoints", 1).get(0)).matches("/\\d+/\\d+"));
        // file<c><name> reads the lines of traces/<name> in order
        assertEquals(Arrays.asList("alice", "bob"), values("p", "file-usernames.txt", 2));

        // STRING: id(N) zero-pads to four digits, ip_skewed octets stay within 0..255
        assertEquals(new HashSet<Object>(Arrays.asList("0000", "0001", "0002")),
                new HashSet<Object>(values("s", "id(3)_skewed", 200)));
        for (Object ip : values("s", "ip_skewed", 100)) {
            for (String octet : ((String) ip).split("\\."))
                assertTrue(ip + "", Integer.parseInt(octet) <= 255);
        }
        assertTrue(new HashSet<Object>(Arrays.asList("GET", "POST")).containsAll(values("s", "get/post", 20)));

        // BAG: a JSON list of 1 to 9 of the string family's values
        for (Object bag : values("b", "ok/error", 50)) {
            JSONArray items = (JSONArray) JSONValue.parse((String) bag);
            assertTrue(bag + "", items.size() >= 1 && items.size() <= 9);
            assertTrue(Arrays.asList("OK", "ERROR").containsAll(items));
        }

        // LONG: for(start;inc) and inc(start) count up
        assertEquals(Arrays.asList(5L, 7L, 9L), values("l", "for(5;2)", 3));
        assertEquals(Arrays.asList(3L, 4L), values("l", "inc(3)", 2));
        for (Object v : values("l", "walk-0-100-1", 100))
            assertTrue(v + "", (Long) v >= 0 && (Long) v <= 100);

        // ENUM: the column's own choices
        assertTrue(Arrays.asList("x", "y").containsAll(values("e", "default", 20)));
    }

    @Test
    public void specsItRefuses() {
        refused("b", "range(1;5)", "Cannot generate range values on a non range dimension");
        refused("l", "range(1,5)", "No ';' range separator");
        refused("l", "range(5;3)", "max(3) is less than min(5)");
        refused("s", "walk(1;0;1)", "Random walk does not apply to type StringDim");
        refused("l", "walk(1;0)", "Three parameters needed for walk(start, min, max)");
        refused("l", "walk-0-100", "Expected 'walk-min-max-speed'");
        refused("l", "for(1;2;3)", "Too many params");
        refused("l", "for(a)", "Unable to parse parameters as numeric");
        refused("d", "ip", "Unknown value generator type 'ip'");
        // a missing trace file gives no generator, which the app then refuses
        assertEquals(null, canonical("p", "filechoice-nosuch.txt"));
    }

    /** The app's event generator: one value per column, ending when any column ends. */
    @Test
    public void muxEndsWithItsShortestColumnAndTruncates() {
        ValueGenerator<String> lines = canonical("p", "file-usernames.txt");
        ValueGenerator<Object[]> events = ValueGeneratorFactory.mux(new ValueGenerator[] {
                canonical("l", "for(0;1)"), ValueGeneratorFactory.truncate(lines, 3) });
        Object[][] all = events.gatherAll(new Object[0][]);
        assertEquals(20, all.length);
        assertEquals(Arrays.asList(0L, "ali"), Arrays.asList(all[0]));
        assertEquals(Arrays.asList(1L, "bob"), Arrays.asList(all[1]));
        assertFalse(events.hasNext());

        events = ValueGeneratorFactory.mux(new ValueGenerator[] { canonical("l", "const(1)") });
        events.setLimit(2);
        assertEquals(2, events.gatherAll(new Object[0][]).length);
    }
}
