/*
 * Builds an aggregate select whose type is parsed from a name by
 * SelectFactory.SelectType.parseSelectType. Its parameters are any given ones followed by a "col"
 * entry that wraps the column name in an Identifier.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.util.Pair;

import java.util.Collection;
import java.util.LinkedList;

/** An aggregate function that takes a single argument - the name of a column. */
public class OneArgAggregate extends BaseSelect
{
    public OneArgAggregate(String type, String col)
    {
        this(type, col, null);
    }
    
    public OneArgAggregate(String type, String col, Collection<Pair<String, Object>> params)
    {
    	super(SelectFactory.SelectType.parseSelectType(type), buildParams(col, params));
    }

    /**
     * Copies into a new list so the caller's collection is untouched, and appends "col" last; for
     * example, params [("n",5)] with col "price" give [("n",5),("col",Identifier price)].
     */
    private static Collection<Pair<String, Object>> buildParams(String col, Collection<Pair<String, Object>> baseParams)
    {
        LinkedList<Pair<String, Object>> args = new LinkedList<Pair<String, Object>>();        
        if(baseParams != null) {
            args.addAll(baseParams);
        }
        args.add(new Pair<String, Object>("col", new Identifier(col)));
        return args;   
    }
}
