/*
 * STAND-IN, not Cassandra: one client connection of the Cassandra stand-in server
 * (CassandraStandIn). It serves the calls of cassandra-thrift 2.0.4's Cassandra.Iface that Hector
 * 2.0 and the project's raw Thrift code make, over the shared StandInStore. Consistency levels
 * are ignored (there is one node). Calls nobody makes answer InvalidRequestException.
 */
package com.brivavel.stubs.cassandra;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.AuthenticationRequest;
import org.apache.cassandra.thrift.CASResult;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.CfSplit;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CounterColumn;
import org.apache.cassandra.thrift.CqlPreparedResult;
import org.apache.cassandra.thrift.CqlResult;
import org.apache.cassandra.thrift.IndexClause;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.TokenRange;
import org.apache.thrift.TException;

final class StandInHandler implements Cassandra.Iface {

    private final StandInStore store;
    /** The keyspace of this connection (set_keyspace). */
    private String keyspace;

    StandInHandler(StandInStore store) {
        this.store = store;
    }

    private String ks() throws InvalidRequestException {
        if (keyspace == null)
            throw StandInStore.ire("You have not set a keyspace for this session");
        return keyspace;
    }

    private static InvalidRequestException unserved(String call) {
        return StandInStore.ire(call + " is not served by the Cassandra stand-in");
    }

    // ----------------------------------------------------------------- session and schema

    @Override
    public void login(AuthenticationRequest auth_request) {
    }

    @Override
    public void set_keyspace(String ks) throws InvalidRequestException {
        store.checkKeyspace(ks);
        keyspace = ks;
    }

    @Override
    public Map<String, List<String>> describe_schema_versions() {
        return Collections.singletonMap(store.schemaVersion(), Collections.singletonList("127.0.0.1"));
    }

    @Override
    public List<KsDef> describe_keyspaces() {
        return store.describeKeyspaces();
    }

    @Override
    public KsDef describe_keyspace(String ks) throws NotFoundException {
        return store.describeKeyspace(ks);
    }

    @Override
    public String describe_cluster_name() {
        // A fixed name, where Cassandra reports the cluster name from its configuration.
        return "Cassandra stand-in";
    }

    @Override
    public String describe_version() {
        return "19.39.0"; // the Thrift API version of Cassandra 2.0.4
    }

    @Override
    public String describe_partitioner() {
        // Always byte-ordered in this stub, whereas Cassandra reports whichever partitioner it is
        // configured with.
        return "org.apache.cassandra.dht.ByteOrderedPartitioner";
    }

    @Override
    public String describe_snitch() {
        return "org.apache.cassandra.locator.SimpleSnitch";
    }

    @Override
    public String system_add_keyspace(KsDef ks_def) throws InvalidRequestException {
        return store.addKeyspace(ks_def);
    }

    @Override
    public String system_add_column_family(CfDef cf_def) throws InvalidRequestException {
        return store.addColumnFamily(cf_def);
    }

    @Override
    public String system_update_column_family(CfDef cf_def) throws InvalidRequestException {
        return store.updateColumnFamily(cf_def);
    }

    @Override
    public String system_drop_column_family(String column_family) throws InvalidRequestException {
        return store.dropColumnFamily(ks(), column_family);
    }

    @Override
    public void truncate(String cfname) throws InvalidRequestException {
        store.truncate(ks(), cfname);
    }

    // ----------------------------------------------------------------- data

    @Override
    public void batch_mutate(Map<ByteBuffer, Map<String, List<Mutation>>> mutation_map, ConsistencyLevel cl)
            throws InvalidRequestException {
        store.batchMutate(ks(), mutation_map);
    }

    @Override
    public void remove(ByteBuffer key, ColumnPath column_path, long timestamp, ConsistencyLevel cl) throws InvalidRequestException {
        store.remove(ks(), key, column_path, timestamp);
    }

    @Override
    public ColumnOrSuperColumn get(ByteBuffer key, ColumnPath column_path, ConsistencyLevel cl)
            throws InvalidRequestException, NotFoundException {
        return store.get(ks(), key, column_path);
    }

    @Override
    public List<ColumnOrSuperColumn> get_slice(ByteBuffer key, ColumnParent column_parent, SlicePredicate predicate,
            ConsistencyLevel cl) throws InvalidRequestException {
        return store.getSlice(ks(), key, column_parent.column_family, predicate);
    }

    @Override
    public Map<ByteBuffer, List<ColumnOrSuperColumn>> multiget_slice(List<ByteBuffer> keys, ColumnParent column_parent,
            SlicePredicate predicate, ConsistencyLevel cl) throws InvalidRequestException {
        return store.multigetSlice(ks(), keys, column_parent.column_family, predicate);
    }

