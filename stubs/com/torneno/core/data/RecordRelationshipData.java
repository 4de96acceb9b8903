package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

/**
 * Stand-in for the engine that loads this plug-in: one relationship of a record type to a target record
 * type, as the record type service gives it.
 */
public class RecordRelationshipData {
  private final String relationshipName;
  private final String uuid;
  private final Type<?> targetRecordType;
  private final boolean nToMany;

  public RecordRelationshipData(String relationshipName, String uuid, Type<?> targetRecordType, boolean nToMany) {
    this.relationshipName = relationshipName;
    this.uuid = uuid;
    this.targetRecordType = targetRecordType;
    this.nToMany = nToMany;
  }

  public String getRelationshipName() {
    return relationshipName;
  }

  public String getUuid() {
    return uuid;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordType.getQName().getLocalPart();
  }

  public boolean isNToMany() {
    return nToMany;
  }

  /** The target record type, or a list of it for a to-many relationship. */
  public Type<?> getType() {
    return nToMany ? targetRecordType.listType() : targetRecordType;
  }
}
