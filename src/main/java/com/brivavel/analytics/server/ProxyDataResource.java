/*
 * Serves the data operations by forwarding them over HTTP to the server whose base URL the given
 * RemoteSchemaManager holds. Event uploads are POSTed as JSON to data/<table>. Queries, whether
 * statements or AQL text, are sent as GET requests, and the response body is copied unchanged to
 * the caller's stream.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.aql.statement.AbstractQueryStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of {@link DataResource} that proxies requests to a remote server.
 */
public class ProxyDataResource extends DataResource {
  /**
   * Ends with '/', so relative specs resolve beneath data/; the manager's base url already ends
   * with '/'.
   */
  protected URL dataUrl;
  
  public ProxyDataResource(RemoteSchemaManager schemaManager) throws MalformedURLException {
    super(schemaManager);
    dataUrl = new URL(schemaManager.url+"data"+"/");
  }

  @Override
  public String put(String tableName, UriInfo uriInfo, InputStream events) throws IOException {
    URL url = new URL(dataUrl,tableName);
    HttpHelper.postJSON(url, events);
    // The remote response is not read; an empty string is returned.
    return "";
  }
  
  @Override
  public void queryStmtParams(AbstractQueryStatement stmt,ResultSetParams resultSetParams, OutputStream out) throws IOException {

    // Statements are turned into AQL text so both query kinds share one request path.
    String queryAQL = stmt.toAQLString();
    queryAQLParams(queryAQL, resultSetParams, out);    
  }    

  @Override
  public void queryAQLParams(String queryAQL, ResultSetParams resultSetParams, OutputStream out) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Builds a query-only relative spec: the AQL goes in q and each result-set setting follows.
    // Keys are appended unencoded, values are URL-encoded, and a null value leaves 'key='. For AQL
    // 'select a' and one entry k=v this gives '?q=select+a&k=v'.
    sb.append("?q=");
    sb.append(URLEncoder.encode(queryAQL,"UTF-8"));
    for (Map.Entry<String,String> entry : resultSetParams.toRestMap().entrySet()) {
      sb.append("&").append(entry.getKey()).append("=");
      String value = entry.getValue();
      if (value != null) {
        sb.append(URLEncoder.encode(value,"UTF-8"));
      }
    }
    URL queryUrl = new URL(dataUrl,sb.toString());
    // The accept type is the result format's text; the stream is closed even when copying fails.
    InputStream in = HttpHelper.get(queryUrl, resultSetParams.format.text);
    try {
      IOUtils.copy(in, out);
    } finally {
      in.close();
    }
  }

}
