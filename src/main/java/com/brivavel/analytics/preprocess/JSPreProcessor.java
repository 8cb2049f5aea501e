/*
 * Runs user JavaScript through Rhino on each string event and lets the script route rebuilt events
 * to named receivers. configure compiles the script once into a doEvent function inside a shared
 * scope that exposes this object as _emit, and process calls that function once per event with the
 * event re-serialized as JSON. Inside the script, emit copies a JavaScript object into a
 * java.util.HashMap and passes it to sendEvent, which looks up the table in the directory and
 * forwards the map. fromFile reads the script from disk and turns read and compile errors into
 * IllegalArgumentException.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.script.ScriptException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSPreProcessors allow the user to use Javascript in the pipeline to modiy
 * the event being processed. {@link java.util.Map}s can be modified arbitrarily
 * in Javascript directly, before being sent to a particular endpoint by means
 * of an <code>emit</code> function, which is defined for the user code.
 * The user's Javascript becomes the body of a compiled function named
 * <code>doEvent</code>.
 */
public class JSPreProcessor extends StringPreProcessor
{
  public static final PreProcessorFactory.PreProcessorType TYPE = PreProcessorFactory.PreProcessorType.JAVASCRIPT;
  private static final Logger LOGGER = LoggerFactory
      .getLogger(JSPreProcessor.class);
  /**
   * Created in configure and reused by every process call, so the _emit binding and any globals
   * stay available across events.
   */
  private Scriptable scope;
  private Function eventFunction;
  /**
   * Kept for json and toAQLString; the compiled function uses the javascript argument exactly as
   * passed to configure.
   */
  private String javascript;

  public static JSPreProcessor fromFile(EventReceiverDirectory erDirectory,
      String name, File scriptFile)
  {
    if (scriptFile == null) { throw new IllegalArgumentException(
        "null script file"); }
    if (!scriptFile.exists()) { throw new IllegalArgumentException("script file '"
        + scriptFile + "' does not exist"); }
    if (!scriptFile.isFile()) { throw new IllegalArgumentException("script file '"
        + scriptFile + "' is not a file"); }
    if (!scriptFile.canRead()) { throw new IllegalArgumentException("script file '"
        + scriptFile + "' cannot be read"); }
    try
    {
      String javascript = Utils.readToString(scriptFile);
      return new JSPreProcessor(erDirectory, name, javascript);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Unable to read script file: "
          + e.getMessage(), e);
    }
    catch (ScriptException e)
    {
      throw new IllegalArgumentException("Script exception while creating pre-processor: "
          + e.getMessage(), e);
    }
  }

  public JSPreProcessor (EventReceiverDirectory factory, String name,
      String javascript) throws ScriptException
  {
    super(factory, PreProcessorFactory.PreProcessorType.JAVASCRIPT, name);
    configure(javascript);
  }

  private void configure(String javascript) throws ScriptException
  {
    this.javascript = Utils.strip(javascript, "\n");
    // Every enter is matched by Context.exit in finally, even when compiling fails.
    Context cx = Context.enter();

    try
    {
      scope = cx.initStandardObjects();
      Object wrappedOut = Context.toObject(this, scope);
      // Exposes this object to the script as _emit, on which the emit wrapper calls sendEvent.
      scope.put("_emit", scope, wrappedOut);
      String doEventDef = "function doEvent(eventStr) {\n"
          + "    var event = JSON.parse(eventStr);\n"
          + "    var emit = function (table, _event) {\n"
          + "        var map = new java.util.HashMap(); \n"
          + "        for (var key in _event) {\n"
          + "            map.put(key, _event[key]);\n"
          + "        }\n"
          + "        _emit.sendEvent(table, map); \n"
          + "    };\n" + "    // start user-specified code\n" + javascript
          + "\n" + "}\n";
      LatencyTracker.current().pushState(
          "Compile JS function (%d bytes) for preprocessor %s",
          doEventDef.length(), name);
      
      try {
        eventFunction = cx.compileFunction(scope, doEventDef, "doEvent", 1,
            null);
      } finally { LatencyTracker.current().popState(); }
    }
    finally
    {
      Context.exit();
    }
  }

  /**
   * Called by the Javascript <code>emit</code> function to send an event to a table.
   * 
   * @param tableName
   * @param event
   * @throws IOException
   */
  public void sendEvent (String tableName,  Map<String, Object> event) throws IOException
  {
    LOGGER.debug ("Send to table '{}', event {}", tableName, event);

    EventReceiver endpoint = directory.lookupEventReceiver(tableName);

    // An unknown table throws here, and the script sees it as an exception from its emit call.
    if (endpoint == null)
    {
      throw new IllegalArgumentException("No such table '" + tableName + "'");
    }
    LatencyTracker.current().pushState("Send event to endpoint %s", tableName);
    try
    {
      endpoint.event(event);
    } finally { LatencyTracker.current().popState(); }
  }
  
  @Override
  public JSONObject json() {
    JSONObject json = super.json();
    json.put("script", javascript);
    return json;
  }

  public void process(final String str) throws Exception
  {
    LatencyTracker.current().pushState("Call top-level JS function");
    try
    {
    long startTime = System.currentTimeMillis();
    // The global ContextFactory enters a Context for the duration of run, which the compiled
    // function needs in order to execute.
    ContextFactory.getGlobal().call(new ContextAction()
    {

      @Override
      public Object run(Context context)
      {
        // Read as the other pre-processors read events, then handed on as strict JSON
        eventFunction.call(context, scope, null, new Object[] { JSONValue.toJSONString(JSONValue.parse(str)) });
        return null;
      }
    });
    // Reached only when the script returns normally, so failed events are not timed.
    metrics.handledEvent(System.currentTimeMillis()-startTime);
    } finally { LatencyTracker.current().popState(); }
  }

  /**
   * Indents every script line by three spaces below the header.
   */
  @Override
  public String toAQLString()
  {
    // JS pre-processor stored and returned as 'CREATE PREPROCESSOR [name] JS \n%js%'
    return super.toAQLString() + " JS\n   " + javascript.replace("\n", "\n   ");
  }

  /**
   * Nothing is buffered here; each event goes to its table inside sendEvent as soon as it is
   * emitted.
   */
  @Override
  public void flush() throws IOException { }
}
