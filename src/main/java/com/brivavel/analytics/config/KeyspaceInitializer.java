/*
 * Command-line tool that makes sure the Cassandra keyspaces needed by the loaded configuration
 * exist, and creates them when they are absent. main applies truststore settings and an optional
 * schema host override, then builds the initializer from Config.getInstance() and calls
 * createRequiredKSandCFS. That method first handles the schema storage keyspace, when its type is
 * a Cassandra variant, and then the counter-store keyspace of each database whose counter store
 * type is CASSANDRA. Each step calls setProps first, which fills the shared fields the creation
 * code then reads, so those fields hold only the settings of the step in progress.
 */
package com.brivavel.analytics.config;

import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.server.ss.HectorKeyspaceDetails;
import com.brivavel.analytics.server.ss.HectorKeyspaceDetails.KeyspaceType;
import com.brivavel.analytics.server.ss.HectorSchemaStorage;
import com.brivavel.analytics.server.ss.SchemaStorageFactory;
import com.brivavel.analytics.server.ss.SchemaStorageFactory.SchemaStorageType;
import com.brivavel.analytics.storage.HectorStorage;
import com.brivavel.util.AProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import me.prettyprint.cassandra.service.ThriftKsDef;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;

import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.KsDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks configured properties to see if cassandra
 * keyspaces and tables exist for this configuration.
 * If they don't they are created.
 */
public class KeyspaceInitializer {
    /**
     * Command name shown in the usage text.
     */
    public static final String CMD = "jbird-create-keyspaces";
  
    private Config config;
    
    /**
     * Schema storage types whose properties go through HectorSchemaStorage.reMapOldProperties
     * before use.
     */
    private EnumSet<SchemaStorageFactory.SchemaStorageType> hectorSchemaStorage = EnumSet.of(
            SchemaStorageFactory.SchemaStorageType.CASSANDRA,
            SchemaStorageFactory.SchemaStorageType.CASSANDRA_UNCACHED);
    
    private EnumSet<SchemaStorageFactory.SchemaStorageType> thriftSchemaStorage = EnumSet.of(
            SchemaStorageFactory.SchemaStorageType.CASSANDRA_THRIFT,
            SchemaStorageFactory.SchemaStorageType.CASSANDRA_THRIFT_UNCACHED);
    
    /**
     * Starts as a copy of the Hector types; the constructor adds the Thrift types, so it ends up
     * holding all four Cassandra schema storage types that trigger schema keyspace setup.
     */
    private EnumSet<SchemaStorageFactory.SchemaStorageType> cassandraSchemaStorage = EnumSet.copyOf(hectorSchemaStorage);
    
    /**
     * the usual way to log in java.
     */
    private final static Logger logger = LoggerFactory.getLogger(HectorSchemaStorage.class);
    
    /**
     * For Creating KS's if they aren't found.
     */
    public static final String PARAM_STRATEGY = "placement_strategy";
    /**
     * Placement strategy used when the properties give no placement_strategy.
     */
    public static final String DEFAULT_STRATEGY = "org.apache.cassandra.locator.SimpleStrategy";
    public static final String PARAM_STRATEGY_OPTIONS = "strategy_options";
    /**
     * Fallback strategy options, holding replication_factor 1 from the static block.
     */
    public static final AProperties DEFAULT_STRATEGY_OPTIONS;
    /**
     * Upper bounds for the replication factor chosen when no strategy options are configured; the
     * value actually used is capped by the number of hosts found.
     */
    private static final Integer 
        IDEAL_SCHEMA_STORAGE_REPLICATION_FACTOR = 3,
        IDEAL_COUNTER_STORAGE_REPLICATION_FACTOR = 3;
    private static final String REPLICATION_FACTOR_PROP_NAME = "replication_factor";
    
    /**
     * placementStrategy, strategyOptions, cluster and hectorKsDetails are overwritten by each
     * setProps call and read by the keyspace creation code right after it.
     */
    private String placementStrategy;
    private AProperties strategyOptions;
    
    private SchemaStorageType ssType;
    
    private Cluster cluster;
    
    private HectorKeyspaceDetails hectorKsDetails;
    

    static {
        // default replication factor is as low as possible, if strategy options are given those are used instead - see setProps
        DEFAULT_STRATEGY_OPTIONS = new AProperties();
        DEFAULT_STRATEGY_OPTIONS.put(REPLICATION_FACTOR_PROP_NAME, "1");
    }
    
