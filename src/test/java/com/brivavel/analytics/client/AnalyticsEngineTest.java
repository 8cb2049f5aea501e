package com.brivavel.analytics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.config.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-process client API as the segment history and the Flume sink use it: tables and
 * cubes made from AQL, events put through a Table and read back by its queries, and tables dropped.
 */
public class AnalyticsEngineTest {

    @BeforeClass
    public static void memConfig() throws IOException {
        Config.setAllStorage(StorageType.MEM);
        AnalyticsEngine.initialize();
    }

    private static List<String> rows(Iterable<Row> rows) {
        List<String> list = new ArrayList<String>();
        for (Row row : rows)
            list.add(Arrays.toString(row.groups) + Arrays.toString(row.columns));
        return list;
    }

    @Test
    public void createPutQueryDrop() throws IOException {
        AnalyticsEngine.createTable("create table client1 (ts TIME, page STRING, n LONG)");
        AnalyticsEngine.createCube("create cube count(*), sum(n) from client1 group by page");
        Table table = AnalyticsEngine.getTable("client1");
        table.put(new Object[] { 1400000000000L, "a", 2L });
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("ts", 1400000001000L);
        event.put("page", "b");
        event.put("n", 5L);
        table.put(event);
        // the same map put again after a change is a second event
        event.put("page", "a");
        table.put(event);

        // each put is seen by the next query, with no flush in between
        assertEquals(Arrays.asList("[a][a, 2, 7]", "[b][b, 1, 5]"),
            rows(table.query("select count(*), sum(n) from client1 group by page")));
        assertEquals(Arrays.asList(1, 0), new ArrayList<Integer>(table.getVersions()));

        AnalyticsEngine.dropTable("client1");
        assertFalse(AnalyticsEngine.getSchemaManager().containsTable("client1"));
        // a table made again under the name starts without the dropped table's events
        AnalyticsEngine.createTable("create table client1 (ts TIME, page STRING, n LONG)");
        assertTrue(rows(table.query("select drilltable from client1")).isEmpty());
    }
}
