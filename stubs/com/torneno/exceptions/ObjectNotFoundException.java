package com.torneno.exceptions;

/**
 * Stand-in for the engine that loads this plug-in: an object, such as a record type, that doesn't exist.
 */
public class ObjectNotFoundException extends Exception {
  public ObjectNotFoundException(String message) {
    super(message);
  }
}
