package com.brivavel.analytics;

import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;

/**
 * A ResultsRow is a pair of (dim key, values). A ResultsRow can be thought of a
 * "the values at this key location".
 */
public class ResultsRow extends Pair<Key, Comparable<?>[]> implements Comparable<ResultsRow> {
    /**
     * obj must be non-null because its class is read. Callers return null before reaching this.
     */
    private static IllegalArgumentException notANumber(Object obj) {
        return new IllegalArgumentException("Results is not a number: '" + obj + "' of type "
                + obj.getClass().getSimpleName());
    }

    /**
     * Comparators that only compare on the initial few dimensions of the keys
     */
    private static final Comparator<ResultsRow>[] CMP_KEY_PREFIX = new Comparator[100];

    static {
        // Comparators for prefix lengths 0 to 99 are built once. Longer prefixes are built on each
        // request by getCmpKeyPrefix.
        for (int i = 0; i < CMP_KEY_PREFIX.length; i++) {
            CMP_KEY_PREFIX[i] = makeKeyPrefixComparator(i);
        }
    }

    /**
     * Comparator only compares keys, and goes up the bucket ranking straight
     * away
     */
    public static final Comparator<ResultsRow> CMP_KEY_NO_BUCKETS = new Comparator<ResultsRow>() {
        // Rows are compared on keys only, with null rows ordered after all non-null rows.
        @Override
        public int compare(ResultsRow o1, ResultsRow o2) {
            //Null rows sort after non-null rows
            if (o1 == null)
                return (o2 == null) ? 0 : 1;
            if (o2 == null)
                return -1;
            return Key.cmpNoBuckets.compare(o1.fst, o2.fst);
        }
    };

    /**
     * Builds a comparator on the first length dimensions of the row keys.
     */
    private static Comparator<ResultsRow> makeKeyPrefixComparator(final int length) {
        final Comparator<Key> cmpKey = Key.getCmpPrefix(length);
        // Null handling matches CMP_KEY_NO_BUCKETS: null rows sort last, and two nulls are equal.
        return new Comparator<ResultsRow>() {
            @Override
            public int compare(ResultsRow o1, ResultsRow o2) {
                //Null rows sort after non-null rows
                return o2 == null ? (o1 == null ? 0 : -1) : o1 == null ? 1 : cmpKey.compare(o1.getKey(), o2.getKey());
            }
            @Override
            public String toString() {
                return "cmpKeyPrefix(" + length + ")";
            }
        };
    }
    
    public static Comparator<ResultsRow> getCmpKeyPrefix(int length) {
        // Any length of 100 or more gets a new comparator on each call.
        return length >= CMP_KEY_PREFIX.length ? makeKeyPrefixComparator(length) : CMP_KEY_PREFIX[length];
    }

    public static Comparator<ResultsRow> cmpKeyOneDimension(final int pos) {
        final Comparator<Key> cmpKeyOnly = Key.cmpOnly(pos);
        return new Comparator<ResultsRow>() {
            @Override
            public int compare(ResultsRow o1, ResultsRow o2) {
                // Null rows are not handled here.
                return cmpKeyOnly.compare(o1.getKey(), o2.getKey());
            }
        };
    }

    public ResultsRow(Key key, Comparable<?>... values) {
        super(key, values);
    }

    public ResultsRow(Key key, List<Comparable<?>> values) {
        // The list is copied into a new array, so later changes to the list do not reach the row.
        super(key, values.toArray(new Comparable[values.size()]));
    }

    /**
     * Searches as best we can to match a (full) dimension list, looking at the
     * name of the dimension.
     *
     * @param dimension
     *            dimension name we are looking for
     * @return first index that matches dimension, or -1 if there is no such
     *         index
     */
    public int indexOf(String dimension) {
        // Full-index order is used: key columns first, then values. A null dimension matches the
        // first null entry, and otherwise null entries are skipped.
        for (int index = 0; index < size(); index++) {
            Object dimensionObject = getByFullIndex(index);
            if (dimensionObject == null) {
                if (dimension == null)
                    return index;
                continue;
            } else if (dimension == null)
                continue;
            String dimensionName = dimensionObject.toString();
            if (matchesDimension(dimension, dimensionName))
                return index;
        }
        return -1;
    }
    
