package com.torneno.core.expr.exceptions;

/**
 * Stand-in for the engine that loads this plug-in: a failure while evaluating an expression.
 */
public class ScriptException extends Exception {
}
