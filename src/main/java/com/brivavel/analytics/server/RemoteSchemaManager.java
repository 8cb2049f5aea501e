/*
 * Implements the schema manager as a client of a remote analytics server: each table, model,
 * pattern, statistics and pre-processor operation becomes an HTTP call to a URL derived from one
 * base URL. The constructor fixes that base and the internal/, schema/, data/ and preprocessor/
 * prefixes, and methods append table or pre-processor names and sub-paths to them. Tables and
 * queryables are ProxyBird objects that share this manager's client. Most alter methods call
 * clearTable before the remote change and end with getTable, so callers receive the definition as
 * the server now holds it. Static helpers convert between AQL query text and the REST form used in
 * query paths.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.bird.Bird;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.ProxyBird;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.util.AProperties;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSchemaManager extends AbstractSchemaManager {
  private static final Logger logger = LoggerFactory.getLogger(RemoteSchemaManager.class);
  private final Client client;
  /**
   * Base URL of the remote server, always ending with '/'; it is passed to each ProxyBird and read
   * by ProxyDataResource.
   */
  public final String url;
  private final String internalUrl;
  private final String schemaUrl;
  private final String dataUrl;
  private final String filterUrl;

  /**
   * Splits a URL-encoded REST query into select, where and group strings. Plus signs become spaces
   * before decoding. The first 'where', found without regard to case, ends the select part, and
   * the rest goes to AQLRESTConverter.parseWhereGroup. Example: 'SELECT+a+WHERE+(b)+GROUP+BY+(c)'
   * gives select 'SELECT a' and passes 'WHERE (b) GROUP BY (c)' on. If no 'where' occurs, the
   * whole string is the select. Returns null if UTF-8 decoding throws.
   */
  public static Map<String,String> fromRESTString(String restStr) {
    String str = restStr;
    str = str.replaceAll("\\+", " ");
    try {
      str = URLDecoder.decode(str, "UTF-8");
    } catch (UnsupportedEncodingException exn) {
        exn.printStackTrace();
        return null;
    }
    String lowerStr = Utils.toLowerCase(str);
    int index = lowerStr.indexOf("where");
    if (index < 0)
      index = str.length();
    String select = Utils.strip(str.substring(0, index));
    String wgs = str.substring(index);
    logger.info("map from REST \"{}\" ==> select = \"{}\", wgs = \"{}\"", restStr, select, wgs);
    @SuppressWarnings("unchecked")
    Pair<String,String> whereGroup = AQLRESTConverter.parseWhereGroup(wgs);
    Map<String,String> map = new HashMap<String,String>();
    map.put("select", select);
    // Without a parsed pair the map holds only 'select'; with one, a missing half is stored as an
    // empty string.
    if (whereGroup != null) {
      String where = whereGroup.getKey();
      if (where == null)
        where = "";
      String group = whereGroup.getValue();
      if (group == null)
        group = "";
      map.put("where", where);
      map.put("group", group);
    }
    return map;
  }

  /**
   * Renders the pair as 'WHERE (<where list>) GROUP BY (<group list>)', each list formatted by
   * AQL.asIdentifierList. A null half leaves its parentheses empty, as in 'WHERE () GROUP BY (x)',
   * and a null pair returns null.
   */
  @Deprecated
  public static String toRESTString(Pair<Collection<String>, Collection<String>> whereGroup) {
    if (whereGroup == null)
      return null;
    String whereStr = AQL.asIdentifierList(whereGroup.getKey());
    String groupStr = AQL.asIdentifierList(whereGroup.getValue());
    StringBuilder builder = new StringBuilder();
    builder.append("WHERE (");
    if (whereGroup.getKey() != null) {
      builder.append(whereStr);
    }
    builder.append(") GROUP BY (");
    if (whereGroup.getValue() != null) {
      builder.append(groupStr);
    }
    builder.append(")");
    return builder.toString();
  }

  /**
   * Builds the URL-encoded query text that alterTableRemoveQuery uses as a path segment. Without a
   * where/group pair only the select's AQL string is encoded; otherwise the select's toString form
   * is followed by a space and the WHERE/GROUP BY text. Returns null if UTF-8 encoding throws.
   */
  public static String toRestQuery(SelectExpression select, Pair<Collection<String>, Collection<String>> whereGroup) {
    try {
      String wgs = toRESTString(whereGroup);
      if (wgs == null)
        return URLEncoder.encode(select.toAQLString(), "UTF-8");
      else
        return URLEncoder.encode(select + " " + wgs, "UTF-8");
    } catch (UnsupportedEncodingException exn) {
      exn.printStackTrace();
      return null;
    }
  }

  private static AProperties makeProps(String remoteUrl) {
    AProperties props = new AProperties();
    props.setProperty("url", remoteUrl);
    return props;
  }

  public RemoteSchemaManager(String remoteUrl) throws IOException {
    this(makeProps(remoteUrl));
  }
  
  public RemoteSchemaManager(AProperties props) throws IOException {
    // A null props or a missing url property falls back to AnalyticsApplication.DEFAULT_URL.
    String remoteUrl = (props == null) ? AnalyticsApplication.DEFAULT_URL : props.getProperty("url", AnalyticsApplication.DEFAULT_URL);
    String baseUrl = AnalyticsApplication.getBaseURL(remoteUrl).toString();
    // The trailing slash lets the prefixes below be joined by plain concatenation, so a base B
    // gives B/schema/ and B/data/.
    if (!baseUrl.endsWith("/")) baseUrl += "/";
    url = baseUrl;
    internalUrl = url + "internal" + "/";
    schemaUrl = url + "schema" + "/";
    dataUrl = url + "data" + "/";
    filterUrl = url + PreProcessorResource.PATH + "/";
    // The HTTP client is built from the same properties and shared by every ProxyBird this manager
    // creates.
    client = HttpHelper.makeClient(props);
  }

  @Override
  protected Bird makeTable(TableDef tableDef) throws IOException {
    // Tables get a ProxyBird with no query config; makeQueryable passes qc instead.
    return new ProxyBird(tableDef.name, url, tableDef, null, client);
  }

  @Override
  protected Queryable makeQueryable(TableDef tableDef, QueryConfig qc) throws IOException {
    return new ProxyBird(tableDef.name, url, tableDef, qc, client);
  }

  @Override
  public TableDef alterTableAddDimension(String tableName, String dimDef, Integer insertPosition) throws IOException {
    // The cached table is cleared before the remote change, and getTable then fetches the updated
    // definition from the server.
    clearTable(tableName);
    HttpHelper.postJSON(new URL(schemaUrl + tableName + "/dimensions"), dimDef);
    return getTable(tableName);
  }

  @Override
  public TableDef alterTableAddQuery(CubeDefinition cube) throws IOException {
    // A null cube is refused before any cache is cleared or request sent.
    if (cube == null)
      throw new IllegalArgumentException("Null cube");

    clearTable(cube.tableName);

    // Payload shape: select is a JSON array of AQL strings, while where and group are comma-joined
    // strings, as in {select:[...], where:'a, b', group:'c'}.
    JSONObject jsonObj = new JSONObject();

    JSONArray selectArr = new JSONArray();
    for (SelectExpression expr : cube.selects) {
      selectArr.add(expr.toAQLString());
    }
    jsonObj.put("select", selectArr);

    jsonObj.put("where", StringUtils.join(cube.wheres, ", "));
    jsonObj.put("group", StringUtils.join(cube.groups, ", "));

    URL url = new URL(schemaUrl + cube.tableName + "/query");
    String payload = jsonObj.toJSONString();
    logger.debug("add query url='{}', payload='{}'", url, payload);
    InputStream is = HttpHelper.postJSON(url, payload);
    // The response body is read only to log it; a null stream is allowed.
    String x = is == null ? null : IOUtils.toString(is);
    logger.debug("result = '{}'", x);
    return getTable(cube.tableName);
  }

  @Override
  public TableDef alterTableDropDimension(String tableName, String dimName) throws IOException {
    clearTable(tableName);
    HttpHelper.delete(new URL(schemaUrl + tableName + "/dimensions/" + dimName));
    return getTable(tableName);
  }

  @Override
  public TableDef alterTableRemoveQuery(String tableName, SelectExpression select,
      Pair<Collection<String>, Collection<String>> whereGroup) throws IOException {
    clearTable(tableName);
    logger.warn("WG = {}", whereGroup);
    String wgs = toRestQuery(select, whereGroup);
    logger.warn("--> {}", wgs);
    // The encoded select and where/group text forms the last path segment under query/.
    HttpHelper.delete(new URL(schemaUrl + tableName + "/query/" + toRestQuery(select, whereGroup)));
    return getTable(tableName);
  }

  @Override
  public TableDef alterTableRenameDimension(String tableName, String dimName, String newDimName) throws IOException {
    // The rename goes to the internal endpoint with the new name as a plain-text body.
    HttpHelper.post(new URL(internalUrl + tableName + "/dimensions/" + dimName + "/rename"), "text/plain", null,
        newDimName);
    return getTable(tableName);
  }

  @Override
  public AProperties alterTableSetProperties(String tableName, Map<String, Object> properties) throws IOException {
    clearTable(tableName);
    // Properties are written to props and read back from properties, so the returned AProperties
    // is what the server reports after the change.
    HttpHelper.putJSON(new URL(internalUrl + tableName + "/props"), JsonHelper.json(properties));
    JSONObject json = HttpHelper.getJSONObject(new URL(internalUrl + tableName + "/properties"));
    return AProperties.fromMap(json);
  }

  @Override
  public void dropTable(String tableName, Integer version) throws IOException {
    logger.info("remove table '{}', version={}", tableName, version);
    // flushed while the table is still there to take the events
    clearTable(tableName);
    // A null version deletes the whole table through the schema endpoint; a number deletes only
    // that version through the internal endpoint.
    if (version == null)
      HttpHelper.delete(new URL(schemaUrl + tableName));
    else
      HttpHelper.delete(new URL(internalUrl + tableName + "/versions/" + version));
  }

  @Override
  public TableDef getTable(String tableName) throws IOException {
    String url = schemaUrl + tableName;
    logger.info("getTable for table {}", tableName);
    try {
      // For a non-success status, Jersey's get(String.class) throws UniformInterfaceException.
      String x = client.resource(url).accept(new String[] { "application/json" }).get(String.class);
      logger.info("getTable for table {} returned {}", tableName, x);
      JSONObject o = (JSONObject) JSONValue.parse(x);
      return TableDef.parseJSON(o);
    } catch (UniformInterfaceException e) {
      // A 404 yields null for a missing table; any other error status becomes an IOException.
      if (e.getResponse().getClientResponseStatus() == ClientResponse.Status.NOT_FOUND)
        return null;
      throw new IOException(e);
    }

  }

  @Override
  public Map<String, Map<Integer, TableDef>> getTables(String tableName, Integer version) throws IOException {
    URL getURL;
    // A null version asks for every version of the table, otherwise only the given one;
    // tablesFromJson turns the reply into the nested map returned.
    if (version == null)
      getURL = new URL(internalUrl + tableName + "/versions");
    else
      getURL = new URL(internalUrl + tableName + "/versions/" + version);
    logger.info("Retrieve table info from '{}'", getURL);
    JSONObject json = HttpHelper.getJSONObject(getURL);
    return tablesFromJson(json);
  }
  
  /**
   * Reduces the all-tables reply to one definition per table, taking whichever entry each inner
   * map yields first and keying it by that definition's own name. Each inner map must hold at
   * least one entry, or next() throws.
   */
  private Map<String, TableDef> getTables() throws IOException {
    Map<String, Map<Integer, TableDef>> map = getTables("*", null);
    Map<String, TableDef> tables = new HashMap<String, TableDef>();
    for (Map<Integer, TableDef> tableMap : map.values()) {
      TableDef table = tableMap.values().iterator().next();
      tables.put(table.name, table);
    }
    return tables;
  }

  @Override
  public Map<String, Collection<Integer>> list(String table, boolean listVersions) throws IOException {
    String tableName = HttpHelper.wildcard(table);
    String url = internalUrl + tableName + "/versions/";
    // listVersions picks the list route for all versions, otherwise the latest route.
    if (listVersions) 
      url += "list";
    else
      url += "latest";
    Object mapObj = HttpHelper.getJSONObject(new URL(url));
    try {
      // Copying into a TreeMap sorts the result by table name; putAll does not check value types,
      // and a reply that cannot be cast to Map raises ParseException.
      Map<String, Collection<Integer>> map = new TreeMap<String, Collection<Integer>>();
      @SuppressWarnings("rawtypes")
      Map raw = (Map) mapObj;
      map.putAll(raw);
      return map;
    }
    catch (Exception e) {
      throw new ParseException("Could not convert to Map<String, Collection<Integer>>, '" + mapObj + "'");
    }
  }

  @Override
  public RowColModelSet models(String tableName) throws IOException {
    // These checks run only when assertions are enabled; the wildcard '*' is meant for allModels.
    assert(tableName != null);
    assert(!"*".equals(tableName));
    JSONObject json = HttpHelper.getJSONObject(new URL(internalUrl + tableName + "/models"));
    TableDef table = getTable(tableName);
    // The server's models also cover the id dimension that it adds to store tables.
    return RowColModelSet.parse(JbirdFactory.getUnderlyingTableForDrillDown(table).types(), json);
  }

  @Override
  public Map<String, RowColModelSet> allModels() throws IOException {
    // One request returns the models of every table keyed by table name; definitions come from
    // getTables so each entry can be parsed with its table's column types.
    JSONObject json = HttpHelper.getJSONObject(new URL(internalUrl + "*" + "/models"));
    Map<String, TableDef> tables = getTables();
    Map<String, RowColModelSet> allModels = new HashMap<String, RowColModelSet>();
    for (Map.Entry<String, Object> modelsObj : json.entrySet()) {
      String tableName = modelsObj.getKey();
      TableDef table = tables.get(tableName);
      // Models for a table with no definition are skipped with a warning rather than failing the
      // whole call.
      if (table == null) {
        logger.warn("Unknown table: " + tableName);
        continue;
      }
      RowColModelSet modelSet = RowColModelSet.parse(JbirdFactory.getUnderlyingTableForDrillDown(table).types(), (JSONObject) modelsObj.getValue());
      allModels.put(tableName, modelSet);
    }
    return allModels;
  }

  @Override
  public JSONObject patterns(String tableName) throws IOException {
    return HttpHelper.getJSONObject(new URL(internalUrl + tableName + "/patterns"));
  }

  @Override
  public void putTable(TableDef tableDef) throws IOException {
    String json = tableDef.json().toJSONString();
    logger.info("put table {} with json {}", tableDef, json);
    HttpHelper.putJSON(new URL(schemaUrl + tableDef.name), json);
  }

  @Override
  public JSONObject stats(String tableName) throws IOException {
    logger.info("stats '{}'", tableName);
    return HttpHelper.getJSONObject(new URL(dataUrl + tableName + "/stats"));
  }

  @Override
  public void truncate(String tableName) throws IOException {
    logger.info("truncate '{}'", tableName);
    HttpHelper.delete(new URL(dataUrl + tableName));
  }

  @Override
  public void shutdown() {
  }
  
  @Override
  public void putPreProcessor(PreProcessor filterDef) throws IOException {
    String json = filterDef.json().toJSONString();
    logger.info("put filter {}", json);
    // POSTs to preprocessor/<name>, the route served by PreProcessorResource.newPreProcessor,
    // which refuses a name that already exists.
    HttpHelper.postJSON(new URL(filterUrl + filterDef.name), json);
  }

  @Override
  public void dropPreProcessor(String filterName) throws IOException {
    logger.info("remove filter '{}'", filterName);
    // The remote delete runs first, then clearFilter is called for the same name.
    HttpHelper.delete(new URL(filterUrl + filterName));
    clearFilter(filterName);
  }

  @Override
  public PreProcessor getPreProcessor(String filterName) throws IOException {
    JSONObject o = HttpHelper.getJSONObject(new URL(filterUrl + filterName));
    // The JSON is rebuilt into a PreProcessor by the factory, with this manager passed in.
    return PreProcessorFactory.makeFromJSON(this, o);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<String> listPreProcessors() throws IOException {
    JSONArray jsonArray = HttpHelper.getJSONArray(new URL(filterUrl+"*/list"));
    try {
      Collection<String> filterList = new ArrayList<String>();
      for (Object obj : jsonArray) 
        filterList.add((String )obj);
      return filterList;
    }
    catch (Exception exn) {
      throw new ParseException("Could not convert to Collection<String>: " + jsonArray + ", " + exn.getMessage(), exn);
    }
  }

  @Override
  public Collection<PreProcessor> getPreProcessors() throws IOException {
    // The root route returns full definitions, each rebuilt through PreProcessorFactory; an
    // element that is not a JSON object or fails to build becomes a ParseException.
    JSONArray jsonArray = HttpHelper.getJSONArray(new URL(filterUrl));
    try {
      Collection<PreProcessor> filterList = new ArrayList<PreProcessor>();
      for (Object obj : jsonArray) {
        JSONObject jsonObj = (JSONObject) obj;
        PreProcessor preProcessor = PreProcessorFactory.makeFromJSON(this, jsonObj);
        filterList.add(preProcessor);
      }
      return filterList;
    }
    catch (Exception exn) {
      throw new ParseException("Could not convert to Collection<Filter>: " + jsonArray + ", " + exn.getMessage(), exn);
    }
  }

  public String getDataUrl() {
    return dataUrl;
  }

  @Override
  public void refresh() {
  }

}
