package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

/**
 * Stand-in for the engine that loads this plug-in: one field of a record type, as the record type service
 * gives it.
 */
public class RecordFieldData {
  private final String fieldName;
  private final String uuid;
  private final Type<?> type;

  public RecordFieldData(String fieldName, String uuid, Type<?> type) {
    this.fieldName = fieldName;
    this.uuid = uuid;
    this.type = type;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getUuid() {
    return uuid;
  }

  public Type<?> getType() {
    return type;
  }
}
