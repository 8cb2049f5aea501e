/*
 * Starts the server on the shipped conf directory once per class and reads the config endpoint as
 * JSON, checking the three permit flags, the version name and two compatibility options.
 */
package com.brivavel.analytics.server;

import static org.junit.Assert.assertEquals;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GET /config on the shipped all-in-memory config. */
public class ConfigResourceTest extends WebAppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
    }

    @Test
    public void configReportsPermitsVersionAndOptions() throws Exception {
        Reply r = get("config", "application/json");
        assertEquals(200, r.status);
        // The reply is a flat object of flags, except version, which is a nested object with a
        // name field.
        JSONObject json = (JSONObject) JSONValue.parse(r.body);
        assertEquals(true, json.get("permit_writes"));
        assertEquals(true, json.get("permit_reads"));
        assertEquals(true, json.get("permit_schema_change"));
        assertEquals("analytics", ((JSONObject) json.get("version")).get("name"));
        // compatibility options absent from the yaml are reported as false
        assertEquals(false, json.get("unsplit_row_json"));
        assertEquals(false, json.get("use_rest_empty"));
    }
}
