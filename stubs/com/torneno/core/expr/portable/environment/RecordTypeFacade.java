/*
 * Holds record fields and relationships in memory by UUID, filled only by addRecordType; an
 * unregistered UUID throws ObjectNotFoundException.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine that loads this plug-in: the record type service. It answers from record types held
 * in memory, which the example and the tests add.
 */
public class RecordTypeFacade {
  private final Map<String, RecordFieldData[]> fieldsByUuid = new HashMap<>();
  private final Map<String, RecordRelationshipData[]> relationshipsByUuid = new HashMap<>();

  public void addRecordType(Type<?> recordType, RecordFieldData[] fields, RecordRelationshipData... relationships) {
    String uuid = recordType.getQName().getLocalPart();
    fieldsByUuid.put(uuid, fields);
    relationshipsByUuid.put(uuid, relationships);
  }

  public RecordFieldData[] getRecordFieldsData(String recordTypeUuid) throws ObjectNotFoundException {
    return find(fieldsByUuid, recordTypeUuid);
  }

  public RecordRelationshipData[] getRecordRelationshipsData(String recordTypeUuid) throws ObjectNotFoundException {
    return find(relationshipsByUuid, recordTypeUuid);
  }

  private static <D> D find(Map<String, D> byUuid, String recordTypeUuid) throws ObjectNotFoundException {
    D data = byUuid.get(recordTypeUuid);
    if (data == null) {
      throw new ObjectNotFoundException("No record type with UUID [" + recordTypeUuid + "]");
    }
    return data;
  }
}
