package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.analytics.model.StringType;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

/**
 * A dimension of plain strings. Values are matched by equality, so a string is stored in the row
 * key, or in the column key when grouped without a where.
 */
public class StringDim extends Dimension<String, StringType> {

	public StringDim(String name, DataType type, int id) {
		super(name, type, id);
	}

	public StringDim(String name, int id) {
		this(name, new DataType(DimensionFactory.DimensionType.STRING), id);
	}

	/** Surrounding white space is dropped; a blank string gives null. */
	public StringType parse(String stringValue) {
		String str = Utils.strip(stringValue);
		if (str == null)
			return null;
		return new StringType(str);
	}

	@Override
	public StringType parse(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof StringType)
			return (StringType) obj;
		if (obj instanceof ComparableAdapter)
			return parse(((ComparableAdapter<?>) obj).value);
		return parse(Utils.toString(obj));
	}

	@Override
	public StringType parseCompBytes(String bucketId, byte[] wrappedBytes) {
		if (wrappedBytes == null)
			return null;
		if (wrappedBytes[2] == ByteUtils.ComponentType.NULL.byteValue)
			return null;
		return new StringType(bucketId, wrappedBytes);
	}

	@Override
	public Serialiser<StringType> compSerialiser() {
		return StringType.ser;
	}

	@Override
	public Dimension<String, StringType> copy() {
		return new StringDim(name, dataType, id);
	}

	@Override
	public String getDefaultValue() {
		return "";
	}

	@Override
	public BucketPair[][] generateBucketChoices() {
		return BucketPair.DEFAULT_NOWG;
	}

	/** The value goes to the row and to the column that have a bucket id. */
	@Override
	public RowCol[] getChoices(StringType value, String rowId, String colId) {
		return new RowCol[] { new RowCol(value, rowId == null ? null : value, colId == null ? null : value) };
	}
}
