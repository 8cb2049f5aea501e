package com.brivavel.analytics.client;

import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.CreateCubeStatement;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.server.SchemaManagerImpl;

import java.io.IOException;

/**
 * Static access to the in-process engine: the schema manager that the loaded config describes.
 * initialize must be called first; it does not start the ServiceManager.
 */
public final class AnalyticsEngine {

    private static SchemaManager schemaManager;

    private AnalyticsEngine() {
    }

    public static void initialize() throws IOException {
        // MEM counters outlive the bird, as on the server (ServiceManager.init)
        JbirdFactory.reUseMemStorage = true;
        schemaManager = SchemaManagerImpl.getInstance();
    }

    public static SchemaManager getSchemaManager() {
        return schemaManager;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    /** Creates the table that a CREATE TABLE statement describes. */
    public static void createTable(String aql) throws IOException {
        schemaManager.putTable(TableDef.fromAQL(aql));
    }

    /** Adds the cube that a CREATE CUBE statement describes to its table. */
    public static void createCube(String aql) throws IOException {
        CreateCubeStatement stmt = (CreateCubeStatement) AbstractAQLStatement.parse(aql);
        schemaManager.alterTableAddQuery(stmt.cubeDef);
    }

    /** Drops every version of the table and forgets its event store. */
    public static void dropTable(String tableName) throws IOException {
        schemaManager.dropTable(tableName, null);
        EventStoreFactory.forget(tableName);
    }

    /** Flushes the receivers, shuts storage down and destroys the services. */
    public static void shutdown() {
        schemaManager.shutdown();
    }
}