    /**
     * Tests whether two dimension names match, ignoring case and any
     * parenthesised parameters.
     *
     * @param dimension
     *            dimension we are looking for
     * @param dimensionName
     *            dimension name we are testing
     * @return true iff these are the same dimension
     */
    private static boolean matchesDimension(String dimension, String dimensionName) {
        //Check for an exact match first.
        if (dimension.equalsIgnoreCase(dimensionName)) {
            return true;
        }
        //Otherwise compare the names with their parameters removed
        if (dimensionName.contains("(")) {
            dimensionName = dimensionName.substring(0, dimensionName.indexOf('('));
        }
        if (dimension.contains("(")) {
            dimension = dimension.substring(0, dimension.indexOf('('));
        }
        return dimension.equalsIgnoreCase(dimensionName);
    }

    /**
     * Split into key parts
     * @param types must be a fully typed dimdef of matching size
     * @return Key holding the key parts followed by the parsed values
     */
    public Key asKey(DataDef types) {
        // This check runs only with assertions enabled. Value i is parsed with types.dims[keySize
        // + i]; for example, with a key of size 2 the first value uses dims[2].
        assert types.length == this.size();
        Key out = new Key(this.size());
        Key key = this.getKey();
        int keySize = key.size();
        for (int i = 0; i < keySize; i++) {
            out.setComp(i, key.comp(i));
        }
        Comparable<?>[] value = getValue();
        for (int i = 0; i < value.length; i++) {
            out.setComp(i+keySize, types.dims[i+keySize].parse(value[i]));
        }
        return out;
    }

    public int size() {
        // The full width of the row: key columns plus values.
        return getKey().size() + getValue().length;
    }

    /**
     * Unsplit into a single array of key components followed by values,
     * unwrapping adapted values
     */
    public Object[] asArray() {
        Object[] out = new Object[size()];
        Key key = getKey();
        int keySize = key.size();
        for (int i = 0; i < keySize; i++) {
            out[i] = key.comp(i);
        }
        Comparable<?>[] value = getValue();
        for (int i = 0; i < value.length; i++) {
            out[i + keySize] = value[i];
            // Adapted values are returned as their wrapped object, not as the adapter.
            if (out[i + keySize] instanceof ComparableAdapter) {
                out[i + keySize] = ((ComparableAdapter) out[i + keySize]).value;
            }
        }
        return out;
    }

    public Comparable<?> getByFullIndex(int index) {
        Key key = getKey();
        // Full indexes count key columns first. An index past the values array throws
        // ArrayIndexOutOfBoundsException.
        if (index >= key.size()) {
            Comparable<?>[] value = getValue();
            return value[index - key.size()];
        }
        return key.value(index);
    }

    /**
     * Assumes there is only one entry in the value
     */
    public Comparable<?> singleValue() {
        // Throws if the value array is null or does not hold exactly one entry. A single null
        // entry is returned as null.
        if (snd == null) {
            throw new IllegalArgumentException("Null results, so can't extract value");
        }
        if (snd.length != 1) {
            throw new IllegalArgumentException("Wrong number (" + snd.length + ") of results values, not just 1");
        }
        return snd[0];
    }

    /**
     * Assumes there is only one entry in the value, and returns it as a string
     */
    public String getString() {
        return Utils.toString(singleValue());
    }

    private Number getNumber() {
        Comparable<?> out = singleValue();
        // A null value yields null rather than an exception.
        if (out == null)
            return null;
        if (!(out instanceof Number))
            throw notANumber(out);
        return (Number) out;
    }

    /**
     * Assumes there is only one entry in the value
     */
    public Integer getInteger() {
        Number out = getNumber();
        // intValue narrows, so a long out of int range wraps.
        return out == null ? null : out.intValue();
    }

