/*
 * Wraps a shared Jersey client on a pooled Apache HTTP connection manager so callers can send GET,
 * POST, PUT and DELETE requests and get the body back as a stream or as parsed JSON, and builds
 * WebApplicationException responses for server code. A static initializer creates the pool and
 * client from defaults; setHelperClientFromProps replaces both from startup properties, and the
 * pool-sizing and shutdown methods act on whichever pool is current. Every send overload leads
 * into the six-argument send, which builds the request, dispatches it through getResponse, and
 * turns the outcome into a stream, null or an IOException via extractInputStream or
 * handleSendException.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.cli.Cli;
import com.brivavel.util.AProperties;
import com.brivavel.util.Utils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache4.ApacheHttpClient4;
import com.sun.jersey.client.apache4.config.DefaultApacheHttpClient4Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make requests to a resource using the Jersey client.
 */
public class HttpHelper {
	/**
	 * Both timeouts are applied to every client built by makeClient; 60000 ms is one minute.
	 */
	private static final int HTTP_CLIENT_READ_TIMEOUT = 60000;// millis
	private static final int HTTP_CLIENT_CONNECT_TIMEOUT = 60000;// millis
	private static final Logger logger = LoggerFactory.getLogger(HttpHelper.class);
	/**
	 * Shared by the pool-tuning and shutdown methods and replaced together with client, so after
	 * initialization or setHelperClientFromProps both refer to the same pool.
	 */
	protected static PoolingClientConnectionManager connManager;
	protected static Client client;

