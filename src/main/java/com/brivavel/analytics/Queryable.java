package com.brivavel.analytics;

import java.io.IOException;

/**
 * Object that can respond to queries.
 */
public interface Queryable {
    /**
     * Respond to a query.
     *
     * @param query
     *            Query to respond to.
     * @return Results of the query.
     * @throws IOException
     */
    ResultsSet query(SimpleQuery query) throws IOException;
    
    /**
     * Returns an empty row for the given query. Like query, it may throw IOException.
     */
    ResultsRow emptyRow(SimpleQuery query) throws IOException;
}
