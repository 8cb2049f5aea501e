package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.statement.AbstractSelectStatement;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManager;

import java.io.IOException;

/**
 * High-level processing for a query.
 * Transform an abstract query into an AQL statement, then an iterator of
 * rows, then post-process rows (e.g. for joins).
 */
public abstract class AbstractAQLBird {

    protected SchemaManager schemaManager;
    protected DataResource dataResource;
    /**
     * The statement is fixed for this object's life; the schema manager and data resource are not
     * final and remain open to subclasses.
     */
    protected final AbstractSelectStatement stmt;

    public AbstractAQLBird(SchemaManager schemaManager, AbstractSelectStatement stmt) {
        this.schemaManager = schemaManager;
        // Each bird builds its own DataResource over the schema manager it was given.
        this.dataResource = new DataResource(schemaManager);
        this.stmt = stmt;
    }

    /**
     * Run a query
     *
     * @param params
     *            - parameters for the query
     * @return - a list of results
     * @throws IOException
     *             if anything goes wrong reading/writing to cassandra or running the aql query.
     */
    public abstract ResultsSet query(ResultSetParams params) throws IOException;

    /**
     * Generate an empty row for this query
     *
     * @return a row of the appropriate length with no data in it.
     */
    public abstract ResultsRow emptyRow();
}
