/*
 * Renders names and values as AQL text. Identifiers are backtick-quoted when they match a parser
 * token name or a reserved extra word, ignoring case. buildAQLString turns strings, numbers,
 * collections, maps, Components and AQLPrintable objects into literals, recursing through joinAQL
 * and asAQLString for nested elements. reportRecognitionException marks where a parse error
 * occurred within the source text.
 */
package com.brivavel.analytics.aql;

import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.model.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;

public class AQL {
	
	/**
	 * Words besides the parser's tokens that must be delimited when used as identifiers.
	 */
	private static final String[] extraTokens = new String[] { 
		"type", "var", "sum_sq", "sq", "property", "millis", 
		"milliseconds", "data_integrate", "dataintegrate", "integration", 
		"id", "drill_table", "dim", "cum", "correl", "correlation", 
		"covariance", "fill", "approximate", "idempotent"
		};

	/**
	 * Writes the text before the error column, then a newline and "^^^" left-padded to end three
	 * columns past that position, then the rest of the text directly after the carets. For "abc
	 * def" at column 4, the result is "abc ", a newline, "    ^^^def".
	 */
	public static String reportRecognitionException(String code,
			RecognitionException e) {
		StringBuilder problem = new StringBuilder(code.length() * 2);
		problem.append(code.substring(0, e.charPositionInLine));
		problem.append("\n").append(
				StringUtils.leftPad("^^^", e.charPositionInLine + 3));
		problem.append(code.substring(e.charPositionInLine));
		return problem.toString();
	}

	/**
	 * Render a given name as an identifier
	 */
	public static String asIdentifierString(String s) {
		// A name that is already wrapped in backticks is returned unchanged, so quoting twice is
		// harmless. For example, "Sum_Sq" becomes "`Sum_Sq`".
		if (s.startsWith("`") && s.endsWith("`"))
			return s;
		if (isToken(s))
			return "`" + s + "`";
		return s;
	}

	/**
	 * Is the string one of the tokens specially handled by AQL
	 */
	public static boolean isToken(String s) {
		for (String t : AqlJava.tokenNames)
			if (t.equalsIgnoreCase(s))
				return true;
		for (String t : extraTokens)
			if (t.equalsIgnoreCase(s))
				return true;
		return false;
	}
	
	/**
	 * Convert a collection of strings to a list of AQL identifiers.
	 */
	public static List<String> asIdentifiers(Collection<String> strings) {
		List<String> ret = new ArrayList<String>(strings.size());
		for (String s : strings)
			ret.add(asIdentifierString(s));
		return ret;
	}
	
	public static String stripBackticks(String ident) {
		if (ident == null) return null;
		// Removes every backtick in the string, including any in the middle, not only the
		// enclosing pair.
		return ident.replaceAll("`", "");
	}

	/**
	 * Convert a collection of strings to a comma-separated list of AQL identifiers.
	 */
	public static String asIdentifierList(Collection<String> strings) {
		StringBuilder b = new StringBuilder();
		Iterator<String> it = strings.iterator();
		while (it.hasNext()) {
			b.append(asIdentifierString(it.next()));
			if (it.hasNext())
				b.append(", ");
		}
		return b.toString();
	}
	
	public static String asAQLString(Object o) {
		if (o == null)
			return null;
		StringBuilder b = new StringBuilder();
		buildAQLString(b, o);
		return b.toString();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void buildAQLString(StringBuilder b, Object o) {
		if (o == null) return;
		// The order of these checks matters: AQLPrintable is tested first, so a printable
		// collection or map uses its own rendering, and Map.Entry is tested before Map.
		if (o instanceof AQLPrintable) {
			b.append(((AQLPrintable) o).toAQLString());
		} else if (o instanceof Number) {
			b.append(o);
		} else if (o instanceof String) {
			// Backslashes are escaped before quotes, so the backslash added before a quote is not
			// doubled. For example, it's becomes 'it\'s'.
			String s = ((String) o).replace("\\", "\\\\").replace("\'", "\\\'");
			b.append("'").append(s).append("'");
		} else if (o instanceof Collection) {
			Collection<Object> a = (Collection<Object>) o;
			b.append("[");
			b.append(joinAQL(a, ", "));
			b.append("]");
		} else if (o instanceof Map.Entry) {
			Map.Entry<Object, Object> m = (Map.Entry) o;
			buildAQLString(b, m.getKey());
			b.append(": ");
			buildAQLString(b, m.getValue());
		} else if (o instanceof Map) {
			Map<Object, Object> m = (Map) o;
			b.append("{");
			b.append(joinAQL(m.entrySet(),", "));
			b.append("}");
		} else if (o instanceof Component) {
			Component c = (Component) o;
			buildAQLString(b, c.value());
		} else {
			b.append(o.toString());
		}
	}

	public static String joinAQL(Collection<? extends Object> l, String sep) {
		if (l == null)
			return null;
		StringBuilder b = new StringBuilder();
		Iterator<? extends Object> it = l.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			// A null element makes asAQLString return null, and StringBuilder then appends the
			// text "null".
			b.append(asAQLString(o));
			if (it.hasNext())
				b.append(sep);
		}
		return b.toString();
	}

	public static String joinAQL(Object[] l, String sep) {
		if (l == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (int idx = 0; idx < l.length; idx++) {
			Object o = l[idx];
			b.append(asAQLString(o));
			// The separator goes after every index except the last, so an array with one element
			// has no separator.
			if (idx < l.length - 1)
				b.append(sep);
		}
		return b.toString();
	}

	public static final String COL_LAST_VALUE_TYPE = "LAST";
}
