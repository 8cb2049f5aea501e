package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

/**
 * A base select of one SelectType with ordered name:value parameters. Its AQL text is cached and
 * rebuilt on every parameter change, and both toString and hashCode read that cached text.
 */
public class BaseSelect implements AQLPrintable {

    public static final BaseSelect COUNT;
    public static final BaseSelect DRILL;
    public static final BaseSelect DRILLTABLE;
    public static final BaseSelect EVENTCOUNT;
    public static final BaseSelect IDS;

    static {
        COUNT = new BaseSelect(SelectFactory.SelectType.COUNT);
        DRILL = new BaseSelect(SelectFactory.SelectType.DRILL);
        DRILLTABLE = new BaseSelect(SelectFactory.SelectType.DRILLTABLE);
        EVENTCOUNT = new BaseSelect(SelectFactory.SelectType.EVENTCOUNT);
        IDS = new BaseSelect(SelectFactory.SelectType.IDS);
    }

    /**
     * Parses in two stages: the lexer and parser build a tree, then the AqlJava tree walker turns
     * it into a BaseSelect. A recognition error is reported by the parser and then rethrown as a
     * ParseException that carries the input text.
     */
    public static BaseSelect parseAQL(String aql){
        CharStream charStream = new ANTLRStringStream(aql);
        AqlLexer lexer = new AqlLexer(charStream);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);
        try{
            AqlParser.baseSelectExpr_return parserResult = parser.baseSelectExpr();
            CommonTree ast = parserResult.getTree();
            AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
            return treeParser.baseSelectExpr();
        }
        catch(RecognitionException exn){
            parser.reallyReportError(exn);
            throw new ParseException("Cannot recognize AQL syntax '"+aql+"' -- "+exn.getMessage(), exn);
        }
    }

    /**
     * Keeps insertion order and duplicate names; the AQL text lists every entry in this order.
     */
    private final Collection<Pair<String,Object>> params = new ArrayList<Pair<String, Object>>();

    /**
     * Holds only the last value for each name, so get returns the latest value for a repeated name
     * while the AQL text still shows all of them.
     */
    private final Map<String,Object> paramMap = new HashMap<String, Object>();

    private final SelectFactory.SelectType type;
    
    /**
     * Create a new BaseSelect of the named type with no params.
     * @param _type the type of base select, as a string.
     */
    public BaseSelect(String _type){
        this(SelectFactory.SelectType.parseSelectType(_type));
    }
    
    /**
     * Create a new BaseSelect of the named type with no params
     * @param type the type of base select.
     */
    public BaseSelect(SelectFactory.SelectType type){
	// Delegates to the collection constructor so the AQL text is cached even when there are no
	// parameters.
	this(type, new LinkedList<Pair<String, Object>>());
    }
    
    /**
     * Create a new basic select with a single parameter.
     * @param type the type of select
     * @param param the single parameter, as a String:type pair.
     */
    public BaseSelect(SelectFactory.SelectType type, Pair<String,Object> param){
        this.type = type;
        if (param!=null) {
        	addParam(param);
        }
    }

    /**
     * Create a new basic select with a list of parameters.
     * @param type the type of select
     * @param params the parameters, as name:value pairs
     */
    public BaseSelect(SelectFactory.SelectType type, Collection<Pair<String,Object>> params){
	this.type = type;
	if(params!=null) {
	    for (Pair<String,Object> param : params){
	    	addParam(param);
	    }
	}
	cacheAQLString();
    }

    public Object get(String parameter){
        return paramMap.get(parameter);
    }

    public String getString(String parameter){
        return Utils.toString(get(parameter));
    }

    public Double getDouble(String parameter){
        return Utils.toDouble(get(parameter));
    }

    public Integer getInteger(String parameter){
        return Utils.toInteger(get(parameter));
    }

    /**
     * Return the type of this select.
     * @return the type of this select.
     */
    public SelectFactory.SelectType type(){
	return type;
    }

    /**
     * Return a copy of the parameters of this select, as name:value pairs.
     * @return the parameters of this select.
     */
    public Collection<Pair<String,Object>> params(){
	// Returns a copy so callers cannot add entries that would bypass paramMap and the cached text.
	return new ArrayList<Pair<String, Object>>(params);
    }

    /**
     * Final and the only mutation path, which keeps params, paramMap and the cached text in step.
     */
    protected final void addParam(Pair<String,Object> np){
        params.add(np);
        paramMap.put(np.getKey(), np.getValue());
        cacheAQLString();
    }

    public void addParam(String paramName, Object o){
        addParam(new Pair<String, Object>(paramName, o));
    }

    public void addDim(String paramName, String s){
        addParam(paramName, new Identifier(s));
    }

    public void addInt(String paramName, Integer i){
        addParam(paramName, i);
    }

    public String toString() {
        return toAQLString();
    }

    private String aqlText;

    private void cacheAQLString() {
        StringBuilder sb = new StringBuilder();
        // Underscores in the type name print as spaces. Parameter names are never printed, only
        // values, comma-separated inside brackets and in insertion order; with no parameters the
        // bare type name is printed.
        sb.append(type.name().replaceAll("_", " "));
        if (params != null && !params.isEmpty()) {
            sb.append("(");
            for(Iterator<Pair<String, Object>> it = params.iterator(); it.hasNext();) {
                sb.append(AQL.asAQLString(it.next().getValue()));
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append(")");
        }
        aqlText = sb.toString();
    }

    public String toAQLString() {
        return aqlText;
    }
    
    public JSONObject json(){
	JSONObject json = new JSONObject();
	json.put("type", type);
	for(Pair<String,Object> np : params){
	    // Values are written with toString, and a later duplicate name overwrites an earlier key.
	    json.put(np.getKey(), np.getValue().toString());
	}
	return json;
    }

    public int hashCode(){
        // Selects of the same type with the same parameter values in the same order hash alike,
        // even if the parameter names differ.
        return toAQLString().hashCode();
    }

    /**
     * Find the index of the select expression that matches this base select.
     * @param selects the select expressions to search
     * @return the matching index, or -1 if none matches
     */
    public int indexOfColumn(List<SelectExpression> selects){
        assert selects != null;
        int dimIndex = -1;
        Set<String> names = SelectFactory.getNames(this);
        // The dimIndex test ends the loop once the bracket pass sets an index, so the earliest
        // matching expression wins.
        for (int i = 0; dimIndex < 0 && i < selects.size(); i++) {
            String selStr = selects.get(i).toString();
            String selStrUnticked = selStr.replaceAll("`", "");
            String alias = selects.get(i).alias;
            if (alias == null) alias = selStr;
            for(String name : names) {
                if (selStr.equalsIgnoreCase(name) || selStrUnticked.equalsIgnoreCase(name) || alias.equalsIgnoreCase(name)) {
                    // exact match
                    dimIndex = i;
                    break;
                }
            }
            if (dimIndex >= 0) return dimIndex; // early return
            // check for brackets. Only correct if names is unary
            int j = selStr.indexOf('(');
            if (j >= 0) {
                // possible match if everything from the bracket on is the dim name
                selStr = selStr.substring(j);
                for(String name : names) {
                    if (selStr.equalsIgnoreCase(name)) {
                        // exact match
                        dimIndex = i;
                    }
                }            
            }
        }
        return dimIndex;
    }

}
