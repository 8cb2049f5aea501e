/*
 * Names a column to group by, optionally with a type definition for bucketing, and prints it as
 * AQL. Equality is based on the printed text: equals and hashCode both go through toAQLString.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.type.DoubleBucketDef;
import com.brivavel.analytics.aql.statement.type.RangeTypeDefinition;
import com.brivavel.analytics.aql.statement.type.TypeDefinition;

import java.text.DecimalFormat;
import java.util.List;

public class Group implements AQLPrintable {

	public final String columnName;

	public TypeDefinition buckets;

	public Group(String columnName) {
		this.columnName = columnName;
	}

	public Group(String columnName, TypeDefinition buckets) {
		this(columnName);
		setBuckets(buckets);
	}

	public void setBuckets(TypeDefinition buckets) {
		this.buckets = buckets;
	}

	@Override
	public String toString() {
		return toAQLString();
	}

	public boolean isBucketed() {
		// Only range type definitions count as bucketed, and any other definition prints as the
		// bare column name.
		return buckets != null && buckets instanceof RangeTypeDefinition;
	}

	@Override
	public String toAQLString() {
		if (isBucketed()) {
			return AQL.asIdentifierString(columnName) + "("
					+ buckets.toGroupAQLString() + ")";
		} else {
			return AQL.asIdentifierString(columnName);
		}
	}

	public String toAQLString(DecimalFormat format) {
		// Double buckets are printed with the given number format, and any other kind falls back
		// to the plain AQL form.
		if (buckets instanceof DoubleBucketDef) {
			DoubleBucketDef doubleBucketDef = (DoubleBucketDef) buckets;
			StringBuilder builder = new StringBuilder();
			builder.append(AQL.asIdentifierString(columnName)).append("(");
			doubleBucketDef.toAQLString(builder, format);
			builder.append(")");
			return builder.toString();
		} else {
			return toAQLString();
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof Group))
			return false;
		// Because text is compared, two groups are equal when their column and bucket text print
		// alike, even if they hold distinct TypeDefinition objects.
		return toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toAQLString().hashCode();
	}

	/**
	 * If there is a single bucket in this group, return the value, else return
	 * null.
	 */
	public Object getSingleBucket() {
		if (buckets == null)
			return null;
		if (!(buckets instanceof RangeTypeDefinition))
			return null;
		RangeTypeDefinition rangeType = (RangeTypeDefinition) buckets;
		List rBuckets = rangeType.getBuckets();
		// Example: a range with buckets [5] returns 5, while [5, 10] or an empty list returns
		// null.
		if (rBuckets.size() != 1)
			return null;
		return rBuckets.get(0);
	}

}
