/*
 * Runs configured alerts in a loop, forever until interrupted. The constructor copies each
 * configured alert into a set ordered by the end of its time window and opens a local or remote
 * data resource. The run loop looks at the earliest alert and, once that window has ended,
 * checkAlerts runs it: it removes the alert, runs the optional super_query, runs the main query
 * once per super row and sends one HTTP request per result row. It then advances the alert's
 * window and puts it back in the set. AlertMonitorConfig.load must run before an AlertMonitor is
 * built, because the config field reads the singleton at construction.
 */
package com.brivavel.analytics.alerts;

import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.analytics.server.ProxyDataResource;
import com.brivavel.analytics.server.RemoteSchemaManager;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.util.AProperties;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.StringTemplate;
import com.google.common.base.Function;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread to continuously check for alerts.
 */
public class AlertMonitor implements Runnable
{

	private static Logger logger = LoggerFactory.getLogger(AlertMonitor.class);

	/**
	 * Exception thrown if there is a problem with the commandline.
	 */
	public static final class AlertsCmdArgsException extends IllegalArgumentException
	{
		public AlertsCmdArgsException(String string)
		{
			super(string);
		}
	}

	/**
	 * Loading the config comes first because the monitor reads AlertMonitorConfig.getInstance() as
	 * it is built.
	 */
	public static void main(String[] args)
	{
		try
		{
			if (args.length == 0)
		  {
			  AlertMonitorConfig.load();
		  }
			else if (args.length == 1)
			{
				AlertMonitorConfig.load(args[0]);
			}
			else
			{
				// More than one argument prints only this usage text, not a stack trace, and exits
				// with status 1.
				throw new AlertsCmdArgsException("Usage either:\n"
						+ " single argument: alertmonitor /path/to/alerts-config.yaml \n"
					  + " no arguments: alertmonitor \n"
					  + "    which first tries a JNDI lookup with : (analytics.config.dir)\n"
					  + "    Then looks at system property (analytics.config.dir)\n"
					  + "    finally defaulting to the following location : /etc/brivavel\n");
			}
			AlertMonitor monitor = new AlertMonitor();
			monitor.run();
		}
		catch (AlertsCmdArgsException exn)
		{
			System.out.print(exn.getMessage());
			System.exit(1);
		}
		catch (Exception exn)
		{
			exn.printStackTrace();
			System.exit(1);
		}
	}

	/** ms to wait after processing any alert */
	public final long shortWait;
	/** ms to wait after no more alerts to check */
	public final long longWait;

	AlertMonitorConfig config = AlertMonitorConfig.getInstance();
	final DataResource dataResource;
	/**
	 * Ordered by endTimestamp, then by hash code. checkAlerts removes an alert before calling
	 * advance and adds it back afterwards, because changing the sort key of an entry still in the
	 * set would leave the set unable to find it.
	 */
	TreeSet<AlertConfig> queue = new TreeSet<AlertConfig>(AlertConfig.nextCheckTimeComparator);
	String postContentType = null;
	String postAcceptHeader = "application/json";
	private final Parameters.UnsplitJsonRow unsplitJsonRow;

  private final boolean test;

  public static final String CHARSET = "utf8"; // charset for URL encoding of alert destinations

