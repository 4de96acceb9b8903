package com.torneno.processmodelsailinterface.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.type.cdt.value.NestedChoice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This SAIL function is used to generate the Dropdown data for PVs when calling the Start Process Smart Service
 */
public class GenerateNestedChoicesFromTypeInfo extends Function {

  private static final Logger LOG = LoggerFactory.getLogger(GenerateNestedChoicesFromTypeInfo.class);

  private static final long                            serialVersionUID     = 1L;
  public static final Id                               FN_ID                = new Id(Domain.SYS,
                                                                                     "startProcessSmartServiceNode_processModelSelection_generateNestedChoicesFromTypeInfo");
  private static final String[]                        KEYWORDS             = new String[] { "pvTypeInfo", "prefix" };
  private static final int                             maxNestedLevel       = 6;
  public static final Type<Object>                     PROCESS_INFO_TYPE    = Type
      .getType("{http://www.appian.com/ae/types/2009}ProcessInfo");
  public static final List<String>                     PROCESS_INFO_DICTIONARY_FIELDS = List.of("pp", "pm", "pv");

  /**
   * Per-instance caches keyed by record type UUID. A lookup that throws is never stored, so it is
   * retried on the next call.
   */
  private transient Map<String, RecordFieldData[]>        fieldsMap          = new HashMap<>();
  private transient Map<String, RecordRelationshipData[]> relationshipMap    = new HashMap<>();

  public GenerateNestedChoicesFromTypeInfo() {
    setKeywords(KEYWORDS);
  }

