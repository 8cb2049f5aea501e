/*
 * Range definition whose buckets are plain Long values; newFromLast yields null when empty, and
 * otherwise a definition holding only the last value.
 */
package com.brivavel.analytics.aql.statement.type;

public class LongBucketDef extends RangeTypeDefinition<LongBucketDef, Long> {


    @Override
    public LongBucketDef newFromLast() {
        LongBucketDef def = null;
        Long b = getLastBucket();
        if (b != null) {
            def = new LongBucketDef();
            def.add(b);
        }
        return def;
    }


}
