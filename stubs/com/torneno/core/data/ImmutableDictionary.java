package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the engine that loads this plug-in: a dictionary of values by key.
 */
public class ImmutableDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public ImmutableDictionary(String[] keys, Value[] values) {
    for (int i = 0; i < keys.length; i++) {
      entries.put(keys[i], values[i]);
    }
  }

  /** The value under the key, or null for a key the dictionary lacks. */
  public Value get(String key) {
    return entries.get(key);
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
