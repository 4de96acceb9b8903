package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine that loads this plug-in: the NestedChoice CDT, one choice of a dropdown tree. As a
 * value it is a record with the fields id, typeId (an Integer), label, selectionLabel, selectable,
 * hasChildren (Booleans) and nestedChoices, an empty list for a leaf.
 */
public class NestedChoice {
  private static final Type<Object> LIST_TYPE = Type.cdt(Type.SYSTEM_NAMESPACE, "NestedChoice").listType();
  private static final String[] FIELDS = {"id", "typeId", "label", "selectionLabel", "selectable", "hasChildren",
      "nestedChoices"};

  private Value id;
  private Long typeId;
  private String label;
  private String selectionLabel;
  private boolean selectable;
  private boolean hasChildren;
  private List<NestedChoice> nestedChoices = new ArrayList<>();

  /** A list of choices as a list value of records. */
  public static Value toValue(List<NestedChoice> nestedChoices) {
    return LIST_TYPE.valueOf(nestedChoices.stream().map(NestedChoice::toRecord).toArray(Record[]::new));
  }

  /** The choices of a list value of records, or of a single record; a null record gives a null choice. */
  public static List<NestedChoice> listOf(Value value) {
    Record[] records = value.getValue() instanceof Record[] ? (Record[]) value.getValue()
        : new Record[]{(Record) value.getValue()};
    List<NestedChoice> nestedChoices = new ArrayList<>();
    for (Record record : records) {
      nestedChoices.add(record == null ? null : fromRecord(record));
    }
    return nestedChoices;
  }

  private Record toRecord() {
    return new Record(FIELDS, new Value[]{id, Type.INTEGER.valueOf(typeId.intValue()), Type.STRING.valueOf(label),
        Type.STRING.valueOf(selectionLabel), Type.BOOLEAN.valueOf(selectable ? 1 : 0),
        Type.BOOLEAN.valueOf(hasChildren ? 1 : 0), toValue(nestedChoices)});
  }

  private static NestedChoice fromRecord(Record record) {
    NestedChoice nestedChoice = new NestedChoice();
    nestedChoice.id = record.getValue("id");
    nestedChoice.typeId = ((Integer) record.get("typeId")).longValue();
    nestedChoice.label = (String) record.get("label");
    nestedChoice.selectionLabel = (String) record.get("selectionLabel");
    nestedChoice.selectable = (Integer) record.get("selectable") == 1;
    nestedChoice.hasChildren = (Integer) record.get("hasChildren") == 1;
    nestedChoice.nestedChoices = listOf(record.getValue("nestedChoices"));
    return nestedChoice;
  }

  public Value getId() {
    return id;
  }

  public void setId(Value id) {
    this.id = id;
  }

  public Long getTypeId() {
    return typeId;
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getSelectionLabel() {
    return selectionLabel;
  }

  public void setSelectionLabel(String selectionLabel) {
    this.selectionLabel = selectionLabel;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public boolean isHasChildren() {
    return hasChildren;
  }

  public void setHasChildren(boolean hasChildren) {
    this.hasChildren = hasChildren;
  }

  public List<NestedChoice> getNestedChoices() {
    return nestedChoices;
  }

  public void setNestedChoices(List<NestedChoice> nestedChoices) {
    this.nestedChoices = nestedChoices;
  }
}
