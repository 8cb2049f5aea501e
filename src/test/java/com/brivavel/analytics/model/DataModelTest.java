/*
 * Checks a table definition parsed from JSON and what its dimensions do with raw values: the
 * definition must print back to the same JSON, each dimension type must turn a value into the row
 * and column components stored for each bucket choice, and a range query's slice constraint must
 * read back exactly the events in its range. TABLE is built once and shared by every test. The
 * helpers dim, stored and read look up a dimension by name and drive generateBucketChoices,
 * getChoices, parse and getSliceConstraint in turn, so each test compares plain lists of values or
 * event indices.
 */
package com.brivavel.analytics.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraint;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.model.dim.EnumDim;
import com.brivavel.util.WhereGroupOption;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;

/**
 * A table definition read from JSON, its dimensions' buckets, and the slice constraints
 * of range queries.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DataModelTest {

    // Every single quote becomes a double quote, so fixtures need no escaping; a fixture value
    // cannot itself contain an apostrophe.
    private static JSONObject json(String singleQuoted) {
        return (JSONObject) JSONValue.parse(singleQuoted.replace('\'', '"'));
    }

    // Nine columns, ids 0 to 8, one of each type plus a second TIME with its own zone. Buckets
    // come in three forms: unit names for TIME, 'id' strings for LONG and DOUBLE, and 'size' for
    // DECIMAL, where precision 2 makes size 100 the unit 1.00 and 25 the unit 0.25.
    private static final TableDef TABLE = TableDef.parseJSON(json("{'name':'trades','version':3,'storage':'MEM','data':["
            + "{'name':'t','type':'TIME','id':0,'buckets':['DAY','HOUR']},"
            + "{'name':'qty','type':'LONG','id':1,'buckets':[{'id':'100'},{'id':'10'}]},"
            + "{'name':'px','type':'DOUBLE','id':2,'buckets':[{'id':'10.0'},{'id':'*'}]},"
            + "{'name':'amt','type':'DECIMAL','id':3,'precision':2,'buckets':[{'size':100},{'size':25}]},"
            + "{'name':'sym','type':'STRING','id':4},"
            + "{'name':'side','type':'ENUM','id':5,'choices':['sell','buy']},"
            + "{'name':'page','type':'PATH','id':6,'delim':'/'},"
            + "{'name':'tags','type':'BAG','id':7},"
            + "{'name':'local','type':'TIME','id':8,'timezone':'America/New_York','buckets':['DAY']}],"
            + "'queries':[{'select':'count','patterns':[{'where':['qty'],'group':['t']}]}],"
            + "'properties':{'event_store_type':'internal'}}"));

    private static Dimension dim(String name) {
        return TABLE.dims()[TABLE.types().indexOf(name)];
    }

    // A choice may have only a row or only a column; the missing half shows as null in the
    // expected lists.
    private static Object value(Component c) {
        return c == null ? null : c.value();
    }

    /**
     * The row and column values, in turn for each choice, that a model of the dimension stores for
     * a raw value, as Jbird.expandRCChoices asks for them.
     */
    private static List<Object> stored(Dimension d, WhereGroupOption option, int pair, Object raw) {
        // The choices are indexed first by the option's ordinal and then by pair. For qty, pair 0
        // has no row and the 100 bucket as column, and pair 1 has the 100 bucket as row and the 10
        // bucket as column.
        Dimension.BucketPair bp = d.generateBucketChoices()[option.ordinal()][pair];
        List<Object> values = new ArrayList<Object>();
        // Each place the value is stored adds two entries, row then column, so a path or bag
        // stored in several places gives a flat list of pairs.
        for (RowCol rc : d.getChoices(d.parse(raw), bp.getKey(), bp.getValue())) {
            values.add(value(rc.row()));
            values.add(value(rc.col()));
        }
        return values;
    }

    private static long ms(String isoInstant) {
        return Instant.parse(isoInstant).toEpochMilli();
    }

    // Only ParseException counts as refusal; any other exception escapes and fails the test.
    private static void assertRefused(Dimension d, String raw) {
        try {
            d.parse(raw);
            fail(d.name + " took '" + raw + "'");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void tableJsonParsesAndPrintsBack() {
        assertEquals("trades", TABLE.name);
        assertEquals(3, TABLE.version);
        assertEquals(Arrays.asList("t", "qty", "px", "amt", "sym", "side", "page", "tags", "local"),
                Arrays.asList(TABLE.types().dimNames));
        assertEquals(1, TABLE.queryTemplates().length);

        JSONObject printed = TABLE.json();
        TableDef back = TableDef.parseJSON(printed);
        // Printing the reparsed definition must give the same JSON, and TableDef equality must
        // hold as well.
        assertEquals(printed, back.json());
        assertEquals(TABLE, back);
        assertEquals(Arrays.asList("1.00", "0.25"), ((AbstractRangeDim) back.dims()[3]).bucketIds());
        assertEquals(Arrays.asList("sell", "buy"), ((EnumDim) back.dims()[5]).choices);
        // a table's event_store_ properties override its database's event store
        assertEquals("internal", back.eventStoreProps().getProperty("type"));
    }

    @Test
    public void rangeDimensionsBucketValues() {
        WhereGroupOption w = WhereGroupOption.WHERE;
        Dimension qty = dim("qty");
        // Pair 0 floors to the 100 bucket, so 250 gives column 200 and no row.
        assertEquals(Arrays.asList(null, 200L), stored(qty, w, 0, 250));
        assertEquals(Arrays.asList(200L, 250L), stored(qty, w, 1, 250));
        assertEquals(Arrays.asList(200L, 200L), stored(qty, w, 1, "200"));
        // Flooring goes toward minus infinity: -15 gives row -100 and column -20, not 0 and -10.
        assertEquals(Arrays.asList(-100L, -20L), stored(qty, w, 1, -15L));
        assertRefused(qty, "ten");

        Dimension px = dim("px");
        // The '*' bucket leaves the value as it is, so 23.5 keeps its column value, while its row
        // floors to the 10.0 bucket.
        assertEquals(Arrays.asList(20.0, 23.5), stored(px, w, 1, 23.5));
        assertEquals(Arrays.asList(20.0, 20.0), stored(px, w, 1, "20"));
        assertEquals(Arrays.asList(-10.0, -0.5), stored(px, w, 1, -0.5));
        assertRefused(px, "abc");

        Dimension amt = dim("amt");
        // With precision 2, 3.37 floors to 3.0 in the 1.00 bucket and to 3.25 in the 0.25 bucket.
        assertEquals(Arrays.asList(3.0, 3.25), stored(amt, w, 1, 3.37));
        assertEquals(Arrays.asList(3.0, 3.25), stored(amt, w, 1, "3.25"));
        assertEquals(Arrays.asList(-1.0, -0.25), stored(amt, w, 1, -0.1));
        assertRefused(amt, "x");

        Dimension t = dim("t");
        // A zoneless timestamp on this column reads as UTC: the row is the start of its day and
        // the column the start of its hour, so 12:34:56 becomes 12:00.
        assertEquals(Arrays.asList(ms("2013-05-01T00:00:00Z"), ms("2013-05-01T12:00:00Z")),
                stored(t, w, 1, "2013-05-01 12:34:56"));
        assertEquals(Arrays.asList(ms("2013-05-02T00:00:00Z"), ms("2013-05-02T00:00:00Z")),
                stored(t, w, 1, "2013-05-02"));
        assertEquals(Arrays.asList(ms("2013-05-01T00:00:00Z"), ms("2013-05-01T12:00:00Z")),
                stored(t, w, 1, ms("2013-05-01T12:00:00Z")));
        assertRefused(t, "yesterday");

        // days start at midnight in the column's own zone; a time without a zone is read in it
        Dimension local = dim("local");
        // 02:00Z on 1 May is 22:00 on 30 April in New York (UTC-4 in May), so the day starts at 30
        // April 00:00 local, which is 04:00Z.
        assertEquals(Arrays.asList(null, ms("2013-04-30T04:00:00Z")), stored(local, w, 0, "2013-05-01T02:00:00Z"));
        // The same clock reading without a zone is taken as 02:00 New York time on 1 May, whose
        // day starts at 04:00Z on 1 May.
        assertEquals(Arrays.asList(null, ms("2013-05-01T04:00:00Z")), stored(local, w, 0, "2013-05-01 02:00"));
    }

    @Test
    public void equalityDimensionsPlaceValues() {
        WhereGroupOption w = WhereGroupOption.WHERE, g = WhereGroupOption.GROUP;
        Dimension sym = dim("sym");
        // Surrounding spaces are trimmed; WHERE puts the value in the row and GROUP puts it in the
        // column.
        assertEquals(Arrays.asList("IBM", null), stored(sym, w, 0, " IBM "));
        assertEquals(Arrays.asList(null, "IBM"), stored(sym, g, 0, "IBM"));
        assertNull(sym.parse("  "));

        EnumDim side = (EnumDim) dim("side");
        // An enum refuses an unknown choice with IllegalArgumentException, not the ParseException
        // that assertRefused expects.
        assertEquals(Arrays.asList("buy", null), stored(side, w, 0, "buy"));
        try {
            side.parse("hold");
            fail("enum took a value that is not a choice");
        } catch (IllegalArgumentException expected) {
        }
        // enums sort in the order of their choices
        assertTrue(side.indexOrder.compare(side.parse("sell"), side.parse("buy")) < 0);

        // a path is stored in the row of each of its prefixes
        Dimension page = dim("page");
        assertEquals(Arrays.asList("/a/*", null, "/a/b/*", null, "/a/b/c", null), stored(page, w, 0, "a/b/c"));
        assertEquals(Arrays.asList(null, "a/*"), stored(page, g, 0, "/a/b/c"));
        // Under BOTH, pair 1 puts each prefix in the row and the next part in the column, so the
        // full path pairs with "/".
        assertEquals(Arrays.asList("/a/*", "b/*", "/a/b/*", "c", "/a/b/c", "/"),
                stored(page, WhereGroupOption.BOTH, 1, "/a/b/c"));
        // a blank path, as a missing column is filled, is the root
        assertEquals(stored(page, g, 0, "/"), stored(page, g, 0, ""));

        // a bag is stored once for each distinct word; text that is not a JSON array is one word
        Dimension tags = dim("tags");
        // The repeated b is stored once, and a comes out before b though b was written first.
        assertEquals(Arrays.asList("a", null, "b", null), stored(tags, w, 0, "[\"b\",\"a\",\"b\"]"));
        assertEquals(Arrays.asList(null, "x y"), stored(tags, g, 0, "x y"));
        // a null item is no word
        assertEquals(Arrays.asList("a", null), stored(tags, w, 0, "[\"a\",null]"));
    }

    @Test
    public void eventKeysMatchColumnsAsTheUnknownColumnCheckMatchesThem() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("t", 1000L);
        event.put("SYM", "IBM");
        // "SYM" in the event fills column "sym", so key matching ignores case.
        assertEquals("IBM", TABLE.types().toValues(event, true, false)[TABLE.types().indexOf("sym")]);
    }

    /**
     * The events a range query reads back. Each event is stored, as Jbird stores it, in every
     * where-model of the dimension; each slice reads the columns of its row from minCol to maxCol
     * inclusive, as storage does, and the constraint filters what is read.
     */
    private static List<Integer> read(Dimension d, List<Object> events, Object lower, Object upper) {
        // Events are stored under every WHERE pair, so each event sits in one cell at each bucket
        // level.
        Map<List<Component>, List<Integer>> cells = new HashMap<List<Component>, List<Integer>>();
        for (Dimension.BucketPair bp : d.generateBucketChoices()[WhereGroupOption.WHERE.ordinal()]) {
            for (int i = 0; i < events.size(); i++) {
                RowCol rc = d.getChoices(d.parse(events.get(i)), bp.getKey(), bp.getValue())[0];
                List<Component> key = Arrays.asList(rc.row(), rc.col());
                if (!cells.containsKey(key))
                    cells.put(key, new ArrayList<Integer>());
                cells.get(key).add(i);
            }
        }
        // Passing null to parseGroup means the query has no grouping on this dimension.
        ISliceConstraint constraint = d.getSliceConstraint(new RangeCondition(d.name, lower, upper), d.parseGroup(null));
        List<Integer> read = new ArrayList<Integer>();
        for (Object o : constraint.getSlices()) {
            SliceConstraint slice = (SliceConstraint) o;
            for (Map.Entry<List<Component>, List<Integer>> cell : cells.entrySet()) {
                Component row = cell.getKey().get(0), col = cell.getKey().get(1);
                // A cell is read when its row is the slice's row, its column is at the same bucket
                // level as minCol and lies within [minCol, maxCol], and the constraint accepts it.
                if (Objects.equals(row, slice.row) && col.sameBucket(slice.minCol) && slice.minCol.compareTo(col) <= 0
                        && col.compareTo(slice.maxCol) <= 0 && constraint.apply(col))
                    read.addAll(cell.getValue());
            }
        }
        // Duplicates are kept, so an event read through two overlapping slices appears twice and
        // fails the equality with between.
        Collections.sort(read);
        return read;
    }

    // Gives from up to toExclusive - 1, matching a range whose upper bound is excluded.
    private static List<Integer> between(int from, int toExclusive) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = from; i < toExclusive; i++)
            list.add(i);
        return list;
    }

    @Test
    public void sliceConstraintKeepsExactlyTheKeysOfItsRange() {
        // Buckets of 100, 10 and 1. The query range crosses zero and is cut short at both ends, so
        // an edge key that is dropped or read twice shows up in the comparison.
        Dimension n = DimensionFactory.parseJSON(json("{'name':'n','type':'LONG','id':0,'buckets':[{'id':'100'},{'id':'10'},{'id':'1'}]}"));
        List<Object> longs = new ArrayList<Object>();
        for (long v = -150; v < 350; v++)
            longs.add(v);
        // event i holds i - 150, so [-37, 237) is events 113 to 386
        assertEquals(between(113, 387), read(n, longs, -37L, 237L));

        // With precision 2 these sizes are 1.00, 0.25 and 0.01, so the levels nest just as 100, 10
        // and 1 do for the longs.
        Dimension d = DimensionFactory.parseJSON(json("{'name':'d','type':'DECIMAL','id':0,'precision':2,'buckets':[{'size':100},{'size':25},{'size':1}]}"));
        List<Object> decimals = new ArrayList<Object>();
        for (int i = -300; i < 300; i++)
            decimals.add(i / 100.0);
        // event i holds (i - 300) / 100, so [-2.37, 0.12) is events 63 to 311
        assertEquals(between(63, 312), read(d, decimals, -2.37, 0.12));
    }
}
