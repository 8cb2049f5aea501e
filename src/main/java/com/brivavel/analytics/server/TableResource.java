/*
 * Shared base for REST resources. It binds each instance to a schema manager, offers existence
 * checks that end a request with 404, and maps exceptions to HTTP responses through the wrap
 * overloads. The no-argument constructor takes the SchemaManagerImpl singleton and turns a failure
 * to obtain it into a 500; the other constructor accepts any schema manager. The wrap variants
 * differ only in whether a message and media type are supplied, and all of them end in the
 * three-argument form.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.server.ss.InstallationException;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for server resources backed by the schema manager.
 */
public class TableResource {
    private final static Logger logger = LoggerFactory.getLogger(InternalResource.class);
    protected final SchemaManager schemaManager;
    /**
     * Static, fetched once when the class loads, and shared by every resource subclass.
     */
    protected final static Config config = Config.getInstance();

    public TableResource() {
        try {
            schemaManager = SchemaManagerImpl.getInstance();
        } catch (IOException e) {
            logger.error("Could not instantiate analytics interface", e);
            throw HttpHelper.internalError(e, e.getMessage());
        } catch (InstallationException e) {
            logger.error("Could not instantiate analytics interface", e);
            throw HttpHelper.internalError(e, e.getMessage());
        }
    }

    public TableResource(SchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    /**
     * Shuts down the schema manager this resource holds, which with the no-argument constructor is
     * the shared singleton.
     */
    public void shutdown() {
        schemaManager.shutdown();
    }

    /**
     * A null name gives 404 rather than 400, and a storage failure during the lookup gives 500.
     * The method returns normally only when the table exists.
     */
    protected void checkTable(String tableName) {
        if (tableName == null)
            throw HttpHelper.notFound(null, "Null table");
        try {
            if (!schemaManager.containsTable(tableName))
                throw HttpHelper.notFound(null, "Table '" + tableName + "' not found.");
        } catch (IOException exn) {
            logger.error("error", exn);
            throw HttpHelper.internalError(exn, exn.getMessage());
        }
    }

    /**
     * Same pattern as checkTable, applied to pre-processors.
     */
    protected void checkPreProcessor(String preprocessorName) {
        if (preprocessorName == null)
            throw HttpHelper.notFound(null, "Null pre-processor");
        try {
            if (!schemaManager.containsPreProcessor(preprocessorName))
                throw HttpHelper.notFound(null, "Pre-processor '" + preprocessorName + "' not found.");
        } catch (IOException e) {
            logger.error("error", e);
            throw HttpHelper.internalError(e, e.getMessage());
        }
    }

    /**
     * Always logs, then maps: a WebApplicationException is returned as is,
     * IllegalArgumentException gives 400, UnsupportedOperationException or a refused role
     * (AuthorizationException) gives 403 (msg is not used) and anything else gives 500. A null
     * mediaType selects the helpers that take none.
     */
    protected static WebApplicationException wrap(Exception exn, String msg, MediaType mediaType) {
        logger.error(exn.getMessage(), exn);
        if (exn instanceof WebApplicationException)
            return (WebApplicationException) exn;
        if (exn instanceof IllegalArgumentException)
            return mediaType != null ? HttpHelper.badRequest(exn, msg, mediaType) : HttpHelper.badRequest(exn, msg);
        if (exn instanceof UnsupportedOperationException || exn instanceof AuthorizationException)
            return mediaType != null ? HttpHelper.forbidden(exn, mediaType) : HttpHelper.forbidden(exn);
        return mediaType != null ? HttpHelper.internalError(exn, msg, mediaType) : HttpHelper.internalError(exn, msg);
    }

    protected static WebApplicationException wrap(Exception exn, String msg) {
        return wrap(exn, msg, null);
    }

    /**
     * Uses the exception's message, or its toString when the message is null, so an exception
     * without a message still yields text naming its class.
     */
    protected static WebApplicationException wrap(Exception exn, MediaType mediaType) {
        final String msg = exn.getMessage();
        if (msg != null)
            return wrap(exn, exn.getMessage(), mediaType);
        else
            return wrap(exn, exn.toString(), mediaType);
    }

    /**
     * Same message choice as the media-type variant, but with no media type.
     */
    protected static WebApplicationException wrap(Exception exn) {
        final String msg = exn.getMessage();
        if (msg != null)
            return wrap(exn, exn.getMessage());
        else
            return wrap(exn, exn.toString());
    }

}
