package com.brivavel.analytics.bird.aql;

/**
 * Where a named value sits in the results of a join: which sub-query, and which select of it.
 */
public class ResultIndex {
    public final int subqueryIndex;
    public final int selectIndex;

    public ResultIndex(int subqueryIndex, int selectIndex) {
        this.subqueryIndex = subqueryIndex;
        this.selectIndex = selectIndex;
    }
}
