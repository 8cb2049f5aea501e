/*
 * Turns text into event records and small syntax pieces. makeEventParser picks a whitespace,
 * JSON-array, JSON-object or fragment parser from a type string such as "json" or "frag(a;b;_)".
 * FragmentEventParser remaps whitespace tokens onto dimension positions and joins tokens that
 * share a position. The remaining static helpers handle name(params) specs, ranges like [1,5),
 * quote-aware splitting and whitespace searches. nameParams feeds capitaliseFirst and the fragment
 * branch of makeEventParser, and minNonNeg and max back the index searches.
 */
package com.brivavel.util;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.model.DataDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * UTILITY STRING PARSING METHODS
 */
public class ParseUtils {

	/**
	 * Used by the static helpers and by the parser that parseJsonMap builds; FragmentEventParser
	 * keeps its own logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ParseUtils.class);
	
	/** 
	 *  Find the index of the first occurrence of 'q' in 'str' that is surrounded by whitespace. <p>
	 */
	@Deprecated
	public static int indexOfIsolated(String str, String q) {
		if (q==null || str==null)
			return -1;
		int qLen = q.length();
		int i=-1;
		do {
			i=str.indexOf(q,i+1);
			if (i<0) return -1;
			// Positions before the start or past the end count as white, so a match at either edge
			// qualifies. For str "ab a" and q "a", the match at 0 is followed by 'b' and skipped,
			// and 3 is returned; continue re-tests the loop condition and resumes the search from
			// i+1.
			if (!isWhiteAt(str,i-1)) continue;
			if (!isWhiteAt(str,i+qLen)) continue;
			return i;
		} while (i>=0);
		return -1;
	}
	

	public static String capitaliseFirst(String npStr) {
		// Only the name part of "name(params)" goes through Utils.toUpperCase, so "sum(x)" becomes
		// that name followed by "(x)".
		Pair<String, String> firstMeasure = nameParams(npStr);
		if (firstMeasure==null) return null;
		firstMeasure.setFst(Utils.toUpperCase(firstMeasure.getKey()));
		return toStringNameParams(firstMeasure);
	}

	public static String toStringNameParams(
			Pair<String,String> fieldSpec) {
		if (fieldSpec==null) return null;
		assert fieldSpec.getKey()!=null;
		// This reverses nameParams: (a, null) gives "a" and (a, "b;c") gives "a(b;c)".
		if (fieldSpec.getValue()==null) return fieldSpec.getKey();
		return fieldSpec.getKey() + "("+fieldSpec.getValue()+")";
	}

	@Deprecated
	public static String reSeparate(String str, char chr) {
		if (str==null) return null;
		String spacer = chr + " ";
		// StringTokenizer skips empty pieces between repeated separators. Pieces that Utils.strip
		// maps to null are dropped, and the rest are joined by the separator plus one space.
		StringTokenizer st = new StringTokenizer(str,Character.toString(chr));
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		while (st.hasMoreTokens()) {
			String token = Utils.strip(st.nextToken());
			if (token==null) continue;
			if (first)
				first = false;
			else 
				sb.append(spacer);
			sb.append(token);
		}
		return sb.toString();
	}
	
	public final static EventParser makeEventParser(DataDef types, String type) {
		if (type==null)
			return null;
		// Matching ignores case via Parameters.locale. JSON_ARRAY must be tested before JSON,
		// because it also starts with JSON.
		String uStr = type.toUpperCase(Parameters.locale);
		if ("WHITE".equals(uStr))
			return PARSE_WHITE;
		if (uStr.startsWith("JSON_ARRAY"))
			return PARSE_JSON_ARRAY;
		if (uStr.startsWith("JSON"))
			return parseJsonMap(types);
		if (uStr.startsWith("FRAG")) {
			// This uses the original type string, so fragment names keep their case. "frag(a;
			// b;_)" gives [a, b, _], and a type without parentheses gives a null array.
			Pair<String, String[]> nameParams = nameParamArray(type,true);
			if (nameParams.getValue()==null) // no details of how to separate
				throw new ParseException("Fragment parser requires fragment definition, but none found: '"+type+"'");
			return new FragmentEventParser(PARSE_WHITE,types,nameParams.getValue());
		}
		throw new IllegalArgumentException("Unknown parser type '"+type+"'");
	}

