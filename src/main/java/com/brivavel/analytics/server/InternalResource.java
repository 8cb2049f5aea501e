package com.brivavel.analytics.server;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN_TYPE;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.SecurityUtils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource mounted under "internal" for table versions, models, query patterns, properties
 * and schema changes. Every endpoint needs the Shiro permission "schema-read" or "schema-write",
 * and failures are wrapped as HTTP errors with a JSON media type.
 */
@Path(InternalResource.PATH)
public class InternalResource extends TableResource {

    private static Logger logger = LoggerFactory.getLogger(InternalResource.class);
    /**
     * The path this resource will be mounted to.
     */
    public final static String PATH = "internal";

    /**
     * Parse the string into a JSONObject if possible, otherwise throw a RuntimeException.
     * @param text The JSON text.
     * @return The parsed text as a JSONObject.
     */
    public static JSONObject getJSON(String text) {
        // A missing body is rejected before parsing, so the parser never sees null.
        if (text == null)
            throw HttpHelper.badRequest("Null value", APPLICATION_JSON_TYPE);
        Object obj = JSONValue.parse(text);
        // A null parse result is reported as text that is not JSON.
        if (obj == null)
            throw HttpHelper.badRequest("Not JSON -- '" + text + "'", APPLICATION_JSON_TYPE);
        // Valid JSON that is not an object, such as an array, string or number, is also rejected,
        // because callers read keys from the result.
        if (!(obj instanceof JSONObject))
            throw HttpHelper.badRequest("Not a JSON map -- '" + text + "'", APPLICATION_JSON_TYPE);
        return (JSONObject) obj;
    }

    /**
     * Get and parse a number for a version. Throws a RuntimeException if it fails.
     *
     * @param version The string to parse into a version.
     * @return The version number.
     */
    protected static int getVersion(String version) {
        // The -1 start value is never returned: a parse failure throws, and the sign check
        // follows. For example, "3" gives 3 and "0" is accepted, while "-1", "abc", "" and values
        // outside int range are rejected.
        int ver = -1;
        try {
            ver = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw HttpHelper.badRequest("Could not parse as a number: '" + version + "'", APPLICATION_JSON_TYPE);
        }
        if (ver < 0)
            throw HttpHelper.badRequest("Illegal negative value '" + version + "'", APPLICATION_JSON_TYPE);
        return ver;
    }

