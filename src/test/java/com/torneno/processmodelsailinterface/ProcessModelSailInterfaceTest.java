/*
 * Exercises the plug-in's four expression functions end to end. The static set-up builds CDTs and
 * record types and registers record fields and relationships in the shared record type facade.
 * Each test feeds PV descriptions to the generate function, then flattens the nested choice tree
 * it returns by id and checks it. The same tree is also the input of the filter and the two find
 * functions. A Spring context is built before every test to fetch the functions, while the types
 * and the record type registrations are static and shared by all tests.
 */
package com.torneno.processmodelsailinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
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
import com.torneno.core.expr.portable.environment.RecordTypeFacade;
import com.torneno.processmodelsailinterface.functions.FilterNestedChoicesByType;
import com.torneno.processmodelsailinterface.functions.FindLabelForProcessParameterDropdown;
import com.torneno.processmodelsailinterface.functions.FindTypeForPickerNestedChoicesSelectedId;
import com.torneno.processmodelsailinterface.functions.GenerateNestedChoicesFromTypeInfo;
import com.torneno.type.cdt.value.NestedChoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Each function is taken as the engine takes it: from the FunctionSupplier of a Spring context made
 * from the plug-in's configuration, by its FN_ID.
 */
class ProcessModelSailInterfaceTest {
  private static final Id GENERATE = GenerateNestedChoicesFromTypeInfo.FN_ID;
  private static final Id FILTER = FilterNestedChoicesByType.FN_ID;
  private static final Id FIND_TYPE = FindTypeForPickerNestedChoicesSelectedId.FN_ID;
  private static final Id FIND_LABEL = FindLabelForProcessParameterDropdown.FN_ID;
  private static final String NS = "urn:com:torneno:test";
  /**
   * The same facade object EvaluationEnvironment hands out; the static block registers the record
   * types in it before any test runs, and a test may add more that stay for the rest of the run.
   */
  private static final RecordTypeFacade RECORD_TYPES = EvaluationEnvironment.getRecordTypeFacade();

  /**
   * Address has a scalar field and a list field, so lines is a list under a CDT; reached through
   * previousAddresses, a list of Address, it becomes a list under a list.
   */
  private static final Type<Object> ADDRESS = Type.cdt(NS, "Address").addField("city", Type.STRING)
      .addField("lines", Type.STRING.listType());
  private static final Type<Object> CUSTOMER = Type.cdt(NS, "Customer").addField("name", Type.STRING)
      .addField("address", ADDRESS).addField("previousAddresses", ADDRESS.listType());
  /**
   * The first argument is the UUID that appears in braces in choice ids, as in {order-uuid}; the
   * second is the name used in both ids and selection labels.
   */
  private static final Type<Object> ORDER = Type.recordType("order-uuid", "Order");
  private static final Type<Object> CLIENT = Type.recordType("client-uuid", "Client");
  private static final Type<Object> LINE = Type.recordType("line-uuid", "OrderLine");
  /**
   * Start of every id below an unprefixed record PV named order; adding
   * "fields.{f-status}status']" gives
   * order['recordType!{order-uuid}Order.fields.{f-status}status'].
   */
  private static final String ORDER_BASE = "order['recordType!{order-uuid}Order.";

  static {
    // Done here and not in the initializer above, since Java rejects a field's simple name inside
    // its own initializer; this makes referrer a self-reference.
    CUSTOMER.addField("referrer", CUSTOMER);
    // Never registered in the facade, so the warehouse relationship points at a record type the
    // service cannot find.
    Type<Object> warehouseTheServiceLacks = Type.recordType("warehouse-uuid", "Warehouse");
    // Order has a to-one client, a to-many lines and the unfindable warehouse.
    RECORD_TYPES.addRecordType(ORDER, new RecordFieldData[]{new RecordFieldData("status", "f-status", Type.STRING)},
        new RecordRelationshipData("client", "r-client", CLIENT, false),
        new RecordRelationshipData("lines", "r-lines", LINE, true),
        new RecordRelationshipData("warehouse", "r-warehouse", warehouseTheServiceLacks, false));
    // Client.orders leads back to Order, making a cycle between the two record types.
    RECORD_TYPES.addRecordType(CLIENT, new RecordFieldData[]{new RecordFieldData("name", "f-name", Type.STRING)},
        new RecordRelationshipData("orders", "r-orders", ORDER, true));
    // OrderLine has no relationships, so the varargs array is empty.
    RECORD_TYPES.addRecordType(LINE, new RecordFieldData[]{new RecordFieldData("quantity", "f-quantity", Type.INTEGER)});
  }

