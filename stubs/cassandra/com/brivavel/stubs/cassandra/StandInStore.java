/*
 * STAND-IN, not Cassandra: the in-memory data of the Cassandra stand-in server (CassandraStandIn).
 * Keyspaces and column families keep their Thrift definitions; each row keeps its cells in the
 * order of the column family's comparator (Bytes, UTF8, Ascii, Long, Integer, Composite), with
 * last-write-wins timestamps, row, column and slice tombstones, and counters.
 * Row keys are kept in unsigned byte order (as a byte-ordered partitioner would).
 */
package com.brivavel.stubs.cassandra;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.CounterColumn;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;

final class StandInStore {

    static final String MARSHAL = "org.apache.cassandra.db.marshal.";
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    /** Unsigned lexicographic order: BytesType, UTF8Type, AsciiType and the row keys. */
    static final Comparator<ByteBuffer> BYTES = (a, b) -> {
        int n = Math.min(a.remaining(), b.remaining());
        for (int i = 0; i < n; i++) {
            int c = (a.get(a.position() + i) & 0xff) - (b.get(b.position() + i) & 0xff);
            if (c != 0)
                return c;
        }
        return a.remaining() - b.remaining();
    };
    /** LongType: 8-byte signed; the empty value sorts first. */
    static final Comparator<ByteBuffer> LONG = (a, b) -> !a.hasRemaining() || !b.hasRemaining()
            ? a.remaining() - b.remaining() : Long.compare(a.getLong(a.position()), b.getLong(b.position()));
    /** IntegerType: signed big-endian varint; the empty value sorts first. */
    static final Comparator<ByteBuffer> INTEGER = (a, b) -> !a.hasRemaining() || !b.hasRemaining()
            ? a.remaining() - b.remaining() : new BigInteger(bytes(a)).compareTo(new BigInteger(bytes(b)));

    /** A value (or tombstone, value null) with its timestamp; counters keep their sum in count. */
    static final class Cell {
        final ByteBuffer value;
        final long ts;
        final long count;

        Cell(ByteBuffer value, long ts, long count) {
            this.value = value;
            this.ts = ts;
            this.count = count;
        }
    }

    /** A slice tombstone over [start, finish] (an empty bound is open). */
    static final class RangeTomb {
        final ByteBuffer start, finish;
        final long ts;

        RangeTomb(ByteBuffer start, ByteBuffer finish, long ts) {
            this.start = start;
            this.finish = finish;
            this.ts = ts;
        }
    }

    static final class Row {
        TreeMap<ByteBuffer, Cell> cells;
        long deletedAt = Long.MIN_VALUE;
        final List<RangeTomb> ranges = new ArrayList<>();

        Row(Comparator<ByteBuffer> cmp) {
            cells = new TreeMap<>(cmp);
        }
    }

    static final class Cf {
        CfDef def;
        Comparator<ByteBuffer> cmp;
        boolean counter;
        final TreeMap<ByteBuffer, Row> rows = new TreeMap<>(BYTES);
    }

    static final class Ks {
        KsDef def;
        final Map<String, Cf> cfs = new LinkedHashMap<>();
    }

    private final Map<String, Ks> keyspaces = new TreeMap<>();
    private String schemaVersion = UUID.randomUUID().toString();
    private long lastMicros;
    private int nextCfId = 1000;

    static InvalidRequestException ire(String why) {
        return new InvalidRequestException(why);
    }

    static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    private static ByteBuffer copy(ByteBuffer b) {
        return b == null ? EMPTY : ByteBuffer.wrap(bytes(b));
    }

    // ----------------------------------------------------------------- comparators

    /** Writes a type name the way Cassandra reports it, with full class names. */
    static String fullName(String type) {
        return type.replace(MARSHAL, "").replaceAll("\\s", "").replaceAll("(\\w+Type)", MARSHAL + "$1");
    }

    static Comparator<ByteBuffer> comparator(String type) throws InvalidRequestException {
        String t = type.replace(MARSHAL, "");
        if (!t.startsWith("CompositeType("))
            return simple(t);
        List<Comparator<ByteBuffer>> parts = new ArrayList<>();
        for (String p : t.substring("CompositeType(".length(), t.length() - 1).split(","))
            parts.add(simple(p));
        return composite(parts);
    }

    private static Comparator<ByteBuffer> simple(String t) throws InvalidRequestException {
        switch (t) {
        case "BytesType":
        case "UTF8Type":
        case "AsciiType":
            return BYTES;
        case "LongType":
            return LONG;
        case "IntegerType":
            return INTEGER;
        default:
            // Other comparators, such as TimeUUIDType or LexicalUUIDType, are refused here, while
            // Cassandra accepts them.
            throw ire("Comparator " + t + " is not served by the stand-in");
        }
    }