    /**
     * Drop the given version of the given table.
     *
     * @param tableName The name of the table.
     * @param version   The version of the table to be dropped.
     */
    @DELETE
    @Path("/{table}/versions/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    public void dropVersion(@PathParam("table") String tableName,
                            @PathParam("version") String version) throws AuthorizationException {
        // When schema changes are disabled in config, the request is refused (403) before any
        // permission check.
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden(APPLICATION_JSON_TYPE);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        logger.info("Drop version '{}' of table '{}'", new Object[]{version, tableName});
        checkTable(tableName);
        // The table is checked before the version text is parsed.
        int ver = getVersion(version);
        try {
            schemaManager.dropTable(tableName, ver);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Flushes table to return current stats.
     *
     * @param tableName The name of the table.
     * @return Current stats.
     */
    @GET
    @Path("/{table}/flush")
    @Produces({MediaType.APPLICATION_JSON})
    public String flush(@PathParam("table") String tableName) throws IOException {
        logger.info("flush '{}'", tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        try {
            // Stats are read after the flush, so they reflect the flushed table.
            schemaManager.flush(tableName);
            JSONObject statsJSON = schemaManager.stats(tableName);
            // No stats gives an empty body rather than JSON. Otherwise the result is one line of
            // JSON with a trailing newline.
            if (statsJSON == null)
                return "";
            else
                return JsonHelper.jsonOneLine(statsJSON) + "\n";
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Maps every version of the table to the minimum event time held in its event store. This only
     * works for tables that store events.
     */
    @GET
    @Path("/{table}/versions/mintimes")
    @Produces({MediaType.APPLICATION_JSON})
    public String getVersionMinTimes(@PathParam("table") String tableName) {
        try {
            SecurityUtils.authorize("schema-read");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        TableDef table = null;
        Collection<Integer> versions = null;
        try {
            table = schemaManager.getTable(tableName);
            // Passing true lists all versions, not only the latest. The result is keyed by table
            // name.
            Map<String, Collection<Integer>> allVersions = schemaManager.list(tableName, true);
            versions = allVersions.get(tableName);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        // A missing table definition or a missing versions entry both become 404.
        if (versions == null || table == null)
            throw HttpHelper.notFound("Table '" + tableName + "' not found.", APPLICATION_JSON_TYPE);
        if (!table.isStoringEvents())
            throw HttpHelper.badRequest("Table '" + tableName + "' is not storing events, so minimum event times are unknown",
                    APPLICATION_JSON_TYPE);

        // A TreeMap so the JSON lists versions in ascending order.
        Map<Integer, Long> versionTimes = new TreeMap<>();
        try {
            EventStore<?, ?> es = EventStoreFactory.makeOrGet(table, table.eventStoreProps());
            for (Integer ver : versions) {
                versionTimes.put(ver, es.getMinTime(ver));
            }
            return JsonHelper.json(versionTimes) + "\n";
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * The latest version of a single table.
     *
     * @param tableName The name of the table.
     * @return An array with the single version.
     */
    @GET
    @Path("/{table}/versions/latest")
    @Produces({MediaType.APPLICATION_JSON})
    public String getVersionLatest(@PathParam("table") String tableName) {
        try {
            SecurityUtils.authorize("schema-read");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        // false asks for the latest version only.
        return list(tableName, false);
    }

    /**
     * All of the versions of a table.
     *
     * @param tableName The name of the table.
     * @return The array of versions.
     */
    @GET
    @Path("/{table}/versions/list")
    @Produces({MediaType.APPLICATION_JSON})
    public String getVersionList(@PathParam("table") String tableName) {
        try {
            SecurityUtils.authorize("schema-read");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        return list(tableName, true);
    }

    /**
     * Lists the latest or all versions of a table, or of all tables for a wildcard.
     */
    private String list(String table, boolean listVersions) {
        // A wildcard becomes null, which means all tables.
        String tableName = HttpHelper.wildcardNull(table);
        // The message is built only when info logging is on, so the string work is skipped
        // otherwise.
        if (logger.isInfoEnabled()) {
            String message = "list ";
            if (listVersions)
                message += "all";
            else
                message += "latest";
            message += " version for ";
            if (tableName == null)
                message += "all tables";
            else
                message += "table '" + tableName + "'";
            logger.info(message);
        }
        Map<String, Collection<Integer>> versions;
        try {
            versions = schemaManager.list(tableName, listVersions);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        assert versions != null;
        // An empty result is 404 only for a named table. A wildcard with no tables returns an
        // empty map.
        if (tableName != null && versions.isEmpty())
            throw HttpHelper.notFound("Table '" + tableName + "' not found.", APPLICATION_JSON_TYPE);
        return JsonHelper.json(versions, 2) + "\n";
    }

    /**
     * Return all versions of all tables.
     *
     * @return All versions, both schema and models, for the requested tables.
     */
    @GET
    @Path("/{table}/versions")
    @Produces({MediaType.APPLICATION_JSON})
    public String getVersions(@PathParam("table") String table) {
        try {
            SecurityUtils.authorize("schema-read");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        // A wildcard becomes null (all tables), and only a named table is checked.
        String tableName = HttpHelper.wildcardNull(table);
        logger.info("get versions for " + (tableName == null ? "all tables" : "table '" + tableName + "'"));
        if (tableName != null)
            checkTable(tableName);
        Map<String, Map<Integer, TableDef>> tables;
        try {
            // A null version selects every version.
            tables = schemaManager.getTables(tableName, null);
            return JsonHelper.json(tables, 5) + "\n";
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Get the given version of a table.
     *
     * @param tableName The name of the table.
     * @param version   The version of the table.
     * @return The requested version.
     */
    @GET
    @Path("/{table}/versions/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    public String getVersions(@PathParam("table") String tableName,
                              @PathParam("version") String version) throws AuthorizationException {
        logger.info("versions table='{}', version='{}'", new Object[]{tableName, version});
        try {
            SecurityUtils.authorize("schema-read");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        int ver = getVersion(version);
        Map<String, Map<Integer, TableDef>> tables;
        try {
            tables = schemaManager.getTables(tableName, ver);
        } catch (Exception e) {
            throw wrap(e, APPLICATION_JSON_TYPE);
        }
        // The table exists, since it passed checkTable, but no entry for this version also gives
        // 404.
        if (tables.isEmpty())
            throw HttpHelper.notFound("Table '" + tableName + "' not found", APPLICATION_JSON_TYPE);
        return JsonHelper.json(tables, 5) + "\n";
    }

    /**
     * Returns the model set of a table in JSON format.
     *
     * @param table The name of the table or a wildcard to apply to all tables.
     * @return The response.
     */
    @GET
    @Path("/{table}/models")
    @Produces(MediaType.APPLICATION_JSON)
    public String models(@PathParam("table") String table) throws AuthorizationException {
        // wildcard, not wildcardNull, so "*" stays as the literal all-tables marker compared
        // below. The permission check sits inside the same try, so its failure goes through the
        // general wrap.
        String tableName = HttpHelper.wildcard(table);
        logger.info("models for '{}'", tableName);
        try {
            SecurityUtils.authorize("schema-read");
            if (tableName.equals("*")) {
                Map<String, RowColModelSet> allModels = schemaManager.allModels();
                return JsonHelper.json(allModels) + "\n";
            } else {
                checkTable(tableName);
                RowColModelSet models = schemaManager.models(tableName);
                return JsonHelper.json(models) + "\n";
            }
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Add a new dimension to the given table.
     *
     * @param tableName The name of the table to add the dimension to.
     * @param insPos    The position in which to insert the dimension into.
     * @param dimDef    A JSON representation of the dimension to add.
     */
    @POST
    @Path("/{table}/dimensions/{insPos}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public void newDimension(@PathParam("table") String tableName,
                             @PathParam("insPos") String insPos,
                             String dimDef) throws AuthorizationException {
        logger.info("new dimension for table {} at position {}, def = {}", new Object[]{tableName, insPos, dimDef});
        checkTable(tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        // The insertion position follows the same rules as a version: a non-negative int. No upper
        // bound is checked here.
        int insertPosition = getVersion(insPos);
        try {
            schemaManager.alterTableAddDimension(tableName, dimDef, insertPosition);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Returns the query pattern set of a table in JSON format.
     *
     * @param tableName The name of the table or a wildcard to apply to all tables.
     * @return The response.
     */
    @GET
    @Path("/{table}/patterns")
    @Produces(MediaType.APPLICATION_JSON)
    public String patterns(@PathParam("table") String tableName, @Context UriInfo ui) throws AuthorizationException {
        try {
            SecurityUtils.authorize("schema-write");
            // Only the presence of "as_map" matters. Its value is ignored, so "?as_map=false" also
            // converts.
            boolean asMap = ui != null && ui.getQueryParameters().containsKey("as_map");
            return patterns(tableName, asMap);
        } catch (Exception exn) {
            // The error is logged with its stack trace before being wrapped with the request
            // context.
            logger.error(exn.getMessage(), exn);
            throw wrap(exn, "patterns for " + tableName, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Returns the patterns of one table, or of all tables for "*", optionally rewritten by
     * convertToMap.
     */
    String patterns(String table, boolean asMap) throws IOException {
        String tableName = HttpHelper.wildcard(table);
        logger.debug("patterns for '{}'", tableName);
        if (!tableName.equals("*"))
            checkTable(tableName);

        JSONObject patterns = schemaManager.patterns(tableName);
        if (asMap)
            patterns = convertToMap(patterns);

        return JsonHelper.json(patterns, 4) + "\n";
    }

    /**
     * For each table, turns every pattern's positional arrays into maps keyed by dimension id,
     * using that table's current definition. Null input gives null.
     */
    private JSONObject convertToMap(JSONObject patterns) throws IOException {
        if (patterns == null)
            return null;
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, Object>> iterator = patterns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // Each table entry must be a JSON object keyed by select; any other value type fails
            // the cast.
            JSONObject selectToPatternArrayMap = (JSONObject) entry.getValue();
            String tableName = entry.getKey();
            TableDef tableDef = schemaManager.getTable(tableName);
            Function<JSONArray, JSONObject> func = convertBoolArray(tableDef.types());
            Function<JSONObject, JSONObject> convertPattern = JsonHelper.applyMap(func);
            Function<JSONArray, JSONArray> convertPatternArray = JsonHelper.applyArray(convertPattern);
            JSONObject selectToPatternMapMap = JsonHelper.map(selectToPatternArrayMap, convertPatternArray);
            json.put(tableName, selectToPatternMapMap);
        }
        return json;
    }

    /**
     * Pairs array positions with dimension ids. For example, dims with ids 7 and 9 and the array
     * [true,false] give {"7":true,"9":false}. The array needs at least types.length entries, and
     * any extra entries are dropped.
     */
    private static Function<JSONArray, JSONObject> convertBoolArray(final DataDef types) {
        return new Function<JSONArray, JSONObject>() {
            @Override
            public JSONObject apply(JSONArray ja) {
                JSONObject jo = new JSONObject();
                for (int i = 0; i < types.length; i++) {
                    jo.put("" + types.dims[i].id, ja.get(i));
                }
                return jo;
            }

            @Override
            public String toString() {
                return "convert bool array to bool map";
            }
        };
    }

    /**
     * Gets the properties of a table.
     *
     * @param tableName The name of the table.
     * @return The table's properties as JSON.
     */
    @GET
    @Path("/{table}/properties")
    @Produces({MediaType.APPLICATION_JSON})
    public String properties(@PathParam("table") String tableName) throws AuthorizationException {
        logger.info("properties for table '{}'", tableName);
        checkTable(tableName);
        try {
            SecurityUtils.authorize("schema-read");
            TableDef table = schemaManager.getTable(tableName);
            // Returned compact, without the trailing newline the other endpoints add.
            return table.props().json().toJSONString();
        } catch (Exception e) {
            throw wrap(e, "properties for " + tableName, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Sets an arbitrary property key/value pair.
     *
     * @param tableName   The table name.
     * @param jsonString  The key and value to set, as a JSON object: {'key':'key','value':'value'}.
     */
    @PUT
    @Path("/{table}/properties")
    @Consumes({MediaType.APPLICATION_JSON})
    @Deprecated
    public void properties(@PathParam("table") String tableName, String jsonString) throws AuthorizationException {
        logger.info("set property '{}' for table '{}'", new Object[]{jsonString, tableName});
        checkTable(tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        JSONObject json = getJSON(jsonString);
        try {
            Map<String, Object> props = new HashMap<>();
            // Only "key" and "value" are read. Any other fields in the object are ignored.
            props.put((String) json.get("key"), json.get("value"));
            schemaManager.alterTableSetProperties(tableName, props);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Sets table properties.
     *
     * @param tableName   The table name.
     * @param jsonString  The properties to set, as a JSON map of keys to values.
     */
    @PUT
    @Path("/{table}/props")
    @Consumes({MediaType.APPLICATION_JSON})
    public void props(@PathParam("table") String tableName, String jsonString) throws AuthorizationException {
        logger.info("set property '{}' for table '{}'", new Object[]{jsonString, tableName});
        checkTable(tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        JSONObject json = getJSON(jsonString);
        try {
            // Each top-level key of the body becomes a property with its value.
            schemaManager.alterTableSetProperties(tableName, json);
        } catch (Exception exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
    }

    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Path("/{table}/dimensions/{dimName}/rename")
    public void renameDimension(@PathParam("table") String tableName,
                                @PathParam("dimName") String dimName,
                                String newName) throws AuthorizationException {
        // newName is the raw text/plain body. A disabled schema-change setting refuses the request
        // before any permission check.
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden(TEXT_PLAIN_TYPE);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        logger.info("rename dimension for table {} from {} to {}", new Object[]{tableName, dimName, newName});
        checkTable(tableName);
        try {
            schemaManager.alterTableRenameDimension(tableName, dimName, newName);
        } catch (Exception e) {
            throw wrap(e, TEXT_PLAIN_TYPE);
        }
    }
}
