/*
 * Builds PreProcessor instances from two kinds of definition: parsed create-statements through
 * makeFromStatement and JSON objects through makeFromJSON, with JSON type strings resolved by
 * PreProcessorType.parse. Both paths pass the SchemaManager along as the event receiver directory.
 * Both also send Java and data-integrating kinds through the shared helpers makeJavaPP and
 * makeIntPP. Java pre-processors are created by reflection from a class name. Integrating ones
 * first turn their dimension definitions into an array or map definition, which then picks the
 * concrete pre-processor class. Missing fields and failed construction surface as
 * IllegalArgumentException, while an unknown type name raises ParseException from parse.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractCreatePreProcessorStatement;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegrateDimImpl;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegratingArrayPPDef;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegratingArrayPreProcessor;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegratingMapPPDef;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegratingMapPreProcessor;
import com.brivavel.analytics.preprocess.IntegrationPreProcessor.IntegratingPPDef;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.ScriptException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.mozilla.javascript.EvaluatorException;

public class PreProcessorFactory {

	/**
	 * Enumerated pre-processor types
	 *
	 */
	public static enum PreProcessorType {
		/**
		 * Each constant carries the parameter synopsis and help text that describe() prints, and
		 * the constant names are the canonical type strings that parse accepts.
		 */
		JAVA("<class>", "A User-defined Java pre-processor."),
		JAVASCRIPT("<script file>", "A JavaScript pre-processor using the provided script.  The script will receive a JSON blob called 'event' and must emit events using the function 'emit(endpoint, derived_event)'"),
		FORWARD("<dest> [<dest2> [<dest3>...]]", "Forward events to multiple endpoints"),
		TOKEN("<dest> <field_in> [<field_out>]", "Split the value of the named field_in of each event on ',' and send the resulting events to the given destination endpoint with the 'field_out' filled in.  The field in can also contain a JSONArray of values."),
		INTEGRATE("<dest> <spec>", "A Data Integrating pre-processor: Receive an event, run one or more queries to populate some or all of the output event dimensions.  The specification is a JSON array each dimension of which is a map containing two fields: \n   'query' -- a query string with n '?' wildcards\n   'bind' --- a list of input dimensions with which to populate the wildcards.\nThe bind list must match the number of wildcards in the query; the special query consisting only of a wildcard just substitutes the value of the bound dimension without attempting to run a query."),
		FLATTEN("<dest> <spec>", "A Flattening pre-processor moves elements from structured values into the top-level within an event.  For instance it can turn {\"a\": {\"b\":1, \"c\":10}, \"d\":\"name\"} into {\"b\":1, \"c\":10, \"d\":name}. Usage is to define a list of 'flatten' and 'expand' fields.  Each specification is as a string optionally with a 'prefix' string to prepend to every field name found within the object.  Expand assumes that the value associated to the field is an array, and will fork on these values (so that combinatorially many results can be produced!)");
		
		final String describeParams, describeText;
		
		PreProcessorType(String describeParams, String describeText) { this.describeParams = describeParams; this.describeText = describeText; }
		
		public void describe(String indent, PrintWriter writer) {
			Utils.describeCommand(writer, indent, name(), describeParams, describeText);
		}
		
		/**
		 * Maps a type string to a constant regardless of case: it is upper-cased with a fixed
		 * locale so the result does not depend on the default locale, tried against the constant
		 * names, then against a few aliases. For example 'tokenize' becomes 'TOKENIZE', fails
		 * valueOf and resolves to TOKEN through the alias list, while 'flatten' matches FLATTEN
		 * directly. A null input returns null and any other unmatched string throws
		 * ParseException.
		 */
		public static PreProcessorType parse(String str) {
			if (str == null) return null;
			String uStr = str.toUpperCase(Locale.UK);
			PreProcessorType type = null;
			// valueOf throws for strings that are not constant names; swallowing that lets the
			// alias checks below run.
			try { 
				type = PreProcessorType.valueOf(uStr); 
			} catch (IllegalArgumentException e) { 
				// ignore
			}
			if (type == null) {
				if ("JS".equals(uStr)) type = JAVASCRIPT;
				else if ("TOKENISE".equals(uStr) || "TOKENIZE".equals(uStr)) type = TOKEN;
				else if ("FORWARDING".equals(uStr)) type = FORWARD;
				else if ("INTEGRATING".equals(uStr) || "JOIN".equals(uStr) || "DATA_INTEGRATE".equals(uStr)) type = INTEGRATE;
				else throw new ParseException("Unknown pre-processor type '" + str + "'");
			}
			return type;
		}
		
	}

	private static IllegalArgumentException failedConstruction(Exception exn) {
		// Gives the three newInstance failures in makeJavaPP one exception type, keeping the
		// original message and cause.
		return new IllegalArgumentException("Failed to construct pre-processor: " + exn.getMessage(), exn);
	}
	
	/**
	 * Dispatches on the concrete statement subclass. Java classes get an empty JSONObject as their
	 * configuration because the statement carries only the class name, and JavaScript definitions
	 * load their script from the named file. Any other statement subclass throws
	 * IllegalArgumentException.
	 */
	public static PreProcessor makeFromStatement(SchemaManager schemaManager, AbstractCreatePreProcessorStatement stmt) {
		PreProcessor processor = null;
		if (stmt instanceof AbstractCreatePreProcessorStatement.UserDef) {
			AbstractCreatePreProcessorStatement.UserDef def = (AbstractCreatePreProcessorStatement.UserDef)stmt;
			processor = makeJavaPP(schemaManager, def.className, def.name, new JSONObject());
		} else if (stmt instanceof AbstractCreatePreProcessorStatement.JSDef) {
			AbstractCreatePreProcessorStatement.JSDef def = (AbstractCreatePreProcessorStatement.JSDef)stmt;
			processor = JSPreProcessor.fromFile(schemaManager, def.name, new File(def.file));			
		} else if (stmt instanceof AbstractCreatePreProcessorStatement.IntegrateDef) {
			AbstractCreatePreProcessorStatement.IntegrateDef def = (AbstractCreatePreProcessorStatement.IntegrateDef)stmt;
			// A fresh DataResource supplies the function the integrating pre-processor uses to run
			// its queries.
			DataResource resource = new DataResource(schemaManager);
			Function<String,Object> queryRunner = resource.queryRunner();
			// Statement-built integrations always take the map form, keyed by each dimension's
			// output name, so a later dimension with the same outDim replaces the earlier one.
			Map<String,IntegrateDimImpl> dimIntegrations = new HashMap<String, IntegrateDimImpl>();
			for (AbstractCreatePreProcessorStatement.IntegrateDimDef intDef : def.dimDefs) {
				IntegrateDimImpl intImpl = new IntegrateDimImpl(intDef);
				dimIntegrations.put(intDef.outDim, intImpl);
			}
			IntegratingMapPPDef ppDef = new IntegratingMapPPDef(def.name, def.destName, dimIntegrations);
			processor = makeIntPP(schemaManager, queryRunner, ppDef);
		} else if (stmt instanceof AbstractCreatePreProcessorStatement.FlattenDef) {
			AbstractCreatePreProcessorStatement.FlattenDef def = (AbstractCreatePreProcessorStatement.FlattenDef)stmt;
			processor = new FlattenPreProcessor(schemaManager, def.name, def.destName, def.flatten, def.expand);
		} else {
			throw new IllegalArgumentException("Unknown pre-processor type " + stmt.getClass().getSimpleName());
		}
		return processor;
	}
	
	/**
	 * Rebuilds a pre-processor from its JSON definition; a null definition yields null rather than
	 * an error. 'type' and 'name' are required for every kind and are checked before parsing, so
	 * parse never sees null here. The remaining keys depend on the type, and the whole object is
	 * handed to Java constructors and to the integrating and flattening builders so they can read
	 * their own keys.
	 */
	public static PreProcessor makeFromJSON(SchemaManager schemaManager, JSONObject json) {
		if (json == null) return null;
		String typeName = (String) json.get("type");
		String name = (String) json.get("name");
		if (typeName == null) throw new IllegalArgumentException("Missing field 'type' in pre-processor definition '" + json + "'");
		if (name == null) throw new IllegalArgumentException("Missing field 'name' in pre-processor definition '" + json + "'");
		
		PreProcessorType type = PreProcessorType.parse(typeName);
		PreProcessor processor = null;
		
		switch (type) {
		case JAVA:
			String className = (String) json.get("class");
			processor = makeJavaPP(schemaManager, className, name, json);
			break;
		case JAVASCRIPT:
			// The 'script' value goes straight to the JSPreProcessor constructor, whereas the
			// statement path uses fromFile with a file name; script errors are rethrown as
			// IllegalArgumentException with the cause kept.
			String javascript = (String) json.get("script");
			if (javascript == null) throw new IllegalArgumentException("Missing field 'script' in javascript pre-processor definition '" + json + "'");
			try {
				processor = new JSPreProcessor(schemaManager, name, javascript);
				break;
			} catch (ScriptException | EvaluatorException e) {
				throw new IllegalArgumentException("Cannot create javascript pre-processor: " + e.getMessage(), e);
			}
		case FORWARD:
			// 'dest' must be a JSON array here, and its entries are cast to String and copied in
			// order.
			JSONArray destArray = (JSONArray) json.get("dest");
			if (destArray == null) throw new IllegalArgumentException("Missing field 'dest' in forwarding pre-processor definition '" + json + "'");
			String[] endpointNames = new String[destArray.size()];
			for (int i=0; i<destArray.size(); i++) {
				String tableName = (String) destArray.get(i);
				endpointNames[i] = tableName;
			}
			processor = new ForwardingPreProcessor(schemaManager, name, endpointNames);
			break;
		case TOKEN:
			String tableName = (String) json.get("dest");
			if (tableName == null) throw new IllegalArgumentException("Cannot construct tokenizing pre-processor from " + json.toJSONString() + " -- no field " + "dest");
			String inField = (String) json.get("field_in");
			// 'field_out' may be absent; the tokenising constructor then writes tokens back into
			// 'field_in'.
			String outField = (String) json.get("field_out");
			if (inField == null) throw new IllegalArgumentException("Cannot construct tokenizing pre-processor from " + json.toJSONString() + " -- no field " + "field_in");
			processor = new TokenisingPreProcessor(schemaManager, name, tableName, inField, outField);
			break;
		case INTEGRATE:
			DataResource resource = new DataResource(schemaManager);
			Function<String,Object> queryRunner = resource.queryRunner();
			// Unlike the statement path, the JSON path lets the shape of 'integrations' decide
			// between the array and map forms.
			processor = makeIntPP(schemaManager, queryRunner, json);
			break;
		case FLATTEN:
			processor = FlattenPreProcessor.fromJSON(schemaManager, json);
			break;
		default:
			throw new IllegalArgumentException("Unknown pre-processor type " + type);
		}

		return processor;
	}
	
	/**
	 * Loads className and invokes its public constructor taking (SchemaManager, String,
	 * JSONObject). getConstructor sees only public constructors, and UserDefinedPreProcessor
	 * itself declares only (SchemaManager, String), so a subclass must declare this three-argument
	 * one. Lookup and construction failures, including an exception thrown inside the constructor,
	 * become IllegalArgumentException with the cause attached. An object that is not a
	 * UserDefinedPreProcessor is rejected after it has been built.
	 */
	public final static UserDefinedPreProcessor makeJavaPP(SchemaManager schemaManager, String className, String name, JSONObject json) {
		try {
			Class clazz = Class.forName(className);
			try {
				Constructor constructor = clazz.getConstructor(
						SchemaManager.class, 
						String.class, 
						JSONObject.class
						);
				Object obj;
				try {
					obj = constructor.newInstance(schemaManager, name, json);
				} catch (InstantiationException e) {
					throw failedConstruction(e);
				} catch (IllegalAccessException e) {
					throw failedConstruction(e);
				} catch (InvocationTargetException e) {
					throw failedConstruction(e);
				}
				if (!(obj instanceof UserDefinedPreProcessor)) throw new IllegalArgumentException("Class " + className + " is not an instance of PreProcessor");
				return (UserDefinedPreProcessor) obj;
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("Class " + className + " does not provide a constructor of type (SchemaManager, String, JSONObject)", e);
			} catch (SecurityException e) {
				throw new IllegalArgumentException("Class " + className + " does not provide a constructor of type (SchemaManager, String, JSONObject)", e);
			}
		} catch (ClassNotFoundException e1) {
			throw new IllegalArgumentException("Cannot create pre-processor for class " + className + " -- class not found", e1);
		}
	}
	
	/*-------------------------------------------------------------- Creating integrating PPs.  Beware -- convoluted repetitive code ahead ----------------------------------*/
	public static IntegratingPPDef makeIntegrationPP(JSONObject jsonDef) {
		// Builds the definition form from the shape of 'integrations'. An array gives an
		// IntegratingArrayPPDef whose list keeps the array order. An object gives an
		// IntegratingMapPPDef keyed by its keys, so {"city": {...}} maps "city" to the
		// implementation built from {...}. 'name' and 'dest' are read but not checked here, and
		// any other shape of 'integrations' throws.
		String name = (String) jsonDef.get("name");
		String destName = (String) jsonDef.get("dest");
		Object obj = jsonDef.get("integrations");
		if (obj == null) throw new IllegalArgumentException("Missing parameter 'integrations") ;
		if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			List<IntegrateDimImpl> dimIntegrations = new ArrayList<IntegrateDimImpl>();	
			for (Object objDimDef : array) {
				// Each element must itself be a JSON object describing one dimension.
				JSONObject jsonDimDef = (JSONObject)objDimDef;
				dimIntegrations.add(new IntegrateDimImpl(jsonDimDef));
			}
			return new IntegratingArrayPPDef(name, destName, dimIntegrations);			
		} else if (obj instanceof JSONObject) {
			JSONObject json = (JSONObject)obj;
			Map<String,IntegrateDimImpl> dimIntegrations = new HashMap<String, IntegrateDimImpl>();
			for (Entry<String,Object> entry : json.entrySet()) {
				JSONObject jsonDimDef = (JSONObject)entry.getValue();
				dimIntegrations.put(entry.getKey(), new IntegrateDimImpl(jsonDimDef));
			}
			return new IntegratingMapPPDef(name, destName, dimIntegrations);			
		} else {
			throw new IllegalArgumentException("To make a data integrating pre-processor, you must provide an array or map for property 'integrations'");
		}
	}
	
	public static IntegrationPreProcessor makeIntPP(EventReceiverDirectory directory, Function<String,Object> queryRunner, JSONObject json) {
		// makeIntegrationPP returns only the array and map definitions, so whatever is not the
		// array form is the map form; the cast selects the matching overload at compile time.
		IntegratingPPDef ppDef = makeIntegrationPP(json);
		if (ppDef instanceof IntegratingArrayPPDef) {
			return makeIntPP(directory, queryRunner, (IntegratingArrayPPDef)ppDef);
		} else {
			return makeIntPP(directory, queryRunner, (IntegratingMapPPDef)ppDef);
		}
	}
	
	/**
	 * Both typed overloads only pick the pre-processor class for the definition form, passing the
	 * directory and query runner through unchanged.
	 */
	public static IntegrationPreProcessor makeIntPP(EventReceiverDirectory directory, Function<String, Object> queryRunner, IntegratingMapPPDef def) {
		return new IntegratingMapPreProcessor(directory, queryRunner, def);
	}
	
	public static IntegrationPreProcessor makeIntPP(EventReceiverDirectory directory, Function<String, Object> queryRunner, IntegratingArrayPPDef def) {
		return new IntegratingArrayPreProcessor(directory, queryRunner, def);		
	}
	
}
