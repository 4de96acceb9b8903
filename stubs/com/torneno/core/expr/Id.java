package com.torneno.core.expr;

/**
 * Stand-in for the engine that loads this plug-in: the id under which a function is registered and looked up.
 */
public record Id(Domain domain, String name) {
}
