package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Stand-in for the engine that loads this plug-in: its data types. There is one object per type, found by id
 * and by qualified name: built-in scalars, CDTs with named, typed fields, list types and record
 * types. The example and the tests define their own CDTs and record types.
 */
public final class Type<T> {
  public static final String SYSTEM_NAMESPACE = "http://www.appian.com/ae/types/2009";
  private static final String RECORD_NAMESPACE = "urn:com:torneno:recordtype";

  private static final Map<Long, Type<?>> BY_ID = new HashMap<>();
  private static final Map<String, Type<?>> BY_QNAME = new HashMap<>();

  public static final Type<Integer> INTEGER = builtIn("Integer");
  public static final Type<String> STRING = builtIn("String");
  /** Boolean values hold the Integers 0 and 1. */
  public static final Type<Integer> BOOLEAN = builtIn("Boolean");
  public static final Type<ImmutableDictionary> MAP = builtIn("Map");
  public static final Type<ImmutableDictionary> DICTIONARY = builtIn("Dictionary");

  static {
    cdt(SYSTEM_NAMESPACE, "ProcessInfo").addField("pp", MAP).addField("pm", MAP).addField("pv", MAP);
  }

  private enum Kind { SCALAR, CDT, LIST, RECORD }

  private final Long typeId;
  private final QName qName;
  private final String typeName;
  private final Kind kind;
  private final Type<?> elementType;
  private final List<PropertyDescriptor> fields = new ArrayList<>();
  private Type<Object> listType;

  private Type(QName qName, String typeName, Kind kind, Type<?> elementType) {
    this.typeId = BY_ID.size() + 1L;
    this.qName = qName;
    this.typeName = typeName;
    this.kind = kind;
    this.elementType = elementType;
    BY_ID.put(typeId, this);
    BY_QNAME.put(qName.toString(), this);
  }

  private static <T> Type<T> builtIn(String name) {
    return new Type<>(new QName(SYSTEM_NAMESPACE, name), name, Kind.SCALAR, null);
  }

  /** A new CDT with no fields yet, so that a field may refer to the CDT itself. */
  public static Type<Object> cdt(String namespace, String name) {
    return new Type<>(new QName(namespace, name), name, Kind.CDT, null);
  }

  /** A new record type: the local part of its qualified name is its UUID. */
  public static Type<Object> recordType(String uuid, String name) {
    return new Type<>(new QName(RECORD_NAMESPACE, uuid), name, Kind.RECORD, null);
  }

  public Type<T> addField(String name, Type<?> type) {
    fields.add(new PropertyDescriptor(name, type));
    return this;
  }

  /** The list type of this type, made once. */
  public Type<Object> listType() {
    if (listType == null) {
      listType = new Type<>(new QName(qName.getNamespaceURI(), qName.getLocalPart() + "?list"), typeName + "?list",
          Kind.LIST, this);
    }
    return listType;
  }

  public static <T> Type<T> getType(Number typeId) {
    return found(BY_ID.get(typeId.longValue()), typeId);
  }

  public static <T> Type<T> getType(String qualifiedName) {
    return found(BY_QNAME.get(qualifiedName), qualifiedName);
  }

  @SuppressWarnings("unchecked")
  private static <T> Type<T> found(Type<?> type, Object key) {
    if (type == null) {
      throw new InvalidTypeException("No data type [" + key + "]");
    }
    return (Type<T>) type;
  }

  public Long getTypeId() {
    return typeId;
  }

  public QName getQName() {
    return qName;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isListType() {
    return kind == Kind.LIST;
  }

  boolean isRecordType() {
    return kind == Kind.RECORD;
  }

  /** The element type of a list type; any other type is its own. */
  public Type<?> typeOf() {
    return isListType() ? elementType : this;
  }

  /** CDTs, record types and lists of them have fields. */
  public boolean isFieldAddressable() {
    Kind scalarKind = typeOf().kind;
    return scalarKind == Kind.CDT || scalarKind == Kind.RECORD;
  }

  /** The fields of a CDT, or of the CDT a list holds. */
  public PropertyDescriptor[] getInstanceProperties() {
    return typeOf().fields.toArray(new PropertyDescriptor[0]);
  }

  public Value valueOf(T value) {
    return new Value(value);
  }
}
