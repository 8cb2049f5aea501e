/*
 * Acts as the process-wide schema manager. Table, cube, dimension and preprocessor definitions are
 * read from and written to a SchemaStorage chosen by the loaded Config, while built Birds are
 * cached in maps inherited from AbstractSchemaManager. Schema changes mostly follow one path:
 * check the permission flag, load the current TableDef, derive a new one, write it to storage,
 * then refresh or clear the cache so the next lookup rebuilds the Bird. Queries go through
 * makeQueryable, which reuses the cached Bird for trivial configs or spawns one and wraps it with
 * bag-constraint and post-processing decorators. A singleton accessor ties the instance to one
 * config path and shuts the old instance down before loading a new config.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.BoolCrunch;
import com.brivavel.analytics.bird.DrillBird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.MultiQueryBird;
import com.brivavel.analytics.bird.aql.PostQueryableFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.server.metrics.PreProcessorMetrics;
import com.brivavel.analytics.server.ss.SchemaStorage;
import com.brivavel.analytics.server.ss.SchemaStorageFactory;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the SchemaManager interface which contains most of the core
 * logic. Contains the methods for interrogating and altering the state of the
 * server, as well as methods to list and create queryables. Implementations of
 * the server should override the {@link #makeTable(TableDef)} methods.
 * {@link SchemaManager} declares the methods that a server implementation
 * should expose.
 */

public class SchemaManagerImpl extends AbstractSchemaManager
{
    private static Logger logger = LoggerFactory.getLogger(SchemaManagerImpl.class);

    /**
     * Shared singleton, created lazily by getInstance() and replaced when getInstance(String) sees
     * a different config path; both accessors are static synchronized, so they share the class
     * lock.
     */
    private static SchemaManagerImpl instance = null;

    /**
     * Config path the current instance was built from; null until a path is supplied, so a request
     * with a null path against a null stored path keeps the existing instance.
     */
    private static String configPath;

    /**
     * Taken from Config.getInstance() when the instance is created, which is why
     * getInstance(String) loads the new config before constructing.
     */
    protected final Config config = Config.getInstance();

    /**
     * Built in a field initializer from config.schemaStorage; this works because field
     * initializers run in declaration order, after config is set.
     */
    protected SchemaStorage schemaStorage = SchemaStorageFactory.make(this, config.schemaStorage);

    /**
     * Returns the existing instance or builds one against whatever Config is currently loaded; it
     * never loads a config itself.
     */
    public static synchronized SchemaManagerImpl getInstance() throws IOException
    {
        if (instance == null)
        {
            logger.info("Make new instance of {}", SchemaManagerImpl.class.getSimpleName());
            instance = new SchemaManagerImpl();
        }
        return instance;
    }

    public static synchronized SchemaManagerImpl getInstance(String _configPath) throws IOException
    {
        // Rebuilds only when the requested path differs from the stored one: stored null and
        // requested a rebuilds, stored a and requested a reuses, stored a and requested null
        // rebuilds.
        if ((_configPath == null && configPath != null) || (_configPath != null && !_configPath.equals(configPath)))
        {
            logger.info("Requested config {} differs from existing config {}", _configPath, configPath);

            // Kill the old instance when we change the config
            if (instance != null)
            {
                // The field is cleared before shutdown so the old instance is no longer handed out
                // while it flushes its receivers and shuts down its storage.
                SchemaManagerImpl old = instance;
                instance = null;
                old.shutdown();
            }

            logger.info("Using configPath {}", _configPath);
            // Loading comes before construction because the new instance reads
            // Config.getInstance() in its field initializers.
            Config.load(_configPath);
            configPath = _configPath;

            // (Re)create the instance
            instance = new SchemaManagerImpl();
        }
        // Falls through to the no-argument accessor, which returns either the instance just built
        // or the unchanged one.
        return getInstance();
    }

    protected SchemaManagerImpl() throws IOException
    {
        logger.info("New {} created", SchemaManagerImpl.class.getSimpleName());
    }

    @Override
    protected Bird makeTable(TableDef tableDef) throws IOException
    {
        // Builds a Bird for the definition; putTable and alterTableSetProperties call this to
        // validate a schema and do not keep the result.
        return JbirdFactory.make(tableDef);
    }

