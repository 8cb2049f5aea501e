/*
 * Unchecked error for a term that matches none of the allowed choices; the message names the term
 * and lists the choices.
 */
package com.brivavel.analytics.aql.statement;

import java.util.Collection;

public class UnknownTermException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public UnknownTermException(String term, Collection<String> choices) {
        super("Unknown term '" + term + "' in expression, choices are " + choices);
    }
}
