package com.brivavel.analytics;

/**
 * Input that cannot be parsed. Unchecked, and an IllegalArgumentException, so it reaches the
 * client as a bad request.
 */
public class ParseException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }

}
