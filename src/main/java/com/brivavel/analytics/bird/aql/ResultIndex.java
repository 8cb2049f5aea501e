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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResultIndex))
            return false;
        ResultIndex other = (ResultIndex) obj;
        return subqueryIndex == other.subqueryIndex && selectIndex == other.selectIndex;
    }

    @Override
    public int hashCode() {
        return 31 * subqueryIndex + selectIndex;
    }

    @Override
    public String toString() {
        return "(" + subqueryIndex + ", " + selectIndex + ")";
    }
}
