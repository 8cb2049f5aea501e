/*
 * Stores schema metadata in two Cassandra column families reached over Thrift: table definitions,
 * with one row per table and one column per version, and pre-processor JSON, with every
 * pre-processor a column of one shared row. The constructor reads connection properties and then
 * calls connect(), which opens a framed socket, selects the keyspace and checks that both column
 * families exist. Reads use get_range_slices, either on a single row key or by paging through
 * every row; on any failure they reconnect once and retry. Writes send a one-row batch_mutate or a
 * remove, retried after timeout, unavailable and transport errors with a fixed delay. Every client
 * call, including the client replacement in connect(), runs under clientLock.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.storage.CassandraStorageBase;
import com.brivavel.util.AProperties;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.JSONic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.SchemaDisagreementException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;
import org.apache.cassandra.thrift.TimedOutException;
import org.apache.cassandra.thrift.UnavailableException;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve and modify state associated with the schema, i.e.
 * table definitions and pre-processors, stored in Cassandra.
 */
public class CassandraSchemaStorage implements SchemaStorage {

    private static Logger logger = LoggerFactory.getLogger(CassandraSchemaStorage.class);

    /**
     * Row key in the pre-processor column family; each pre-processor is a column of this row named
     * after the pre-processor, whose value is its one-line JSON.
     */
    public static final String ROW_KEY_PREPROCESSORS = "_preprocessors";

    public static final String ROW_KEY_DBS = "_dbs";

    public static final String DEFAULT_HOST = "localhost";
    /**
     * Default Thrift port, used when the "port" property is absent.
     */
    public static final int DEFAULT_PORT = 9160;
    public static final String DEFAULT_KS = "analytics_meta";
    public static final String DEFAULT_CF = "AnalyticsSchema";
    /**
     * Parsed by CassandraStorageBase.getConsistency; applies to reads and writes alike unless the
     * per-direction properties override it.
     */
    public static final String DEFAULT_CL = "QUORUM";


    /**
     * Create an instance from the contents of a map.
     * 
     * Recognized keys include:
     * <ol>
     * <li>host: Host name of the Cassandra cluster contact point
     * <li>port: Thrift port for Cassandra cluster contact point
     * <li>keyspace: Metadata keyspace name
     * <li>column_family: Metadata column family name
     * <li>consistency_level_write: consistency level for write operations
     * <li>consistency_level_read: consistency level for read operations
     * </ol>
     * 
     * @param map map containing preferences
     * @return new instance
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public final static CassandraSchemaStorage fromMap(SchemaManager sm, Map map) throws IOException {
        // Connection happens inside the constructor, so a failure to reach Cassandra surfaces here
        // as an IOException.
        AProperties props = AProperties.fromMap(map);
        return new CassandraSchemaStorage(sm, props);
    }

    private final String host;
    private final int port;
    private final String keyspace;
    private final String cfNameTables;
    /**
     * Derived from the table column family name, e.g. the default "AnalyticsSchema" gives
     * "AnalyticsSchemaPreProcessors"; there is no separate property for it.
     */
    private final String cfNamePreProcessors;
    /**
     * Used by every get_range_slices call in sliceForTable and slicesForAllTables.
     */
    private final ConsistencyLevel getConsistency;
    /**
     * Used by batch_mutate in doBatch and by remove in delete.
     */
    private final ConsistencyLevel putConsistency;

    /** number of attempts for each batch mutation -- 0 means there's no retry */
    private final int maxBatchAttempts = 3;

    /** Number of milliseconds between batch retries */
    private final long retryDelay = 1000;

    /**
     * Handed to PreProcessorFactory.makeFromJSON when pre-processors are rebuilt from stored JSON.
     */
    private SchemaManager sm;
    protected AProperties strategyOptions;

    @Deprecated
    CassandraSchemaStorage(SchemaManager sm, AProperties props) throws IOException {
        this.sm = sm;
        this.port = props.getInt("port", DEFAULT_PORT);
        this.host = props.getProperty("host", DEFAULT_HOST);
        logger.info("Using Cassandra schema host {}:{}", host, port);
        this.keyspace = props.getProperty("keyspace", DEFAULT_KS);
        this.cfNameTables = props.getProperty("column_family", DEFAULT_CF);
        this.cfNamePreProcessors = cfNameTables + "PreProcessors";
        this.cpTables = new ColumnParent(cfNameTables);
        this.cpPreProcessors = new ColumnParent(cfNamePreProcessors);
        this.putConsistency = CassandraStorageBase.getConsistency(props, "consistency_level_write", DEFAULT_CL);
        this.getConsistency = CassandraStorageBase.getConsistency(props, "consistency_level_read", DEFAULT_CL);
        // Runs last because it needs host, port, keyspace and both column family names set above;
        // if it fails, construction fails with an IOException.
        connect();
    }

