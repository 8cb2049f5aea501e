/*
 * Groups row/column models under string keys in a key-sorted TreeMap and serialises that map to
 * JSON. parse builds it from a JSON object mapping each key to an array of model strings. addAll
 * merges sets, and minus gives the per-key difference.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowColModelSet implements JSONic {
  private static final Logger logger = LoggerFactory.getLogger(RowColModelSet.class);

  private Map<String, Collection<RowColModel>> map;

  public static RowColModelSet parse(DataDef types, JSONObject json) {
    assert types != null;
    assert json != null;
    Map<String, Collection<RowColModel>> map = new TreeMap<String, Collection<RowColModel>>();
    for (Map.Entry<String, Object> selectObj : json.entrySet()) {
      String selectName = selectObj.getKey();
      @SuppressWarnings("unchecked")
      Collection<Object> modelColl = (JSONArray) selectObj.getValue();
      Collection<RowColModel> models = new ArrayList<RowColModel>();
      for (Object obj : modelColl) {
        String modelString = Utils.toString(obj);
        try {
        RowColModel model = new RowColModel(types, modelString);
        models.add(model);
        } catch (Exception exn) {
          logger.error("error parsing model: "+exn.getMessage(),exn);
          // Any failure is logged and rethrown with the offending string, so one bad entry fails
          // the whole parse.
          throw new ParseException("Cannot parse model '" + modelString + "'",exn);
        }
      }
      map.put(selectName, models);
    }
    return new RowColModelSet(map);
  }

  public RowColModelSet(Map<String, Collection<RowColModel>> models) {
    // Copies the outer map only; the model collections themselves are shared with the caller.
    map=new TreeMap<String,Collection<RowColModel>>(models);
  }

  public RowColModelSet() {
    this.map = new TreeMap<String,Collection<RowColModel>>();
  }

  public void put(String aggregate, Collection<RowColModel> models) {
    map.put(aggregate, models);
  }

  public void addAll(String aggregate, Collection<RowColModel> models) {
    if (!map.containsKey(aggregate))
      map.put(aggregate, new TreeSet<RowColModel>());
    map.get(aggregate).addAll(models);
  }

  public void addAll(RowColModelSet other) {
    for (Map.Entry<String, Collection<RowColModel>> entry : other.map.entrySet()) {
      addAll(entry.getKey(), entry.getValue());
    }
  }

  public Collection<RowColModel> get(String key) { return map.get(key); }

  /**
   * Returns the live map, so changes through it affect this set.
   */
  public Map<String, Collection<RowColModel>> getMap() { return map; }

  public RowColModelSet minus(RowColModelSet other) {
    assert other != null;
    RowColModelSet modelSet = new RowColModelSet();
    for (Map.Entry<String, Collection<RowColModel>> entry : map.entrySet()) {
      String key = entry.getKey();
      // The HashSet copy keeps the result from aliasing this set. Keys whose difference is empty
      // are omitted, and keys found only in other are ignored.
      Collection<RowColModel> models = new HashSet<RowColModel>(entry.getValue());
      Collection<RowColModel> otherModels = other.map.get(key);
      if (otherModels != null) models.removeAll(otherModels);
      if (!models.isEmpty())
        modelSet.put(key,models);
    }
    return modelSet;
  }

  @Override
  public JSONObject json() {
    return JsonHelper.asJSONObject(map);
  }
  
  @Override
  public String toString() {
    return JsonHelper.json(map);
  }
}