    /**
     * Assumes there is only one entry in the value, and that it is a number
     */
    public Long getLong() {
        Number out = getNumber();
        return out == null ? null : out.longValue();
    }

    /**
     * Assumes there is only one entry in the value
     */
    public Double getDouble() {
        Number out = getNumber();
        return out == null ? null : out.doubleValue();
    }

    /**
     * @param index
     *            Index into selects
     */
    public Comparable<?> getValue(int index) {
        // Indexes count values only, not key columns; use the Full methods for indexes that
        // include the key.
        if (index < 0) {
            throw new IllegalArgumentException("Negative value index not permitted");
        }
        if (snd == null) {
            throw new IllegalArgumentException("Null results, so can't extract value");
        }
        if (index >= snd.length) {
            throw new IllegalArgumentException("Too few values (" + snd.length + ") to return that at index ["+index+"]");
        }
        return snd[index];
    }

    /**
     * @param selectIndex
     *            Index into selects
     */
    public String getString(int selectIndex) {
        Comparable<?> obj = getValue(selectIndex);
        return Utils.toString(obj);
    }

    public String getStringFull(int fullIndex) {
        Comparable<?> obj = getByFullIndex(fullIndex);
        return Utils.toString(obj);
    }

    private Number getNumberFull(int fullIndex) {
        Comparable<?> out = getByFullIndex(fullIndex);
        if (out == null)
            return null;
        if (!(out instanceof Number))
            throw notANumber(out);
        return (Number) out;
    }

    private Number getNumber(int selIndex) {
        Comparable<?> out = getValue(selIndex);
        if (out == null)
            return null;
        if (!(out instanceof Number))
            throw notANumber(out);
        return (Number) out;
    }

    /**
     * @param selectIndex
     *            Index into selects
     */
    public Double getDouble(int selectIndex) {
        Number out = getNumber(selectIndex);
        return out == null ? null : out.doubleValue();
    }

    public Double getDoubleFull(int fullIndex) {
        Number out = getNumberFull(fullIndex);
        return out == null ? null : out.doubleValue();
    }

    /**
     * @param selectIndex
     *            Index into selects
     */
    public Long getLong(int selectIndex) {
        Number out = getNumber(selectIndex);
        return out == null ? null : out.longValue();
    }

    public Long getLongFull(int fullIndex) {
        Number out = getNumberFull(fullIndex);
        return out == null ? null : out.longValue();
    }

    public Iterator<String> singleStringValues(Iterator<ResultsRow> rows) {
        // Uses only the given rows, never this row.
        return IteratorUtils.map(rows, new Function<ResultsRow, String>() {
            @Override
            public String apply(ResultsRow row) {
                return row.getString();
            }

        });
    }

    public static ResultsRow resultsRowOfJSON(JSONArray row) {
        Key key;
        Comparable<?>[] values;
        // Three shapes are accepted: an empty array gives an empty row; [[key...], [values...]] is
        // the split form; any other array is all values with an empty key.
        if (row.size() == 0) {
            key = new Key(0);
            values = new Comparable[0];
        } else if (row.get(0) instanceof JSONArray) {
            JSONArray keyJSON = (JSONArray) row.get(0);
            // In the split form, element 1 must be a JSONArray. Any later elements are ignored.
            JSONArray valuesJSON = (JSONArray) row.get(1);
            key = Key.ofJSONArray(keyJSON);
            values = new Comparable[valuesJSON.size()];
            for (int i = 0; i < valuesJSON.size(); i++) {
                values[i] = comparableOfObject(valuesJSON.get(i));
            }
        } else {
            key = new Key(0);
            values = new Comparable[row.size()];
            int i = 0;
            for (Object obj : row) {
                values[i++] = comparableOfObject(obj);
            }
        }

        return new ResultsRow(key, values);
    }

    public static Comparable<?> comparableOfObject(Object obj) {
        Comparable<?> out;
        // Integer is widened to Long and BigDecimal becomes Double, possibly losing precision.
        // Non-comparable objects are wrapped in a ComparableAdapter.
        if (obj == null)
            out = null;
        else if (obj instanceof Integer)
            out = ((Integer) obj).longValue();
        else if (obj instanceof BigDecimal)
            out = new Double(((BigDecimal) obj).doubleValue());
        else if (obj instanceof Comparable<?>)
            out = (Comparable<?>) obj;
        else
            out = new ComparableAdapter(obj);
        return out;
    }

