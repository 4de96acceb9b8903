package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * Stand-in for the engine that loads this plug-in: an expression function, called with positional arguments.
 */
public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  private String[] keywords = new String[0];

  protected void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  /**
   * Throws, unchecked, when the count of arguments is outside [min, max].
   */
  protected void check(Value[] args, int min, int max) {
    if (args.length < min || args.length > max) {
      throw new IllegalArgumentException("Expected " + min + " to " + max + " arguments " + String.join(", ", keywords)
          + " but got " + args.length);
    }
  }

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;
}
