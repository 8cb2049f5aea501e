package com.brivavel.analytics.es;

/**
 * Being an IllegalArgumentException, this is unchecked, and handlers for that type also catch it.
 */
public class NotFoundException extends IllegalArgumentException {

    /** String representation of id of event that was not found */
    public final String idStr;

    public NotFoundException(String idStr) { this.idStr = idStr; }

    /**
     * For example, id abc gives the message "'abc' not found."
     */
    public String getMessage() { return "'" + idStr + "' not found."; }
    public String toString() { return "NotFound(" + idStr + ")"; }
}
