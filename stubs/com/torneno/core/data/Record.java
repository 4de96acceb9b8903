package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the engine that loads this plug-in: a CDT value, its field values by field name.
 */
public class Record {
  private final Map<String, Value> fields = new LinkedHashMap<>();

  public Record(String[] names, Value[] values) {
    for (int i = 0; i < names.length; i++) {
      fields.put(names[i], values[i]);
    }
  }

  public Value getValue(String name) {
    return fields.get(name);
  }

  /** The Java value of the field. */
  public Object get(String name) {
    return fields.get(name).getValue();
  }
}
