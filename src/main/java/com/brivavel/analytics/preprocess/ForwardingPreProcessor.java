package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Utility class for {@link PreProcessor}s: simply forwards to the set of
 * {@link EventReceiver}s with the given names
 */
public class ForwardingPreProcessor extends EventPreProcessor {

  private final String[] birdNames;
  private EventReceiver[] birds;

  /**
   * Constructor
   * 
   * @param name
   *          name of this processor
   * @param endpointNames
   *          names of the {@link EventReceiver}s to which to forward
   */
  public ForwardingPreProcessor(EventReceiverDirectory directory, String name, String... endpointNames) {
    super(directory, PreProcessorFactory.PreProcessorType.FORWARD, name);
    // At least one name is required. The array is kept as passed, not copied.
    if (endpointNames == null || endpointNames.length == 0) { throw new IllegalArgumentException("Cannot construct a "
        + ForwardingPreProcessor.class.getSimpleName() + " with birds '" + Arrays.toString(endpointNames) + "'"); }
    this.birdNames = endpointNames;
  }

  /**
   * Internal setup of the list of birds
   * 
   * @throws IOException
   */
  private void init() throws IOException {
    // Receivers are looked up on every event, so an altered table's new bird gets it. json() uses
    // the last ones looked up.
    EventReceiver[] found = new EventReceiver[birdNames.length];
    for (int i = 0; i < birdNames.length; i++) {
      found[i] = directory.lookupEventReceiver(birdNames[i]);
      if (found[i] == null) { throw new IOException("Destination table '" + birdNames[i] + "' missing"); }
    }
    birds = found;
  }

  @Override
  public JSONObject json() {
    JSONObject json = super.json();
    JSONArray array = new JSONArray();
    if (birds == null) {
      // receivers not looked up yet: use the configured names
      for (String birdName : birdNames) {
        array.add(birdName);
      }
    } else {
      // After lookup, the names are taken from the receivers themselves.
      for (EventReceiver bird : birds) {
        array.add(bird.getName());
      }
    }
    json.put("dest", array);
    return json;
  }

  @Override
  public void event(Object[] values) throws IOException {
    init();
    // Every receiver gets the same array instance, in the order of the names. An exception from
    // one stops delivery to the rest.
    for (EventReceiver bird : birds) {
      bird.event(values);
    }
  }

  @Override
  public void event(Map<String, Object> values) throws IOException {
    init();
    for (EventReceiver bird : birds) {
      bird.event(values);
    }
  }

  @Override
  public void flush() throws IOException {
    // the destinations are not flushed here
  }
}
