/*
 * Starts the app with a config that turns off reads, writes and schema changes, then calls each
 * data, query and schema-changing endpoint and expects 403 from every one. The config endpoint
 * confirms the three flags and schema listing still answers 200. The refused helper picks get for
 * bodiless GETs and send otherwise, and names the method and path in its failure message.
 */
package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With permit_reads, permit_writes and permit_schema_change false (readonly/analytics.yaml)
 * every endpoint that reads data, writes data or changes a schema answers 403.
 */
public class PermitRefusalTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("src/test/resources/readonly");
    }

    private static void refused(String method, String path, String contentType, String body) throws Exception {
        // A bodiless GET goes through get so an Accept header is sent; everything else through
        // send.
        Reply r = body == null && "GET".equals(method) ? get(path, "application/json") : send(method, path, contentType, body);
        assertEquals(method + " " + path + ": " + r, 403, r.status);
    }

    @Test
    public void everyReadWriteAndSchemaChangeIsRefused() throws Exception {
        JSONObject config = (JSONObject) JSONValue.parse(get("config", "application/json").body);
        assertEquals(false, config.get("permit_reads"));
        assertEquals(false, config.get("permit_writes"));
        assertEquals(false, config.get("permit_schema_change"));
        // Listing schemas is still answered while reads are refused.
        assertEquals(200, get("schema", "application/json").status);

        String json = "application/json", text = "text/plain";
        // Table w is never created, so the 403 comes without the table existing.
        refused("PUT", "schema/w", json, "{\"data\":[{\"name\":\"a\",\"type\":\"STRING\",\"id\":0}]}");
        refused("DELETE", "schema/w", null, null);
        refused("POST", "schema/w/dimensions", json, "b LONG");
        refused("PUT", "schema/w/dimensions/b", json, "b LONG");
        refused("DELETE", "schema/w/dimensions/b", null, null);
        refused("DELETE", "internal/w/versions/1", null, null);
        refused("POST", "internal/w/dimensions/b/rename", text, "c");
        refused("POST", "aql", text, "create table w (a string)");
        refused("GET", "aql?q=" + enc("select count from w"), null, null);

        refused("POST", "data/w", text, "{\"a\":\"x\"}");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing at once leaves a valid gzip stream with no content.
        new GZIPOutputStream(gz).close();
        // The body is bytes, so call is used directly.
        assertEquals(403, call("POST", "data/w", "application/gzip", gz.toByteArray()).status);
        // A multipart body with only the closing boundary.
        refused("POST", "data/w", "multipart/form-data; boundary=XyZ", "--XyZ--\r\n");
        refused("POST", "data", text, "{\"w\":{\"a\":\"x\"}}");
        refused("DELETE", "data/w", null, null);

        refused("GET", "data?q=" + enc("select count from w"), null, null);
        refused("GET", "data/w?a=x", null, null);
        refused("GET", "data/w/json?a=x", null, null);
        refused("POST", "data/w/query", json, "{\"select\":\"count\"}");
        refused("GET", "data/w/stats", null, null);
        refused("GET", "data/*/stats", null, null);
    }
}