  private Map<Id, Function> functions;

  @BeforeEach
  void loadPlugIn() {
    // The context is closed once the map is taken; the tests only use the Function objects read
    // from it.
    try (AnnotationConfigApplicationContext spring =
             new AnnotationConfigApplicationContext(ProcessModelSailInterfaceSpringConfig.class)) {
      functions = spring.getBean(FunctionSupplier.class).getFunctions();
    }
  }

  private Value call(Id fnId, Value... args) throws Exception {
    // Every call gets a new EvalPath and context; an id the supplier lacks gives null from the map
    // and a NullPointerException here.
    return functions.get(fnId).eval(new EvalPath(), args, new AppianScriptContext());
  }

  private Value generate(String prefix, ImmutableDictionary... pvs) throws Exception {
    // The PV descriptions go in as one list-of-Dictionary value followed by the prefix; a null
    // prefix still passes a String value that holds null, which the tests expect to give
    // unprefixed ids such as customer.address.
    return call(GENERATE, Type.DICTIONARY.listType().valueOf(pvs), Type.STRING.valueOf(prefix));
  }

  private static ImmutableDictionary pv(String name, Type<?> type, int multiple) {
    // multiple is 0 for a single-value PV and 1 for a list PV, and the type goes in as the Integer
    // id from typeId.
    return new ImmutableDictionary(new String[]{"name", "type", "multiple"},
        new Value[]{Type.STRING.valueOf(name), typeId(type), Type.INTEGER.valueOf(multiple)});
  }

  private static Value typeId(Type<?> type) {
    // Stub ids are Longs but the functions take Integer values, so the id is narrowed; the ids
    // stay small because they count the types made so far.
    return Type.INTEGER.valueOf(type.getTypeId().intValue());
  }

  /** Every choice of the tree, by id. */
  private static Map<String, NestedChoice> byId(Value nestedChoices) {
    // Insertion order keeps the tree's depth-first pre-order, and a later choice with an id
    // already seen replaces the earlier one.
    Map<String, NestedChoice> all = new LinkedHashMap<>();
    addAll(NestedChoice.listOf(nestedChoices), all);
    return all;
  }

  private static void addAll(List<NestedChoice> nestedChoices, Map<String, NestedChoice> all) {
    for (NestedChoice nestedChoice : nestedChoices) {
      all.put(nestedChoice.getId().toString(), nestedChoice);
      addAll(nestedChoice.getNestedChoices(), all);
    }
  }

  private static List<Object> dropdown(Value result) {
    // showProcessParameterDropdown holds an Integer 1 or 0, so the expected lists compare it with
    // int literals.
    ImmutableDictionary dictionary = (ImmutableDictionary) result.getValue();
    return List.of(dictionary.get("showProcessParameterDropdown").getValue(), dictionary.get("selectionLabel").getValue());
  }

  @Test
  void registersTheFourFunctionsUnderTheirIds() {
    // Exactly four, so an extra registration fails here too.
    assertEquals(4, functions.size());
    assertInstanceOf(GenerateNestedChoicesFromTypeInfo.class, functions.get(GENERATE));
    assertInstanceOf(FilterNestedChoicesByType.class, functions.get(FILTER));
    assertInstanceOf(FindTypeForPickerNestedChoicesSelectedId.class, functions.get(FIND_TYPE));
    assertInstanceOf(FindLabelForProcessParameterDropdown.class, functions.get(FIND_LABEL));
  }

  // generateNestedChoicesFromTypeInfo

