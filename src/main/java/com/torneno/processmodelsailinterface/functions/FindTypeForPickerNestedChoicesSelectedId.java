package com.torneno.processmodelsailinterface.functions;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedList;
import java.util.Queue;

/*
* Function to find typeId for the selected Process Parameter
*
* Inputs:
*   - nestedChoices: An array of Records representing a tree-structure with top-level process variables as parent nodes and its nested choices as the children
*   - label: The id of the field in the nestedChoices array selected in the picker field
* Return:
*   Integer of the type of the field
* */
public class FindTypeForPickerNestedChoicesSelectedId extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "startProcessSmartServiceNode_setupTab_findTypeForPickerNestedChoicesSelectedId");
  private static final String[] KEYWORDS = {"nestedChoices", "label"};

  public FindTypeForPickerNestedChoicesSelectedId() {
    this.setKeywords(KEYWORDS);
  }

  private static final int NUMBER_OF_PARAMETERS = 2;
  private static final int LABEL_INDEX = 1;
  private static final int NESTED_CHOICES_INDEX = 0;


  @Override
  public Value eval(EvalPath path, Value[] parameters, AppianScriptContext appianScriptContext) {
    super.check(parameters, NUMBER_OF_PARAMETERS, NUMBER_OF_PARAMETERS);

    // A label that is null or not a String is treated as empty, and the result is a null Integer.
    String label = "";
    if (parameters[LABEL_INDEX].getValue() instanceof String) {
      label = (String) parameters[LABEL_INDEX].getValue();
    }

    if(label.isEmpty()) {
      return Type.INTEGER.valueOf(null);
    }

    // The first argument must hold an array of records. A single record is not wrapped here.
    Record[] nestedChoices = (Record[]) parameters[NESTED_CHOICES_INDEX].getValue();
    // Breadth-first search over the nested choices tree
    Queue<Record> q = new LinkedList<>();
    for (Record nc : nestedChoices) {
      q.offer(nc);
    }

    // Breadth-first, so the shallowest record whose id string equals the label wins.
    while(!q.isEmpty()) {
      Record nc = q.poll();
      if (nc.get("id") != null && nc.get("id").toString().equals(label)) {
        return Type.INTEGER.valueOf((Integer) nc.get("typeId"));
      }
      // Every visited record must carry a non-null nestedChoices array. Leaves need an empty one.
      for(Record ncChild : (Record[]) nc.get("nestedChoices")) {
        q.offer(ncChild);
      }
    }
    // A label that matches no id gives a null Integer.
    return Type.INTEGER.valueOf(null);
  }
}
