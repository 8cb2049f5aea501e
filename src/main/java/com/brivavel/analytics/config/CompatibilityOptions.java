package com.brivavel.analytics.config;

/**
 * options that are included to guarantee back-compatibility
 * but not used for new data.
 *
 */

public interface CompatibilityOptions {


    /**
     * Don't split rows in responses to the front end.
     */
    static final String PARAM_UNSPLIT_ROWS = "unsplit_row_json";
    /**
     * Interface fields are read once, when this interface is first initialized; later changes to
     * Config's properties, including setAllStorage replacing the instance, are not seen here.
     */
    static final boolean unsplitRows = Config.getInstance().getPropertyBoolean(PARAM_UNSPLIT_ROWS, false);

    /**
     * The original implementation of ap:count_distinct is the default for back compatibility.
     * Set this parameter to 'true' to get the new ap:count.
     */
    static final String PARAM_USE_NEW_ACD = "use_new_acd";
    /**
     * Each flag is false when its key is missing from the top-level yaml keys.
     */
    static final boolean useNewApproxCountDistinct = Config.getInstance().getPropertyBoolean(PARAM_USE_NEW_ACD, false);

    /**
     * By default the results are all null. If you have code that depends on the 'null flush',
     * turn it on by setting this parameter true.
     */
    static final String PARAM_USE_REST_EMPTY = "use_rest_empty";
    static final boolean useRestEmpty = Config.getInstance().getPropertyBoolean(PARAM_USE_REST_EMPTY, false);

    /**
     * The old Paramcf implementation of ap:count_distinct is the default for back compatibility.
     * Set this parameter to 'true' to get the new ap:count.
     */
    static final String PARAM_USE_PARAMCF_ACD = "use_paramcf_acd";
    static final boolean useParamCfACD = Config.getInstance().getPropertyBoolean(PARAM_USE_PARAMCF_ACD, false);

    /**
     * get rid of old comp aggr for deletion
     */
    static final String PARAM_USE_COMPOUND_AGGREGATES = "use_compound_aggregates";
    /**
     * Key names must match top-level yaml keys, which Config stores as properties.
     */
    static final boolean useCompoundAggregates = Config.getInstance().getPropertyBoolean(PARAM_USE_COMPOUND_AGGREGATES, false);


    /**
     * options that can be included in test jbird yaml
     */
    static final String[] options = { PARAM_UNSPLIT_ROWS, PARAM_USE_NEW_ACD, PARAM_USE_REST_EMPTY,
        PARAM_USE_PARAMCF_ACD ,PARAM_USE_COMPOUND_AGGREGATES};

}
