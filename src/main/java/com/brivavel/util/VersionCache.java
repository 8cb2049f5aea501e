/*
 * Caches values in two levels of ConcurrentHashMap: an outer map from key to an inner map from
 * version to value, where a null version is always stored and looked up as "". The inner map for a
 * key is created lazily on first put, and counting, iteration and key listing walk every inner
 * map.
 */
package com.brivavel.util;

import com.brivavel.analytics.JsonHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of objects of type X, keyed by String and keyed by a version which is
 * also a String. When the 'version' key is null, the version key used is ""
 */
public class VersionCache<X> implements Iterable<X> {

  private final Map<String, Map<String, X>> map = new ConcurrentHashMap<String, Map<String, X>>();

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public boolean containsKey(String key, String version) {
    Map<String, X> verMap = map.get(key);
    // Mapping null to "" makes containsKey(key, null) match entries stored by put(key, value) or
    // put(key, null, value).
    return verMap != null && verMap.containsKey(version == null ? "" : version);
  }

  public X get(String key, String version) {
    if (version == null)
      version = "";
    Map<String, X> verMap = map.get(key);
    if (verMap == null)
      return null;
    return verMap.get(version);
  }

  public X get(String key) {
    return get(key, "");
  }

  public void put(String key, X value) {
    put(key, "", value);
  }

  public void put(String key, String version, X value) {
    if (version == null)
      version = "";
    Map<String, X> verMap = map.get(key);
    if (verMap == null) {
      verMap = new ConcurrentHashMap<String, X>();
      // If another thread inserted an inner map for this key first, that map is used, so values
      // are never written into a discarded map.
      Map<String, X> existing = map.putIfAbsent(key, verMap);
      if (existing != null)
        verMap = existing;
    }
    verMap.put(version, value);
  }

  /**
   * Drops every version of the key at once.
   */
  public void clear(String key) {
    map.remove(key);
  }

  public void clear() {
    map.clear();
  }

  public int size() {
    int size = 0;
    // Counts entries, not distinct values, so one value stored under two keys or versions adds 2
    // here.
    for (Map<String, X> vm : map.values()) {
      size += vm.size();
    }
    return size;
  }

  @Override
  public Iterator<X> iterator() {
    // A HashSet removes duplicates, so a value stored under several keys or versions is returned
    // once, and the iteration may yield fewer items than size() reports.
    Set<X> set = new HashSet<X>();
    for (Map<String, X> vm : map.values()) {
      set.addAll(vm.values());
    }
    return set.iterator();
  }

  @Override
  public String toString() {
    return map.toString();
  }

  public String toStringKeys() {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    Iterator<String> keyIterator = map.keySet().iterator();
    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      builder.append("\"").append(key).append("\": ");
      // Writes each key followed by a JSON array of its version names.
      builder.append(JsonHelper.jsonOneLine(map.get(key).keySet()));
      if (keyIterator.hasNext()) builder.append(", ");
    }
    builder.append("}");
    return builder.toString();
  }

}
