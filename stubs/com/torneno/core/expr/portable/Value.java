package com.torneno.core.expr.portable;

import com.torneno.core.expr.Session;
import com.torneno.type.cdt.value.NestedChoice;

import java.util.List;

/**
 * Stand-in for the engine that loads this plug-in: a value that {@link Type#valueOf} makes, holding a Java
 * value. A list value holds an array.
 */
public final class Value {
  private static final Value NULL = new Value(null);

  private final Object value;

  Value(Object value) {
    this.value = value;
  }

  public static Value getNull() {
    return NULL;
  }

  public static boolean isNull(Value value) {
    return value == null || value.value == null;
  }

  /** A list of NestedChoice CDT values, each a record; see {@link NestedChoice#listOf(Value)}. */
  public static Value valueOf(Session session, List<NestedChoice> nestedChoices) {
    return NestedChoice.toValue(nestedChoices);
  }

  public Object getValue() {
    return value;
  }

  /** The Java value's text: a String value's is the string itself. */
  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