    /**
     * Requires Config to be loaded; the schema storage type is read once here, so a later change
     * to the config's type is not seen.
     */
    public KeyspaceInitializer() {
        config = Config.getInstance();
        cassandraSchemaStorage.addAll(thriftSchemaStorage);
        String ss = (String) config.schemaStorage.get("type");
        ssType = SchemaStorageFactory.SchemaStorageType.parse(ss);
    }

    /**
     * Handles the schema storage keyspace first, then one counter keyspace per database whose
     * counter store type parses to CASSANDRA; other storage types are skipped.
     */
    private void createRequiredKSandCFS() {
        if( cassandraSchemaStorage.contains(ssType) ){
            SchemaStorageKSandCFS();
        }
        for( String dbName : config.dbNames() ){
            DBDef dbde = config.getDB(dbName);
            AProperties cSprops = dbde.counterStoreProps;
            // The type property is upper-cased before parsing, so lower-case values in the config
            // are accepted.
            StorageType st = StorageType.parse( cSprops.getProperty("type").toUpperCase() );
            //FIXME: extent this to other cassandras when their handling is available
            if( st == StorageType.CASSANDRA ){
                analyticsKeyspace(cSprops);
            }
        }
    }


  
    /**
     * Creates the counter-store keyspace with no column families when describeKeyspace returns
     * null; an existing keyspace is left as it is.
     */
    private void analyticsKeyspace(AProperties csProps) {
        
        setPropsFromCounterStorage(csProps);
        ThriftKsDef ksDef = (ThriftKsDef) cluster.describeKeyspace(hectorKsDetails.keyspaceName);
        if (ksDef == null) {

            // The replication factor argument is 0 here; replication is given through the strategy
            // options set on the next line.
            ksDef = (ThriftKsDef) HFactory.createKeyspaceDefinition(hectorKsDetails.keyspaceName, 
                    placementStrategy,
                    0, 
                    new ArrayList<ColumnFamilyDefinition>());
            ksDef.setStrategyOptions(strategyOptions.asMap());
            logger.info("analytics Keyspace not found, creating {}", ksDef);
            String schemaId = cluster.addKeyspace(ksDef, true);
            logger.info("Created keyspace {} at schema id {}", ksDef.getName(), schemaId);
        } else {
            logger.info("analytics  Keyspace found: {} no need to create.", ksDef);
        }
    }

    private void setPropsFromCounterStorage(AProperties props) {
        setProps(props, IDEAL_COUNTER_STORAGE_REPLICATION_FACTOR, KeyspaceType.analyticsKeyspace);
        // Overrides the keyspace name chosen by HectorKeyspaceDetails with the counter store's
        // keyspace property, defaulting to analytics.
        hectorKsDetails.keyspaceName = props.getProperty("keyspace", "analytics");
    }
    
    private void setPropsFromSS() {
        // Schema storage settings are copied into properties so they follow the same setProps path
        // as counter stores.
        AProperties props = AProperties.fromMap(config.schemaStorage);
        if (hectorSchemaStorage.contains(ssType))
            HectorSchemaStorage.reMapOldProperties(props);
        setProps(props, IDEAL_SCHEMA_STORAGE_REPLICATION_FACTOR, KeyspaceType.metaKeyspace);
    }
        
    /**
     * Derives the placement strategy, the strategy options, the cluster connection and the
     * keyspace details from one property set.
     */
    private void setProps(AProperties props, Integer idealRF, KeyspaceType ksType) {
        placementStrategy = props.getProperty(PARAM_STRATEGY, DEFAULT_STRATEGY);
        String propertyContents = props.getProperty(PARAM_STRATEGY_OPTIONS, null);
        cluster = HectorStorage.clusterFromProperties(props);
        if (propertyContents != null) {
            // Turns a map-style string such as {replication_factor=2} into replication_factor:2 by
            // removing the braces and replacing = with :, before reading it back with
            // getProperties.
            props.setProperty(PARAM_STRATEGY_OPTIONS,
                    propertyContents.replaceAll("\\{", "").replaceAll(
                            "\\}", "").replaceAll("=", ":"));
            strategyOptions = props.getProperties(PARAM_STRATEGY_OPTIONS, DEFAULT_STRATEGY_OPTIONS);
        } else {
            // Without configured options, the replication factor is the ideal value capped by the
            // number of distinct hosts reported in the cluster's schema versions.
            strategyOptions = DEFAULT_STRATEGY_OPTIONS;
            Set<String> hosts = new HashSet<String>();
            Map<String, List<String>> schemaVersions = cluster
                    .describeSchemaVersions();
            for (Entry<String, List<String>> e : schemaVersions.entrySet()) {
                hosts.addAll(e.getValue());
            }
            // Example: an ideal of 3 with hosts {a,b} across all schema versions gives min(3,2)=2;
            // a host listed under several versions counts once because of the set.
            Integer rf = Math.min(idealRF, hosts.size());
            strategyOptions.put(REPLICATION_FACTOR_PROP_NAME,
                    rf.toString());
        }
        // Built after the strategy options string has been rewritten, so it receives the final
        // properties.
        hectorKsDetails = new HectorKeyspaceDetails(props, ksType);

    }