    public String toStringArray() {
        String values = JsonHelper.jsonOneLine(getValue());
        if (getKey().size() == 0)
            return values;
        String keys = JsonHelper.jsonOneLine(getKey());
        // The two JSON texts are spliced by dropping the last two characters of the key and the
        // first character of the values. This relies on the exact layout jsonOneLine produces.
        return keys.substring(0, keys.length() - 2) + "," + values.substring(1);
    }

    public static Iterator<ResultsRow> resultsOfJSON(JSONArray resultArray) {
        // Null input gives null, not an empty iterator. Every element must be a JSONArray.
        if (resultArray == null)
            return null;
        List<ResultsRow> out = new ArrayList<ResultsRow>();
        for (Object raw : resultArray) {
            JSONArray rawArray = (JSONArray) raw;
            out.add(resultsRowOfJSON(rawArray));
        }
        return out.iterator();
    }

    @Override
    public int compareTo(ResultsRow x) {
        // Only keys are compared, so rows with equal keys compare as 0 even when their values
        // differ.
        return CMP_KEY_NO_BUCKETS.compare(this, x);
    }

    public String toJSONString(boolean unSplitRows) {
        if (unSplitRows) {
            // The unsplit form lists key columns and values as one flat array.
            int n = size();

            StringBuilder sb = new StringBuilder();

            sb.append("[");
            for (int i = 0; i < n; i++) {
                sb.append(JsonHelper.jsonOneLine(getByFullIndex(i)));
                if (i < n - 1) {
                    sb.append(", ");
                }

            }
            sb.append("]");
            return sb.toString();
        } else {
            return JsonHelper.jsonOneLine(this);
        }
    }

    @Override
    public String toString() {
        return toJSONString(true);
    }

    /**
     * Makes a copy of this ResultsRow with a copied key and its own value
     * array; the values themselves are shared.
     */
    @Override
    public ResultsRow copy() {
        // The key is copied and the value array is new, but the value objects themselves are
        // shared.
        Key key = this.fst.copy();
        Comparable<?>[] value = new Comparable[this.snd.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = this.snd[i];
        }
        return new ResultsRow(key, value);
    }

    public Component<?, ?> getComponentFull(int n) {
        assert(n >= 0 && n < size());
        if (n < fst.size()) {
            return fst.comp(n);
        } else {
            // Only String, Long, Double and adapted values are converted. With assertions
            // disabled, any other type yields null.
            Comparable<?> obj = snd[n - fst.size()];
            if (obj instanceof String) {
                return new StringType((String)obj);
            } else if (obj instanceof Long) {
                return new LongType((Long)obj);
            } else if (obj instanceof Double) {
                return new DoubleType((Double)obj);
            } else if (obj instanceof ComparableAdapter) {
                return new StringType(((ComparableAdapter)obj).toString());
            }
            assert(false); //No other value types are expected here.
            return null;
        }

    }

    public static class ReformatTimes implements Function<ResultsRow, ResultsRow> {
        private static final SimpleDateFormat formatSec = new SimpleDateFormat("HH:mm:ss");
        private static final SimpleDateFormat formatMin = new SimpleDateFormat("dd HH:mm");
        private static final SimpleDateFormat formatHour = new SimpleDateFormat("dd-MMM HH:00");
        private static final SimpleDateFormat formatDay = new SimpleDateFormat("dd-MMM");
        private static final SimpleDateFormat formatMonth = new SimpleDateFormat("MMM yyyy");
        private static final SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
        public DateFormat[] format;

