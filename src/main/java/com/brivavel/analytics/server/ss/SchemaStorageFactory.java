/*
 * Builds a SchemaStorage from a spec given as a JSON string, as a map, or as an explicit type plus
 * a map. The string and map forms both read the "type" field and turn it into a SchemaStorageType.
 * They hand that type, with the whole map, to the type-based make, which picks the implementation
 * and passes the map on as its settings. The Cassandra types are wrapped in CachedSchemaStorage
 * unless an uncached variant is requested. The Castle and HBase implementations are looked up by
 * class name at run time, so their classes need to be present only when chosen.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.storage.StorageException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates schema storage objects.
 * 
 */
public class SchemaStorageFactory {

  private static Logger             logger                 = LoggerFactory.getLogger(SchemaStorageFactory.class);

  /**
   * Used when the type-based make is called with a null type.
   */
  public static final SchemaStorageType DEFAULT_SCHEMA_STORAGE = SchemaStorageType.CASSANDRA;

  /**
   * Storage kinds accepted in the "type" field; each one has a branch in make.
   */
  public enum SchemaStorageType {
    HBASE, CASTLE, CASSANDRA, FILE, MEM, CASSANDRA_THRIFT, CASSANDRA_UNCACHED, CASSANDRA_THRIFT_UNCACHED;

    /**
     * Trims and upper-cases with Parameters.locale before valueOf, so " mem " yields MEM. A null
     * string is refused first, and an unknown name becomes the project's ParseException quoting
     * the original text.
     */
    public static SchemaStorageType parse(String str) {
      if (str == null) throw new IllegalArgumentException("Null storage type not permitted");
      try {
        return valueOf(str.trim().toUpperCase(Parameters.locale));
      } catch (IllegalArgumentException exn) {
        throw new com.brivavel.analytics.ParseException("Could not parse schema storage type '" + str + "'");
      }
    }
  }

  /**
   * 
   * @param str
   *          JSON string containing a map. Must contain a field 'type' with one
   *          of the {@link SchemaStorageType} values.
   * @throws IOException
   */
  public static SchemaStorage make(SchemaManager schemaManager, String str) throws IOException {

    // No spec at all means Cassandra with an empty settings map.
    if (str == null) return make(schemaManager, SchemaStorageType.CASSANDRA, new JSONObject());

    Object obj;
    try {
      obj = JSONValue.parseWithException(str);
    } catch (ParseException e) {
      throw new com.brivavel.analytics.ParseException("Schema storage spec '" + str + "' is not JSON");
    }
    // Valid JSON that is not an object, such as an array or a number, is refused.
    if (!(obj instanceof JSONObject)) throw new IllegalArgumentException("Cannot parse '" + str
        + "' as a map");
    JSONObject json = (JSONObject) obj;

    if (!json.containsKey("type")) throw new IllegalArgumentException(
        "No 'type' field provided, so cannot deduce type");
    String type = (String) json.get("type");
    return make(schemaManager, SchemaStorageType.parse(type), json);

  }

  public static SchemaStorage make(SchemaManager schemaManager, Map<String, Object> map)
      throws IOException {
    // A missing "type" reaches parse as null and is refused there.
    String ss = (String) map.get("type");
    SchemaStorageType ssType = SchemaStorageType.parse(ss);
    return make(schemaManager, ssType, map);
  }