    /**
     * make sure the schema storage KS and CFs exist to support performing schema storage
     */
    private void SchemaStorageKSandCFS(){
        setPropsFromSS();
        // Returns null when the schema storage keyspace does not exist yet.
        KeyspaceDefinition hKsDef = hectorKsDetails.findKeyspace(cluster);

        if (hKsDef == null) {
            logger.debug("Check for existing keyspace " + hectorKsDetails.keyspaceName + " ... NOT FOUND");
            // A new keyspace is created together with its four tables: tables, backfill table,
            // backfill queue and pre-processors.
            ArrayList<CfDef> cfDefs = new ArrayList<CfDef>(1);
            cfDefs.add(hectorKsDetails.cfDefTables());
            cfDefs.add(hectorKsDetails.cfDefBackfillTable());
            cfDefs.add(hectorKsDetails.cfDefBackfillQueue());
            cfDefs.add(hectorKsDetails.cfDefPreProcessors());
            logger.debug("Placement strategy: " + placementStrategy);
            logger.debug("Strategy options: " + strategyOptions);            
            KsDef ksDef = new KsDef(hectorKsDetails.keyspaceName, placementStrategy, cfDefs);
            // Strategy options are copied one by one into the Thrift keyspace definition.
            for( String key : strategyOptions.stringPropertyNames() ){
                ksDef.putToStrategy_options(key, strategyOptions.getProperty(key));
            }
            logger.info("Creating new keyspace " + ksDef);
            String schemaId = cluster.addKeyspace(new ThriftKsDef(ksDef), true);
            logger.info("Created keyspace {} at schema id {}", ksDef.getName(), schemaId);
        } else {
            logger.debug("Check for existing keyspace " + hectorKsDetails.keyspaceName + " ... FOUND");
            logger.debug("ensuring correct column families exist");
            // For an existing keyspace, missing column families are added, then the keyspace is
            // looked up again so ensureCfs checks the updated definition.
            hectorKsDetails.addMissingCfs(hKsDef, cluster);
            hKsDef = hectorKsDetails.findKeyspace(cluster);
            hectorKsDetails.ensureCfs(hKsDef);
        }

    }
    
    /**
     * Options are consumed from the front; a bare argument is taken as the schema host only when
     * it is the last one, and any other unknown argument prints usage and exits.
     */
    public static void main(String[] args) {
        // allow -ts filename -tspw pw and a trailing schema host
        List<String> opts = new ArrayList<String>(Arrays.asList(args));
        
        while( !opts.isEmpty() ){
            String next = opts.remove(0);
            if( next.equals("-h") ){
                usage();
            }
            else if( "-ts".equals(next) ){
                if( opts.isEmpty() )
                    usage();
                String trustStore = opts.remove(0);
                // Truststore settings go into system properties before the initializer makes any
                // cluster connection.
                System.setProperty("ssl.truststore", trustStore);
            } else if( "-tspw".equals(next) ){
                if( opts.isEmpty() )
                    usage();
                String trustStorePassword = opts.remove(0);
                System.setProperty("ssl.truststore.password", trustStorePassword);
            } else if( opts.isEmpty() && !next.startsWith("-") ){
                // Changes the hosts in the already loaded schema storage settings, which
                // setPropsFromSS reads later.
                Config.setSchemaHost(next);
            } else {
                usage();
            }
        }
        
        // Constructed only after all options are applied, so it works from the adjusted config.
        KeyspaceInitializer keyspaceInitializer = new KeyspaceInitializer();
        keyspaceInitializer.createRequiredKSandCFS();
    }
    
    /**
     * Prints usage and exits with status 0, so -h and bad options end the run without creating
     * anything.
     */
    private static void usage(){
        System.out.println("usage: "+CMD+" [-ts truststore] [-tspw truststore password] [schemaHost]");
        System.exit(0);
    }

}
