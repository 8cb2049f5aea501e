/*
 * Serves as the typed base for a model column: it holds the name, data type and id, while
 * subclasses supply parsing from raw objects and from wrapped bytes, a serialiser, copying,
 * row/column choices and bucket choices. A where-condition becomes a slice constraint by passing
 * each equality value through parseRow. parsePair chooses column bytes over row bytes before
 * delegating to parseCompBytes. The JSON and AQL forms are built from the name, type and id.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraintFactory;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.JSONic;
import com.brivavel.util.Pair;
import com.brivavel.util.Serialiser;

import java.util.Collection;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Dimension<V,C extends Component<C,V>> implements JSONic, AQLPrintable {

	private static Logger logger = LoggerFactory.getLogger(Dimension.class);

	/** The name of this Dimension. */
	public String name;

	/** The type of the dimension */
	protected final DataType dataType;

	/** A numerical ID of this Dimension. */
	public final int id;

	public Dimension(String name, DataType dataType, int id) {
		if (name==null) throw new IllegalArgumentException("Null dimension name");
		if (dataType==null) throw new IllegalArgumentException("Null dimension type");
		this.name = name;
		this.id = id;
		this.dataType = dataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Class<?> rawType() {
		return dataType.type.rawType;
	}

	/**
	 * Returns null for an acceptable name, otherwise a message naming the first character at or
	 * below a space. For "a b" it reports position 1.
	 */
	public final static String validateName(String name) {
		char[] c = name.toCharArray();
		for (int i=0; i< c.length; i++) {
			if (c[i] <= ' ') {
				return "Illegal character '" + c[i] + "' at position " + i;
			}
		}
		return null;
	}

	public final String name() {
		return name;
	}

	/** The default, ungrouped bucket */
	public static final String DEFAULT_BUCKET = "";

	/**
	 * Get the default value of this dimension, which represents the "no value known" row.
	 *
	 * @return by default, nothing; throws {@link IllegalArgumentException}
	 */
	public Object getDefaultValue() {
		throw new IllegalArgumentException(simpleType() + " type does not have a default value.");
	}

	/**
	 * This only works where a subclass overrides getDefaultValue, since the base version throws.
	 */
	public Component<C,V> getDefaultComponent() {
		return parse(getDefaultValue());
	}

	/**
	 * Any non-null group maps to SIMPLE whatever its contents; only a null group is UNGROUPED.
	 */
	public ModelGroup parseGroup(Group group) {
		if (group == null)
			return ModelGroup.UNGROUPED;
		return ModelGroup.SIMPLE;
	}

	public abstract Serialiser<C> compSerialiser();
	public abstract C parse(Object s) throws ParseException;
	public Component parseRow(Object s) {return parse(s);}
	/**
	 * A null or empty input gives null rather than an empty array. Each element goes through
	 * parseRow, which subclasses may override separately from parse.
	 */
	public Component[] parseRowsArray(String[] vList) {
		if(vList==null || vList.length==0)
			return null;
		else {
			Component[] x = new Component[vList.length];
			for(int i=0; i<vList.length; i++) {
				x[i] = parseRow(vList[i]);
			}
			return x;
		}
	}
	public Component[] parseRowsArray(Collection<Object> vList) {
		if(vList==null || vList.isEmpty())
			return null;
		else {
			final Component[] rows = new Component[vList.size()];
			int destIndex = 0;
			for (final Object obj: vList) {
				rows[destIndex++] = parseRow(obj);
			}
			return rows;
		}
	}

	public ISliceConstraint<V,C> getSliceConstraint(AbstractBooleanCondition where, ModelGroup<C> group) {
		assert(group != null);
		// With no condition, an ungrouped model is limited to row equality with a null row list,
		// while a grouped model gets an unbounded constraint.
		if (where==null) {
			if (group == ModelGroup.UNGROUPED) {
				return (ISliceConstraint<V,C>) SliceConstraintFactory.rowEquality((Component[]) null);
			} else {
				return SliceConstraintFactory.infinite();
			}
		}
		// Only an EqualityCondition of exactly that class is accepted; a subclass or other
		// condition throws.
		EqualityCondition eqWhere = checkConditionType(EqualityCondition.class, where);
		logger.debug("where clause for dimension {} = {}",name,where);
		Component[] rows = parseRowsArray(eqWhere.values);
		return (ISliceConstraint<V,C>) SliceConstraintFactory.rowEquality(rows);
	}

	protected static IllegalArgumentException badConditionType(Class<?> expected, AbstractBooleanCondition where) {
		return new IllegalArgumentException("Expected " + expected.getSimpleName() + " but found " + where.getClass().getSimpleName());
	}

	protected static <C extends AbstractBooleanCondition> C checkConditionType(Class<C> clazz, AbstractBooleanCondition condition) {
		if (condition==null)
			return null;
		// The class test is exact equality, not instanceof, so subclasses of the expected type are
		// rejected. A null condition is passed through as null.
		if (!condition.getClass().equals(clazz)) {
			throw badConditionType(clazz, condition);
		}
		return (C) condition;
	}


	public abstract C parseCompBytes(String bucketId, byte[] wrappedBytes) throws ParseException;
	public abstract Dimension<V,C> copy();

	@Override
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("type", dataType.type.toString());
		json.put("id", id);
		return json;
	}

	public final DimensionFactory.DimensionType simpleType() {
		return dataType.type;
	}


	public final String fullAQLType() {
		return dataType.toAQLString();
	}

	@Override
	public String toAQLString() {
		return AQL.asIdentifierString(name) + " " + fullAQLType();
	}

	/**
	 * Given the bucket IDs and bytes for a row and column component, parse the column
	 * component if present, otherwise the row component.
	 */
	public C parsePair(String rowBucketId, byte[] rowWBytes, String colBucketId, byte[] colWBytes) throws ParseException {
		if (logger.isTraceEnabled())
			logger.trace("rowBucketId={}, rowBytes={}, colBucketId={}, colBytes={}", new Object[] {rowBucketId, ByteUtils.hex(rowWBytes), colBucketId, ByteUtils.hex(colWBytes)});
		// When both sides are present, the column component wins; when both are absent, the result
		// is null.
		if (colWBytes==null) {
			if (rowWBytes==null) return null;
			return parseCompBytes(rowBucketId, rowWBytes);
		} else {
			return parseCompBytes(colBucketId, colWBytes);
		}
	}

	public abstract RowCol[] getChoices(C value, String rowId, String colId);

	/**
	 * Holds a row bucket id and a column bucket id, where null means no component on that side.
	 */
	public static class BucketPair extends Pair<String, String> {
		private static final long serialVersionUID = 1L;
		BucketPair(String rb, String cb) {
			super(rb, cb);
		}
		static BucketPair nn = new BucketPair(null, null);
		static BucketPair[] nnArr = new BucketPair[] {nn};
		static BucketPair row(String b) {
			return new BucketPair(b, null);
		}
		static BucketPair[] rowArr(String b) {
			return new BucketPair[] {row(b)};
		}
		static BucketPair col(String c) {
			return new BucketPair(null, c);
		}
		static BucketPair[] colArr(String b) {
			return new BucketPair[] {col(b)};
		}
		/**
		 * This array and DEFAULT_WG differ only in the fourth entry, which here is a row-only
		 * default bucket and there pairs the default bucket on both row and column.
		 */
		static BucketPair[][] DEFAULT_NOWG = new BucketPair[][] {
			nnArr,
			colArr(DEFAULT_BUCKET),
			rowArr(DEFAULT_BUCKET),
			rowArr(DEFAULT_BUCKET)
		};
		static BucketPair[][] DEFAULT_WG = new BucketPair[][] {
			nnArr,
			colArr(DEFAULT_BUCKET),
			rowArr(DEFAULT_BUCKET),
			{new BucketPair(DEFAULT_BUCKET, DEFAULT_BUCKET)},
		};
	}

	public abstract BucketPair[][] generateBucketChoices();

	public String toString() {
		return fullAQLType() + " id=" + id;
	}

	/**
	 * Finds a name by exact, case-sensitive comparison in array order and returns the first match.
	 * An unknown name throws ParseException instead of returning -1.
	 */
	public static int indexOfName(String name, Dimension[] dims) {
		for (int i=0; i<dims.length; i++) {
			if (dims[i].name.equals(name))
				return i;
		}
		throw new ParseException("Unknown column '" + name + "'");
	}

}