    /** CompositeType: components of (2-byte length, bytes, end-of-component byte). */
    private static Comparator<ByteBuffer> composite(List<Comparator<ByteBuffer>> types) {
        return (o1, o2) -> {
            if (!o1.hasRemaining() || !o2.hasRemaining())
                return o1.remaining() == 0 ? (o2.remaining() == 0 ? 0 : -1) : 1;
            ByteBuffer b1 = o1.duplicate(), b2 = o2.duplicate();
            for (int i = 0; b1.hasRemaining() && b2.hasRemaining(); i++) {
                int c = types.get(Math.min(i, types.size() - 1)).compare(component(b1), component(b2));
                if (c != 0)
                    return c;
                c = Integer.compare(Integer.signum(b1.get()), Integer.signum(b2.get()));
                if (c != 0)
                    return c;
            }
            return b1.hasRemaining() ? 1 : (b2.hasRemaining() ? -1 : 0);
        };
    }

    private static ByteBuffer component(ByteBuffer b) {
        int len = b.getShort() & 0xffff;
        ByteBuffer c = b.slice();
        c.limit(len);
        b.position(b.position() + len);
        return c;
    }

    // ----------------------------------------------------------------- schema

    private String newVersion() {
        return schemaVersion = UUID.randomUUID().toString();
    }

    synchronized String schemaVersion() {
        return schemaVersion;
    }

    private Ks ks(String name) throws InvalidRequestException {
        Ks ks = keyspaces.get(name);
        if (ks == null)
            throw ire("Keyspace '" + name + "' does not exist");
        return ks;
    }

    private Cf cf(String ks, String cf) throws InvalidRequestException {
        Cf c = ks(ks).cfs.get(cf);
        if (c == null)
            throw ire("unconfigured columnfamily " + cf);
        return c;
    }

    private static KsDef describe(Ks ks) {
        KsDef d = new KsDef(ks.def);
        List<CfDef> cfs = new ArrayList<>();
        for (Cf cf : ks.cfs.values())
            cfs.add(new CfDef(cf.def));
        return d.setCf_defs(cfs);
    }

    synchronized List<KsDef> describeKeyspaces() {
        List<KsDef> out = new ArrayList<>();
        for (Ks ks : keyspaces.values())
            out.add(describe(ks));
        return out;
    }

    synchronized KsDef describeKeyspace(String name) throws NotFoundException {
        Ks ks = keyspaces.get(name);
        if (ks == null)
            throw new NotFoundException();
        return describe(ks);
    }

    synchronized void checkKeyspace(String name) throws InvalidRequestException {
        ks(name);
    }

    synchronized String addKeyspace(KsDef def) throws InvalidRequestException {
        Ks ks = new Ks();
        ks.def = new KsDef(def).setCf_defs(new ArrayList<CfDef>());
        if (ks.def.strategy_options == null)
            ks.def.setStrategy_options(new TreeMap<String, String>());
        if (def.isSetReplication_factor() && !ks.def.strategy_options.containsKey("replication_factor"))
            ks.def.strategy_options.put("replication_factor", String.valueOf(def.replication_factor));
        if (!def.isSetDurable_writes())
            ks.def.setDurable_writes(true);
        for (CfDef cf : def.cf_defs)
            ks.cfs.put(cf.name, define(new Cf(), cf));
        // A keyspace of the same name is silently replaced here, along with its data, unlike
        // Cassandra, which refuses to add a keyspace that already exists.
        keyspaces.put(def.name, ks);
        return newVersion();
    }

    synchronized String addColumnFamily(CfDef def) throws InvalidRequestException {
        Ks ks = ks(def.keyspace);
        if (ks.cfs.containsKey(def.name))
            throw ire("Cannot add already existing column family \"" + def.name + "\" to keyspace \"" + def.keyspace + "\"");
        ks.cfs.put(def.name, define(new Cf(), def));
        return newVersion();
    }

    synchronized String updateColumnFamily(CfDef def) throws InvalidRequestException {
        Cf cf = ks(def.keyspace).cfs.get(def.name);
        if (cf == null)
            throw ire("Could not find column family definition to modify.");
        define(cf, new CfDef(def).setId(cf.def.id));
        for (Row row : cf.rows.values()) {
            TreeMap<ByteBuffer, Cell> cells = new TreeMap<>(cf.cmp);
            cells.putAll(row.cells);
            row.cells = cells;
        }
        return newVersion();
    }

    synchronized String dropColumnFamily(String ks, String name) throws InvalidRequestException {
        if (ks(ks).cfs.remove(name) == null)
            throw ire("Cannot drop non existing column family '" + name + "' in keyspace '" + ks + "'.");
        return newVersion();
    }

