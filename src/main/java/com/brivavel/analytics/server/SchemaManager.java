package com.brivavel.analytics.server;

import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.ss.SchemaStorage;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * <p>
 * A <i>SchemaManager</i> implements the schema storage registry and information
 * retrieval interfaces.
 * </p>
 * 
 */
public interface SchemaManager extends EventReceiverDirectory, SchemaStorage {

    /**
     * Returns true if and only if this schema manager contains the specified
     * table.
     * 
     * @param tableName
     *            The name of the table
     * @return true if and only if this schema manager contains the specified
     *         table.
     * @throws IOException
     *             On failure
     */
    @Override
    public boolean containsTable(String tableName) throws IOException;

    /**
     * Returns true if and only if this schema manager contains the specified
     * event receiver.
     * 
     * @param receiverName
     *            The name of the event receiver
     * @return true if and only if this schema manager contains the specified
     *         event receiver.
     */
    public boolean containsEventReceiver(String receiverName) throws IOException;

    /**
     * Returns true if and only if this schema manager contains the specified
     * queryable.
     * 
     * @param queryableName
     *            The name of the queryable
     * @return true if and only if this schema manager contains the specified
     *         queryable.
     */
    public boolean containsQueryable(String queryableName) throws IOException;

    /**
     * Returns a unique list of all of the known table names.
     * 
     * @return A unique list of all of the known table names
     */
    public Collection<String> listTables() throws IOException;

    /**
     * Returns the latest version of all of the visible table definitions
     * 
     * @return A mapping between table names and their definitions
     */
    @Override
    public Map<String, TableDef> getLatestTables() throws IOException;

    /**
     * Rename a dimension of a table
     * 
     * @param tableName
     *            The name of the table
     * @param source
     *            The current name of the dimension
     * @param to
     *            The name to rename that dimension to
     * @return the table definition after the dimension was renamed
     * @throws IOException
     *             On failure
     */
    public TableDef alterTableRenameDimension(String tableName, String source,
            String to) throws IOException;

    /**
     * Add a dimension to a table definition
     * 
     * @param tableName
     *            The name of the table
     * @param dimension
     *            The dimension to add
     * @param position
     *            The positional index of the dimension in the list
     * @return the table definition after the dimension was added
     * @throws IOException
     */
    public TableDef alterTableAddDimension(String tableName, String dimension,
            Integer position) throws IOException;

    /**
     * Add a query to a table definition
     * 
     * @param query
     *            The query to add to the table
     * @return the table after the specified query was added
     * @throws IOException
     */
    public TableDef alterTableAddQuery(CubeDefinition query) throws IOException;

    /**
     * Remove a query from a table definition
     * 
     * @param tableName
     *            The name of the table
     * @param query
     *            The query to remove
     * @param invalidCols
     *            A pair of collections of column names which are referenced
     *            by anything except the current query
     * @return the table definition after the specified query was removed
     * @throws IOException
     */
    public TableDef alterTableRemoveQuery(String tableName,
            SelectExpression query,
            Pair<Collection<String>, Collection<String>> invalidCols)
            throws IOException;

    /**
     * Remove a dimension from a table definition
     * 
     * @param tableName
     *            The name of the table
     * @param dimName
     *            The dimension to remove
     * @return the table definition after the dimension was removed
     * @throws IOException
     *             On failure
     */
    public TableDef alterTableDropDimension(String tableName, String dimName)
            throws IOException;

    /**
     * Sets table properties
     * 
     * @param tableName
     *            The name of the table
     * @param properties
     *            Property names and values to set on the table
     * @return The new table properties
     * @throws IOException
     *             On failure
     */
    public AProperties alterTableSetProperties(String tableName,
            Map<String, Object> properties) throws IOException;

    /**
     * Flush the specified table.
     * 
     * @param tableName
     *            The name of the table to flush
     * @throws IOException
     *             On failure to retrieve table
     */
    public void flush(String tableName) throws IOException;

    /**
     * Truncate the table with the specified name.
     * 
     * @param tableName
     *            The name of the table to truncate
     * @throws IOException
     *             On failure to retrieve table
     */
    public void truncate(String tableName) throws IOException;

    /**
     * Retrieves stats about the specified table
     * 
     * @param tableName
     *            The name of the table
     * @return A JSONObject describing the stats
     * @throws IOException
     */
    public JSONObject stats(String tableName) throws IOException;

    /**
     * Retrieves the current state of all tables' models
     * 
     * @return The row/column models by table name
     * @throws IOException
     */
    public Map<String, RowColModelSet> allModels() throws IOException;

    /**
     * Retrieves the current state of the specified table's model
     * 
     * @param tableName
     *            Extract the model from this table
     * @return An table's row/column model
     * @throws IOException
     */
    public RowColModelSet models(String tableName) throws IOException;

    /**
     * Retrieves internal representations of the current patterns of the
     * specified table
     * 
     * @param tableName
     *            Extract patterns from this table
     * @return patterns and their respective attributes
     * @throws IOException
     */
    public JSONObject patterns(String tableName) throws IOException;

    /**
     * @param queryString
     *            A select statement (in AQL)
     * @return The result of executing the select statement.
     * @throws IOException
     *             On failure
     */
    public ResultsSet query(String queryString) throws IOException;

    /**
     * @param query
     *            A TableSelectStatement that has been parsed
     * @return The result of executing the select statement.
     * @throws IOException
     *             On failure
     */
    public ResultsSet query(TableSelectStatement query) throws IOException;

    /**
     * Retrieves the queryable targeted by the specified statement
     * 
     * @param query
     *            The statement whose queryable to retrieve
     * @return the queryable
     * @throws IOException
     */
    public Queryable lookupQueryable(TableSelectStatement query)
            throws IOException;

    /**
     * Create a bird if it doesn't already exist
     * 
     * @param name
     *            The bird to obtain and/or instancaite
     * @throws IOException
     */
    public Bird getOrCreateBird(String name) throws IOException;

    /**
     * Call an event asynchronously without waiting for the result
     * 
     * @param streamName
     *            The name of the event stream
     * @param eventData
     *            The event
     */
    public void eventAsync(String streamName, Map<String, Object> eventData);

    /**
     * IllegalArgumentException thrown when schema manager attempts to modify an
     * out-of-date version of a schema
     */
    public static class IllegalVersionException extends
            IllegalArgumentException {
        /**
         * As an IllegalArgumentException this is unchecked, so it need not appear in a throws
         * clause next to IOException. Any handler written for IllegalArgumentException also
         * catches it.
         */
        public IllegalVersionException(String errorMessage) {
            super(errorMessage);
        }
    }

}
