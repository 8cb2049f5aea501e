/*
 * Parses each raw event string as JSON and passes it on to `event(Map)` for a JSON object or to
 * `event(Object[])` for a JSON array, so subclasses only handle the already-typed form. Any other
 * parse result is rejected with `IllegalArgumentException`.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.JsonHelper;

import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public abstract class EventPreProcessor extends PreProcessor {

  /**
   * Constructor for a new EventPreProcessor
   * 
   * @param type
   *          the {@link PreProcessorFactory.PreProcessorType} of this PreProcessor
   */
  public EventPreProcessor(EventReceiverDirectory factory, PreProcessorFactory.PreProcessorType type, String name) {
    super(factory, type, name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void process(String event) throws Exception {
    Object obj = JSONValue.parse(event);
    // A null parse result is rejected here, before the type checks, so both `event` overloads are
    // only ever reached with parsed input.
    if (obj == null) {
      throw new IllegalArgumentException("Cannot parse event '" + event + "' as JSON");
    }
    if (obj instanceof JSONObject) {
      JSONObject json = (JSONObject) obj;
      Map<String, Object> map = JsonHelper.asMap(json);
      event(map);
    } else if (obj instanceof JSONArray) {
      JSONArray array = (JSONArray) obj;
      Object[] objArray = JsonHelper.asObjectArray(array);
      event(objArray);
    } else {
      // JSON scalars such as numbers, strings or booleans end up here and are rejected.
      throw new IllegalArgumentException(getClass().getSimpleName() + " can only parse JSON object or array");
    }

  }
}
