/*
 * Maps the many spellings of each select expression to that select's position, so a name the user
 * writes can be resolved to an index. makeQueryMap derives alias spellings from each select and
 * passes them, with the select's array position, to addNames. lookup then strips the requested
 * name and returns the stored position, or throws listing the canonical choices. For both
 * canonical names and aliases, the first registration wins and later duplicates are ignored.
 */
package com.brivavel.analytics;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.compute.AggregateFactory;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index of aliases for named items
 */
public class NameIndex {
    private static Logger logger = LoggerFactory.getLogger(TableDef.class);
    
    /**
     * @return an index registering every select under its canonical name and aliases
     */
    public static NameIndex makeQueryMap(AQLPrintable[] select, String type) {
        NameIndex item = new NameIndex(type);
        for (int i = 0; i < select.length; i++) {

            // Any other kind of select aborts the whole build with an exception, so a partly
            // filled index is never returned.
            if (!(select[i] instanceof Aggregate || select[i] instanceof AbstractCompositeSelect)){
                throw new IllegalArgumentException("Can only make name index for aggregate or composite funcitons");
            }
                String canonical = select[i].toAQLString();
                @SuppressWarnings("unchecked")
                Set<String> names = SelectFactory.getNames(select[i]);
                Set<String> aliases = new TreeSet<String>();
                for (String selectString : names) {
                    // The bare operator is also an alias, so "sum(x)" can be found as "sum". The
                    // operator is null when there is no bracket.
                    int bracket = selectString.indexOf('(');
                    String operator = bracket >= 0 ? selectString.substring(0, bracket) : null;
                    if (bracket >= 0)
                        aliases.add(operator);
                    aliases.add(selectString);
                    // If capitalising fails, the string is kept as it was, and re-adding it is
                    // harmless because aliases is a set.
                    try {
                        selectString = ParseUtils.capitaliseFirst(selectString);
                    } catch (ParseException e) {
                        //Ignore
                    }
                    aliases.add(selectString);
                    aliases.add(selectString.toUpperCase());
                    //Remove trailing arguments to multi dim sets
                    if (selectString.contains(";")) {
                        // Each semicolon yields a shortened alias closed with ")". For example,
                        // "Hist(a;b;c)" adds "Hist(a)" and "Hist(a;b)". The loop stops when
                        // indexOf returns -1.
                        int i2 = selectString.indexOf(";");
                        do {
                            aliases.add(selectString.substring(0, i2) + ")");
                            i2 = selectString.indexOf(";", i2 + 1);
                        } while (i2 > 0);
                    }
                    // For example, "Avg(x,1,2)" adds "Avg(x)" and "Avg(x,1)". The LAST test uses
                    // the operator as first spelled, before capitalisation.
                    if (selectString.contains(",") && !"LAST".equals(operator)) {
                        /*
                         * Also register the call with its trailing arguments
                         * dropped, one alias per argument boundary.
                         */
                        int i2 = selectString.indexOf(",");
                        do {
                            aliases.add(selectString.substring(0, i2) + ")");
                            i2 = selectString.indexOf(",", i2 + 1);
                        } while (i2 > 0);
                    }
                    // A Cols select is also found by each of its dimension names. When it has
                    // none, it is found by "*".
                    if (select[i] instanceof AggregateFactory.Cols) {
                        AggregateFactory.Cols cols = (AggregateFactory.Cols) select[i];
                        if (cols.dimNames != null) {
                            for (String dimName : cols.dimNames)
                                aliases.add(dimName);
                        } else {
                            // Special case matching *
                            aliases.add("*");
                        }
                    }
                }
                if (logger.isDebugEnabled())
                    logger.debug("register '{}' under aliases {}", canonical, JsonHelper.jsonOneLine(aliases));
                // The key is the loop position, so lookup returns an index into the select array
                // passed in.
                item.addNames(canonical, aliases, i);
            
        }
        return item;
    }
    
    // Linked set for prettier ordering in error messages; map for search
    private final Set<String> choices = new LinkedHashSet<String>();
    private final Map<String, Integer> map = new HashMap<String, Integer>();
    
    /**
     * This is rebuilt whenever a new canonical name is added, so it stays in insertion order.
     * getChoiceArray hands out clones of it.
     */
    private String[] choiceArray = new String[0];

    /**
     * Used only to word lookup's error message. It is null for derived-column indexes.
     */
    private final String type;
    
    public NameIndex(String type) {
        this.type = type;
    }
    
    /**
     * For derived columns
     */
    @SuppressWarnings("unchecked")
    public NameIndex() {
        this.type = null;
    }

    public void addNames(String canonical, Collection<String> names, int key) {
        // A repeated canonical name is ignored along with its aliases, so the first key given for
        // it stays.
        if (choices.contains(canonical))
            return;
        choices.add(canonical);
        choiceArray = choices.toArray(new String[choices.size()]);
        
        this.map.put(canonical, key);
        // Aliases never overwrite an existing entry. If two selects share the alias "sum",
        // lookup("sum") returns the earlier select's key.
        for (String name: names) if (!map.containsKey(name))
            map.put(name, key);
    }

    
    public Set<String> getChoices() {
        // Returned as a HashSet copy, so insertion order is lost; getChoiceArray keeps the order.
        Set<String> choices = new HashSet<String>();
        choices.addAll(this.choices);
        return choices;
    }
    
    public String[] getChoiceArray() {
        return choiceArray.clone();
    }
    
    /**
     * @return Index associated with the given name
     * @throws IllegalArgumentException if the name can't be found
     */
    public int lookup(String name) {
        // The name gets no normalisation beyond stripping, so a case variant matches only if it
        // was registered as an alias.
        String stripped = Utils.strip(name);
        if (!map.containsKey(stripped)) {
            logger.info("{} not found in {}", stripped, JsonHelper.jsonOneLine(map.keySet()));
            if (this.type != null) {
                // The message lists canonical names only, not aliases.
                throw new IllegalArgumentException("Required "+type+" function '" + stripped + "' not found, choices are "+choices);
            } else {
                throw new IllegalArgumentException("Required item with name '" + stripped + "' not found, choices are "+choices);
            }
        }
        int out = map.get(stripped);
        if (logger.isTraceEnabled())
            logger.trace("index of '{}' is {}", stripped, out);
        return out;
    }
    
    @Override
    public String toString() {
        return map.toString();
    }
}
