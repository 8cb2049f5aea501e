package com.brivavel.analytics.server;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.AbstractQueryStatement;
import com.brivavel.analytics.aql.statement.AbstractSelectStatement;
import com.brivavel.analytics.aql.statement.JoinStatement;
import com.brivavel.analytics.aql.statement.PipeStatement;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.backfill.BackfillJob;
import com.brivavel.analytics.backfill.BackfillJobStore;
import com.brivavel.analytics.backfill.BackfillManager;
import com.brivavel.analytics.backfill.ProcessEventsWorkItem;
import com.brivavel.analytics.backfill.WorkItem;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.Piper;
import com.brivavel.analytics.bird.aql.PostQueryableFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.metrics.TableMetrics;
import com.brivavel.util.AProperties;
import com.brivavel.util.CountingIterator;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.PageIterator;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.SecurityUtils;
import com.brivavel.util.Utils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multiset;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.ContentDisposition;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP interface to Birdsong data.
 * 
 * It supports both event input and query output endpoints.
 */
@Path(DataResource.PATH)
public class DataResource extends TableResource {

  private static final Logger logger = LoggerFactory.getLogger(DataResource.class);

  /** This is the default path for the data resource. */
  public static final String PATH = "data";

  /** The character set in which string data will be transferred. */
  public static final String CHARSET = "UTF-8";

  /** The default value for whether inserts are handled asynchronously */
  public static final boolean DEFAULT_ASYNC_INSERT = false;
  
  private static final int RESULTS_CACHE_SIZE = 100;
  
  /**
   * QueryFormat represents the allowable formats in which query results can be returned.
   */
  public static enum QueryFormat {
    JSON("application/json"), CSV("text/csv"), TABBED("text/tab-separated-values"), HTML(
        "text/html");

    public final String text;

    private QueryFormat(String canonical) {
      this.text = canonical;

    }

    /**
     * Check whether the supplied format name matches this format.
     * 
     * @param formatName the format name to test
     * @return result of string comparison
     */
    public boolean equalsString(String formatName) {
      if (formatName == null)
        return false;
      else
        return (name().equals(Utils.toUpperCase(formatName)));
    }

    /**
     * Parse a supplied String into a QueryFormat instance.
     * 
     * The match is case-insensitive, and can match mime names (application/json, text/csv, text/tab-separated-values, text/html) or
     * simple names (JSON, CSV, TABBED, HTML).
     * 
     * @param formatName the format name to use for matching
     * @return a QueryFormat instance if the string matches. Returns null if supplied string is null.
     * @throws ParseException if the format name is non-null but not recognized.
     */
    public static QueryFormat parse(String formatName) {
      if (formatName == null)
        return null;
      for (QueryFormat format : QueryFormat.values()) {
        if (format.name().equalsIgnoreCase(formatName) || format.text.equalsIgnoreCase(formatName))
          return format;
      }
      throw new ParseException("Unrecognized format '" + formatName + "'");
    }

    /**
     * @return A list of the canonical names (as mime types) that can be parsed into QueryFormat instances
     */
    public static List<String> queryFormatChoices() {
      List<String> qfc = new ArrayList<String>();
      for (QueryFormat format : QueryFormat.values()) {
        qfc.add(format.text);
      }
      return qfc;
    }

    /**
     * @return The MediaType representation of the given format
     */
    public MediaType toMediaType() {
      return new MediaType(text.split("/")[0], text.split("/")[1]);
    }

    public static QueryFormat firstAcceptableFormat(@Context HttpHeaders headers) {
      QueryFormat format = null;
      for (MediaType mType : headers.getAcceptableMediaTypes()) {
        for (QueryFormat fmt : QueryFormat.values()) {
          if (mType.isCompatible(fmt.toMediaType())) {
            format = fmt;
            break;
          }
        }
        if (format != null) break;
      }
      return format;
    }
  }

  private static final ConcurrentHashMap<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>> resultsCache = new ConcurrentHashMap<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>();
  private static final BlockingQueue<Entry<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>> expiryQueue = new LinkedBlockingQueue<Entry<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>>();

  private Piper piper;

  private static void cacheInsert(String key, Entry<List<ResultsRow>, CountingIterator<ResultsRow>> value) {
    final Entry<List<ResultsRow>, CountingIterator<ResultsRow>> oldValue = resultsCache.put(key, value);
    expiryQueue.offer(new Pair<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>(key, value));
    // Items are only ever added to the back of the queue. If this key replaced an older value and the cache
    // is within its size limit, drop the stale entry for the old value from the expiry queue.
    if (oldValue != null && resultsCache.size() <= RESULTS_CACHE_SIZE) {
        expiryQueue.remove(new Pair<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>(key, oldValue));
    }
    // Over the size limit: keep expiring the oldest queue entries until one is actually removed from the cache,
    // the cache is back within its limit, or there are no items left to remove.
    if (resultsCache.size() > RESULTS_CACHE_SIZE) {
      boolean removed = false;
      do {
        Entry<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>> toExpire = expiryQueue.poll();
        if (toExpire != null) {
          removed = cacheCompareAndRemove(toExpire.getKey(), toExpire.getValue());
        }
      } while(!removed && resultsCache.size() > RESULTS_CACHE_SIZE && !expiryQueue.isEmpty());
    }
  }
  
  private static boolean cacheCompareAndRemove(String key, Entry<List<ResultsRow>, CountingIterator<ResultsRow>> oldValue) {
    boolean removed = resultsCache.remove(key, oldValue);
    if (removed) {
      expiryQueue.remove(new Pair<String, Entry<List<ResultsRow>, CountingIterator<ResultsRow>>>(key, oldValue));
    }
    return removed;
  }
  
  private static Entry<List<ResultsRow>, CountingIterator<ResultsRow>> cacheGet(String key) {
    return resultsCache.get(key);
  }

  /**
   * If true, inserts are handled asynchronously.
   */
  protected boolean asyncInsert = DEFAULT_ASYNC_INSERT;
  
  /** Create a new DataResource */
  public DataResource() {
    this.piper = new Piper(this);
    configure();
  }

  /**
   * Create a new DataResource using the supplied schema manager.
   * 
   * @param schemaManager the SchemaManager for this DataResource.
   */
  public DataResource(SchemaManager schemaManager) {
    super(schemaManager);
    this.piper = new Piper(this);
    configure();
  }

  /**
   * Configure the Dataresource, taking settings from the Config class
   */
  protected void configure() {
    asyncInsert = Config.getInstance().getPropertyBoolean("async_insert", DEFAULT_ASYNC_INSERT);
    logger.debug("Using asynchronous inserts: {}", asyncInsert);
  }

  /**
   * Convert an iterator of query results into a stream containing those results in JSON format.
   * 
   * @param rowIterator an iterator of ResultsRow objects representing the query responses.
   * @param output an OutputStream to write the JSON to. The iterator will be read to completion, but the stream will not be closed.
   * @throws IOException
   */
  public static void writeJsonOfResults(Iterator<ResultsRow> rowIterator, OutputStream output, boolean unSplitRows) throws IOException {
    try {
      output.write("[".getBytes(CHARSET));
      boolean first = true;
      while (rowIterator.hasNext()) {
        ResultsRow row = rowIterator.next();
        String rowJson = row.toJSONString(unSplitRows);
        if (!first) output.write(",\n".getBytes(CHARSET));
        else {
          output.write("\n".getBytes(CHARSET));
          first = false;
        }
        output.write("   ".getBytes(CHARSET));
        output.write(rowJson.getBytes(CHARSET));
      }
      output.write("\n]\n".getBytes(CHARSET));
    } catch (UnsupportedEncodingException exn) {
      throw new ServerException(exn);
    }
  }

  /**
   * Insert a single event to a Birdsong bird manually. This method will parse the given event into an appropriate data structure to pass to the bird.
   * 
   * <p>
   * Data starting with '[' is parsed as a JSON array, data starting with '{' as a JSON object, and anything else as comma-separated
   * values, optionally wrapped in parentheses.
   * 
   * @param bird the bird to insert to with the given datum.
   * @param data the event parseable by the bird.
   * @throws IOException
   */
  public static void put(EventReceiver bird, String data) throws IOException {
    put(bird, data, null);
  }

