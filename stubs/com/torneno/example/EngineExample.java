package com.torneno.example;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.processmodelsailinterface.ProcessModelSailInterfaceSpringConfig;
import com.torneno.processmodelsailinterface.functions.FilterNestedChoicesByType;
import com.torneno.processmodelsailinterface.functions.FindLabelForProcessParameterDropdown;
import com.torneno.processmodelsailinterface.functions.FindTypeForPickerNestedChoicesSelectedId;
import com.torneno.processmodelsailinterface.functions.GenerateNestedChoicesFromTypeInfo;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the part of the engine that loads this plug-in, on the engine stand-in: creates a Spring
 * context from the plug-in's configuration, takes its FunctionSupplier, finds each function by its
 * FN_ID and calls eval with positional arguments, as the Start Process node's set-up screens do.
 */
public final class EngineExample {
  private static final String NAMESPACE = "urn:com:torneno:example";

  private EngineExample() {
  }

  public static void main(String[] args) throws Exception {
    Type<Object> address = Type.cdt(NAMESPACE, "Address").addField("city", Type.STRING)
        .addField("lines", Type.STRING.listType());
    Type<Object> customer = Type.cdt(NAMESPACE, "Customer").addField("name", Type.STRING)
        .addField("address", address).addField("previousAddresses", address.listType());
    Type<Object> order = Type.recordType("3f2a9c1e-order", "Order");
    Type<Object> client = Type.recordType("8d41b7a0-client", "Client");
    EvaluationEnvironment.getRecordTypeFacade().addRecordType(order,
        new RecordFieldData[]{new RecordFieldData("status", "f-status", Type.STRING)},
        new RecordRelationshipData("client", "r-client", client, false));
    EvaluationEnvironment.getRecordTypeFacade().addRecordType(client,
        new RecordFieldData[]{new RecordFieldData("name", "f-name", Type.STRING)});
    Value pvTypeInfo = Type.DICTIONARY.listType().valueOf(new ImmutableDictionary[]{
        pv("customer", customer, 0), pv("customers", customer, 1), pv("order", order, 0)});

    try (AnnotationConfigApplicationContext spring =
             new AnnotationConfigApplicationContext(ProcessModelSailInterfaceSpringConfig.class)) {
      Map<Id, Function> functions = spring.getBean(FunctionSupplier.class).getFunctions();
      AppianScriptContext context = new AppianScriptContext();

      Value choices = functions.get(GenerateNestedChoicesFromTypeInfo.FN_ID)
          .eval(new EvalPath(), new Value[]{pvTypeInfo, Type.STRING.valueOf("pv!")}, context);
      print("generateNestedChoicesFromTypeInfo(pvTypeInfo, \"pv!\")", choices);

      print("filterNestedChoicesByType(nestedChoices, Address)", functions.get(FilterNestedChoicesByType.FN_ID)
          .eval(new EvalPath(), new Value[]{choices, Type.INTEGER.valueOf(address.getTypeId().intValue())}, context));

      print("findTypeForPickerNestedChoicesSelectedId(nestedChoices, \"pv!customer.address\")",
          functions.get(FindTypeForPickerNestedChoicesSelectedId.FN_ID)
              .eval(new EvalPath(), new Value[]{choices, Type.STRING.valueOf("pv!customer.address")}, context));

      Value unprefixed = functions.get(GenerateNestedChoicesFromTypeInfo.FN_ID)
          .eval(new EvalPath(), new Value[]{pvTypeInfo}, context);
      String valueToWrite = "=pv!order['recordType!{3f2a9c1e-order}Order.relationships.{r-client}client.fields.{f-name}name']";
      print("findLabelForProcessParameterDropdown(processVariables, \"" + valueToWrite + "\")",
          functions.get(FindLabelForProcessParameterDropdown.FN_ID)
              .eval(new EvalPath(), new Value[]{unprefixed, Type.STRING.valueOf(valueToWrite)}, context));
    }
  }

  private static ImmutableDictionary pv(String name, Type<?> type, int multiple) {
    return new ImmutableDictionary(new String[]{"name", "type", "multiple"}, new Value[]{
        Type.STRING.valueOf(name), Type.INTEGER.valueOf(type.getTypeId().intValue()), Type.INTEGER.valueOf(multiple)});
  }

  private static void print(String call, Value result) {
    System.out.println(call + ":");
    if (result.getValue() instanceof Record[]) {
      printTree((Record[]) result.getValue(), "  ");
    } else {
      System.out.println("  " + result);
    }
    System.out.println();
  }

  private static void printTree(Record[] choices, String indent) {
    for (Record choice : choices) {
      Integer typeId = (Integer) choice.get("typeId");
      System.out.println(indent + choice.get("id") + "  label=" + choice.get("label") + "  selectionLabel="
          + choice.get("selectionLabel") + "  type=" + typeId + " " + Type.getType(typeId).getTypeName()
          + ((Integer) choice.get("selectable") == 1 ? "" : "  (not selectable)"));
      printTree((Record[]) choice.get("nestedChoices"), indent + "  ");
    }
  }
}
