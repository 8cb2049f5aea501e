package com.brivavel.analytics.client;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.server.SchemaManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * A named table of the in-process engine. Events put are flushed before each query of their
 * table, so a query sees everything put before it.
 */
public class Table {

    private static final Function<ResultsRow, Row> TO_ROW = new Function<ResultsRow, Row>() {
        @Override
        public Row apply(ResultsRow row) {
            return new Row(row);
        }
    };

    private final String name;

    Table(String name) {
        this.name = name;
    }

    /** Runs a select statement; the statement names its own table. */
    public Iterable<Row> query(String aql) throws IOException {
        return query(TableSelectStatement.parse(aql));
    }

    public Iterable<Row> query(TableSelectStatement stmt) throws IOException {
        SchemaManager schemaManager = AnalyticsEngine.getSchemaManager();
        schemaManager.flush(stmt.tableName);
        return Lists.transform(Lists.newArrayList(schemaManager.query(stmt)), TO_ROW);
    }

    /** Values in dimension order. */
    public void put(Object[] values) throws IOException {
        EventReceiver r = AnalyticsEngine.getSchemaManager().lookupEventReceiver(name);
        if (r == null) throw new IllegalArgumentException("No such event receiver " + name);
        r.event(values);
    }

    public void put(Map<String, Object> event) throws IOException {
        EventReceiver r = AnalyticsEngine.getSchemaManager().lookupEventReceiver(name);
        if (r == null) throw new IllegalArgumentException("No such event receiver " + name);
        r.event(event);
    }

    public Collection<Integer> getVersions() throws IOException {
        return AnalyticsEngine.getSchemaManager().list(name, true).get(name);
    }
}
