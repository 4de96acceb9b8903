package com.torneno.processmodelsailinterface.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedList;
import java.util.Queue;

/*
* Function to find the selection label for a process parameter
*
* Inputs:
*   - processVariables: An array of Records representing a tree-structure with top-level process variables as parent nodes and its nested choices as the children
*   - valueToWrite: The ID of process parameter that was selected in the form to write to the process variable
* Return:
*   Record with the following data:
*       - showProcessParameterDropdown: BOOLEAN - Flag that indicates if the process parameter dropdown should be shown or not
*       - selectionLabel: STRING - Value to be displayed in the process parameter dropdown as selected value (selectionLabel stored in the process variable)
* */
public class FindLabelForProcessParameterDropdown extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "startProcessSmartServiceNode_setupTab_findLabelForProcessParameterDropdown");
  private static final String[] KEYWORDS = {"processVariables", "valueToWrite"};
  private static final int PROCESS_VARIABLES_INDEX = 0;
  private static final int VALUE_TO_WRITE_INDEX = 1;

  public FindLabelForProcessParameterDropdown() {
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    super.check(value, KEYWORDS.length, KEYWORDS.length);

    // A null or zero-length array hides the dropdown and gives an empty label.
    if (nullOrEmptyProcessVariables(value[PROCESS_VARIABLES_INDEX])) {
      return Type.MAP.valueOf(new ImmutableDictionary(
          new String[]{"showProcessParameterDropdown", "selectionLabel"},
          new Value[]{Type.BOOLEAN.valueOf(0), Type.STRING.valueOf("")}));
    }

    String valueToWrite = (String) value[VALUE_TO_WRITE_INDEX].getValue();

    // Nothing has been selected yet. The dropdown is shown with an empty label.
    if (Value.isNull(value[VALUE_TO_WRITE_INDEX]) || valueToWrite.isEmpty()) {
      return Type.MAP.valueOf(new ImmutableDictionary(
          new String[]{"showProcessParameterDropdown", "selectionLabel"},
          new Value[]{Type.BOOLEAN.valueOf(1), Type.STRING.valueOf("")}));
    }

    // A single Record is wrapped so that the search below handles one variable and an array the
    // same way.
    Record[] processVariables = (value[PROCESS_VARIABLES_INDEX].getValue() instanceof Record[]) ?
            (Record[]) value[PROCESS_VARIABLES_INDEX].getValue() :
            new Record[]{(Record) value[PROCESS_VARIABLES_INDEX].getValue()};

    // Expression-form values are reduced to the bare id so they compare against the "id" fields.
    // For example, "=pv!amount" becomes "amount" and "pv!amount" also becomes "amount".
    if (valueToWrite.indexOf("pv!") == 0) {
      valueToWrite = valueToWrite.substring(3);
    } else if (valueToWrite.indexOf("=pv!") == 0) {
      valueToWrite = valueToWrite.substring(4);
    }

    // Breadth-first search over the process variables and their nested choices
    Queue<Record> q = new LinkedList<>();
    // Top-level variables are queued first, so when an id occurs at several depths the shallowest
    // match is the one returned.
    for (Record pv : processVariables) {
      q.offer(pv);
    }

    while (!q.isEmpty()) {
      Record pv = q.poll();
      // Ids are compared by their string form.
      String id = pv.getValue("id").toString();
      if (id.equals(valueToWrite)) {
        return Type.MAP.valueOf(new ImmutableDictionary(
                new String[]{"showProcessParameterDropdown", "selectionLabel"},
                new Value[]{Type.BOOLEAN.valueOf(1), pv.getValue("selectionLabel")}));
      }
      // Records whose nestedChoices is null are leaves and add nothing to the queue.
      if (pv.getValue("nestedChoices").getValue() != null) {
        for (Record field : (Record[]) pv.getValue("nestedChoices").getValue()) {
          q.offer(field);
        }
      }
    }

    // An id found nowhere in the tree hides the dropdown and gives an empty label.
    return Type.MAP.valueOf(new ImmutableDictionary(
            new String[]{"showProcessParameterDropdown", "selectionLabel"},
            new Value[]{Type.BOOLEAN.valueOf(0), Type.STRING.valueOf("")}));
  }

  private boolean nullOrEmptyProcessVariables(Value processVariables) {
    return Value.isNull(processVariables) ||
            processVariables.getValue() instanceof Record[] && ((Record[]) processVariables.getValue()).length == 0;
  }
}