  @Test
  void generatesAChoiceForEachPvAndItsFields() throws Exception {
    // With prefix pv!, ids and selection labels start with it, while label stays the bare field
    // name.
    Map<String, NestedChoice> choices = byId(generate("pv!", pv("customer", CUSTOMER, 0)));
    NestedChoice customer = choices.get("pv!customer");
    assertEquals(List.of("customer", "pv!customer", CUSTOMER.getTypeId(), true),
        List.of(customer.getLabel(), customer.getSelectionLabel(), customer.getTypeId(), customer.isHasChildren()));
    NestedChoice city = choices.get("pv!customer.address.city");
    assertEquals(List.of("city", "pv!customer.address.city", Type.STRING.getTypeId(), false),
        List.of(city.getLabel(), city.getSelectionLabel(), city.getTypeId(), city.isHasChildren()));
  }

  @Test
  void leavesOutSelfReferencesAndListsUnderLists() throws Exception {
    // Left out are customer.referrer (a self-reference) and previousAddresses.lines (a list under
    // a list). Under the list PV customers, every list field is left out as well:
    // previousAddresses and address.lines.
    assertEquals(Set.of("customer", "customer.name", "customer.address", "customer.address.city",
            "customer.address.lines", "customer.previousAddresses", "customer.previousAddresses.city",
            "customers", "customers.name", "customers.address", "customers.address.city"),
        byId(generate(null, pv("customer", CUSTOMER, 0), pv("customers", CUSTOMER, 1))).keySet());
  }

  @Test
  void stopsFiveLevelsBelowThePv() throws Exception {
    Type<Object> level = Type.cdt(NS, "Level6").addField("leaf", Type.STRING);
    // i runs from 5 down to 0, so Level0.next is Level1 and so on, with Level5.next being Level6,
    // which holds leaf.
    for (int i = 5; i >= 0; i--) {
      level = Type.cdt(NS, "Level" + i).addField("next", level);
    }
    Map<String, NestedChoice> choices = byId(generate(null, pv("p", level, 0)));
    // p and p.next repeated one to five times make six; the sixth next and leaf lie beyond the
    // limit, so the fifth level reports no children although Level5 has a field.
    assertEquals(6, choices.size());
    assertFalse(choices.get("p.next.next.next.next.next").isHasChildren());
  }

  @Test
  void reportsPpPmAndPvOfProcessInfoAsDictionary() throws Exception {
    // A plain CDT with a Map field also named pv, to show the Dictionary type depends on the
    // parent being ProcessInfo and not on the field name.
    Type<Object> holder = Type.cdt(NS, "Holder").addField("pv", Type.MAP);
    Map<String, NestedChoice> choices = byId(generate(null,
        pv("info", GenerateNestedChoicesFromTypeInfo.PROCESS_INFO_TYPE, 0), pv("holder", holder, 0)));
    for (String field : List.of("info.pp", "info.pm", "info.pv")) {
      assertEquals(Type.DICTIONARY.getTypeId(), choices.get(field).getTypeId());
    }
    assertEquals(Type.MAP.getTypeId(), choices.get("holder.pv").getTypeId());
  }

  @Test
  void buildsRecordFieldAndRelationshipIdsAndLabels() throws Exception {
    Map<String, NestedChoice> choices = byId(generate("pv!", pv("order", ORDER, 0)));
    String base = "pv!" + ORDER_BASE;
    // warehouse's record type is not found, and client.orders leads back to Order
    assertEquals(Set.of("pv!order", base + "fields.{f-status}status']", base + "relationships.{r-client}client']",
        base + "relationships.{r-client}client.fields.{f-name}name']", base + "relationships.{r-lines}lines']",
        base + "relationships.{r-lines}lines.fields.{f-quantity}quantity']"), choices.keySet());
    NestedChoice name = choices.get(base + "relationships.{r-client}client.fields.{f-name}name']");
    assertEquals("pv!order[recordType!Order.relationships.client.fields.name]", name.getSelectionLabel());
    assertEquals("name", name.getLabel());
    // lines is to-many, yet its choice carries the element type OrderLine and not a list type.
    assertEquals(LINE.getTypeId(), choices.get(base + "relationships.{r-lines}lines']").getTypeId());
  }

