package com.torneno.core.expr.portable;

/**
 * Stand-in for the engine that loads this plug-in: one named, typed field of a CDT.
 */
public class PropertyDescriptor {
  private final String name;
  private final Type<?> type;

  PropertyDescriptor(String name, Type<?> type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Type<?> getType() {
    return type;
  }

  /** The id of the field's type, which is a list type's for a list field. */
  public Long getInstanceType() {
    return type.getTypeId();
  }
}
