package com.torneno.core.expr.portable.environment;

/**
 * Stand-in for the engine that loads this plug-in: the services that functions reach during evaluation.
 */
public final class EvaluationEnvironment {
  private static final RecordTypeFacade RECORD_TYPE_FACADE = new RecordTypeFacade();

  private EvaluationEnvironment() {
  }

  public static RecordTypeFacade getRecordTypeFacade() {
    return RECORD_TYPE_FACADE;
  }
}