	public final static EventParser PARSE_JSON_ARRAY =
			new EventParser() {
				public Object[] parse(String str) {
					if (str==null) return null;
					// Input that json-smart parses to null is rejected, and objects are left to
					// the parser from parseJsonMap.
					Object obj = JSONValue.parse(str);
					if (obj==null)
						throw new IllegalArgumentException("Cannot parse as json '"+str+"'");
					if (!(obj instanceof JSONArray))
						throw new IllegalArgumentException("Event is object not array: "+str);
					JSONArray arr = (JSONArray) obj;
					return JsonHelper.asObjectArray(arr);
				}
			};

	public static final EventParser parseJsonMap(final DataDef types) {
		return new EventParser() {

			public Object parse(String str) {
				if (str==null) return null;
				Object obj = JSONValue.parse(str);
				if (obj==null)
					throw new IllegalArgumentException("Cannot parse as json '"+str+"'");
				if (!(obj instanceof JSONObject))
					throw new IllegalArgumentException("Event is array not object: "+str);
				JSONObject json = (JSONObject) obj;
				if (types==null) // no info about the type of the db, so return raw data
					return json;
				// Values follow the order of types.dimNames. A key present with a null value gives
				// a null entry, but an absent key drops the whole event.
				Object[] dimArr = new Object[types.dimNames.length];
				for (int i=0; i<dimArr.length; i++) {
					String dimName = types.dimNames[i];
					if (!json.containsKey(dimName)) {
						logger.warn("Missing value for dimension '"+dimName+"' in event "+str);
						return null;
					}
					dimArr[i] = json.get(dimName);
				}
				return dimArr;
			}
		};
	}

	public final static EventParser PARSE_WHITE = new EventParser() {
		public Object[] parse(String eve) {
			// Splitting uses only spaces and tabs, so newlines stay inside tokens; every element
			// is a String.
			String event = Utils.strip(eve);
			if (event==null) return null;
			
			StringTokenizer tokenizer = new StringTokenizer(event, " \t");
			List<String> list = new ArrayList<String>();
			while(tokenizer.hasMoreElements())
				list.add(tokenizer.nextToken());
	
			Object[] arr = new Object[list.size()];
			int index = 0;
			for (String str : list) 
				arr[index++] = str;
			return arr;
		}
	};
	
	/**
	 * dest[i] is the output position of input token i, or negative to drop it. inverted holds, for
	 * each output position, the input positions that feed it in ascending order.
	 */
	public static class FragmentEventParser implements EventParser {
		private static Logger logger = LoggerFactory.getLogger(FragmentEventParser.class);
		private final EventParser base;
		private final int[] dest;
		private int[][] inverted;
		
		public FragmentEventParser(EventParser base, DataDef types, String[] fragments) {
			this.base = base;
			dest = new int[fragments.length];
			for (int i=0; i<fragments.length; i++) {
				// "_" and "-" mark tokens to ignore; any other name takes its position from
				// types.indexOf.
				if (fragments[i].equals("_") || fragments[i].equals("_") || fragments[i].equals("-")) // ignore
					dest[i]=-1;
				else
					dest[i]=types.indexOf(fragments[i]);
			}
			buildInvertedIndex();
		}

		/**
		 * dest is kept as passed, not copied, and must feed every output position from 0 up to its
		 * largest entry.
		 */
		public FragmentEventParser(EventParser base, int[] dest) {
			this.base = base;
			this.dest = dest;
			buildInvertedIndex();
		}