  public static SchemaStorage make(SchemaManager schemaManager, SchemaStorageType ssType, Map map)
      throws IOException {

    // Logs the requested type before defaulting, so a null type appears here as null.
    logger.info("Make schema storage of type '" + ssType + "', with parameters '"
        + JsonHelper.jsonOneLine(map) + "'");

    SchemaStorageType type = ssType == null ? DEFAULT_SCHEMA_STORAGE : ssType;

    switch (type) {

    case FILE: {
      // The "location" entry is passed on as the file name; a null map gives a null name.
      String fileName = map == null ? null : (String) map.get("location");
      return new FileSchemaStorage(schemaManager, fileName);
    }

    case CASSANDRA: {
      // The Hector-based store is wrapped in CachedSchemaStorage; CASSANDRA_UNCACHED below returns
      // the same kind of store without that wrapper.
      SchemaStorage hSS = HectorSchemaStorage.fromMap(schemaManager, map);
      return new CachedSchemaStorage(schemaManager, hSS);
    }
    
    case CASSANDRA_THRIFT: {
        // Same as CASSANDRA, but the store is built by CassandraSchemaStorage.fromMap.
        SchemaStorage ss = CassandraSchemaStorage.fromMap(schemaManager, map);
        return new CachedSchemaStorage(schemaManager, ss);
      }
    
    case CASSANDRA_UNCACHED :
      
    	logger.warn("CASSANDRA_UNCACHED SchemaStorage not advised for production use, please use please use CASSANDRA instead.");
      return HectorSchemaStorage.fromMap(schemaManager, map);
    
    case CASSANDRA_THRIFT_UNCACHED :
        
    	logger.warn("CASSANDRA_THRIFT_UNCACHED SchemaStorage not advised for production use, please use please use CASSANDRA instead.");
      return CassandraSchemaStorage.fromMap(schemaManager, map);

    case MEM: {
      // The map's settings are not used for in-memory storage, which starts empty.
      return new MemSchemaStorage(schemaManager);
    }

    case CASTLE: {
      // Reflection lets this compile without the Castle classes. The class is found by name, its
      // public fromMap(SchemaManager, Map) is invoked with a null receiver as for a static method,
      // and each failing step becomes a StorageException that keeps the cause.
      Class<SchemaStorage> castleSchemaStorageClass;
      try {
        castleSchemaStorageClass = (Class<SchemaStorage>) Class
            .forName("com.brivavel.analytics.server.ss.CastleSchemaStorage");
      } catch (ClassNotFoundException exn) {
        throw new StorageException(
            "Class not found for Castle schema storage, do you have the castle storage jar in your classpath?",
            exn);
      }
      Method schemaStorageFromMap;
      try {
        schemaStorageFromMap = castleSchemaStorageClass.getMethod("fromMap", SchemaManager.class,
            Map.class);
      } catch (NoSuchMethodException exn) {
        throw new StorageException(
            "Creation function not found for Castle schema storage class, version mismatch.", exn);
      }
      try {
        // Any exception from the call, including one thrown inside fromMap and wrapped by
        // reflection, becomes a StorageException.
        return (SchemaStorage) schemaStorageFromMap.invoke(null, schemaManager, map);
      } catch (Exception exn) {
        throw new StorageException("Exception while instantiating Castle schema storage: " + exn,
            exn);
      }
    }
    case HBASE: {
      // Follows the same reflective steps as CASTLE, for the HBase implementation.
      Class<SchemaStorage> hbaseSchemaStorageClass;
      try {
        hbaseSchemaStorageClass = (Class<SchemaStorage>) Class
            .forName("com.brivavel.analytics.server.ss.HBaseSchemaStorage");
      } catch (ClassNotFoundException e) {
        throw new StorageException(
            "Class not found for HBase schema storage, do you have the hbase storage jar in your classpath?",
            e);
      }
      Method hbaseSchemaStorageFromMap;
      try {
        hbaseSchemaStorageFromMap = hbaseSchemaStorageClass.getMethod("fromMap",
            SchemaManager.class, Map.class);
      } catch (NoSuchMethodException e) {
        throw new StorageException(
            "Creation function not found for HBase schema storage class, version mismatch.", e);
      }
      try {
        return (SchemaStorage) hbaseSchemaStorageFromMap.invoke(null, schemaManager, map);
      } catch (Exception e) {
        throw new StorageException("Exception while instantiating HBase schema storage: " + e, e);
      }
    }
    }
    // Every current constant returns or throws inside the switch, so this line is reached only by
    // a constant that has no case.
    throw new IllegalArgumentException("Unknown schema storage type '" + type + "'");
  }
}