    synchronized void truncate(String ks, String name) throws InvalidRequestException {
        cf(ks, name).rows.clear();
    }

    /** Stores a definition the way Cassandra reports it back: full type names, defaults filled in. */
    private Cf define(Cf cf, CfDef def) throws InvalidRequestException {
        CfDef d = new CfDef(def);
        if (d.column_type == null)
            d.setColumn_type("Standard");
        d.setComparator_type(fullName(d.comparator_type == null ? "BytesType" : d.comparator_type));
        d.setKey_validation_class(fullName(d.key_validation_class == null ? "BytesType" : d.key_validation_class));
        d.setDefault_validation_class(fullName(d.default_validation_class == null ? "BytesType" : d.default_validation_class));
        if (d.column_metadata == null)
            d.setColumn_metadata(new ArrayList<>());
        if (!d.isSetId())
            d.setId(nextCfId++);
        cf.cmp = comparator(d.comparator_type);
        cf.counter = d.default_validation_class.endsWith("CounterColumnType");
        cf.def = d;
        return cf;
    }

    // ----------------------------------------------------------------- writes

    private long micros() {
        return lastMicros = Math.max(lastMicros + 1, System.currentTimeMillis() * 1000);
    }

    private static Row row(Cf cf, ByteBuffer key) {
        Row row = cf.rows.get(key);
        if (row == null)
            cf.rows.put(copy(key), row = new Row(cf.cmp));
        return row;
    }

    synchronized void batchMutate(String ks, Map<ByteBuffer, Map<String, List<Mutation>>> batch) throws InvalidRequestException {
        for (Map.Entry<ByteBuffer, Map<String, List<Mutation>>> byKey : batch.entrySet())
            for (Map.Entry<String, List<Mutation>> e : byKey.getValue().entrySet()) {
                Cf cf = cf(ks, e.getKey());
                Row row = row(cf, byKey.getKey());
                for (Mutation m : e.getValue()) {
                    if (m.isSetColumn_or_supercolumn()) {
                        ColumnOrSuperColumn c = m.column_or_supercolumn;
                        if (c.isSetCounter_column())
                            add(row, c.counter_column.name, c.counter_column.value);
                        else
                            put(row, c.column.name, c.column.value, c.column.timestamp);
                    } else {
                        delete(row, m.deletion.isSetTimestamp() ? m.deletion.timestamp : micros(), m.deletion.predicate);
                    }
                }
            }
    }

    synchronized void remove(String ks, ByteBuffer key, ColumnPath path, long ts) throws InvalidRequestException {
        Row row = row(cf(ks, path.column_family), key);
        SlicePredicate p = null;
        if (path.column != null)
            p = new SlicePredicate().setColumn_names(java.util.Collections.singletonList(path.column));
        delete(row, ts, p);
    }

    /** Last write wins: an older or equal timestamp loses (ties go to the tombstone, then the greater value). */
    private static void put(Row row, ByteBuffer name, ByteBuffer value, long ts) {
        if (ts <= row.deletedAt || ts <= rangeDeletedAt(row, name))
            return;
        Cell old = row.cells.get(name);
        if (old != null && (old.ts > ts || old.ts == ts && (old.value == null || BYTES.compare(old.value, value) >= 0)))
            return;
        // The column's ttl is ignored, so the cell never expires, unlike Cassandra, which drops a
        // column once its ttl has passed.
        row.cells.put(copy(name), new Cell(copy(value), ts, 0));
    }

    /** Counters are summed; each update is stamped with the server's clock, as Cassandra does. */
    private void add(Row row, ByteBuffer name, long delta) {
        Cell old = row.cells.get(name);
        long base = visible(row, name, old) ? old.count : 0;
        row.cells.put(copy(name), new Cell(EMPTY, micros(), base + delta));
    }

    private void delete(Row row, long ts, SlicePredicate p) {
        if (p == null) {
            row.deletedAt = Math.max(row.deletedAt, ts);
            row.cells.values().removeIf(c -> c.ts <= row.deletedAt);
        } else if (p.column_names != null) {
            for (ByteBuffer name : p.column_names) {
                Cell old = row.cells.get(name);
                if (old == null || old.ts <= ts)
                    row.cells.put(copy(name), new Cell(null, ts, 0));
            }
        } else {
            RangeTomb rt = new RangeTomb(copy(p.slice_range.start), copy(p.slice_range.finish), ts);
            row.ranges.add(rt);
            row.cells.entrySet().removeIf(e -> e.getValue().ts <= ts && covers(row, rt, e.getKey()));
        }
    }

    // ----------------------------------------------------------------- reads

