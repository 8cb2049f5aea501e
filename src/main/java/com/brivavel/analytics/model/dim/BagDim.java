package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.BagCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.analytics.model.StringType;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dimension representing a set or bag of items.  When converting back to SQL format, this is represented by a JSON array.
 *
 */
public class BagDim extends Dimension<String, BagDim.BagType> {
	public static Logger logger  = LoggerFactory.getLogger(BagDim.class);

	private static NavigableSet<StringType> singleton(StringType o) {
		NavigableSet<StringType> ns = new TreeSet<StringType>();
		ns.add(o);
		return ns;
	}

	/**
	 * Convert a string to a set of items.  If the string is a JSON array, then each item in the array is a component
	 * of the row.  Otherwise we treat the entire string as a single component.
	 */
	public static NavigableSet<StringType> fromJSON(String str) {
		// An unparseable or non-array string becomes a single item holding the whole string.
		// Duplicate array elements collapse, and items end up in sorted order.
		Object o = JSONValue.parse(str);
		if (!(o instanceof JSONArray)) {
			return singleton(new StringType(str));
		}
		JSONArray a = (JSONArray) o;
		NavigableSet<StringType> l = new TreeSet<StringType>();
		for (Object oo : a) {
			String word = Utils.toString(oo);
			l.add(new StringType(word));
		}
		return l;
	}

	public static String toJSON(Collection<StringType> words) {
		return JsonHelper.jsonOneLine(words);
	}

	/**
	 * Immutable component representing a set of items.  Internally we use a sorted set to store the contents, and externally
	 * we represent the same data as an {@link StringType} object ({@link #jsonString}) using a JSON string representation
	 * (with elements in lexicographic order of course).
	 */
	public static class BagType extends Component<BagType, String> {

		/**
		 * The jsonString, single and hash fields are computed once from this set in the
		 * constructor. Changing the set afterwards would leave them stale, so it must not change
		 * after construction.
		 */
		public NavigableSet<StringType> words = null;
		StringType single = null;
		/**
		 * The JSON representation of the list of words, in canonical format.
		 */
		public final StringType jsonString;
		public BagType(StringType single) {
			this(singleton(single));
		}
		public BagType(NavigableSet<StringType> words) {
			this.words = words;
			// Because words is a sorted set, equal sets always give identical JSON text. Ordering,
			// equality, hashing, comparable bytes and serialisation all rely on this one string.
			jsonString = new StringType("", toJSON(words));
			// Only a bag of exactly one item keeps single, so value() returns that item's plain
			// text. For example {a} gives "a", while {a,b} gives the JSON array text.
			if (words.size() == 1) {
				single = words.first();
			} else {
				single = null;
			}
			// The hash is cached, and it must come after jsonString is assigned because
			// makeHashCode reads it.
			theHashCode = makeHashCode();
		}


