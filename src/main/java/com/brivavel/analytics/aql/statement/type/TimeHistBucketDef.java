/*
 * Range definition whose buckets are plain strings; newFromLast returns null when empty, and
 * otherwise a definition holding only the last string.
 */
package com.brivavel.analytics.aql.statement.type;

public class TimeHistBucketDef extends RangeTypeDefinition<TimeHistBucketDef, String> {

    @Override
    public TimeHistBucketDef newFromLast() {
        TimeHistBucketDef def = null;
        String b = getLastBucket();
        if (b != null) {
            def = new TimeHistBucketDef();
            def.add(b);
        }
        return def;
    }

}