    /**
     * Rows that come back with no columns are skipped, so a table whose versions were all removed
     * does not appear in the result. Each column name is decoded back to a version number with
     * versionOfCol, and its value is parsed as a TableDef.
     */
    private void addKeySliceFull(Map<String, Map<Integer, TableDef>> x, KeySlice keySlice) {
        if (keySlice.columns.isEmpty()) {
            return;
        }
        String name = new String(keySlice.getKey());
        logger.trace("Got table name '{}'", name);
        Map<Integer, TableDef> vtd = new TreeMap<Integer, TableDef>(ComparatorUtils.reversedInt);
        x.put(name, vtd);
        for (ColumnOrSuperColumn cosc : keySlice.columns) {
            ByteBuffer colBytes = cosc.getColumn().name;
            int version = versionOfCol(colBytes);
            ByteBuffer valueBytes = cosc.column.value;
            TableDef td = TableDef.fromByteBuffer(valueBytes);

            logger.trace("Got table for version '{}': {}", new Object[] { version, td });
            vtd.put(version, td);
        }
    }

    /**
     * Versions are added in the order Cassandra returns the columns. Under the IntegerType
     * comparator described by cfDefTables, the negated keys make that order newest first: stored
     * versions 1, 2 and 3 become columns -3, -2 and -1, giving the list [3, 2, 1].
     */
    private void addKeySliceNameVersion(Map<String, Collection<Integer>> nameVersions, KeySlice keySlice) {
        if (keySlice.columns.isEmpty()) {
            return;
        }
        String name = new String(keySlice.getKey());
        logger.debug("Got table name '{}'", name);
        List<Integer> versions = new ArrayList<Integer>();
        nameVersions.put(name, versions);
        for (ColumnOrSuperColumn cosc : keySlice.columns) {
            ByteBuffer colBytes = cosc.getColumn().name;
            int id = versionOfCol(colBytes);
            logger.debug("Got version '{}'", id);
            versions.add(id);
        }
    }

    /**
     * Builds the nested map that Thrift batch_mutate expects (row key, then column family name,
     * then mutations) holding one row and an empty mutation list for the caller to fill.
     */
    private Map<ByteBuffer, Map<String, List<Mutation>>> batchForRow(String cfName, ByteBuffer rowKey) {
        Map<ByteBuffer, Map<String, List<Mutation>>> m = new TreeMap<ByteBuffer, Map<String, List<Mutation>>>();

        Map<String, List<Mutation>> rowMutations = new TreeMap<String, List<Mutation>>();
        List<Mutation> mutations = new ArrayList<Mutation>();
        rowMutations.put(cfName, mutations);
        m.put(rowKey, rowMutations);
        return m;
    }

    /**
     * Describes the expected pre-processor layout. ensureCf compares only the name, so these
     * settings are never checked against the live column family.
     */
    protected final CfDef cfDefPreProcessors() {
        CfDef cfDef = new CfDef(keyspace, cfNamePreProcessors);
        cfDef.setColumn_type("Standard");
        cfDef.setKey_validation_class("UTF8Type");
        cfDef.setDefault_validation_class("UTF8Type");
        cfDef.setComparator_type("UTF8Type");
        return cfDef;
    }

    /**
     * Expected table layout: the IntegerType comparator orders the negated version column names.
     * As with the pre-processor definition, only the name is checked.
     */
    protected final CfDef cfDefTables() {
        CfDef cfDef = new CfDef(keyspace, cfNameTables);
        cfDef.setColumn_type("Standard");
        cfDef.setKey_validation_class("UTF8Type");
        cfDef.setDefault_validation_class("UTF8Type");
        cfDef.setComparator_type("IntegerType");
        return cfDef;
    }

    /**
     * Negating the version makes newer versions sort first under IntegerType. For versions 2 and 5
     * the keys are -2 and -5; -5 sorts first, so a slice from the open start with count 1 returns
     * version 5.
     */
    ByteBuffer colKeyOfVersion(int version) {
        return ByteBufferUtil.bytes(-version);
    }