  /**
   * This is the same as {@link #put(EventReceiver, String)}; except that this version allows a tableName to specified. If {@code tableName} is not null
   * then the resources corresponding to {@code tableName} are updated with metrics information (e.g. latency).
   * 
   * @param bird
   * @param datum
   * @param tableName
   * @throws IOException
   */
  public static void put(EventReceiver bird, String datum, final String tableName) throws IOException {
    if (!config.permitWrites) throw new UnsupportedOperationException("Forbidden");
    if (datum == null)
      throw new IllegalArgumentException("Null datum");
    else if (bird == null)
      throw new IllegalArgumentException("Null bird");
    LatencyTracker.current().pushState("Calling put() with one event" + "", new Object[0]);
    long start = System.currentTimeMillis();
    datum = datum.trim();
    if ("".equals(datum)) {
      LatencyTracker.current().popState();
      return;
    }
    if (datum.startsWith("[")) {
      logger.debug("assumed array format");
      Object[] values = (Object[]) ParseUtils.PARSE_JSON_ARRAY.parse(datum);
      bird.event(values);
    } else if (datum.startsWith("{")) {
      LatencyTracker.current().pushState("Parsing JSON object", new Object[0]);
      Object o = JSONValue.parse(datum);
      LatencyTracker.current().popState();

      if (o == null || !(o instanceof JSONObject)) {
        LatencyTracker.current().popState();
        throw new ParseException(String.format("Unable to parse as JSONObject '%s'", datum));
      }

      JSONObject event = (JSONObject) o;
      logger.debug("call map-based 'event' method on JB:");
      bird.event(event);
    } else {
      logger.debug("assumed csv format");

      // remove parentheses if present
      if (datum.startsWith("(")) {
        if (!datum.endsWith(")")) {
          LatencyTracker.current().popState();
          throw new ParseException("Unmatched parentheses \"(\" in datum '" + datum + "'");
        }
        datum = datum.substring(1, datum.length() - 1);
      }

      Object[] s = ParseUtils.splitQuotedOnCommas(datum);
      bird.event(s);
    }
    recordTableEvent(tableName, System.currentTimeMillis() - start);
    LatencyTracker.current().popState();
    return;
  }

  /**
   * Get the grouping parameters from the given map of query parameters, and remove the 'group' parameter from the map.
   * 
   * The 'group' parameter is stripped of surrounding brackets and spaces and split on commas into a List<String> object.
   * 
   * @param decoded the URI parameters as a map
   * @return the list of names specified in the 'group' paremeter, or an empty list if there is no such parameter.
   */
  public List<String> extractGroupParam(Map<String, String> decoded) {
    List<String> group = getGroupParam(decoded);
    decoded.remove("group");
    return group;
  }

  /**
   * Get the grouping parameters from the given map of query parameters.
   * 
   * The 'group' parameter is searched for in the map, and it will be decoded into a List<String> object.
   * 
   * @param decoded the URI parameters as a map
   * @return the list of names specified in the 'group' paremeter, or an empty list if there is no such parameter.
   */
  protected List<String> getGroupParam(Map<String, String> decoded) {
    String groupParam = decoded.get("group");
    List<String> group = new ArrayList<String>();
    groupParam = Utils.strip(groupParam, "[] ");
    if (groupParam != null) {
      String[] groupDims = StringUtils.splitPreserveAllTokens(groupParam, ',');
      for (String s : groupDims)
        if (!(s == null || "".equals(s))) {
          group.add(s); // remove any empties
        }
      logger.debug("  decoded group = '{}'", JsonHelper.jsonOneLine(group));
    }
    return group;
  }

  /**
   * Enumeration of the choices for what headers to allow in query results.
   */
  public enum HeaderChoice {
    /** Headers will not be included */
    NONE("No headers will be included in results set"),
    /** Headers will be included, with column names and types */
    ALL("Headers will consist of column names and column types"),
    /** Headers will be included, with column names only */
    NAMES("Headers will consist of column names only");

    public final String doc;

    /**
     * @param doc a brief documentation string that describes the HeaderChoice's effect
     */
    private HeaderChoice(String doc) {
      this.doc = doc;
    }

    /**
     * Parse a String into a HeaderChoice.
     * 
     * Null or empty strings are interpreted as HeaderChoice.NONE. Valid enum names (in any case) are parsed to that value. Other prefixes
     * of "all" are interpreted as HeaderChoice.ALL. Any other input is interpreted as HeaderCohice.NAMES.
     * 
     * @param s a string to be parsed
     * @return one of HeaderChoice.NONE, HeaderChoice.ALL or HeaderChoice.NAMES
     */
    public static HeaderChoice parse(String s) {
      if (s == null || s.equals(""))
        return NONE;
      try {
        return valueOf(s.toUpperCase());
      } catch (Exception e) {
        if ("all".startsWith(s.toLowerCase()))
          return ALL;
        else
          return NAMES;
      }
    }

    public String toStringDoc() {
      return name() + " -- " + doc;
    }
  }


  /**
   * Query a given queryable at this data resource using the supplied URI parameters.
   * 
   * The following URI parameters are used by this method:
   * <ul>
   * <li>group: the names of dimensions to group by. Default = empty (no group by)</li>
   * </ul>
   * This method calls {@link #extractGroupParam(Map)} to extract the group by names. Remaining parameters in the map are converted
   * into a select statement on the table.
   * 
   * @param queryableName the name of the queryable from which to parse the query.
   * @param resultSetParams optional settings for controlling the format of the result set.
   * @param parameters the URI parameters to the query as a map of names to values.
   * @param output the OutputStream to write the results to.
   * @throws IOException
   * @throws AuthorizationException
   */
  public void queryRestMap(String queryableName, ResultSetParams resultSetParams,
      Map<String, String> parameters, OutputStream output) throws IOException, AuthorizationException {
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");
    if (queryableName == null) throw new IllegalArgumentException("Null queryable");
    logger.debug("queryRestMap: map={}, resultSetParams={}", parameters, resultSetParams);

    Map<String, String> restParams = parameters == null ? new HashMap<String, String>() : parameters;
    TableDef table = schemaManager.getTable(queryableName);
    if (table == null) throw new IllegalArgumentException("No such table " + queryableName);

    List<String> groups = extractGroupParam(restParams);

    AbstractSelectStatement stmt = AQLRESTConverter.selectStatementFromREST(table, restParams, groups);
    queryStmtParams(stmt, resultSetParams, output);
  }

  /**
   * Query this data resource using the provided AQL query string.
   * 
   * The format of the result set output is set using the given ResultSetParams object.
   * 
   * @param queryAQL the AQL query string to query the data resource.
   * @param resultSetParams settings for controlling the format of the result set.
   * @param out the OutputStream to write the results to.
   * @throws IOException
   * @throws AuthorizationException if the user is not authorised to perform the query
   */
  public void queryAQLParams(String queryAQL, ResultSetParams resultSetParams, OutputStream out) throws IOException, AuthorizationException {

    if(resultSetParams.profileQuery) {
      LatencyTracker.createTracker();    
    }

    LatencyTracker.current().pushState("Running AQL Query", new Object[0]);
    
    try {
      AbstractQueryStatement stmt = stringToAQL(queryAQL);
      queryStmtParams(stmt, resultSetParams, out);
    } finally {
      LatencyTracker.current().popState();
      LatencyTracker.current().report(out);
      LatencyTracker.deleteTracker();
    }
  }

