package com.brivavel.analytics.server.ss;

/**
 * The installation is incomplete, e.g. a keyspace is missing. Unchecked.
 */
public class InstallationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InstallationException(String msg) {
        super(msg);
    }

}
