/*
 * Holds an ordered list of decimal bucket sizes that share one number of decimal places, and that
 * number also fixes the DecimalFormat used to print them. Buckets can be added from longs,
 * doubles, double buckets or JSON, and each becomes a DecimalType with the definition's places.
 * The full AQL form puts the places first and then the formatted values, while the group form
 * prints only the values.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.util.Utils;

import java.text.DecimalFormat;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class DecimalBucketDef extends RangeTypeDefinition<DecimalBucketDef, DecimalBucketDef.DecimalBucket> {

    /**
     * Inner, non-static class, so each bucket reads decimalPlaces from the definition that created
     * it.
     */
    public class DecimalBucket implements AQLPrintable {

        private final DecimalType value;

        public DecimalBucket(DecimalType value) {
            this.value = value;
        }

        public DecimalBucket(long longValue) {
            this(new DecimalType(decimalPlaces, Long.valueOf(longValue)));
        }

        public DecimalBucket(double doubleValue) {
            this(new DecimalType(decimalPlaces, Double.valueOf(doubleValue)));
        }

        public DecimalType getDecimalValue() {
            return value;
        }

        @Override
        public String toString() {
            return toAQLString();
        }

        @Override
        public String toAQLString() {
            // Unlike the group printing, this ignores the definition's format and uses
            // Double.toString of the value.
            return Double.toString(value.value().doubleValue());
        }

    }

    public final int decimalPlaces;

    public static DecimalBucketDef fromJSON(JSONObject json) {
        // The precision field is required and becomes the decimal places; the buckets array is
        // optional, and each entry contributes its size as a long.
        int precision = ((Number) json.get("precision")).intValue();
        DecimalBucketDef typeDef = new DecimalBucketDef(precision);
        JSONArray decimalBuckets = (JSONArray) json.get("buckets");
        if (decimalBuckets != null) {
            for (Object decimalBucket : decimalBuckets) {
                Long longIncrement = ((Number) ((JSONObject) decimalBucket).get("size")).longValue();
                typeDef.addBucket(longIncrement.longValue());
            }
        }
        return typeDef;
    }

    public static DecimalFormat formatForPlaces(int decimalPlaces) {
        DecimalFormat format;
        // Zero or negative places fall back to Utils.onePlace; otherwise the pattern is "0."
        // followed by that many zeros, so 3 places gives "0.000".
        if (decimalPlaces <= 0) format = Utils.onePlace;
        else {
            int formatDecimals = Math.max(1, decimalPlaces);
            format = new DecimalFormat("0." + StringUtils.leftPad("", formatDecimals, '0'));
        }
        return format;
    }

    public final DecimalFormat format;

    public DecimalBucketDef(int decimalPlaces) {
        super();
        this.decimalPlaces = decimalPlaces;
        this.format = formatForPlaces(decimalPlaces);
    }

    public void addBucket(DoubleBucketDef.DoubleBucket bucket) {
        // Goes through the double value, so a wildcard bucket, whose value is null, cannot be
        // converted here.
        addBucket(bucket.getValue().doubleValue());
    }

    public void addBucket(long longValue) {
        add(new DecimalBucket(longValue));
    }

    public void addBucket(double doubleValue) {
        add(new DecimalBucket(doubleValue));
    }

    @Override
    public DecimalBucketDef newFromLast() {
        DecimalBucketDef def = null;
        DecimalBucket bucket = getLastBucket();
        if (bucket != null) {
            // Returns null when there are no buckets; otherwise the new definition has the same
            // places and shares the last bucket object.
            def = new DecimalBucketDef(decimalPlaces);
            def.add(bucket);
        }
        return def;
    }

    @Override
    public String toAQLString() {
        StringBuilder builder = new StringBuilder();
        builder.append(decimalPlaces);
        // The separator is added only when buckets follow, so a definition with 2 places and no
        // buckets prints just "2".
        if (buckets != null && !buckets.isEmpty())
            builder.append(", ");
        toGroupAQLString(builder);
        return builder.toString();
    }

    @Override
    public String toGroupAQLString() {
        StringBuilder builder = new StringBuilder();
        toGroupAQLString(builder);
        return builder.toString();
    }

    public void toGroupAQLString(StringBuilder builder) {
        if (buckets != null && !buckets.isEmpty()) {
            for (int i = 0; i < buckets.size(); i++) {
                DecimalBucket bucket = buckets.get(i);
                builder.append(format.format(bucket.value.value()));
                if (i < buckets.size() - 1)
                    builder.append(", ");
            }
        }
    }

    public DecimalType getSingle() {
        // Returns the first bucket's value and throws only when there are no buckets.
        if (buckets == null || buckets.isEmpty())
            throw new IllegalArgumentException("Cannot call getSinge(), since there is not just one bucket: " + buckets);
        return buckets.get(0).value;
    }
}