  /**
   * Query this data resource using the provided select statement.
   * 
   * The format of the result set output is set using the given ResultSetParams object.
   * 
   * @param stmt the Select statement to query the data resource.
   * @param params optional settings for controlling the format of the result set.
   * @param output the OutputStream to write the results to.
   * @throws IOException
   * @throws AuthorizationException if the user is not authorised to perform the query
   */
  public void queryStmtParams(AbstractQueryStatement stmt, ResultSetParams params, OutputStream output)
      throws IOException, AuthorizationException {
    ResultSetParams resultSetParams = params == null ? new ResultSetParams() : params;
    logger.debug("queryStmtParams: stmt={}, resultSetParams={}", stmt, resultSetParams);
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");
    QueryFormat format = resultSetParams.format;

    final String resultsCacheKey = stmt.toString();
    Entry<List<ResultsRow>, CountingIterator<ResultsRow>> cachedResults;
    do {
      cachedResults = cacheGet(resultsCacheKey);
      if (cachedResults != null &&
          cachedResults.getValue().nextIndex() > resultSetParams.pageFrom()) {
        // If the cached results has advanced beyond the point at which we're supposed to start writing,
        // discard them so that the query is run again from the beginning.
        cachedResults = null;
      }
    } while (cachedResults != null && !cacheCompareAndRemove(resultsCacheKey, cachedResults));
    
    try {
      List<ResultsRow> headers;
      final CountingIterator<ResultsRow> indexedResults;
      if (resultSetParams.pageFrom() == 0 || cachedResults == null) {
        final ResultsSet resultsWithHeader = queryStmtIterator(stmt, resultSetParams);
        headers = resultsWithHeader.getHeaders();
        indexedResults = new CountingIterator<ResultsRow>(resultsWithHeader);
      } else {
        logger.debug("Use existing query results for '{}'", resultsCacheKey);
        headers = cachedResults.getKey();
        indexedResults = cachedResults.getValue();
      }

      Iterator<ResultsRow> results = new PageIterator<ResultsRow>(indexedResults, resultSetParams.pageFrom(),
          resultSetParams.pageTo() - 1);

      if (resultSetParams.niceTimes) {
        ResultsRow.ReformatTimes reformatter = new ResultsRow.ReformatTimes(headers);
        if (reformatter.format != null) {
          results = IteratorUtils.map(results, reformatter);
        }
      }
      
      try {
        switch (resultSetParams.showHeaders) {
        case NAMES: {
          headers = headers.subList(0, 1);
        }
        case ALL:
          results = Iterators.concat(headers.iterator(), results);
        }

        if(resultSetParams.profileQuery) {
          LatencyTracker.current().report(output);
          return;
        }

        switch (format) {
        case CSV:
          writeResultsSet(results, ", ", "\n", output);
          output.write("\n".getBytes(CHARSET));
          break;
        case TABBED:
          writeResultsSet(results, "\t", "\n", output);
          output.write("\n".getBytes(CHARSET));
          break;
        case HTML:
          if (!params.allowMulti)
            output.write("<html><body>\n".getBytes(CHARSET));
          output.write("<table>\n".getBytes(CHARSET));
          if (resultSetParams.showHeaders != HeaderChoice.NONE) {
            output.write("   <tr><th>".getBytes(CHARSET));
            if (resultSetParams.showHeaders == HeaderChoice.ALL) {
              writeResultsRow(results.next(), "</th><th>", output);
              output.write("</th></tr>\n   <tr><th>".getBytes(CHARSET));
            }
            writeResultsRow(results.next(), "</th><th>", output);
            output.write("</th></tr>\n".getBytes(CHARSET));
          }
          output.write("   <tr><td>".getBytes(CHARSET));
          writeResultsSet(results, "</td><td>", "</td></tr>\n   <tr><td>", output, true);
          output.write("</td></tr>\n".getBytes(CHARSET));
          output.write("</table>\n".getBytes(CHARSET));
          if (!params.allowMulti)
            output.write("</body></html>\n".getBytes(CHARSET));
          break;
        case JSON:
          writeJsonOfResults(results, output, resultSetParams.unSplitRows);
          break;
        default:
          throw new IllegalArgumentException("Un-recognised return format '" + format + "', choices are "
              + QueryFormat.queryFormatChoices());
        }
      } finally {
        if (indexedResults.hasNext()) {
          cacheInsert(resultsCacheKey, new Pair<List<ResultsRow>, CountingIterator<ResultsRow>>(headers, indexedResults));
        }
      }
    } catch (QueryMatchException queryExn) {
      Response response = Response.serverError().status(Response.Status.BAD_REQUEST)
          .entity(queryExn.toString()).build();
      throw new WebApplicationException(queryExn, response);
    } finally {
      LatencyTracker.deleteTracker();
    }
  }

  private static void writeResultsSet(Iterator<ResultsRow> result, String colSep, String rowSep, OutputStream output)
      throws IOException {
    writeResultsSet(result, colSep, rowSep, output, false);
  }

  private static void writeResultsSet(Iterator<ResultsRow> result, String colSep, String rowSep, OutputStream output,
      boolean html) throws IOException {
    while (result.hasNext()) {
      writeResultsRow(result.next(), colSep, output, html);
      if (result.hasNext()) output.write(rowSep.getBytes(CHARSET));
    }
  }

  private static String cellText(String s, boolean html) {
    return html ? StringEscapeUtils.escapeHtml(s) : s;
  }

  private static void writeResultsRow(ResultsRow row, String sep, OutputStream output) throws IOException {
    writeResultsRow(row, sep, output, false);
  }

  private static void writeResultsRow(ResultsRow row, String sep, OutputStream output, boolean html) throws IOException {
    try {
      Key k = row.getKey();
      @SuppressWarnings("unchecked")
      Comparable<? extends Object>[] v = row.getValue();
      assert (v != null && k != null && v.length > 0);

      for (int i = 0; i < k.size(); i++) {
        output.write(cellText(k.value(i).toString(), html).getBytes(CHARSET));
        output.write(sep.getBytes(CHARSET));
      }
      for (int i = 0; i < v.length; i++) {
        if (v[i] != null)
          output.write(cellText(v[i].toString(), html).getBytes(CHARSET));
        else
          output.write("null".getBytes(CHARSET));
        if (i < v.length - 1) output.write(sep.getBytes(CHARSET));
      }
    } catch (UnsupportedEncodingException e) {
      throw new ServerException(e);
    }
  }

  /**
   * Parse the provided AQL query string and get an iterator over the results, assuming that this endpoint
   * has the query processor.
   * 
   * @param aql the AQL to execute
   * @return The Iterator over the result set.
   * @throws AuthorizationException 
   * @throws IOException 
   */
  public ResultsSet queryAQL(String aql) throws IOException, AuthorizationException {
    AbstractQueryStatement stmt = stringToAQL(aql);
    return queryStmtIterator(stmt, null);
  }

  /**
   * Query this data resource using the provided select statement.
   * 
   * @param stmt the Select statement to query the data resource.
   * @return The Iterator over the queryable's response.
   * @throws IOException
   * @throws AuthorizationException if the user does not have permissions to run the query
   */
  public ResultsSet queryStmtIterator(AbstractQueryStatement stmt, ResultSetParams resultSetParams) throws IOException, AuthorizationException {
    if (stmt == null) return null;
    logger.debug("queryAQL '{}' with result set parameters {}", stmt, resultSetParams);
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");
    ResultsSet resultsWithHeader = null;
    if(stmt instanceof TableSelectStatement) {
      final TableSelectStatement select = (TableSelectStatement)stmt;
      resultsWithHeader = queryNew(select, resultSetParams);
    } else if (stmt instanceof PipeStatement) {
      PipeStatement pipe = (PipeStatement) stmt;
      return piper.query(pipe, resultSetParams);
    } else if(stmt instanceof JoinStatement) {
      final JoinStatement joinStmt = (JoinStatement)stmt;
      final Queryable queryable = PostQueryableFactory.make(joinStmt, schemaManager);
      resultsWithHeader = queryable.query(joinStmt);
    } else {
      throw new UnsupportedOperationException("Don't know how to query a " + stmt.getClass());
    }
    return resultsWithHeader;
  }

  
  /**
   * Parse the supplied event receiver name and get the EventReceiver object at that endpoint.
   * 
   * If there is no such EventReceiver then an Exception is thrown.
   * 
   * @param tableName the event receiver name string to parse
   * @return the EventReceiver at the given endpoint. This method never returns null.
   * @throws IOException 
   */
  private EventReceiver lookupEventReceiver(String tableName) throws IOException {
    LatencyTracker.current().pushState("Looking up event receiver for %s", new Object[] {tableName});
    try {
      EventReceiver bird = schemaManager.lookupEventReceiver(tableName);
      if (bird == null) {
        throw new WebApplicationException(Response.serverError()
            .status(Response.Status.BAD_REQUEST).entity("No such table '" + tableName + "'\n").build());
      }
      return bird;
    } finally {
      LatencyTracker.current().popState();
    }
  }

