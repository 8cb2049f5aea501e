package com.brivavel.analytics.alerts;

import com.brivavel.analytics.config.Config;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;
import com.brivavel.util.StringTemplate;
import com.brivavel.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Read a YAML configuration file that specifies alerting.
 *
 * The alerting mechanism runs queries on a preset interval and renders the
 * results through StringTemplates into HTTP requests to a configured URL.
 *
 * Top level sections:
 *  global       - key/values usable as alert parameters or in templating
 *                 (e.g. analytics_url, test, LONG_WAIT, SHORT_WAIT, unsplit_row_json)
 *  http_headers - headers sent with each alert request
 *  ssl_details  - keystore details for a remote analytics connection
 *  alerts       - list of alert definitions
 */
public class AlertMonitorConfig {

	private static Logger logger = LoggerFactory.getLogger(AlertMonitorConfig.class);

	private static AlertMonitorConfig instance;

	boolean test;

	public static AlertMonitorConfig getInstance() {
		return instance;
	}

  public static void load() {
    String configLocation = getConfigPath();
      logger.info("Loading config location {} from environment", configLocation);
      instance=loadInstance(configLocation);
      if (instance==null) {
        logger.warn("Fall back to default configuration");
        // The default config has no alerts, which leaves the monitor queue empty.
        instance= new AlertMonitorConfig(new HashMap<String,String>(),
                  new HashMap<String,String>(), new HashMap<String,String>() );
      }
  }

  private static String getConfigPath() {
    String path;
    try {
      final javax.naming.Context env = (javax.naming.Context) new javax.naming.InitialContext()
          .lookup("java:comp/env");

      // A JNDI value is used as the file path itself. Without it, alert-config.yaml in the Config
      // directory is used.
      path = (String) env.lookup("analytics.config.dir");
      logger.debug("Read {}={} from JNDI", "analytics.config.dir", path);
      if (path != null)
        return path;
    } catch (javax.naming.NamingException x) {
      // A failed JNDI lookup is not an error; it only moves on to the default path.
      logger.info(x + " while reading alerts config path from JNDI");
    }
    return (new File(Config.getConfigPath(),"alert-config.yaml")).getAbsolutePath();
  }


