package com.torneno.exceptions;

/**
 * Stand-in for the engine that loads this plug-in: an object the user may not see. The in-memory record type
 * service of the stand-in never throws it.
 */
public class InsufficientPrivilegesException extends Exception {
}