    @Override
    protected Queryable makeQueryable(TableDef tableDef, QueryConfig qc) throws IOException
    {
        String tableName = tableDef.name;

        // trivial config -> use cached queryable
        if (qc.isTrivial())
        {
            // A trivial config needs no spawned Bird, so the cached Bird is returned directly with
            // no post-processing wrapper.
            return getOrCreateBird(tableName);
        }

        // ... otherwise create a wrapper around the queryable
        logger.debug("make queryable for config '{}'", qc.descr());

        // ... extract the MultiQueryBird ...
        Bird bird = (MultiQueryBird) getOrCreateBird(tableName);

        // ... and spawn with the query dimensions
        if (qc.exprMap != null)
            bird = bird.spawn(qc.exprMap.values());
        else
            bird = bird.spawn(null);

        // and wrap the result with the post-processing decorators
        return wrapWithPostProcessing(bird, qc);
    }

    /**
     * Public and static so any Queryable can be decorated the same way; bag constraints are
     * attached only when the queryable is itself a MultiQueryBird, while PostQueryableFactory
     * wraps every queryable with the diffCum, having, order and limit settings.
     */
    public static Queryable wrapWithPostProcessing(Queryable queryable, QueryConfig qc)
    {
        if (queryable instanceof DrillBird)
        {
            // The store is only logged; nothing further is done with it here.
            EventStore eventStore = ((DrillBird) queryable).eventStore;
            logger.debug("Extracted existing event store " + eventStore);
        }

        // Add a BoolCrunch if requested ...
        // ... to the top-most Bird in the pipeline
        if (qc.hasBagConstraint() && queryable instanceof MultiQueryBird)
        {
            MultiQueryBird bird = (MultiQueryBird) queryable;
            // ... check the queryable has IDs ...
            int idIndex = bird.idIndex();
            // A negative idIndex means the table has no id dimension, and the bag calculation is
            // performed against the ids.
            if (idIndex < 0)
                throw new IllegalArgumentException("Cannot perform boolean query on a table without an id dimension");
            // ... to perform the bag calculations against
            for (Integer index : qc.bagIndices)
            {
                AbstractBagExpression be = qc.bagConstraints[index];
                // bagIndices may name slots whose constraint is null; those are skipped and do not
                // count towards the single-filter limit.
                if (be == null)
                    continue;

                // Allows one BoolCrunch per bird: a second non-null constraint in this loop, or a
                // crunch already set on the bird, throws.
                if (bird.getCrunch() != null)
                    throw new IllegalArgumentException("Only one boolean filter permitted");

                BoolCrunch crunch = new BoolCrunch(bird.birdTypes, idIndex, index, be);
                logger.debug("Detected " + BoolCrunch.class.getSimpleName() + " -- " + crunch);
                bird.setBoolCrunch(crunch);
            }
        }

        // Applied last, so these decorators sit above any BoolCrunch attached to the bird.
        queryable = PostQueryableFactory.wrap(queryable, qc.diffCum, qc.having, qc.order, qc.limit);

        return queryable;
    }

    @Override
    public void shutdown()
    {
        // Each receiver is flushed in its own try, so one failure only logs a warning and stops
        // neither the others nor the storage shutdown.
        for (EventReceiver bird : eventReceiverMap.values())
        {
            try
            {
                logger.debug("Flushing {}", bird);
                bird.flush();
            }
            catch (Exception e)
            {
                logger.warn("Could not flush {}", bird);
            }
        }

        schemaStorage.shutdown();

        // Runs after the storage has shut down.
        ServiceManager.destroy();
    }

    /**
     * Builds one JSON entry per latest table, keyed by table name; getOrCreateBird builds Birds
     * for tables not yet cached.
     */
    private JSONObject allStats() throws IOException
    {
        Collection<String> tables = listTables();
        JSONObject j = new JSONObject();
        for (String table : tables)
        {
            Bird bird = getOrCreateBird(table);
            @SuppressWarnings("unchecked")
            JSONObject jo = bird.getStats();
            j.put(table, jo);
        }
        return j;
    }

