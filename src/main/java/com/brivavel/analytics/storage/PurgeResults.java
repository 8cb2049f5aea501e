package com.brivavel.analytics.storage;

/**
 * Counts of the rows and columns that a purge checked and deleted.
 */
public class PurgeResults {
    public long numRowsChecked;
    public long numRowsDeleted;
    public long numColsChecked;
    public long numColsDeleted;

    /** Adds the counts of another purge to these. */
    public void absorb(PurgeResults other) {
        numRowsChecked += other.numRowsChecked;
        numRowsDeleted += other.numRowsDeleted;
        numColsChecked += other.numColsChecked;
        numColsDeleted += other.numColsDeleted;
    }

    @Override
    public String toString() {
        return "rows checked=" + numRowsChecked + ", rows deleted=" + numRowsDeleted + ", columns checked=" + numColsChecked
                + ", columns deleted=" + numColsDeleted;
    }
}
