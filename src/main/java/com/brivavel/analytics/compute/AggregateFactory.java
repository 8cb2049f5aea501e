/*
 * Defines the aggregates a query computes over events and builds them from parsed select
 * statements. Each aggregate turns one event Key into a counter with counterOfKey, supplies an
 * Accumulator for combining counters, a Serialiser and a cf suffix for storing them, a zero
 * counter, and evalCounter to turn a counter into the reported value. Wrapper classes layer
 * behaviour over another aggregate: compound arrays of counters, timestamped compare-and-keep for
 * LATEST and EARLIEST, and overwrite variants that report a forced group index. makeFromBaseSelect
 * maps an AggregateType to a concrete class, partly by reflection on class names, with
 * CompatibilityOptions flags choosing between variants.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.aql.statement.UserSelect;
import com.brivavel.analytics.compute.SelectFactory.SelectType;
import com.brivavel.analytics.compute.TopSummary.Counter;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.dim.BagDim.BagType;
import com.brivavel.analytics.model.dim.DecimalDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory.DimensionType;
import com.brivavel.analytics.model.dim.DoubleDim;
import com.brivavel.analytics.model.dim.LongDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.util.Accumulator;
import com.brivavel.util.Accumulator.CompoundAccumulator;
import com.brivavel.util.ComparableArray;
import com.brivavel.util.ComparableList;
import com.brivavel.util.Pair;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Serialiser.CompositeSerialiser;

import java.lang.reflect.Constructor;
import java.util.Comparator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.brivavel.analytics.aql.AQL.asIdentifierString;
import static com.brivavel.util.ByteUtils.minimalEncoding;

public class AggregateFactory {

    /**
     * Shared by all nested classes; it is written to only at debug level, when Last evaluates a
     * counter and when makeFromBaseSelect starts parsing.
     */
    static Logger logger = LoggerFactory.getLogger(AggregateFactory.class);

    /**
     * Each constant carries clazz, the class-name stem that makeFromBaseSelect joins with a
     * numeric suffix for SUM, MAX, MIN and SUM_SQ, and aql, its name with underscores turned to
     * spaces. APPROX_COUNT_DISTINCT and COUNT_DISTINCT share the stem CountDistinct, while
     * USERDEFINED, LATEST and EARLIEST have an empty one.
     */
    public enum AggregateType implements AQLPrintable {
        APPROX_COUNT_DISTINCT("CountDistinct"),
        APPROX_TOP("ApproxTop"),
        COLS("Cols"),
        COUNT("Count"),
        COUNT_DISTINCT("CountDistinct"),
        MAX("Max"),
        MIN("Min"),
        SUM("Sum"),
        SUM_SQ("SumSq"),
        USERDEFINED(""),
        LATEST(""),
        EARLIEST(""),
        SUM_PRODUCT("SumProduct"),
        PERCENTILE("Percentile"),
        LAST("Last");

        final public String clazz;
        final public String aql;

        /**
         * Matches either form after trimming and upper-casing: ' sum sq ' becomes 'SUM SQ' and
         * hits SUM_SQ through its AQL text, while 'sum_sq' hits it by constant name. Null gives
         * null rather than an error, the legacy word ID maps to LAST, and anything else raises
         * ParseException quoting the normalised text.
         */
        public static AggregateType parse(String text) {
            if (text == null) return null;
            final String normStr = text.trim().toUpperCase();
            for (AggregateType st : values())
                if (st.name().equals(normStr) || st.toAQLString().equals(normStr)) return st;
            // Legacy aggregate type
            if ("ID".equals(normStr)) return AggregateType.LAST;
            throw new ParseException("Unknown aggregate type '" + normStr + "'");
        }

        private AggregateType(String clazz) {
            this.clazz = clazz;
            // Derived from the constant name, so SUM_PRODUCT prints as 'SUM PRODUCT' and
            // single-word names print unchanged; parse relies on this to accept the spaced form.
            aql = name().replace("_", " ");
        }

        @Override
        public String toAQLString() {
            return aql;
        }

        /**
         * @return The aggregate type with the same name as the comparison type {@code comp}.
         */
        public static AggregateType ofComp(SelectType comp) {
            // Relies on the SelectType constant's name matching a constant here; a SelectType with
            // no match makes parse throw ParseException.
            return parse(comp.name());
        }
    }

    /**
     * Base for aggregates that hold their AggregateType and Accumulator in final fields. It
     * defaults to non-idempotent, passes templates through validate unchanged, gives a null zero
     * counter and prints as the bare AQL type name; subclasses supply counter extraction,
     * evaluation, serialiser and raw value type.
     */
    public static abstract class AbstractAggregateImpl<X, S> implements Aggregate<X,S> {
        final protected Accumulator<S> acc;
        final protected AggregateType type;

        protected AbstractAggregateImpl(AggregateType type, Accumulator<S> acc) {
            this.type = type;
            this.acc = acc;
        }

        @Override abstract public Class<?> rawValueType();

        @Override
        public AggregateType type() { return type; }

        /**
         * Conservative default; the min, max, last, distinct and overwrite subclasses below
         * override it to true.
         */
        @Override
        public boolean isIdempotent() { return false; }

        /**
         * No template changes by default; the distinct-style aggregates override this to force
         * grouping on their column.
         */
        @Override
        public AbstractTemplate validate(AbstractTemplate template) { return template; }

        @Override
        public Accumulator<S> getAccumulator() { return acc; }

        @Override
        abstract public S counterOfKey(Key event);

        @Override
        abstract public X evalCounter(S counter);

        @Override
        public String toAQLString() {
            return type.toAQLString();
        }

        @Override
        public String toString() {
            return toAQLString();
        }

        @Override
        public S zero() { return null; }
    }

    /**
     * <p>An aggregate that uses one column of the event. This could mean Sum or Max for example. </p>
     */
    public static abstract class AbstractSingleColAggregate<X, S> extends AbstractAggregateImpl<X, S> {

        /**
         * Position of the column inside each event Key; the accessors below read event.value at
         * this index.
         */
        final protected int columnIndex;
        final protected Dimension dim;

        /**
         * Rejects a negative index and a null dimension up front. makeFromBaseSelect leaves the
         * index at -1 and the dimension null when no 'col' parameter is given, so types that reach
         * a constructor without an earlier check, such as COUNT DISTINCT or LAST, fail here with
         * IllegalArgumentException.
         */
        protected AbstractSingleColAggregate(AggregateType type, int index, Dimension dim,  Accumulator<S> acc) {
            super(type, acc);
            if (index < 0) throw new IllegalArgumentException("Negative column index");
            if (dim == null) throw new IllegalArgumentException("Null dimension");
            this.columnIndex = index;
            this.dim = dim;
        }

        @Override
        public String cfSuffix() { return shortCode() + dim.id; }

        /**
         * Short tag placed in front of the dimension id in cfSuffix; it is package-private, so
         * implementations live in this package.
         */
        abstract String shortCode();

        /**
         * @return The value of this column
         */
        public Double columnDouble(Key event) {
            // Plain cast of the stored value: a non-Double value raises ClassCastException, and a
            // null value passes through as null for callers such as SumSqDouble to test.
            return (Double)event.value(columnIndex);
        }

        public int columnIndex() { return columnIndex; }

        /**
         * @return The value of this column
         */
        public Long columnLong(Key event) {
            return (Long)event.value(columnIndex);
        }

        @Override
        public String toAQLString() {
            // String concatenation uses the enum's default toString, i.e. the constant name with
            // underscores, so MAX over 'price' prints as MAX(price) with the name passed through
            // asIdentifierString. Types whose names contain underscores, such as SUM_SQ and
            // COUNT_DISTINCT, override this to use the spaced AQL form.
            return type + "(" + asIdentifierString(dim.name) + ")";
        }
    }

    /**
     * Wrapper class that delegates to an underlying Aggregate&lt;V,C&gt;, optionally with a different accumulator.
     */
    public static class AggregateAdapter<V,C> extends AbstractAggregateImpl<V,C> {
        /**
         * The wrapped aggregate; counter creation, evaluation, suffix, validation, idempotence,
         * zero, AQL text and raw type are all forwarded to it.
         */
        final protected Aggregate<V,C> underlying;
        /**
         * Captured once at construction from the wrapped aggregate, so the serialiser stays the
         * underlying one even when a different accumulator is supplied.
         */
        final protected Serialiser<C> ser;

        public AggregateAdapter(AggregateType type, Aggregate<V,C> underlying) {
            this(type, underlying, underlying.getAccumulator()) ;
        }

        /**
         * The accumulator here may replace the underlying one, as CompareAndKeep does with a
         * comparator-based accumulator; the merging changes while counter creation and encoding
         * stay those of the wrapped aggregate.
         */
        public AggregateAdapter(AggregateType type, Aggregate<V,C> underlying, Accumulator<C> acc) {
            super(type, acc);
            this.underlying = underlying;
            ser = underlying.getSerialiser();
        }

        public String cfSuffix() { return underlying.cfSuffix(); }

        @Override
        public C counterOfKey(Key event) {
            return underlying.counterOfKey(event);
        }

        @Override
        public V evalCounter(C counter) {
            return underlying.evalCounter(counter);
        }

        @Override
        public Serialiser<C> getSerialiser() {
            return ser;
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            return underlying.validate(qt);
        }

        @Override public boolean isIdempotent() {
            return underlying.isIdempotent();
        }

        @Override
        public String toAQLString() { return underlying.toAQLString(); }

        @Override
        public C zero() { return underlying.zero(); }

        @Override public Class<?> rawValueType() { return underlying.rawValueType(); }
    }

    /**
     * Builds one compound aggregate holding a minimum and a maximum over the same column, chosen
     * by the dimension's data type: TIME and LONG share the Long classes, DOUBLE uses the Double
     * ones and DECIMAL the Decimal ones, which need the cast to DecimalDim. Any other type raises
     * IllegalArgumentException. The compound counter is a two-slot array with the minimum first.
     */
    public static SingleColCompoundAggregate makeMinMax(int dimIndex, Dimension dim) {
        DimensionType dimType = dim.getDataType().type;
        switch(dimType) {
        case TIME:
        case LONG: return new SingleColCompoundAggregate(dimIndex, dim, new Aggregate[] {
                                                         new MinLong(dimIndex, dim),
                                                         new MaxLong(dimIndex, dim) });
        case DOUBLE: return new SingleColCompoundAggregate(dimIndex, dim, new Aggregate[] {
                                                         new MinDouble(dimIndex, dim),
                                                         new MaxDouble(dimIndex, dim) });
        case DECIMAL: return new SingleColCompoundAggregate(dimIndex, dim, new Aggregate[] {
                                                         new MinDecimal(dimIndex, (DecimalDim)dim),
                                                         new MaxDecimal(dimIndex, (DecimalDim)dim) });
        default:
            throw new IllegalArgumentException("Cannot take min or max of dimension type " + dimType);
        }
    }

    /**
     * Compound aggregate that also remembers which column it covers, exposed as public fields for
     * callers; makeMinMax is its producer in this file.
     */
    public static class SingleColCompoundAggregate extends CompoundAggregate {
        public final int dimIndex;
        public final Dimension dim;

        public SingleColCompoundAggregate(int dimIndex, Dimension dim, Aggregate[] agg) {
            super(agg);
            this.dimIndex = dimIndex;
            this.dim = dim;
        }
    }

    /**
     * <p>Represents the composition of several aggregates into a single aggregate. The counter type will be an Object[].</p>
     *
     * <p>Defines the cfSuffix to be the concatenation of all the cfSuffixes of the individual sub-aggregates.</p>
     */
    public static class CompoundAggregate implements Aggregate<ComparableArray, Object[]> {
        /**
         * All derived fields are fixed in the constructor from the sub-aggregates, so later calls
         * only read them; changing the array afterwards would leave them stale.
         */
        private final Aggregate[] aggregates;
        private final Accumulator accumulator;
        private final Serialiser serialiser;
        private final String cfSuffix;
        private final String aqlString;
        private final int length;
        private final boolean isIdempotent;
        private final Object[] zero;

        @SuppressWarnings("unchecked")
        public CompoundAggregate(Aggregate[] aggregates) {
            // Checked only when assertions are enabled; otherwise a null array fails on the length
            // read below with NullPointerException.
            assert aggregates != null;
            this.aggregates = aggregates;
            this.length = aggregates.length;
            StringBuilder aqlBuilder = new StringBuilder();
            aqlBuilder.append("(");
            StringBuilder cfBuilder = new StringBuilder();
            // Builds both strings in one pass. For MinLong and MaxLong over 'x' with dimension id
            // 3, the suffix is 'MIL3MAL3' and the AQL text is '(MIN(x), MAX(x))', with the
            // identifier formatting of asIdentifierString.
            for (int i = 0; i < aggregates.length; i++) {
                Aggregate aggregate = aggregates[i];
                cfBuilder.append( aggregate.cfSuffix());
                aqlBuilder.append(aggregate.toAQLString());
                if (i < length-1) aqlBuilder.append(", ");
            }
            aqlBuilder.append(")");
            cfSuffix = cfBuilder.toString();
            aqlString = aqlBuilder.toString();
            // Accumulators and serialisers are gathered in the same order as the aggregates, so
            // slot i of every counter array is merged and encoded by the parts of aggregate i.
            Accumulator[] accumulators = new Accumulator[length];
            for (int i = 0; i < accumulators.length; i++)
                accumulators[i] = aggregates[i].getAccumulator();
            this.accumulator = new CompoundAccumulator(accumulators);
            Serialiser[] serialisers = new Serialiser[length];
            for (int i = 0; i < accumulators.length; i++)
                serialisers[i] = aggregates[i].getSerialiser();
            this.serialiser = new CompositeSerialiser(serialisers);
            // The compound is idempotent only when every part is; one non-idempotent part, such as
            // a sum, makes the whole non-idempotent.
            boolean idem = true;
            for (Aggregate aggregate : aggregates)
                if (!aggregate.isIdempotent()) {
                    idem = false;
                    break;
                }
            this.isIdempotent = idem;
            // The one zero array built here is returned by every zero() call; for the min/max
            // compound both slots are null because MinLong and MaxLong have null zeros.
            zero = new Object[length];
            for (int i = 0; i < length; i++)
                zero[i] = aggregates[i].zero();
        }

        /**
         * @return The index of the first aggregate of the given type string in the query, or -1 if not found.
         */
        public int indexOfType(String name) {
            // Compares the enum constant name case-insensitively and returns the first hit, so in
            // a min/max compound 'max' gives 1 and 'sum' gives -1. A null name also gives -1.
            if (name == null) return -1;
            for (int i = 0; i < length; i++)
                if (name.equalsIgnoreCase(aggregates[i].type().name()))
                    return i;
            return -1;
        }

        @Override public String toAQLString() { return aqlString; }
        @Override public String toString() { return aqlString; }

        @Override
        public AggregateType type() { return null; }

        @Override
        public String cfSuffix() { return cfSuffix; }

        @Override
        public Accumulator getAccumulator() { return accumulator; }

        @Override
        public Serialiser getSerialiser() { return serialiser; }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            for (Aggregate aggregate : aggregates)
                qt = aggregate.validate(qt);
            return qt;
        }

        @Override public boolean isIdempotent() { return isIdempotent; }

        @Override
        public Object[] zero() { return zero; }

        @Override
        public Class rawValueType() {
            return Object[].class;
        }

        /**
         * Raw type of one slot; the index range is checked only by assertions, so an out-of-range
         * index otherwise raises ArrayIndexOutOfBoundsException.
         */
        public Class rawValueType(int aggregateIndex) {
            assert aggregateIndex >= 0;
            assert aggregateIndex < length;
            return aggregates[aggregateIndex].rawValueType();
        }

        @Override
        public ComparableArray evalCounter(Object[] counter) {
            // Evaluates slot i with aggregate i and casts each result to Comparable, so a part
            // whose value is not Comparable raises ClassCastException; the results compare
            // together as a ComparableArray.
            Comparable[] values = new Comparable[length];
            for (int i = 0; i < length; i++)
                values[i] = (Comparable)aggregates[i].evalCounter(counter[i]);
            return new ComparableArray(values);
        }

        @Override
        public Object[] counterOfKey(Key event) {
            // Builds a fresh array per event, one counter per part in part order, matching the
            // slot layout the compound accumulator and serialiser expect.
            Object[] counters = new Object[length];
            for (int i = 0; i < length; i++)
                counters[i] = aggregates[i].counterOfKey(event);
            return counters;
        }
    }

    /**
     * Keeps whichever counter the given comparator prefers, which makes the aggregate idempotent.
     */
    public static class CompareAndKeep<V extends Comparable<V>, C> extends AggregateAdapter<V,C> {
        /**
         * Wraps the given aggregate with a CompareOverwrite accumulator built from cmp, leaving
         * counter creation, evaluation and encoding with the underlying aggregate.
         */
        public CompareAndKeep(AggregateType type, final Aggregate<V, C> underlying, final Comparator<C> cmp) {
            super(type, underlying, new CompareOverwrite(cmp));
        }

        /**
         * Reports true regardless of the underlying aggregate, in contrast to AggregateAdapter,
         * which forwards the question.
         */
        @Override public boolean isIdempotent() { return true; }
    }

    /**
     * Base for aggregates whose counter type D differs from the underlying aggregate's counter
     * type C. Counters of type D are merged and encoded with the supplied accumulator and
     * serialiser and converted back to C with counterToUnderlying only when evaluated; suffix,
     * validation, idempotence and AQL text come from the underlying aggregate.
     */
    public static abstract class AbstractRemapCounters<V extends Comparable<V>, C, D> implements Aggregate<V, D> {

        final protected Aggregate<V, C> underlying;
        final protected AggregateType type;
        /**
         * Holds null when the object is created through AbstractTimeCompareAndKeep, whose own
         * accumulator is used instead.
         */
        protected Accumulator<D> acc;
        final protected Serialiser<D> ser;

        public AbstractRemapCounters(AggregateType type, Aggregate<V, C> underlying, Accumulator<D> acc, Serialiser<D> ser) {
            this.type = type;
            this.underlying = underlying;
            this.acc = acc;
            this.ser = ser;
        }

        @Override
        public AggregateType type() { return type; }

        /**
         * Extracts the underlying counter from the remapped one; evalCounter calls it before
         * handing off to the underlying evaluation.
         */
        abstract protected C counterToUnderlying(D counter);

        @Override
        public String cfSuffix() {
            return underlying.cfSuffix();
        }

        @Override
        public Accumulator<D> getAccumulator() { return acc; }

        @Override
        public V evalCounter(D counter) {
            return underlying.evalCounter(counterToUnderlying(counter));
        }

        @Override
        public Serialiser<D> getSerialiser() { return ser; }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            return underlying.validate(qt);
        }

        @Override
        public boolean isIdempotent() {
            return underlying.isIdempotent();
        }

        @Override
        public String toAQLString() {
            return underlying.toAQLString();
        }
    }

    /**
     * <p>Pairs each underlying counter with the timestamp of its event.</p>
     */
    public static class TimestampedSelect<V extends Comparable<V>, C> extends AbstractRemapCounters<V,C,TimestampedObject<C>> {
        /**
         * Column of the event that holds the timestamp; counterOfKey reads it as a Long.
         */
        protected int timeIndex;

        public TimestampedSelect(AggregateType type, Aggregate<V, C> underlying, int timeIndex, Accumulator<TimestampedObject<C>> acc) {
            // Derives the serialiser from the underlying one through TimestampedObject.ser, so the
            // stored form is built around the underlying counter's encoding.
            super(type, underlying, acc, TimestampedObject.ser(underlying.getSerialiser()));
            this.timeIndex = timeIndex;
        }

        @Override
        public TimestampedObject<C> counterOfKey(Key event) {
            // Unboxed straight to long, so a null timestamp value raises NullPointerException and
            // a non-Long value raises ClassCastException.
            long timestamp = (Long)event.value(timeIndex);
            // The underlying counter and the timestamp come from the same event, so the pair
            // records when that value was seen.
            C counter = underlying.counterOfKey(event);
            return new TimestampedObject<C>(counter, timestamp);
        }

        /**
         * Drops the timestamp, so the reported value is the underlying evaluation of the kept
         * counter alone.
         */
        @Override
        protected C counterToUnderlying(TimestampedObject<C> tObj) { return tObj.s; }

        /**
         * A zero timestamp is not defined.
         *
         * @return null (always)
         */
        @Override
        public TimestampedObject<C> zero() { return null; }

        @Override public Class<?> rawValueType() { return underlying.rawValueType(); }
    }

    /**
     * Wraps the value type V and the counter type C with a timestamp. This is generic
     * for any aggregate of this type, the underlying value and counter type being preserved.
     *
     */
    public static abstract class AbstractTimeCompareAndKeep<V extends Comparable<V>, C> extends CompareAndKeep<V, TimestampedObject<C>> {

        /**
         * Event column holding the timestamp, kept beside the copy inside the wrapped
         * TimestampedSelect.
         */
        protected int timeIndex;
        /**
         * Stored already passed through asIdentifierString, so toAQLString can print it as is.
         */
        protected String timeDimName;

        /**
         *
         * @param cmp comparator used to compare values of extended counter type
         */
        public AbstractTimeCompareAndKeep(AggregateType type, Aggregate<V, C> underlying, final String timeDimName, int timeIndex, Comparator<TimestampedObject<C>> cmp) {
            // decorate wraps the underlying aggregate in a TimestampedSelect with no accumulator
            // of its own; the CompareAndKeep constructor then installs a CompareOverwrite built
            // from cmp, which merges the timestamped counters. The serialiser is the
            // TimestampedSelect's.
            super(type, decorate(type, underlying, timeIndex), cmp);
            this.timeIndex = timeIndex;
            this.timeDimName = asIdentifierString(timeDimName);
        }

        private static <V extends Comparable<V>, C> Aggregate<V, TimestampedObject<C>> decorate(AggregateType type, Aggregate<V, C> underlying, int timeIndex) {
            return new TimestampedSelect<V,C>(type, underlying, timeIndex, null);
        }

        @Override
        public String toAQLString() {
            // underlying is the TimestampedSelect, whose AQL text is that of the wrapped
            // aggregate. For Latest over LAST(price) with time column 'ts', stripLast turns
            // 'LAST(price)' into 'price' and the result is 'LATEST(price, ts)', with the type
            // printed by its enum name.
            String aqlUnderlying = stripLast(underlying.toAQLString());
            return type + "(" + aqlUnderlying + ", " + timeDimName + ")";
        }
    }

    public static class Latest<V extends Comparable<V>, C> extends AbstractTimeCompareAndKeep<V,C> {
        public Latest(final Class clazz, Aggregate<V, C> underlying, int timeIndex, String timeDimName) {
            // The comparator comes from TimestampedObject.cmpLatest for the given class;
            // makeFromBaseSelect passes null for that class.
            super(AggregateType.LATEST, underlying, timeDimName, timeIndex, TimestampedObject.cmpLatest(clazz));
        }

        @Override
        public boolean isIdempotent() { return true; }
        
        @Override
        public String cfSuffix() { return "L" + underlying.cfSuffix(); }
    }

    public static class Earliest<V extends Comparable<V>, C> extends AbstractTimeCompareAndKeep<V,C> {
        public Earliest(final Class clazz, Aggregate<V, C> underlying, int timeIndex, String timeDimName) {
            super(AggregateType.EARLIEST, underlying, timeDimName, timeIndex, TimestampedObject.cmpEarliest(clazz));
        }

        @Override
        public boolean isIdempotent() { return true; }
        
        /**
         * The 'E' prefix keeps earliest counters apart from latest ones stored under 'L' for the
         * same column.
         */
        @Override
        public String cfSuffix() { return "E" + underlying.cfSuffix(); }
    }

    /**
     * Double column aggregates whose counter is the column value itself, so evaluation returns it
     * unchanged. The zero is 0.0, which the min and max subclasses replace with null.
     */
    public static abstract class AbstractSingleColAggregateDouble extends AbstractSingleColAggregate<Double, Double> {
        public AbstractSingleColAggregateDouble(AggregateType type, int index, Dimension dim,  Accumulator<Double> acc) {
            super(type, index, dim, acc);
        }

        @Override
        public Serialiser<Double> getSerialiser() { return Serialiser.serDouble; }

        @Override public Double counterOfKey(Key event) { return columnDouble(event); }

        @Override public Double evalCounter(Double counter) { return counter; }

        @Override public Double zero() { return 0.0; }

        @Override public Class<?> rawValueType() { return Double.class; }
    }

    /**
     * Long counterpart of the Double base: counter and value are the Long column value, the zero
     * is 0L, and the min and max subclasses override the zero to null.
     */
    public static abstract class AbstractSingleColAggregateLong extends AbstractSingleColAggregate<Long, Long> {
        public AbstractSingleColAggregateLong(AggregateType type, int index, Dimension dim,  Accumulator<Long> acc)  {
            super(type, index, dim, acc);
        }

        @Override
        public Serialiser<Long> getSerialiser() { return Serialiser.serLong; }

        @Override public Long counterOfKey(Key event) { return columnLong(event); }

        @Override public Long evalCounter(Long counter) { return counter; }

        @Override public Long zero() { return 0L; }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    /**
     * Decimal column aggregates read the value as a Double, store it as a Long in DecimalType's
     * internal form for the dimension's precision, and convert back to Double on evaluation. The
     * Long accumulators for sum, min and max therefore work on the internal longs.
     */
    public static abstract class AbstractSingleColAggregateDecimal extends AbstractSingleColAggregate<Double, Long> {
        protected int decimalPlaces;

        public AbstractSingleColAggregateDecimal(AggregateType type, int index, DecimalDim dim, Accumulator<Long> acc)  {
            super(type, index, dim, acc);
            // Read once from DecimalDim.getPrecision and used for both directions of conversion.
            this.decimalPlaces = dim.getPrecision();
        }

        @Override
        public Long counterOfKey(Key event) {
            // A null column value is passed on to DecimalType.toInternalLong as is; SumSqDecimal
            // checks for null itself first.
            Double value = columnDouble(event);
            return DecimalType.toInternalLong(decimalPlaces, value);
        }

        @Override
        public Double evalCounter(Long counter) {
            return DecimalType.fromInternalLong(decimalPlaces, counter);
        }

        @Override
        public Serialiser<Long> getSerialiser() { return Serialiser.serLong; }

        @Override public Long zero() { return 0L; }

        @Override public Class<?> rawValueType() { return Double.class; }
    }

    /**
     * The aggregate implements the approximate count distinct. That
     * is COUNT DISTINCT which may underestimate, but requires only a fixed amount
     * of memory.
     */
    public static class ApproxCountDistinct extends AbstractSingleColAggregate<Long, CountThenEstimate> {

        /**
         * Sketch size given to every CountThenEstimate this aggregate creates and printed in the
         * AQL text; makeFromBaseSelect defaults it to 9 when the select gives no size.
         */
        private final int logSize;

        protected ApproxCountDistinct(int index, Dimension dim, int logSize) {
            // Uses the accumulator shared on CountThenEstimate and checks logSize with
            // HyperLogLog.validate before storing it.
            super(AggregateType.APPROX_COUNT_DISTINCT, index, dim, CountThenEstimate.acc);
            HyperLogLog.validate(logSize);
            this.logSize = logSize;
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) { return qt.forceGroup(columnIndex(), false); }

        @Override
        public CountThenEstimate counterOfKey(Key event) {
            // Each event gets its own fresh sketch of the configured size; combining sketches
            // across events is left to the accumulator.
            CountThenEstimate sketch = new CountThenEstimate(logSize);

            Component comp = event.comp(columnIndex);

            // A null component raises IllegalArgumentException naming the event and column index
            // rather than failing later inside the sketch.
            if (comp == null)
                throw new IllegalArgumentException("event '" + event + "', evaluate component " + columnIndex + " gives component null");
            // Words of a bag are offered one by one, so an event whose bag holds three different
            // words contributes three distinct items; other components offer their single value.
            if (comp instanceof BagType) {
                BagType bag = (BagType) comp;
                for (StringType word : bag.words)
                    sketch.offer(word);
            }
            else {
                Object item = comp.value();
                sketch.offer(item);
            }
            return sketch;
        }

        /**
         * It is arguable whether the logSize parameter should appear in the column suffix.
         *
         * @return the column suffix
         */
        @Override
        public String cfSuffix() {
            // With CompatibilityOptions.useParamCfACD set, the suffix is 'ACD', the encoded
            // dimension id, '_' and the encoded logSize, so sketches of different sizes get
            // separate suffixes; otherwise it is 'ACD' plus the dimension id from the base class
            // and ignores logSize.
            if (CompatibilityOptions.useParamCfACD)
                return shortCode() + minimalEncoding(dim.id) + "_" + minimalEncoding(logSize);
            else
                return super.cfSuffix();
        }

        @Override
        public Long evalCounter(CountThenEstimate counter) { return counter.cardinality(); }

        @Override
        public Serialiser<CountThenEstimate> getSerialiser() { return CountThenEstimate.ser; }

        @Override
        String shortCode() { return "ACD"; }

        @Override
        public boolean isIdempotent() {
            return true;
        }

        @Override
        public String toAQLString() {
            return  type.toAQLString() + "(" + asIdentifierString(dim.name) + ", " + logSize + ")";
        }

        /**
         * An empty sketch of the same size, so merging starts from matching sketch parameters.
         */
        @Override public CountThenEstimate zero() { return new CountThenEstimate(logSize); }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    /**
     * The aggregate implements the approximate count distinct. That
     * is COUNT DISTINCT which may underestimate, but requires only a fixed amount
     * of memory.
     *
     * <b>This is the old (ie. bugged implementation of the Approx Count Distinct) implementation that is here for
     * backwards compatibility only. Do not use this for new code!</b>
     */
    public static class ApproxCountDistinctOld extends AbstractSingleColAggregate<Long, CountThenEstimateOld> {

        /**
         * Same role as in ApproxCountDistinct; this class differs in using CountThenEstimateOld
         * for its sketches, accumulator and serialiser.
         */
        private final int logSize;

        protected ApproxCountDistinctOld(int index, Dimension dim, int logSize) {
            super(AggregateType.APPROX_COUNT_DISTINCT, index, dim, CountThenEstimateOld.acc);
            HyperLogLog.validate(logSize);
            this.logSize = logSize;
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate template) {
            return template.forceGroup(columnIndex, false);
        }

        @Override
        public CountThenEstimateOld counterOfKey(Key event) {
            CountThenEstimateOld sketch = new CountThenEstimateOld(logSize);
            Component comp = event.comp(columnIndex);
            if (comp == null)
                throw new IllegalArgumentException("event '" + event + "', evaluate component " + columnIndex + " gives component null");
            if (comp instanceof BagType) {
                BagType bag = (BagType)comp;
                for (StringType st : bag.words)
                    sketch.offer(st);
            }
            else {
                Object item = comp.value();
                sketch.offer(item);
            }
            return sketch;
        }

        @Override
        public Long evalCounter(CountThenEstimateOld counter) { return counter.cardinality(); }

        @Override
        public Serialiser<CountThenEstimateOld> getSerialiser() {
            return CountThenEstimateOld.ser;
        }

        /**
         * It is arguable whether the logSize parameter should appear in the column suffix.
         *
         * @return the column suffix
         */
        @Override
        public String cfSuffix() {
            // Same suffix rule and the same 'ACD' short code as ApproxCountDistinct, so both
            // variants produce identical suffixes for the same column and size;
            // CompatibilityOptions.useNewApproxCountDistinct chooses which one makeFromBaseSelect
            // builds.
            if (CompatibilityOptions.useParamCfACD)
                return shortCode() + minimalEncoding(dim.id) + "_" + minimalEncoding(logSize);
            else
                return super.cfSuffix();
        }

        @Override
        String shortCode() {
            return "ACD";
        }

        @Override
        public boolean isIdempotent() {
            return true;
        }

        @Override
        public String toAQLString() {
            return  type.toAQLString() + "(" + asIdentifierString(dim.name) + ", " + logSize + ")";
        }

        @Override public CountThenEstimateOld zero() { return new CountThenEstimateOld(logSize); }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    public static class ApproxTop<T extends Component<T,?>> extends AbstractSingleColAggregate<ComparableList<Counter<T>>, TopSummary<T>> {

        /**
         * k and maxSize are passed to every TopSummary this aggregate creates and printed in the
         * AQL text; the constructor requires 1 <= k <= maxSize.
         */
        final public int k, maxSize;
        /**
         * Built from the component serialiser serT through TopSummary.ser, alongside the
         * accumulator from TopSummary.acc.
         */
        private final Serialiser<TopSummary<T>> ser;

        /**
         * Used by makeFromBaseSelect when the select has no 'size' or 'max_size' parameter;
         * together the defaults satisfy k <= maxSize.
         */
        public static final int DEFAULT_AT_SIZE = 10;
        public static final int DEFAULT_AT_MAX_SIZE = 100;

        ApproxTop(int index, Dimension dim, int maxSize, int k, Serialiser<T> serT) {
            super(AggregateType.APPROX_TOP, index, dim, TopSummary.acc(serT));
            this.ser = TopSummary.ser(serT);
            // Each limit is checked separately so the message names the failing one: maxSize 0
            // fails the first check, while k 20 with maxSize 10 fails the last with '20 > 10'.
            if (maxSize < 1)
                throw new IllegalArgumentException(type + " must have positive maximum size (" + maxSize + ")");
            this.maxSize = maxSize;
            if (k < 1)
                throw new IllegalArgumentException(type + " must have positive size (" + k + ")");
            this.k = k;
            if (k > maxSize)
                throw new IllegalArgumentException(type + " must have size no bigger than its max size, but " + k + " > " + maxSize);
        }

        @Override
        public String cfSuffix() {
            // With CompatibilityOptions.useParamCfACD the suffix uses the dimension id, otherwise
            // the column index. For column index 2, maxSize 100 and k 10 it reads 'SAT' followed
            // by the encoded 2, 100 and 10 joined by underscores, so the sizes are part of the
            // suffix.
            int dimId = CompatibilityOptions.useParamCfACD ? dim.id : columnIndex;
            return shortCode() + minimalEncoding(dimId) + "_" + minimalEncoding(maxSize) + "_" + minimalEncoding(k);
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) { return qt.forceGroup(columnIndex, true); }

        @Override
        public TopSummary counterOfKey(Key event) {
            Component item = event.comp(columnIndex);
            // A bag is split into its words, each wrapped in a one-word BagType and counted in one
            // summary, so the words are ranked individually rather than the bag as a whole.
            if (item instanceof BagType) {
                BagType bag = (BagType)item;
                TopSummary ts = new TopSummary<T>(maxSize, k);
                for (StringType st : bag.words) {
                    @SuppressWarnings("unchecked")
                    BagType singleItem = new BagType(st);
                    ts.increment((T)singleItem);
                }
                return ts;
            }
            // Any other component is cast to T without a check and seeds a summary holding that
            // one item.
            return new TopSummary<T>(maxSize, k, (T)item);
        }

        @Override
        public ComparableList<Counter<T>> evalCounter(TopSummary<T> counter) { return counter.query(); }

        @Override public Serialiser<TopSummary<T>> getSerialiser() { return ser; }

        @Override
        String shortCode() {
            return "SAT";
        }

        @Override
        public String toAQLString() {
            return type.toAQLString() + "(" + asIdentifierString(dim.name) + ", " + k + ", " + maxSize +")";
        }

        /**
         * An empty summary with the same size limits.
         */
        @Override public TopSummary zero() { return new TopSummary<T>(maxSize, k); }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    /**
     * <p>Selects the last dimension value to arrive in the input set of events.</p>
     *
     * <p>It does no time selection; the Latest aggregate selects by time.</p>
     */
    public static class Last<X extends Comparable<X>, S extends Component<S,X>> extends AbstractSingleColAggregate<X, S> {

        /**
         * Uses the overwrite accumulator, so the reported value is whichever counter is merged
         * last, with no reference to time.
         */
        public Last(int index, Dimension<X, S> dim) {
            super(AggregateType.LAST, index, dim, Accumulator.overwrite);
        }

        @Override
        public boolean isIdempotent() { return true; }

        /**
         * The counter is the component object itself, not its raw value; evalCounter unwraps it.
         */
        @Override
        public S counterOfKey(Key event) { return (S) event.comp(columnIndex); }

        @Override
        public X evalCounter(S counter) {
            // A null counter, as produced by zero(), evaluates to null; the debug message is only
            // built when debug logging is on.
            if (counter == null) return null;
            else {
                if (logger.isDebugEnabled()) logger.debug("eval " + counter.getClass() + "(" + counter + ") to " + counter.value());
            }
            @SuppressWarnings("unchecked")
            final Object counterObj = (Object)counter;
            // Bags evaluate to a ComparableList of their words so that the value is comparable;
            // every other component returns its value().
            if (counterObj instanceof BagType)
                return (X)new ComparableList<StringType>(((BagType)counterObj).words);
            else return counter.value();
        }

        @Override
        public Serialiser<S> getSerialiser() {
            // Counters are components, so the dimension's own component serialiser encodes them.
            return dim.compSerialiser();
        }

        @Override
        String shortCode() { return "id"; }

        @Override
        public String toAQLString() {
            StringBuilder builder = new StringBuilder();
            // The fixed prefix 'LAST(' is what stripLast removes when Latest and Earliest print
            // their AQL text, so this format and stripLast have to change together.
            builder.append("LAST");
            builder.append("(").append(asIdentifierString(dim.name)).append(")");
            return builder.toString();
        }

        @Override public S zero() { return null; }

        /**
         * The raw type follows the dimension rather than a fixed class, since Last works on any
         * column type.
         */
        @Override public Class<?> rawValueType() { return dim.rawType(); }
    }

    /**
     * The aggregate uses the column family suffix 'col'.
     */
    public static class Cols implements Aggregate<String, StringType> {

        /**
         * Shared by all instances; its enum toString gives the 'COLS' prefix of both printed
         * forms.
         */
        private static AggregateType simpleType = AggregateType.COLS;

        /**
         * Event positions for each named column, parallel to dimNames; for * they run from 0 to
         * length-1 in dimension order.
         */
        private final int[] dimIndices;
        final public String[] dimNames;

        /**
         * fullType separates names with '; ' and uses them raw, while aqlType separates with ', '
         * and passes them through asIdentifierString; for * both are '*'.
         */
        private String fullType, aqlType;

        @Override
        public AggregateType type() { return simpleType; }


        protected Cols(DataDef types, BaseSelect baseSelect) {
            // the columns that COLS(a, b) names, in order; none for *
            JSONArray dims = baseSelect.params().isEmpty() ? null : new JSONArray();
            // This loop runs only when params is non-empty, which is exactly when dims was
            // created, so it never meets a null dims.
            for (Pair<String, Object> dim : baseSelect.params())
                dims.add(dim.getValue().toString());
            // No named columns means COLS(*): every dimension of the data definition is output in
            // definition order, and the DataDef's own name array is reused.
            if (dims == null) {
                this.dimNames = types.dimNames;
                this.dimIndices = new int[types.length];
                for (int i = 0; i < types.length; i++)
                    this.dimIndices[i] = i;
                this.fullType = "*";
                this.aqlType = "*";
            }
            else {
                this.dimIndices = new int[dims.size()];
                this.dimNames = new String[dimIndices.length];

                aqlType = simpleType + "(";
                fullType = simpleType + "(";
                // For columns a and b this yields fullType 'COLS(a; b)' and aqlType 'COLS(a, b)',
                // with the names formatted for AQL in the latter.
                for (int i = 0; i < dims.size(); i++) {
                    final String dimName = (String)dims.get(i);
                    final int index = types.indexOf(dimName);
                    this.dimIndices[i] = index;
                    this.dimNames[i] = dimName;
                    fullType += dimName;
                    aqlType += asIdentifierString(dimName);
                    if (i < dimIndices.length - 1) {
                        fullType += "; ";
                        aqlType += ", ";
                    }
                }
                fullType += ")";
                aqlType += ")";
            }
        }

        /**
         * Gives the same result as the BaseSelect constructor but reads column names from the JSON
         * 'dims' array; a missing array means *.
         */
        protected Cols(DataDef types, JSONObject json) {
            JSONArray dims = (JSONArray)json.get("dims");
            if (dims == null) {
                this.dimNames = types.dimNames;
                this.dimIndices = new int[types.length];
                for (int i = 0; i < types.length; i++)
                    this.dimIndices[i] = i;
                this.fullType = "*";
                this.aqlType = "*";
            }
            else {
                this.dimIndices = new int[dims.size()];
                this.dimNames = new String[dimIndices.length];

                aqlType = simpleType + "(";
                fullType = simpleType + "(";
                for (int i = 0; i < dims.size(); i++) {
                    // Entries are cast to String, so a non-string entry in 'dims' raises
                    // ClassCastException.
                    final String dimName = (String)dims.get(i);
                    final int index = types.indexOf(dimName);
                    this.dimIndices[i] = index;
                    this.dimNames[i] = dimName;
                    fullType += dimName;
                    aqlType += asIdentifierString(dimName);
                    if (i < dimIndices.length - 1) {
                        fullType += "; ";
                        aqlType += ", ";
                    }
                }
                fullType += ")";
                aqlType += ")";
            }
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            return qt;
        }

        @Override public boolean isIdempotent() { return true; }

        @Override
        public Accumulator<StringType> getAccumulator() {
            // Overwrite keeps the counter merged last, so the reported JSON is that of the last
            // event merged.
            return Accumulator.overwrite;
        }

        @Override
        public String cfSuffix() {
            return "col";
        }

        @Override
        public StringType counterOfKey(Key event) {
            // Serialises the selected columns of this event to a JSON string and stores it as a
            // StringType, so the counter is text and evalCounter just unwraps it.
            final JSONObject json = toMap(event);
            final String jsonString = json.toJSONString();
            return new StringType(jsonString);
        }

        @Override public String toString() { return fullType; }

        @Override public String toAQLString() { return aqlType; }

        @Override
        public String evalCounter(StringType counter) { return counter == null ? null : counter.value(); }

        @Override
        public Serialiser<StringType> getSerialiser() { return StringType.ser; }

        /**
         * Keys are the column names and values the raw event values, in column order; naming the
         * same column twice leaves a single key, since put replaces the earlier entry.
         */
        public JSONObject toMap(Key event) {
            JSONObject json = new JSONObject();
            for (int i = 0; i < dimIndices.length; i++) {
                String dimName = dimNames[i];
                Object v =  event.value(dimIndices[i]);
                json.put(dimName, v);
            }
            return json;
        }

        @Override public StringType zero() { return null; }

        @Override public Class<?> rawValueType() { return String.class; }
    }

    /**
     * <p>Simply counts the event. The counter type is <code>Long</code>, and its value is the cardinality of the
     * series of aggregated events.</p>
     *
     * <p>The count aggregate uses the column family suffix 'CNT'.</p>
     */
    private static class Count extends AbstractAggregateImpl<Long, Long> {

        /**
         * Each event contributes a counter of 1 and the sum accumulator adds them, so three events
         * give 3; the zero is 0.
         */
        public Count() {
            super(AggregateType.COUNT, Accumulator.sumLong);
        }

        @Override
        public Long counterOfKey(Key event) { return 1L; }

        /**
         * Fixed suffix, because a count has no column; every Count instance shares 'CNT'.
         */
        @Override
        public String cfSuffix() { return "CNT"; }

        @Override
        public Serialiser<Long> getSerialiser() { return Serialiser.serLong; }

        @Override public Long evalCounter(Long counter) { return counter; }

        @Override public Long zero() { return 0L; }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    /**
     * Maximum of a Double column: the counter is the column value and maxDouble keeps the larger.
     * The zero is null instead of the inherited 0.0, and the short code 'MAD' gives suffixes such
     * as 'MAD3'.
     */
    public static class MaxDouble extends AbstractSingleColAggregateDouble {

        public MaxDouble(int columnIndex, Dimension dim) {
            super(AggregateType.MAX, columnIndex, dim, Accumulator.maxDouble);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Double zero() { return null; }

        @Override String shortCode() { return "MAD"; }
    }

    /**
     * Long maximum with short code 'MAL'; MaxDecimal uses the same code, so a Long and a Decimal
     * maximum over the same dimension id share a suffix.
     */
    public static class MaxLong extends AbstractSingleColAggregateLong {
        public MaxLong(int columnIndex, Dimension dim) {
            super(AggregateType.MAX, columnIndex, dim, Accumulator.maxLong);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Long zero() { return null; }

        @Override String shortCode() { return "MAL"; }
    }

    /**
     * Minimum counterpart of MaxDouble, using minDouble and code 'MID', with a null zero like the
     * maximum.
     */
    public static class MinDouble extends AbstractSingleColAggregateDouble {

        public MinDouble(int columnIndex, Dimension dim) {
            super(AggregateType.MIN, columnIndex, dim, Accumulator.minDouble);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Double zero() { return null; }

        @Override String shortCode() { return "MID"; }
    }

    /**
     * Minimum counterpart of MaxLong, using minLong and code 'MIL', which MinDecimal shares.
     */
    public static class MinLong extends AbstractSingleColAggregateLong {
        public MinLong(int columnIndex, Dimension dim) {
            super(AggregateType.MIN, columnIndex, dim, Accumulator.minLong);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Long zero() { return null; }

        @Override String shortCode() { return "MIL"; }
    }

    /**
     * This class contains common functionality of composite aggregates.
     *
     * @param <X> Custom AQL type that will pass back to client.
     */
    public static abstract class AbstractCompositeAggregate<X extends Comparable<X>> implements Aggregate<X, Object[]> {
        public static final String COMPOSITE_TYPE = "composite";
        /**
         * Sub-aggregates in slot order: counter slot i, serialiser i and accumulator i all belong
         * to agg[i].
         */
        private final Aggregate[] agg;
        private final Serialiser<Object[]> ser;
        private final Accumulator<Object[]> acc;
        private final String cfSuffix;

        /**
         * Rejects null and empty arrays, then builds the composite serialiser, the compound
         * accumulator and the concatenated suffix once; for SumLong on dimension id 1 followed by
         * Count the suffix is 'SUL1CNT'.
         */
        public AbstractCompositeAggregate(Aggregate[] agg) {
            if (agg == null)
                throw new IllegalArgumentException("Cannot make composite of null");
            if (agg.length == 0)
                throw new IllegalArgumentException("Cannot make composite of empty list");
            this.agg = agg;
            Accumulator[] acc = new Accumulator[agg.length];
            Serialiser[] ser = new Serialiser[agg.length];
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < agg.length; i++) {
                ser[i] = agg[i].getSerialiser();
                acc[i] = agg[i].getAccumulator();
                builder.append(agg[i].cfSuffix());
            }
            this.ser = new CompositeSerialiser(ser);
            this.acc = new CompoundAccumulator(acc);
            this.cfSuffix = builder.toString();
        }

        /**
         * Subclasses describe themselves as JSON, print AQL, choose their type and turn the
         * counter array into one value of type X.
         */
        public abstract JSONObject json();

        public abstract String toAQLString();

        public abstract AggregateType type();

        public abstract X evalCounter(Object[] counter);

        public abstract Class rawValueType();

        @Override
        public String cfSuffix() { return cfSuffix; }

        @Override
        public Accumulator getAccumulator() {
            return acc;
        }

        @Override
        public Serialiser<Object[]> getSerialiser() {
            return ser;
        }

        @Override
        public Object[] counterOfKey(Key event) {
            // A null event yields a null counter instead of an array.
            if (event == null) return null;
            Object[] value = new Object[agg.length];
            for (int i = 0; i < agg.length; i++) {
                value[i] = agg[i].counterOfKey(event);
            }
            return value;
        }

        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            for (int i = 0; i < agg.length; i++) {
                qt = agg[i].validate(qt);
            }
            return qt;
        }

        /**
         * Recomputed on each call: true only when no sub-aggregate reports false, stopping at the
         * first that does.
         */
        @Override
        public boolean isIdempotent() {
            for (int i = 0; i < agg.length; i++) {
                if (!agg[i].isIdempotent()) return false;
            }
            return true;
        }

        @Override
        public Object[] zero() {
            // No zero array is offered, unlike CompoundAggregate, which builds one from its parts.
            return null;
        }
    }

    /**
     * Takes the maximum of the internal Long counters with maxLong; the zero is null, as for the
     * other maxima.
     */
    public static class MaxDecimal extends AbstractSingleColAggregateDecimal {

        public MaxDecimal(int columnIndex, DecimalDim dim) {
            super(AggregateType.MAX, columnIndex, dim, Accumulator.maxLong);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Long zero() { return null; }

        @Override String shortCode() { return "MAL"; }
    }

    /**
     * Takes the minimum of the internal Long counters with minLong; the zero is null.
     */
    public static class MinDecimal extends AbstractSingleColAggregateDecimal {
        public MinDecimal(int columnIndex, DecimalDim dim) {
            super(AggregateType.MIN, columnIndex, dim, Accumulator.minLong);
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Long zero() { return null; }

        @Override String shortCode() { return "MIL"; }
    }

    /**
     * Simply stores the sum, as a Long in the internal decimal form.
     */
    public static class SumDecimal extends AbstractSingleColAggregateDecimal {

        /**
         * Sums the internal Long forms with sumLong, so 1.25 and 2.5 at the same precision are
         * added as longs and evaluation converts the total back to a Double.
         */
        public SumDecimal(int columnIndex, DecimalDim dim) {
            super(AggregateType.SUM, columnIndex,dim, Accumulator.sumLong);
        }

        @Override
        String shortCode() {
            return "SUL";
        }
    }

    /**
     * Wraps a single-column aggregate so that its own accumulator is plain overwrite, keeps the
     * wrapped accumulator available through accUnderlying, and reports primaryKey as the forced
     * group column. Counter, evaluation, suffix, serialiser and text calls go to the wrapped
     * aggregate.
     */
    public static class SingleColSelectOverwrite<X extends Comparable<X>, S> extends AbstractSingleColAggregate<X,S> implements ForcedIdempotent {

        protected AbstractSingleColAggregate<X,S> select;
        final protected int primaryKey;

        public SingleColSelectOverwrite(AbstractSingleColAggregate<X,S> select, int primaryKey) {
            // Passes the wrapped aggregate's type, column, dimension and accumulator to the base
            // class, whose checks therefore apply again; getAccumulator below hides the stored
            // accumulator.
            super(select.type, select.columnIndex, select.dim, select.getAccumulator());
            this.select = select;
            this.primaryKey = primaryKey;
        }

        @Override public boolean isIdempotent() { return true; }

        @Override
        public Accumulator<S> getAccumulator() {
            return Accumulator.overwrite;
        }

        public AbstractTemplate validate(QueryTemplate qt) { return select.validate(qt); }

        /**
         * Unwraps nested overwrite wrappers recursively, so a SumLong wrapped twice still reports
         * sumLong rather than overwrite.
         */
        @Override
        public Accumulator<S> accUnderlying() {
            if (select instanceof SingleColSelectOverwrite)
                return ((SingleColSelectOverwrite)select).accUnderlying();
            else
                return select.getAccumulator();
        }

        @Override
        public String cfSuffix() {
            return select.cfSuffix();
        }

        @Override
        public S counterOfKey(Key event) { return select.counterOfKey(event); }

        @Override
        public X evalCounter(S counter) { return select.evalCounter(counter); }

        @Override
        public Serialiser<S> getSerialiser() { return select.getSerialiser(); }

        @Override
        public String toString() { return select.toString(); }

        @Override
        public String toAQLString() {
            return select.toAQLString();
        }

        @Override
        public int forcedGroupIndex() {
            // The primaryKey given at construction, not the wrapped column, is reported as the
            // forced group index.
            return primaryKey;
        }

        @Override
        String shortCode() {
            return select.shortCode();
        }

        @Override public S zero() { return select.zero(); }

        @Override
        public Aggregate underlying() {
            return select;
        }

        @Override public Class<?> rawValueType() { return select.rawValueType(); }
    }

    /**
     * Same wrapper as SingleColSelectOverwrite for aggregates without a single column: overwrite
     * accumulator, the original accumulator through accUnderlying, primaryKey as forced group
     * index, and the other calls forwarded.
     */
    public static class AbstractSelectOverwrite<X extends Comparable<X>, S> extends AbstractAggregateImpl<X,S> implements ForcedIdempotent {

        protected AbstractAggregateImpl<X,S> select;
        final protected int primaryKey;

        public AbstractSelectOverwrite(AbstractAggregateImpl<X,S> select, int primaryKey) {
            super(select.type, select.getAccumulator());
            this.select = select;
            this.primaryKey = primaryKey;
        }

        @Override public boolean isIdempotent() { return true; }

        @Override public Aggregate underlying() { return select; }

        @Override
        public Accumulator<S> getAccumulator() {
            return Accumulator.overwrite;
        }

        public AbstractTemplate validate(QueryTemplate qt) { return select.validate(qt); }

        /**
         * Unwraps a SingleColSelectOverwrite held inside; any other wrapped aggregate gives its
         * own accumulator.
         */
        @Override
        public Accumulator<S> accUnderlying() {
            if (select instanceof SingleColSelectOverwrite)
                return ((SingleColSelectOverwrite)select).accUnderlying();
            else
                return select.getAccumulator();
        }

        @Override
        public String cfSuffix() {
            return select.cfSuffix();
        }

        @Override
        public S counterOfKey(Key event) { return select.counterOfKey(event); }

        @Override
        public X evalCounter(S counter) { return select.evalCounter(counter); }

        @Override
        public Serialiser<S> getSerialiser() { return select.getSerialiser(); }

        @Override
        public String toAQLString() { return select.toAQLString(); }

        @Override
        public String toString() { return select.toString(); }

        @Override
        public int forcedGroupIndex() {
            return primaryKey;
        }

        @Override public Class<?> rawValueType() { return select.rawValueType(); }
    }

    /**
     * Simply stores the sum, as a Double.
     */
    public static class SumDouble extends AbstractSingleColAggregateDouble {

        /**
         * Adds the Double column values with sumDouble; the zero is the inherited 0.0 and the
         * short code is 'SUD'.
         */
        public SumDouble(int columnIndex, Dimension dim) {
            super(AggregateType.SUM, columnIndex, dim, Accumulator.sumDouble);
        }

        @Override
        String shortCode() {
            return "SUD";
        }
    }

    /**
     * Sum of the product of two columns, kept as a Double: each event contributes the dim1 value
     * times the dim2 value, and sumDouble adds the contributions.
     */
    public static class SumProductDouble extends AbstractAggregateImpl<Double, Double> {

        int index1;
        int index2;

        Dimension dim1;
        Dimension dim2;

        public SumProductDouble(int index1, Dimension dim1, int index2, Dimension dim2) {
            super(AggregateType.SUM_PRODUCT, Accumulator.sumDouble);
            this.index1 = index1;
            this.index2 = index2;
            this.dim1 = dim1;
            this.dim2 = dim2;
        }

        @Override
        public Double counterOfKey(Key event) {
            // Both values are read through Number, so Long, Double or mixed columns work: 3 and
            // 2.5 give 7.5. A null value raises NullPointerException.
            return ((Number)event.value(index1)).doubleValue() * ((Number)event.value(index2)).doubleValue();
        }

        @Override
        public Double evalCounter(Double counter) { return counter; }

        @Override
        public Serialiser<Double> getSerialiser() { return Serialiser.serDouble; }

        @Override
        public String cfSuffix() {
            // Both dimension ids appear in order, so SUM PRODUCT(a, b) over ids 2 and 5 gives
            // 'SPD2x5' while the swapped order gives 'SPD5x2'.
            return "SPD" + dim1.id + "x" + dim2.id;
        }

        @Override
        public String toAQLString() {
            return "SUM PRODUCT(" + asIdentifierString(dim1.name) + ", " + asIdentifierString(dim2.name) + ")";
        }

        @Override public Class<?> rawValueType() { return Double.class; }
    }

    /**
     * Long version, chosen when both columns are LongDim; each event contributes the product of
     * the two Long values and sumLong adds them.
     */
    public static class SumProductLong extends AbstractAggregateImpl<Long, Long> {

        protected int index1;
        protected int index2;
        protected Dimension dim1;
        protected Dimension dim2;

        public SumProductLong(int index1, Dimension dim1, int index2, Dimension dim2) {
            super(AggregateType.SUM_PRODUCT, Accumulator.sumLong);
            this.index1 = index1;
            this.index2 = index2;
            this.dim1 = dim1;
            this.dim2 = dim2;
        }

        @Override
        public Long counterOfKey(Key event) {
            // Both values are unboxed from Long; the product uses long arithmetic, which wraps on
            // overflow instead of failing.
            return (Long)event.value(index1) * (Long)event.value(index2);
        }

        @Override
        public Long evalCounter(Long counter) { return counter; }

        @Override
        public Serialiser<Long> getSerialiser() { return Serialiser.serLong; }

        @Override
        public String cfSuffix() {
            // The 'SPL' prefix keeps Long and Double sum products over the same ids apart.
            return "SPL" + dim1.id + "x" + dim2.id;
        }

        @Override
        public String toAQLString() {
            return "SUM PRODUCT(" + asIdentifierString(dim1.name) + ", " + asIdentifierString(dim2.name) + ")";
        }

        @Override public Class<?> rawValueType() { return Long.class; }
    }

    /**
     * Simply stores the sum, as a Long.
     */
    public static class SumLong extends AbstractSingleColAggregateLong {
        public SumLong(int columnIndex, Dimension dim) {
            super(AggregateType.SUM, columnIndex, dim, Accumulator.sumLong);
        }

        @Override
        String shortCode() {
            return "SUL";
        }
    }

    /**
     * Sum of squares of a Double column: each event contributes its value squared, so 3.0 gives
     * 9.0, and sumDouble adds them.
     */
    public static class SumSqDouble extends AbstractSingleColAggregateDouble {

        public SumSqDouble(int columnIndex, Dimension dim) {
            super(AggregateType.SUM_SQ, columnIndex, dim, Accumulator.sumDouble);
        }

        @Override
        public Double counterOfKey(Key event) {
            Double value = columnDouble(event);
            // A null column value yields a null counter instead of failing on the multiplication.
            return  value == null ? null : (value * value);
        }

        @Override
        public String toAQLString() {
            // Overridden because the base class prints the constant name SUM_SQ; this prints 'SUM
            // SQ(x)'.
            return type.toAQLString() + "(" + asIdentifierString(dim.name) +")";
        }

        @Override
        String shortCode() { return "SSD"; }
    }

    /**
     * Long version: each event contributes its value squared, so 7 gives 49, and sumLong adds
     * them.
     */
    public static class SumSqLong extends AbstractSingleColAggregateLong {
        public SumSqLong(int columnIndex, Dimension dim) {
            super(AggregateType.SUM_SQ, columnIndex, dim, Accumulator.sumLong);
        }

        @Override
        public Long counterOfKey(Key event) {
            Long value = columnLong(event);
            // A null value gives a null counter; the square is a long product, so magnitudes above
            // about 3.04e9 wrap around.
            return value == null ? null : (Long.valueOf(value * value));
        }

        @Override
        public String toAQLString() {
            return type.toAQLString() + "(" + asIdentifierString(dim.name) +")";
        }

        @Override
        String shortCode() {
            // SumSqLong and SumSqDecimal share 'SSL', so they produce the same suffix for the same
            // dimension id.
            return "SSL";
        }
    }

    public static class SumSqDecimal extends AbstractSingleColAggregateDecimal {

        public SumSqDecimal(int columnIndex, DecimalDim dim) {
            super(AggregateType.SUM_SQ, columnIndex, dim, Accumulator.sumLong);
        }

        @Override
        public Long counterOfKey(Key event) {
            Double value = columnDouble(event);
            if (value == null) return null;
            // The square is taken on the Double before conversion, so 1.5 contributes 2.25 in
            // internal form at the column's precision.
            value *= value;
            return DecimalType.toInternalLong(decimalPlaces, value);
        }

        @Override
        public String toAQLString() {
            return type.toAQLString() + "(" + asIdentifierString(dim.name) +")";
        }

        @Override
        String shortCode() {
            return "SSL";
        }
    }

    /**
     * <p>Aggregate that specifies that the events should be grouped according to the given column.</p>
     *
     * <p>The aggregate uses the column family suffix 'DST'.</p>
     */
    public static class CountDistinct extends AbstractSingleColAggregateLong implements ForcedIdempotent<Long,Long> {

        /**
         * Uses the unitLong accumulator while accUnderlying reports sumLong, and validate forces
         * grouping on the counted column.
         */
        public CountDistinct(int columnIndex, Dimension dim) {
            super(AggregateType.COUNT_DISTINCT, columnIndex, dim, Accumulator.unitLong);
        }

        @Override public boolean isIdempotent() { return true; }

        /**
         * Returns itself, as there is no separate wrapped aggregate.
         */
        @Override public Aggregate underlying() { return this; }

        /**
         * @return 1
         */
        @Override
        public Long counterOfKey(Key event) {
            return 1L;
        }

        /**
         * Forces the template to group on this column.
         */
        @Override
        public AbstractTemplate validate(AbstractTemplate qt) {
            return qt.forceGroup(columnIndex, false);
        }

        @Override
        String shortCode() {
            return "DST";
        }

        @Override
        public String toAQLString() {
            return type.toAQLString() + "(" + asIdentifierString(dim.name) + ")";
        }

        @Override public Accumulator<Long> accUnderlying() { return Accumulator.sumLong; }

        @Override
        public int forcedGroupIndex() { return columnIndex; }
    }

    /**
     * <p>The percentile aggregate uses the column family suffix 'PER'.</p>
     */
    public static class Percentile extends AbstractSingleColAggregate {

        /**
         * Fraction between 0 and 1; makeFromBaseSelect converts percentages above 1 before
         * construction, and the constructor asserts the range.
         */
        final public double perc;

        public Percentile(int columnIndex, Dimension dim, double perc) {
            // Registered with sumLong and a Long serialiser, and each event's counter is 1.
            super(AggregateType.PERCENTILE, columnIndex, dim, Accumulator.sumLong);
            assert perc >= 0.0; assert perc <= 1.0;
            this.perc = perc;
        }

        public Aggregate underlying() { return this; }

        @Override
        public String toAQLString() {
            // Prints the stored fraction, so a select written with 90 reads back as PERCENTILE(x,
            // 0.9).
            return type.toAQLString() + "(" + asIdentifierString(dim.name) + ", " + perc + ")";
        }

        @Override
        public Class rawValueType() { return dim.rawType(); }

        @Override
        public Serialiser getSerialiser() {
            return Serialiser.serLong;
        }

        @Override
        String shortCode() {
            return "PER";
        }

        @Override
        public Object counterOfKey(Key event) {
            return 1L;
        }

        @Override
        public Comparable evalCounter(Object counter) {
            // Returns the counter itself, cast to Comparable.
            return (Comparable)counter;
        }
    }

    @Deprecated
    public static Aggregate makeFromAQL(String aql, DataDef types) {
        // Parses the AQL text into a BaseSelect, maps its select type to an AggregateType by name
        // and builds the aggregate through makeFromBaseSelect; an unknown type name raises
        // ParseException from AggregateType.parse.
        BaseSelect baseSelect = BaseSelect.parseAQL(aql);
        AggregateType aggType = AggregateType.parse(baseSelect.type().name());
        return makeFromBaseSelect(aggType, baseSelect, types);
    }

    /**
     * <p>Interface between BaseSelect and Aggregate.</p>
     */
    public static Aggregate makeFromBaseSelect(AggregateType type, BaseSelect baseSelect, DataDef types) {
        logger.debug("parse aggregate {}", baseSelect);
        // The optional 'col' parameter names the single column; without it index stays -1 and dim
        // stays null.
        final String col = baseSelect.getString("col");
        int index = -1;
        Dimension dim = null;
        if (col != null){
            index = types.indexOf(col);
            dim = types.dims[index];
        }
        String className;
        Class clazz;
        switch (type) {
            case COUNT:
                // Returns the shared COUNT instance, so every COUNT select yields the same object.
                return COUNT;
            case COUNT_DISTINCT:
                return new CountDistinct(index, dim);
            case SUM:
            case MAX:
            case MIN:
            case SUM_SQ:
                // Use compound min/max when the compatibility option asks for it
                if ((type != AggregateType.MIN && type != AggregateType.MAX) || !CompatibilityOptions.useCompoundAggregates) {
                    // MIN and MAX with CompatibilityOptions.useCompoundAggregates set go to
                    // makeMinMax and get a combined min/max aggregate; SUM, SUM_SQ and the other
                    // MIN and MAX cases require a dimension and are built by reflection.
                    if (dim == null) throw new ParseException("Expected dimension parameter for '" + type + "', but none found.");
                    String typeSuffix = getNumericTypeSuffix(dim);
                    // The class name is the enum's clazz stem plus the numeric suffix: SUM over a
                    // DoubleDim resolves AggregateFactory$SumDouble and SUM_SQ over a DecimalDim
                    // resolves AggregateFactory$SumSqDecimal. Decimal classes take a DecimalDim in
                    // their constructor, hence the separate lookup.
                    className = AggregateFactory.class.getName() + "$" + type.clazz + typeSuffix;
                    try {
                        clazz = Class.forName(className);
                        Constructor constructor;
                        if (typeSuffix.equals("Decimal"))
                            constructor = clazz.getConstructor(int.class, DecimalDim.class);
                        else
                            constructor = clazz.getConstructor(int.class, Dimension.class);
                        return (Aggregate)constructor.newInstance(index, dim);
                    } catch (Exception exn) {
                        // Any reflection failure, including a missing class or constructor or an
                        // exception inside the constructor, becomes a ParseException carrying the
                        // underlying message.
                        throw new ParseException("Failed to create new select statement: " + exn.getMessage());
                    }
                } else return makeMinMax(index, dim);
            case LAST:
                return new Last(index, dim);
            case LATEST:
            case EARLIEST:
                // LATEST and EARLIEST wrap a Last over the column, so the kept value is the
                // component from the event whose timestamp wins.
                Aggregate colSel = new Last(index, dim);
                String timeDimName = baseSelect.getString("time");
                int timeIndex = -1;
                if (timeDimName != null){
                    timeIndex = types.indexOf(timeDimName);
                }
                // Without a usable 'time' parameter the first TimeDim in the data definition is
                // taken and its name is used; if there is none, IllegalArgumentException is
                // raised.
                if (timeIndex < 0) {
                    for (int i = 0; i < types.dims.length; i++) {
                        final Dimension d = types.dims[i];
                        if (d instanceof TimeDim) {
                            timeIndex = i;
                            timeDimName = d.name;
                            break;
                        }
                    }
                    if (timeIndex < 0)
                        throw new IllegalArgumentException("No time dimension found to support '" + type.name() +"'");
                } else {
                    // A named time column has to be a LongDim; any other type raises
                    // IllegalArgumentException.
                    Dimension timeDim = types.dims[timeIndex];
                    if (!(timeDim instanceof LongDim))
                        throw new IllegalArgumentException("Dimension '" + timeDim + "' does not have 'long' type");
                }
                if (type == AggregateType.EARLIEST) {
                    // Both receive a null class for their comparator, together with the chosen
                    // time column index and name.
                    return new Earliest(null, colSel, timeIndex, timeDimName);
                } else {
                    return new Latest(null, colSel, timeIndex, timeDimName);
                }
            case PERCENTILE:
                // Accepts a fraction or a percentage: values from 0 to 1 are kept, values above 1
                // up to 100 are divided by 100 (90 becomes 0.9), and anything outside 0 to 100
                // raises IllegalArgumentException. A value of exactly 1 is read as the fraction
                // 1.0, not as 1 percent.
                double perc = baseSelect.getDouble("perc");
                if (perc < 0.0) {
                    throw new IllegalArgumentException("Illegal percentile " + perc + " must be positive");
                } else if (perc > 100.0) {
                    throw new IllegalArgumentException("Illegal percentile " + perc + " must be less than 100");
                } else if (perc > 1.0 && perc <= 100.0) perc = Math.min(1.0, perc / 100.0);
                return new Percentile(index, dim, perc);
            case SUM_PRODUCT:
                // Both dimensions have to be numeric or getNumericTypeSuffix throws. Only two
                // LongDim columns give SumProductLong; Long with Double, two Doubles or any
                // Decimal give SumProductDouble.
                String dim1Name = baseSelect.getString("dim1");
                int index1 = types.indexOf(dim1Name);
                Dimension dim1 = types.dims[index1];
                String ts1 = getNumericTypeSuffix(dim1);
                String dim2Name = baseSelect.getString("dim2");
                int index2 = types.indexOf(dim2Name);
                Dimension dim2 = types.dims[index2];
                String ts2 = getNumericTypeSuffix(dim2);
                if (ts1.equals(ts2) && !ts1.equals("Double") && !ts1.equals("Decimal"))
                    return new SumProductLong(index1, dim1, index2, dim2);
                else
                    return new SumProductDouble(index1, dim1, index2, dim2);
            case COLS:
                // COLS reads its column list from the select parameters; Cols handles the * case
                // when there are none.
                return new Cols(types, baseSelect);
            case APPROX_COUNT_DISTINCT:
                Integer k = baseSelect.getInteger("size");
                // Without a 'size' parameter the sketch size defaults to 9;
                // CompatibilityOptions.useNewApproxCountDistinct picks the current or the older
                // sketch class.
                if (k == null) k = 9;
                if (CompatibilityOptions.useNewApproxCountDistinct)
                    return new ApproxCountDistinct(index, dim, k);
                else
                    return new ApproxCountDistinctOld(index, dim, k);
            case APPROX_TOP:
                Integer k2 = baseSelect.getInteger("size");
                // Missing 'size' and 'max_size' fall back to the ApproxTop defaults of 10 and 100;
                // the constructor then checks 1 <= size <= max_size.
                if (k2 == null) k2 = ApproxTop.DEFAULT_AT_SIZE;

                Integer maxSize = baseSelect.getInteger("max_size");
                if (maxSize == null) maxSize = ApproxTop.DEFAULT_AT_MAX_SIZE;

                // The column's component serialiser becomes the element serialiser of the
                // summaries.
                final Serialiser<? extends Component<?, ?>> ser = dim.compSerialiser();

                return new ApproxTop(index, dim, maxSize, k2, ser);
            case USERDEFINED:
                // USERDEFINED selects have to be UserSelect instances; the named class is loaded
                // by reflection and needs a public constructor taking a DataDef and a String array
                // of arguments.
                UserSelect userSelect = (UserSelect)baseSelect;
                className = userSelect.getClassName();
                Aggregate agg = null;
                try {
                    clazz = Class.forName(className);
                    Constructor constructor = clazz.getConstructor(DataDef.class, String[].class);
                    agg = (Aggregate)constructor.newInstance(types, userSelect.getArgs());
                } catch (Exception exn) {
                    throw new ParseException("Failed to create select statement: " + exn.getMessage());
                }
                if (agg == null) throw new ParseException("Null aggregate");
                return agg;
            default:
                throw new IllegalArgumentException("Cannot make aggregate of type " + type);
        }
    }

    /**
     * Checks LongDim, DoubleDim and DecimalDim in that order; the suffix feeds both the reflective
     * class names and the sum-product choice, and any other dimension raises ParseException naming
     * its AQL type.
     */
    public static String getNumericTypeSuffix(Dimension dim) {
        if (dim instanceof LongDim) return "Long";
        if (dim instanceof DoubleDim) return "Double";
        if (dim instanceof DecimalDim) return "Decimal";
        throw new ParseException("Dimension '" + dim.name + "' is not numeric, it has type " + dim.fullAQLType());
    }
    
    /**
     * Unwraps AQL text of the form LAST(...) by removing the 'LAST(' prefix and the last
     * character, so 'LAST(price)' becomes 'price'. Null and other text come back unchanged.
     */
    public static String stripLast(String text) {
        if (text == null) return text;
        if (text.startsWith("LAST"))
            return text.substring(1 + "LAST".length(), text.length()-1);
        else
            return text;
    }

    /**
     * Default count aggregate.
     */
    public static final Count COUNT = new Count();

}
