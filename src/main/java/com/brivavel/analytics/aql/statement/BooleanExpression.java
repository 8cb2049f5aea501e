/*
 * Boolean AQL expression that can print itself and report the dimension names it references.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQLPrintable;

import java.util.Collection;

public interface BooleanExpression extends AQLPrintable {
    public Collection<String> dimNames();
}