        public ReformatTimes(List<ResultsRow> headers) {
            // Header row 0 holds the column names and row 1 the types, both indexed by full index.
            assert(headers != null && headers.size() == 2);
            ResultsRow names = headers.get(0);
            ResultsRow types = headers.get(1);
            this.format = new DateFormat[names.size()];
            boolean atLeastOne = false;
            for (int i = 0; i < names.size(); i++) {
                String n = Utils.toLowerCase(names.getStringFull(i));
                String t = Utils.toLowerCase(types.getStringFull(i));
                // Only columns whose type starts with "time" get a format. All other entries stay
                // null and are left untouched.
                if (t.startsWith("time")) {
                    atLeastOne = true;
                    format[i] = getFormatForGroup(n);
                }
            }
            if (!atLeastOne) {
                // With no time columns, apply returns the input row itself.
                this.format = null;
            }
        }

        /**
         * The unit is read from the lower-cased column name, and the first match in this order
         * wins. Names with no unit use TimeDim.readable.
         */
        private DateFormat getFormatForGroup(String s) {
            DateFormat format = null;
            if (s.contains("(sec)")) format = formatSec;
            else if (s.contains("(min)")) format = formatMin;
            else if (s.contains("(hour)")) format = formatHour;
            else if (s.contains("(day)")) format = formatDay;
            else if (s.contains("(month)")) format = formatMonth;
            else if (s.contains("(year)")) format = formatYear;
            else format = TimeDim.readable;
            return format;
        }

        @Override
        public ResultsRow apply(ResultsRow row) {
            if (format == null) return row;
            // Works on a copy so the input row is not changed.
            ResultsRow out = row.copy();
            int ks = out.getKey().size();
            // The format array is indexed by full index, so each row must have the same layout as
            // the headers.
            for (int i = 0; i < row.size(); i++) {
                if (format[i] != null) {
                    Object obj = out.getByFullIndex(i);
                    if (obj != null) {
                      String outStr = format[i].format(obj);
                      if (i >= ks) {
                          out.getValue()[i-ks] = outStr;
                      } else {
                          out.getKey().setComp(i, new StringType(outStr));
                      }
                    }
                }
            }
            return out;
        }
    }

    /**
     * Builds a new row whose key holds the columns at the given full indexes
     * first, followed by the remaining key columns; the values are kept.
     *
     * @param old Result row to convert into a new row
     * @param fullIndexes Set of full indexes (index being the index into the full list of results,
     *                   including the key columns and the value columns)
     * @return A new result row with the specified columns reordered.
     */
    public static ResultsRow reorderColumns(ResultsRow old, Set<Integer> fullIndexes) {
        // The new key size is the number of selected columns plus the unselected key columns. For
        // example, with 2 key columns, 1 value and fullIndexes {2}, the size is 1 + 2 = 3, giving
        // the key [v0, k0, k1].
        int ks = fullIndexes.size();
        // Selected value columns are copied into the key and also remain in the values.
        for (int i = 0; i < old.fst.size(); i++) if (!fullIndexes.contains(i)) {
            ks++;
        }
        Key keys = new Key(ks);
        int idx = 0;
        // The order of the selected columns follows the set's iteration order, so an ordered set
        // is needed for a predictable layout.
        for (int fullIdx : fullIndexes) {
            keys.setComp(idx++, old.getComponentFull(fullIdx));
        }
        for (int i = 0; i < old.fst.size(); i++) if (!fullIndexes.contains(i)) {
            keys.setComp(idx++, old.getComponentFull(i));
        }
        // The value array is shared with the old row, not copied.
        return new ResultsRow(keys, old.snd);
    }
    
    /**
     * Look for a column whose value equals the specified string, ignoring case
     * @param columnName search string
     * @return  Full index of the first matching column.
     *          Returns -1 if no column matches.
     */
    public int findByString(String columnName) {
        // Key columns are searched before values. columnName and every value compared must be
        // non-null.
        for (int i = 0; i < fst.size(); i++) {
            if (columnName.equalsIgnoreCase(fst.comp(i).value().toString())) {
                return i;
            }
        }
        for (int i = 0; i< snd.length; i++) {
            if (columnName.equalsIgnoreCase(snd[i].toString())) {
                return i + fst.size();
            }
        }
        return -1;
    }

}