  /**
   * Transient fields are not restored by default deserialization and their initializers do not
   * run, so both caches are recreated empty here. Without this they would be null after
   * deserialization.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    fieldsMap = new HashMap<>();
    relationshipMap = new HashMap<>();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 1, KEYWORDS.length);
    // A missing or null prefix becomes "", so labels and ids start directly with the PV name.
    String prefix = value.length >= 2 && value[1].getValue() != null ? (String) value[1].getValue() : "";
    ImmutableDictionary[] pvTypeInfo;
    try {
      // Accepts either a single dictionary or an array of them. Any other value fails the cast and
      // yields null.
      if (value[0].getValue() instanceof ImmutableDictionary[])
      {
        pvTypeInfo = (ImmutableDictionary[]) value[0].getValue();
      } else {
        pvTypeInfo = new ImmutableDictionary[]{(ImmutableDictionary) value[0].getValue()};
      }
    } catch (Exception ex) {
      return Value.getNull();
    }
    // An empty list, or a single null entry, yields null rather than an empty list of choices.
    if (pvTypeInfo.length == 0 || (pvTypeInfo.length == 1  && pvTypeInfo[0] == null)) {
      return Value.getNull();
    }
    List<NestedChoice> nestedChoices = new ArrayList<>();
    List<Type<?>> parentTypes = new ArrayList<>();
    for (ImmutableDictionary pv : pvTypeInfo)
    {
      // "type" takes precedence, and "typeId" is used only when "type" is absent.
      Type<?> pvType = pv.get("type") != null ? Type.getType((Integer) pv.get("type").getValue()) :
          Type.getType((Integer) pv.get("typeId").getValue());
      String name = (String) pv.get("name").getValue();
      NestedChoice nestedChoice = new NestedChoice();
      nestedChoice.setTypeId(pvType.getTypeId());
      nestedChoice.setLabel(name);
      nestedChoice.setSelectionLabel(prefix + name);
      nestedChoice.setSelectable(true);
      nestedChoice.setId(Type.STRING.valueOf(prefix + name));
      if (pvType.isFieldAddressable())
      {
        parentTypes.add(pvType);
        if (RecordProxyDatatypeUtils.isRecordProxyDatatype(pvType)) { // record types expose fields and relationships
          try {
           String recordTypeUuid = pvType.getQName().getLocalPart();
           // With prefix "pv!", name "order", type name "Order" and UUID "U", a field "status"
           // with UUID "F" gets the id "pv!order['recordType!{U}Order.fields.{F}status']" and the
           // label "pv!order[recordType!Order.fields.status]".
           String recordTypeBasePrefixId = prefix + name + "['recordType!{" + recordTypeUuid + "}" + pvType.getTypeName() + ".";
           String recordTypeBasePrefixLabel = prefix + name + "[recordType!" + pvType.getTypeName() + ".";
           RecordFieldData[] recordFields = getRecordFieldData(recordTypeUuid);
           List<NestedChoice> children = generateRecordFieldDropdownData(recordFields,
                  recordTypeBasePrefixLabel + "fields.",
                  recordTypeBasePrefixId + "fields.", 1);
           RecordRelationshipData[] recordRelationships = getRecordRelationships(recordTypeUuid);
           // A "multiple" value of 1 marks the PV as a list, so its N-to-many relationships are
           // excluded from the choices.
           children.addAll(generateRecordRelationshipDropdownData(recordRelationships,
                   recordTypeBasePrefixLabel + "relationships.",
                   recordTypeBasePrefixId + "relationships.", 1, (Integer)pv.get("multiple").getValue() == 1, parentTypes));
           nestedChoice.setNestedChoices(children);
           nestedChoice.setHasChildren(!children.isEmpty());
        } catch (ObjectNotFoundException | InsufficientPrivilegesException ex) {
           LOG.error("Failed to find record type with UUID [" + pvType.getQName().getLocalPart() + "]. Removing this PV from the dropdown options.", ex);
           // Pops the type pushed above, because the continue skips the matching pop further down.
           // This keeps parentTypes balanced, and the PV is left out of the result entirely.
           parentTypes.remove(parentTypes.size() - 1);
           continue;
         }
         } else {
           PropertyDescriptor[] fields = pvType.getInstanceProperties();
           List<NestedChoice> children = generateCdtDropdownData(fields, prefix + name + ".", 1, (Integer)pv.get("multiple").getValue() == 1, parentTypes);
           nestedChoice.setNestedChoices(children);
           nestedChoice.setHasChildren(!children.isEmpty());
         }
        // Matches the push above. Ancestors must be popped once a subtree is done so sibling PVs
        // are not filtered by them.
        parentTypes.remove(parentTypes.size() - 1);
      }
      nestedChoices.add(nestedChoice);
    }
    return Value.valueOf(context.getSession(), nestedChoices);
  }

  /**
   * This helper is used to get Record Field Data for a record type.
   * @param recordTypeUuid The UUID of the record type
   * @return Returns a RecordFieldData[] containing all field data of a record type
   */
  private RecordFieldData[] getRecordFieldData(String recordTypeUuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (fieldsMap.containsKey(recordTypeUuid)) {
      return fieldsMap.get(recordTypeUuid);
    }

    RecordFieldData[] fieldData = EvaluationEnvironment.getRecordTypeFacade().getRecordFieldsData(recordTypeUuid);
    fieldsMap.put(recordTypeUuid, fieldData);
    return fieldData;
  }

  /**
   * This helper is used to get Record Relationship Data for a record type.
   * @param recordTypeUuid a string representing a record type Uuid
   * @return Returns a RecordRelationshipData[] containing all relationship data of a record type
   */
  private RecordRelationshipData[] getRecordRelationships(String recordTypeUuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (relationshipMap.containsKey(recordTypeUuid)) {
      return relationshipMap.get(recordTypeUuid);
    }

    RecordRelationshipData[] recordRelationshipData = EvaluationEnvironment
      .getRecordTypeFacade()
      .getRecordRelationshipsData(recordTypeUuid);
    relationshipMap.put(recordTypeUuid, recordRelationshipData);
    return recordRelationshipData;
  }