  static {
		// Runs with null properties, so makeConnManager's defaults apply; a failure is rethrown
		// unchecked because a static initializer cannot throw IOException.
		try {
			connManager = makeConnManager(null);
			client = makeClient(connManager);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static enum Method {
		GET, POST, PUT, DELETE
	};

	/**
	 * Set the Jersey client based on properties specified at startup.
	 */
	public synchronized static void setHelperClientFromProps(AProperties props)
			throws IOException {
		// The pool is built first because makeClient wires the new client to it; if makeClient
		// throws, connManager has already been replaced while client still holds the previous
		// value.
		connManager = HttpHelper.makeConnManager(props);
		client = HttpHelper.makeClient(connManager);
	}

	/**
	 * Builds a fresh pool and a client on it without touching the shared fields, unlike
	 * setHelperClientFromProps.
	 */
	public static Client makeClient(AProperties props) throws IOException {
		return makeClient(makeConnManager(props));
	}

	public static Client makeClient(PoolingClientConnectionManager connManager) throws IOException {

		// The pool reaches the Apache-backed Jersey client only through this config property, so
		// requests from the returned client draw connections from it.
		ClientConfig config = new DefaultApacheHttpClient4Config();
		config.getProperties().put(
				"com.sun.jersey.impl.client.httpclient.connectionManager",
				connManager);

		Client client = ApacheHttpClient4.create(config);
		client.setReadTimeout(HTTP_CLIENT_READ_TIMEOUT);
		client.setConnectTimeout(HTTP_CLIENT_CONNECT_TIMEOUT);

		return client;
	}

	public static PoolingClientConnectionManager makeConnManager(AProperties props)
			throws IOException {

		PoolingClientConnectionManager connManager = null;
		// endpoint of a remote instance of this same application
		final String remoteUrl = props == null ? AnalyticsApplication.DEFAULT_URL : props.getProperty("url",
				AnalyticsApplication.DEFAULT_URL);
		// With null props or no url property the application default is used; a trailing slash is
		// then ensured, e.g. a base ending in /app becomes /app/.
		String baseUrl = AnalyticsApplication.getBaseURL(remoteUrl).toString();
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";
		final String url = baseUrl;
		URL netUrl;
		try {
			// Only the protocol and port of the parsed URL are used below; a malformed URL
			// surfaces as IllegalArgumentException rather than IOException.
			netUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("url '" + url + "' is malformed");
		}
		// Only https gets a custom scheme registry; any other protocol gets a pool with default
		// schemes.
		if ("https".equals(netUrl.getProtocol().toLowerCase())) {
			try {

				// ks and ts name the key store and trust store files, kspw and tspw their
				// passwords; both paths are required, while a missing password is passed to load
				// as null.
				String keyStorePath = props.getProperty("ks");
				String keyStorePassword = props.getProperty("kspw");
				String trustStorePath = props.getProperty("ts");
				String trustStorePassword = props.getProperty("tspw");

				if ((keyStorePath == null) || (trustStorePath == null))
					throw new IllegalArgumentException("must specify keystore and truststore");
				// Both stores are read as JKS, and each stream is closed in a finally so a failed
				// load does not leave the file open.
				KeyStore ks = KeyStore.getInstance("jks");
				InputStream ksIn = new FileInputStream(keyStorePath);
				try {
					ks.load(ksIn, (keyStorePassword == null ? null : keyStorePassword.toCharArray()));
				} finally {
					ksIn.close();
				}

				KeyStore ts = KeyStore.getInstance("jks");
				InputStream tsIn = new FileInputStream(trustStorePath);
				try {
					ts.load(tsIn, (trustStorePassword == null ? null : trustStorePassword.toCharArray()));
				} finally {
					tsIn.close();
				}

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// The https scheme is registered on the URL's own port, or on the protocol default
				// when getPort returns -1; the factory presents the key store, checks peers
				// against the trust store and uses browser-compatible hostname verification.
				schemeRegistry.register(new Scheme("https", new SSLSocketFactory("TLS", ks,
						keyStorePassword, ts, new SecureRandom(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER),
						netUrl.getPort() == -1 ? netUrl.getDefaultPort() : netUrl.getPort()));

				connManager = new PoolingClientConnectionManager(schemeRegistry);
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else {
			connManager = new PoolingClientConnectionManager();
		}

		return connManager;
	}

	/**
	 * Acts on the current shared pool only; a pool installed later by setHelperClientFromProps
	 * starts without these limits.
	 */
	public static void setDefaultMaxPerRoute(int max) {
		connManager.setDefaultMaxPerRoute(max);
	}

	public static void setMaxTotal(int max) {
		connManager.setMaxTotal(max);
	}

	/**
	 * The shared client keeps referring to this manager after shutdown until
	 * setHelperClientFromProps replaces both.
	 */
	public static void shutdownConnectionManager() {
		logger.warn("Shutting down connection manager");
		connManager.shutdown();
	}

	/* Jersey client */

	public static InputStream send(Method method, URL url, Object body) throws IOException {
		return send(method, url, null, null, body);
	}

	public static InputStream send(Method method, URL url, String contentType, String accept, Object body)
			throws IOException {
		return send(method, url, null, contentType, accept, body);
	}

	public static InputStream send(Method method, URL url, Map<String, String> headers,
			String contentType, String accept, Object body) throws IOException {
		try {
			// Content type and accept are set only when non-null, and each header entry is added
			// in the map's iteration order.
			WebResource.Builder resource = client.resource(url.toString()).getRequestBuilder();
			if (contentType != null)
				resource = resource.type(contentType);
			if (accept != null)
				resource = resource.accept(accept);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet())
					resource.header(entry.getKey(), entry.getValue());
			}

			// Non-2xx statuses either come back here and are handled by extractInputStream, or
			// surface as UniformInterfaceException, which handleSendException maps to null or an
			// IOException.
			ClientResponse response = getResponse(resource, method, body);

			return extractInputStream(response);
		} catch (UniformInterfaceException exn) {
			return handleSendException(url, exn);
		}
	}

	/**
	 * Response to a send request. Uses Apache client.
	 */
	private static ClientResponse getResponse(WebResource.Builder resource, Method method, Object body) {
		ClientResponse response = null;
		switch (method) {
		case GET:
			// The assertion is checked only when the JVM runs with assertions enabled; otherwise a
			// body passed with GET is ignored.
			assert (body == null); // a get should never have a body
			response = resource.get(ClientResponse.class);
			break;
		case POST:
			response = resource.post(ClientResponse.class, body);
			break;
		case PUT:
			response = resource.put(ClientResponse.class, body);
			break;
		case DELETE:
			// Returning null makes extractInputStream return null, so a DELETE yields no stream;
			// errors from the call propagate as UniformInterfaceException.
			resource.delete(); // no response
			return null;
		default:
			throw new UnsupportedOperationException(method.toString());
		}
		return response;
	}

	private static InputStream extractInputStream(ClientResponse response) throws IOException {
		// Outcomes: null for no response or 204, the open entity stream for any other status below
		// 300, and an IOException for 300 and above after the response is closed.
		if (response == null)
			return null;
		ClientResponse.Status status = response.getClientResponseStatus();
		if (status == ClientResponse.Status.NO_CONTENT) {
			response.close();
			return null;
		} else if (response.getStatus() < 300) {
			// The response is left open because the stream is its body; the caller must close the
			// stream.
			return response.getEntityInputStream();
		} else {
			// Error response 
			if (response.hasEntity()) {
				// The entity is read before close, since closing the response discards its body.
				String entity = checkForExtraHeaders(response);
				response.close();
				throw new IOException("Server error (" + response.getStatus() + "): " + entity);
			} else {
				// there's no entity, just throw an exception with the status code and reason
				response.close();
				// status is null when the numeric code has no ClientResponse.Status constant, and
				// then the reason phrase is left empty.
				throw new IOException(String.format("Server error: (%d) %s", response.getStatus(),
						status == null ? "" : status.getReasonPhrase()));
			}
		}
	}

	private static InputStream handleSendException(URL url, UniformInterfaceException exn) throws IOException {
		ClientResponse response = exn.getResponse();
		// 204 yields null as in extractInputStream; 404 becomes an IOException naming the URL;
		// other statuses use the body as the message when there is one, and otherwise the original
		// exception is rethrown after closing the response.
		if (response.getClientResponseStatus() == ClientResponse.Status.NO_CONTENT) {
			// Annoyingly, these are considered errors by Jersey client
			response.close();
			return null;
		} else if (response.getClientResponseStatus() == ClientResponse.Status.NOT_FOUND) {
			response.close();
			throw new IOException("Not found '" + url + "'", exn);
		} else if (response.hasEntity()) {
			String entity = checkForExtraHeaders(response);
			response.close();
			throw new IOException("Server error: " + entity, exn);
		} else {
			response.close();
			throw exn;
		}
	}

	/**
	 * Read the response entity; if the server says the details are in the
	 * headers, append the headers to build a more informative error message.
	 */
	private static String checkForExtraHeaders(ClientResponse response) {
		String entity = response.getEntity(String.class);
		// Only this exact marker text causes the header map to be appended; other bodies pass
		// through unchanged.
		if (entity.contains("Internal server error, see https headers for msg and analytics logs for details"))
			entity += " http headers : " + response.getHeaders();
		return entity;
	}

	/* Helpers for common formats */

	public static final String APPLICATION_GZIP = "application/gzip";
	public static final String APPLICATION_ZIP = "application/zip";

	public static final String TEXT_CSV = "text/csv";

	public static final String TEXT_TABBED = "text/tab-separated-values";

	public static InputStream post(URL url, String contentType, String accept, Object body)
			throws IOException {
		return send(Method.POST, url, contentType, accept, body);
	}

	/**
	 * Both JSON senders set only the content type and leave accept unset, so the server picks the
	 * response type.
	 */
	public static InputStream postJSON(URL url, Object json) throws IOException {
		return post(url, MediaType.APPLICATION_JSON, null, json);
	}

	public static InputStream putJSON(URL url, Object json) throws IOException {
		return send(Method.PUT, url, MediaType.APPLICATION_JSON, null, json);
	}

	public static InputStream get(URL url, String accept) throws IOException {
		return send(Method.GET, url, null, accept, null);
	}

	private static InputStream getJSON(URL url) throws IOException {
		return get(url, MediaType.APPLICATION_JSON);
	}

	public static JSONObject getJSONObject(URL url) throws IOException {
		// When the verbosity level exceeds 1 the original exception is rethrown; otherwise its
		// message goes through stripHTML and only its cause is carried into the new exception.
		final boolean removeHTML=Cli.verbosity.level>1;
		InputStream iStream;
		try {
			iStream = getJSON(url);
		} catch (IOException exn) {
			if (removeHTML)
				throw exn;
			throw new IOException(stripHTML(exn.getMessage()), exn.getCause());
		}
		// A 204 gives null, which is returned as null rather than as an empty object.
		if (iStream == null)
			return null;
		String jsonString;
		try {
			jsonString = IOUtils.toString(iStream, "UTF-8");
		} finally {
			iStream.close();
		}
		if (jsonString == null)
			return null;
		// An empty-string parse result is reported as a likely outage; any other result that is
		// not a JSONObject, e.g. text parsing to an array, is rejected with
		// IllegalArgumentException quoting the raw text.
		Object jsonObj = JSONValue.parse(jsonString);
		if ("".equals(jsonObj))
			throw new IOException("Empty result, server may be down.");
		if ((jsonObj != null) && (jsonObj instanceof JSONObject))
			return (JSONObject) jsonObj;
		else
			throw new IllegalArgumentException("returned value '" + jsonString
					+ "' cannot be parsed as a JSON object");
	}

	public static JSONArray getJSONArray(URL url) throws IOException {
		final boolean removeHTML=Cli.verbosity.level>1;
		InputStream iStream;
		try {
			iStream = getJSON(url);
		} catch (IOException exn) {
			if (removeHTML)
				throw exn;
			throw new IOException(stripHTML(exn.getMessage()), exn.getCause());
		}
		if (iStream == null)
			return null;
		String jsonString;
		try {
			jsonString = IOUtils.toString(iStream, "UTF-8");
		} finally {
			iStream.close();
		}
		if (jsonString == null)
			return null;
		Object jsonObj = JSONValue.parse(jsonString);
		if ("".equals(jsonObj))
			throw new IOException("Empty result, server may be down.");
		// Same steps as getJSONObject, except that the parse result must be a JSONArray.
		if ((jsonObj != null) && (jsonObj instanceof JSONArray))
			return (JSONArray) jsonObj;
		else
			throw new IllegalArgumentException("returned value '" + jsonString
					+ "' cannot be parsed as a JSON array");
	}

	/**
	 * If the input string is html return a summary of what is wrong. For example
	 * in the case of a Jetty Service Unavailable issue.
	 */
	private static String stripHTML(String entity) {
		// Only messages containing a literal <html> tag are rewritten. E.g. a page with Jetty and
		// Service Unavailable gives "Jetty: Service Unavailable"; a page with neither marker gives
		// " error: " followed by the whole page.
		if (entity == null)
			return entity;
		if (!entity.contains("<html>"))
			return entity;
		StringBuilder builder = new StringBuilder();
		if (entity.contains("Jetty"))
			builder.append("Jetty");
		if (entity.contains("Service Unavailable") || entity.contains("SERVICE_UNAVAILABLE"))
			builder.append(": Service Unavailable");
		else if (entity.contains("PermGen")) {
			builder.append(": PermGen out of memory, please restart jetty (kill may be required).");
		} else {
			builder.append(" error: ").append(entity);
		}
		return builder.toString();
	}

	/**
	 * Perform a DELETE request to the specified URL.
	 */
	public static void delete(URL url) throws IOException {
		send(Method.DELETE, url, null);
	}

	/**
	 * Perform a GET request for the specified service endpoint and list of
	 * params, accepting a JSON result.
	 */
	public static InputStream get(String url, String path, List<String> params) throws IOException {
		// url and path are concatenated with no separator, and each param is appended verbatim
		// with no encoding, so they must already be name=value pairs; e.g. url a, path /b and
		// params x=1, y=2 give a/b?x=1&y=2. An empty list adds no query, a null list throws.
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append(path);
		if (!params.isEmpty()) {
			builder.append("?").append(params.get(0));
			for (int i = 1; i < params.size(); i++) {
				builder.append("&").append(params.get(i));
			}
		}
		return get(new URL(builder.toString()), MediaType.APPLICATION_JSON);
	}

	/* Webapp exception helpers */

	public static WebApplicationException error(Response.Status status, String msg, MediaType mediaType) {
		// Response.serverError presets 500, which status(status) then overrides; every message
		// body gets a trailing newline.
		return new WebApplicationException(Response.serverError().status(status)
				.entity(msg + "\n").type(mediaType).build());
	}

	public static WebApplicationException error(Response.Status status, String msg) {
		return new WebApplicationException(Response.serverError().status(status).entity(msg + "\n")
				.build());
	}

	public static WebApplicationException error(Exception exn, Response.Status status, String msg,
			MediaType mediaType) {
		Response.ResponseBuilder builder = getBuilder(exn, status, msg, mediaType);
		// Passing exn as cause keeps the original exception attached while the response carries
		// the message.
		return new WebApplicationException(exn, builder.build());
	}

	public static WebApplicationException error(Exception exn, Response.Status status, String msg) {
		Response.ResponseBuilder builder = getBuilder(exn, status, msg, null);
		return new WebApplicationException(exn, builder.build());
	}

	private static Response.ResponseBuilder getBuilder(Exception exn, Response.Status status, String msg,
			MediaType mediaType) {
		// A null msg falls back to exn.toString(), which gives the class name plus message; the
		// media type is set only when given.
		String entity = msg == null ? exn.toString() : msg;
		Response.ResponseBuilder builder = Response.serverError().status(status).entity(entity + "\n");
		if (mediaType != null)
			builder.type(mediaType);
		return builder;
	}

	public static WebApplicationException internalError(Exception exn, String msg,
			MediaType mediaType) {
		return error(exn, Response.Status.INTERNAL_SERVER_ERROR, msg, mediaType);
	}

	public static WebApplicationException internalError(Exception exn, String msg) {
		return error(exn, Response.Status.INTERNAL_SERVER_ERROR, msg);
	}

	public static WebApplicationException internalError(String msg, MediaType mediaType) {
		return error(Response.Status.INTERNAL_SERVER_ERROR, msg, mediaType);
	}

	public static WebApplicationException notFound(String msg, MediaType mediaType) {
		return error(Response.Status.NOT_FOUND, msg, mediaType);
	}

	public static WebApplicationException notFound(String msg) {
		return error(Response.Status.NOT_FOUND, msg);
	}

	public static WebApplicationException notFound(Exception exn, String msg, MediaType mediaType) {
		return error(exn, Response.Status.NOT_FOUND, msg, mediaType);
	}

	public static WebApplicationException notFound(Exception exn, String msg) {
		return error(exn, Response.Status.NOT_FOUND, msg);
	}

	public static WebApplicationException badRequest(String msg, MediaType mediaType) {
		return error(Response.Status.BAD_REQUEST, msg, mediaType);
	}

	public static WebApplicationException forbidden(MediaType mediaType) {
		return error(Response.Status.FORBIDDEN, "Forbidden", mediaType);
	}

	public static WebApplicationException forbidden() {
		return error(Response.Status.FORBIDDEN, "Forbidden");
	}

	public static WebApplicationException forbidden(Exception exn, MediaType mediaType) {
		// The forbidden variants that take an exception embed only its message in the body and do
		// not attach it as a cause.
		return error(Response.Status.FORBIDDEN, "Forbidden: " + exn.getMessage(), mediaType);
	}

	public static WebApplicationException forbidden(Exception exn) {
		return error(Response.Status.FORBIDDEN, "Forbidden: " + exn.getMessage());
	}

	public static WebApplicationException badRequest(Exception exn, String msg, MediaType mediaType) {
		return error(exn, Response.Status.BAD_REQUEST, msg, mediaType);
	}

	public static WebApplicationException badRequest(Exception exn, String msg) {
		return error(exn, Response.Status.BAD_REQUEST, msg);
	}

	public static String wildcard(String tableName) {
		// A name whose Utils.strip result is null or the text null becomes *; any other name is
		// returned as passed, not the stripped result.
		String table = Utils.strip(tableName);
		if ((table == null) || "null".equals(table))
			return "*";
		else
			return tableName;
	}

	public static String wildcardNull(String tableName) {
		// Unlike wildcard, this also treats * as empty: a null strip result, * or the text null
		// all give null, and any other name is returned as passed.
		String table = Utils.strip(tableName);
		if ((table == null) || "*".equals(table) || "null".equals(table))
			return null;
		else
			return tableName;
	}

}