  /**
	 * Load a config from a given filesystem path.
	 */
	public static void load(String configLocation)
	{
		instance = loadInstance(configLocation);
		if (instance == null) {
			logger.warn("Fall back to default configuration");
			instance = new AlertMonitorConfig(new HashMap<String, String>(),
					new HashMap<String, String>(), new HashMap<String, String>());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static AlertMonitorConfig loadInstance(String configLocation)
	{
		try
		{
			// Only a null path falls back to the default config. A missing file, bad YAML or an
			// invalid alert makes this throw a RuntimeException.
			if (configLocation == null )
				return null; // no valid path to Alert Monitor Config

			InputStream is;

			is = new FileInputStream(configLocation);
			Yaml yaml = new Yaml();

			Map<String, Object> object;
			try {
				object = (Map<String, Object>) yaml.load(is);
			} finally {
				is.close();
			}

			// only the section names are logged, as the config may hold credentials
			logger.info("Loaded config with sections " + (object == null ? null : object.keySet()));

			// An empty file yields a null map; extract then throws and the whole load fails.
			final Map<String, Object> vars = (Map<String, Object>)(extract(object, "global", new HashMap<String, Object>()));
			Map<String,String> globalVars = new HashMap<String,String>();

			// This pass puts every key in place with its raw value. The loop below composes each
			// raw entry against those values, so one global can refer to another.
			for (Map.Entry<String, Object> entry : vars.entrySet())
				globalVars.put(entry.getKey(), "" + entry.getValue());
			for (Map.Entry<String, Object> entry : vars.entrySet()) {
				Map.Entry<String, String> composedEntry = compose(globalVars, entry);
				globalVars.put(composedEntry.getKey(), composedEntry.getValue());
			}

			// process globally specified http headers
			Object o = object.get("http_headers");
			Map<String, String> httpHeaders = new HashMap<String, String>();
			if (o != null)
			{
				if (!(o instanceof Map))
					throw new IllegalArgumentException(
							"Was expecting map of http header key to value, but got "
									+ o.getClass() + " -- " + o);
				Map<String, Object> m = (Map<String, Object>) o;
				// Header keys and values are templates composed against the globals and stored as
				// strings. SSL details below are handled the same way.
				compose(globalVars, httpHeaders, m.entrySet());
			}

			// process globally specified ssl
			o = object.get("ssl_details");
			Map<String, String> sslDetails = new HashMap<String, String>();
			if (o != null)
			{
				// A scalar or list under ssl_details aborts the load instead of being ignored.
				if (!(o instanceof Map))
					throw new IllegalArgumentException(
							"Was expecting map of ssl details key to value, but got "
									+ o.getClass() + " -- " + o);
				Map<String, Object> m = (Map<String, Object>) o;
				compose(globalVars, sslDetails, m.entrySet());
			}
			AlertMonitorConfig config = new AlertMonitorConfig(globalVars, httpHeaders, sslDetails);

			// process the rest
			o = object.get("alerts");
			if (o != null)
			{
				if (!(o instanceof Collection))
					throw new IllegalArgumentException(
							"Was expecting array of alert info, but got " + o.getClass()
									+ " -- " + o);
				Collection a = (Collection) o;
				for (Object alertO : a)
				{
					if (!(alertO instanceof Map))
						throw new IllegalArgumentException(
								"Was expecting object def for alert but got " + alertO);
					Map<String, Object> json = (Map<String, Object>) alertO;
					// Each alert sees the composed globals and is due from load time. A missing
					// query, destination or frequency aborts the whole load.
					AlertConfig alertConfig = new AlertConfig(json, config.globalVars);
					config.alerts.add(alertConfig);
				}
			}
			return config;
		}
		catch (Exception e) {
			logger.error("Configuration using path '{}' failed: {}",configLocation,e.getMessage());
			throw new RuntimeException(e);
		}

	}

	/**
	 * Compose keys and values of the template entries into the destination map
	 * @param globalVars
	 * @param destination
	 * @param templateEntries
	 */
	static void compose(Map<String,String> globalVars,Map<String,String> destination,Set<Map.Entry<String,Object>> templateEntries) {
		for (Map.Entry<String,Object> entry : templateEntries) {
			Map.Entry<String, String> composedEntry = compose(globalVars, entry);
			destination.put(composedEntry.getKey(),composedEntry.getValue());
		}
	}

	/**
	 * Make templates from key and value and compose them with the global variables
	 * @param globalVars
	 * @param templateEntry
	 */
  static Map.Entry<String, String> compose(Map<String, String> globalVars,
			Map.Entry<String, Object> templateEntry) {
		// Both key and value are treated as templates. Non-string values are turned into strings
		// first.
		StringTemplate keyTemplate = StringTemplate.parse("" + templateEntry.getKey());
 		StringTemplate valueTemplate = StringTemplate.parse("" + templateEntry.getValue());
		String key = keyTemplate.compose(globalVars);
		String value = valueTemplate.compose(globalVars);
		return new Pair<String,String>(key, value);
  }

	private static Object extract(Map<String, Object> object, String param, Object defaultValue)
	{
		Object o=object.get(param);
		if (o==null)
			return defaultValue;
		else return o;
	}

	final List<AlertConfig> alerts = new ArrayList<AlertConfig>();
	final Map<String,String> globalVars;
	String analyticsURL;
  AProperties keyStoreDetails = null;
	Map<String, String> httpHeaders;

  /** SSL keystore details used for a remote analytics connection */
  private AProperties sslDetails;

	private AlertMonitorConfig(Map<String,String> globalVars, Map<String, String> httpHeaders, Map<String, String> sslDetails)
	{
		this.globalVars = globalVars;
		this.httpHeaders = httpHeaders;
		this.sslDetails = AProperties.fromMap(sslDetails);
		// These are read from the composed globals, so they may use templates too.
		test = getBoolean("test", false);
		analyticsURL = getString("analytics_url", Parameters.DEFAULT_ANALYTICS_URL);
  }

	public boolean getBoolean(String var, boolean defaultValue)
	{
		if (!globalVars.containsKey(var))
			return defaultValue;
		String v = globalVars.get(var).toString();
		// Accepts true/false in any case, and 1/0. Anything else logs a warning and keeps the
		// default.
		if ("true".equalsIgnoreCase(v) || "1".equals(v))
			return true;
		else if ("false".equalsIgnoreCase(v) || "0".equals(v))
			return false;

		logger.warn("Could not parse '" + v + "' as boolean -- revert to default");
		return defaultValue;
	}

	public Long getLong(String var, Long defaultValue)
	{
    return getLong(globalVars, var, defaultValue);
	}

  public static Long getLong(Map<String,?> globalVars, String var, Long defaultValue) {
		if (!globalVars.containsKey(var))
			return defaultValue;
		String value = globalVars.get(var).toString();
		try
		{
			// A decimal or out-of-range value fails to parse and returns the default.
			return Long.parseLong(value);
		}
		catch (Exception exn)
		{
			logger.warn("Could not parse '{}' as Long -- revert to default",value);
			return defaultValue;
		}
	}

 public static Integer getInteger(Map<String,?> globalVars, String var, Integer defaultValue) {
		if (!globalVars.containsKey(var))
			return defaultValue;
		String v = globalVars.get(var).toString();
		try
		{
		 // As with getLong, an unparsable value returns the default. AlertConfig passes 0 here, so
		 // a frequency like 1.5 is rejected as too low.
		 return Integer.parseInt(v);
		}
		catch (Exception exn)
		{
			logger.warn("Could not parse '" + v + "' as Integer -- revert to default");
			return defaultValue;
		}
	}

	public String getString(String var, String defaultValue)
	{
		return getString(globalVars, var, defaultValue);
	}

	public static String getString(Map<String,?> globalVars, String var, String defaultValue) {
		if (!globalVars.containsKey(var))
			return defaultValue;
		return Utils.toString(globalVars.get(var));
	}

  public void setSslDetails(AProperties keyStoreDetails) {
    // This replaces the details read from the file. AlertMonitor reads them through getSslDetails
    // only while it is being constructed.
    this.sslDetails = keyStoreDetails;
  }

  public AProperties getSslDetails() {
    return sslDetails;
  }
}
