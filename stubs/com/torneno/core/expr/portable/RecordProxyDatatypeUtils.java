package com.torneno.core.expr.portable;

/**
 * Stand-in for the engine that loads this plug-in: tells record types from other types.
 */
public final class RecordProxyDatatypeUtils {
  private RecordProxyDatatypeUtils() {
  }

  public static boolean isRecordProxyDatatype(Type<?> type) {
    return type.isRecordType();
  }
}