  /**
   * Parse the supplied table name and get the Bird object for that table.
   * If there is no such Bird then the schema manager is asked to create one.
   * @param tableName the table name string to parse
   * @return The Bird at the given endpoint. This method never returns null.
   * @throws IOException 
   */
  private Bird lookupTable(String tableName) throws IOException {
    assert (tableName != null);
    LatencyTracker.current().pushState("Looking up table named %s", new Object[] {tableName});
    try {
      Bird bird = schemaManager.getOrCreateBird(tableName);
      if (bird == null) {
        throw new WebApplicationException(Response.serverError()
            .status(Response.Status.BAD_REQUEST).entity("No such table '" + tableName + "'\n").build());
      }
      return bird;
    } finally {
      LatencyTracker.current().popState();
    }
  }

  /**
   * Get an Object from the BufferedReader, parsing the JSON value at the current position.
   * <p>
   * This uses the JSONValue.parseWithException command, which is intended to be called multiple times
   * on a reader.
   * <p>
   * If the BufferedReader is empty then {@code null} is returned. If the reader contains data but this
   * is not in a valid JSON format, then an <code>IllegalArgumentException</code> is thrown. 
   * 
   * @param reader a BufferedReader to pull the JSON object from
   * @param last the last valid JSON object seen, to provide context to any errors
   * @return an Object parsed from the BufferedReader
   * @throws IOException if there are IO problems with the BufferedReader
   */
  private Object getJsonObj(BufferedReader reader, Object last) throws IOException {
    try {
      // Check that there is something left to parse.  If not then return null immediately.
      reader.mark(1);
      if(reader.skip(1) == 0) return null;
      reader.reset();
      // The parser will return the object found or throw an exception if the format is invalid
      return JSONValue.parseWithException(reader);
    } catch(net.minidev.json.parser.ParseException exn) {
      throw new IllegalArgumentException(
          "Error parsing JSON object."+
              (last != null ? " The last valid object is:'"+last.toString()+"'" : ""));
    }
  }

