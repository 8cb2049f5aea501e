/*
 * Keeps pre-processor definitions and versioned table definitions in a Cassandra metadata keyspace
 * through the Hector client. The constructor reads consistency, cluster and failover settings and
 * fails unless the metadata keyspace already exists. It then builds one keyspace handle, one
 * mutator and one column template, which every later read and write shares. Pre-processors are
 * JSON columns of a single fixed row, one column per name. Each table is its own row, with columns
 * keyed by the negated version, and the code treats the first column of a row as the latest
 * version. Reading all tables pages through rows, and dropping a table also asks every known host
 * to invalidate its key cache over JMX.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.storage.CassandraStorageBase;
import com.brivavel.analytics.storage.HectorConsistencyLevelPolicy;
import com.brivavel.analytics.storage.HectorStorage;
import com.brivavel.util.AProperties;
import com.brivavel.util.ComparatorUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import me.prettyprint.cassandra.serializers.ByteBufferSerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.CassandraHost;
import me.prettyprint.cassandra.service.FailoverPolicy;
import me.prettyprint.cassandra.service.template.ColumnFamilyResult;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ConsistencyLevelPolicy;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.ColumnSlice;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.OrderedRows;
import me.prettyprint.hector.api.beans.Row;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.exceptions.HectorException;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.mutation.Mutator;
import me.prettyprint.hector.api.query.ColumnQuery;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.RangeSlicesQuery;
import me.prettyprint.hector.api.query.SliceQuery;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.cassandra.utils.ByteBufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HectorSchemaStorage implements SchemaStorage {
    public static final String DEFAULT_CL = "QUORUM";
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 9160;
    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(HectorSchemaStorage.class);
    /** Default Hector failover policy set to ON_FAIL_TRY_ALL_AVAILABLE. */
    public static final String DEFAULT_FAILOVER_POLICY = "ON_FAIL_TRY_ALL_AVAILABLE";
    /** Default Hector failover policy object set to ON_FAIL_TRY_ALL_AVAILABLE. */
    public static final FailoverPolicy DEFAULT_FAILOVER_POLICY_OBJECT = FailoverPolicy.ON_FAIL_TRY_ALL_AVAILABLE;
    /**
     * Row key of the single row that holds every pre-processor, each stored as a column named
     * after the pre-processor with its JSON as the value.
     */
    public static final String ROW_KEY_PREPROCESSORS = "_preprocessors";

    /**
     * The same JMX port is used for every host, and no property changes it.
     */
    private static final Integer JMX_PORT = 7199;
    private static final String JMX_KEYCACHE_PATH = "org.apache.cassandra.db:type=Caches";
    private static final String JMX_KEYCACHE_INVALIDATE_CMD = "invalidateKeyCache";

    private SchemaManager schemaManager;
    private final Cluster cluster;
    @SuppressWarnings("unused")
    private final ConsistencyLevelPolicy clPolicy;
    @SuppressWarnings("unused")
    private FailoverPolicy failoverPolicy;

    private final Keyspace keyspace;
    private final Mutator<String> mutator;

    private ThriftColumnFamilyTemplate<String, String> preprocessorsTemplate;

    /**
     * Rows fetched per range-slice page. Every page after the first repeats the previous page's
     * last row, so each later page adds at most 999 new rows.
     */
    private final int pageSize = 1000;

    private HectorKeyspaceDetails hectorKsDetails;


    HectorSchemaStorage(SchemaManager schemaManager, AProperties props) {
        this.schemaManager = schemaManager;

        // Supplies the keyspace and column family names that every query and mutation below uses.
        hectorKsDetails = new HectorKeyspaceDetails(props, HectorKeyspaceDetails.KeyspaceType.metaKeyspace);

        // Read and write levels come from separate properties, each defaulting to QUORUM, and are
        // mapped to Hector levels by enum name.
        clPolicy = new HectorConsistencyLevelPolicy(HConsistencyLevel.valueOf(CassandraStorageBase.getConsistency(props,
                        "consistency_level_read", DEFAULT_CL).name()), HConsistencyLevel.valueOf(CassandraStorageBase.getConsistency(props,
                        "consistency_level_write", DEFAULT_CL).name()));
        logger.info("Using consistency levels {}", clPolicy);

        cluster = HectorStorage.clusterFromProperties(props);

        // The configured name is looked up by reflection as a public static field of
        // FailoverPolicy. An unknown name, or any other reflection failure, falls back to
        // ON_FAIL_TRY_ALL_AVAILABLE with only a warning.
        String failoverPolicyName = props.getProperty("failover_policy", DEFAULT_FAILOVER_POLICY);
        try {
            logger.info("Loading failover policy {}", failoverPolicyName);
            failoverPolicy = (FailoverPolicy) FailoverPolicy.class.getField(failoverPolicyName).get(null);
        } catch (Exception e) {
            failoverPolicy = DEFAULT_FAILOVER_POLICY_OBJECT;
            logger.warn("Unable to load failover policy {}", failoverPolicyName);
        }
        logger.info("Using failover policy ({},{})", failoverPolicy.numRetries, failoverPolicy.sleepBetweenHostsMilli);

        // Must run before the keyspace handle is created. It throws InstallationException when the
        // metadata keyspace is missing, so construction stops before any handle, mutator or
        // template exists.
        ensureKeyspaces();
        keyspace = HFactory.createKeyspace(hectorKsDetails.keyspaceName, cluster, clPolicy, failoverPolicy);
        mutator = HFactory.createMutator(keyspace, StringSerializer.get());
        // Reads the pre-processor row as string column names. listPreProcessors uses it to get the
        // names without fetching their values.
        preprocessorsTemplate = new ThriftColumnFamilyTemplate<String, String>(
                        keyspace,
                        hectorKsDetails.cfNamePreProcessors,
                        StringSerializer.get(),
                        StringSerializer.get());
    }

    @Override
    public void refresh() {}

    /**
     * Passes the found keyspace definition to ensureCfs. When the keyspace is not found it throws
     * InstallationException instead of creating it.
     */
    private final void ensureKeyspaces(){
      // ensure keyspace * cfs created > no losing metadata!
      KeyspaceDefinition ksDef = hectorKsDetails.findKeyspace(cluster);
      boolean foundKeyspace = false;
      if(ksDef!=null) {
          foundKeyspace = true;
          hectorKsDetails.ensureCfs(ksDef);
      }
      if(foundKeyspace){
        logger.debug("Check for existing keyspace " + hectorKsDetails.keyspaceName + " ... FOUND.");
      } else {
        throw new InstallationException(CassandraStorageBase.missingKeyspaceMessage(hectorKsDetails.keyspaceName));
      }
    }

    @Override
    public boolean containsPreProcessor(String filterName) throws IOException {
        // A null name returns false without a query. Otherwise every stored name is fetched and
        // the collection is scanned.
        return filterName == null ? false : listPreProcessors().contains(filterName);
    }

    @Override
    public void putPreProcessor(PreProcessor preProcessor) throws IOException {
        // A null argument is ignored. Storing a name that already exists overwrites that column,
        // so the last put wins.
        if (preProcessor != null) {
            logger.debug("put pre-processor '{}'", preProcessor.name);
            mutator.addInsertion(ROW_KEY_PREPROCESSORS, hectorKsDetails.cfNamePreProcessors,
                    HFactory.createColumn(preProcessor.name,
                            ByteBufferUtil.bytes(JsonHelper.jsonOneLine(preProcessor)), StringSerializer.get(),
                            ByteBufferSerializer.get()));
            // The mutator is a field shared by every write on this instance, so each addInsertion
            // or addDeletion is followed at once by execute to send only that change.
            mutator.execute();
        }
    }

    @Override
    public void dropPreProcessor(String preProcessor) throws IOException {
        // A null name is logged and ignored rather than reported as an error.
        if (preProcessor == null) {
            logger.warn("cannot drop from null row");
            return;
        }
        logger.debug("delete pre-processor '{}'", preProcessor);
        mutator.addDeletion(ROW_KEY_PREPROCESSORS, hectorKsDetails.cfNamePreProcessors, preProcessor,
                StringSerializer.get());
        mutator.execute();
    }

    @Override
    public PreProcessor getPreProcessor(String preProcessor) throws IOException {
        // Reads one column of the pre-processor row. Hector failures are rethrown wrapped in
        // IOException.
        try {
            ColumnQuery<String, String, ByteBuffer> query = HFactory.createColumnQuery(this.keyspace,
                            StringSerializer.get(), StringSerializer.get(), ByteBufferSerializer.get());
            query.setColumnFamily(hectorKsDetails.cfNamePreProcessors).setKey(ROW_KEY_PREPROCESSORS).setName(preProcessor);
            QueryResult<HColumn<String, ByteBuffer>> res = query.execute();
            HColumn<String, ByteBuffer> col = res.get();
            ByteBuffer value = col == null ? null : col.getValue();
            // Returns null when no column has this name. It also returns null when fromValue
            // cannot build the stored JSON.
            return value == null ? null : fromValue(value, preProcessor);
        } catch (HectorException e) {
            throw new IOException(e);
        }
    }

    /**
     * Decodes a stored JSON value and checks that its "name" matches the column it came from. A
     * mismatch throws IOException. A definition that PreProcessorFactory rejects with
     * IllegalArgumentException is logged and yields null.
     */
    private PreProcessor fromValue(ByteBuffer value, String preProcessor) throws IOException {
        // Only the value's own bytes are decoded, with the platform default charset; the buffer may
        // be a view into a larger array.
        String jsonString = new String(value.array(), value.arrayOffset() + value.position(), value.remaining());
        JSONObject jsonObj = (JSONObject) JSONValue.parse(jsonString);
        String foundName = (String) jsonObj.get("name");
        // For example, a column named "a" whose JSON holds "name":"b" throws IOException here
        // instead of returning the wrong pre-processor.
        if (!preProcessor.equals(foundName))
            throw new IOException("foundName : does not match what we were seaching for: " +"preprocessor storage corrupted.");

        try {
            return PreProcessorFactory.makeFromJSON(schemaManager, jsonObj);
        }
        catch (IllegalArgumentException e) {
            logger.error("Could not build pre-processor from bad JSON: ", e);
            logger.error("Bad json: " + jsonObj.toJSONString());
        }
        return null;
    }

    @Override
    public Collection<String> listPreProcessors() throws IOException {
        try {
            ColumnFamilyResult<String, String> res = preprocessorsTemplate
                    .queryColumns(ROW_KEY_PREPROCESSORS);
            return res.getColumnNames();
        } catch (HectorException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Collection<PreProcessor> getPreProcessors() throws IOException {
        ArrayList<PreProcessor> preprocessors = new ArrayList<PreProcessor>();
        try {
            // The null-to-null range with Integer.MAX_VALUE as the count reads every column of the
            // row in one request.
            SliceQuery<String, String, ByteBuffer> query = HFactory.createSliceQuery(
                            this.keyspace, StringSerializer.get(), StringSerializer.get(),
                            ByteBufferSerializer.get()).setKey(ROW_KEY_PREPROCESSORS
                            ).setColumnFamily(hectorKsDetails.cfNamePreProcessors).setRange(null, null, false,
                            Integer.MAX_VALUE);
            QueryResult<ColumnSlice<String, ByteBuffer>> res = query.execute();
            for (HColumn<String, ByteBuffer> col : res.get().getColumns()) {
                PreProcessor processor = fromValue(col.getValue(), col.getName());
                // Definitions that fail to build are skipped, but a name mismatch throws from
                // fromValue and aborts the whole listing.
                if (processor == null) {
                    continue;
                }
                preprocessors.add(processor);
            }
            return preprocessors;
        } catch (HectorException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean containsTable(String tableName) throws IOException {
        if (tableName == null) {
            return false;
        }
        // list with false asks for the latest version only, with definitions left undecoded, so at
        // most one column is read. "*" lists all tables, and then the check is true only if a
        // table is literally named "*".
        return list(tableName, false).containsKey(tableName);
    }

    @Override
    public void putTable(TableDef tableDef) throws IOException {
        if (tableDef == null) {
            return;
        }
        logger.debug("put tableDef '{}'", tableDef.name);
        // Row key is the table name and column name is the negated version, with the definition's
        // JSON as the value. Putting the same name and version again overwrites it.
        mutator.addInsertion(tableDef.name, hectorKsDetails.cfNameTables,
                HFactory.createColumn(colKeyOfVersion(tableDef.version),
                        ByteBufferUtil.bytes(JsonHelper.jsonOneLine(tableDef.json())), ByteBufferSerializer.get(),
                        ByteBufferSerializer.get()));
        mutator.execute();
    }

    @Override
    public void dropTable(String tableName, Integer version) throws IOException {
        logger.debug("put tableDef '{}'", tableName);
        if (tableName == null) {
            logger.warn("Table '{}' not found, so can't remove it", tableName);
            return;
        }
        // With no version, the whole row is deleted, removing every version of the table.
        // Otherwise only that version's column is deleted.
        if (version == null)
            mutator.addDeletion(tableName, hectorKsDetails.cfNameTables);
        else
            mutator.addDeletion(tableName, hectorKsDetails.cfNameTables, colKeyOfVersion(version),
                ByteBufferSerializer.get());
        mutator.execute();

        // Runs after every drop. Failures on individual hosts are only logged, so the drop itself
        // still counts as done.
        invalidateKeyCache();
    }

    private void invalidateKeyCache() {
        // The true argument asks Hector to refresh the host list before returning it.
        Set<CassandraHost> nodes = cluster.getKnownPoolHosts(true);
        for (CassandraHost h : nodes)
            invalidateKeyCache(h);
    }

    private void invalidateKeyCache(CassandraHost h) {
        // Invalidate the key cache on the given host over JMX.

        String hostname = h.getIp();
        String serviceURL = "service:jmx:rmi:///jndi/rmi://" + hostname + ":" + JMX_PORT + "/jmxrmi";
        // try-with-resources closes the connector on every path. Any failure, from connecting or
        // from the call, is logged and not rethrown.
        try (JMXConnector jmxc = JMXConnectorFactory.connect(new JMXServiceURL(serviceURL))) {
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
            // invalidateKeyCache takes no arguments, so both the parameter and signature arrays
            // are null.
            mbsc.invoke(new ObjectName(JMX_KEYCACHE_PATH), JMX_KEYCACHE_INVALIDATE_CMD, null, null);
        } catch (Exception e) {
            logger.error("Failed to invalidate key cache using JMX on {}", hostname, e);
        }
    }

    @Override
    public Map<String, Collection<Integer>> list(String tableName, boolean listVersions) throws IOException {
        // listVersions=false means justLatest, so each table maps to one version. Definitions are
        // always left undecoded because only the version keys are returned.
        Map<String, Map<Integer, TableDef>> tables = getTablesorLatestTables(tableName, null, !listVersions,
                        true);
        Map<String, Collection<Integer>> versions = new HashMap<String, Collection<Integer>>();
        for (Map.Entry<String, Map<Integer, TableDef>> table : tables.entrySet()) {
            versions.put(table.getKey(), table.getValue().keySet());
        }
        return versions;
    }

    @Override
    public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version) throws IOException {
        // Decodes full definitions: every version of each table, or only the requested version.
        Map<String, Map<Integer, TableDef>> result = getTablesorLatestTables(tableName, version, false,
                        false);
        boolean allTables = (tableName == null || "*".equals(tableName));
        // A version given together with a null or "*" name never reaches this check, because
        // getTablesorLatestTables has already thrown IllegalArgumentException.
        if (version != null) {
            Map<Integer, TableDef> vd = result.get(tableName);
            if (vd == null || !vd.containsKey(version))
                throw new SchemaManager.IllegalVersionException("Table '" + tableName + "' has no version " + version);
        }
        // A missing named table throws, while an empty keyspace with null or "*" simply returns an
        // empty map.
        if (!allTables && result.isEmpty())
            throw new IllegalArgumentException("No such table '" + tableName + "'");
        return result;
    }

    @Override
    public Map<String, TableDef> getLatestTables() throws IOException {
        Map<String, Map<Integer, TableDef>> tables = getTablesorLatestTables(null, null, true, false);
        Map<String, TableDef> latestTables = new HashMap<String, TableDef>(tables.size());
        for (Map.Entry<String, Map<Integer, TableDef>> entry : tables.entrySet()) {
            // Holds because justLatest limits each row to one column and rows with no columns are
            // never added.
            assert entry.getValue().values().size() == 1;
            latestTables.put(entry.getKey(), entry.getValue().values().iterator().next());
        }
        return latestTables;
    }

    /**
     * Has two paths. A null or "*" name pages over all rows of the tables column family, while any
     * other name reads one row. Both return a name-sorted map from table name to versions.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<Integer, TableDef>> getTablesorLatestTables(String tableName, Integer version, boolean justLatest,
                    boolean nullOutTableDef)
                    throws IOException {
        Map<String, Map<Integer, TableDef>> result = new TreeMap<String, Map<Integer, TableDef>>();
        boolean allTables = tableName == null || "*".equals(tableName);
        if (allTables) {
            if (version != null) {
                throw new IllegalArgumentException("Cannot specify version when getting all tables");
            }
            RangeSlicesQuery<String, ByteBuffer, ByteBuffer> query = HFactory.createRangeSlicesQuery(
                            keyspace, StringSerializer.get(), ByteBufferSerializer.get(),
                            ByteBufferSerializer.get()).setColumnFamily(hectorKsDetails.cfNameTables);
            query.setRowCount(pageSize);
            // Limits columns per row: 1 keeps only the first column, which is taken as the latest
            // version.
            if (justLatest)
                query.setRange(null, null, false, 1);
            else
                query.setRange(null, null, false, Integer.MAX_VALUE);
            OrderedRows<String, ByteBuffer, ByteBuffer> queryResult = query.execute().get();
            boolean skipFirst = false;

            // Iterate through all the rows, with the first row of every subsequent page being a repeat of the last
            // row of the previous one. The repeated row is skipped. This will repeat until we get a page with only
            // one row i.e. the repeat row.
            while (queryResult.getCount() > 1 || (queryResult.getCount() > 0 && !skipFirst)) {
                Iterator<Row<String, ByteBuffer, ByteBuffer>> it = queryResult.getList().iterator();
                if (skipFirst)
                    it.next();
                while (it.hasNext()) {
                    Row<String, ByteBuffer, ByteBuffer> row = it.next();
                    // Rows whose columns were all deleted can still come back from a range scan
                    // with no columns. Skipping them keeps dropped tables out of the result.
                    if (row.getColumnSlice().getColumns().isEmpty())
                        continue; // skip empty rows
                    addRow(row.getKey(), row.getColumnSlice(), result, nullOutTableDef);
                }
                skipFirst = true;
                // The start key is inclusive, which is why the next page begins with the row just
                // processed.
                query.setKeys(queryResult.peekLast().getKey(), null);
                queryResult = query.execute().get();
            }
            return result;
        }
        SliceQuery<String, ByteBuffer, ByteBuffer> query = HFactory.createSliceQuery(keyspace,
                        StringSerializer.get(), ByteBufferSerializer.get(), ByteBufferSerializer.get())
                        .setColumnFamily(hectorKsDetails.cfNameTables).setKey(tableName);
        if (version != null) {
            // Start and end are the same column key, so at most that single version is read.
            query.setRange(colKeyOfVersion(version), colKeyOfVersion(version), false, 1);
        }
        else if (justLatest) {
            query.setRange(null, null, false, 1);
        }
        else {
            query.setRange(null, null, false, Integer.MAX_VALUE);
        }
        ColumnSlice<ByteBuffer, ByteBuffer> queryResult = query.execute().get();
        // An empty slice leaves the result empty, and callers treat that as the table not
        // existing.
        if (!queryResult.getColumns().isEmpty())
            addRow(tableName, queryResult, result, nullOutTableDef);
        return result;
    }

    /**
     * Builds a new version map for the row, ordered by ComparatorUtils.reversedInt, and puts it
     * under the table name, replacing any earlier map for that name.
     */
    private void addRow(String tableName, ColumnSlice<ByteBuffer, ByteBuffer> cs,
                    Map<String, Map<Integer, TableDef>> result, boolean nullOutTableDef) {
        logger.trace("Got table name '{}'", tableName);
        Map<Integer, TableDef> vtd = new TreeMap<Integer, TableDef>(ComparatorUtils.reversedInt);
        result.put(tableName, vtd);
        for (HColumn<ByteBuffer, ByteBuffer> col : cs.getColumns()) {
            // Column names hold the negated version, so versionOfCol negates it back. For example,
            // a name holding -3 gives version 3.
            int version = versionOfCol(col.getName());
            ByteBuffer valueBytes = col.getValueBytes();
            // With nullOutTableDef, values are stored as null and never parsed, so only the
            // version keys carry information.
            TableDef td = nullOutTableDef ? null :
                TableDef.fromByteBuffer(valueBytes);
            logger.trace("Got table for version '{}': {}", version, td);
            vtd.put(version, td);
        }
    }

    /**
     * Encodes the version as a 4-byte int of its negation. For example, version 3 becomes the
     * bytes of -3, which versionOfCol turns back into 3.
     */
    private ByteBuffer colKeyOfVersion(int version) {
        return ByteBufferUtil.bytes(-version);
    }

    /**
     * Reads only the first column of the row, taken as the latest version, and decodes it fully.
     * Returns null for a null name or a row with no columns.
     */
    @Override
    public TableDef getTable(String tableName) throws IOException {
        if (tableName == null) {
            return null;
        }
        SliceQuery<String, ByteBuffer, ByteBuffer> query = HFactory.createSliceQuery(keyspace,
                        StringSerializer.get(), ByteBufferSerializer.get(), ByteBufferSerializer.get()).setKey(tableName)
                        .setColumnFamily(hectorKsDetails.cfNameTables).setRange(null, null, false, 1);
        QueryResult<ColumnSlice<ByteBuffer, ByteBuffer>> result = query.execute();
        // there is only one col
        Iterator iterator = result.get().getColumns().iterator();
        if (iterator.hasNext()) {
            HColumn<ByteBuffer, ByteBuffer> col = (HColumn<ByteBuffer, ByteBuffer>) iterator.next();
            TableDef td = TableDef.fromByteBuffer(col.getValue());
            logger.trace("Got table: \n{}", td);
            return td;
        } else {
            return null;
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Old host and port keys are rewritten into "hosts" before construction. The constructor can
     * still throw InstallationException when the metadata keyspace is missing.
     */
    public static SchemaStorage fromMap(SchemaManager schemaManager,
                    @SuppressWarnings("rawtypes") Map map) throws IllegalArgumentException {
        AProperties props = AProperties.fromMap(map);
        reMapOldProperties(props);
        return new HectorSchemaStorage(schemaManager, props);
    }

    /**
     * Converts old "host"/"port" keys into "hosts" and leaves the old keys in place. For example,
     * host "db1" with no port gives "db1:9160". A host that already contains ":" is used as-is,
     * and any port is ignored. Old and new keys together throw IllegalArgumentException.
     */
    public static void reMapOldProperties(AProperties props) {
        if (props.containsKey("host") || props.containsKey("port")) {
            if (props.containsKey("hosts"))
                throw new IllegalArgumentException("Cannot use both old and new host configuration paramters: props contains one of old: host,port and new: hosts " + "props:" + props.toAQLString());
            int port = props.getInt("port", DEFAULT_PORT);
            String host = props.getProperty("host", DEFAULT_HOST);
            String hosts = host.contains(":") ? host : host + ":" + port;
            props.put("hosts", hosts);
        }
    }

    /**
     * Reads the int at the buffer's current position, which advances that position by four, and
     * negates it.
     */
    private int versionOfCol(ByteBuffer buf) {
        return -buf.getInt();
    }
}