  /**
   * This helper is used to generate each field of a CDT and their corresponding data
   * @param fieldInfo The field info of the CDT
   * @param prefix The literal prefix of the field name, formatted as "{parentName}."
   * @return Returns a List of NestedChoice objects containing each field of a CDT
   */
  private List<NestedChoice> generateCdtDropdownData(PropertyDescriptor[] fieldInfo, String prefix,
                                                     int depth, boolean hasParentMultiple, List<Type<?>> parentTypes)
  {
    List<NestedChoice> nestedChoices = new ArrayList<>();
    // Children of a PV start at depth 1, so with maxNestedLevel 6 only depths 1 to 5 produce
    // entries, at most five levels below the PV.
    if (depth >= maxNestedLevel)
    {
      return nestedChoices;
    }
    for (PropertyDescriptor field : fieldInfo)
    {
      Type<?> fieldType = field.getType();
      // A field whose scalar type is already an ancestor is skipped to stop endless recursion on
      // self-referencing types. A list field under an ancestor that is already a list is also
      // skipped, so only one level of multiplicity is offered.
      if (parentTypes.contains(fieldType.typeOf()) || hasParentMultiple && fieldType.isListType())
      {
        continue;
      }
      NestedChoice nestedChoice = new NestedChoice();
      nestedChoice.setTypeId(getCDTFieldType(parentTypes, field));
      nestedChoice.setLabel(field.getName());
      String fullName = prefix + field.getName();
      nestedChoice.setSelectionLabel(fullName);
      nestedChoice.setSelectable(true);
      nestedChoice.setId(Type.STRING.valueOf(fullName));

      if (field.getType().isFieldAddressable())
      {
        parentTypes.add(fieldType.typeOf());
        PropertyDescriptor[] fields = field.getType().getInstanceProperties();
        List<NestedChoice> children = generateCdtDropdownData(fields, fullName + ".", depth + 1,
            hasParentMultiple || fieldType.isListType(), parentTypes);
        nestedChoice.setNestedChoices(children);
        nestedChoice.setHasChildren(!children.isEmpty());
        // Restores parentTypes so sibling fields see only their own ancestors.
        parentTypes.remove(parentTypes.size() - 1);
      }
      nestedChoices.add(nestedChoice);
    }
    return nestedChoices;
  }

  /**
   * Returns the type for the field. The `pp`, `pm`, and `pv` fields of a `ProcessInfo` PV
   * are reported as a generic dictionary
   * @param parentTypes List of parent types leading up to the current field (empty means root PV)
   * @param field The field to get the proper type for
   * @return Returns the type identifier of the provided field
   */
  private static Long getCDTFieldType(List<Type<?>> parentTypes, PropertyDescriptor field) {
    Long typeId = field.getInstanceType();
    // parentTypes.get(0) is always the root PV's type, so the dictionary override applies only to
    // pp, pm and pv at any depth under a ProcessInfo PV.
    if (!parentTypes.isEmpty() &&
        parentTypes.get(0) == PROCESS_INFO_TYPE &&
        PROCESS_INFO_DICTIONARY_FIELDS.contains(field.getName())) {
      typeId = Type.DICTIONARY.getTypeId();
    }
    return typeId;
  }

  /**
   * This helper is used to generate the data of each Field from a Record Type
   * @param recordFieldData The Field Info for each field of a record type
   * @param labelPrefix     The prefix of the display label for each field
   * @param idPrefix        The prefix of the identifier for each field
   * @return Returns a List of NestedChoice objects containing each field of a Record Type
   */
  private List<NestedChoice> generateRecordFieldDropdownData(RecordFieldData[] recordFieldData, String labelPrefix,
                                                             String idPrefix, int depth)
  {
    List<NestedChoice> nestedChoices = new ArrayList<>();
    // Record fields are leaves with no children, so at this depth they are simply omitted.
    if (depth >= maxNestedLevel) {
      return nestedChoices;
    }

    for (RecordFieldData field : recordFieldData) {
      NestedChoice nestedChoice = new NestedChoice();
      // typeOf gives the scalar type, so a list field reports its element type.
      nestedChoice.setTypeId(field.getType().typeOf().getTypeId());
      nestedChoice.setLabel(field.getFieldName());
      String fullNameLabel = labelPrefix + field.getFieldName() + "]";
      String fullNameId = idPrefix + "{" + field.getUuid() + "}" + field.getFieldName() + "']";
      nestedChoice.setSelectionLabel(fullNameLabel);
      nestedChoice.setSelectable(true);
      nestedChoice.setId(Type.STRING.valueOf(fullNameId));
      nestedChoices.add(nestedChoice);
    }

    return nestedChoices;
  }