    /**
     * Connect to cassandra via thrift and check that the keyspace and column families exist.
     * 
     */
    private void connect() throws IOException {
        logger.info("# connect to " + host + ":" + port + ", ks=" + keyspace);
        // Framed transport with the binary protocol; the server must expect framed Thrift for the
        // open to succeed.
        TTransport tr = new TFramedTransport(new TSocket(host, port));
        TProtocol proto = new TBinaryProtocol(tr);
        // Holding clientLock means no read or write can use the old client while it is being
        // closed and replaced.
        synchronized (clientLock) {
            closeClient();
            client = new Cassandra.Client(proto);
            try {
                tr.open();
            } catch (TTransportException e) {
                throw explain("Could not connect to " + host + ":" + port, e);
            }
            try {
                // Searches the keyspace list by exact name; set_keyspace and the column family
                // check run only for the matching keyspace.
                boolean foundKeyspace = false;
                List<KsDef> keyspaces = client.describe_keyspaces();
                for (KsDef ks : keyspaces) {
                    String ksName = ks.getName();
                    if (ksName.equals(keyspace)) {
                        foundKeyspace = true;
                        client.set_keyspace(keyspace);
                        ensureCfs(client, ks);
                        break;
                    }
                }
                if (!foundKeyspace) {
                    throw new InstallationException(CassandraStorageBase.missingKeyspaceMessage(keyspace));
                }
                logger.debug("Check for existing keyspace " + JsonHelper.json(keyspace) + " ... FOUND.");
            } catch (InvalidRequestException e) {
                // Each failure path closes the new transport before throwing, so no open socket is
                // left behind when connect fails.
                tr.close();
                throw explain("Invalid request setting keyspace", e);
            } catch (TException e) {
                tr.close();
                throw explain("Transport exception setting keyspace", e);
            } catch (Exception e) {
                tr.close();
                // Catches whatever the earlier catches did not, such as the InstallationException
                // raised when the keyspace or a column family is missing, and wraps it in an
                // IOException.
                throw explain("Unable to create keyspace", e);
            }
        }
    }