    private static boolean covers(Row row, RangeTomb rt, ByteBuffer name) {
        Comparator<? super ByteBuffer> cmp = row.cells.comparator();
        return (!rt.start.hasRemaining() || cmp.compare(rt.start, name) <= 0)
                && (!rt.finish.hasRemaining() || cmp.compare(name, rt.finish) <= 0);
    }

    private static long rangeDeletedAt(Row row, ByteBuffer name) {
        long ts = Long.MIN_VALUE;
        for (RangeTomb rt : row.ranges)
            if (rt.ts > ts && covers(row, rt, name))
                ts = rt.ts;
        return ts;
    }

    private static boolean visible(Row row, ByteBuffer name, Cell c) {
        return c != null && c.value != null && c.ts > row.deletedAt
                && (row.ranges.isEmpty() || c.ts > rangeDeletedAt(row, name));
    }

    private static ColumnOrSuperColumn cosc(Cf cf, ByteBuffer name, Cell c) {
        if (cf.counter)
            return new ColumnOrSuperColumn().setCounter_column(new CounterColumn(name.duplicate(), c.count));
        return new ColumnOrSuperColumn().setColumn(new Column(name.duplicate()).setValue(c.value.duplicate()).setTimestamp(c.ts));
    }

    synchronized ColumnOrSuperColumn get(String ks, ByteBuffer key, ColumnPath path) throws InvalidRequestException, NotFoundException {
        Cf cf = cf(ks, path.column_family);
        Row row = cf.rows.get(key);
        Cell c = row == null ? null : row.cells.get(path.column);
        if (!visible(row, path.column, c))
            throw new NotFoundException();
        return cosc(cf, path.column, c);
    }

    synchronized List<ColumnOrSuperColumn> getSlice(String ks, ByteBuffer key, String cfName, SlicePredicate p)
            throws InvalidRequestException {
        Cf cf = cf(ks, cfName);
        Row row = cf.rows.get(key);
        return row == null ? new ArrayList<ColumnOrSuperColumn>() : slice(cf, row, p);
    }

    synchronized Map<ByteBuffer, List<ColumnOrSuperColumn>> multigetSlice(String ks, List<ByteBuffer> keys, String cfName,
            SlicePredicate p) throws InvalidRequestException {
        Map<ByteBuffer, List<ColumnOrSuperColumn>> out = new LinkedHashMap<>();
        for (ByteBuffer key : keys)
            out.put(key, getSlice(ks, key, cfName, p));
        return out;
    }

    synchronized List<KeySlice> getRangeSlices(String ks, String cfName, SlicePredicate p, KeyRange r) throws InvalidRequestException {
        Cf cf = cf(ks, cfName);
        if (r.start_token != null || r.end_token != null)
            throw ire("token ranges are not served by the stand-in");
        NavigableMap<ByteBuffer, Row> rows = cf.rows;
        if (r.start_key.hasRemaining())
            rows = rows.tailMap(r.start_key, true);
        if (r.end_key.hasRemaining())
            rows = rows.headMap(r.end_key, true);
        List<KeySlice> out = new ArrayList<>();
        for (Map.Entry<ByteBuffer, Row> e : rows.entrySet()) {
            if (out.size() >= r.count)
                break;
            Row row = e.getValue();
            // Rows with no live cell are left out here, whereas Cassandra returns deleted rows as
            // keys with empty column lists (range ghosts) until compaction removes them.
            if (row.cells.entrySet().stream().anyMatch(c -> visible(row, c.getKey(), c.getValue())))
                out.add(new KeySlice(e.getKey().duplicate(), slice(cf, row, p)));
        }
        return out;
    }

    private static List<ColumnOrSuperColumn> slice(Cf cf, Row row, SlicePredicate p) {
        List<ColumnOrSuperColumn> out = new ArrayList<>();
        if (p.column_names != null) {
            TreeSet<ByteBuffer> names = new TreeSet<>(cf.cmp);
            names.addAll(p.column_names);
            for (ByteBuffer name : names) {
                Cell c = row.cells.get(name);
                if (visible(row, name, c))
                    out.add(cosc(cf, name, c));
            }
            return out;
        }
        SliceRange r = p.slice_range;
        NavigableMap<ByteBuffer, Cell> cells = r.reversed ? row.cells.descendingMap() : row.cells;
        if (r.start.hasRemaining())
            cells = cells.tailMap(r.start, true);
        if (r.finish.hasRemaining())
            cells = cells.headMap(r.finish, true);
        for (Map.Entry<ByteBuffer, Cell> e : cells.entrySet()) {
            if (out.size() >= r.count)
                break;
            if (visible(row, e.getKey(), e.getValue()))
                out.add(cosc(cf, e.getKey(), e.getValue()));
        }
        return out;
    }
}
