/*
 * Holds enum choices in insertion order, keeping duplicates, and prints them joined with a bare
 * comma; the group form is the same text.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnumDef implements TypeDefinition {

    private List<String> values = new ArrayList<String>();

    public void add(String choice) {
        values.add(choice);
    }

    public void addAll(Collection<String> choices) {
        values.addAll(choices);
    }

    public List<String> getValues() {
        // Returns the live list, so changes the caller makes alter this definition.
        return values;
    }

    @Override
    public String toAQLString() {
        return AQL.joinAQL(values, ",");
    }

    @Override
    public String toGroupAQLString() {
        return toAQLString();
    }

}
