package com.brivavel.analytics.backfill;

import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.storage.PurgeResults;

import java.io.IOException;
import java.util.List;

/**
 * Storage operations that remove or rewrite out-of-date table data, plus a check on time
 * alignment. Every clean overload takes a half-open time range, with minTimestamp inclusive and
 * maxTimestamp exclusive. A range with minTimestamp equal to maxTimestamp therefore covers no
 * timestamps. The overloads differ only in how the versions to replace are chosen: by a single
 * target version, by an explicit version to clean plus a target, or by a list of base versions to
 * keep. Implementations report Cassandra IO failures as IOException and return a PurgeResults for
 * each purge or clean call. validateTimeAlignment throws IllegalStateException on a hierarchy
 * violation only when throwIfViolation is true; otherwise it returns at the first violation.
 * setVerbosity affects only logging, never the data written.
 */
public interface Clean {
    /**
     * Remove the out of date data for a given table name, replacing the old version with the target version.
     * <p>
     * If a row is at a version other than the base version or target version, then it is out of date and is written to the
     * output directory with all measures initialised to 0: any values in the old table will be ignored. Note that this has no
     * effect when replacing the old version with a version other than the base version.
     * 
     * @param tableName
     * @throws IOException
     */
    PurgeResults purge(String tableName) throws IOException;

    /**
     * Remove data that is older than the cut off date for a given table name at a time dimension and level i.e. lucene
     * files are deleted and rows set to 0.
     */
    PurgeResults purgeOld(String tableName, TimeDim timeDim, String levelName, LongType date) throws IOException;

    /**
     * Remove the out of date data for a given table name, replacing the deprecated versions with the target version.
     * <p>
     * If a row is at a version other than the base version or target version, then it is out of date and is written to the
     * output directory with all measures initialised to 0: any values in the old table will be ignored. Note that this has no
     * effect when replacing the old versions with a version other than the base version.
     * 
     * @param tableName
     *            The name of the table to clean.
     * @param minTimestamp
     *            The minimum timestamp (inclusive) to include in the clean.
     * @param maxTimestamp
     *            The maximum timestamp (exclusive) to include in the clean.
     * @param targetVersion
     *            The version to clean to.
     * @throws IOException
     *             If a Cassandra IO error occurs during the clean.
     */
    PurgeResults clean(String tableName, long minTimestamp, long maxTimestamp, Integer targetVersion, boolean optimise)
            throws IOException;

    /**
     * Remove the out of date data for a given table name, replacing the deprecated versions with the target version.
     * <p>
     * If a row is at a version other than the base version or target version, then it is out of date and is written to the
     * output directory with all measures initialised to 0: any values in the old table will be ignored. Note that this has no
     * effect when replacing the old versions with a version other than the base version.
     * 
     * @param tableName
     *            The name of the table to clean.
     * @param minTimestamp
     *            The minimum timestamp (inclusive) to include in the clean.
     * @param maxTimestamp
     *            The maximum timestamp (exclusive) to include in the clean.
     * @param versionToClean
     *            The version to clean deprecated data for.
     * @param targetVersion
     *            The version to replace deprecated data with.
     * @throws IOException
     *             If a Cassandra IO error occurs during the clean.
     */
    PurgeResults clean(String tableName, long minTimestamp, long maxTimestamp, Integer versionToClean, Integer targetVersion,
            boolean optimise) throws IOException;

    /**
     * Remove the out of date data for a given table name, replacing the deprecated versions with the target version.
     * <p>
     * If a row is at a version other than one in the base version list or target version, then it is out of date and is
     * cleaned to the target version: any values in the old table will be ignored.
     * 
     * @param tableName
     *            The name of the table to clean.
     * @param minTimestamp
     *            The minimum timestamp (inclusive) to include in the clean.
     * @param maxTimestamp
     *            The maximum timestamp (exclusive) to include in the clean.
     * @param baseVersionList
     *            The versions to clean.
     * @throws IOException
     *             If a Cassandra IO error occurs during the clean.
     */
    PurgeResults clean(String tableName, long minTimestamp, long maxTimestamp, List<Integer> baseVersionList,
            boolean optimise) throws IOException;

    /**
     * Set the level of logging produced when cleaning the tables.
     * 
     * @param verbosity
     *            The number of times to log, where <code>verbosity</code> logs are emitted for each time the table is
     *            scanned.
     */
    void setVerbosity(int verbosity);

    /**
     * Checks that all data versions existing between the given timestamps conform to the relevant time hierarchies. I.e. if
     * there are any semantic violations of the storage model between the start and end time for the given table, then
     * an IllegalStateException is thrown.
     * 
     * @param tableName
     *            The name of the table to clean.
     * @param minTimestamp
     *            The start time to check, inclusive.
     * @param maxTimestamp
     *            The end time to check, exclusive.
     * @param throwIfViolation
     *            Throw an exception if an time index data entry violates a time dimension hierarchy. If false,
     *            the method will return if a violation occurs.
     * @throws IOException
     *             If a Cassandra IO error occurs during the check.
     */
    void validateTimeAlignment(String tableName, long minTimestamp, long maxTimestamp, boolean throwIfViolation) throws IOException;

}