	public AlertMonitor() throws MalformedURLException
	{
		for (AlertConfig ac : config.alerts)
		{
			// Working on copies keeps advance from changing the config's own instances. The copy
			// keeps the same window: the constructor calls advance(E - f) with nextCheckTimestamp
			// E = endTimestamp, which gives prev = E - 2f, start = E - f and end = E again.
			ac = ac.copy();
			queue.add(ac);
		}

	  test = config.test;
	  try {
      // The literal "local" selects an in-process schema manager. Any other value is treated as
      // the URL of a remote server.
      if ("local".equals(config.analyticsURL)) {
        System.out.println("Analytics connect locally");
        SchemaManager schemaManager = SchemaManagerImpl.getInstance();
        dataResource = new DataResource(schemaManager);
      }
      else {
        System.out.println("Analytics connect remotely to '"+config.analyticsURL+"'");
        AProperties props= new AProperties();
        props.put("url", config.analyticsURL);
        if (!config.getSslDetails().isEmpty()) {
          // The SSL keys must equal the required set exactly. A missing or extra key raises an
          // IOException, which is rethrown below as a RuntimeException.
          if (!config.getSslDetails().keySet().equals(Parameters.REQUIRED_KEYSTORE_PARAMS))
            throw new IOException(String.format(" Supplied ssl keystore parameters : %s did not contain required parameters: %s", config.getSslDetails(), Parameters.REQUIRED_KEYSTORE_PARAMS));
          props.putAll(config.getSslDetails());
        }
        SchemaManager schemaManager =  new RemoteSchemaManager(props);
        dataResource = new ProxyDataResource((RemoteSchemaManager)schemaManager);
        HttpHelper.setHelperClientFromProps(props);
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Defaults are 1000 ms and 100 ms. An unparsable value logs a warning and falls back to the
    // default.
    longWait = config.getLong("LONG_WAIT", 1000L);
		shortWait = config.getLong("SHORT_WAIT", 100L);
		// The setting is upper-cased before valueOf, so "true" matches TRUE. A value with no
		// matching constant throws IllegalArgumentException.
		unsplitJsonRow = Parameters.UnsplitJsonRow.valueOf(config.getString("unsplit_row_json", Parameters.DEFAULT_UNSPLIT_ROW_JSON.name()).toUpperCase());
	}

	public void run()
	{
		try
		{
			while (true)
			{
				boolean submit = false;
				final AlertConfig ac = queue.first();
				// isDue is true only once the current time is strictly past endTimestamp. Only the
				// earliest alert is examined per pass, and the short sleep after a check lets the
				// next due alert be reached quickly.
				if (ac.isDue())
				{
					submit = true;
					checkAlerts(ac);
				}
				else {
          logger.debug("At time {} still waiting for {}",System.currentTimeMillis(),ac.endTimestamp);
        }

				if (submit)
				{
					Thread.sleep(shortWait);
				}
				else
				{
					Thread.sleep(longWait);
				}
			}
		}
		catch (InterruptedException e)
		{
			return;
		}
	}

  /**
   * Run an AQL query and buffer its results in memory.
   */
  private InputStream doQuery(final String superAQL, ResultSetParams resultSetParams) throws IOException {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    dataResource.queryAQLParams(superAQL, resultSetParams, bos);
    return new ByteArrayInputStream(bos.toByteArray());
  }

	/**
	 * Check for alerts at the given config and possibly send appropriate alerts over http.
	 *
	 * @param ac
	 */
	private void checkAlerts(final AlertConfig ac)
	{
		logger.debug("CHECK alert config " + ac + " at time " + System.currentTimeMillis());
		// This must happen while endTimestamp still equals the value the set was sorted by, before
		// advance at the end of this method.
		queue.remove(ac);

    Iterator<Map<String,Object>> queryResults = null;

    // Globals act as defaults here: any key already in a row keeps the row's value.
    final Function<Map<String,Object>, Map<String,Object>> augmentGlobal = augment(config.globalVars);
    ResultSetParams extraParams = new ResultSetParams();
    extraParams.showHeaders = DataResource.HeaderChoice.NAMES;
    extraParams.unSplitRows = unsplitJsonRow == Parameters.UnsplitJsonRow.TRUE;
		// super-query
		try {
      Iterator<Map<String,Object>> superResults=null;

  		// Without a super_query, one empty map stands in for the super results, so the main query
  		// runs exactly once.
  		if (ac.localVars.containsKey("super_query"))
  		{
  			StringTemplate t = AlertConfig.getTemplateWithException(ac.localVars, "super_query");
  			// In mergeVars later maps win, so the timestamp window overrides local values, which
  			// override globals.
  			Map<String,Object> localVars = mergeVars(config.globalVars,ac.localVars,ac.timestampWindow);
  			for (Map.Entry<String, Object> entry : ac.timestampWindow.entrySet()) {
					localVars.put(entry.getKey(), entry.getValue());
        }
  			String superAQL = t.compose(localVars);
 				logger.debug("query "+superAQL);
        InputStream input = doQuery(superAQL, extraParams);
  			superResults = AnalyticsHelper.comprehendAAResult(input, unsplitJsonRow);
  		}
  		else {
        List<Map<String,Object>> l = new ArrayList<Map<String,Object>>();
        l.add(new HashMap<String,Object>());
        superResults = l.iterator(); // sequence of a single empty map
      }

  		// For each super row, the variables are merged with that row's values last. Each result
  		// row is then overlaid on the super row, so a result column beats a super column with the
  		// same name. A failed query is logged and yields no rows, so the other super rows still
  		// run.
  		final Function<Map<String,Object>, Iterator<Map<String,Object>>> fExpand = new Function<Map<String,Object>, Iterator<Map<String,Object>>>() {
  		public Iterator<Map<String,Object>> apply(Map<String,Object> superVars)
  		{
        try {
          Map<String,Object> queryVars = mergeVars(config.globalVars,ac.localVars,ac.timestampWindow,superVars);
    			String aql = ac.queryTemplate.compose(queryVars);
          // NB this silently ignores queries with no/empty results
          InputStream input = doQuery(aql, extraParams);
          final Iterator<Map<String,Object>> subVarIterator= AnalyticsHelper.comprehendAAResult(input, unsplitJsonRow);
          return IteratorUtils.map(subVarIterator,augment(superVars));
        }
        catch (Exception e) {
					logger.error("Failed query: " + e.getMessage());
          return IteratorUtils.emptyIterator();
        }
  		}
  		};

  		final Iterator<Iterator<Map<String,Object>>> resultsPerSuperQuery = IteratorUtils.map(superResults,fExpand);
  		queryResults = IteratorUtils.concatenate(resultsPerSuperQuery);
    }
    catch (Exception e) {
			logger.error("Query failed: " + e.getMessage(), e);
    }

		if (queryResults != null)
		{
			if (queryResults.hasNext()) {
        logger.debug("Alert triggered.  Send results");
      }
			// One request is sent per result row. A failed send for one row is logged and the
			// remaining rows are still sent.
			while (queryResults.hasNext())
			{
				Map<String, Object> varMap = queryResults.next();
				// Window timestamps overwrite any result column with the same name. Globals then
				// fill in only the keys that are still missing.
				varMap.putAll(ac.timestampWindow);
				varMap = augmentGlobal.apply(varMap);
				try
				{
					sendAlert(ac, varMap);
				}
				catch (IOException | ClientHandlerException e)
				{
					logger.error(e.getMessage());
				}
			}
		}
    // Example with a 60 s frequency and end E: the new window is prev = E - 60000, start = E, end
    // = E + 60000, and the alert becomes due again after E + 60000.
    ac.advance();
		queue.add(ac);
	}

	/**
	 * Returns a new map in which later arguments override earlier ones for the same key.
	 */
	public static Map<String, Object> mergeVars(Map<String, ?>... vars)
	{
		Map<String, Object> merged = new HashMap<String, Object>();
		for (Map<String, ?> var : vars)
			merged.putAll(var);
		return merged;
	}

	private static Function<Map<String, Object>, Map<String, Object>> augment(
			final Map<String, ?> globalVars)
	{
		return new FunctionUtils.NamedFunction<Map<String,Object>,Map<String,Object>>("augment") {
			public Map<String, Object> apply(Map<String, Object> local)
			{
				Map<String, Object> merged = new HashMap<String, Object>();
				merged.putAll(globalVars);
				merged.putAll(local);
				return merged;
			}};
	}

	/**
	 * Submit an alert to the external http service
	 *
	 * @param ac
	 * @param varMap
	 * @throws IOException
	 */
	private void sendAlert(AlertConfig ac, Map<String, Object> varMap)
			throws MalformedURLException, IOException
	{
		// Values substituted into the destination are URL-encoded as utf8, so spaces or ampersands
		// in a row cannot break the URL.
		String destURL = ac.destinationTemplate.composeURLEncoded(varMap, CHARSET);
		URL url = new URL(destURL);
		HttpHelper.Method method = ac.method;

		if (method == HttpHelper.Method.POST)
		{
			// A POST alert with no body template is sent with a null body.
			String postBody = ac.bodyTemplate == null ? null : ac.bodyTemplate.compose(varMap);
			logger.info("ALERT POST: '{}' body = '{}'", url, postBody);
			// In test mode the request is only logged, and the success message is still logged.
			if (!test)
			{
				InputStream stream = HttpHelper.send(method, url,
						config.httpHeaders, postContentType, postAcceptHeader, postBody);
				// The response body is not read, only closed.
				stream.close();
			}
			logger.debug("Successfully submitted alert to " + destURL);
		}
		else if (method == HttpHelper.Method.GET)
		{
			logger.info("ALERT GET: '{}'", url);
			if (!test)
			{
				InputStream stream = HttpHelper.send(method, url,
						config.httpHeaders, null, postAcceptHeader, null);
				stream.close();
			}
			logger.debug("Successfully submitted alert to " + destURL);
		}
		else
			throw new IllegalArgumentException("Unknown how to alert on method type " + method);
	}
}
