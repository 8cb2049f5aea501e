/*
 * Implements Bird by turning each operation into an HTTP call, through a Jersey client, on a
 * remote analytics server holding a table of the same name. Ingest is a JSON POST, truncate and
 * drop are DELETEs, flush and stats are GETs, and queries are GETs carrying the AQL text. Endpoint
 * URLs are built once in the constructor from the base URL and table name. Query responses must be
 * a JSON array whose first two rows are headers. The schema is answered locally from the table
 * definition, and empty-row requests are not supported.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.server.AbstractSchemaManager;
import com.brivavel.analytics.server.AnalyticsApplication;
import com.brivavel.analytics.server.DataResource;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bird that passes commands to a real bird running in a different server.
 */
public class ProxyBird implements Bird {

    private static Logger logger = LoggerFactory.getLogger(ProxyBird.class);

    private final String tableName;
    private final DataDef types;
    private final AbstractSchemaManager.QueryConfig queryConfig;
    private final Client client;
    /**
     * Always ends with a slash, so appending a path segment yields e.g. base/data.
     */
    private final String analyticsUrl;
    /**
     * Per-table endpoints: internalUrl for flush, dataUrl for rows and stats, schemaUrl for
     * dropping.
     */
    private final String internalUrl;
    private final String dataUrl;
    private final String schemaUrl;

    /**
     * Connects to an analytics server running at the given base url, and runs
     * the bird running with the same table name on the given URL
     * 
     * @param tableName
     *             the table to find remote bird for
     * @param baseUrl
     *             The URL of the server where the bird should live
     * @param tableDef
     *             The table definition of the bird to search for
     */
    public ProxyBird(String tableName, String baseUrl, TableDef tableDef, AbstractSchemaManager.QueryConfig queryConfig, Client client) {
        this.tableName = tableName;
        this.types = tableDef.types();
        this.queryConfig = queryConfig;

        // Adds a trailing slash only when missing, so a base with or without one gives the same
        // URLs.
        String url = AnalyticsApplication.getBaseURL(baseUrl).toString();
        if (!url.endsWith("/"))
            url = url + "/";
        analyticsUrl = url;
        this.internalUrl = analyticsUrl + "internal" + "/" + tableName;
        this.dataUrl = analyticsUrl + "data" + "/" + tableName;
        this.schemaUrl = analyticsUrl + "schema" + "/" + tableName;
        this.client = client;
    }

    @Override
    public DataDef getTypes() {
        return this.types;
    }

    @Override
    public String getName() {
        return tableName;
    }
    

    @Override
    public void truncate() throws IOException {
        String url = dataUrl;
        // Truncate deletes on the data endpoint, while drop deletes on the schema endpoint.
        client.resource(url).delete();
    }

    @Override
    public void drop() throws IOException {
        String url = schemaUrl;
        client.resource(url).delete();
    }

    @Override
    public void flush() throws IOException {
        String url = internalUrl + "/flush";
        // The response body is discarded; only the request's success matters.
        client.resource(url).get(String.class);
    }

    @Override
    public JSONObject getStats() {
        String url = dataUrl + "/stats";
        return (JSONObject) JSONValue.parse(client.resource(url).accept("application/json").get(String.class));
    }

    @Override
    public void event(Object[] values) throws IOException {
        String url = dataUrl;
        // Values are mapped to named fields by the table's types before posting.
        JSONObject json = types.toJSON(values);
        client.resource(url).post(json.toJSONString());
    }
    
    @Override
    public void event(Map<String, Object> datum) throws IOException {
        String url = dataUrl;
        JSONObject json = JsonHelper.asJSONObject(datum);
        client.resource(url).post(json.toJSONString());
    }

    @Override
    public ResultsSet query(SimpleQuery stmt) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Queries go to the general data endpoint, not dataUrl, with the AQL passed in the q
        // parameter.
        builder.append(analyticsUrl).append("data").append("?");
        builder.append("q").append("=");
        String aql = stmt.toAQLString();
        // UTF-8 encoding keeps spaces, quotes and symbols in the AQL intact in the query string.
        builder.append(URLEncoder.encode(aql, "UTF-8"));
        // Requesting all headers makes the response start with the two header rows getResultsFrom
        // reads.
        builder.append("&").append(URLEncoder.encode("_headers", "UTF-8")).append("=").append(DataResource.HeaderChoice.ALL.name());
        // Finish the request as a resource
        String url = builder.toString();
        logger.info("Send query '"+url+"'");
        return getResultsFrom(url);
    }

    public ResultsSet getResultsFrom(String url) throws IOException {
        ClientResponse response = client.resource(url).accept("application/json").get(ClientResponse.class);
        ClientResponse.Status status = response.getClientResponseStatus();
        // A 204 gets a fixed message; any other non-OK status uses the response body as the error
        // message.
        if (status != ClientResponse.Status.OK) {
            if(status == ClientResponse.Status.NO_CONTENT) {
                throw new IOException("No content returned");
            }
            else throw new IOException(response.getEntity(String.class));
        }
        String content = response.getEntity(String.class);
        Object obj = JSONValue.parse(content);
        // Shortened only for error messages, after parsing, e.g. a 50-character body becomes its
        // first 20 characters plus " ...".
        if (content.length() > 20) content = content.substring(0, 20) + " ...";
        if (obj == null) {
            throw new IOException("Unable to decode response as JSON: " + content);
        }
        if (!(obj instanceof JSONArray)) {
            throw new IOException("Unable to decode response as JSONArray: " + content);
        }
        JSONArray arr = (JSONArray) obj;
        Iterator<ResultsRow> headerAndResults = ResultsRow.resultsOfJSON(arr);
        List<ResultsRow> headers = new ArrayList<ResultsRow>();
        // The first two rows are taken as headers; the rest of the iterator becomes the result
        // rows.
        headers.add(headerAndResults.next());
        headers.add(headerAndResults.next());
        return new ResultsSet(headers, headerAndResults);
    }

    @Override
    public ResultsRow emptyRow( SimpleQuery stmt ) throws IOException{
        throw new UnsupportedOperationException("empty row request not supported on ProxyBird.");
    }

    @Override
    public Bird spawn(Collection<AbstractCompositeSelect<?>> compSelects) {
        // Returns this same proxy, so compSelects has no effect on the remote bird.
        return this;
    }
}