		private void buildInvertedIndex() {
			Map<Integer,List<Integer>> from = new HashMap<Integer, List<Integer>>();
			// Because this starts at 0, output 0 must be fed even when every entry of dest is
			// negative, otherwise the constructor throws.
			int maxOutputIndex=0;
			for (int i=0; i<dest.length; i++) {
				int output = dest[i];
				if (output<0)
					continue;
				List<Integer> fromList = from.get(output);
				if (fromList==null) {
					fromList = new ArrayList<Integer>();
					from.put(output,fromList);
				}
				fromList.add(i);
				maxOutputIndex = Math.max(maxOutputIndex,output);
			}
			inverted = new int[maxOutputIndex+1][];
			// For example, dest [0,1,1,-1] gives inverted [[0],[1,2]], while dest [1,-1] throws
			// because nothing maps to output 0.
			for (int output=0; output<=maxOutputIndex; output++) {
				final List<Integer> fromList = from.get(output);
				if (fromList==null)
					throw new IllegalArgumentException("Cannot construct fragment parser with "
							+ "fragment destinations '"+Arrays.toString(dest)+"' -- no "
							+ "fragments map to output dimension "+output);
				inverted[output] = new int[fromList.size()];
				int index = 0;
				for (Integer i : fromList)
					inverted[output][index++] = i;
			}
		}

		@Override
		public Object parse(String event) {
			// base must return Object[], which PARSE_WHITE, the base used by makeEventParser,
			// does.
			Object[] data = (Object[]) base.parse(event);
			if (data==null) return null;
			// A length mismatch is only logged: missing tokens become null outputs below, and
			// surplus tokens are ignored.
			if (data.length!=dest.length)
				logger.warn("Data has incorrect length: should be "+dest.length+" but was "+data.length);
			Object[] obj = new Object[inverted.length];
			for (int i=0; i<obj.length; i++) {
				int[] from = inverted[i];
				// A single source is copied, or null when the event is too short, and several
				// sources are joined by single spaces. Tokens x y z w with dest [0,1,1,-1] give
				// [x, "y z"]; rows are ascending, so checking the last source catches a short
				// event.
				if (from.length==1)
					obj[i] = from[0]<data.length ? data[from[0]] : null;
				else if (from[from.length-1]>=data.length)
					obj[i] = null; // a part is missing, so the column is missing as a whole
				else {
					//TODO some options for how to combine
					StringBuilder builder = new StringBuilder();
					for (int j=0; j<from.length; j++) {
						builder.append(data[from[j]]);
						if (j<from.length-1)
							builder.append(" ");
					}
					obj[i] = builder.toString();
				}
			}
			return obj;
		}
	}

	
	public final static int indexOfWhite(String sentence) {
		if (sentence==null) return -1;
		// This gives the earliest space, tab, newline or carriage return, or -1 if none occurs;
		// "ab\tc d" gives 2.
		return minNonNeg(new Integer[] {
				sentence.indexOf(' '),
				sentence.indexOf('\t'),
				sentence.indexOf('\n'),
				sentence.indexOf('\r')});
	}
	
	@Deprecated
	public final static int indexOfQuote(String sentence) {
		if (sentence==null) return -1;
		return minNonNeg(sentence.indexOf('\''),sentence.indexOf('"'));
	}	
	
	@Deprecated
	public static boolean isWhiteAt(String sentence, int i) {
		// A null string and positions outside it count as white, which lets indexOfIsolated accept
		// matches at either end.
		return (sentence==null) || (i<0) || (i>=sentence.length()) || isWhite(sentence.charAt(i));
	}

	@Deprecated
	public static boolean isWhite(char chr) {
		return chr==' ' || chr=='\t' || chr=='\r' || chr=='\n';
	}
	
	@Deprecated
	public final static int lastIndexOfWhite(String sentence) {
		if (sentence==null) return -1;
		// Each absent character contributes -1, so the result is -1 only when none of the four
		// occurs.
		return max(	sentence.lastIndexOf(' '),
					sentence.lastIndexOf('\t'),
					sentence.lastIndexOf('\n'),
					sentence.lastIndexOf('\r'));
	}
	
