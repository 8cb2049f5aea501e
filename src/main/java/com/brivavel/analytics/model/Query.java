/*
 * Holds one data request: table, response format, selected columns, parameter filters, and
 * optional grouping and limit. It renders the request in three forms. Both constructors end by
 * flattening the fields into plainQueryParams, so that map has to be built after every other field
 * is set. json() builds a JSON form once and caches it, and toString pretty-prints that form.
 * toAQLString writes a SELECT statement with optional WHERE, GROUP BY and LIMIT clauses.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class Query implements JSONic, AQLPrintable {
	
	public final String table;
	
	/**
	 * Defaults to application/json in the list-based constructor; the JSON constructor keeps
	 * whatever the object holds, including null.
	 */
	public final String format;
	/** Query select list. Must be non-null and non-empty. */
	public final List<String> select;
	/** Query parameters. The values must always be strings. */
	public final Map<String,String> params;
	/** The group list. May be null*/
	public final List<String> group;
	/** The limit on the number of results. May be null.*/
	public final String limit;
	/** Map of plain query parameters, including the parameters 'limit', 'group' and 'select'. */
	public final Map<String,String> plainQueryParams;
	
	// Memoized json
	private JSONObject json;
	
	/**
	 * A null or empty group list is stored as null, so later code needs only a null check. The
	 * asserts run only when assertions are enabled.
	 */
	public Query(String table, String format, List<String> select, Map<String,String> map, 
			List<String> _group, String limit) {
		this.table = table;
		this.format = format == null ? "application/json" : format;
		assert select != null && !select.isEmpty();
		this.select = select;
		this.params = map;
		if (_group==null || _group.isEmpty()) {
			this.group = null;			
		} else {
			this.group = _group;			
		}
		this.limit = limit;
		assert params != null;
		assert table != null;
		// Must come last, because buildDataResourceParams reads params, group, limit and select.
		plainQueryParams = buildDataResourceParams();
	}
	
	/**
	 * Reads the keys that buildJSON writes, with the parameters under 'values'. Unlike the other
	 * constructor, format gets no default here and group is not normalised.
	 */
	public Query(JSONObject jo) {
		this.table = Utils.toString(jo.get("table"));
		this.format = Utils.toString(jo.get("format"));
		this.select = JsonHelper.getStringList(jo,"select");
		this.group = JsonHelper.getStringList(jo,"group");
		this.limit = Utils.toString(jo.get("limit"));
		this.params = JsonHelper.getStringMap(jo, "values");
		plainQueryParams = buildDataResourceParams();
	}
	
	private JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		json.put("table", table);
		json.put("format", format);
		json.put("select", JsonHelper.asJSON(select));
		json.put("values", JsonHelper.asJSON(params));
		// Optional keys are left out rather than written as null.
		if (group!=null) json.put("group", JsonHelper.asJSON(group));
		if (limit!=null) json.put("limit", limit);

		return json;
	}
	
	
	/**
	 * Copies params into a new map, then adds 'group', 'limit' and 'select', which overwrite any
	 * parameter with the same key. Example: select [a,b], group [c] and limit "10" add select=a,b,
	 * group=c and limit=10.
	 */
	private Map<String, String> buildDataResourceParams() {
		Map<String,String> newParams = new HashMap<String, String>();
		if (params != null) newParams.putAll(params);
		if (group != null) {
			String gl = StringUtils.join(group, ",");
			newParams.put("group", gl);
		}
		if (limit != null) {
			newParams.put("limit", limit);
		}
		String sl = StringUtils.join(select, ",");
		newParams.put("select", sl);
		return newParams;
	}

	/**
	 * Built on the first call and cached; callers receive the cached object itself. There is no
	 * synchronisation, so concurrent first calls may each build one.
	 */
	public JSONObject json() {
		if (json == null) {
			json = buildJSON();
		}
		return json;
	}
	
	public String toString() {
		return JsonHelper.json(json(), 1);
	}
	
	@Override
	public String toAQLString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("SELECT ").append(StringUtils.join(select, ","));
        builder.append(" from ").append(AQL.asIdentifierString(table));
        
        // params must be non-null here. Each entry becomes key=value, with the value passed
        // through AQL.asAQLString and entries joined by AND in the map's iteration order.
        if (params.size() != 0) {
            builder.append(" WHERE ");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(entry.getKey()).append("=").append(AQL.asAQLString(entry.getValue()));
                builder.append(" AND ");
            }
            // drop the trailing " AND "
            builder.setLength(builder.length() - 5);
        }

        if (group != null && !group.isEmpty()) {
            builder.append(" GROUP BY ").append(asAQLGroupList(group));
        }
		if (limit != null) {
            // The limit string is appended verbatim.
            builder.append(" LIMIT " + limit);
        }
		
        return builder.toString();
    }
	
    /**
     * Converts each group through GroupOrder.asAQLGroup and joins them with ", "; the hasNext
     * check avoids a trailing separator. An empty list yields an empty string.
     */
    public static String asAQLGroupList(List<String> groups) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> groupIterator = groups.iterator();
        while (groupIterator.hasNext()) {
            String group = groupIterator.next();
            builder.append(GroupOrder.asAQLGroup(group));
            if (groupIterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }
}
