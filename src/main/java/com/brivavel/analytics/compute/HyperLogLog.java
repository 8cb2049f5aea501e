package com.brivavel.analytics.compute;

import com.clearspring.analytics.stream.cardinality.RegisterSet;

/**
 * The HyperLogLog sketch behind the approximate count distinct, with 2^logSize registers.
 */
public class HyperLogLog extends com.clearspring.analytics.stream.cardinality.HyperLogLog {
    private static final int MIN_LOG_SIZE = 4;
    private static final int MAX_LOG_SIZE = 16;

    public HyperLogLog(int logSize) {
        super(logSize);
    }

    HyperLogLog(int logSize, RegisterSet registers) {
        super(logSize, registers);
    }

    /**
     * @throws IllegalArgumentException unless logSize is from 4 to 16
     */
    public static void validate(int logSize) {
        if (logSize < MIN_LOG_SIZE || logSize > MAX_LOG_SIZE)
            throw new IllegalArgumentException("Log size " + logSize + " must be between " + MIN_LOG_SIZE + " and " + MAX_LOG_SIZE);
    }
}
