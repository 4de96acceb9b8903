package com.torneno.suiteapi.type.exceptions;

/**
 * Stand-in for the engine that loads this plug-in: a type id or qualified name that names no type. Unchecked.
 */
public class InvalidTypeException extends RuntimeException {
  public InvalidTypeException(String message) {
    super(message);
  }
}
