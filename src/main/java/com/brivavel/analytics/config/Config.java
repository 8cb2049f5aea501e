package com.brivavel.analytics.config;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.analytics.server.ss.SchemaStorageFactory.SchemaStorageType;
import com.brivavel.util.AProperties;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Back-end Server configuration.
 * <p>
 * This class represents the configuration needed to start and run the Analytics back-end. First load the
 * configuration from the location specified by the jndi parameter, or system property
 * <code>analytics.config.path</code>, or the default path, then call
 * {@link #load(String)} to create {@link #getInstance()}.
 * 
 */
public final class Config implements JSONic {

    private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);

    public static final String ENV_CONFIG_PATH = "analytics.config.path";
    public static final String ANALYTICS_CONFIG_DIR = "analytics.config.dir";
    public static final String ANALYTICS_CONFIG_FILE = "analytics.yaml";
    public static final String ANALYTICS_DEFAULT_BASE_PATH = "/etc/brivavel";
    public static final String DEFAULT_CONFIG_PATH = ANALYTICS_DEFAULT_BASE_PATH + "/conf";
    // FIXME default schema storage location should probably be built from the database parts.
    /**
     * default config for schema storage if not otherwise found in {@link Config}
     */
    public static final JSONObject DEFAULT_SCHEMA_STORAGE = JsonHelper.asJSONObject("{\"type\":\""
            + SchemaStorageType.CASSANDRA + "\"}");

    /**
     * Shared and mutable: a yaml without "databases" hands this very map to the Config, whose
     * constructor then adds a MEM entry to it.
     */
    public static final Map<String, DBDef> DEFAULT_DATABASES = new HashMap<String, DBDef>();
    
    static {
        // This block must follow DEFAULT_SCHEMA_STORAGE and DEFAULT_DATABASES, since load may use
        // both and static fields are set in textual order.
        DBDef defaultDB = DBDef.DEFAULT_DEF;
        DEFAULT_DATABASES.put(defaultDB.name, defaultDB);
        
        String configLocation = getConfigFile();
        LOGGER.info("Loading config location {} from environment", configLocation);
        Config.load(configLocation);
    }
    
    /**
     * Must stay without an initializer: static initializers run in textual order, so an explicit
     * "= null" here would erase the instance the static block above has just set.
     */
    private static Config instance;

    /**
     * Is schema change permitted?
     */
    public final boolean permitSchemaChange;

    /**
     * Specifies if this instance allows reads/selects from cassandra using a session.
     */
    public final boolean permitReads;

    /**
     * Specifies if this instance allows writes/updates in cassandra using a session.
     */
    public final boolean permitWrites;

    /**
     * Selects whether server honours role security.
     */
    public final boolean roleSecurity;
    
    /**
     * Configuration parameters specifying how to reach the schemastorage
     */
    public final JSONObject schemaStorage;

    private final Map<String, DBDef> databases;
    
    private final AProperties properties = new AProperties();

	
    private Config(Map<String, DBDef> databases, JSONObject schemaStorage) {
        this(databases, schemaStorage, true, true, true, false );
    }

    private Config(Map<String, DBDef> databases, JSONObject schemaStorage, boolean permitSchemaChange, boolean permitReads, boolean permitWrites, boolean roleSecurity) {
        this.databases = databases;
        this.schemaStorage = schemaStorage;
        this.permitReads = permitReads;
        this.permitWrites = permitWrites;
        this.permitSchemaChange = permitSchemaChange;
        this.roleSecurity = roleSecurity;
        // Every Config gets a "MEM" database, replacing any configured entry of that name, so the
        // databases map must be mutable.
        addDBForStorage(StorageType.MEM);
    }

    /**
     * Get the global jbird config instance.
     * 
     * @return a jbird config
     */
    public static Config getInstance() {
        return instance;
    }

    public static String getConfigPath() {
        // Defaults to /etc/brivavel, whereas the default directory in getConfigFile is
        // /etc/brivavel/conf.
        return System.getProperty(Config.ANALYTICS_CONFIG_DIR, Config.ANALYTICS_DEFAULT_BASE_PATH);
    }

    /**
     * find the location from which to load config from the environment The exact config file loaded
     * here may change from system to system. The location should be specified in any of:
     * <ol>
     * <li>a JNDI parameter "analytics.config.path",
     * <li>a system property "analytics.config.path", or
     * <li>compose the value of system property "analytics.config.dir" or
     * {@value #DEFAULT_CONFIG_PATH} with ANALYTICS_CONFIG_FILE
     * 
     * @return the location of a yaml config file
     */
    static String getConfigFile() {
        // JNDI wins; a NamingException, as when no java:comp/env exists, falls through to the
        // system properties.
        try {
            Context ctx = new InitialContext();
            Context envContext = (Context) ctx.lookup("java:comp/env");

            String host = (String) envContext.lookup(ENV_CONFIG_PATH);
            LOGGER.debug("Read {}={} from JNDI", ENV_CONFIG_PATH, host);
            if (host != null) {
                return host;
            }
        } catch (NamingException exn) {
            LOGGER.info(exn + " while reading Cassandra schema host from JNDI");
        }
        String configFilePath = System.getProperty(ENV_CONFIG_PATH);
        if (configFilePath == null) {
            String configPathDir = System.getProperty(ANALYTICS_CONFIG_DIR);
            if (configPathDir == null) {
                configPathDir = DEFAULT_CONFIG_PATH;
            }
            configFilePath = new File(configPathDir, ANALYTICS_CONFIG_FILE).getAbsolutePath();
        }
        return configFilePath;
    }

    /**
     * load a config file from a specified path This has to be as forgiving as possible about
     * whether the file is there or not
     *
     * If the path is bad, don't bomb.  Rather, set configuration to test, memory/memory so you're
     * at least operational for trivial things. 
     * @param configurationFileName
     */
    public static void load(String configurationFileName) {
        // Never leaves instance null: on any failure it falls back to a config with only the MEM
        // database and an empty schema storage object, so there is no DEFAULT db and no storage
        // type.
        Config config = loadInstance(configurationFileName);
        if( config == null ){
            LOGGER.error("Configuration could not be loaded from {}", configurationFileName);
            //TODO: should we really be defaulting to mem/mem here?
            // it will mask config
            Config.instance = new Config(new HashMap<String, DBDef>(), new JSONObject());
        } else {
            Config.instance = config;
        }
    }
    
    private static Config loadInstance(String configurationFileName) {
        if (configurationFileName == null)
            return null;
        Config config = null;
        try (InputStream configurationStream = new FileInputStream(configurationFileName)) {
            Yaml yaml = new Yaml();
            @SuppressWarnings({ "unchecked" })
            Map<String, Object> configuration = (Map<String, Object>) yaml.load(configurationStream);
            LOGGER.info("Found config \n" + JsonHelper.json(configuration));
            
            Object obj = configuration.get("databases");
            Map<String, DBDef> dbConfig;
            if (obj == null) {
                dbConfig = DEFAULT_DATABASES;
            } else {
                // DEFAULT is always present, but a yaml entry named "default" in any case replaces
                // it, because keys are upper-cased.
                dbConfig = new HashMap<String, DBDef>();
                dbConfig.put("DEFAULT", DBDef.DEFAULT_DEF);
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)obj;
                for ( Map.Entry<String, Object> entry : map.entrySet() ) {
                    String name = entry.getKey().toUpperCase();
                    obj = entry.getValue();
                    @SuppressWarnings("unchecked")
                    Map<String,Object> temp = (Map<String, Object>) obj;                    
                    // The upper-cased key overrides any "name" in the entry; an entry that is not
                    // a map fails the whole load.
                    temp.put("name", name);
                    DBDef database = DBDef.parse(obj);
                    dbConfig.put(name, database );
                }
            }
            JSONObject ssConfig;
            obj = configuration.get("schema_storage");
            // Without schema_storage, a Cassandra counter store on DEFAULT doubles as schema
            // storage; any other type gets the shared DEFAULT_SCHEMA_STORAGE object itself, so
            // setSchemaHost later writes into that static object.
            if( obj == null ){
                // If there's a counter store specified, set schema storage to be the same.
                AProperties cSprops = dbConfig.get("DEFAULT").counterStoreProps;
                // The DEFAULT counter store must declare a "type", or this throws and loading
                // falls back.
                StorageType st = StorageType.parse( cSprops.getProperty("type").toUpperCase(Parameters.locale) );
                //FIXME: apply similar logic for all storage types
                //FIXME: don't plumb in thrift storage since I don't wish to have to update this in about 3 places 
                if( st == StorageType.CASSANDRA ){
                    ssConfig = cSprops.json();
                } else {
                    ssConfig = DEFAULT_SCHEMA_STORAGE;
                }
            } else {
                @SuppressWarnings("unchecked")
                Map<String,String> props = (Map<String, String>) obj;
                ssConfig = JsonHelper.asJSONObject(props);
            }
            
            // Missing flags permit schema changes, reads and writes, and leave role security off.
            boolean pSchema = JsonHelper.getBoolean(configuration, "permit_schema_change", true);
            boolean pWrite = JsonHelper.getBoolean(configuration, "permit_writes", true);
            boolean pRead = JsonHelper.getBoolean(configuration, "permit_reads", true);
            boolean roleSecurity = JsonHelper.getBoolean(configuration, "role_security", false);
            
            config = new Config(dbConfig, ssConfig, pSchema, pRead, pWrite, roleSecurity);
            // Every other non-null top-level key, the permit flags included, is kept as a string
            // property; CompatibilityOptions reads its flags from here.
            for( Map.Entry<String, Object> entry : configuration.entrySet() ){
                String key = entry.getKey();
                Object value = entry.getValue();
                if( value == null || "databases".equals(key) || "schema_storage".equals(key))
                    continue;
                
                config.properties.setProperty(key, value.toString());
            }
            
        } catch (Exception exn) {
            // Any failure, a missing file included, is logged and yields null so that load applies
            // the fallback.
            LOGGER.error("Configuration using path '{}' failed", configurationFileName, exn);
        }
        return config;
    }
    
    public int getPropertyInt(String key, int defaultValue) {
    	return properties.getInt(key, defaultValue);
    }
    
    public boolean getPropertyBoolean(String key, boolean defaultValue) {
    	return properties.getBoolean(key, defaultValue);
    }
    
    /**
     * create a config where schemaStorage and DEFAULT database use the specified StorageType,
     * keeping the current properties
     * 
     * @param storage
     */
    public static void setAllStorage( StorageType storage ) {
        // Replaces the singleton: the permit flags return to true and roleSecurity to false, while
        // properties carry over. Example: CASSANDRA gives databases DEFAULT, CASSANDRA and MEM.
        HashMap<String,DBDef> dbForStorage = new HashMap<>();
        dbForStorage.put("DEFAULT", DBDef.createForStorage("DEFAULT", storage ));
        dbForStorage.put(storage.name(), DBDef.createForStorage(storage.name(), storage ));
        StorageType schemaStorage = storage;
        // Memory and NONE storage still need a schema store, so they use MEM.
        if( schemaStorage.isMemory() || schemaStorage == StorageType.NONE )
            schemaStorage = StorageType.MEM;
        JSONObject schemaPropsForStorage = JsonHelper.asJSONObject("{\"type\":\"" + schemaStorage.name() + "\"}");
        // Captured before instance is replaced, so the old properties can be copied into the new
        // one.
        AProperties props = instance.properties;
        instance = new Config( dbForStorage, schemaPropsForStorage );
        instance.properties.setAll(props);
        LOGGER.info("set all storage to "+storage+", now config = "+JsonHelper.json(instance.json()));
    }

    /**
     * Assumes that the current config already has a reference to Cassandra in it as the schemaStorage.
     * This function then allows you to change the host ip without having to remake all the pieces.
     * @param hosts
     */
    public static void setSchemaHost(String hosts) {
        // Changes the current schema storage object in place. The assert runs only with -ea;
        // otherwise hosts is set whatever the type.
        JSONObject json = instance.schemaStorage; 
        String typeStr = (String) json.get("type");
        SchemaStorageType ssType = SchemaStorageType.parse(typeStr);
        assert( ssType == SchemaStorageType.CASSANDRA );
        json.put("hosts", hosts);
    }

    @Override
    public JSONObject json() {
        JSONObject json = new JSONObject();
        json.put("databases", JsonHelper.asJSONObject(databases));
        json.put("schema_storage", schemaStorage);
        json.put("permit_reads", permitReads);
        json.put("permit_writes", permitWrites);
        json.put("permit_schema_change", permitSchemaChange);
        return json;
    }
    
    //===================================================================
    //  databases/db handling
    // FIXME needs public accessor etc.

    public DBDef getDB(String name) {
        // A null name means the default database; names are upper-cased to match the stored keys.
        if( name == null )
            name = "default";
        name = Utils.toUpperCase(name);
        
        DBDef db = databases.get(name);
        // Unknown names throw rather than return null.
        if( db == null )
            throw new ServerException("No such db '"+name+"'");
        return db;
    }

    /**
     * @param storageType
     */
	public void addDBForStorage(StorageType storageType) {
		DBDef db = DBDef.createForStorage(storageType.name(), storageType);
		databases.put(storageType.name(), db);
	}

    /**
     * @return the names of the configured databases
     */
    public Collection<String> dbNames() {
        // A live view of the map, not a copy; databases added later show up in it.
        return databases.keySet();
    }
    
    
    @Override
    public String toString() {
        return "Config ["
                + "schemaStorage=" + schemaStorage + ", " + "databases=" + databases
                + "]";
    }

}