  /**
   * This helper is used to generate the data of each Relationship of a Record Type
   * @param recordRelationshipData The Relationship Info for each relationship of a record type
   * @param labelPrefix The prefix of the display label for each relationship
   * @param idPrefix The prefix of the identifier for each relationship
   * @return Returns a List of NestedChoice objects containing each relationship of a Record Type
   */
  private List<NestedChoice> generateRecordRelationshipDropdownData(RecordRelationshipData[] recordRelationshipData,
                                                                    String labelPrefix, String idPrefix, int depth,
                                                                    boolean hasParentMultiple, List<Type<?>> parentTypes) {
    List<NestedChoice> nestedChoices = new ArrayList<>();
    if (depth >= maxNestedLevel) {
      return nestedChoices;
    }

    for (RecordRelationshipData relationship : recordRelationshipData) {
      // Same rule as for CDT lists: an N-to-many relationship under a list ancestor is skipped.
      if (hasParentMultiple && relationship.isNToMany()) {
        continue;
      }
      Type<?> relationshipType = relationship.getType();
      Type<?> relationshipTypeScalar = relationshipType.typeOf();
      if (parentTypes.contains(relationshipTypeScalar)) {
        continue;
      }
      NestedChoice nestedChoice = new NestedChoice();
      nestedChoice.setTypeId(relationshipTypeScalar.getTypeId());
      nestedChoice.setLabel(relationship.getRelationshipName());
      String updatedPrefixLabel = labelPrefix + relationship.getRelationshipName();
      String updatedPrefixId = idPrefix + "{" + relationship.getUuid() + "}" + relationship.getRelationshipName();
      String fullNameLabel = updatedPrefixLabel + "]";
      String fullNameId = updatedPrefixId + "']";
      nestedChoice.setSelectionLabel(fullNameLabel);
      nestedChoice.setSelectable(true);
      nestedChoice.setId(Type.STRING.valueOf(fullNameId));
      // Pushed before recursing so the contains check above cuts off cycles, such as a
      // relationship leading back to an ancestor record type.
      parentTypes.add(relationshipTypeScalar);

      try {
        RecordFieldData[] recordFields = getRecordFieldData(relationship.getTargetRecordTypeUuid());
        // Nested paths keep the open bracket from the root and continue with ".fields." or
        // ".relationships.". Only the leaf appends the closing "]" or "']".
        List<NestedChoice> children = generateRecordFieldDropdownData(recordFields,
                updatedPrefixLabel + ".fields.",
                updatedPrefixId + ".fields.", depth + 1);
        RecordRelationshipData[] recordRelationships = getRecordRelationships(relationship.getTargetRecordTypeUuid());
        children.addAll(generateRecordRelationshipDropdownData(recordRelationships,
                updatedPrefixLabel + ".relationships.",
                updatedPrefixId + ".relationships.", depth + 1, hasParentMultiple || relationship.isNToMany(), parentTypes));
        nestedChoice.setNestedChoices(children);
        nestedChoice.setHasChildren(!children.isEmpty());
      } catch (ObjectNotFoundException | InsufficientPrivilegesException ex) {
        LOG.error("Failed to find record type with UUID [" + relationshipTypeScalar.getQName().getLocalPart() + "]. Removing this PV from the dropdown options.", ex);
        // Pops the type pushed before the try, because the continue skips the pop after the add.
        // The relationship is dropped from the list.
        parentTypes.remove(parentTypes.size() - 1);
        continue;
      }
      // Added only after the target record type's fields and relationships loaded successfully.
      nestedChoices.add(nestedChoice);
      parentTypes.remove(parentTypes.size() - 1);
    }
    return nestedChoices;
  }
}