    @Override
    public List<KeySlice> get_range_slices(ColumnParent column_parent, SlicePredicate predicate, KeyRange range,
            ConsistencyLevel cl) throws InvalidRequestException {
        return store.getRangeSlices(ks(), column_parent.column_family, predicate, range);
    }

    // ----------------------------------------------------------------- not served

    @Override
    public int get_count(ByteBuffer key, ColumnParent p, SlicePredicate s, ConsistencyLevel cl) throws InvalidRequestException {
        // Cassandra serves this call and the others in this section; this stub throws
        // InvalidRequestException for each of them, so a client using one gets an error instead of
        // data.
        throw unserved("get_count");
    }

    @Override
    public Map<ByteBuffer, Integer> multiget_count(List<ByteBuffer> keys, ColumnParent p, SlicePredicate s, ConsistencyLevel cl)
            throws InvalidRequestException {
        throw unserved("multiget_count");
    }

    @Override
    public List<KeySlice> get_paged_slice(String cf, KeyRange range, ByteBuffer start, ConsistencyLevel cl)
            throws InvalidRequestException {
        throw unserved("get_paged_slice");
    }

    @Override
    public List<KeySlice> get_indexed_slices(ColumnParent p, IndexClause i, SlicePredicate s, ConsistencyLevel cl)
            throws InvalidRequestException {
        throw unserved("get_indexed_slices");
    }

    @Override
    public void insert(ByteBuffer key, ColumnParent p, Column column, ConsistencyLevel cl) throws InvalidRequestException {
        throw unserved("insert");
    }

    @Override
    public void add(ByteBuffer key, ColumnParent p, CounterColumn column, ConsistencyLevel cl) throws InvalidRequestException {
        throw unserved("add");
    }

    @Override
    public CASResult cas(ByteBuffer key, String cf, List<Column> expected, List<Column> updates, ConsistencyLevel s,
            ConsistencyLevel c) throws InvalidRequestException {
        throw unserved("cas");
    }

    @Override
    public void remove_counter(ByteBuffer key, ColumnPath path, ConsistencyLevel cl) throws InvalidRequestException {
        throw unserved("remove_counter");
    }

    @Override
    public void atomic_batch_mutate(Map<ByteBuffer, Map<String, List<Mutation>>> m, ConsistencyLevel cl)
            throws InvalidRequestException {
        throw unserved("atomic_batch_mutate");
    }

    @Override
    public List<TokenRange> describe_ring(String ks) throws InvalidRequestException {
        throw unserved("describe_ring");
    }

    @Override
    public List<TokenRange> describe_local_ring(String ks) throws InvalidRequestException {
        throw unserved("describe_local_ring");
    }

    @Override
    public Map<String, String> describe_token_map() throws InvalidRequestException {
        throw unserved("describe_token_map");
    }

    @Override
    public List<String> describe_splits(String cf, String start, String end, int keys) throws InvalidRequestException {
        throw unserved("describe_splits");
    }

    @Override
    public ByteBuffer trace_next_query() throws TException {
        // Cassandra returns a trace session id here; this stub throws TException instead.
        throw new TException("trace_next_query is not served by the Cassandra stand-in");
    }

    @Override
    public List<CfSplit> describe_splits_ex(String cf, String start, String end, int keys) throws InvalidRequestException {
        throw unserved("describe_splits_ex");
    }

    @Override
    public String system_drop_keyspace(String ks) throws InvalidRequestException {
        throw unserved("system_drop_keyspace");
    }

    @Override
    public String system_update_keyspace(KsDef ks_def) throws InvalidRequestException {
        throw unserved("system_update_keyspace");
    }

    @Override
    public CqlResult execute_cql_query(ByteBuffer query, Compression c) throws InvalidRequestException {
        // Every CQL call, CQL2 and CQL3 alike, is refused, whereas Cassandra 2.0 executes them
        // over Thrift.
        throw unserved("CQL");
    }

    @Override
    public CqlResult execute_cql3_query(ByteBuffer query, Compression c, ConsistencyLevel cl) throws InvalidRequestException {
        throw unserved("CQL");
    }

    @Override
    public CqlPreparedResult prepare_cql_query(ByteBuffer query, Compression c) throws InvalidRequestException {
        throw unserved("CQL");
    }

    @Override
    public CqlPreparedResult prepare_cql3_query(ByteBuffer query, Compression c) throws InvalidRequestException {
        throw unserved("CQL");
    }

    @Override
    public CqlResult execute_prepared_cql_query(int id, List<ByteBuffer> values) throws InvalidRequestException {
        throw unserved("CQL");
    }

    @Override
    public CqlResult execute_prepared_cql3_query(int id, List<ByteBuffer> values, ConsistencyLevel cl)
            throws InvalidRequestException {
        throw unserved("CQL");
    }

    @Override
    public void set_cql_version(String version) throws InvalidRequestException {
        throw unserved("CQL");
    }
}