  @Test
  void leavesOutToManyRelationshipsUnderAListPvOrAToManyRelationship() throws Exception {
    // orders is a list PV (multiple 1); client is a single PV.
    Set<String> ids = byId(generate(null, pv("orders", ORDER, 1), pv("client", CLIENT, 0))).keySet();
    assertTrue(ids.contains("orders['recordType!{order-uuid}Order.relationships.{r-client}client']"));
    assertTrue(ids.contains("client['recordType!{client-uuid}Client.relationships.{r-orders}orders.fields.{f-status}status']"));
    // lines appears nowhere: Order.lines is to-many under the list PV orders, and under
    // client.orders, which is itself to-many.
    assertFalse(ids.stream().anyMatch(id -> id.contains("lines")));
  }

  @Test
  void leavesOutAPvWhoseRecordTypeIsNotFoundUntilTheServiceHasIt() throws Exception {
    Type<Object> late = Type.recordType("late-uuid", "Late");
    ImmutableDictionary[] pvs = {pv("late", late, 0), pv("info", GenerateNestedChoicesFromTypeInfo.PROCESS_INFO_TYPE, 0)};
    Map<String, NestedChoice> choices = byId(generate(null, pvs));
    assertFalse(choices.containsKey("late"));
    // the PVs after it see no ancestor of the one left out
    assertEquals(Type.DICTIONARY.getTypeId(), choices.get("info.pp").getTypeId());
    // After the record type is registered, the same arguments give its field, so a miss is not
    // kept between calls.
    RECORD_TYPES.addRecordType(late, new RecordFieldData[]{new RecordFieldData("note", "f-note", Type.STRING)});
    assertTrue(byId(generate(null, pvs)).containsKey("late['recordType!{late-uuid}Late.fields.{f-note}note']"));
  }

  @Test
  void usesTypeIdWhenTypeIsAbsent() throws Exception {
    // The key typeId stands in for type here.
    ImmutableDictionary pv = new ImmutableDictionary(new String[]{"name", "typeId", "multiple"},
        new Value[]{Type.STRING.valueOf("amount"), typeId(Type.INTEGER), Type.INTEGER.valueOf(0)});
    assertEquals(Type.INTEGER.getTypeId(), byId(generate(null, pv)).get("amount").getTypeId());
  }

  @Test
  void givesNullForNullOrEmptyPvTypeInfo() throws Exception {
    // Called with only one argument, a null value; the next line passes an empty PV list.
    assertTrue(Value.isNull(call(GENERATE, Value.getNull())));
    assertTrue(Value.isNull(generate("pv!")));
  }

