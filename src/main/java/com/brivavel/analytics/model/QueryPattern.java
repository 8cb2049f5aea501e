/*
 * Records, for each dimension of a DataDef, whether a query filters on it (where) and whether it
 * groups by it (group). These flags are stored in a WhereGroupOptionVector indexed like
 * types.dims. Patterns come from JSON lists of dimension names, from cube definitions, or from
 * another pattern. The copy-on-change methods never modify this one; most return a new pattern,
 * and forceGroup may return this one unchanged. matches tests an incoming query's where and group
 * arrays against the flags, and revalidate remaps them onto another DataDef. Equality, hashing and
 * ordering depend only on the vector, so patterns over different DataDefs with the same flags are
 * equal.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.JSONic;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.WhereGroupOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class QueryPattern implements JSONic, Comparable<QueryPattern> { 
    
    private final DataDef types;
    private final WhereGroupOptionVector choices;
    
    /**
     * Uses a fresh vector sized to types.length, whose slot defaults are set by
     * WhereGroupOptionVector.
     */
    public static final QueryPattern makeTrivial(DataDef types) {
    	return new QueryPattern(types, new WhereGroupOptionVector(types.length));
    }

    /**
     * Parse the optional portion of a QueryTemplate.
     */
    public static Collection<QueryPattern> parseOptionalJSON(DataDef types, JSONObject patternJSON) {    	

    	// A missing key gives null, and commons-lang's join of null is null. The joined lists go
    	// to CubeDefinition.makeCubes, and each resulting cube is turned back into JSON and parsed
    	// by the private constructor. One JSON entry can therefore yield several patterns.
    	JSONArray where = (JSONArray)patternJSON.get("where");
		JSONArray group = (JSONArray)patternJSON.get("group");
		
		String whereString = StringUtils.join(where, ",");
		String groupString = StringUtils.join(group, ",");
		
		Collection<QueryPattern> patterns = new ArrayList<QueryPattern>();
		
		Collection<CubeDefinition> cubes = CubeDefinition.makeCubes(
				whereString, 
				groupString, 
				"COUNT");
		
		
		for(CubeDefinition cube : cubes) {
			JSONObject pattern = new JSONObject();
			pattern.put("group", JsonHelper.asJSONArray(cube.groups));
			pattern.put("where", JsonHelper.asJSONArray(cube.wheres));
			patterns.add(new QueryPattern(types, pattern));
		}
		
		return patterns;
    }    
    
    /**
     * Absent lists are allowed, but a value that is not an array is rejected with ParseException
     * before parseJsonOpts casts it.
     */
    private QueryPattern(DataDef types, JSONObject nonOptionalJSON) {
    	this.types = types;
	    Object wheresJson = nonOptionalJSON.get("where");
	    if (wheresJson != null && !(wheresJson instanceof JSONArray)) {
	        throw new ParseException("Was expecting an array of dimension names, got '"+wheresJson+"'");
	    }
	    Object groupsJson = nonOptionalJSON.get("group");
	    if (groupsJson != null && !(groupsJson instanceof JSONArray)) {
	    	throw new ParseException("Was expecting an array of dimension names, got '"+groupsJson+"'");
	    }
	    this.choices = parseJsonOpts((JSONArray)wheresJson,(JSONArray)groupsJson);
	}
    
    public QueryPattern(DataDef types, WhereGroupOptionVector whereGroupOpts) {
    	this.types = types;
    	this.choices = whereGroupOpts;
    }
        
    public QueryPattern(DataDef types, CubeDefinition cube) {
    	this(types, new WhereGroupOptionVector(types,cube));
    }
    
    /**
     * The TreeSet drops patterns that compare equal, so cubes with identical flags produce one
     * pattern, ordered by the vector's compareTo.
     */
    public static Collection<QueryPattern> make(DataDef types, Collection<CubeDefinition> cubes) {
    	Collection<QueryPattern> patterns = new TreeSet<QueryPattern>();
    	for (CubeDefinition cube : cubes) {
    		patterns.add(new QueryPattern(types, cube));
    	}
    	return patterns;
    }
    
    /**
     * force must have at least choices.size() entries. Each where flag is kept and each group flag
     * is replaced by force[i]. If nothing changed, this instance is returned.
     */
    public QueryPattern forceGroup(boolean[] force) {
    	if (force==null) return this;
    	WhereGroupOptionVector newOpts = this.choices.clone();
		for (int i=0; i<choices.size(); i++) {
    		WhereGroupOption currentOpt = choices.get(i);
    		newOpts.set(i,WhereGroupOption.get(currentOpt.where,force[i]));
    	}
    	if (choices.equals(newOpts)) return this;
    	return new QueryPattern(types,newOpts);
    }
    
    /**
     * Turns grouping into filtering: a dimension marked where, group or both becomes where-only.
     * Example: (where=false, group=true) becomes (true, false).
     */
    QueryPattern groupToWhere() {
    	WhereGroupOptionVector newOpts = new WhereGroupOptionVector(choices.size());
    	for (int dimIndex=0; dimIndex<choices.size(); dimIndex++) {
    		newOpts.set(dimIndex, WhereGroupOption.get(
    				choices.get(dimIndex).where | choices.get(dimIndex).group,
    				false));
    	}
		return new QueryPattern(types,newOpts);
    }
    
    /**
     * Returns this instance when the dimension is already in the requested state.
     */
    QueryPattern forceGroup(int forceDimIndex, boolean state) {
    	if (choices.get(forceDimIndex).group==state) return this;
    	WhereGroupOptionVector newOpts = this.choices.clone();
    	WhereGroupOption current = choices.get(forceDimIndex);
		newOpts.set(forceDimIndex,WhereGroupOption.get(current.where, state));
    	return new QueryPattern(types,newOpts);
    }
        
    private JSONArray optionsToJsonArray(WhereGroupOptionVector opts, boolean where) {
        JSONArray a = new JSONArray();
        for(int i=0; i<opts.size(); i++) {
        	if (where ? opts.get(i).where : opts.get(i).group) {
                a.add(types.dims[i].name);
            }
        }
        return a;
    }
    
    /**
     * Names may carry parameters; ParseUtils.nameParams splits them off and only the key is looked
     * up. Index sets make duplicate names harmless, and dimension i then takes its flags from
     * membership in each set.
     */
    private WhereGroupOptionVector parseJsonOpts(JSONArray wheresJson, JSONArray groupsJson) {
    	WhereGroupOptionVector choices = new WhereGroupOptionVector(types.length);
        Set<Integer> whereDims = new HashSet<Integer>();
        if (wheresJson != null) {
            for (Object name : wheresJson) {
            	Pair<String,String> namePair = ParseUtils.nameParams(name.toString());
                whereDims.add(types.indexOf(namePair.getKey()));
            }
        }
       	Set<Integer> groupDims = new HashSet<Integer>(); 
        if (groupsJson != null) {
            for (Object name : groupsJson) {
            	Pair<String,String> namePair = ParseUtils.nameParams(name.toString());
                groupDims.add(types.indexOf(namePair.getKey()));
            }
        }
        for (int i=0; i<types.length; i++) {
        	choices.set(i, WhereGroupOption.get(whereDims.contains(i), groupDims.contains(i)));
        }
		return choices;
    }

	/**
	 * Lists dimension names in index order, in the same shape the private constructor parses.
	 */
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.put("where", optionsToJsonArray(choices,true));
		json.put("group", optionsToJsonArray(choices,false));
		return json;
	}

	public String toString() {
		return JsonHelper.jsonOneLine(json());
	}
	
	/**
	 * Example: dimension a with where, and b with where and group, give WHERE a, b GROUP BY b,
	 * with the names passed through AQL.asIdentifierString. With no flags set, the result is
	 * empty.
	 */
	public String toAQLString() {
	    StringBuilder wheres = new StringBuilder();
	    StringBuilder groups = new StringBuilder();
	    for (int dimIndex=0; dimIndex<choices.size(); dimIndex++) {
	    	String dimName = AQL.asIdentifierString(types.dimNames[dimIndex]);
	        if (choices.get(dimIndex).where) {
	            appendCommaSeparated(wheres, dimName);
	        }
	        if (choices.get(dimIndex).group) {
                appendCommaSeparated(groups, dimName);
            }
	    }
	    
        StringBuilder builder = new StringBuilder();

        if (wheres.length() > 0) {
            builder.append("WHERE ").append(wheres.toString());
        }
        
        if (groups.length() > 0) {
            if (wheres.length() > 0) {
                builder.append(" ");
            }

            builder.append("GROUP BY ").append(groups.toString());
        }

        return builder.toString();
	}
	
	private void appendCommaSeparated(StringBuilder builder, String str) {
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(str);
	}
	
    /**
     * where and group must be at least types.length long, indexed like the dimensions. A range
     * dimension used by the pattern in either role passes when the query gives a value in either
     * array. Every other dimension must match exactly: a value is present only when its flag is
     * set. Example: a non-range dimension with where=true fails when where[i] is null.
     */
    public boolean matches(Object[] where, Object[] group) {
        for (int i = 0; i < types.length; i++) {
            if (types.dims[i] instanceof AbstractRangeDim &&
                (choices.get(i).where || choices.get(i).group)) {
                if (where[i] == null && group[i] == null) {
                    return false;
                }
            } else {
                if (!matchesWhere(i, where[i])) {
                    return false;
                }
                if (!matchesGroup(i, group[i])) {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * True exactly when the presence of a where value agrees with the where flag.
     */
    private boolean matchesWhere(int i, Object where) {
        if (where == null) {
            if (choices.get(i).where) {
                return false;
            }
        } else if (!choices.get(i).where) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks only grouping, across all dimensions, and ignores where flags.
     */
    public boolean matchesGroup(Object[] group) {
        for (int i = 0; i < types.length; i++) {
        	if (!matchesGroup(i, group[i])) return false;
        }
        return true;
    }
    
    private boolean matchesGroup(int i, Object group) {
        if (group == null) {
            if (choices.get(i).group) {
                return false;
            }
        } else if (!choices.get(i).group) {
            return false;
        }
    	return true;
    }

    /**
     * Dimensions are matched by id rather than position, so a reordered DataDef keeps each flag
     * pair. A dimension absent from newTypes is dropped when the choices do not depend on it;
     * otherwise null is returned. Slots for dimensions new to newTypes keep the vector's defaults.
     */
    public QueryPattern revalidate(DataDef newTypes) {
        WhereGroupOptionVector newOpts = new WhereGroupOptionVector(newTypes.length);
        Dimension<?,?>[] dims = types.dims;
        for (int i=0; i<types.length; i++) {
            Dimension<?,?> dim = dims[i];
            if (!newTypes.hasDimension(dim.id)) {
                if (choices.dependsOn(types, dim.id)) {
                    return null;
                } else {
                    continue;
                }
            }
            int dimIndex = newTypes.indexOf(dim.id);
            newOpts.set(dimIndex, choices.get(i));
        }

        return new QueryPattern(newTypes, newOpts);
    }

	/**
	 * Always returns a new instance, even when group was already set, unlike forceGroup(int,
	 * boolean).
	 */
	public QueryPattern ensureMustGroup(int dimIndex) {
		WhereGroupOptionVector newOpts = choices.clone();
		newOpts.set(dimIndex, WhereGroupOption.get(choices.get(dimIndex).where, true));
		return new QueryPattern(types,newOpts);
	}
	
	/**
	 * Toggles only the group flag of one dimension and keeps its where flag.
	 */
	public QueryPattern flipGroup(int dimIndex) {
	    WhereGroupOptionVector newOpts = choices.clone();
	    WhereGroupOption wgo = choices.get(dimIndex);
	    newOpts.set(dimIndex, WhereGroupOption.get(wgo.where, !wgo.group));
	    return new QueryPattern(types,newOpts);
	}
	
	/**
	 * Treats null as greater than every pattern, so non-null patterns sort first.
	 */
	public int compareTo(QueryPattern o) {
	    if (o == null) {
	        return -1;
	    }
	    return choices.compareTo(o.choices);
	}
	
	public boolean isGroupOnDimension(int dimIndex) {
		return choices.get(dimIndex).group;
	}
	
	public WhereGroupOptionVector getChoices() {
		return choices;
	}

	/**
	 * Uses only choices, which keeps it consistent with equals; types is ignored by both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((choices == null) ? 0 : choices.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryPattern other = (QueryPattern) obj;
		if (choices == null) {
			if (other.choices != null)
				return false;
		} else if (!choices.equals(other.choices))
			return false;
		return true;
	}
	
}
