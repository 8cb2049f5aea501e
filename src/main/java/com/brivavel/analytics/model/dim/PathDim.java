/*
 * Models delimiter-separated path values as a dimension, splitting each path into a chain of
 * row/column pairs, one per level. parse makes a string start with the delimiter and builds the
 * pairs that PathType keeps. getChoices picks which of those pairs a given bucket layout stores,
 * and parsePair and parseCompBytes rebuild a path from stored component bytes. getSliceConstraint
 * turns an equality condition of exact paths and wildcard prefixes into a de-duplicated prefix
 * constraint, and PrefixGroup collapses paths to one level below a prefix for grouped results. The
 * serialiser writes a path as its plain string and reparses it on read.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.PathDef;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraintFactory;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.analytics.model.StringType;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dimension whose type is String. It is assumed that all elements are part of
 * a path n a directed graph. Designed for file system paths etc.
 */
public class PathDim extends Dimension<String, PathDim.PathType> {

    private static final Logger logger = LoggerFactory.getLogger(PathDim.class);

    /**
     * Type tag used in the AQL declaration and in parse error messages.
     */
    public static final String TYPE = "PATH";

    /** The delimiter. It doesn't make any sense for this to be a wild card. */
    public final char delim;
    /** The delimiter, as a string */
    private final String delimString;
    /** The delimiter, as a StringType */
    private final StringType delimStringType;
    /** The delimiter followed by a wild card */
    public final String delimStar;

    /**
     * Groups a path by the first part below the 'where' prefix, replacing any
     * deeper parts by a wild card.
     */
    public class PrefixGroup implements ModelGroup<PathType> {
        /**
         * Prefix given at construction; null groups from the root.
         */
        String where;

        public PrefixGroup(String wherePrefix) {
            where = wherePrefix;
        }

        /**
         * Returns the same instance when grouping leaves the string unchanged, so only collapsed
         * paths are reparsed into new PathType values.
         */
        @Override
        public PathType apply(PathType p) {
            if (p == null)
                return null;
            String v = p.value();
            String v2 = evaluateString(v);
            if (v2.equals(v))
                return p;
            return PathDim.this.parse(v2);
        }

        private String evaluateString(String stringValue) {
            String value = stringValue;
            String prefix = where == null ? "/"
                    : where.endsWith(delimStar) ? where.substring(0, where.length() - 1) : where;
            int index = value.substring(prefix.length()).indexOf(delim);
            if (logger.isDebugEnabled())
                logger.debug("v = {}, where = {}, prefix = {}, index = {}",
                        new Object[] { value, where, prefix, Integer.valueOf(index) });
            // An index of 0, where the remainder starts with the delimiter, also leaves the value
            // untouched.
            if (index > 0)
                value = value.substring(0, prefix.length() + index) + delimStar;
            return value;
        }
    }

    public PathDim(String name, int id, char d) {
        // The delimiter is recorded in the DataType's PathDef as well as in the fields below.
        super(name, new DataType(DimensionFactory.DimensionType.PATH, new PathDef("" + d)), id);
        delim = d;
        delimString = "" + d;
        delimStringType = new StringType(delimString);
        delimStar = delim + "*";
    }

    public PathDim(String name, int id) {
        this(name, id, '/');
    }

    @Override
    public Dimension<String, PathType> copy() {
        return new PathDim(name, id, delim);
    }

    @Override
    public String getDefaultValue() {
        return "";
    }

    public char delimiter() {
        return delim;
    }

    @Override
    public JSONObject json() {
        JSONObject o = super.json();
        // Adds the delimiter to the parent's JSON description.
        o.put("delim", delimString);
        return o;
    }

    /**
     * PathType inputs are returned as is; other non-strings are parsed from toString.
     */
    @Override
    public PathType parse(Object s) throws ParseException {
        if (s == null)
            return null;
        else if (s instanceof String)
            return parse((String) s);
        else if (s instanceof PathType)
            return (PathType) s;
        else
            return parse(s.toString());
    }

