/*
 * Describes time grouping as an ordered list of time buckets plus an optional time zone for the
 * whole definition. A bucket is either a standard unit or a named custom size, and a standard
 * bucket may carry its own zone. When the definition prints, a standard bucket adds its zone only
 * where it differs from the definition's zone. parseTimeBucketDef builds a definition from the AQL
 * text of a single time group.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.util.ComparatorUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public class TimeBucketDef extends RangeTypeDefinition<TimeBucketDef, TimeBucketDef.AbstractTimeBucket> {

    /**
     * Shared instance built once at class load; add and setTimeZone still change it for every
     * user.
     */
    public static final TimeBucketDef DEFAULT = makeDefault(TimeDim.DEFAULT_TIMEZONE);

    public static final TimeBucketDef makeDefault(TimeZone timeZone) {
        TimeBucketDef def = new TimeBucketDef();
        def.add(new StdTimeBucket(StandardTimeBucket.DAY));
        def.add(new StdTimeBucket(StandardTimeBucket.HOUR));
        def.add(new StdTimeBucket(StandardTimeBucket.SEC));
        // The zone is set on the definition, not on the buckets, so these buckets print without
        // their own zone suffix.
        def.setTimeZone(timeZone);
        return def;
    }

    public enum StandardTimeBucket {
        /**
         * Declared from coarsest to finest; StdTimeBucket.compareTo uses the ordinal, so
         * reordering the constants changes the sort order.
         */
        YEAR, MONTH, WEEK, DAY, HOUR, MIN, SEC, MS
    }


    public static abstract class AbstractTimeBucket implements AQLPrintable {

        @Override
        public String toString() {
            return toAQLString();
        }

        public String toAQLString(TimeZone tz) {
            // By default the surrounding zone is ignored; StdTimeBucket overrides this to add its
            // own zone.
            return toAQLString();
        }

        public final static Comparator<AbstractTimeBucket> cmpTimeBucket = new Comparator<AbstractTimeBucket>() {

            @Override
            public int compare(AbstractTimeBucket o1, AbstractTimeBucket o2) {
                // Sorts every standard bucket before every custom one, and two custom buckets use
                // their own compareTo. Two standard buckets compare by unit: DAY against HOUR
                // gives 3 minus 4, which is -1, so DAY sorts first.
                if (o1 instanceof CustomTimeBucket) {
                    if (o2 instanceof StdTimeBucket)
                        return 1;
                    return ((CustomTimeBucket)o1).compareTo((CustomTimeBucket)o2);
                }
                else if (o2 instanceof CustomTimeBucket)
                    return -1;
                return ((StdTimeBucket)o1).compareTo((StdTimeBucket)o2);
            }
        };
    }

    public static class StdTimeBucket extends AbstractTimeBucket implements Comparable<StdTimeBucket> {

        public final StandardTimeBucket standardBucket;
        public TimeZone timeZone;

        public StdTimeBucket(StandardTimeBucket bucket) {
            super();
            if (bucket==null) throw new IllegalArgumentException("null time bucket not allowed");
            this.standardBucket = bucket;
        }

        public void setTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        @Override
        public String toAQLString() {
            return standardBucket.toString();
        }

        @Override
        public String toString() {
            // Passing null makes a bucket that has its own zone always show that zone.
            return toAQLString(null);
        }

        @Override
        public String toAQLString(TimeZone tz) {
            // The suffix is left out when the bucket has no zone or the same zone as the
            // surrounding definition. An HOUR bucket in zone UTC prints "HOUR" under a UTC
            // definition and "HOUR('UTC')" under any other.
            if (this.timeZone==null || this.timeZone.equals(tz)) {
                return toAQLString();
            }
            else {
                return toAQLString() + "('" + this.timeZone.getID() + "')";
            }
        }

        @Override
        public int compareTo(StdTimeBucket o) {
            return standardBucket.ordinal() - o.standardBucket.ordinal();
        }

    }

    public static class CustomTimeBucket extends AbstractTimeBucket implements Comparable<CustomTimeBucket> {

        public final String customName;
        private long customSize;
        public final Long customOffset;

        public CustomTimeBucket(String name, long size) {
            this.customName = name;
            this.customSize = size;
            this.customOffset = 0L;
        }

        public void setCustomSize(long size) {
            this.customSize = size;
        }

        public long getCustomSize() {
            return this.customSize;
        }

        @Override
        public String toAQLString() {
            StringBuilder builder = new StringBuilder();
            builder.append("'").append(customName).append("'");
            // A zero size prints only the quoted name; a bucket named q with size 3 prints
            // "'q'(3)".
            if (customSize != 0) {
                builder.append("(");
                builder.append(customSize);
                if (customOffset != 0)
                    builder.append(", ").append(customOffset);
                builder.append(")");
            }
            return builder.toString();
        }

        @Override
        public int compareTo(CustomTimeBucket o) {
            // Orders by size first, then by name, then by offset.
            int c = ComparatorUtils.longCompare(customSize,o.customSize);
            if (c!=0) return c;
            c=customName.compareTo(o.customName);
            if (c!=0) return c;
            c=ComparatorUtils.longCompare(customOffset, o.customOffset);
            return c;
        }

    }

    private TimeZone timeZone = null;

    /**
     * Appends like add but returns this, so calls can be chained.
     */
    public TimeBucketDef addAndGet(AbstractTimeBucket bucket) {
        buckets.add(bucket);
        return this;
    }

    public void setTimeZone(TimeZone tz) {
        this.timeZone = tz;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    @Override
    public String toString() {
        return toAQLString();
    }

    @Override
    public String toAQLString() {
        StringBuilder sb = new StringBuilder();
        // The zone ID comes first in quotes, followed by the buckets separated by bare commas,
        // each printed relative to this zone; zone UTC with DAY and HOUR gives "'UTC',DAY,HOUR".
        if (timeZone != null) {
            sb.append("'").append(timeZone.getID()).append("'");
            if (!buckets.isEmpty()) sb.append(",");
        }
        for (Iterator<AbstractTimeBucket> it = buckets.iterator(); it.hasNext(); ) {
            AbstractTimeBucket tb = it.next();
            sb.append(tb.toAQLString(timeZone));
            if (it.hasNext()) sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public String toGroupAQLString() {
        // A single bucket is printed on its own, without the definition's zone, though a standard
        // bucket still shows its own zone when it differs. With any other number of buckets the
        // full form is used, zone included.
        if (buckets.size() == 1) {
            AbstractTimeBucket bucket = buckets.get(0);
            if (bucket instanceof CustomTimeBucket) {
                return bucket.toAQLString();
            }
            return ((StdTimeBucket) bucket).toAQLString(timeZone);
        }
        return toAQLString();
    }

    @Override
    public TimeBucketDef newFromLast() {
        TimeBucketDef def = null;
        AbstractTimeBucket b = getLastBucket();
        if (b != null) {
            // The copy holds the same last bucket object and has no definition-level zone.
            def = new TimeBucketDef();
            def.add(b);
        }
        return def;
    }

    public static TimeBucketDef parseTimeBucketDef(String str) throws RecognitionException {
        CharStream cStream = new ANTLRStringStream(str);
        AqlLexer lexer = new AqlLexer(cStream);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);

        // Parses with the timeSingleGroupDef rule and builds the result with the tree parser;
        // recognition errors reach the caller unchanged.
        AqlParser.timeSingleGroupDef_return parserResult = parser.timeSingleGroupDef();
        CommonTree ast = parserResult.getTree();
        AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
        return treeParser.singleTimeBucketDefinition();
    }


}
