/*
 * Exposes JAX-RS endpoints under the schema path that read, create and drop tables, and alter
 * tables by adding or removing dimensions and query cubes. Each change is handed to the
 * schemaManager inherited from TableResource. Writing endpoints share one order: refuse with 403
 * when config.permitSchemaChange is off, require the schema-write role, confirm the table exists
 * through checkTable, then call the schema manager. Any failure is turned into an HTTP error by
 * wrap. Reads require only the schema-read role. Query cubes are described by a select list plus
 * where and group column lists, which split turns into collections.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.Pair;
import com.brivavel.util.SecurityUtils;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.AuthorizationException;
import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(SchemaResource.PATH)
public class SchemaResource extends TableResource {
    private final static Logger logger = LoggerFactory.getLogger(SchemaResource.class);

    public final static String PATH = "schema";
    private static final String table = "table";

    public SchemaResource() {
        super();
    }

    /**
     * Splits on any run of commas and spaces, so "a, b,c" gives [a, b, c]. Null input returns null
     * rather than an empty list, and callers pass that null on as a missing where or group. The
     * returned list has a fixed size.
     */
    public static Collection<String> split(String commaSeparatedDims) {
        if (commaSeparatedDims == null)
            return null;
        String[] split = StringUtils.split(commaSeparatedDims, ", ");
        return Arrays.asList(split);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllTables() throws AuthorizationException {
        try {
            SecurityUtils.authorize("schema-read");
            logger.info("get all tables");
            // The JSON text of every table the schema manager reports as latest is returned with a
            // trailing newline.
            return JsonHelper.json(schemaManager.getLatestTables()) + "\n";
        } catch (Exception exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
    }

    @GET
    @Path("/{table}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getTable(@PathParam(table) String tableName) throws AuthorizationException {
        logger.info("get table '{}'", tableName);
        // Runs outside the try, before the role check, so its 404 (or 500 on a storage error)
        // leaves directly without passing through wrap.
        checkTable(tableName);
        try {
            SecurityUtils.authorize("schema-read");
            return JsonHelper.json(schemaManager.getTable(tableName)) + "\n";
        } catch (Exception exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Create a table with the given name from the JSON definition in the request body.
     * Returns HTTP BAD REQUEST (400) if the table already exists.
     */
    @PUT
    @Path("/{table}")
    public void newTable(@PathParam(table) String tableName, String tableDefJSON) throws AuthorizationException {
        // The 403 for disabled schema changes comes before the role check, so it applies whoever
        // the caller is.
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden();
        // Only IOException and a refused role are caught here; the "already exists" bad request
        // is unchecked and passes straight through.
        try {
            SecurityUtils.authorize("schema-write");
            TableDef.validateTableName(tableName);
            if (schemaManager.containsTable(tableName)) {
                throw HttpHelper.badRequest(null, "Table '" + tableName + "' already exists.");
            }
        } catch (IOException | AuthorizationException exn) {
            throw wrap(exn, exn.getMessage());
        }
        try {
            JSONObject json = (JSONObject) JSONValue.parseWithException(tableDefJSON);
            // The path name overwrites any name field in the body, so the URL alone decides what
            // the table is called.
            json.put("name", tableName);
            logger.info("put table {}", json);
            TableDef table = TableDef.parseJSON(json, true);
            schemaManager.putTable(table);
        } catch (Exception exn) {
            throw wrap(exn);
        }
    }

    @DELETE
    @Path("/{table}")
    public void dropTable(@PathParam(table) String tableName) throws AuthorizationException {
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden();
        // The role is checked before the table lookup, so a caller without schema-write gets 403
        // whatever table name is given.
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        try {
            schemaManager.dropTable(tableName, null);
        } catch (Exception exn) {
            throw wrap(exn);
        }
    }

    /**
     * Alter a table definition - add a new dimension.
     * 
     * @param tableName
     * @param dimDef
     */
    @POST
    @Path("/{table}/dimensions")
    @Consumes(MediaType.APPLICATION_JSON)
    public void newDimension(@PathParam(table) String tableName, String dimDef) throws AuthorizationException {
        // dimDef is the raw request body. Parsing and validation happen inside
        // alterTableAddDimension, and its failures come back through wrap with a JSON media type.
        logger.info("new dimension for table {}, def = {}", tableName, dimDef);
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden(MediaType.APPLICATION_JSON_TYPE);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        try {
            schemaManager.alterTableAddDimension(tableName, dimDef, null);
        } catch (Exception e) {
            throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Alter a table definition - add a new dimension.
     * 
     * @param tableName
     * @param dimDef
     */
    @PUT
    @Path("/{table}/dimensions/{dim}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void putDimension(@PathParam(table) String tableName, String dimDef) throws AuthorizationException {
        // Delegates unchanged, so PUT and POST behave the same. The {dim} path segment is not
        // read; the body alone defines the dimension.
        newDimension(tableName, dimDef);
    }

    @DELETE
    @Path("/{table}/dimensions/{dimName}")
    public void deleteDimension(@PathParam(table) String tableName, @PathParam("dimName") String dimName)
            throws AuthorizationException {
        logger.info("delete dimension '{}' from table '{}'", dimName, tableName);
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden();
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        try {
            schemaManager.alterTableDropDimension(tableName, dimName);
        } catch (Exception exn) {
            throw wrap(exn);
        }
    }

    /**
     * Query pattern is <code>{ select : [ func(x) | {one or more funcs} ],
     *    where: [ "col1, col2, col3" ], group: [ "col1, col2, col3" ] }</code>
     * 
     * @param tableName
     * @param queryJson
     */
    @POST
    @Path("/{table}/query")
    @Consumes(MediaType.APPLICATION_JSON)
    public void newQuery(@PathParam(table) String tableName, String queryJson) throws AuthorizationException {
        logger.info("add new query '{}' to table '{}'", queryJson, tableName);
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden(MediaType.APPLICATION_JSON_TYPE);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        // Anything that does not yield a JSON object, whether unparseable text or another JSON
        // type, ends in a 400 here.
        Object query = JSONValue.parse(queryJson);
        if (!(query instanceof Map))
            throw HttpHelper.badRequest("invalid json", MediaType.APPLICATION_JSON_TYPE);
        Map queryParams = (Map) query;
        try {
            String selectsCommaSeparated;
            // select may be a JSON array of strings or one string; both are reduced to a single
            // comma-separated string for parseMultipleAQLSelects.
            final Object obj = queryParams.get("select");
            if (obj == null)
                throw HttpHelper.badRequest("Missing select", MediaType.APPLICATION_JSON_TYPE);
            if (obj instanceof JSONArray) {
                // Example: ["count(x)", "sum(y)"] builds "count(x), sum(y), ", and the trim below
                // drops the final two characters to give "count(x), sum(y)". An empty array leaves
                // an empty string.
                StringBuilder sb = new StringBuilder();
                for (Object selO : (JSONArray)obj) {
                    if (selO instanceof String)
                        sb.append(selO).append(", ");
                    else
                        throw new IllegalArgumentException("Illegal select '" + selO + "' is not a string");                    
                }
                // remove trailing , 
                if (sb.length() > 0)
                    sb.setLength(sb.length() - 2);
                selectsCommaSeparated = sb.toString();
            } else if (obj instanceof String) {
                selectsCommaSeparated = (String)obj;
            } else throw new IllegalArgumentException("Cannot parse select list '" + obj + "'");
            List<SelectExpression> selects = SelectExpression.parseMultipleAQLSelects(selectsCommaSeparated);
            // where and group both go through split, so their columns may be separated by commas,
            // spaces or both.
            Collection<String> where = split(Utils.toString(queryParams.get("where")));
            Collection<String> group = split(Utils.toString(queryParams.get("group")));
            // The Pair holds where first and group second. deleteQuery builds it in the same order
            // to name the cube to remove.
            final CubeDefinition cube = new CubeDefinition(tableName, selects, new Pair<Collection<String>, Collection<String>>(
                    where, group));
            schemaManager.alterTableAddQuery(cube);
        } catch (Exception exn) {
            // The 400 for a missing select is already a WebApplicationException, and wrap returns
            // it unchanged. The IllegalArgumentExceptions thrown above for non-string selects also
            // become 400.
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
    }

    @DELETE
    @Path("/{table}/query/{query}")
    public void deleteQuery(@PathParam(table) String tableName, @PathParam("query") @Encoded String queryString)
            throws AuthorizationException {
        if (!config.permitSchemaChange)
            throw HttpHelper.forbidden();
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
        }
        checkTable(tableName);
        String query = Utils.strip(queryString);
        Map<String, String> queryParams;
        try {
            queryParams = RemoteSchemaManager.fromRESTString(query);
        } catch (Exception exn) {
            // A parse failure is reported directly as 400 with the stripped query text, not passed
            // through wrap.
            throw HttpHelper.badRequest(exn, "Unable to parse query '" + query + "': " + exn.getMessage());
        }
        final String selectStr = queryParams.get("select");
        SelectExpression select = null;
        if (selectStr == null)
            throw HttpHelper.badRequest("Missing select function in drop cube '" + queryString + "'",
                    MediaType.APPLICATION_JSON_TYPE);
        try {
            select = SelectExpression.parseSelectExpression(selectStr);
        } catch (Exception exn) {
            throw wrap(exn);
        }
        // Stays null when the query has no where key, which the log below describes as removing
        // every pattern for the select. A where with no group gives a Pair whose group half is
        // null.
        Pair<Collection<String>, Collection<String>> whereGroup = null;
        if (queryParams.containsKey("where")) {
            final Collection<String> whereList = split(queryParams.get("where"));
            final Collection<String> groupList = split(queryParams.get("group"));
            whereGroup = new Pair<Collection<String>, Collection<String>>(whereList, groupList);
            logger.info("remove query from select '{}' where='{}' group='{}'", new Object[] { select, whereList, groupList });
        } else
            logger.info("remove all patterns for select '{}'", select);        
        try {
            schemaManager.alterTableRemoveQuery(tableName, select, whereGroup);
        } catch (Exception exn) {
            throw wrap(exn);
        }
    }

}