    public PathType parse(String stringV) throws ParseException {
        String str = Utils.strip(stringV);
        // A null value after stripping parses as the root path.
        if (str == null)
            str = delimString;
        if (logger.isTraceEnabled())
            logger.trace("str='{}'", str);
        // A '[B@' fragment is how Java prints a byte array's default toString, so the warning
        // flags bytes passed where text was expected.
        if (str.contains("[B@"))
            logger.warn("whoops");
        // Relative paths are anchored at the root by prepending the delimiter.
        if (!str.startsWith(delimString))
            str = delim + str;
        StringType stringValue = new StringType(str);
        RowCol[] rowCol = null;
        try {
            // splitPreserveAllTokens keeps the empty token before the leading delimiter and empty
            // parts from doubled delimiters, so index 0 is always '' and real parts start at 1.
            String[] tempParts = StringUtils.splitPreserveAllTokens(str, delim);
            if (logger.isTraceEnabled())
                logger.trace("parts = " + JsonHelper.jsonOneLine(tempParts));
            if (tempParts.length == 0)
                tempParts = new String[] { "", delimString };
            // numParts leaves out the empty leading token, so the array holds one more entry than
            // there are parts; a lone delimiter splits to '', '' and yields one empty part.
            int numParts = tempParts.length - 1;
            rowCol = new RowCol[tempParts.length];
            String col = tempParts[1];
            if (numParts >= 2)
                col += delimStar;
            rowCol[0] = new RowCol(stringValue, null, new StringType(col));
            String trail = "";
            for (int i = 1; i < numParts; i++) {
                trail += delim + tempParts[i];
                String row = trail;
                col = tempParts[i + 1];
                // Every middle row ends in delimStar because i never exceeds numParts - 1 here; a
                // column gets delimStar unless it is the final part.
                if (i <= numParts - 1)
                    row = row + delimStar;
                if (i <= numParts - 2)
                    col = col + delimStar;
                rowCol[i] = new RowCol(stringValue, new StringType(row), new StringType(col));
            }
            // The final entry keeps the complete path as row with the delimiter as column, the
            // form parsePair recognizes in order to use the row alone.
            rowCol[numParts] = new RowCol(stringValue, new StringType(trail + delim + tempParts[numParts]),
                    delimStringType);
            if (logger.isTraceEnabled())
                logger.trace("tp = " + Arrays.toString(rowCol));
            return new PathType(str, rowCol);
        } catch (Exception e) {
            // Any failure while splitting is rethrown as ParseException naming the normalized
            // string.
            throw new ParseException("Could not parse '" + str + "' as type " + PathDim.TYPE, e);
        }
    }

    @Override
    public Component[] parseRowsArray(String[] vList) {
        if (vList == null || vList.length == 0)
            return null;
        Component[] l = new Component[vList.length];
        for (int i = 0; i < vList.length; i++) {
            String v = vList[i];
            StringType st = v == null ? null : new StringType(v);
            l[i] = st;
        }
        return l;
    }

    @Override
    public PathType parseCompBytes(String bucketId, byte[] wrappedBytes) {
        if (wrappedBytes == null)
            return null;
        if (wrappedBytes[2] == ByteUtils.ComponentType.NULL.byteValue)
            return null;

        // Text is taken from byte 3 up to, but not including, the last byte, decoded with the
        // platform default charset, then reparsed so the row/column pairs are rebuilt.
        PathType pt = parse(new String(wrappedBytes, 3, wrappedBytes.length - 4));
        if (pt == null)
            return pt;
        pt.setBucketId(bucketId);
        return pt;
    }

    /**
     * Inner, non-static class, so each value is tied to its PathDim, whose hash and equality take
     * part in this value's. numParts here is the length of tp, one more than the part count parse
     * works with.
     */
    public class PathType extends Component<PathType, String> {
        private final String value;
        /**
         * The trail and part (but nor filter column) for each component
         */
        public final RowCol[] tp;
        /**
         * The trail and part (but no filter column) for each component, where
         * the filter column is set to null.
         */
        protected final RowCol[] tpNullCol;
        /**
         * The number of parts.
         */
        protected final int numParts;

        /**
         * Fills tpNullCol with each pair's nullCol form, reusing a pair whose column is already
         * null.
         */
        protected void setNullCol() {
            for (int i = 0; i < tp.length; i++) {
                RowCol rc = tp[i];
                // defensive check
                if (rc.col() == null)
                    tpNullCol[i] = rc;
                else
                    tpNullCol[i] = rc.nullCol();
            }
        }