  @Test
  void keepsItsRecordTypeCachesAfterSerialization() throws Exception {
    // Only one argument, so ids come out with no prefix.
    Value[] args = {Type.DICTIONARY.listType().valueOf(new ImmutableDictionary[]{pv("order", ORDER, 0)})};
    Function generate = functions.get(GENERATE);
    Value before = generate.eval(new EvalPath(), args, new AppianScriptContext());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(generate);
    }
    // The copy is evaluated on the same argument and must give the same ids, so what the function
    // holds must survive Java serialization.
    Function copy = (Function) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(byId(before).keySet(), byId(copy.eval(new EvalPath(), args, new AppianScriptContext())).keySet());
  }

  // filterNestedChoicesByType

  @Test
  void filtersToATypeKeepingParentsAsUnselectablePaths() throws Exception {
    Value choices = generate("pv!", pv("customer", CUSTOMER, 0), pv("order", ORDER, 0));
    Map<String, NestedChoice> kept = byId(call(FILTER, choices, typeId(ADDRESS)));
    // previousAddresses is dropped because its type is the Address list type, whose id differs
    // from Address's; the order tree holds no Address at all and goes entirely.
    assertEquals(Set.of("pv!customer", "pv!customer.address"), kept.keySet());
    assertFalse(kept.get("pv!customer").isSelectable());
    assertTrue(kept.get("pv!customer.address").isSelectable());
  }

  @Test
  void leavesTheTreeUnfilteredForANullOrUnknownTypeFilter() throws Exception {
    Value choices = generate(null, pv("customer", CUSTOMER, 0));
    // 999_999 is far above any id here, since stub ids count up from 1 as types are made.
    for (Value typeFilter : new Value[]{Type.INTEGER.valueOf(null), Type.INTEGER.valueOf(999_999)}) {
      Map<String, NestedChoice> kept = byId(call(FILTER, choices, typeFilter));
      assertEquals(byId(choices).keySet(), kept.keySet());
      assertTrue(kept.get("customer").isSelectable());
    }
  }

  @Test
  void filterGivesNullForNullOrEmptyNestedChoices() throws Exception {
    assertTrue(Value.isNull(call(FILTER, Value.getNull(), typeId(ADDRESS))));
    // NestedChoice.toValue of an empty list gives the empty case.
    assertTrue(Value.isNull(call(FILTER, NestedChoice.toValue(List.of()), typeId(ADDRESS))));
  }

  // findTypeForPickerNestedChoicesSelectedId and findLabelForProcessParameterDropdown

  @Test
  void findsTheTypeOfANestedId() throws Exception {
    Value choices = generate("pv!", pv("customer", CUSTOMER, 0));
    // The result holds an Integer, hence intValue on the expected Long id.
    assertEquals(ADDRESS.getTypeId().intValue(), call(FIND_TYPE, choices, Type.STRING.valueOf("pv!customer.address")).getValue());
  }

  @Test
  void findTypeGivesNullForAnEmptyOrUnknownLabel() throws Exception {
    Value choices = generate(null, pv("customer", CUSTOMER, 0));
    for (String label : new String[]{"", null, "customer.unknown"}) {
      assertTrue(Value.isNull(call(FIND_TYPE, choices, Type.STRING.valueOf(label))));
    }
  }

  @Test
  void findsTheSelectionLabelOfAnExpressionValue() throws Exception {
    Value processVariables = generate(null, pv("order", ORDER, 0));
    // The value to write is "=pv!" and then a choice id; the tree was generated unprefixed, so the
    // lookup must match what follows "=pv!".
    String valueToWrite = "=pv!" + ORDER_BASE + "relationships.{r-client}client.fields.{f-name}name']";
    assertEquals(List.of(1, "order[recordType!Order.relationships.client.fields.name]"),
        dropdown(call(FIND_LABEL, processVariables, Type.STRING.valueOf(valueToWrite))));
  }

  @Test
  void bothFindFunctionsTakeTheShallowestMatch() throws Exception {
    // A top-level PV whose name equals the id of a field of the PV listed before it
    String fieldId = ORDER_BASE + "fields.{f-status}status']";
    // The tree now holds fieldId twice: once as order's status field, one level down, and once as
    // a top-level Integer PV.
    Value choices = generate(null, pv("order", ORDER, 0), pv(fieldId, Type.INTEGER, 0));
    // The top-level PV wins: Integer, not the String of the status field.
    assertEquals(Type.INTEGER.getTypeId().intValue(), call(FIND_TYPE, choices, Type.STRING.valueOf(fieldId)).getValue());
    // The label is the PV's own name, not the record form with recordType! and no UUIDs.
    assertEquals(List.of(1, fieldId), dropdown(call(FIND_LABEL, choices, Type.STRING.valueOf("pv!" + fieldId))));
  }

  @Test
  void findLabelHandlesAnEmptyValueNoMatchAndNoProcessVariables() throws Exception {
    Value processVariables = generate(null, pv("customer", CUSTOMER, 0));
    // An empty or null value still shows the dropdown (1) with an empty label; an unknown path or
    // a null tree hides it (0).
    assertEquals(List.of(1, ""), dropdown(call(FIND_LABEL, processVariables, Type.STRING.valueOf(""))));
    assertEquals(List.of(1, ""), dropdown(call(FIND_LABEL, processVariables, Type.STRING.valueOf(null))));
    assertEquals(List.of(0, ""), dropdown(call(FIND_LABEL, processVariables, Type.STRING.valueOf("pv!customer.unknown"))));
    assertEquals(List.of(0, ""), dropdown(call(FIND_LABEL, Value.getNull(), Type.STRING.valueOf("pv!customer"))));
  }
}