		@Override
		protected int doCompareTo(BagType x) {
			if (x == null) {
				return 1;
			}
			// The order is that of the JSON texts, not of the sets compared item by item.
			return jsonString.doCompareTo(x.jsonString);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public BagType copy() {
			// The copy shares the same words set rather than duplicating it.
			return new BagType(words);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected byte[] generateCompBytes() {
			return jsonString.getCompBytes();
		}

		@Override
		public String value() {
			if (single==null) {
				return jsonString.value();
			}
			return single.value();
		}

		public final int makeHashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((jsonString == null) ? 0 : jsonString.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Equality rests only on jsonString, matching the ordering.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BagType other = (BagType) obj;
			if (jsonString == null) {
				if (other.jsonString != null)
					return false;
			} else if (!jsonString.equals(other.jsonString))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Bag" + words + ", hash="+hashCode();
		}

		public static final Serialiser<BagType> ser = new Serialiser<BagType>() {
			Serialiser<StringType> serString = StringType.ser;
			@Override
			public BagType fromBytes(ByteBuffer buf) throws IOException {
				// The bag is rebuilt by parsing the stored JSON text back into a set.
				StringType s = serString.fromBytes(buf);
				NavigableSet<StringType> words = fromJSON(s.value());
				return new BagType(words);
			}

			@Override
			public int sizeInBytes(BagType x) {
				return serString.sizeInBytes(x.jsonString);
			}

			@Override
			public ByteBuffer toBytes(BagType x) {
				return serString.toBytes(x.jsonString);
			}

			@Override
			public void write(ByteBuffer buf, BagType x)
					throws IOException {
				serString.write(buf, x.jsonString);
			}

			@Override
			public String toString() {
				return "BagType.ser";
			}
		};
	}

	public BagDim(String name, DataType dataType, int id) {
		super(name, dataType, id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension<String, BagType> copy() {
		return new BagDim(name, dataType, id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultValue() {
		return "";
	}


	@Override
	/**
	 * Parse the value, which can be one of several types:
	 * - a string, which is assumed to be in JSON array format
	 * - a JSONArray
	 * - something else (an Integer for instance) which we will convert to a string
	 */
	public BagType parse(Object obj) {
		// Null stays null, an existing bag is returned as is, and an adapter is unwrapped and
		// parsed again.
		if (obj == null)
			return null;
		if(obj instanceof BagType)
			return (BagType) obj;
		else if (obj instanceof ComparableAdapter)
			return parse(((ComparableAdapter<?>) obj).value);
		else if (obj instanceof JSONArray) {
			JSONArray jsonArr = (JSONArray) obj;
			NavigableSet<StringType> set = new TreeSet<StringType>();

			// Each element is converted with toString, and duplicates collapse in the set. A null
			// element is no word.
			for (Object obj2: jsonArr) {
				if (obj2 == null)
					continue;
				String str2 = obj2.toString();
				addToSet(set,str2);
			}
			return new BagType(set);
		}
		else {
			String str = null;
			if (obj instanceof String) {
				str = ((String)obj);
				// A string that parses as a JSON array is split into items; any other string is
				// kept whole as one item. For example ["a","b"] gives {a,b}, while abc gives
				// {abc}.
				Object o = JSONValue.parse(str);
				if (o!=null && o instanceof JSONArray) {
					return parse((JSONArray) o);
				}
 			} else {
				str = obj.toString();
			}
			NavigableSet<StringType> set = new TreeSet<StringType>();
			addToSet(set,str);
			return new BagType(set);
		}
	}

	/**
	 * Adds a {@link StringType} to a Set.
	 */
	private void addToSet(NavigableSet<StringType> l, String str) {
		final StringType sType = new StringType(str);
		l.add(sType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component parseRow(Object s) {
		// Rows are keyed by a single item's string, not by a bag.
		return new StringType(Utils.toString(s));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BagType parseCompBytes(String bucketId, byte[] wrappedBytes) throws ParseException {
		if (wrappedBytes==null) return null;
		// The byte at index 2 marks a NULL component. Any non-null array must therefore be at
		// least 3 bytes long.
		if(wrappedBytes[2] == ByteUtils.ComponentType.NULL.byteValue )
			return null;
		final StringType s = new StringType(bucketId, wrappedBytes);
		NavigableSet<StringType> words = fromJSON(s.value());
		return new BagType(words);
	}

	@Override
	public BucketPair[][] generateBucketChoices() {
		return BucketPair.DEFAULT_NOWG;
	}

	@Override
	public RowCol[] getChoices(BagType value, String rowId, String colId) {
		// With no bucket ids, the whole bag is one choice. With one id set, each item becomes its
		// own single-item bag, with the item placed on the side named by that id. An empty bag
		// gives null, and both ids set throws.
		if (rowId == null) {
			if (colId == null) {
				return new RowCol[] {RowCol.nn(value)};
			}
			if (value.words.isEmpty()) {
				return null;
			}
			RowCol[] result = new RowCol[value.words.size()];
			int i = 0;
			for (final StringType s : value.words) {
				final BagType s2 = new BagType(s);
				result[i++] = new RowCol(s2, null, s);
			}
			return result;
		} else if (colId == null) {
			if (value.words.isEmpty()) {
				return null;
			}
			RowCol[] result = new RowCol[value.words.size()];
			int i = 0;
			for (final StringType s : value.words) {
				final BagType s2 = new BagType(s);
				result[i++] = new RowCol(s2, s, null);
			}
			return result;
		}
		throw new IllegalArgumentException("Invalid choice row='" + rowId + "' and col='" + colId + "'");
	}

	@Override
	public Serialiser<BagType> compSerialiser() {
		return BagType.ser;
	}

	static public final String TYPE = "BAG";

	@Override
	public Class<?> rawType() {
		return JSONArray.class;
	}

	@Override
	public ISliceConstraint<String, BagType> getSliceConstraint(
			AbstractBooleanCondition where, ModelGroup<BagType> group) {
		assert(group != null);
		// A bag condition is rewritten as an equality over all its terms, so a row matches if it
		// holds any one of them. A condition that cannot be rewritten throws rather than falling
		// through.
		if (where!=null && where instanceof BagCondition) {
			BagCondition bagWhere = (BagCondition) where;
			where = convertToEquality(bagWhere);
			if (where == null)
				throw new IllegalArgumentException("Could not convert to equality condition: " + bagWhere);
		}
		return super.getSliceConstraint(where, group);
	}

	private EqualityCondition convertToEquality(BagCondition condition) {
		Set<String> terms = condition.expr.terms();
		boolean valid = validateDisjunction(condition.expr);
		if (!valid)
			return null;
		EqualityCondition expr = new EqualityCondition(condition.getDimName());
		for (String term: terms)
			expr.add(term);
		return expr;
	}

	/**
	 * Only pure disjunctions can become an equality: NOT is rejected, a bare value is accepted, an
	 * AND must have exactly one clause, and an OR needs every clause to pass. Any other expression
	 * type fails. For example "a OR b" passes, while "a AND b" and "NOT a" are rejected.
	 */
	private boolean validateDisjunction(AbstractBagExpression expr) {
		if (expr instanceof AbstractBagExpression.Not) {
			return false;
		}
		if (expr instanceof AbstractBagExpression.Value) {
			return true;
		}
		List<AbstractBagExpression> clauses = expr.getClauses();
		if (expr instanceof AbstractBagExpression.And) {
			if (clauses.size()!=1)
				return false;
			return validateDisjunction(clauses.get(0));
		} else if (expr instanceof AbstractBagExpression.Or) {
			for (AbstractBagExpression clause: clauses) {
				if (!validateDisjunction(clause))
					return false;
			}
			return true;
		}
		return false;
	}

}
