/*
 * Turns each map event into one or more events for a single destination receiver, which is looked
 * up by name. Nested map fields listed in `flatten` are inlined into the top level, with an
 * optional key prefix. Fields listed in `expand` are replaced by each of their values in turn,
 * emitting one event per combination. The configuration round-trips through `json()`/`fromJSON`
 * and is rendered as an AQL statement by `toAQLString`.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlattenPreProcessor extends EventPreProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlattenPreProcessor.class);

  /**
   * `flatten` is a hash set, so iteration order is unspecified and equal field/prefix pairs
   * collapse to one entry. `expand` is a list because its order fixes the nesting of the expansion
   * loops.
   */
  private final Set<FieldPrefix> flatten;
  private final ArrayList<FieldPrefix> expand;
  private final String destName;

  /**
   * Pairs a field name with the prefix put before the keys it produces. Equality and hash use both
   * parts, so the same field with two different prefixes gives two distinct set entries.
   */
  public static class FieldPrefix implements JSONic, AQLPrintable {
    private final String field;
    /**
     * Not final because `setPrefix` can replace it after construction.
     */
    private String prefix;

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((field == null) ? 0 : field.hashCode());
      result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      FieldPrefix other = (FieldPrefix) obj;
      if (field == null) {
        if (other.field != null) return false;
      } else if (!field.equals(other.field)) return false;
      if (prefix == null) {
        if (other.prefix != null) return false;
      } else if (!prefix.equals(other.prefix)) return false;
      return true;
    }

    public FieldPrefix(String field) {
      this.field = field;
      this.prefix = "";
    }

    public FieldPrefix(String field, String prefix) {
      this.field = field;
      this.prefix = prefix;
    }

    public void setPrefix(String prefix) {
      this.prefix = prefix;
    }

    /**
     * Example: prefix "geo_" with key "lat" gives "geo_lat", while an empty prefix returns the key
     * unchanged.
     */
    public String append(String valueField) {
      if ("".equals(prefix)) { return valueField; }
      return prefix + valueField;
    }

    @Override
    public JSONObject json() {
      JSONObject json = new JSONObject();
      json.put("field", field);
      // An empty prefix is left out, and `fromJSON` turns a missing prefix back into "", so the
      // object round-trips.
      if (!"".equals(prefix)) {
        json.put("prefix", prefix);
      }
      return json;
    }

    @Override
    public String toString() {
      return json().toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static FieldPrefix fromJSON(Map<String, Object> json) {
      String field = Utils.toString(json.get("field"));
      String prefix = Utils.toString(json.get("prefix"));
      if (prefix == null) { return new FieldPrefix(field); }
      return new FieldPrefix(field, prefix);
    }

    public static JSONArray toJSONArray(Collection<FieldPrefix> fields) {
      JSONArray array = new JSONArray();
      for (FieldPrefix field : fields) {
        array.add(field.json());
      }
      return array;
    }

    public static JSONArray toJSONArray(FieldPrefix[] fields) {
      JSONArray array = new JSONArray();
      for (FieldPrefix field : fields) {
        array.add(field.json());
      }
      return array;
    }

    @SuppressWarnings("unchecked")
    public static Set<FieldPrefix> fromJSONArray(JSONArray array) {
      Set<FieldPrefix> fields = new HashSet<FieldPrefix>();
      for (Object fieldObj : array) {
        fields.add(fromJSON((Map<String, Object>) fieldObj));
      }
      return fields;
    }

    @Override
    public String toAQLString() {
      StringBuilder builder = new StringBuilder();
      builder.append(AQL.asIdentifierString(field));
      // No WITH PREFIX clause is written for an empty prefix, matching `json()`.
      if (prefix != null) {
        if (!"".equals(prefix)) {
          builder.append(" WITH PREFIX '").append(prefix).append("'");
        }
      }
      return builder.toString();
    }
  }

  public FlattenPreProcessor(EventReceiverDirectory factory, String name, String destName,
      Collection<FieldPrefix> flatten, Collection<FieldPrefix> expand) {
    super(factory, PreProcessorFactory.PreProcessorType.FLATTEN, name);
    this.destName = destName;
    // The arguments are copied into this object's own collections, and any duplicates in `flatten`
    // are dropped.
    this.flatten = new HashSet<FieldPrefix>(flatten);
    this.expand = new ArrayList<FieldPrefix>(expand);
  }

  public FlattenPreProcessor(EventReceiverDirectory factory, String name, String destName) {
    super(factory, PreProcessorFactory.PreProcessorType.FLATTEN, name);
    this.destName = destName;
    flatten = new HashSet<FieldPrefix>();
    expand = new ArrayList<FieldPrefix>();
  }

  public void addFlatten(String field) {
    flatten.add(new FieldPrefix(field));
  }

  public void addFlatten(String field, String prefix) {
    flatten.add(new FieldPrefix(field, prefix));
  }

  public void addExpand(String field) {
    expand.add(new FieldPrefix(field));
  }

  public void addExpand(String field, String prefix) {
    expand.add(new FieldPrefix(field, prefix));
  }

  @Override
  public JSONObject json() {
    JSONObject json = new JSONObject();
    json.put("type", type.name());
    json.put("name", name);
    json.put("dest", destName);
    json.put("flatten", FieldPrefix.toJSONArray(flatten));
    json.put("expand", FieldPrefix.toJSONArray(expand));
    return json;
  }

  @SuppressWarnings("unchecked")
  public static FlattenPreProcessor fromJSON(EventReceiverDirectory factory, Map<String, Object> json) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Create " + FlattenPreProcessor.class + " from JSON " + JsonHelper.jsonOneLine(json));
    }
    String name = (String) json.get("name");
    String destName = (String) json.get("dest");
    // Unlike "expand", the "flatten" entry is passed on as-is, without a default.
    Collection<FieldPrefix> flatten = FieldPrefix.fromJSONArray((JSONArray) json.get("flatten"));
    // No "expand" means no expansion, as when the AQL form leaves EXPAND out.
    Collection<FieldPrefix> expand = json.get("expand") == null ? new ArrayList<FieldPrefix>()
        : FieldPrefix.fromJSONArray((JSONArray) json.get("expand"));
    return new FlattenPreProcessor(factory, name, destName, flatten, expand);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void event(Map<String, Object> values) throws IOException {
    // The destination is resolved on every event, and an unknown name fails the event with
    // `IOException`.
    EventReceiver dest = directory.lookupEventReceiver(destName);
    if (dest == null) { throw new IOException("Destination table '" + destName + "' missing"); }
    // Works on a copy so that the caller's map is not altered.
    Map<String, Object> newValues = new HashMap<String, Object>(values);
    for (FieldPrefix fieldPrefix : flatten) {
      // lookup and remove the field corresponding to the entry in the flatten
      // set
      Object valueObj = newValues.remove(fieldPrefix.field);
      // A listed field whose value is not a map is removed and not put back. Example:
      // {"geo":{"lat":1},"id":7} with flatten geo and prefix "g_" becomes {"id":7,"g_lat":1}.
      if (valueObj != null && valueObj instanceof Map) {
        // if found and it is a Map, then inline all its entries
        substitute(newValues, fieldPrefix, (Map<String, Object>) valueObj);
      }
    }

    if (expand.isEmpty()) {
      dest.event(newValues);
    } else {
      // `choices` is filled in the same index order as `expand`. A missing or non-collection value
      // becomes a one-element choice (possibly null), so it still yields exactly one event.
      ArrayList<Collection<?>> choices = new ArrayList<Collection<?>>(expand.size());
      for (FieldPrefix fieldPrefix : expand) {
        Object obj = newValues.remove(fieldPrefix.field);
        if (obj != null && obj instanceof Collection<?>) {
          choices.add((Collection<?>) obj);
        } else {
          choices.add(Collections.singletonList(obj));
        }
      }
      // Emits the cross product. For example, a=[1,2] and b=[x,y,z] give 6 events, with a varying
      // slowest.
      recursiveEvent(dest, newValues, choices, 0);
    }
  }

  @SuppressWarnings("unchecked")
  private void recursiveEvent(EventReceiver dest, Map<String, Object> values, ArrayList<Collection<?>> choices, int index)
      throws IOException {
    // Base case: every expand field has a value set, so the event is sent.
    if (index >= expand.size()) {
      dest.event(values);
    } else {
      FieldPrefix fieldPrefix = expand.get(index);
      Collection<?> choicesForIndex = choices.get(index);
      // The same `values` map is mutated and passed on for every combination, so each `dest.event`
      // call sees a map that the next choice overwrites. An empty collection produces no events at
      // all for this input.
      for (Object obj : choicesForIndex) {
        setValue(values, fieldPrefix, obj);
        recursiveEvent(dest, values, choices, index + 1);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void setValue(Map<String, Object> values, FieldPrefix fieldPrefix, Object obj) {
    // Map choices are inlined like flatten entries. Other values are stored under the prefixed
    // field name, e.g. field "tags" with prefix "t_" gives key "t_tags".
    if (obj instanceof Map) {
      substitute(values, fieldPrefix, (Map<String, Object>) obj);
    } else {
      String key = fieldPrefix.append(fieldPrefix.field);
      values.put(key, obj);
    }
  }

  /**
   * Inlined keys overwrite any existing entry with the same key.
   */
  private void substitute(Map<String, Object> values, FieldPrefix fieldPrefix, Map<String, Object> subValues) {
    for (Map.Entry<String, Object> entry : subValues.entrySet()) {
      String key = fieldPrefix.append(entry.getKey());
      Object value = entry.getValue();
      values.put(key, value);
    }
  }

  @Override
  public void flush() throws IOException {
    // Resolved by name as in `event`, then the flush is forwarded to the destination.
    EventReceiver dest = directory.lookupEventReceiver(destName);
    if (dest == null) { throw new IOException("Destination table '" + destName + "' missing"); }
    dest.flush();
  }

  @Override
  public void event(Object[] values) throws IOException {
    // Only map events can be flattened, so JSON arrays are refused.
    throw new UnsupportedOperationException("Cannot submit unstructured object");
  }

  @Override
  public String toAQLString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE PREPROCESSOR ").append(AQL.asIdentifierString(name));
    builder.append(" ON ").append(AQL.asIdentifierString(destName));
    // Each list is classed 0 (empty), 1 (one entry) or 2 (two or more). If both are at most 1, the
    // statement stays on one line, e.g. "CREATE PREPROCESSOR p ON t FLATTEN geo EXPAND tags".
    // Otherwise the clauses start on new lines with their entries indented.
    int fType = getType(flatten);
    int eType = getType(expand);
    int maxType = Math.max(fType, eType);
    String prefix = maxType == 1 ? " " : "\n   ";
    String join = maxType == 1 ? ", " : ",\n      ";
    if (fType > 0) {
      builder.append(prefix).append("FLATTEN");
      if (fType == 1) {
        builder.append(" ");
      } else {
        builder.append("\n      ");
      }
      builder.append(AQL.joinAQL(flatten, join));
    }
    if (eType > 0) {
      builder.append(prefix).append("EXPAND");
      if (eType == 1) {
        builder.append(" ");
      } else {
        builder.append("\n      ");
      }
      builder.append(AQL.joinAQL(expand, join));
    }
    return builder.toString();
  }

  /**
   * A null collection is treated like an empty one and produces no clause.
   */
  private int getType(Collection<?> list) {
    if (list == null) { return 0; }
    if (list.size() > 2) { return 2; }
    return list.size();
  }
}
