package com.brivavel.analytics.cli;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.Map;

/**
 * Tells what a table holds.
 */
public class DataExplainer {

    private final SchemaManager schemaManager;

    public DataExplainer(SchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    /**
     * The (min, max) of a dimension, by a MIN/MAX query on the table, so the table needs a cube
     * for those aggregates. A null dimension means the table's time dimension. Null when the table
     * holds no data.
     */
    public Map.Entry<Object, Object> getRange(String tableName, String rangeDim) throws IOException {
        String dim = rangeDim;
        if (dim == null) {
            DataDef types = schemaManager.getTable(tableName).types();
            dim = types.dimNames[types.timeIndex(true)];
        }
        String col = AQL.asIdentifierString(dim);
        ResultsSet results = schemaManager.query("select min(" + col + "), max(" + col + ") from " + AQL.asIdentifierString(tableName));
        if (!results.hasNext())
            return null;
        ResultsRow row = results.next();
        return new Pair<Object, Object>(row.getValue(0), row.getValue(1));
    }
}
