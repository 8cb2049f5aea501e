/*
 * Holds the separator of a path type and prints it in single quotes, unchanged and unescaped, in
 * both the plain and the group form.
 */
package com.brivavel.analytics.aql.statement.type;

public class PathDef implements TypeDefinition {

    private final String separator;

    public PathDef(String separator) {
        super();
        this.separator = separator;
    }

    public String getSeparator() {
        return separator;
    }

    @Override
    public String toAQLString() {
        return "'" + separator + "'";
    }

    @Override
    public String toGroupAQLString() {
        return toAQLString();
    }

}