	public static String[] splitQuotedOnCommas(String str) {
		if (str==null) return null;
		// The lookahead splits only where an even number of double quotes follows to the end, that
		// is, outside double-quoted text; single quotes do not protect commas. a,"b,c",d splits
		// into a, "b,c" and d, and String.split drops trailing empty tokens.
		String[] tokens = str.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0; i<tokens.length; i++) {
			tokens[i] = Utils.strip(tokens[i]," \t");
			tokens[i] = stripQuote(tokens[i]);
		}
		return tokens;
	}
	
	public static String[] splitQuotedOnSpaces(String str) {
		if (str==null) return null;
		// Same rule as splitQuotedOnCommas, splitting at single spaces outside double quotes.
		String[] tokens = str.split("\\ (?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0; i<tokens.length; i++) {
			tokens[i] = Utils.strip(tokens[i]," \t");
			tokens[i] = stripQuote(tokens[i]);
		}
		return tokens;
	}
	
	public static String stripQuote(String str) {
		// One matching pair of double quotes, single quotes or backticks is removed. Strings
		// shorter than 2 stay unchanged, so a lone quote is kept, and mismatched ends such as 'a"
		// are left alone.
		if (str==null || str.length()<2) return str;
		if (str.endsWith("\"") && str.startsWith("\""))
			return str.substring(1,str.length()-1);
		if (str.endsWith("'") && str.charAt(0)=='\'')
			return str.substring(1,str.length()-1);
		if (str.endsWith("`") && str.startsWith("`"))
			return str.substring(1,str.length()-1);
		return str;
	}
	
	/** split a string into tokens, by white-space, while watching for quotes */
	public static String[] splitQuoted(String str) {
		if (str==null)
			return new String[0];
		int start = 0;
		boolean inWord = false;
		// A space means no quote is open; otherwise inQuote holds the character that will close
		// the word.
		char inQuote = ' ';
		List<String> tokenList= new ArrayList<String>();
		for (int i=0; i<str.length(); i++) {
			char chr = str.charAt(i);
			// Every character up to and including space counts as white, control characters
			// included.
			boolean isWhite = chr<=' ';
			// A double quote after a backslash is plain text, and a quote opens a word only at its
			// start, so the apostrophe in it's stays in the word.
			boolean isQuote = chr=='\''  ||  ((chr=='"') && (i==0 || str.charAt(i-1)!='\\'));
			
			// An unquoted word ends at white space, but a quoted word ends only at its own quote
			// character, which keeps spaces inside quotes.
			boolean endWord = (inWord && inQuote==' ' && isWhite)
				|| (isQuote && (inQuote==chr));
			boolean startWord = !inWord && !isWhite;
			if (endWord) {
				inWord=false;
				String word = str.substring(start,i);
				tokenList.add(word);
				// Together with the loop increment, this also skips the character after the
				// closing quote, so a "b c" d gives a, b c and d.
				if (inQuote!=' ')
					i++; //fast forward past the quote
				inQuote=' ';
			} else if (startWord) {
				inWord=true;
				if (isQuote) {
					start=i+1;
					inQuote=chr;
				} else
					start=i;
			} else if (!inWord) {
				start=i;
			}
		}
		// An unclosed word or quote runs to the end of the string, so a "b c gives a and b c.
		if (inWord) {
			String word = str.substring(start,str.length());
			tokenList.add(word);
		}
		return tokenList.toArray(new String[tokenList.size()]);
	}

	

	/**
	 *  Parse a range of the form [1,5) into (1,5).
	 * 
	 *  @param range The range to parse.
	 *  
	 *  @return A pair (m,n) where m and n are Strings.
	 *  Unspecified ranges are returned as null strings.
	 *  
	 *  @throws ParseException if the String could not be parsed.
	 *  
	 */
	public static  Pair<String, String> parseRange(String range) {
		if (range==null) return null;
		String rangeString = range;
		if (!isRange(rangeString))
			throw new ParseException("Cannot parse range '" + rangeString + "' -- expected '[$start,$end]'");
		// The kind of closing bracket is not recorded, so [1,5] and [1,5) give the same pair.
		rangeString = rangeString.substring(1, rangeString.length() - 1);
		logger.trace("q = '{}'", rangeString);
		int index = rangeString.indexOf(',');
		Pair<String, String> pair = new Pair<String, String>(null, null);
		// Of the comma-free ranges, only [] is accepted and returns (null, null); a range like [5]
		// throws.
		if (index < 0) {
if ("".equals(rangeString))
	return pair;
			throw new ParseException("Cannot parse range '" + rangeString + "'");
		}
		// The split is at the first comma only, so [1,2,3] yields "1" and "2,3", each passed
		// through Utils.strip.
		pair.setFst(Utils.strip(rangeString.substring(0, index)));
		pair.setValue(Utils.strip(rangeString.substring(index + 1)));
		logger.trace("Got range {}", pair);
		return pair;
	}

	
	
	/** does str look like "[.]" or "[.)" */
	public static boolean isRange(String str) {
		if (str==null || str.length()==0)
			return false;
		// The opening must be '[', so (1,5] is rejected even though ')' is accepted as a closing.
		if (str.charAt(0)!='[' || (!str.endsWith("]") && !str.endsWith(")")))
			return false;
		return true;
	}
	
	/** parse the object assuming that it is an integer. String or Number representation acceptable */
	public static Integer parseInt(Object obj) {
		if (obj==null) return null;
		if (obj instanceof Integer)
			return (Integer) obj;
		if (obj instanceof Long)
			return (int) ((Long)obj).longValue();
		if (obj instanceof String)
			return Integer.parseInt((String) obj);
		return Integer.parseInt(obj.toString());
	}
	
	public static Pair<String, String> nameParams(String nameParams) {
		if (nameParams==null) return null;
		// The first '(' is used and ')' must be the last character, so "f(a(b))" gives ("f",
		// "a(b)") and "f(a)x" throws.
		int index = nameParams.indexOf('(');
		if (index>=0) {
			int length = nameParams.length();
			if (nameParams.charAt(length-1)!=')')
				throw new ParseException("In nameParams '"+nameParams+"', found '(' at "+
						index+", but last character is not ')'");
			return new Pair<String, String>(nameParams.substring(0, index), 
					nameParams.substring(index+1, length-1));
		} else
			return new Pair<String, String>(nameParams,null);
	}

	@Deprecated
	public static Pair<String,String[]> nameParamArray(String dType) {
		return nameParamArray(dType,true);
	}
	public static Pair<String,String[]> nameParamArray(String dType, boolean stripSpaces) {
		Pair<String, String> nameParams = nameParams(dType);
		if (nameParams==null) return null;
		String type = nameParams.getKey();
		// Params are null only when there were no parentheses, which makeEventParser checks;
		// "frag()" yields an empty array instead.
		String[] params = paramList(nameParams.getValue(),stripSpaces);
		return new Pair<String, String[]>(type, params);
	}
	
	/** convert string 'a;b;c' into array [a,b,c] */
	private static String[] paramList(String semiColSeparated, boolean stripSpaces) {
		String[] params = null;
		if (semiColSeparated!=null) {
			// With stripSpaces, spaces also separate, so "a b;c" gives [a, b, c]; empty pieces are
			// skipped, so "a;;b" gives [a, b].
			StringTokenizer st3 = new StringTokenizer(semiColSeparated,stripSpaces?"; ":";");
			List<String> pList = new ArrayList<String>();
			while (st3.hasMoreTokens())
				pList.add(st3.nextToken());
			params = pList.toArray(new String[pList.size()]);
		}
		return params;
	}

	@Deprecated
	public static List<String> splitOnPrefix(String str, String prx, boolean caseSensitive) {
		String splittable = str;
		if (prx==null)
			throw new ParseException("Illegal prefix NULL");
		if (splittable==null) return null;

		List<String> tokens = new ArrayList<String>();
		String uStr = str;
		String prefix = prx;
		if (!caseSensitive) {
			uStr = splittable.toLowerCase(Parameters.locale);
			prefix = prx.toLowerCase(Parameters.locale);
		}
		if (!uStr.startsWith(prefix))
			throw new ParseException("Cannot split '"+splittable+"' on prefix '"+prefix+"' -- illegal start.");

		int end = 0;
		do {
			// The search starts after the chunk's own prefix, and the match index is relative to
			// rem, which is why prefix.length() is added. "AND a AND b" with prefix AND gives "AND
			// a" and "AND b".
			final String rem = uStr.substring(prefix.length());
			end = indexOfIsolated(rem,prefix);
			if (end < 0)
				end=uStr.length();
			else
				end+=prefix.length();
			String stripped = Utils.strip(splittable.substring(0,end));
			if (stripped!=null)
				if (caseSensitive? !stripped.equals(prefix) : !stripped.equalsIgnoreCase(prefix))
					tokens.add(stripped);
			splittable = splittable.substring(end);
			uStr = uStr.substring(end);
		} while (splittable.length()>0);	

		return tokens;
	}

	@Deprecated
	public static Pair<String, String> parseKeyValue(String str) {
		int index = str.indexOf(':');
		if (index<0) {
			logger.trace("':' not found, unset '{}'",str);
			// Without a colon, the method recurses once on str plus ':', so the whole string
			// becomes the key.
			return parseKeyValue(str+":");
		}
		logger.trace("found ':' at index {}",index);
		if (index<0)
			return parseKeyValue(str+":");
		// Key and value go through Utils.strip with space and both quote characters. Only the
		// first colon splits, so "a:b:c" gives key a and value b:c.
		String key = Utils.strip(str.substring(0,index)," \"'") ;
		String value = Utils.strip(str.substring(index+1)," \"'");
		return new Pair<String,String>(key, value);
	}

	/** split a string into components, where each component follows one of the fields
	 * (fields are matched case-insensitively). Text before the first field is stored under "_start".
	 * @param str input string
	 * @param field fields to split on
	 * @return a <code>Map</code> of the form (field, following text) */
	@Deprecated
	public static Map<String, String> splitOnFields(
			String str, String... field) {
		String splittable = Utils.strip(str);
		if (splittable==null) return null;
		String uStr = splittable.toUpperCase(Parameters.locale);
		int[] indices = new int[field.length];
		for (int index=0; index<field.length; index++) {
			// Positions are stored negated, so QuickSort's descending order lists fields by
			// ascending position. -length marks a null or absent field and sorts last, because a
			// found field gives at most 0.
			indices[index] = -splittable.length();
			if (field[index]!=null) {
				String fld = field[index].toUpperCase(Parameters.locale);
				indices[index]=-uStr.indexOf(fld);
				if (indices[index]>0) // field not present: move it to the end of the ordering
					indices[index]=-splittable.length();
			}
		}
		int[] ordered = QuickSort.sort(indices);
		Map<String,String> map = new HashMap<String, String>();
		// This is the earliest field position; when no field is found it equals the length, and
		// the whole string goes under _start.
		int sIndex = -indices[ordered[0]];
		if (sIndex>0)
			map.put("_start", splittable.substring(0,sIndex));
		for (int i=0; i<ordered.length; i++) {
			if (indices[ordered[i]]==-splittable.length())
				break;
			int fIndex = ordered[i];
			String key = field[fIndex];
			// Each value runs from the end of its field to the start of the next field. "select a
			// where b" with fields WHERE, SELECT yields " a " under SELECT and " b" under WHERE,
			// before Utils.strip; keys stay as passed.
			int start = -indices[ordered[i]] + key.length();
			int end = (i==ordered.length-1) 
					? splittable.length() : -indices[ordered[i+1]];

			String value = Utils.strip(splittable.substring(start,end));
			map.put(key,value);
		}
		return map;
	}
	

	/** Returns the minimum of a set of integers, where negative numbers are ignored. 
	 * So minNonNeg(2,-1,1)== 1 */
	public static int minNonNeg(Integer... num) {
		if (num==null || num.length==0)
			return -1;
		int number = num[0];
		for (int i=1; i<num.length; i++)
			number = ParseUtils.minNonNeg(number,num[i]);
		return number;
	}
	/** As minNonNeg(Integer...num) */
	public static int minNonNeg(int a, int b) {
		if (a<0) return b;
		if (b<0) return a;
		return Math.min(a,b);
	}
	public static int max(int... num) {
		if (num==null || num.length==0) {
			throw new IllegalArgumentException("Cannot find max of null or zero elements");
		} else {
			int max = num[0];
			for (int i=1; i<num.length; i++)
				max = Math.max(max,num[i]);
			return max;
		}
	}

}
