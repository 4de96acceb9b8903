package com.torneno.core.expr;

/**
 * Stand-in for the engine that loads this plug-in: the domain a function id belongs to.
 */
public enum Domain {
  SYS
}
