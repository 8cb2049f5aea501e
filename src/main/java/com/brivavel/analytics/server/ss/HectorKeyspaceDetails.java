/*
 * Derives the Cassandra keyspace and column family names for analytics metadata from properties,
 * builds Thrift definitions for the four column families used, and checks or creates them in a
 * keyspace. The names come from the "keyspace" and "column_family" properties, with defaults set
 * by KeyspaceType. The preprocessor family is named after the tables family plus "PreProcessors".
 * Callers get the keyspace from findKeyspace and then either require the families with ensureCfs
 * or create the missing ones with addMissingCfs.
 */
package com.brivavel.analytics.server.ss;

import com.brivavel.util.AProperties;

import java.util.Arrays;
import java.util.List;

import me.prettyprint.cassandra.model.BasicColumnFamilyDefinition;
import me.prettyprint.cassandra.service.ThriftCfDef;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ColumnType;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;

import org.apache.cassandra.thrift.CfDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HectorKeyspaceDetails {

  public static final String DEFAULT_KS = "analytics_meta";
  public static final String DEFAULT_CF = "AnalyticsSchema";
  public static final String UTF8TYPE = "UTF8Type";
  public static final String STANDARD = "Standard";
  private static final String LONGTYPE = "LongType";
  /**
   * With the default tables name "AnalyticsSchema" this is "AnalyticsSchemaPreProcessors".
   */
  public final String cfNamePreProcessors;
  public final String cfNameTables;
  public String keyspaceName;

  /**
   * Each constant carries the keyspace name used when the "keyspace" property is absent.
   */
  public enum KeyspaceType {
    metaKeyspace(DEFAULT_KS), analyticsKeyspace("analytics");
    final String defaultName;

    private KeyspaceType(String defaultName) {
      this.defaultName = defaultName;
    }
  }


  private static final Logger logger = LoggerFactory
      .getLogger(HectorKeyspaceDetails.class);

  public HectorKeyspaceDetails(AProperties props, KeyspaceType ksType) {
    keyspaceName = props.getProperty("keyspace", ksType.defaultName);
    cfNameTables = props.getProperty("column_family", DEFAULT_CF);
    // Derived instead of read from a property, so renaming the tables family renames this one too.
    cfNamePreProcessors = cfNameTables + "PreProcessors";
    logger.debug("Instatiated : {}", this);
  }

  /**
   * Rows keyed by UTF-8 strings, with UTF-8 column names and values.
   */
  public CfDef cfDefPreProcessors() {
    CfDef cfDef = new CfDef(keyspaceName, cfNamePreProcessors);
    cfDef.setColumn_type(STANDARD);
    cfDef.setKey_validation_class(UTF8TYPE);
    cfDef.setDefault_validation_class(UTF8TYPE);
    cfDef.setComparator_type(UTF8TYPE);
    return cfDef;

  }

  public CfDef cfDefTables() {
    CfDef cfDef = new CfDef(keyspaceName, cfNameTables);
    cfDef.setColumn_type(STANDARD);
    cfDef.setKey_validation_class(UTF8TYPE);
    cfDef.setDefault_validation_class(UTF8TYPE);
    // Column names in this family are compared as integers, unlike the preprocessor family.
    cfDef.setComparator_type("IntegerType");
    return cfDef;
  }

  /**
   * Built with Hector's model because the comparator is a composite given as an alias of four
   * component types; it is then turned into a Thrift definition like the others.
   */
  public CfDef cfDefBackfillTable() {
    ColumnFamilyDefinition cfDef = new BasicColumnFamilyDefinition();
    // Like the other definitions, this one uses the configured
    // keyspaceName.
    cfDef.setKeyspaceName(keyspaceName);
    cfDef.setName("backfill_jobs");
    cfDef.setColumnType(ColumnType.STANDARD);
    cfDef.setKeyValidationClass("UTF8Type");
    cfDef.setComparatorType(ComparatorType.COMPOSITETYPE);
    cfDef.setComparatorTypeAlias("(UTF8Type, LongType, LongType, UTF8Type)");
    return new ThriftCfDef(cfDef).toThrift();
  }

  /**
   * Unlike the two definitions above, no default value validation class is set.
   */
  public CfDef cfDefBackfillQueue() {
    CfDef cfDef = new CfDef(keyspaceName, "backfill_queue");
    cfDef.setColumn_type(STANDARD);
    cfDef.setKey_validation_class(UTF8TYPE);
    cfDef.setComparator_type(LONGTYPE);
    return cfDef;
  }

  /**
   * Returns null when no keyspace has the configured name; names must match exactly, including
   * case.
   */
  public KeyspaceDefinition findKeyspace(Cluster cluster) {
    KeyspaceDefinition ksDef = null;
    List<KeyspaceDefinition> keyspaces = cluster.describeKeyspaces();
    for (KeyspaceDefinition ks : keyspaces) {
      String ksName = ks.getName();
      if (ksName.equals(keyspaceName)) {
        ksDef = ks;
        break;
      }
    }
    return ksDef;
  }

  /**
   * Throws InstallationException at the first missing family, checking tables, backfill jobs,
   * backfill queue, then preprocessors.
   */
  public final void ensureCfs(KeyspaceDefinition keyspace) {
    ensureCf(keyspace, cfDefTables());
    ensureCf(keyspace, cfDefBackfillTable());
    ensureCf(keyspace, cfDefBackfillQueue());
    ensureCf(keyspace, cfDefPreProcessors());
  }

  final private void ensureCf(KeyspaceDefinition ks, CfDef cfDef) {
    if (!checkCf(ks, cfDef)) {
      throw new InstallationException("Missing colum family : " + cfDef.name
          + " please see installation documentation");
    }
  }

  /**
   * Checks whether the keyspace has a column family with the name of the
   * given definition.
   */
  final private boolean checkCf(KeyspaceDefinition ks, CfDef cfDef) {
    // Only names are compared, so a family with the right name but other types still counts as
    // present.
    for (ColumnFamilyDefinition ksCf : ks.getCfDefs()) {
      if (ksCf.getName().equals(cfDef.name)) {
        logger.debug("Found column family: {} matching ", ksCf);
        return true;
      }
    }
    logger.debug("Could not find column family: {} in ks: {}", cfDef, ks);
    return false;
  }

  /**
   * Creates each missing family in the same order that ensureCfs checks them; the true argument
   * makes Hector block until each addition completes.
   */
  public final void addMissingCfs(KeyspaceDefinition keyspace, Cluster cluster) {
    for (CfDef cfDef : Arrays.asList(new CfDef[] { cfDefTables(),
        cfDefBackfillTable(), cfDefBackfillQueue(), cfDefPreProcessors() })) {
      if (!checkCf(keyspace, cfDef)) {
        logger.debug("Adding missing keyspace: {}", cfDef);
        cluster.addColumnFamily(new ThriftCfDef(cfDef), true);
      }
    }
  }

  @Override
  public String toString() {
    return "HectorKeyspaceDetails [cfNamePreProcessors=" + cfNamePreProcessors
        + ", cfNameTables=" + cfNameTables + ", keyspaceName=" + keyspaceName
        + "]";
  }

}
