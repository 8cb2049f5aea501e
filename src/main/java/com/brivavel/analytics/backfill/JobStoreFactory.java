/*
 * Builds a BackfillJobStore by parsing the "type" property as a schema storage type. Each
 * Cassandra variant gets a CassandraJobStore over a BackfillHectorDetails built from the same
 * properties. MEM gets a MemoryJobStore, and any other type logs an error and also falls back to a
 * MemoryJobStore.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.server.ss.SchemaStorageFactory;
import com.brivavel.util.AProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStoreFactory {

  private static final Logger logger = LoggerFactory.getLogger(JobStoreFactory.class);

  /** Constructs a backfill job store from the given properties. */
  public static BackfillJobStore make(AProperties props) throws IOException {

    String typeStr = (String) props.get("type");
    final SchemaStorageFactory.SchemaStorageType type = SchemaStorageFactory.SchemaStorageType.parse(typeStr);
    switch (type) {
      case CASSANDRA:
      case CASSANDRA_THRIFT:
      case CASSANDRA_THRIFT_UNCACHED:
      case CASSANDRA_UNCACHED:
        final BackfillHectorDetails hectorConnection = new BackfillHectorDetails(props);
        return new CassandraJobStore(hectorConnection);
      case MEM:
        return new MemoryJobStore();
      default:
        logger.error(type + " is unsupported for BackfillJobStore, falling back to MemoryJobStore");
        return new MemoryJobStore();
    }
  }
}
