package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.server.metrics.PreProcessorMetrics;
import com.brivavel.util.JSONic;

import net.minidev.json.JSONObject;

/**
 * PreProcessors are {@link EventReceiver}s that write into other
 * <code>EventReceivers</code>. This class provides for their
 * identification and (importantly) their construction.
 * <p/>
 * Used to allow the server user to specify an arbitrary data pipeline, which we
 * execute.
 */
public abstract class PreProcessor implements EventReceiver, AQLPrintable, JSONic
{
  public final String name;
  public final PreProcessorFactory.PreProcessorType type;
  protected EventReceiverDirectory directory;
  protected final PreProcessorMetrics metrics;

  /**
   * Construct a PreProcessor that will emit data into the specified
   * {@link EventReceiverDirectory}.
   *
   * @param factory
   */
  public PreProcessor (EventReceiverDirectory factory, PreProcessorFactory.PreProcessorType type, String name)
  {
    this.directory = factory;
    this.type = type;
    this.name = name;
    metrics = PreProcessorMetrics.get(name);
  }
  
  /**
   * Process a string event.
   *
   * @throws Exception if the event can not be processed
   */
  public abstract void process(String event) throws Exception;
  
  @Override
  public JSONObject json() {
    JSONObject json = new JSONObject ();
    json.put("name", this.name);
    json.put("type", this.type.name());
    return json;
  }
  
  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String toString() { return json().toJSONString(); }

  @Override
  public String toAQLString()
  {
    // default implementation: just say 'CREATE PREPROCESSOR foo'
    return "CREATE PREPROCESSOR " + this.name;
  }

  @Override
  public boolean equals (Object o)
  {
    if (o == null) { return false; }
    if (o instanceof PreProcessor)
    {
      PreProcessor pp = (PreProcessor) o;
      return pp.json().equals(this.json());
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode() { return this.json().hashCode(); }
  
}
