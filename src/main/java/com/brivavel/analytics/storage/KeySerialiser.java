package com.brivavel.analytics.storage;

import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.RowColModel;
import com.google.common.base.Function;

/**
 * Turns the row and column keys of a model into the stored form T, and stored columns back into
 * keys.
 */
public interface KeySerialiser<T> {

    T serialiseRow(RowColModel rowColModel, Key rowExpanded);

    T serialiseColumn(RowColModel rowColModel, Key colExpanded);

    /**
     * @return a function from a stored column of the given row to the whole key, row and column
     *         merged
     */
    Function<T, Key> getColumnKeyDeserialiser(RowColModel rowColModel, Key rowExpanded);
}