    @Override
    public TableDef alterTableAddDimension(String tableName, String dimDef, Integer insertPosition) throws IOException
    {
        // Every schema-changing method starts with this permission check, before any table lookup.
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        TableDef table = getTable(tableName);
        if (table == null)
        {
            throw new IllegalArgumentException("Cannot add dimension to table '" + tableName
                    + "' -- no such table exists.");
        }

        logger.info("Add dimension '{}' to table '{}' in position {}", new Object[] { dimDef, tableName, insertPosition });

        // The current largest dimension id is passed so an AQL definition can be numbered relative
        // to the existing dimensions; the JSON branch of parseDimension does not use it.
        Dimension<?, ?> dim = parseDimension(dimDef, table.types().maxDimId());

        // Check the dimension isn't already included
        if (table.types().hasDimension(dim.name))
        {
            throw new IllegalArgumentException("Table '" + tableName + "' already has a dimension named '" + dim.name
                    + "'");
        }

        // The returned TableDef is the one stored, refreshed and returned; the earlier reference
        // is not written.
        table = table.addDimension(dim, insertPosition);

        // Storage is written before the cache is refreshed; the other alter methods use the same
        // write-then-refresh order, except alterTableSetProperties, which clears instead.
        schemaStorage.putTable(table);
        refreshTable(tableName);
        logger.info("New version of table: \n{}", table.toAQLString());

        return table;
    }

    @Override
    public TableDef alterTableAddQuery(CubeDefinition cube) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        // A null cube is rejected before its tableName is read.
        if (cube == null)
            throw new IllegalArgumentException("Null cube.");

        TableDef table = getTable(cube.tableName);
        if (table == null)
        {
            throw new IllegalArgumentException("Cannot add query to table '" + cube.tableName
                    + "' -- no such table exists.");
        }

        logger.info("Add cube {} version='{}'", cube, table.version);

        // Empty selects are checked only after the table lookup, so a missing table is reported
        // first.
        if (cube.selects == null || cube.selects.isEmpty())
            throw new IllegalArgumentException("Cannot add query with no selects");

        // Add the cube to the TableDef
        table = table.addCube(cube);

        schemaStorage.putTable(table);
        refreshTable(cube.tableName);

