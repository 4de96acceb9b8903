package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

/**
 * Stand-in for the engine that loads this plug-in: the functions a plug-in registers, by id.
 */
public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = functions;
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