  /**
   * Put a multitable stream of events on to this resource.
   * This looks for JSON objects separated by whitespace (actually separated
   * as they come out of {@code getJsonObj(BufferedReader, Object)}. Each of these
   * objects is expected to be a top level map of (table name, event object) pairs; 
   * each table is looked up, and the event inserted.
   *
   * @param istream an InputStream to read the events as a stream from.
   * @throws AuthorizationException if the user does not have permissions to write this data
   */
  @POST
  public void put(InputStream istream) throws AuthorizationException {
    logger.debug("PUT multitable");
    if (!config.permitWrites) throw HttpHelper.forbidden();
    try {
      SecurityUtils.authorize("table-write");
      try {
      	Object obj = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(istream, CHARSET));
      	while(true) {
      		obj = getJsonObj(reader, obj);
      		if(obj == null)
      			break;
      		// If the object parsed is empty then skip to the next.  This is to allow for trailing whitspace.
      		if(obj instanceof String && (((String)obj).trim()).isEmpty()) {
      			continue;
      		}

      		if(!(obj instanceof JSONObject)) {
      			throw new IllegalArgumentException("'"+obj.toString()+"' is not valid JSON");
      		}

      		JSONObject json = (JSONObject) obj;
      		for(String tableName : json.keySet()) {
      			Object datum = json.get(tableName);
      			if(!(datum instanceof JSONObject)) {
      				throw new IllegalArgumentException("'"+datum+"' is not a JSON object");
      			}
      			JSONObject event = (JSONObject) datum;
      			logger.debug("put event {} to table {}", event, tableName);
      			EventReceiver bird = lookupEventReceiver(tableName);
      			long start = System.currentTimeMillis();
      			bird.event(event);
      			recordTableEvent(tableName, System.currentTimeMillis() - start);
      		}
      	}
      } catch (EOFException exn) {
        logger.debug("End of stream reached unexpectedly");
      }
    } catch (Exception exn) {
      throw wrap(exn);
    }
  }

  /**
   * Replace a set of events in a single table.
   *
   * @param tableName the name of the table for which events are to be replaced
   * @param istream the stream of events to insert (removing any existing events with the same key)
   * @throws AuthorizationException (when authorization fails)
   */
  @POST
  @Path("/{table}/replace")
  public void replace(@PathParam("table") String tableName, InputStream istream) throws AuthorizationException {
    logger.info("replace events for table '{}'", tableName);
    checkTable(tableName);
    try {
      SecurityUtils.authorize("table-write");
      TableDef tableDef = schemaManager.getTable(tableName);
      String idDimName = tableDef.getPrimaryKeyName();
      if (idDimName == null) {
        idDimName = "_id";
      }
      final TableMetrics metrics = tableDef.metrics();
      // We can only replace into tables which store events - get the event store
      if (!tableDef.isStoringEvents()) { throw new IllegalArgumentException("Cannot replace events in table '"
          + tableName + "', it has no event store."); }
      AProperties eventStoreProps = tableDef.eventStoreProps();
      EventStore<String, Map<String, Object>> eventStore = (EventStore) EventStoreFactory.makeOrGet(tableDef,
          eventStoreProps);
      BufferedReader reader = new BufferedReader(new InputStreamReader(istream, CHARSET));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if ("".equals(line)) continue;
          Object obj = JSONValue.parse(line);
          if (!(obj instanceof JSONObject)) { throw new IllegalArgumentException("'" + line
              + "' is not valid JSON"); }
          JSONObject json = (JSONObject) obj;
          Object idObj = json.get(idDimName);
          if (idObj == null) { throw new IllegalArgumentException("No id found in event, cannot replace: "
              + json.toJSONString()); }
          String idStr = Utils.toString(idObj);
          Map<String, Object> event = tableDef.validateAndFill(json);
          eventStore.replace(idStr, event);
          if (metrics != null) {
            metrics.incrReplaceCount();
          }
        }
      } catch (EOFException exn) {
        logger.debug("End of stream reached");
      }
    } catch (Exception exn) {
      throw wrap(exn);
    }
  }

  private static void recordTableEvent(String tableName, long latencyMillisec) {
    try {
      TableDef td = SchemaManagerImpl.getInstance().getTable(tableName);
      if (td != null && td.metrics() != null) {
        td.metrics().incrEventCount(latencyMillisec);
      }
    } catch (IOException exn) {
      logger.error("Unable to record event for endpoint " + tableName);
    }
  }

  private static void recordTableQuery(String tableName) {
    try {
      TableDef td = SchemaManagerImpl.getInstance().getTable(tableName);
      if (td != null && td.metrics() != null) {
        td.metrics().incrQueryCount();
      }
    } catch (IOException exn) {
      logger.error("Unable to record query for endpoint " + tableName);
    }
  }
  
  /**
   * Put a stream of events on to an endpoint.
   * 
   * <p>
   * The events are read line by line, one event per line, and each is inserted with {@link #put(EventReceiver, String, String)}.
   * <p>
   * If the query parameter '_profile' is "1", latency tracking is enabled for the request.
   * 
   * @param tableName the endpoint string to post to. If it does not exist yet, the events wait for it as a pending table.
   * @param uriInfo the URI information for this request.
   * @param istream an input stream from which the events (separated by newlines) are to be read.
   * @return the result of {@link LatencyTracker#report()} 
   * @throws IOException
   * @throws AuthorizationException if the user is not permitted to write to the specified table
   */
  @POST
  @Path("/{table}")
  public String put(@PathParam("table") String tableName, @Context UriInfo uriInfo, InputStream istream) throws IOException, AuthorizationException {
    logger.debug("PUT {}", tableName);
    if (!config.permitWrites) throw HttpHelper.forbidden();
    try {
      SecurityUtils.authorize("table-write");
      // Have we been asked to profile this query?
      if(uriInfo != null && "1".equals(uriInfo.getQueryParameters().getFirst("_profile"))) {
        LatencyTracker.createTracker();
      }
      LatencyTracker.current().pushState("Calling put() on %s with a stream of events", new Object[] {tableName});
      BufferedReader reader = new BufferedReader(new InputStreamReader(istream, CHARSET));
      EventReceiver bird;

      bird = schemaManager.containsEventReceiver(tableName) ? lookupEventReceiver(tableName) : putPending(tableName, reader);

      String datum;
      try {
        while ((datum = reader.readLine()) != null) {
          logger.debug("put datum to table {}:{}", tableName, datum);
          put(bird, datum, tableName);
        }
      } catch (EOFException e) {
        logger.debug("End of stream reached");
      }
      if (ServiceManager.compiledWithDistributed()) {
        bird.flush();
      }
      return LatencyTracker.current().report();
    } catch (Exception e) {
      throw wrap(e);
    } finally {
      LatencyTracker.deleteTracker();
    }
  }

  protected EventReceiver putPending(String tableName, BufferedReader reader) throws IOException {
    logger.info("Creating pending table {}", tableName);
    Multiset<String> pendingEvents = ConcurrentHashMultiset.create();
    pendingEvents = PendingResource.putIfAbsent(tableName, pendingEvents);
    if (pendingEvents == null) {
      pendingEvents = PendingResource.get(tableName);
    }
    if (pendingEvents == null) {
      throw new WebApplicationException(Response.serverError()
                .status(Response.Status.BAD_REQUEST)
                .entity("Pending table '" + tableName + "' cancelled before start\n").build());
    }
    // Hold at most 10 events until the table is ready
    String event = null;
    int numEvents;
    // This request's own events, which it alone inserts once the table is ready
    List<String> held = new ArrayList<String>();
    for(numEvents = 0; numEvents < PendingResource.BATCH_SIZE && (event = reader.readLine()) != null; numEvents ++) {
      logger.debug("hold pending event for table {}:{}", tableName, event);
      pendingEvents.add(event);
      held.add(event);
    }
    // Wait until we're told that the table is ready
    synchronized(pendingEvents) {
      try {
        long deadline = System.currentTimeMillis() + PendingResource.TIMEOUT;
        long remaining;
        while (!schemaManager.containsEventReceiver(tableName) && PendingResource.get(tableName) == pendingEvents
            && (remaining = deadline - System.currentTimeMillis()) > 0) {
          pendingEvents.wait(remaining);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new WebApplicationException(Response.serverError()
            .status(Response.Status.BAD_REQUEST)
            .entity("Pending table '" + tableName + "' was interrupted\n").build());
      }

    }
    final EventReceiver bird;
    bird = lookupEventReceiver(tableName);
    for(String datum : held) {
      logger.debug("put datum to table {}:{}", tableName, datum);
      put(bird, datum, tableName);
    }
    return bird;
  }
  
  @POST
  @Path("/{table}")
  @Consumes("application/gzip")
  /**
   * This is the same as {@link #put(String, UriInfo, InputStream)}; however, the stream is assumed to contain GZIP-encoded events
   * line by line.
   * 
   * @param tableName the endpoint string to post to. If it does not exist yet, the events wait for it as a pending table.
   * @param istream an input stream from which the events (separated by newlines) are to be read
   * @throws AuthorizationException if the user is not permitted to perform the signed operation
   */
  public void putGzip(@PathParam("table") String tableName, @Context UriInfo uriInfo, InputStream istream) throws AuthorizationException {
    try {
      put(tableName, uriInfo, decodeInputStream("application/gzip", istream));
    } catch (IOException e) {
      throw wrap(e);
    }
  }

  /**
   * Post a multipart form of files on to an endpoint.
   * 
   * <p>
   * Each part contains newline separated events. Parts with content type application/gzip are decompressed first.
   * 
   * @param tableName the endpoint string to post to
   * @param inMultiPart the multipart form whose parts contain the events
   * @throws AuthorizationException if the user is not permitted to write to the specified table
   */
  @POST
  @Path("/{table}")
  @Consumes("multipart/form-data")
  public void put(@PathParam("table") String tableName, final InMultiPart inMultiPart) throws AuthorizationException {
    if (!config.permitWrites) throw HttpHelper.forbidden();
    try {
      SecurityUtils.authorize("table-write");
      logger.debug("PUT multipart {}", tableName);
      EventReceiver bird = lookupEventReceiver(tableName);
      while (inMultiPart.hasNext()) {
        final InPart part = inMultiPart.next();
        logger.debug("Reading part, headers are: {}", part.getHeaders());
        String contentType = part.getContentType();
        InputStream istream = decodeInputStream(contentType, part.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(istream, CHARSET));
        String event;
        try {
          while ((event = reader.readLine()) != null) {
            logger.debug("put event {} to table {}", event, tableName);
            put(bird, event, tableName);
          }

        } catch (EOFException e) {
          logger.debug("End of stream reached");
        }
      }
      bird.flush();
    } catch (Exception e) {
      throw wrap(e);
    }
  }

  protected InputStream decodeInputStream(String contentType, InputStream istream) throws IOException {
    logger.debug("Decoding input stream content-type: {}", contentType);
    if ("application/gzip".equalsIgnoreCase(contentType)) {
      return new GZIPInputStream(istream);
    }
    return istream;
  }

  public ResultsRow emptyRow(TableSelectStatement stmt) throws IOException {
    final Queryable queryable = schemaManager.lookupQueryable(stmt);
    return queryable.emptyRow(stmt);
  }
  
  /**
   * The core query method of the DataResource.
   * 
   * <p>
   * Performs a query as described by the given Select statement. The results set format is controlled by the second parameter.
   * If ad-hoc queries are allowed and no realtime queryable is available, the query is run ad-hoc over the table.
   * 
   * @param stmt the Select statement describing the query.
   * @param params the ResultSetParams describing the format of the results.
   * @return an Iterator over the results of the query.
   * @throws AuthorizationException if the user is not permitted to perform the given query
   * @throws IOException
   */
  public ResultsSet queryNew(TableSelectStatement stmt, ResultSetParams params) throws IOException, AuthorizationException {

    logger.debug("query select statement '{}' with result set params {}'", stmt, params);
    String tableName = stmt.tableName;
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");

    SecurityUtils.authorize("table-read");

    if(schemaManager.containsPreProcessor(tableName)) {
      throw new IllegalArgumentException("Filters are not queryable -- query underlying tables instead");
    } else if(!schemaManager.containsQueryable(tableName)) {
      throw new IllegalArgumentException("No such query endpoint '" + tableName + "'");
    }

    recordTableQuery(tableName);
    ResultsSet resultsWithHeader;
    ResultSetParams resultSetParams = params == null ? new ResultSetParams() : params;
    if (resultSetParams.adhoc) {
      Queryable queryable;
      try {
        LatencyTracker.current().pushState("Looking up Queryable", new Object[0]);
        queryable = schemaManager.lookupQueryable(stmt);
        LatencyTracker.current().popState();
        resultsWithHeader = queryable.query(stmt);
      } catch (Exception e) {
        logger.info("Realtime cube not available, revert to ad-hoc: {}", stmt.toAQLString());
        TableDef table = schemaManager.getTable(tableName);
        if (table == null) throw new IllegalArgumentException("No such table '" + tableName + "'");
        {
          Map<String, Object> props = new HashMap<String, Object>();
          props.put("allow_extra", true);
          props.put("allow_missing", true);
          table = table.setProperties(props);
        }

        Queryable bird = JbirdFactory.makeAdhoc(table, stmt);
        if (schemaManager instanceof SchemaManagerImpl) {
          AbstractSchemaManager.QueryConfig qc = new AbstractSchemaManager.QueryConfig(table, stmt);
          queryable = SchemaManagerImpl.wrapWithPostProcessing(bird, qc);
        } else {
          throw new ServerException("Unsupported " + SchemaManager.class + " type: "
              + schemaManager.getClass());
        }
        resultsWithHeader = queryable.query(stmt);
      }
    } else {
      LatencyTracker.current().pushState("Looking up Queryable", new Object[0]);
      Queryable queryable = schemaManager.lookupQueryable(stmt);
      LatencyTracker.current().popState();
      resultsWithHeader = queryable.query(stmt);
    }

    return resultsWithHeader;
  }

  /**
   * If the given string follows "pipefunction(args)" format, return "pipefunction". Otherwise, just return the original string.  If the name is value but
   * the last character is not ")" then an exception is thrown.
   * 
   * @param nameParams
   *          the input string which may or may not be in "name(params)" format.
   * @return the base name of the input string without any parameters.
   */
  public static String stripParams(String nameParams) {
    if (nameParams == null)
      return nameParams;
    else {
      int index = nameParams.indexOf('(');
      if (index > 0) {
        if (nameParams.charAt(nameParams.length() - 1) != ')')
          throw new ParseException("In stripParams '" + nameParams + "', found '(' at " + index
              + ", but last character is not ')'");
        return nameParams.substring(0, index);
      } else {
        return nameParams;
      }
    }
  }

  /**
   * Get the internal DataDef for a given table name, taken from the bird for that table.
   * 
   * @param tableName the name of the bird whose types are required.
   * @return the data definition for the table name given as parameter.
   * @throws an IOException if the bird cannot be instantiated
   */
  public DataDef getTypes(String tableName) throws IOException {
    Bird bird = schemaManager.getOrCreateBird(tableName);
    return bird.getTypes();
  }

  /**
   * Return a map of decoded String keys to String values from the URI parameters supplied. Only the first value of each parameter is kept.
   * 
   * @param ui the UriInfo provided by the client.
   * @return the map of decoded URI parameters. The map may be empty; values may be null, empty-string keys or values are allowed.
   * @throws UnsupportedEncodingException if the UTF-8 character set is not supported on this system.
   */
  public static Map<String, String> getParamsFromUriInfo(UriInfo ui) throws UnsupportedEncodingException {
    // Query param variables
    MultivaluedMap<String, String> multiParams = ui.getQueryParameters(false);
    Map<String, String> params = new HashMap<String, String>();
    for (String encodedKey : multiParams.keySet()) {
      String encodedValue = multiParams.getFirst(encodedKey);
      String key = URLDecoder.decode(encodedKey, CHARSET);
      if (encodedValue == null) {
        params.put(key, null);
      } else {
        String value = URLDecoder.decode(encodedValue, CHARSET);
        params.put(key, value);
      }
    }
    return params;
  }

  /**
   * <p>
   * Converts a queryAQL string into an AbstractQueryStatement iff stringAQL parses into such an object. Otherwise if the stringAQL parses into any other
   * AbstractAQLStatement then an exception is thrown.
   * </p>
   * <p>
   * For example "SELECT ..." will return an AbstactQueryStatement but another string such as "CREATE TABLE ..." will throw an exception. If
   * the supplied query is null or empty, an exception is thrown.
   * </p>
   * <p>
   * @param queryAQL AQL query to parse
   * </p>
   * @return {@code stmt} an AbstractQueryStatement for the queryAQL string provided.
   * 
   */
  public static AbstractQueryStatement stringToAQL(String queryAQL) {
    if (queryAQL == null || "".equals(queryAQL))
      throw new IllegalArgumentException("Query cannot be null");

    LatencyTracker.current().pushState("Parse AQL query", new Object[0]);
    AbstractQueryStatement stmt = null;
    try {
      // check that this query string can be intepreted as a QueryStatement and throw a ServerException if not.
      AbstractAQLStatement rootStmt = AbstractQueryStatement.parse(queryAQL);
      if (rootStmt instanceof AbstractQueryStatement) stmt = (AbstractQueryStatement) rootStmt;
      else
        throw new ServerException("api endpoint only supports select queries, not query of type: " + rootStmt.getClass() + " produced from :" + queryAQL);
    } catch (com.brivavel.analytics.ParseException exn) {
      throw new ServerException(exn.getMessage());
    } finally {
      LatencyTracker.current().popState();
    }

    return stmt;
  }

  /**
   * Endpoint for passing AQL queries directly to the API. Expected to generate the AQL query from the URI given.
   * 
   */
  @GET
  @Produces({ MediaType.APPLICATION_JSON, "text/csv", "text/tab-separated-values",
      "text/html" })
  public Response queryAQLURI(@Context UriInfo ui, @Context HttpHeaders headers) throws AuthorizationException {
    if (!config.permitReads) throw HttpHelper.forbidden();
    MediaType mediaType = null;
    try {
      SecurityUtils.authorize("table-read");
      Map<String, String> params = getParamsFromUriInfo(ui);

      final ResultSetParams resultSetParams;
      final String aqlQuery;
      final Boolean download;

      QueryFormat queryFormat;
      if (!params.containsKey("_format")
          && (queryFormat = QueryFormat.firstAcceptableFormat(headers)) != null) {
        params.put("_format", queryFormat.text);
      }
      resultSetParams = ResultSetParams.extractAndMake(params);
      aqlQuery = params.get("q");
      download = Boolean.valueOf(params.get("download"));

      mediaType = resultSetParams.format.toMediaType();
      final MediaType mType = mediaType;

      if(aqlQuery == null) {
        throw HttpHelper.badRequest("Expecting AQL query assigned to parameter 'q'", mediaType);
      }

      StreamingOutput stream = new StreamingOutput() {
        @Override
        public void write(OutputStream out) throws IOException, WebApplicationException {
          try {
            queryAQLParams(aqlQuery, resultSetParams, out);
          } catch (Exception exn) {
            throw wrap(exn, mType);
          }
        }
      };

      Response.ResponseBuilder builder = Response.ok(stream, resultSetParams.format.text);
      if (download) {
        String extension = resultSetParams.format.toString().toLowerCase();
        if ("tabbed".equals(extension)) {
          extension = "tsv";
        }
        builder.header("Content-Disposition", "attachment; filename=\"query." + extension + "\"");
      }
      return builder.build();
    } catch (Exception exn) {
      if (mediaType != null) {
        throw wrap(exn, mediaType);
      } else {
        throw wrap(exn);
      }
    }
  }

  /**
   * Endpoint for multiple queries encapsulated as JSON objects, one per line.
   * 
   * @param tableName the table to execute the query on.
   * @param in an InputStream with the JSON formatted queries.
   * @return the results as a streaming JSON object.
   * @throws AuthorizationException if the user is not permitted to run the queries in the input. 
   */
  @POST
  @Path("/{table}/query")
  @Produces({ MediaType.APPLICATION_JSON, "text/json" })
  public StreamingOutput batchQueryJson(@PathParam("table") final String tableName, final InputStream in)
      throws UnsupportedEncodingException, AuthorizationException {
    if (!config.permitReads) throw HttpHelper.forbidden(MediaType.APPLICATION_JSON_TYPE);
    try {
      SecurityUtils.authorize("table-read");
    } catch (AuthorizationException e) {
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
    final Collection<Map<String, String>> plainQueries = new LinkedList<Map<String, String>>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET));

    try {

      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if ("".equals(line)) continue;
        JSONObject json = (JSONObject) JSONValue.parse(line);
        Map<String, String> query = new HashMap<String, String>();
 
        // "where" params are flattened, "group" is joined with commas, anything else is kept as a string
        for (Entry<String, Object> entry : json.entrySet()) {
          if (entry.getKey().equals("where")) query.putAll((Map<String, String>) entry.getValue());
          else if (entry.getKey().equals("group")) {
            query.put("group", Joiner.on(',').join((List<String>) entry.getValue()));
          }

          else query.put(entry.getKey(), entry.getValue().toString());
        }
        plainQueries.add(query);
      }
    } catch (IOException e) {
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
    final ResultSetParams resultSetParams = new ResultSetParams(QueryFormat.JSON);

    return new StreamingOutput() {
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          out.write("[\n".getBytes(CHARSET));
          String sep = "";
          for (Map<String, String> query : plainQueries) {
            out.write(sep.getBytes(CHARSET));
            queryRestMap(tableName, resultSetParams, query, out);
            sep = ",\n";
          }
          out.write("]".getBytes(CHARSET));
        } catch (Exception exn) {
          throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
      }
    };
  }

  /**
   * End point to truncate a table. 
   * @param tableName the name of the table to truncate
   * @throws AuthorizationException if the user is not authorised to truncate the table.
   */
  @DELETE
  @Path("/{table}")
  public void truncate(@PathParam("table") String tableName) throws AuthorizationException {
    if (!config.permitWrites) throw HttpHelper.forbidden();
    try {
      SecurityUtils.authorize("table-write");
    } catch (AuthorizationException e) {
      throw wrap(e);
    }

    checkTable(tableName);
    try {
      Bird bird = lookupTable(tableName);
      bird.truncate();
    } catch (Exception exn) {
      throw wrap(exn, "truncate " + tableName);
    }
  }

  @GET
  @Path("/{table}/stats")
  @Produces(MediaType.APPLICATION_JSON)
  public String stats(@PathParam("table") String tableName) {
    JSONObject jo = statsJSON(tableName);
    return (JsonHelper.json(jo, 2) + "\n");
  }

  /**
   * Get the statistics of a table, or of all tables if the name is the wildcard "*".
   */
  public JSONObject statsJSON(String tableN) {
    if (!config.permitReads) throw HttpHelper.forbidden(MediaType.APPLICATION_JSON_TYPE);

    String tableName = HttpHelper.wildcard(tableN);
    try {
      JSONObject jo;
      if ("*".equals(tableName)) {
        jo = new JSONObject();
        Collection<String> tables = schemaManager.listTables();
        for (String table : tables) {
          Bird bird = lookupTable(table);
          JSONObject birdStats = bird.getStats();
          jo.put(table, birdStats);
        }
      } else {
        checkTable(tableName);
        Bird bird = lookupTable(tableName);
        jo = bird.getStats();
      }
      logger.info("stats[{}] = {}", tableName, JsonHelper.jsonOneLine(jo));
      return jo;
    } catch (Exception e) {
      logger.info("Failed to get stats for table '{}' -- {}", tableName, e.getMessage());
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
  }

  /**
   * Get a Function<String, Object> which run preprocessor queries.
   * 
   * @return the Function which evaluates to the first value of the first result row of the given query, or null if there is none.
   */
  public Function<String, Object> queryRunner() {
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");
    final ResultSetParams resultSetParams = new ResultSetParams();
    return new Function<String, Object>() {
      @Override
      public Object apply(String aql) {
        try {
          AbstractQueryStatement stmt = stringToAQL(aql);
          ResultsSet results = queryStmtIterator(stmt, resultSetParams);
          ResultsRow result = results.next();
          if(result == null) return null;
          Comparable<?>[] value = result.getValue();
          if(value.length == 0) return null;
          return value[0];
        } catch (Exception exn) {
          String msg = "Error while running preprocessor query '" + aql + "' -- " + exn.getMessage();
          logger.error(msg, exn);
          throw new ServerException(msg, exn);
        }
      }
    };
  }

  /**
   * Core query endpoint method. This is used from the REST endpoints.
   * 
   * @param tableName the table name to be queried.
   * @param format the query format of the results.
   * @param ui the URI query data for the query. If the {@code ui} field is null, an exception is thrown.
   * @param out the OutputStream to write the results to.
   * @throws AuthorizationException if the user is not permitted to perform the query
   * @throws IOException passed from the exception.
   */
  private void queryRestURI(String tableName, QueryFormat format, UriInfo ui, OutputStream out)
      throws AuthorizationException, IOException {
    if (!config.permitReads) throw new UnsupportedOperationException("Forbidden");
    SecurityUtils.authorize("table-read");
    logger
        .debug("extracted query format '{}'", format);
    if (ui == null) throw new IllegalArgumentException("Null uri");

    Map<String, String> params = getParamsFromUriInfo(ui);
    ResultSetParams resultSetParams = ResultSetParams.extractAndMake(params);
    resultSetParams.format = format;

    if (resultSetParams.profileQuery) LatencyTracker.createTracker();
    try {
      queryRestMap(tableName, resultSetParams, params, out);
    } finally {
      LatencyTracker.deleteTracker();
    }
  }

  /**
   * Entry point for queries that produce JSON output from REST. See API documentation for use & details.
   * 
   * This method returns a StreamingOutput object that can then be returned to the user.
   * 
   * @param tableName the table to be queried. Note that this <i>cannot</i> be a join (with lowercase 'j').
   * @param ui a UriInfo object providing the parameters to the query, i.e. the URI parameters used in making the HTTP request.
   * @return the result of the query as a StreamingOutput.
   */
  @GET
  @Path("/{table}")
  @Produces({ MediaType.APPLICATION_JSON, "text/json" })
  public StreamingOutput queryRestJSON(@PathParam("table") final String tableName, @Context final UriInfo ui) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          queryRestURI(tableName, QueryFormat.JSON, ui, out);
        } catch (Exception e) {
          throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
        }
      }
    };
  }

  /**
   * Entry point for queries that produce CSV output from REST. See API documentation for use & details.
   * 
   * This method returns a StreamingOutput object that can then be returned to the user.
   * 
   * @param tableName the table to be queried. Note that this <i>cannot</i> be a join (with lowercase 'j').
   * @param ui a UriInfo object providing the parameters to the query, i.e. the URI parameters used in making the HTTP request.
   * @return the result of the query as a StreamingOutput.
   */
  @GET
  @Path("/{table}")
  @Produces("text/csv")
  public StreamingOutput queryRestCSV(@PathParam("table") final String tableName, @Context final UriInfo ui) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          queryRestURI(tableName, QueryFormat.CSV, ui, out);
        } catch (Exception e) {
          throw wrap(e, QueryFormat.CSV.toMediaType());
        }
      }
    };
  }

  /**
   * Entry point for queries that produce HTML tables output from REST. See API documentation for use & details.
   * 
   * This method returns a StreamingOutput object that can then be returned to the user.
   * 
   * @param tableName the table to be queried. Note that this <i>cannot</i> be a join (with lowercase 'j').
   * @param ui a UriInfo object providing the parameters to the query, i.e. the URI parameters used in making the HTTP request.
   * @return the result of the query as a StreamingOutput.
   */
  @GET
  @Path("/{table}")
  @Produces("text/html")
  public StreamingOutput queryRestHTML(@PathParam("table") final String tableName, @Context final UriInfo ui) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          queryRestURI(tableName, QueryFormat.HTML, ui, out);
        } catch (Exception e) {
          throw wrap(e, MediaType.TEXT_HTML_TYPE);
        }
      }
    };
  }

  /**
   * Entry point for queries that produce tab-separated output from REST. See API documentation for use & details.
   * 
   * This method returns a StreamingOutput object that can then be returned to the user.
   * 
   * @param tableName the table to be queried. Note that this <i>cannot</i> be a join (with lowercase 'j').
   * @param ui a UriInfo object providing the parameters to the query, i.e. the URI parameters used in making the HTTP request.
   * @return the result of the query as a StreamingOutput.
   */
  @GET
  @Path("/{table}")
  @Produces({ "text/tab-separated-values", "text/tsv", MediaType.TEXT_PLAIN })
  public StreamingOutput queryRestTabbed(@PathParam("table") final String tableName, @Context final UriInfo ui) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream out) throws IOException, WebApplicationException {
        try {
          queryRestURI(tableName, QueryFormat.TABBED, ui, out);
        } catch (Exception e) {
          throw wrap(e, QueryFormat.TABBED.toMediaType());
        }
      }
    };
  }

  /**
   * Endpoint for JSON queries that will lead to file downloads.
   * 
   * @param tableName the table to be queried
   * @param ui the UriInfo defining teh query parameters to use.
   * @return the query results as a JSON attachment.
   */
  @GET
  @Path("/{table}/json")
  public Response queryRestJSONForced(@PathParam("table") final String tableName, @Context final UriInfo ui) {
    StreamingOutput stream = queryRestJSON(tableName, ui);
    final Response.ResponseBuilder builder = Response.ok(stream, MediaType.APPLICATION_JSON);
    builder.header("Content-Disposition", "attachment; filename=\"" + tableName + ".json\"");
    return builder.build();
  }

  @POST
  @Path("/{table}/combine")
  @Consumes("multipart/form-data")
  public Response processForm(@PathParam("table") String tableName, final InMultiPart inMultiPart) {
    if (!config.permitWrites) throw HttpHelper.forbidden();
    try {
      SecurityUtils.authorize("table-write");
    } catch (AuthorizationException e) {
      throw wrap(e);
    }

    try {

      Map<String, Object> combined = new HashMap<String, Object>();
      long decodeStartTime = System.nanoTime();
      logger.debug("Processing form");

      while (inMultiPart.hasNext()) {
        final InPart part = inMultiPart.next();

        // Extract headers
        MultivaluedMap<String, String> headers = part.getHeaders();
        logger.debug("Got part headers: {}", headers);
        String dispositionString = headers.getFirst("Content-Disposition");
        if (dispositionString == null) {
          logger.error("Null content disposition");
          return Response.serverError().header("Ghls-Error-Code", 3)
              .header("Ghls-Error-Msg", "Null content disposition").build();
        }
        ContentDisposition disposition = new ContentDisposition(dispositionString);
        String name = disposition.getParameter("name");
        String filename = disposition.getParameter("filename");

        InputStream is = part.getInputStream();
        String contentType = headers.getFirst(HttpHeaders.CONTENT_TYPE);
        logger.debug("Reading file {} (type {})", filename, contentType);
        Object content;
        if ("application/zip".equalsIgnoreCase(contentType)) {
          ZipInputStream zis = new ZipInputStream(is);
          ZipEntry entry = zis.getNextEntry();
          if (entry != null) {
            logger.debug("Reading zip entry {}", entry.getName());
            content = JSONValue.parse(zis);
          } else {
            content = new JSONObject();
          }
          if (zis.getNextEntry() != null) {
            logger.warn("Ignoring multiple entries in zipfile {}", filename);
          }
          zis.close();
        } else {
          content = JSONValue.parse(is);
        }
        logger.trace("Got name {}, content {}: {}", new Object[] { name, content.getClass(), content });
        combined.put(name, content);
      }
      long decodeEndTime = System.nanoTime();
      logger.info("Decode took " + (decodeEndTime - decodeStartTime) / 1e6 + " ms");

      if (asyncInsert) {
        schemaManager.eventAsync(tableName, combined);
      } else {
        EventReceiver endpoint = lookupEventReceiver(tableName);
        long start = System.currentTimeMillis();
        endpoint.event(combined);
        recordTableEvent(tableName, System.currentTimeMillis() - start);
      }

      return Response.ok("1").build();
    } catch (RejectedExecutionException exn2) {
      logger.error("Queue full, event to {} rejected", tableName);
      return Response.serverError().header("Ghls-Error-Code", 2)
          .header("Ghls-Error-Msg", exn2.toString()).build();
    } catch (Exception exn) {
      logger.error("Error processing form", exn);
      return Response.serverError().header("Ghls-Error-Code", 3)
          .header("Ghls-Error-Msg", exn.getMessage()).build();

    }
  }

  /**
   * Trigger a re-processing ("backfill") of a set of time-ranges in the event stores of a table, with the specified table version.
   * 
   * @param tableName the name of the table to backfill
   * @param uriInfo defining the version and time ranges.
   * @return a JSON object holding the id of the created backfill job
   * @throws NumberFormatException
   * @throws IOException
   */
  @POST
  @Path("/{table}/backfill")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON })
  public Response backfill(@PathParam("table") String tableName, @Context UriInfo uriInfo)
      throws NumberFormatException, IOException {

    BackfillManager backfill = ServiceManager.getBackfillManager();
    Map<String, String> params = getParamsFromUriInfo(uriInfo);
    String minTimeStr = params.get("start");
    String maxTimeStr = params.get("end");
    long minTime = (minTimeStr != null && !minTimeStr.isEmpty()) ? TimeDim.parseTime(minTimeStr) : 0;
    long maxTime = (maxTimeStr != null && !maxTimeStr.isEmpty()) ? TimeDim.parseTime(maxTimeStr) : Long.MAX_VALUE;
    int baseVersion = params.containsKey("from") ? Integer.parseInt(params.get("from")) : -1;
    int targetVersion = params.containsKey("to") ? Integer.parseInt(params.get("to"))
                                                 : schemaManager.getTable(tableName).version;
    JSONObject jobObj = new JSONObject();
    jobObj.put("id", backfill.create(tableName, minTime, maxTime, baseVersion, targetVersion));
    return Response.ok(jobObj.toString()).build();
  }

  /**
   * Return a list of backfill jobs in progress.
   * 
   * @return a JSON object mapping the ids of backfill jobs to their status
   * @throws IOException
   */
  @GET
  @Path("/backfill")
  @Produces({ MediaType.APPLICATION_JSON, "text/json" })
  public Response backfillList() throws IOException {
    BackfillManager backfill = ServiceManager.getBackfillManager();
    JSONObject obj = new JSONObject();
    for (String id : backfill.list()) {
      BackfillManager.BackfillStatus status = backfill.getStatus(id);
      JSONObject statusObj = toJson(status);
      obj.put(id, statusObj);
    }
    return Response.ok(obj.toString()).build();
  }

  /**
   * Get the status of a given backfill job.
   * 
   * @param id the identifier of the backfill job to get the results for.
   * @return a JSON representation of the specified backfill job status
   * @throws IOException
   */
  @GET
  @Path("/backfill/{id}")
  @Produces({ MediaType.APPLICATION_JSON, "text/json" })
  public Response backfillStatus(@PathParam("id") String id) throws IOException {
    BackfillManager backfill = ServiceManager.getBackfillManager();
    BackfillManager.BackfillStatus status = backfill.getStatus(id);
    if (status.job == null)
      throw HttpHelper.notFound("No such backfill job '" + id + "'");
    JSONObject statusObj = toJson(status);
    return Response.ok(statusObj.toString()).build();
  }

  /**
   * Remove all data from a table for the given time-range
   * 
   * @param tableName table to clean
   * @param uriInfo query parameters defining target versions and time ranges.
   * @return a JSON object holding the id of the created clean job
   * @throws NumberFormatException
   * @throws IOException
   */
  @POST
  @Path("/{table}/clean")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON })
  public Response clean(@PathParam("table") String tableName, @Context UriInfo uriInfo)
      throws NumberFormatException, IOException {

    BackfillManager backfill = ServiceManager.getBackfillManager();
    Map<String, String> params = getParamsFromUriInfo(uriInfo);
    String minTimeStr = params.get("start");
    String maxTimeStr = params.get("end");
    long minTime = (minTimeStr != null && !minTimeStr.isEmpty()) ? TimeDim.parseTime(minTimeStr) : 0;
    long maxTime = (maxTimeStr != null && !maxTimeStr.isEmpty()) ? TimeDim.parseTime(maxTimeStr) : Long.MAX_VALUE;
    int baseVersion = params.containsKey("from") ? Integer.parseInt(params.get("from")) : -1;
    int targetVersion = params.containsKey("to") ? Integer.parseInt(params.get("to"))
                                                 : schemaManager.getTable(tableName).version;
    boolean forced = params.containsKey("forced") ? Boolean.parseBoolean(params.get("forced")) : false;
    JSONObject jobObj = new JSONObject();
    jobObj.put("id", backfill.clean(tableName, minTime, maxTime, baseVersion, targetVersion, forced));
    return Response.ok(jobObj.toString()).build();
  }

  /**
   * @param status the status of a backfill job
   * @return a JSON representation of the job and its work items
   */
  public static JSONObject toJson(BackfillManager.BackfillStatus status) {
    JSONObject statusObj = new JSONObject();
    statusObj.put("job", toJson(status.job));
    statusObj.put("workItems", toJson(status.workItemStatus));
    return statusObj;
  }

  /**
   * @param workItemStatus the work items of a job, grouped by state
   * @return a JSON object mapping each state to an array of work items
   */
  private static JSONObject toJson(
      Map<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>> workItemStatus) {
    JSONObject obj = new JSONObject();
    for (BackfillJobStore.WorkItemState state : workItemStatus.keySet()) {
      JSONArray items = new JSONArray();
      for (Pair<String, WorkItem> item : workItemStatus.get(state)) {
        JSONObject itemObj = new JSONObject();
        itemObj.put(item.getKey(), toJson(item.getValue()));
        items.add(itemObj);
      }
      obj.put(state.toString(), items);
    }
    return obj;
  }

  /**
   * @param item a work item
   * @return a JSON representation of the work item
   */
  private static JSONObject toJson(WorkItem item) {
    JSONObject obj = new JSONObject();
    obj.put("type", (item instanceof ProcessEventsWorkItem) ? "backfill" : "clean");
    obj.put("versions", item.getTargetVersions());
    obj.put("startTime", item.getStartTime());
    obj.put("endTime", item.getEndTime());
    obj.put("isCleanOnError", item.isCleanOnError());
    obj.put("isBackfill", item.isBackfill());
    obj.put("retries", item.getRetries());
    return obj;
  }

  /**
   * @param job a backfill job
   * @return a JSON representation of the job
   */
  private static JSONObject toJson(BackfillJob job) {
    JSONObject obj = new JSONObject();
    obj.put("id", job.id);
    obj.put("table", job.tableName);
    obj.put("startTime", job.startTime);
    obj.put("endTime", job.endTime);
    obj.put("baseVersion", job.baseVersion);
    obj.put("targetVersion", job.targetVersion);
    return obj;
  }

  /**
   * Remove the backfill job result for a given identifier of a backfill job.
   * 
   * @param id the identifier of the backfill job to be removed.
   * @throws IOException
   */
  @DELETE
  @Path("/backfill/{id}")
  public void backfillDelete(@PathParam("id") String id) throws IOException {
    BackfillManager backfill = ServiceManager.getBackfillManager();
    backfill.remove(id);
  }

}
