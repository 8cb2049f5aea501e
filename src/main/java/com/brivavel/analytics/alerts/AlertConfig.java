package com.brivavel.analytics.alerts;

import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.StringTemplate;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent a query that needs regular evaluation and reporting of the results
 * to an external http server.
 *
 */
public class AlertConfig {

  public static final int DEFAULT_FREQ_SEC = 3600; // hourly

	// such variable names are injected into the list of bindings when the query temporal constraints are built
	public static final String VAR_PREV_TIMESTAMP = "prev_timestamp";
	public static final String VAR_START_TIMESTAMP = "start_timestamp";
	public static final String VAR_END_TIMESTAMP = "end_timestamp";

  /**
   * Comparison is based upon next execution time then upon hash code.
   */
	public static final Comparator<AlertConfig> nextCheckTimeComparator = new Comparator<AlertConfig>() {
		public int compare(AlertConfig ac1, AlertConfig ac2) {
      if (ac1 == null)
        if (ac2 == null) return 0;
        else return 1;
      else if (ac2 == null)
        return -1;
      // The queue is a TreeSet ordered by this comparator, so endTimestamp must not change while
      // an instance is in it. checkAlerts removes the alert, advances it, then adds it back.
      final int comp = ComparatorUtils.longCompare(ac1.endTimestamp, ac2.endTimestamp);
      // TreeSet treats a result of 0 as a duplicate and drops it, so the hash code tie-break keeps
      // alerts with equal end times apart.
      if (comp == 0)
   		// as a last resort if these have equal times order them by hash code
        return ComparatorUtils.longCompare(ac1.hashCode(), ac2.hashCode());
      else return comp;
		}
	};

	Map<String,?> localVars;
	final long frequencyMs;

	HttpHelper.Method method;

	/** name of this instance */
	String name;

	/** template for querying for certain conditions that should trigger an alert */
	StringTemplate queryTemplate;

	/** template for rendering the endpoint url to which an alert must be posted */
	StringTemplate destinationTemplate;

	/** template for body for POST alerts,  ignored for GET alerts */
	StringTemplate bodyTemplate;


  /** Start of the previous time window and end of the current time window. */
  long prevTimestamp, endTimestamp;

	/** The window of timestamps for the current monitoring time period
	 *  precisely VAR_PREV_TIMESTAMP, VAR_START_TIMESTAMP, VAR_END_TIMESTAMP */
	Map<String,Object> timestampWindow = new HashMap<String, Object>();

  /**
   * Create a AlertConfig whose next trigger time is the present (i.e. will run immediately).
   */
  public AlertConfig(Map<String, ?> localVars, Map<String,?> globalVars) {
    this(localVars, globalVars, System.currentTimeMillis());
  }

	/**
	 * Parse a simple alert config from JSON.
   *
   * @param nextCheckTimestamp The earliest time when we should query. Note that this is not the boundary for the time window.
   * @see #advance()
	 */
	public AlertConfig(Map<String,?> localVars, Map<String,?> globalVars, long nextCheckTimestamp) {
    this.localVars = localVars;
		queryTemplate = getTemplateWithException(localVars, "query");
		name = AlertMonitorConfig.getString(localVars, "name", null);

		Map<String,Object> merged = new HashMap<String,Object>();
		// Alert keys override global ones of the same name.
		merged.putAll(globalVars);
		merged.putAll(localVars);

    // Checked before parsing so that a missing value gets its own message. A value that doesn't
    // parse as an int falls back to 0 and is rejected as too low.
    if (!merged.containsKey("frequency_seconds")) throw new IllegalArgumentException("The alert parameter 'frequency_seconds' must be provided");
		int frequencySeconds = AlertMonitorConfig.getInteger(merged, "frequency_seconds", 0);
		if (frequencySeconds < 1) {
			throw new IllegalArgumentException("The alert check frequency "
					+ frequencySeconds + "s is too low");
		}
		frequencyMs = 1000L * frequencySeconds;
		destinationTemplate =  getTemplateWithException(merged, "destination");
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown method
		// name.
		method = HttpHelper.Method.valueOf(AlertMonitorConfig.getString(merged, "method", HttpHelper.Method.POST.name()));
		if (merged.containsKey("body"))
			bodyTemplate = getTemplateWithException(merged, "body");

    // This makes endTimestamp equal nextCheckTimestamp, so isDue turns true just after it. With
    // 3600s and next check T: prev = T-7200000, start = T-3600000, end = T.
    advance(nextCheckTimestamp - frequencyMs);
	}

  /** Completely specify this alert. */
  public AlertConfig(Map<String,?> localVars, long frequencySeconds, StringTemplate destTemplate, StringTemplate bodyTemplate, long nextCheckTimestamp) {
 		// Unlike the map constructor, this one has no lower bound check on the frequency.
 		this.frequencyMs = frequencySeconds * 1000;
    this.localVars = localVars;
    queryTemplate = getTemplateWithException(localVars, "query");
    this.destinationTemplate = destTemplate;
    this.bodyTemplate = bodyTemplate;
    advance(nextCheckTimestamp - frequencyMs);
  }

	static StringTemplate getTemplateWithException(Map<String, ?> vars, String param) {
		Object obj = vars.get(param);
		if (obj == null)
			throw new IllegalArgumentException("The alert parameter '" + param + "' must be provided");
		return StringTemplate.parse(obj.toString());
	}

  /* Set boundaries for current time window to beginning of next. */
  public void advance(long startTimestamp) {
    // The window spans two frequencies, prev..start and start..end. advance() makes the old end
    // the new start: with F=60000 and start 0, the next call gives prev 0, start 60000, end
    // 120000.
    prevTimestamp= startTimestamp - frequencyMs;
    endTimestamp = startTimestamp + frequencyMs;
    timestampWindow.put(VAR_PREV_TIMESTAMP, prevTimestamp);
		timestampWindow.put(VAR_START_TIMESTAMP, startTimestamp);
		timestampWindow.put(VAR_END_TIMESTAMP, endTimestamp);
  }

  /* Advance to beginning of next time window. */
  public void advance() {
    advance(endTimestamp);
  }

	public AlertConfig copy() {
		// Passing endTimestamp rebuilds the same window in the copy. Name and method are set
		// afterwards because this constructor leaves them unset. The copy shares localVars and the
		// templates.
		AlertConfig ac =  new AlertConfig(localVars, frequencyMs / 1000, destinationTemplate, bodyTemplate, endTimestamp);
		ac.name = name;
		ac.method = method;
		return ac;
	}

	/** @return true iff due for evaluation */
	public boolean isDue() {
		// Strictly later than the window end, so a window is checked only once it has fully
		// closed.
		return System.currentTimeMillis() > endTimestamp;
	}

  public String toString() {
		if (name != null) return name;
		else return "Every[" + (frequencyMs / 1000) + "s, query \"" + queryTemplate + "\" to template " + destinationTemplate + "]";
	}
}
