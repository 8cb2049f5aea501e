package com.brivavel.analytics.server;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.config.CompatibilityOptions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A class representing the parameters that are sent along with a query either
 * to be executed or to be logged.
 */

public final class ResultSetParams {
    /**
     * @param params
     *            The parameters associated with a result set for an executed
     *            query
     * @return The result set object with the parameters extracted
     */
    public static ResultSetParams extractAndMake(Map<String, String> params)
    {
        ResultSetParams result = new ResultSetParams();
        // extractParams removes the keys it reads from the caller's map, so the map passed in no
        // longer holds them afterwards.
        result.extractParams(params);
        return result;
    }

    /**
     * If this is an ad-hoc query; and therefore should not be recorded in the
     * schema definitions
     */
    public boolean adhoc = false;
    /** The format of the query to return */
    public DataResource.QueryFormat format = DataResource.QueryFormat.JSON;
    /** Should headers be displayed */
    public DataResource.HeaderChoice showHeaders = DataResource.HeaderChoice.NONE;
    /** The first row to start displaying from */
    private int pageFrom = 0;
    /** The end of the range of rows to display */
    private int pageTo = Integer.MAX_VALUE;
    /** Should the results speficy the query profiles? */
    public boolean profileQuery = false;
    /** Should timestamps be formatted nicely */
    public boolean niceTimes = false;
    /** fail if the query erred */
    public boolean failOnError = true;
    /** allow the query to return multiple tables */
    public boolean allowMulti = false;
    
    /**
     * Set the unsplitRows query parameter, which controls whether rows in the
     * JSON reply should be 'split' into pairs of (key, value) fields.
     */
    public boolean unSplitRows;
    
    /**
     * The static option is read once here, so changing CompatibilityOptions.unsplitRows later does
     * not alter instances already built.
     */
    public ResultSetParams() {
        unSplitRows = CompatibilityOptions.unsplitRows;
    }

    /**
     * Construct an instance of ResultSetParams with certain format
     * parameters.
     * 
     * @param headerChoice
     *            Should headers be displayed
     * @param adhoc
     *            If this result set is ad-hoc, and so should not be remembered
     */
    public ResultSetParams(DataResource.HeaderChoice headerChoice, boolean adhoc) {
        // this() runs first so that unSplitRows takes the compatibility default before the
        // caller's values are applied.
        this();
        this.adhoc = adhoc;
        this.showHeaders = headerChoice;
    }

    /**
     * Constructs a new ResultSetParams instance which is a copy of another
     * instance
     * 
     * @param other
     *            The ResultSetParams instance whose params are to be cloned
     */
    public ResultSetParams(ResultSetParams other) {
        this.adhoc = other.adhoc;
        this.format = other.format;
        this.showHeaders = other.showHeaders;
        this.pageFrom = other.pageFrom;
        this.pageTo = other.pageTo;
        this.profileQuery = other.profileQuery;
        this.niceTimes = other.niceTimes;
        this.unSplitRows = other.unSplitRows;
        this.failOnError = other.failOnError;
        this.allowMulti = other.allowMulti;
    }
    
    public ResultSetParams(DataResource.QueryFormat fmt) {
        this();
        this.format = fmt;
    }

    /**
     * Generates the key-value params map, e.g. "_page_start", etc., from the
     * current contents of the ResultSetParams object.
     * 
     * @return params Key-value pairs of the result set object parameters in the
     *         correct format to pass up to the UI
     */
    public Map<String, String> toRestMap() {
        Map<String, String> params = new HashMap<String, String>();

        if (adhoc)
            params.put("_adhoc", "true");

        // API CONSTANT
        params.put("_nice_times", Boolean.toString(niceTimes));

        // Put this into the query parameters - user will have to force true
        // explicitly
        params.put("unsplit_row_json", Boolean
                .toString(unSplitRows));

        // Zero and Integer.MAX_VALUE are the values extractParams falls back to when these keys
        // are absent, so leaving them out keeps a round trip through extractParams unchanged.
        if (pageFrom != 0)
            params.put("_page_start", Integer.toString(pageFrom));
        int s = pageSize();
        if (s != Integer.MAX_VALUE)
            params.put("_page_size", Integer.toString(s));

        // API CONSTANTS
        params.put("_headers", showHeaders.name());
        params.put("_format", format.text);
        // Written as "1" because extractParams sets profileQuery only when _profile equals "1"
        // exactly.
        if (profileQuery)
            params.put("_profile", "1");
        // Written only when false, since a missing key leaves failOnError at its default of true.
        if (!failOnError)
            params.put("failOnError", "false");
        if (allowMulti)
            params.put("allowMulti", "true");
        return params;
    }

