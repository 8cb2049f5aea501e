package com.brivavel.analytics.cli;

import com.brivavel.analytics.server.SchemaManager;

import java.io.IOException;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import jline.Completor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes table and/or pre-processor names known to the Cli's schema manager. Like
 * SimpleCompletor, a single candidate gets a trailing space, and -1 means no candidates.
 */
public enum EntityCompletor implements Completor {
    TABLES(true, false), PREPROCESSORS(false, true), BOTH(true, true);

    private static Logger logger = LoggerFactory.getLogger(EntityCompletor.class);

    private final boolean tables;
    private final boolean preProcessors;

    EntityCompletor(boolean tables, boolean preProcessors) {
        this.tables = tables;
        this.preProcessors = preProcessors;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int complete(String buffer, int cursor, List candidates) {
        String start = (buffer == null) ? "" : buffer;
        SortedSet<String> names = new TreeSet<String>();
        try {
            SchemaManager schemaManager = Cli.getSchemaManager();
            if (tables)
                names.addAll(schemaManager.listTables());
            if (preProcessors)
                names.addAll(schemaManager.listPreProcessors());
        } catch (IOException exn) {
            logger.debug("Cannot list names to complete", exn);
        }
        int found = 0;
        for (String name : names) {
            if (name.startsWith(start)) {
                candidates.add(name);
                found++;
            }
        }
        if (found == 1)
            candidates.set(candidates.size() - 1, candidates.get(candidates.size() - 1) + " ");
        return (found == 0) ? -1 : 0;
    }
}
