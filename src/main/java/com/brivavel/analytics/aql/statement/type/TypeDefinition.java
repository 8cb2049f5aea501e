package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQLPrintable;

/**
 * The type definition part of a data type, for example the buckets of a range type
 * or the values of an enum.
 */
public interface TypeDefinition extends AQLPrintable {

    /**
     * Prints this type definition as it appears within a group.
     *
     * @return this type definition, in group form
     */
    public String toGroupAQLString();

}