    /**
     * Sets the fields of the ResultSetsParams object from a map of query
     * parameters
     * 
     * @param params
     *            The key-value pairs for creating the result set
     */
    public void extractParams(Map<String, String> params) {
        // A null map leaves every field as it was.
        if (params == null)
            return;
        /*
         * Use .remove() rather than .get() to ensure better future compatibility
         * if future parameters are added but they are disused in this method
         */
        // API CONSTANT
        String adhoc = params.remove("_adhoc");
        if (adhoc != null) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case. Every other
                // value, including "yes" or "1", gives false.
                this.adhoc = Boolean.parseBoolean(adhoc);
            } catch (Exception e) {
                throw new ParseException("ad-hoc parameter '" + adhoc + "' should be true or false");
            }
        }
        // API CONSTANT
        String nicetimes = params.remove("_nice_times");
        // Unlike _format, failOnError and allowMulti, a missing _nice_times resets the flag to
        // false instead of keeping the current value.
        if (nicetimes == null)
            this.niceTimes = false;
        else
            this.niceTimes = Boolean.valueOf(nicetimes);

        // API CONSTANT
        this.showHeaders = DataResource.HeaderChoice.parse(params.remove("_headers"));
        // API CONSTANTS
        String start = params.remove("_page_start");
        String size = params.remove("_page_size");

        // An explicit unsplit_row_json wins. Otherwise the static option is read again, which
        // discards any value set earlier on this instance.
        if(params.containsKey("unsplit_row_json"))
            unSplitRows = Boolean.valueOf(params.remove("unsplit_row_json"));
        else
            // If not unsplit_row_json, use static default
            unSplitRows = CompatibilityOptions.unsplitRows;

        // Reset the range before parsing, so a missing or empty _page_start or _page_size means
        // row 0 and no end, not whatever an earlier call left behind. StringUtils.isEmpty treats
        // both null and "" as missing.
        this.pageFrom = 0;
        this.pageTo = Integer.MAX_VALUE;
        if (!StringUtils.isEmpty(start)) {
            try {
                this.pageFrom = Integer.parseInt(start);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException(start
                        + " is not a valid page start value");
            }
        }
        if (!StringUtils.isEmpty(size)) {
            try {
                // The size is added to the start parsed just above, so _page_start must be read
                // first. For example, _page_start=20 with _page_size=10 gives pageTo 30 and
                // pageSize() 10. The sum is capped at Integer.MAX_VALUE, which reads back as an
                // unbounded page.
                this.pageTo = (int) Math.min((long) this.pageFrom + Integer.parseInt(size),
                        Integer.MAX_VALUE);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException(size
                        + " is not a valid page size value");
            }
        }
        // API CONSTANT
        String fmt = params.remove("_format");
        // Without _format the current format stays, which is JSON on a fresh instance.
        if (fmt != null)
            this.format = DataResource.QueryFormat.parse(fmt);

        // API CONSTANT
        String fail = params.remove("failOnError");
        // Only "true" in any letter case turns these flags on, and a missing key keeps the current
        // value.
        if (fail != null) this.failOnError = Boolean.valueOf(fail);
        
        // API CONSTANT
        String multi = params.remove("allowMulti");
        if (multi != null) this.allowMulti = Boolean.valueOf(multi);
        
        // API CONSTANT
        this.profileQuery = "1".equals(params.remove("_profile"));
    }

    /**
     * @return the end point the range of rows required from the result set
     */
    public int pageTo() {
        return this.pageTo;
    }

    /**
     * @return the starting point of the range of rows required from the result
     *         set
     */
    public int pageFrom() {
        return this.pageFrom;
    }

    /**
     * Gets the page size, i.e. the number of rows on the page being displayed.
     * This is not quite 'pageTo' - 'pageFrom' because of the use of
     * Integer.MAX_VALUE to denote the end of the range.
     * 
     * @return the number of rows in this view of the result set.
     */
    public int pageSize() {
        // A pageTo of Integer.MAX_VALUE means the range has no end, so it is returned unchanged
        // rather than reduced by pageFrom. For example, pageFrom 20 and pageTo 30 give 10.
        if (this.pageTo == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        else
            return this.pageTo - this.pageFrom;
    }

    /**
     * Sets the starting point and page size of the result set
     * 
     * @param start
     *            The starting row
     * @param size
     *            The number of rows
     */
    public void setPageStartSize(int start, int size) {
        this.pageFrom = start;
        // Integer.MAX_VALUE is stored as it is, so start + size cannot wrap and pageSize() still
        // reports an unbounded page. For example, start 5 with size 10 gives pageTo 15.
        if (size < Integer.MAX_VALUE)
            this.pageTo = start + size;
        else
            this.pageTo = size;
    }

    /**
     * @return The result set params object in readable string form
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{ ");
        // API CONSTANT
        if (adhoc) {
            b.append("_adhoc");
            b.append(" = true, ");
        }
        // API CONSTANT
        b.append("_format");
        b.append(" = ").append(format).append(", ");
        // API CONSTANT
        b.append("_headers");
        b.append(" = ").append(showHeaders).append(", ");
        // Paging entries are skipped under the same conditions as in toRestMap, so an unpaged
        // result prints neither _page_start nor _page_size.
        if (pageFrom != 0) {
            // API CONSTANT
            b.append("_page_start");
            b.append(" = ").append(pageFrom).append(", ");
        }
        int s = pageSize();
        if (s != Integer.MAX_VALUE) {
            // API CONSTANT
            b.append("_page_size");
            b.append(" = ").append(s).append(", ");
        }
        // API CONSTANT
        b.append("_profile");
        b.append(" = ").append(profileQuery).append(", ");
        // API CONSTANT
        b.append("failOnError");
        b.append(" = ").append(failOnError).append(", ");
        // API CONSTANT
        b.append("allowMulti");
        b.append(" = ").append(allowMulti).append(", ");
        b.append(" }");
        return b.toString();
    }

}
