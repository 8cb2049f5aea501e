/*
 * Fills in event fields by running bound lookup queries, then forwards the result to one named
 * destination receiver. Each IntegrateDimImpl splits its query at the '?' marks and, for each
 * event, substitutes the named event values to build a query string that the injected queryRunner
 * function executes; a query of just "?" copies the value without running anything.
 * IntegratingArrayPPDef holds these integrations as a list and IntegratingMapPPDef holds them
 * keyed by output field. The matching pre-processors either build a positional array for the
 * destination or write the results back into the event map. Positional input is first turned into
 * a map using the destination's field types, and the definitions render themselves as JSON, an
 * aligned text table and AQL.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.aql.statement.AbstractCreatePreProcessorStatement;
import com.brivavel.analytics.bird.AbstractEventReceiver;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.util.JSONic;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic abstract class for data augmenters/integrators.
 */
public abstract class IntegrationPreProcessor extends EventPreProcessor implements JSONic
{
  private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationPreProcessor.class);

  /**
   * Parsed form of one integration: the query text, its fragments and the ordered event fields
   * (inDims) bound into its '?' slots.
   */
  public static final class IntegrateDimImpl extends AbstractCreatePreProcessorStatement.IntegrateDimDef implements JSONic
  {
    /*
     * A query string has a number of fragments (string segments) separated by
     * bound query variables. So "select foo from bar where baz = ? and boo =
     * ?", has three fragments: (a) "select foo from bar where baz = ", (b) "
     * and boo = ", and (c) "". There is one binding fewer than there are
     * fragments.
     */
    private List<String> fragments;
    /**
     * Trivial queries are answered by evaluate straight from the event with no query run, and
     * bindQuery refuses them.
     */
    boolean isTrivial; // true if query is exactly "?"

    public IntegrateDimImpl(JSONObject json)
    {
      // setQuery must run before validateBind, which compares inDims against the fragment count
      // that setQuery computes.
      setQuery((String) json.get("query"));
      JSONArray array = (JSONArray) json.get("bind");
      this.inDims = new ArrayList<String>();
      for (Object o : array)
      {
        String binding = (String) o;
        inDims.add(binding);
      }
      validateBind();
    }
    
    public IntegrateDimImpl(AbstractCreatePreProcessorStatement.IntegrateDimDef def) {
      this (def.query, def.inDims);
    }

    public IntegrateDimImpl(String query, List<String> inDims)
    {
      setQuery(query);
      this.inDims = inDims;
      validateBind();
    }

    @Override
    public void setQuery(String queryStringWithQuestionMarks)
    {
      super.setQuery(queryStringWithQuestionMarks);

      // A query with no '?' is rejected, so every instance has at least two fragments and needs at
      // least one bound field.
      if (queryStringWithQuestionMarks == null || queryStringWithQuestionMarks.indexOf('?') < 0)
      {
        throw new IllegalArgumentException(
            "Query string must contain at least one unbound variable '?' -- '"
                + queryStringWithQuestionMarks + "'");
      }

      isTrivial = "?".equals(queryStringWithQuestionMarks);

      String s = queryStringWithQuestionMarks;
      fragments = new ArrayList<String>();
      // Splits at each '?': "?" yields ["", ""] and "a=? and b=?" yields ["a=", " and b=", ""].
      // The text after the last '?' is always added, even when it is empty.
      int i = s.indexOf('?');
      while (i >= 0)
      {
        fragments.add(s.substring(0, i));
        s = s.substring(i + 1);
        i = s.indexOf('?');
      }
      fragments.add(s);
    }

    private void validateBind()
    {
      // Requires exactly one bound field per '?': two '?' marks give three fragments and need two
      // entries in inDims.
      if (inDims == null || inDims.size() != fragments.size() - 1)
      {
        throw new IllegalArgumentException(
            "Number of bound variables doesn't match number of fragments: bind="
                + inDims + ", query=" + this.query);
      }

    }

    /**
     * Fetch value for bound field. Check that it is present, and then return it.
     *
     *
     * @param event
     *          to fetch from
     * @param fieldIndex
     *          ordinal of field to fetch.
     * @return
     */
    public Object valueForBound (
        final Map<String, Object> event,
        final int fieldIndex)
    {
      // fieldIndex indexes inDims, so it must be below the number of '?' marks.
      final String dimName = this.inDims.get(fieldIndex);
      // containsKey is used rather than a null check, so a key that is present with a null value
      // is accepted and null is returned.
      if (!event.containsKey(dimName))
      {
        throw new IllegalArgumentException(
            "Cannot bind query to variable '" + this.inDims + "' -- absent from event "
                + event);
      }
      else
      {
        return event.get(dimName);
      }
    }

    /**
     * For non-trivial select (e.g., not "?"), generate query from incoming
     * event. Will throw an IAE if bound column is absent from event.
     *
     * @param event
     * @return
     */
    public String bindQuery(final Map<String, Object> event)
    {
      if (event == null)
      {
        throw new IllegalArgumentException("Cannot bind a null event");
      }
      // A trivial query has no text to build; evaluate takes its value from the event instead.
      if (this.isTrivial)
      {
        throw new IllegalArgumentException(
            "Do not call 'bindQuery' on a trivial dimension");
      }

      StringBuilder sb = new StringBuilder();
      sb.append(this.fragments.get(0)); // fetch first, leading fragment
      for (int i = 0; i < this.inDims.size(); i++)
      {
        // Values go in inDims order between fragments; e.g. fragments ["name = '", "'"] and inDims
        // ["user"] with user=O'Neil give "name = 'O\'Neil'". Backslashes are doubled before quotes
        // are escaped, because otherwise the backslash added before each quote would itself be
        // doubled. A null value becomes the text null.
        final Object v = this.valueForBound(event, i);
        // escape \ and ' so that a value stays inside its quotes
        sb.append(String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'"));
        sb.append(this.fragments.get(i + 1));
      }

      return sb.toString();
    }

    @Override
    public JSONObject json()
    {
      JSONObject j = new JSONObject();
      // Uses the same "query" and "bind" keys that the JSON constructor reads, so this output can
      // rebuild an equal definition.
      j.put("query", query);
      j.put("bind", JsonHelper.asJSON(inDims));
      return j;
    }

    public void appendSimpleString(final StringBuilder sb,
        final int maxQueryPrintLength)
    {
      // The query is padded to the table's widest query so the "| " column lines up across rows.
      String qs = StringUtils.rightPad(query, maxQueryPrintLength) + "| ";
      sb.append(qs);
      for (Iterator<String> itr = inDims.iterator(); itr.hasNext();)
      {
        String dim = itr.next();
        sb.append(dim);
        if (itr.hasNext()) { sb.append(", "); }
      }
    }

    public void appendAQLString(
        final StringBuilder sb,
        final int maxQueryPrintLength)
    {
      // escape \ and '
      String printedQuery = query.replace("\\", "\\\\").replace("'", "\\'");
      // Prints the quoted query padded to the widest query, then " / " and the bound fields
      // separated by commas.
      sb.append("'").append(StringUtils.rightPad(printedQuery, maxQueryPrintLength)).append("' / ");
      for (String s : inDims)
      {
        sb.append(s).append(", ");
      }
      // Drops the trailing ", " left by the loop; skipped when no fields were appended.
      if (!inDims.isEmpty()) { sb.setLength(sb.length() - 2); }
    }


    public String toString() { return this.json().toJSONString(); }

  }

  /**
   * Intermediate base class for integrating PPs. Has all the fields relevant
   * for integrating PPs.
   */
  public static abstract class IntegratingPPDef implements JSONic
  {
    /**
     * Pre-processor name, also passed to PreProcessor as the receiver name.
     */
    final String name;
    /**
     * Looked up in the EventReceiverDirectory on every event and flush rather than resolved once.
     */
    final String destName;

    IntegratingPPDef (String name, String destName)
    {
      this.name = name;
      this.destName = destName;
    }

    @Override
    public JSONObject json() {
      JSONObject j = new JSONObject ();
      j.put("name", name);
      // TYPE is the outer class constant, so every integrating definition reports the INTEGRATE
      // type.
      j.put("type", TYPE);
      j.put("dest", this.destName);

      return j;
    }

    public void appendOldString (final StringBuilder sb)
    {
      sb.append("PRE-PROCESSOR ").append(name).append("\n");
      sb.append("TYPE ").append(TYPE).append("\n");
      sb.append("DEST ").append(destName).append("\n");
    }

    public void appendAQLString (final StringBuilder sb) {
      // Writes only the destination; subclasses append their integrations after it.
      sb.append(destName).append(" ");
    }

    public String toString()
    {
      return json().toJSONString();
    }

  }


  /**
   * Definition for an array-like map integration.
   */
  public static class IntegratingArrayPPDef extends IntegratingPPDef
  {
    /**
     * Position i in this list becomes position i of the array sent to the destination.
     */
    final List<IntegrateDimImpl> dimIntegrations;

    IntegratingArrayPPDef (
        String name,
        String destName,
        List<IntegrateDimImpl> dimIntegrations)
    {
      super (name, destName);
      this.dimIntegrations = dimIntegrations;
    }

    public JSONObject json() {
      JSONObject j = super.json();
      j.put("integrations", JsonHelper.asJSON(this.dimIntegrations));
      return j;
    }
    
    @Override
    public void appendOldString(StringBuilder sb) {
      super.appendOldString(sb);

      sb.append("INTEGRATIONS\n");

      // Widest query text, so the query column of every row is padded to the same width.
      int maxQueryPrintLength = 0;

      for (IntegrateDimImpl g : this.dimIntegrations)
      {
        maxQueryPrintLength = Math.max(maxQueryPrintLength, g.query.length());
      }

      int i = 0;
      for (IntegrateDimImpl g : dimIntegrations)
      {
        // Row index padded to five characters, e.g. "0    | ".
        sb.append(StringUtils.rightPad("" + i++, 5)).append(" | ");
        g.appendSimpleString(sb, maxQueryPrintLength + 1);
        sb.append("\n");
      }
    }
  }

  /**
   * Definition for a map integration keyed by output dimension.
   */
  public static class IntegratingMapPPDef extends IntegratingPPDef
  {
    /**
     * Maps each output field name to the integration that computes it.
     */
    final Map<String, IntegrateDimImpl> dimIntegrationMap;

    public IntegratingMapPPDef (
        String name, String destName,
        Map<String, IntegrateDimImpl> dimToIntegrationMap)
    {
      super (name, destName);
      this.dimIntegrationMap = dimToIntegrationMap;
    }

    public JSONObject json() {
      JSONObject j = super.json();

      j.put("integrations", JsonHelper.asJSON(this.dimIntegrationMap));
      return j;
    }
    
    @Override
    public void appendOldString(final StringBuilder sb)
    {
      super.appendOldString(sb);

      sb.append ("INTEGRATIONS\n");

      int maxQueryPrintLength = 0;
      for (IntegrateDimImpl dimDef : this.dimIntegrationMap.values())
      {
        maxQueryPrintLength = Math.max(maxQueryPrintLength, dimDef.query.length());
      }

      int maxDimPrintLength = 0;
      for (String outDim : this.dimIntegrationMap.keySet())
      {
        maxDimPrintLength = Math.max(maxDimPrintLength, outDim.length());
      }
      // Adds three columns to the widest key; e.g. a longest key "city" gives 7, and with a
      // longest query of 20 the separator row below is 20 + 13 + 7 = 40 dashes.
      maxDimPrintLength += 3;

      // Header row: right-aligned "Out", a blank query column, then "In" over the bound fields.
      sb.append(StringUtils.leftPad("Out", maxDimPrintLength)).append(" | ");
      sb.append(StringUtils.leftPad("", maxQueryPrintLength + 1));
      sb.append("| In\n");

      // generate separator row
      sb.append(StringUtils.leftPad("",
          maxQueryPrintLength + 13 + maxDimPrintLength, "-"));
      sb.append("\n");

      for (Map.Entry<String, IntegrateDimImpl> entry : dimIntegrationMap.entrySet())
      {
        sb.append(StringUtils.leftPad(entry.getKey(), maxDimPrintLength)).append(" | ");
        entry.getValue().appendSimpleString(sb, maxQueryPrintLength + 1);
        sb.append("\n");
      }

    }

    public void appendAQLString(StringBuilder sb) {
      super.appendAQLString(sb);
      int maxQueryPrintLength = 0;
      for (IntegrateDimImpl dimDef : this.dimIntegrationMap.values())
      {
        maxQueryPrintLength = Math.max(maxQueryPrintLength, dimDef.query.length());
      }

      int maxDimPrintLength = 0;
      for (String outDim : this.dimIntegrationMap.keySet())
      {
        maxDimPrintLength = Math.max(maxDimPrintLength, outDim.length());
      }
      maxDimPrintLength += 3;

      for (Map.Entry<String, IntegrateDimImpl> entry : dimIntegrationMap.entrySet())
      {
        // Each entry prints as "outDim = ('query' / fields), " on its own line, with the key
        // padded so the "=" signs line up.
        sb.append("\n").append(StringUtils.rightPad(entry.getKey(), maxDimPrintLength)).append(" = (");
        entry.getValue().appendAQLString(sb, maxQueryPrintLength + 1);
        sb.append("), ");
      }
      // Removes the ", " after the last entry; an empty map leaves only the destination name.
      if (dimIntegrationMap.size() > 0)
      {
        sb.setLength(sb.length() - 2);
      }

    }
  }


  /**
   * Type name written by IntegratingPPDef.json and appendOldString.
   */
  public static final String TYPE = PreProcessorFactory.PreProcessorType.INTEGRATE.name();

  /**
   * Runs a fully bound query string and returns its value; called once per non-trivial integration
   * per event.
   */
  private final Function<String, Object> queryRunner;
  protected final IntegratingPPDef def;

  protected IntegrationPreProcessor(EventReceiverDirectory factory,
      Function<String, Object> queryRunner, IntegratingPPDef def)
  {
    super(factory, PreProcessorFactory.PreProcessorType.INTEGRATE, def.name);
    this.queryRunner = queryRunner;
    this.def = def;
  }


  @Override
  public void event(Object[] values) throws IOException
  {
    // The destination's field types are needed to name the positional values, so the lookup comes
    // before the conversion.
    EventReceiver dest = directory.lookupEventReceiver(def.destName);
    if (dest == null)
    {
      throw new IOException("Destination table '" + def.destName + "' missing");
    }
    // Only AbstractEventReceiver exposes the types used to name positions; any other receiver type
    // is refused.
    if (dest instanceof AbstractEventReceiver)
    {
      AbstractEventReceiver destReceiver = (AbstractEventReceiver) dest;
      // map the positional values onto the destination's named fields
      Map<String, Object> mappedValues = destReceiver.getTypes().mapOfValues(values);
      LOGGER.debug("Converted array to map: {}", mappedValues);
      // Dispatches to the subclass's map-based event, which does the integration and forwarding.
      event(mappedValues);
      return;
    }
    else
    {
      throw new UnsupportedOperationException("Cannot read dimension names from " + dest.getClass().getSimpleName());
    }
  }

  @Override
  public void flush() throws IOException
  {
    EventReceiver dest = directory.lookupEventReceiver(def.destName);
    /* destination may have vanished, but not necessarily -- if preprocessors are ordered
     * carefully, then their destination pre-processors might be parsed and instantiated
     * after they are initilised.
     */
    if (dest != null) { dest.flush(); }
  }



  /**
   * Evaluate a single dim def against the given values, running its bound
   * query unless it is trivial.
   *
   * @return
   */
  protected Object evaluate(
      final IntegrateDimImpl dimDef,
      final Map<String, Object> values)
  {

    // Trivial dims return the event's value for their single bound field, which still throws if
    // that field is absent.
    if (dimDef.isTrivial)
    {
      return dimDef.valueForBound(values, 0);

    }
    else
    {
      String queryString = dimDef.bindQuery(values);

      // The pop in finally keeps the LatencyTracker state stack balanced even when the query
      // throws.
      LatencyTracker.current().pushState("Running query %s", queryString);
      try
      {
        // Whatever queryRunner returns, including null, becomes the integrated value.
        return queryRunner.apply(queryString);
      }
      finally
      {
        LatencyTracker.current().popState();
      }
    }
  }

  public JSONObject json() { return def.json(); }

  @Override
  public String toAQLString()
  {
    StringBuilder sb = new StringBuilder();
    // Appends INTEGRATE and ON, then the destination and integrations from the definition, and
    // ends with ';'.
    sb.append(super.toAQLString()).append(" INTEGRATE\n   ON ");
    def.appendAQLString(sb);
    sb.append("\n;");
    return sb.toString();
  }
  

  static class IntegratingArrayPreProcessor extends IntegrationPreProcessor
  {
    private final IntegratingArrayPPDef arrayDef;

    /**
     * @param factory
     * @param queryRunner
     * @param def
     */
    public IntegratingArrayPreProcessor(EventReceiverDirectory factory,
        Function<String, Object> queryRunner, IntegratingArrayPPDef def)
    {
      super(factory, queryRunner, def);
      this.arrayDef = def;
    }

    /**
     * Integrate events in map to an array.
     *
     * @param event
     * @return
     */
    protected Object[] integrateArray(final Map<String, Object> event)
    {
      // One slot per integration, evaluated in list order; the array length follows the
      // definition, not the input event.
      Object[] values = new Object[arrayDef.dimIntegrations.size()];
      for (int i = 0; i < values.length; i++)
      {
        IntegrateDimImpl dimDef = arrayDef.dimIntegrations.get(i);
        values[i] = evaluate(dimDef, event);
      }
      return values;
    }


    @Override
    public void event(Map<String, Object> event) throws IOException
    {
      long startTime = System.currentTimeMillis();
      EventReceiver dest = directory.lookupEventReceiver(def.destName);
      Object[] integrated = integrateArray(event);
      LOGGER.debug("{} filled in values: {}", def.destName, integrated);
      if (dest == null)
      {
        throw new IOException("Destination table '" + def.destName + "' missing");
      }
      dest.event(integrated);
      // Elapsed time is recorded only when forwarding succeeds; any exception skips it.
      metrics.handledEvent(System.currentTimeMillis()-startTime);
    }

  }

  static class IntegratingMapPreProcessor extends IntegrationPreProcessor
  {
    /**
     * The same object as the inherited def, typed as the map definition; inside this class it
     * hides the inherited field.
     */
    private final IntegratingMapPPDef def;

    public IntegratingMapPreProcessor(EventReceiverDirectory factory,
        Function<String, Object> queryRunner, IntegratingMapPPDef def)
    {
      super(factory, queryRunner, def);
      this.def = def;
    }

    /**
     * Integrate events in map to a map of values for integrated outs
     *
     * @param values
     * @return
     */
    protected Map<String, Object> integrateMap(final Map<String, Object> values)
    {
      // Results are written into the incoming map itself, so an integration reached later in the
      // map's iteration order can bind to an output written earlier.
      for (Map.Entry<String, IntegrateDimImpl> entry : this.def.dimIntegrationMap.entrySet())
      {
        String outDim = entry.getKey();
        IntegrateDimImpl dimDef = entry.getValue();
        Object result = evaluate(dimDef, values);
        LOGGER.debug("Evaluating dimDef {} on values {} returned value {}",
            dimDef, values, result);
        // A null result leaves any existing value for outDim unchanged rather than storing null.
        if (result != null) { values.put(outDim, result); }
      }

      return values;
    }


    @Override
    public void event(Map<String, Object> inValues) throws IOException
    {
      long startTime = System.currentTimeMillis();
      // Popped in finally, so the tracker stack is restored even if integration or forwarding
      // throws.
      LatencyTracker.current().pushState("IntegrationPreprocessor.event()");
      try
      {
        EventReceiver dest = directory.lookupEventReceiver(def.destName);
        Map<String, Object> integrated = integrateMap(inValues);
        LOGGER.debug("{} filled in values: {}", def.destName, integrated);
        if (dest == null)
        {
          throw new IOException("Destination table '" + def.destName + "' missing");
        }
        // The destination receives the same map object the caller passed in, now with the outputs
        // added.
        dest.event(integrated);
      }
      finally
      {
        LatencyTracker.current().popState();
      }
      metrics.handledEvent(System.currentTimeMillis()-startTime);
    }


  }


}