    /** Closes the transport of the current client, if any. Called under clientLock. */
    private void closeClient() {
        // Closes through the input protocol's transport, the one the client was built with; the
        // client reference itself is kept.
        if (client != null) {
            client.getInputProtocol().getTransport().close();
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw explain(...)". The
     * message always names connect() because that is its only caller.
     */
    protected final IOException explain(String message, Exception exn) {
        String msg = this.getClass().getSimpleName() + ".connect() -- " + message;
        logger.error(msg);
        return new IOException(msg, exn);
    }

    /**
     * Whether a pre-processor with this name is in the storage.
     * 
     * @param name
     * @return true iff a pre processor exists with this name
     * @throws IOException
     */
    @Override
    public boolean containsPreProcessor(String name) throws IOException {
        // A null name answers false without querying. Otherwise the whole pre-processor row's
        // column names are read and searched linearly.
        if (name == null) {
            return false;
        }

        return listPreProcessors().contains(name);
    }

    /**
     * Whether a table with this name is in the storage.
     * 
     * @param tableName
     * @return true iff a table exists with this name
     * @throws IOException
     */
    @Override
    public boolean containsTable(String tableName) throws IOException {
        if (tableName == null) {
            return false;
        }
        // list with listVersions false fetches at most one column of the row, which is enough to
        // tell whether any version exists.
        return list(tableName, false).containsKey(tableName);
    }

    // ///////////////////// writers ///////////////////////////////////////

    private void delete(String rowString, ColumnPath columnPath) throws IOException {
        // A null row key is logged and ignored rather than sent to Cassandra.
        if (rowString == null) {
            logger.warn("cannot drop from null row");
            return;
        }

        // The timestamp is taken once, before the retry loop, so every attempt issues the
        // identical removal.
        long timestamp = timestamp();
        ByteBuffer rowKey = getRowKey(rowString);
        synchronized (clientLock) {
            // The loop ends only by break or by reportRetry throwing. With maxBatchAttempts 3 it
            // makes up to four calls separated by three one-second delays; the call after retries
            // reaches 0 throws.
            int retries = maxBatchAttempts;
            do {
                logger.debug("call batch_mutate");

                try {
                    // A ColumnPath with no column set removes the whole row. With a column set,
                    // only that column is removed.
                    client.remove(rowKey, columnPath, timestamp, putConsistency);
                    break;
                } catch (TimedOutException e) {
                    reportRetry(e, retries);
                } catch (UnavailableException e) {
                    reportRetry(e, retries);
                } catch (TTransportException e) {
                    // TTransportException and InvalidRequestException are subclasses of
                    // TException, so their catches must come before the TException catch to be
                    // reached. InvalidRequestException and other TExceptions fail at once without
                    // retry.
                    reportRetry(e, retries);
                } catch (InvalidRequestException e) {
                    throw new IOException(e);
                } catch (TException e) {
                    throw new IOException(e);
                }
            } while (retries-- > 0);
        }
    }

    /**
     * Uses the same retry scheme as delete. The batch map, including its timestamps, is resent
     * unchanged on each attempt.
     */
    private void doBatch(Map<ByteBuffer, Map<String, List<Mutation>>> batch) throws IOException {
        synchronized (clientLock) {
            int retries = maxBatchAttempts;
            do {
                logger.debug("call batch_mutate");

                try {
                    client.batch_mutate(batch, putConsistency);
                    break;
                } catch (TimedOutException e) {
                    reportRetry(e, retries);
                } catch (UnavailableException e) {
                    reportRetry(e, retries);
                } catch (TTransportException e) {
                    reportRetry(e, retries);
                } catch (InvalidRequestException e) {
                    throw new IOException(e);
                } catch (TException e) {
                    throw new IOException(e);
                }
            } while (retries-- > 0);
        }
    }

    @Override
    public void dropPreProcessor(String name) throws IOException {
        // Removes only this pre-processor's column from the shared row, leaving the others in
        // place.
        ByteBuffer colKey = ByteBufferUtil.bytes(name);
        ColumnPath columnPath = new ColumnPath(cfNamePreProcessors);
        columnPath.setColumn(colKey);
        delete(ROW_KEY_PREPROCESSORS, columnPath);
    }

    @Override
    public void dropTable(String tableName, Integer version) throws IOException {
        ColumnPath columnPath = new ColumnPath(cfNameTables);
        // With a null version no column is set, so delete removes the entire row and every stored
        // version of the table. Otherwise only the column for that negated version is removed.
        if (version != null) {
            ByteBuffer colKey = colKeyOfVersion(version);
            columnPath.setColumn(colKey);
        }
        delete(tableName, columnPath);
    }

    private void ensureCf(Cassandra.Client client, KsDef ks, CfDef cfDef) throws InvalidRequestException,
            SchemaDisagreementException, TException {
        // Only column family names are compared; the client parameter is not consulted.
        for (CfDef ksCf : ks.cf_defs) {
            if (ksCf.name.equals(cfDef.name)) {
                return;
            }
        }
        throw new InstallationException("Missing colum family : " + cfDef.name + " please see installation documentation");
    }

    private void ensureCfs(Cassandra.Client client, KsDef ks) throws InvalidRequestException, SchemaDisagreementException,
            TException {
        ensureCf(client, ks, cfDefTables());
        ensureCf(client, ks, cfDefPreProcessors());
    }

    // ////////////////////// readers ////////////////////////////////

    @Override
    public PreProcessor getPreProcessor(String name) throws IOException {
        // readJSON yields null when the column is absent or its stored "name" differs from the
        // name requested.
        JSONObject jo = readJSON(cpPreProcessors, ROW_KEY_PREPROCESSORS, name);
        return PreProcessorFactory.makeFromJSON(sm, jo);
    }

    @Override
    public Collection<PreProcessor> getPreProcessors() throws IOException {
        Collection<PreProcessor> x = new ArrayList<PreProcessor>();
        // Unparseable values are skipped inside readJSONRow, so the result may hold fewer
        // pre-processors than there are columns.
        for (JSONObject jo : readJSONRow(cpPreProcessors, ROW_KEY_PREPROCESSORS)) {
            x.add(PreProcessorFactory.makeFromJSON(sm, jo));
        }
        return x;
    }

    @Override
    public Map<String, TableDef> getLatestTables() throws IOException {
        // An open range with count 1 returns the first column of each row, which is the newest
        // version because of the negated column keys.
        SliceRange sr = new SliceRange();
        sr.start = CassandraStorageBase.INFTY;
        sr.finish = CassandraStorageBase.INFTY;
        sr.count = 1;
        List<KeySlice> keySlices = slicesForAllTables(sr);
        Map<String, TableDef> result = new TreeMap<String, TableDef>();
        for (KeySlice keySlice : keySlices) {
            for (ColumnOrSuperColumn cosc : keySlice.columns) {
                ByteBuffer valueBytes = cosc.column.value;
                TableDef td = TableDef.fromByteBuffer(valueBytes);
                logger.trace("Got table: \n{}", td);
                // Results are keyed by the name inside the stored definition, not by the row key;
                // rows with no columns add nothing.
                result.put(td.name, td);
            }
        }
        return result;
    }

    ByteBuffer getRowKey(String name) {
        return ByteBufferUtil.bytes(name);
    }

    @Override
    public TableDef getTable(String tableName) throws IOException {
        // A null name returns null without a query; a table with no stored versions also yields
        // null.
        if (tableName == null)
            return null;
        SliceRange sr = new SliceRange();
        sr.start = CassandraStorageBase.INFTY;
        sr.finish = CassandraStorageBase.INFTY;
        sr.count = 1;
        List<KeySlice> keySlices = sliceForTable(cpTables, tableName, sr);
        for (KeySlice keySlice : keySlices) {
            for (ColumnOrSuperColumn cosc : keySlice.columns) {
                ByteBuffer valueBytes = cosc.column.value;
                TableDef td = TableDef.fromByteBuffer(valueBytes);
                logger.trace("Got table: \n{}", td);
                return td;
            }
        }
        return null;
    }

    @Override
    public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version) throws IOException {
        Map<String, Map<Integer, TableDef>> result = new TreeMap<String, Map<Integer, TableDef>>();
        SliceRange sr = new SliceRange();
        List<KeySlice> keySlices;
        // A null name and "*" both mean every table; asking for a version in that case is rejected
        // before any query.
        boolean allTables = tableName == null || "*".equals(tableName);
        if (allTables) {
            if (version != null)
                throw new IllegalArgumentException("Cannot specify version when getting all tables");
            sr.start = CassandraStorageBase.INFTY;
            sr.finish = CassandraStorageBase.INFTY;
            sr.count = Integer.MAX_VALUE;
            keySlices = slicesForAllTables(sr);
        } else {
            // A single version is fetched as a slice whose start and finish are both its column
            // key. For getTables("t", 2) this gives {"t": {2: def}} when version 2 exists.
            if (version != null) {
                sr.start = colKeyOfVersion(version);
                sr.finish = colKeyOfVersion(version);
                sr.count = 1;
            } else {
                sr.start = CassandraStorageBase.INFTY;
                sr.finish = CassandraStorageBase.INFTY;
                sr.count = Integer.MAX_VALUE;
            }
            keySlices = sliceForTable(cpTables, tableName, sr);
        }
        for (KeySlice ks : keySlices) {
            addKeySliceFull(result, ks);
        }
        // The version check runs before the emptiness check, so a missing table asked for with a
        // version raises IllegalVersionException rather than "No such table".
        if (version != null) {
            Map<Integer, TableDef> vd = result.get(tableName);
            if (vd == null || !vd.containsKey(version)) {
                throw new SchemaManager.IllegalVersionException("Table '" + tableName + "' has no version " + version);
            }
        }
        if (!allTables && result.isEmpty()) {
            throw new IllegalArgumentException("No such table '" + tableName + "'");
        }
        return result;
    }

    ByteBuffer getValue(TableDef table) {
        // Stored as the one-line JSON of table.json(); TableDef.fromByteBuffer reads it back on
        // the read paths.
        return ByteBufferUtil.bytes(JsonHelper.jsonOneLine(table.json()));
    }

    @Override
    public Map<String, Collection<Integer>> list(String name, boolean listVersions) throws IOException {
        Map<String, Collection<Integer>> result = new TreeMap<String, Collection<Integer>>();
        SliceRange sr = new SliceRange();
        sr.start = CassandraStorageBase.INFTY;
        sr.finish = CassandraStorageBase.INFTY;
        // With listVersions false each name maps to a single, newest version; with true, every
        // version is listed, newest first.
        if (listVersions) {
            sr.count = Integer.MAX_VALUE;
        } else {
            sr.count = 1;
        }
        List<KeySlice> keySlices;
        // A null name pages through every row; "*" is not treated specially here, unlike in
        // getTables.
        if (name == null) {
            keySlices = slicesForAllTables(sr);
        } else {
            keySlices = sliceForTable(cpTables, name, sr);
        }
        for (KeySlice keySlice : keySlices) {
            addKeySliceNameVersion(result, keySlice);
        }
        return result;
    }

    @Override
    public Collection<String> listPreProcessors() throws IOException {
        // Pre-processor names are the column names of the shared row, so one cheap slice lists
        // them all.
        return readList(cpPreProcessors, ROW_KEY_PREPROCESSORS);
    }

    // ////////////////////// Writers ///////////////////////////////

    /**
     * Store PreProcessor definition
     * 
     * @param preProcessor
     * @throws IOException
     */
    @Override
    public void putPreProcessor(PreProcessor preProcessor) throws IOException {
        // A null pre-processor is ignored. Storing one under an existing name overwrites it, since
        // the new write carries a larger timestamp.
        if (preProcessor == null) {
            return;
        }
        logger.debug("put pre-processor '{}'", preProcessor.name);
        putJSONic(cfNamePreProcessors, ROW_KEY_PREPROCESSORS, preProcessor.name, preProcessor);
    }

    /**
     * Writes one column, named by name, in the given row and column family, holding the object's
     * one-line JSON, as a single-row batch.
     */
    private void putJSONic(String cfName, String row, String name, JSONic jsonic) throws IOException {
        ByteBuffer rowKey = getRowKey(row);
        ByteBuffer colKey = ByteBufferUtil.bytes(name);
        ByteBuffer value = ByteBufferUtil.bytes(JsonHelper.jsonOneLine(jsonic));
        long timestamp = timestamp();
        Map<ByteBuffer, Map<String, List<Mutation>>> batch = batchForRow(cfName, rowKey);
        List<Mutation> mutations = batch.get(rowKey).get(cfName);
        @SuppressWarnings("deprecation")
        Column cc = new Column(colKey).setTimestamp(timestamp);
        ColumnOrSuperColumn cosc = new ColumnOrSuperColumn().setColumn(cc);
        cosc.column.setValue(value);
        Mutation m = new Mutation().setColumn_or_supercolumn(cosc);
        mutations.add(m);

        doBatch(batch);
    }

    /**
     * Create or modify a version of a table specification
     * 
     * @param tableDef table definition to store under its name and version
     * @throws IOException
     */

    @Override
    public void putTable(TableDef tableDef) throws IOException {
        // A null definition is ignored. Putting the same name and version again overwrites the
        // earlier definition in that column.
        if (tableDef == null) {
            return;
        }
        logger.debug("put version '{}' of table '{}'", new Object[] { tableDef.version, tableDef.name });
        ByteBuffer rowKey = getRowKey(tableDef.name);

        // The row key is the table name and the column is the negated version, which gives the
        // newest-first column order the readers rely on.
        ByteBuffer colKey = colKeyOfVersion(tableDef.version);
        ByteBuffer tableBytes = getValue(tableDef);
        long timestamp = timestamp();
        Map<ByteBuffer, Map<String, List<Mutation>>> batch = batchForRow(cfNameTables, rowKey);
        List<Mutation> mutations = batch.get(rowKey).get(cfNameTables);
        @SuppressWarnings("deprecation")
        Column cc = new Column(colKey).setTimestamp(timestamp);
        ColumnOrSuperColumn cosc = new ColumnOrSuperColumn().setColumn(cc);
        cosc.column.setValue(tableBytes);
        Mutation m = new Mutation().setColumn_or_supercolumn(cosc);
        mutations.add(m);

        doBatch(batch);
    }

    /**
     * A slice whose start and finish are both col can match at most the column named col. Its JSON
     * must carry a "name" equal to col, otherwise null is returned.
     */
    private JSONObject readJSON(ColumnParent cp, String row, String col) throws IOException {
        SliceRange sr = new SliceRange();
        sr.start = ByteBufferUtil.bytes(col);
        sr.finish = ByteBufferUtil.bytes(col);
        sr.count = 1;
        List<KeySlice> keySlices = sliceForTable(cp, row, sr);
        for (KeySlice keySlice : keySlices) {
            for (ColumnOrSuperColumn cosc : keySlice.columns) {
                String jsonString = new String(cosc.column.getValue());
                JSONObject json = (JSONObject) JSONValue.parse(jsonString);
                if (json == null) {
                    // The log shows only the first 30 characters of the bad value, and the loop
                    // moves on.
                    logger.error("Skipped un-parseable json '" + jsonString.substring(0, Math.min(30, jsonString.length())));
                    continue;
                }
                String foundName = (String) json.get("name");
                if (!col.equals(foundName)) {
                    return null;
                }
                return json;
            }
        }
        return null;
    }

    /**
     * Reads every column of one row and parses each value as JSON; unparseable values are logged
     * and left out.
     */
    private Collection<JSONObject> readJSONRow(ColumnParent cp, String row) throws IOException {
        Collection<JSONObject> result = new ArrayList<JSONObject>();
        SliceRange sr = new SliceRange();
        sr.start = CassandraStorageBase.INFTY;
        sr.finish = CassandraStorageBase.INFTY;
        sr.count = Integer.MAX_VALUE;
        List<KeySlice> keySlices = sliceForTable(cp, row, sr);
        for (KeySlice keySlice : keySlices) {
            for (ColumnOrSuperColumn cosc : keySlice.columns) {
                String jsonString = new String(cosc.column.getValue());
                JSONObject jo = (JSONObject) JSONValue.parse(jsonString);
                if (jo == null) {
                    logger.error("Skipped un-parseable json '" + jsonString.substring(0, Math.min(30, jsonString.length())));
                    continue;
                }
                result.add(jo);
            }
        }
        logger.trace("Got {} slices, {} objects '{}'", new Object[] { keySlices.size(), result.size(), result });
        return result;
    }

    /**
     * Returns only the column names, so values are never parsed.
     */
    private Collection<String> readList(ColumnParent cp, String rowKey) throws IOException {
        Collection<String> result = new ArrayList<String>();
        SliceRange sr = new SliceRange();
        sr.start = CassandraStorageBase.INFTY;
        sr.finish = CassandraStorageBase.INFTY;
        sr.count = Integer.MAX_VALUE;
        List<KeySlice> keySlices = sliceForTable(cp, rowKey, sr);
        for (KeySlice keySlice : keySlices) {
            for (ColumnOrSuperColumn cosc : keySlice.columns) {
                String name = new String(cosc.column.getName());
                result.add(name);
            }
        }
        logger.trace("Got {} slices, {} objects '{}'", new Object[] { keySlices.size(), result.size(), result });
        return result;
    }

    private void reportRetry(Exception e, int retries) throws IOException {
        // Zero or fewer remaining retries ends the loop by throwing an IOException whose cause is
        // the last error.
        if (retries <= 0) {
            throw new IOException("Failed after " + maxBatchAttempts + " attempts; last error " + e.getClass().getName() + ": "
                    + e.getMessage(), e);
        }
        logger.warn("Retrying " + retries + " more times (" + retryDelay + "ms delay) after " + e.getClass().getName() + ": "
                + e.getMessage());
        try {
            // A fixed one-second pause before each retry, with no backoff.
            Thread.sleep(retryDelay);
        } catch (InterruptedException e2) {
            // keep the interrupt status and stop retrying
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting to retry", e2);
        }

    }

    /**
     * Does nothing; no schema is cached, and every read queries Cassandra directly.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void shutdown() {
        synchronized (clientLock) {
            // Closes the transport but keeps the client reference, so a later read fails its first
            // attempt, reconnects and retries.
            closeClient();
        }
    }

    /**
     * Replaced only inside connect(), under clientLock.
     */
    private Cassandra.Client client = null;
    /**
     * A distinct object created with new, used only as the monitor that serializes all client use.
     */
    private Object clientLock = new Integer(1);
    private final ColumnParent cpTables;

    private final ColumnParent cpPreProcessors;

    /**
     * Read the rows from the table subject to the supplied SliceRange.
     * @param cp 
     * @param tableName
     * @param sr
     * @return
     * @throws IOException if client throws Exception
     */
    private List<KeySlice> sliceForTable(ColumnParent cp, String tableName, SliceRange sr) throws IOException {
        // Allows one reconnect-and-retry on failure.
        return sliceForTable(cp, tableName, sr, true);
    }

    /**
     * Start and end keys are both the row key, with a count of 1, so at most one row comes back; a
     * missing row yields an empty list. The lock is held only around the Thrift call. On any
     * exception the client reconnects and tries once more with retry off; if that also fails,
     * including a failure in connect(), the second exception is what gets wrapped.
     */
    private List<KeySlice> sliceForTable(ColumnParent columnParent, String tableName, SliceRange sr, boolean retryOnFail)
            throws IOException {
        try {
            SlicePredicate sp = new SlicePredicate();
            sp.slice_range = sr;

            KeyRange keyRange = new KeyRange(1);
            keyRange.start_key = getRowKey(tableName);
            keyRange.end_key = getRowKey(tableName);
            logger.debug("issue get_range_slices with column parent '{}', key range '{}', slice '{}'", new Object[] {
                    columnParent, sp, keyRange });
            List<KeySlice> keySliceList;
            synchronized (clientLock) {
                keySliceList = client.get_range_slices(columnParent, sp, keyRange, getConsistency);
            }
            logger.debug("got {} key slices", keySliceList.size());
            return keySliceList;
        } catch (Exception e) {
            if (retryOnFail) {
                logger.warn("Failed to do slice query, try re-connecting.");
                try {
                    connect();
                    return sliceForTable(columnParent, tableName, sr, false);
                } catch (Exception e2) {
                    e = e2;
                }
            }
            throw new IOException(e);
        }
    }

    private List<KeySlice> slicesForAllTables(SliceRange sr) throws IOException {
        return slicesForAllTables(sr, true);
    }

    /**
     * Pages through every row of the table column family 1000 rows at a time. Each later page
     * starts at the previous page's last key, so its first row repeats and is dropped. A retry
     * after a failure starts over from the first page with a fresh list, so no rows from the
     * failed attempt leak into the result.
     */
    private List<KeySlice> slicesForAllTables(SliceRange sr, boolean retryOnFail) throws IOException {
        int batch = 1000;
        try {
            SlicePredicate sp = new SlicePredicate();
            sp.slice_range = sr;

            KeyRange keyRange = new KeyRange(batch);
            keyRange.start_key = CassandraStorageBase.INFTY;
            keyRange.end_key = CassandraStorageBase.INFTY;

            List<KeySlice> allKeySliceList = new ArrayList<KeySlice>();
            ByteBuffer lastKey = CassandraStorageBase.INFTY;
            KeySlice lastKeySlice = null;
            List<KeySlice> keySliceList;
            do {
                logger.debug("issue get_range_slices with column parent '{}', key range '{}', slice '{}'", new Object[] {
                        cpTables, sp, keyRange });
                synchronized (clientLock) {
                    keySliceList = client.get_range_slices(cpTables, sp, keyRange, getConsistency);
                }
                // the next page starts at the last key of the previous one, so drop the repeated row
                keySliceList.remove(lastKeySlice);
                allKeySliceList.addAll(keySliceList);
                int size = keySliceList.size();
                // After the repeat is dropped, a full later page holds 999 new rows, hence the 999
                // threshold. For 2500 rows the pages add 1000, 999 and then 501; 501 is below 999,
                // so paging stops.
                if (size >= batch - 1) {
                    lastKeySlice = keySliceList.get(size - 1);
                    lastKey = lastKeySlice.key;
                    keyRange.start_key = lastKey;
                    logger.debug("Got a full batch, new lastKey = " + ByteUtils.hex(lastKey));
                } else if (size > 0) {
                    lastKey = null;
                    lastKeySlice = null;
                    logger.debug("got a partly full batch of size " + size + ", set lastKey = null");
                }
            } while (keySliceList.size() >= batch - 1);
            return allKeySliceList;
        } catch (Exception e) {
            if (retryOnFail) {
                logger.warn("Failed to do slice query, try re-connecting.");
                try {
                    connect();
                    return slicesForAllTables(sr, false);
                } catch (Exception e2) {
                    e = e2;
                }
            }
            throw new IOException(e);
        }
    }

    /**
     * Microseconds since the epoch, Hector's clock, so this storage and the Hector one can share a
     * column family. Later writes to the same column win only if their timestamps are larger.
     */
    private long timestamp() {
        return System.currentTimeMillis() * 1000;
    }

    int versionOfCol(ByteBuffer buf) {
        // The inverse of colKeyOfVersion: the bytes of -7 give 7. The relative getInt reads four
        // bytes and advances the buffer's position.
        return -buf.getInt();
    }

}
