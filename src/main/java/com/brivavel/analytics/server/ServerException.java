/*
 * An unchecked exception built from a message, a cause or both, so methods that throw it need not
 * declare it.
 */
package com.brivavel.analytics.server;

public class ServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServerException(String msg) {
        super(msg);
    }

    public ServerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public ServerException(Throwable cause) {
        super(cause);
    }

}
