package com.torneno.core.expr;

/**
 * Stand-in for the engine that loads this plug-in: the context a function is evaluated in.
 */
public class AppianScriptContext {
  private final Session session = new Session();

  public Session getSession() {
    return session;
  }
}
