/*
 * Unchecked exception with constructors for a message, a cause or both, so callers need not
 * declare it.
 */
package com.brivavel.analytics.es;

public class EventStoreException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;

    public EventStoreException(String msg) {
        super(msg);
    }
    
    public EventStoreException(String msg, Exception exn) {
        super(msg,exn);
    }

    public EventStoreException(Exception exn) {
        super(exn);
    }

}
