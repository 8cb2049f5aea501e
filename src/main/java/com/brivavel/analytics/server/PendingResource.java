package com.brivavel.analytics.server;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.util.SecurityUtils;
import com.google.common.collect.Multiset;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tables referenced before they exist. Each name maps to its pending events, and waiting threads
 * synchronize on that multiset until the table is created or dropped.
 */
@Path(PendingResource.PATH)
public class PendingResource extends TableResource {
    private final static Logger logger = LoggerFactory.getLogger(PendingResource.class);

    /**
     * The path this resource will be mounted to.
     */
    public final static String PATH = "pending";
    public final static int BATCH_SIZE = 10;
    /**
     * Timeout in milliseconds (15 minutes).
     */
    public final static long TIMEOUT = 1000 * 60 * 15;

    /**
     * A concurrent map because requests and waiters reach it from many threads. putIfAbsent lets
     * only the first registration win.
     */
    protected static ConcurrentMap<String, Multiset<String>> pendingTables
            = new ConcurrentHashMap<>();

    /**
     * Gets all pending tables with their pending events.
     *
     * @return JSON map from pending table name to its pending events, one per line
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public String getPendingTables() throws AuthorizationException {
        logger.info("get pending tables");
        try {
            SecurityUtils.authorize("schema-read");
            Map<String, String> flatTables = new HashMap<>();
            for (Map.Entry<String, Multiset<String>> entry : pendingTables.entrySet()) {
                // Multiset iteration repeats an event once per occurrence, so duplicates appear as
                // repeated lines.
                flatTables.put(entry.getKey(), StringUtils.join(entry.getValue(), "\n"));
            }
            return JsonHelper.json(flatTables) + "\n";
        } catch (Exception e) {
            throw wrap(e, APPLICATION_JSON_TYPE);
        }
    }

    /**
     * Creates a given pending table from the given table definition, then
     * wakes up anything waiting on its pending events.
     *
     * @param tableName    The name of the table to create.
     * @param tableDefJSON The JSON representation of the table definition.
     */
    @PUT
    @Path("/{table}")
    public void newTable(@PathParam("table") String tableName,
                         String tableDefJSON) throws AuthorizationException {
        logger.info("Instantiating pending table {}", tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        // Removing first means only one of several concurrent create or drop requests gets the
        // entry. The others see null.
        Multiset<String> pendingEvents = pendingTables.remove(tableName);
        if (pendingEvents == null) {
            throw HttpHelper.badRequest(null, "No table '" + tableName + "' pending, you should create it normally.");
        }
        SchemaResource sr = new SchemaResource();
        // The table is created before waiters are woken, under their monitor, so none of them sees
        // the entry gone and the table not yet there.
        synchronized (pendingEvents) {
            try {
                sr.newTable(tableName, tableDefJSON);
            } catch (RuntimeException e) {
                // Creation failed, so the table stays pending with its events.
                pendingTables.putIfAbsent(tableName, pendingEvents);
                throw e;
            }
            pendingEvents.notifyAll();
        }
    }

    /**
     * Discards any pending events without creating the table.
     *
     * @param tableName The name of the table.
     */
    @DELETE
    @Path("/{table}")
    public void dropTable(@PathParam("table") String tableName) throws AuthorizationException {
        logger.info("Cancelling pending table {}", tableName);
        try {
            SecurityUtils.authorize("schema-write");
        } catch (AuthorizationException exn) {
            throw wrap(exn, APPLICATION_JSON_TYPE);
        }
        Multiset<String> pendingEvents = pendingTables.remove(tableName);
        if (pendingEvents == null)
            throw HttpHelper.badRequest(null, "No table '" + tableName + "' was pending.");
        synchronized (pendingEvents) {
            pendingEvents.notifyAll();
        }
    }

    /**
     * Returns the multiset already pending for this name, or null if this call registered the
     * given one.
     */
    protected static Multiset<String> putIfAbsent(String tableName, Multiset<String> pendingEvents) {
        return pendingTables.putIfAbsent(tableName, pendingEvents);
    }

    protected static Multiset<String> get(String tableName) {
        return pendingTables.get(tableName);
    }
}
