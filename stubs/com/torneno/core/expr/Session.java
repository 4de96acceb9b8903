package com.torneno.core.expr;

/**
 * Stand-in for the engine that loads this plug-in: the session of the user an expression is evaluated for.
 */
public class Session {
}