        return table;
    }

    @Override
    public TableDef alterTableDropDimension(String tableName, String dimName) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        TableDef table = getTable(tableName);
        if (table == null)
            throw new IllegalArgumentException("no such table '" + tableName + "'");
        // dropDimension decides what happens when dimName is absent; this method only guards
        // against a missing table.
        table = table.dropDimension(dimName);
        schemaStorage.putTable(table);
        refreshTable(tableName);

        return table;
    }

    @Override
    public TableDef alterTableRemoveQuery(String tableName, SelectExpression select,
            Pair<Collection<String>, Collection<String>> whereGroup) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        TableDef table = getTable(tableName);
        if (table == null)
            throw new IllegalArgumentException("No such table '" + tableName + "'");
        // A CubeDefinition is rebuilt from the select and where/group pair so removeCube can match
        // it against the cubes already in the table.
        CubeDefinition cube = new CubeDefinition(tableName, select, whereGroup);
        table = table.removeCube(cube);

        schemaStorage.putTable(table);
        refreshTable(tableName);

        return table;
    }

    @Override
    public TableDef alterTableRenameDimension(String tableName, String dimName, String newDimName) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        TableDef table = getTable(tableName);
        if (table == null)
        {
            throw new IllegalArgumentException("Cannot add dimension to table '" + tableName
                    + "' -- no such table exists.");
        }

        table = table.renameDimension(dimName, newDimName);

        schemaStorage.putTable(table);
        refreshTable(tableName);

        return table;
    }

    @Override
    public AProperties alterTableSetProperties(String tableName, Map<String, Object> properties) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");

        // Enforced only when assertions are enabled; with them off, a null map fails at the
        // HashMap copy below.
        assert properties != null;

        TableDef table = getTable(tableName);

        if (table == null)
            throw new IllegalArgumentException("No such table '" + tableName + "'");

        // First extract the non-TableDef properties ....
        Map<String, Object> props = new HashMap<>(properties);
        // Iterates the original map while removing from the copy, so the map being iterated is
        // never modified; the copy ends up holding only the properties passed to setProperties.
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            String param = entry.getKey();
            // Matched case-insensitively; this key aborts the whole call, and since nothing has
            // been stored yet, an earlier storage key has no lasting effect.
            if ("idempotentKey".equalsIgnoreCase(param))
            {
                throw new IllegalArgumentException("Idempotency can only be set at table creation time");
            }

            if ("storage".equalsIgnoreCase(param))
            {
                // The value is turned into a database name and looked up in the current Config to
                // move the table to that DB definition.
                String dbName = Utils.toString(entry.getValue());
                DBDef dbDef = Config.getInstance().getDB(dbName);
                table = table.setDB(dbDef);

                // Remove this prop so no attempt is made to operate on by
                // underlying Bird
                props.remove(param);
            }
        }

        table = table.setProperties(props);

        // This will force the TableDef to be re-read the next time it is used
        clearTable(tableName);

        // ..and remake the TableDef and write it back to the DB
        makeTable(table);
        // makeTable validates the new definition before storage is written, so an invalid
        // combination throws with storage unchanged; the cache entry cleared above is rebuilt on
        // the next lookup.
        schemaStorage.putTable(table);

        // Returns the properties of the resulting TableDef, not just the ones passed in.
        return table.props();
    }

    @Override
    public boolean containsTable(String tableName) throws IOException
    {
        if (tableName == null)
        {
            return false;
        }
        // Storage decides the answer: on each call the cache is reconciled with it, loading a
        // missing entry or evicting a stale one, and the storage result is returned.
        boolean existsInStorage = schemaStorage.containsTable(tableName);
        boolean existsInCache = super.containsTable(tableName);
        if (existsInStorage)
        {
            if (!existsInCache)
            {
                logger.info("Requested table '{}' not found in cache, but does exist ... try reload", tableName);
                // Reload the table into the BirdMap
                getOrCreateBird(tableName);
            }
        }
        else
        {
            if (existsInCache)
            {
                logger.info("Requested table '{}' found in cache, but does not exist ... evict", tableName);
                clearTable(tableName);
            }
        }
        return existsInStorage;
    }

    @Override
    public boolean containsPreProcessor(String filterName) throws IOException
    {
        return schemaStorage.containsPreProcessor(filterName);
    }

    @Override
    public void dropTable(String tableName, Integer version) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");
        assert tableName != null;
        // Dropping an older (or absent) version leaves the latest version's counters and events.
        TableDef current = getTable(tableName);
        // latest is true when no version is given, when there is no current definition, or when
        // the given version matches the current one; with current version 3 and version 2 it is
        // false, so only version 2 is removed from storage.
        boolean latest = version == null || current == null || current.version == version;
        // first forget the previous event store
        // if the client wants to re-create the table
        // we'll go through the file again from the start.
        if (latest)
            EventStoreFactory.forget(tableName);
        // The event store is forgotten before the existence check, so a latest drop of a missing
        // table still forgets it before throwing.
        if (!containsTable(tableName))
        {
            throw new IllegalArgumentException("No such table '" + tableName + "'");
        }
        try
        {
            // Fetched while the definition is still in storage; the Bird itself is dropped at the
            // end only when the latest version is removed.
            Bird bird = getOrCreateBird(tableName);
            // We grab the table def to get the jmx objects to drop before
            // the table itself is dropped
            if (latest)
                schemaStorage.getTable(tableName).clearJmxStats();
            // The JMX stats above come from the definition read before this drop, so they belong
            // to the table being removed.
            schemaStorage.dropTable(tableName, version);
            if (version == null)
            {
                // Dropping all versions of the table, so evict it from the cache
                clearTable(tableName);
            }
            else
            {
                // Dropping a specific version of the table - only evict if its the newest
                evictIfLatest(tableName, version);
            }

            if (latest)
                bird.drop();
        }
        catch (Exception exn)
        {
            // We can get here if we're trying to drop a mal-formed table
            logger.warn("Could not create bird for mal-formed table '" + tableName + "'", exn);
        }
    }

    /**
     * Evicts the cached table only when a specific version was dropped, the table is cached, and
     * the dropped version is not the one storage now reports as current.
     */
    private void evictIfLatest(String tableName, Integer version) throws IOException
    {
        if (version == null || !birdMap.containsKey(tableName))
        {
            return;
        }
        // Read after the storage drop, so this is the definition storage now reports as current.
        TableDef table = getTable(tableName);
        if (table.version == version)
        // Currently we don't support evicting if its the latest version,
        // the cache needs to be cleared on table create so it doesn't serve
        // any stale data
        {
            return;
        }
        clearTable(tableName);
    }

    @Override
    public void flush(String tableName) throws IOException
    {
        if (!config.permitWrites)
            throw new UnsupportedOperationException("Forbidden");
        // An unknown name fails here with a message; the null check below only covers a lookup
        // that still returns nothing.
        if (!containsEventReceiver(tableName))
            throw new IllegalArgumentException("No such event receiver '" + tableName + "'");
        EventReceiver bird = lookupEventReceiver(tableName);
        if (bird != null)
            bird.flush();
    }

    @Override
    public Map<String, TableDef> getLatestTables() throws IOException
    {
        return schemaStorage.getLatestTables();
    }

    @Override
    public TableDef getTable(String tableName) throws IOException
    {
        return schemaStorage.getTable(tableName);
    }

    @Override
    public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version) throws IOException
    {
        return schemaStorage.getTables(tableName, version);
    }

    @Override
    public Collection<String> listTables() throws IOException
    {
        // Lists the latest table names only: list with a null name and no versions, keeping just
        // the keys.
        return list(null, false).keySet();
    }

    @Override
    public Map<String, Collection<Integer>> list(String tableName, boolean listVersions) throws IOException
    {
        return schemaStorage.list(tableName, listVersions);
    }

    @Override
    public RowColModelSet models(String tableName) throws IOException
    {
        assert tableName != null;
        assert !"*".equals(tableName);
        // Uses lookupEventReceiver rather than getOrCreateBird and casts to MultiQueryBird; the
        // asserts reject null and the wildcard only when assertions are enabled.
        return ((MultiQueryBird) lookupEventReceiver(tableName)).rowColModels();
    }

    @Override
    public Map<String, RowColModelSet> allModels() throws IOException
    {
        Map<String, RowColModelSet> allModels = new HashMap<String, RowColModelSet>();
        Collection<String> tables = list(null, false).keySet();
        for (String tableName : tables)
        {
            // A receiver that is not a MultiQueryBird throws ClassCastException here and aborts
            // the whole map.
            RowColModelSet models = ((MultiQueryBird) lookupEventReceiver(tableName)).rowColModels();
            allModels.put(tableName, models);
        }
        return allModels;
    }

    public JSONObject patterns() throws IOException
    {
        JSONObject ret = new JSONObject();
        Collection<String> tables = listTables();
        for (String tableName : tables)
        {
            MultiQueryBird b = (MultiQueryBird) lookupEventReceiver(tableName);
            Map<String, Collection<WhereGroupOptionVector>> patterns = b.getAllPatterns();
            JSONObject jPatterns = JsonHelper.asJSONObject(patterns);
            ret.put(tableName, jPatterns);
        }
        return ret;
    }

    @Override
    public JSONObject patterns(String table) throws IOException
    {
        // The name is passed through HttpHelper.wildcard; when the result is *, every table's
        // patterns are returned by the no-argument overload.
        String tableName = HttpHelper.wildcard(table);
        if (tableName.equals("*"))
            return patterns();
        MultiQueryBird b = (MultiQueryBird) getOrCreateBird(tableName);
        JSONObject ret = new JSONObject();
        Map<String, Collection<WhereGroupOptionVector>> patterns = b.getAllPatterns();
        JSONObject jPatterns = JsonHelper.asJSONObject(patterns);
        // A single table is still keyed by its name, so the shape matches the all-tables result.
        ret.put(tableName, jPatterns);

        return ret;
    }

    @Override
    public void putTable(TableDef table) throws IOException
    {
        // Defaults to keeping any existing versions of the table.
        putTable(table, false);
    }

    /**
     * Order: optional drop, cache clear, validation by makeTable, storage write, then
     * lookupEventReceiver to load the stored table back into the cache; a validation failure
     * leaves storage unchanged but the cache entry already cleared.
     */
    public void putTable(TableDef table, boolean deleteIfExists) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");
        // With deleteIfExists, every version of an existing table is dropped first, which also
        // forgets its event store.
        if (deleteIfExists && containsTable(table.name))
        {
            // Will evict from the cache
            dropTable(table.name, null);
        }
        // Drop from the cache
        clearTable(table.name);

        // We call makeTable so we have validated the schema
        makeTable(table);
        // Write it to storage
        schemaStorage.putTable(table);
        // Cache the table
        lookupEventReceiver(table.name);
    }

    @Override
    public JSONObject stats(String tableName) throws IOException
    {
        if (!config.permitReads)
            throw new UnsupportedOperationException("Forbidden");

        logger.debug("Get stats for table '{}'", tableName);
        JSONObject jo;
        // A null or empty name returns stats for all tables, keyed by name; any other name returns
        // that table's stats unwrapped.
        if (tableName == null || tableName.equals(""))
        {
            // Individual stats for each table
            jo = allStats();
        }
        else
        {
            Bird bird = getOrCreateBird(tableName);
            jo = bird.getStats();
        }
        return jo;
    }

    @Override
    public void truncate(String tableName) throws IOException
    {
        if (!config.permitWrites)
            throw new UnsupportedOperationException("Forbidden");

        // getOrCreateBird builds the Bird if needed, so a table not yet cached can still be
        // truncated.
        Bird b = getOrCreateBird(tableName);
        b.truncate();
    }

    @Override
    public void putPreProcessor(PreProcessor filter) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");
        schemaStorage.putPreProcessor(filter);
    }

    @Override
    public void dropPreProcessor(String filterName) throws IOException
    {
        if (!config.permitSchemaChange)
            throw new UnsupportedOperationException("Forbidden");
        schemaStorage.dropPreProcessor(filterName);
        // Storage is dropped first, then metrics tracking stops and the cached filter is cleared.
        PreProcessorMetrics.stopTracking(filterName);
        clearFilter(filterName);
    }

    @Override
    public PreProcessor getPreProcessor(String filterName) throws IOException
    {
        return schemaStorage.getPreProcessor(filterName);
    }

    @Override
    public Collection<String> listPreProcessors() throws IOException
    {
        return schemaStorage.listPreProcessors();
    }

    @Override
    public Collection<PreProcessor> getPreProcessors() throws IOException
    {
        return schemaStorage.getPreProcessors();
    }

    /**
     * Parse a Dimension definition, either as a JSON-Block:
     * 
     * <pre>
     * {name: {@literal <}name{@literal >}, type : {@literal <}MEASURE ...{@literal >} }
     * </pre>
     * 
     * or as an AQL-Block:
     * 
     * <pre>
     * name FIELD
     * </pre>
     */
    private static Dimension<?, ?> parseDimension(String dimDef, int maxId)
    {
        // First try parsing it as JSON
        try
        {
            // parseStrict rejects lenient JSON, so AQL text fails here and falls through; valid
            // JSON that is not an object also falls through to AQL.
            Object obj = JSONValue.parseStrict(dimDef);
            if (obj instanceof JSONObject)
            {
                JSONObject json = (JSONObject) obj;
                return DimensionFactory.parseJSON(json);
            }
        }
        catch (ParseException exn)
        {
            // Not JSON, ignore
        }

        // Default to trying as AQL
        try
        {
            return DimensionFactory.parseAQL(dimDef, maxId);
        }
        catch (com.brivavel.analytics.ParseException exn)
        {
            // Only the AQL error is reported, wrapped with the input text; the JSON parse error
            // was already discarded.
            throw new com.brivavel.analytics.ParseException("Cannot parse dimension -- neither JSON nor AQL: \"" + dimDef
                    + "\" " + exn.getMessage(), exn);
        }
    }

    @Override
    public void refresh()
    {
        // Delegates to storage only; this method does not clear the Bird cache.
        schemaStorage.refresh();
    }
}
