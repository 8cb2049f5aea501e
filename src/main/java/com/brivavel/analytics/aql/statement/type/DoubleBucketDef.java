/*
 * Keeps an ordered list of double bucket values, where a bucket may instead be a wildcard with no
 * value. A single bucket prints as its number or "*", and the whole list can be printed through a
 * DecimalFormat supplied by the caller.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQLPrintable;

import java.text.DecimalFormat;

public class DoubleBucketDef extends RangeTypeDefinition<DoubleBucketDef, DoubleBucketDef.DoubleBucket> {

    public static class DoubleBucket implements AQLPrintable {

        private final Double value;
        private final boolean isWildcard;

        public DoubleBucket() {
            this.value = null;
            this.isWildcard = true;
        }

        public DoubleBucket(Double value) {
            this.value = value;
            this.isWildcard = false;
        }

        public boolean isWildcard() {
            return isWildcard;
        }

        public Double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return toAQLString();
        }

        @Override
        public String toAQLString() {
            // A wildcard prints "*"; otherwise the boxed value is concatenated, so 2.5 prints as
            // "2.5".
            if (isWildcard)
                return "*";
            else return "" + value;
        }

    }

    @Override
    public DoubleBucketDef newFromLast() {
        DoubleBucketDef def = null;
        DoubleBucket b = getLastBucket();
        if (b != null) {
            def = new DoubleBucketDef();
            def.add(b);
        }
        return def;
    }

    public void toAQLString(StringBuilder builder, DecimalFormat format) {
        // Each value is passed to the given format and separated by ", ", so every bucket printed
        // here is expected to carry a number rather than be a wildcard.
        for (int i = 0; i < buckets.size(); i++) {
            builder.append(format.format(buckets.get(i).getValue()));
            if (i < buckets.size() - 1)
                builder.append(", ");
        }
    }

}
