package com.brivavel.analytics.constraint;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ComponentSlice;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.dim.PathDim;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.IteratorUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to create filters over partial keyspaces.
 *
 */
public class SliceConstraintFactory {
    /**
     * Only used for debug and trace output in this class.
     */
    private static Logger logger = LoggerFactory.getLogger(SliceConstraintFactory.class);
    
    /** An accept any filter over a defined range of rows and columns. */
    static public class AcceptAny<V,C extends Component<C,V>> implements ISliceConstraint<V,C> {

        /**
         * Stored as passed. Because apply always accepts, these slices alone bound what the
         * constraint covers.
         */
        private final ComponentSlice[] s;
        private final String name;
        
        public AcceptAny(String name, ComponentSlice... s) {
            this.name = name;
            this.s = s;
        }
        
        @Override
        public Iterable<ComponentSlice> getSlices() { return IteratorUtils.iterable(s); }

        @Override
        public boolean apply(C value) { return true; }
        
        public String toString() {
            return name;
        }
    }
    
    /** Create an infinite constraint filter at the null row. */
    public static ISliceConstraint infinite() {
        // Covers every column of the null row.
        return new AcceptAny("AcceptAny(null row)", SliceConstraint.infColsForRow(null) );
    }
    
    /** Create an infinite constraint filter at the null row, given colBucketId. */
    public static ISliceConstraint infiniteNullRow(String colBucketId) {
        return new AcceptAny("AcceptAny(null row, colBucketId=" + colBucketId + ")", SliceConstraint.infCols(null, colBucketId) );
    }
    
    /** 
     * Create an infinite constraint filter at the row position defined by the values.
     */
    public static <V,C extends Component<C,V>> ISliceConstraint<V,C> rowEquality(Component... rows) {
        if (logger.isDebugEnabled())
            logger.debug("Create infinite constraint for values " + JsonHelper.jsonOneLine((Object[])rows));
        ComponentSlice[] s;
        // A null array, as opposed to a null element, gives one slice at the null row, e.g. the
        // label "rowEquality [ null ]".
        if (rows==null) {
            s = new ComponentSlice[] { SliceConstraint.nullColForRow(null) };
        } else {
            s = new ComponentSlice[rows.length];
            for (int i=0;i<rows.length;i++) {
                // Checked only when assertions are enabled. Otherwise a null element falls through
                // to nullColForRow(null).
                assert rows[i] != null;
                s[i] = SliceConstraint.nullColForRow(rows[i]);
            }
        }
        return new AcceptAny<V,C>("rowEquality " + (rows==null ? "[ null ]" : JsonHelper.jsonOneLine((Object[])rows)), s);
    }
    
    /**
     * Create an infinite constraint filter across rows that start with either one of the prefixes specified in <i>rows</i>.
     * @param rows An array of prefix values (can contain nulls). All values must be of types that extend StringType.
     * @param group For each corresponding element in <i>rows</i>, this determines whether the "slice" is over rows or 
     *        columns. If {@code group[i]} is true the slice is over columns otherwise it is over rows.
     * @return an infinite constraint filter across rows that start with either one of the prefixes specified in <i>rows</i>.
     */
    public static ISliceConstraint<String,PathDim.PathType> startsWithAny(final Component[] rows, final boolean[] group) {
        // group is indexed in step with rows, so it must be at least rows.length long.
        final String[] prefixes = new String[rows.length];
        final SliceConstraint[] slices = new SliceConstraint[rows.length];
        for (int i=0;i<rows.length;i++) {
            // true reads every column of the row, false only its null column.
            if (group[i])
                slices[i] = SliceConstraint.infColsForRow(rows[i]);
            else
                slices[i] = SliceConstraint.nullColForRow(rows[i]);
            // A null entry leaves its prefix null, and a null prefix matches only a null value.
            if (rows[i] != null) {
                if (rows[i] instanceof StringType) {
                    prefixes[i] = ((StringType)rows[i]).value();
                    // Only one trailing "*" is stripped, e.g. "a/b*" becomes "a/b" and "a**"
                    // becomes "a*".
                    if (prefixes[i].endsWith("*"))
                        prefixes[i] = prefixes[i].substring(0, prefixes[i].length()-1);
                } else {
                    throw new IllegalArgumentException("Row type must be " + StringType.class.getName() + " for startsWithAny, instead it has type " + rows[i].getClass());
                }
            }
        }
        // Read once here, so later changes to the trace level are not picked up by isSatisfiedBy.
        final boolean isTrace = logger.isTraceEnabled();
        return new ISliceConstraint<String,PathDim.PathType>() {
            @Override
            public Iterable<SliceConstraint> getSlices() {
                return IteratorUtils.<SliceConstraint> iterable(slices);
            }
            
            public boolean apply(PathDim.PathType value) {
                // The prefix check runs only at debug level, as a consistency check on what the
                // slices returned. Either way the value is accepted.
                if (logger.isDebugEnabled()) {
                    if (!isSatisfiedBy(value)) throw new ServerException("Unexpectedly found path '" + value + "' which does not satisfy the predicate " + "StartsWithAny" + JsonHelper.jsonOneLine((Object[])prefixes));
                }
                return true;
            }
            

            public boolean isSatisfiedBy(PathDim.PathType value) {
                boolean satisfied = false;
                for (int i=0;i<prefixes.length;i++) {
                    String prefix = prefixes[i];
                    // Any matching prefix wins. An empty prefix array never matches.
                    if (value==null) {
                        if (prefix==null) return true;
                    } else {
                        if (prefix != null) {
                            String s = value.value();
                            if (isTrace) logger.trace("Check if '" + s + "' starts with '" + prefix + "'");
                            if (s.startsWith(prefix))
                                return true;
                        }
                    }
                }
                return false;
            }
            
            public String toString() {
                return "StartsWithAny" + Arrays.toString(prefixes);
            }
            
        };        
    }
}
