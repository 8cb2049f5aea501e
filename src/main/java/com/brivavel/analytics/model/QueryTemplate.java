/*
 * Bundles query patterns under one composite select. It also builds collections of such templates
 * keyed by the select's AQL text. Templates from JSON or from cube definitions whose selects
 * render to the same AQL are combined into one template holding all their patterns. The AQL string
 * therefore acts as a template's identity. The fields tableName, types, patterns and select, and
 * addAll, are inherited from AbstractTemplate.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.antlr.runtime.RecognitionException;

public class QueryTemplate extends AbstractTemplate<QueryTemplate,AbstractCompositeSelect> {
		
	/**
	 * Returns a one-element set holding the pattern from QueryPattern.makeTrivial.
	 */
	public static final Set<QueryPattern> makeTrivialPatterns(DataDef types) {
		HashSet<QueryPattern> s = new HashSet<QueryPattern>();
		s.add(QueryPattern.makeTrivial(types));
		return s;
	}
	
	public QueryTemplate(String tableName, DataDef types, Collection<QueryPattern> patterns, AbstractCompositeSelect select) {
		super(tableName, types, patterns, select);
	}
	
	/**
	 * Puts the patterns in a new TreeSet, so the copy's patterns are sorted, deduplicated by
	 * compareTo, and can grow without touching this template's collection. types and select are
	 * shared.
	 */
	public QueryTemplate copy() {
		Collection<QueryPattern> patterns = new TreeSet<QueryPattern>();
		patterns.addAll(this.patterns);
		return new QueryTemplate(tableName, types, patterns, getSelect());
	}
	
	public Collection<QueryPattern> patterns() {
		return patterns;
	}
	
	/**
	 * Keys each template by its select's AQL, and a later template with the same AQL replaces an
	 * earlier one. LinkedHashMap keeps array order, and a null array yields an empty map.
	 */
	public static Map<String,QueryTemplate> mapFromTemplates(QueryTemplate[] templates) {
		Map<String,QueryTemplate> qtMap = new LinkedHashMap<String, QueryTemplate>();
		if(templates != null) {
			for(QueryTemplate qt : templates) {
				qtMap.put(qt.getSelect().toAQLString(), qt);
			}
		}
		return qtMap;
	}
	
	/**
	 * Updates qtMap in place. Cubes are grouped by select expression, and each group is turned
	 * into patterns and a composite select. When qtMap already holds a template under that
	 * select's AQL, a copy receives the new patterns. The stored template object is thus replaced
	 * rather than modified. Each written template is then validated by its own select.
	 */
	public static void merge(Map<String,QueryTemplate> qtMap, Collection<CubeDefinition> cubes, 
			String tableName, DataDef types, boolean isIdempotent) {
		Map<SelectExpression,Collection<CubeDefinition>> cubeMap = CubeDefinition.mergeBySelectExpression(cubes,tableName);
		Map<SelectExpression,Collection<QueryPattern>> patternMap = new LinkedHashMap<SelectExpression, Collection<QueryPattern>>();
		for (Map.Entry<SelectExpression, Collection<CubeDefinition>> entry : cubeMap.entrySet()) {
			SelectExpression expr = entry.getKey();
			Collection<CubeDefinition> selCubes = entry.getValue();
			Collection<QueryPattern> patterns = QueryPattern.make(types,selCubes);
			patternMap.put(expr,patterns);
		}
		for (Map.Entry<SelectExpression, Collection<QueryPattern>> entry : patternMap.entrySet()) {
			SelectExpression expr = entry.getKey();
			Collection<QueryPattern> patterns = entry.getValue();
			AbstractCompositeSelect cs = SelectFactory.makeFromSelectExpression(expr, types, isIdempotent);
			String aql = cs.toAQLString();
			QueryTemplate template = qtMap.get(aql);
			if (template==null) {
				template = new QueryTemplate(tableName, types, patterns, cs);
			} else {
				template = template.copy();
				template.addAll(patterns);
			}
			qtMap.put(aql,template);
			template.getSelect().validate(template);
		}
	}


	@Override
	protected QueryTemplate makeNewTemplate(DataDef types,
			Collection<QueryPattern> patterns, AbstractCompositeSelect select) {
		return new QueryTemplate(tableName, types, patterns, select);
	}
	
	/**
	 * Returns templates in first-seen order of their select AQL. A later template whose select was
	 * already seen has its patterns added to the first one, which is modified in place. The
	 * contains check on the list is linear, so cost grows with the square of the number of
	 * distinct selects.
	 */
	static QueryTemplate[] queryTemplatesFromJSON(String tableName, DataDef types, Collection<JSONObject> oArray, boolean isIdempotent) throws RecognitionException {
		List<String> orderedSelectKeys = new ArrayList<String>();
		HashMap<String,QueryTemplate> map = new HashMap<String,QueryTemplate>();
		for (JSONObject json : oArray) {
			List<QueryTemplate> tl = types.qtListFromJSON(tableName, json, isIdempotent);
			for (QueryTemplate t : tl) {
				String key = t.getSelect().toAQLString();
				if (orderedSelectKeys.contains(key)) {
					QueryTemplate existing = map.get(key);
					existing.addAll(t.patterns());
				} else {
					orderedSelectKeys.add(key);
					map.put(key,t);
				}
			}
		}
		QueryTemplate[] qt = new QueryTemplate[orderedSelectKeys.size()];
		for (int i=0; i<qt.length; i++) {
			String key = orderedSelectKeys.get(i);
			QueryTemplate t = map.get(key);			
			qt[i]=t;
		}
		return qt;
	}
	
	/**
	 * A 'patterns' key must hold a non-empty array of objects, each expanded through
	 * parseOptionalJSON. Without that key, the top-level object supplies 'where' and 'group'
	 * itself. A missing 'select' raises ParseException and an empty array raises
	 * IllegalArgumentException. Patterns are kept in a list, so duplicates remain here.
	 */
	public static QueryTemplate qtFromJSON(String tableName, DataDef types, JSONObject json, boolean isIdempotent) throws RecognitionException {
		Object selectObj = json.get("select");
		if (selectObj == null) throw new ParseException("Cannot find field 'select' in "+JsonHelper.jsonOneLine(json));
		AbstractCompositeSelect compSel = SelectFactory.parseCompSelect(Utils.toString(selectObj), types, isIdempotent);
		List<QueryPattern> patterns = new ArrayList<QueryPattern>();
        if (json.containsKey("patterns")) {
            Object patternObj = json.get("patterns");
            if (!(patternObj instanceof JSONArray)) throw new ParseException("Expected array of query patterns, but found '"+patternObj+"'");
            JSONArray patternArray = (JSONArray)patternObj;
            if (patternArray.isEmpty()) throw new IllegalArgumentException("Must define at least one valid Query Pattern.");
            for (Object patternOb : patternArray) {
            	if (patternOb instanceof JSONObject) {
            		patterns.addAll(QueryPattern.parseOptionalJSON(types, (JSONObject)patternOb));        
            	} else throw new ParseException("Expecting JSONObject, found '"+patternOb+"'");
            }
        } else {
            patterns.addAll(QueryPattern.parseOptionalJSON(types, json));
        }		
		return new QueryTemplate(tableName, types, patterns, compSel);
	}

}