        public RowCol[] getTrailsAndParts() {
            return tp;
        }

        @Override
        public PathType copy() {
            // The copy shares this instance's tp array and carries over the bucket id.
            PathType other = new PathType(value, tp);
            other.setBucketId(getBucketId());
            return other;
        }

        /**
         * value must be set before makeHashCode runs because the hash reads it, and tp must be set
         * before setNullCol, which walks it.
         */
        private PathType(String s, RowCol[] tp) {
            this.tp = tp;
            tpNullCol = new RowCol[tp.length];
            numParts = tp.length;
            value = s;
            theHashCode = makeHashCode();
            setNullCol();
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public byte[] generateCompBytes() {
            return StringType.compBytesOf(value);
        }

        @Override
        public String value() {
            return value;
        }

        /**
         * Ordering is plain String order of the full path, so '/a/b' sorts before '/a/b/c'.
         */
        @Override
        protected int doCompareTo(PathType t) {
            return value.compareTo(t.value);
        }

        /**
         * Combines the owning dimension's hash with the value's, in line with equals, which
         * compares both.
         */
        public int makeHashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        private PathDim getOuterType() {
            return PathDim.this;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PathType other = (PathType) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }
    }

    /**
     * Rebuilds a path from a stored row and column. A missing or NULL-marked column, or one whose
     * raw bytes equal the delimiter, means the row holds the whole path; a missing row means the
     * column does, read under the column bucket id.
     */
    @Override
    public PathType parsePair(String rowBucketId, byte[] r, String colBucketId, byte[] c) {
        PathType p = null;
        if (c == null || c[2] == ByteUtils.ComponentType.NULL.byteValue)
            p = parseCompBytes(rowBucketId, r);
        else if (Arrays.equals(c, delimString.getBytes()))
            p = parseCompBytes(rowBucketId, r);
        else if (r == null || r[2] == ByteUtils.ComponentType.NULL.byteValue) {
            p = parseCompBytes(colBucketId, c);
        } else {
            // Otherwise both are decoded; a column that is the delimiter pairs with a full-path
            // row.
            String cs = new String(c, 3, c.length - 4);
            if (cs.equals(delimString)) {
                String rs = new String(r, 3, r.length - 4);
                p = parse(rs);
            } else {
                String rs = new String(r, 3, r.length - 5);
                p = parse(rs + cs);
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("r='" + ByteUtils.hex(r) + "', c='" + ByteUtils.hex(c) + "' --> " + p);
        return p;
    }

    @Override
    public ISliceConstraint<String, PathType> getSliceConstraint(AbstractBooleanCondition where,
            ModelGroup group) {
        assert group != null;

        // We compile a list of the where conditions, from a where clause on
        // this dimension alone:
        // de-dupe or don't allow things like '/foo/*' and '/foo/bar' in 'where'
        // clause
        Set<String> dimWhereSet = null;
        // The condition is cast to EqualityCondition. Each value is made to start with the
        // delimiter, and a null value counts as delimStar.
        EqualityCondition pathCondition = (EqualityCondition) where;
        if (pathCondition != null && pathCondition.values != null) {
            dimWhereSet = new TreeSet<String>();
            Collection<Object> values = pathCondition.values;
            for (Object value : values) {
                String word = Utils.toString(value);
                if (word == null)
                    word = delimStar;
                if (!word.startsWith(delimString))
                    word = delim + word;
                // delimStar alone matches everything, so the whole set is dropped and no values
                // are passed on.
                if (word.equals(delimStar)) {
                    dimWhereSet = null;
                    break;
                }
                boolean subsumed = false;
                Set<String> subsumes = new TreeSet<String>();
                for (String str : dimWhereSet) {
                    int contained = subsumes(str, word);
                    if (contained < 0) {
                        subsumed = true;
                        break;
                    } else if (contained > 0)
                        subsumes.add(str);
                }
                if (!subsumed) {
                    dimWhereSet.removeAll(subsumes);
                    dimWhereSet.add(word);
                }
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("de-duped 'where' term is " + JsonHelper.jsonOneLine(dimWhereSet));
        String[] dimWhere;
        if (dimWhereSet != null)
            dimWhere = dimWhereSet.toArray(new String[dimWhereSet.size()]);
        else
            dimWhere = null;

        // The where condition might be null, this implies all values are
        // permitted.
        Component[] asRows = parseRowsArray(dimWhere);
        // No values, or an empty value list, give null rows: ungrouped queries get rowEquality
        // with a null array, grouped ones SliceConstraintFactory.infinite().
        if (asRows == null)
            if (group == ModelGroup.UNGROUPED)
                return SliceConstraintFactory.rowEquality((Component[]) null);
            else
                return SliceConstraintFactory.infinite();

        // Otherwise we grab a start prefix, and for each dimension a bit that
        // says whether or not this is a prefix or exact
        boolean[] groupPerDim = new boolean[asRows.length];
        // The flag is set only when the query is grouped and the value ends with delimStar.
        for (int i = 0; i < asRows.length; i++)
            groupPerDim[i] = group != ModelGroup.UNGROUPED && dimWhere[i].endsWith(delimStar);

        return SliceConstraintFactory.startsWithAny(asRows, groupPerDim);
    }

    private int subsumes(String s, String t) {
        if (s.endsWith(delimStar)) {
            String ss = s.substring(0, s.length() - 1);
            if (t.startsWith(ss))
                return -1;
        } else if (t.endsWith(delimStar)) {
            String tt = t.substring(0, t.length() - 1);
            if (s.startsWith(tt))
                return 1;
        }
        return 0;
    }

    /**
     * We define tuples corresponding to the trails and parts of a file path
     */
    @Override
    public Dimension.BucketPair[][] generateBucketChoices() {
        // Every bucket id here is the empty string, matching the asserts in getChoices.
        return new Dimension.BucketPair[][] { BucketPair.nnArr, BucketPair.colArr(""), BucketPair.rowArr(""),
                new BucketPair[] { BucketPair.col(""), new BucketPair("", "") },

        };
    }

    @Override
    public RowCol[] getChoices(PathType value, String rowId, String colId) {
        RowCol[] tp = value.tp;
        assert rowId == null || rowId.equals("");
        assert colId == null || colId.equals("");
        if (rowId == null) {
            if (colId == null)
                return new RowCol[] { RowCol.nn(value) };
            return new RowCol[] { tp[0] };
        } else if (colId == null) {
            RowCol[] result = new RowCol[tp.length - 1];
            for (int i = 1; i < tp.length; i++)
                result[i - 1] = value.tpNullCol[i];
            return result;
        } else {
            RowCol[] result = new RowCol[tp.length - 1];
            for (int i = 1; i < tp.length; i++)
                result[i - 1] = tp[i];
            return result;
        }
    }

    @Override
    public Serialiser<PathType> compSerialiser() {
        return ser;
    }

    /**
     * Writes a path as its plain string through Serialiser.serString and reparses it on read, so
     * row/column pairs are never stored. value accepts either a PathType or a StringType.
     */
    private Serialiser ser = new Serialiser() {

        private Serialiser<String> serString = Serialiser.serString;

        @Override
        public PathType fromBytes(ByteBuffer buf) throws IOException {
            return PathDim.this.parse(serString.fromBytes(buf));
        }

        private String value(Object x) {
            if (x instanceof PathType)
                return ((PathType) x).value;
            else
                return ((StringType) x).value();
        }

        @Override
        public int sizeInBytes(Object x) {
            return serString.sizeInBytes(value(x));
        }

        @Override
        public ByteBuffer toBytes(Object x) {
            return serString.toBytes(value(x));
        }

        @Override
        public void write(ByteBuffer buf, Object x) throws IOException {
            serString.write(buf, value(x));
        }

        @Override
        public String toString() {
            return "ser(" + PathDim.this.toAQLString() + ")";
        }
    };

    @Override
    public String toAQLString() {
        // Renders the declaration as the name, PATH, and the delimiter as an AQL string literal in
        // parentheses.
        return name + " " + PathDim.TYPE + "(" + AQL.asAQLString(delimString) + ")";
    }
}
