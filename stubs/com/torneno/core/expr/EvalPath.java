package com.torneno.core.expr;

/**
 * Stand-in for the engine that loads this plug-in: the path of the expression being evaluated. The functions
 * of this plug-in don't read it.
 */
public class EvalPath {
}
