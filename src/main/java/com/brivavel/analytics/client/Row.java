package com.brivavel.analytics.client;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.ComparableAdapter;

/**
 * One result row. groups holds the values of its key columns, and columns all its values in
 * header order: the key columns first, then the selected ones.
 */
public class Row {

    public final Object[] groups;
    public final Object[] columns;

    private final ResultsRow row;

    Row(ResultsRow row) {
        this.row = row;
        Key key = row.getKey();
        groups = new Object[key.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = key.value(i);
        }
        Comparable<?>[] values = row.getValue();
        columns = new Object[groups.length + values.length];
        System.arraycopy(groups, 0, columns, 0, groups.length);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            columns[groups.length + i] = (value instanceof ComparableAdapter) ? ((ComparableAdapter<?>) value).value : value;
        }
    }

    @Override
    public String toString() {
        return row.toString();
    }
}
