package com.brivavel.analytics.alerts;

import com.brivavel.analytics.server.AnalyticsApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings and defaults of the alert monitor.
 */
public final class Parameters {

    /**
     * Whether the rows of a query result arrive unsplit (one array), split ([key, values]), or
     * either.
     */
    public enum UnsplitJsonRow {
        TRUE, FALSE, BEST_GUESS
    }

    public static final UnsplitJsonRow DEFAULT_UNSPLIT_ROW_JSON = UnsplitJsonRow.BEST_GUESS;

    /**
     * The ssl details must give exactly these: keystore, keystore password, truststore and
     * truststore password.
     */
    public static final Set<String> REQUIRED_KEYSTORE_PARAMS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("ks", "kspw", "ts", "tspw")));

    public static final String DEFAULT_ANALYTICS_URL = AnalyticsApplication.DEFAULT_URL;

}
