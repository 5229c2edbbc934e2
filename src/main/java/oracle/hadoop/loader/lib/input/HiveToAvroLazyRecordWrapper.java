/*
 * Presents one deserialized Hive row as an Avro GenericRecord without copying it: each field value
 * is fetched on demand through the StructObjectInspector and passed through a per-field
 * transformation. The row can be swapped with setInnerDeserializedObject, so one wrapper can serve
 * many rows. Positional get(int) uses struct fields and transformations resolved once in the
 * constructor, in fieldNames order, while get(String) resolves them on each call. Both put methods
 * ignore their arguments, so the record is read-only.
 */
package oracle.hadoop.loader.lib.input;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

/**
 * Container object for Hive deserialized row objects. It provides efficient access
 * to specific columns that participate in the Avro schema.
 *
 * The initialization is {@link #setInnerDeserializedObject(Object)}
 */
public class HiveToAvroLazyRecordWrapper implements GenericRecord
{
  private final StructObjectInspector        m_structObjectInspector;

  // this field is null until set by setInnerDeserializedObject()
  protected Object                           m_deserializedInnerRecord;

  // these fields used for efficient get from Object
  private final String[]                     m_fieldNames;
  /**
   * Per-field transformation overrides by field name; fields not in this map use m_defaultTransf.
   */
  private final Map<String, HiveToAvroInputFormat.AbstractTransformation>
                                             m_fieldName2Transf;
  private final HiveToAvroInputFormat.AbstractTransformation
                                             m_defaultTransf;

  private final Schema                       m_schema;

  // struct field and transformation per field position, resolved once
  private final FieldInfo[]                  m_FieldInfos;
  /**
   * Pairs a resolved struct field with its transformation so positional access skips name lookups.
   */
  private static class FieldInfo
  {
    final StructField                        structField;
    final HiveToAvroInputFormat.AbstractTransformation transformation;

    public FieldInfo(StructField structField,
                     HiveToAvroInputFormat.AbstractTransformation transformation)
    {
      this.structField = structField;
      this.transformation = transformation;
    }
  }

  /**
   * m_FieldInfos[i] corresponds to fieldNames[i]; e.g. fieldNames {"id","name"} with a map holding
   * only "name" gives position 0 the default transformation and position 1 the mapped one.
   */
  public HiveToAvroLazyRecordWrapper(Object                  deserializedInnerRecord,
                                     StructObjectInspector   structObjectInspector,
                                     Schema                  schema,
                                     String[]                fieldNames,
                                     Map<String, HiveToAvroInputFormat.AbstractTransformation>
                                     fieldName2Transf,
                                     HiveToAvroInputFormat.AbstractTransformation defaultTransf)
  {
    // The row may be null here; field accessors need a row set before they are called.
    this.setInnerDeserializedObject(deserializedInnerRecord);
    m_structObjectInspector  = structObjectInspector;
    m_schema                 = schema;
    m_fieldNames             = fieldNames;
    m_fieldName2Transf       = fieldName2Transf;
    m_defaultTransf          = defaultTransf;

    m_FieldInfos = new FieldInfo[m_fieldNames.length];
    for (int fn1 = 0; fn1 < m_fieldNames.length; ++fn1)
    {
      String fieldName = m_fieldNames[fn1];
      StructField sf = m_structObjectInspector.getStructFieldRef(fieldName);
      HiveToAvroInputFormat.AbstractTransformation at = m_fieldName2Transf.get(fieldName);
      if (at == null)
        at = m_defaultTransf;
      m_FieldInfos[fn1] = new FieldInfo(sf, at);
    }
  }
  /**
   * Builds a wrapper with no row yet; setInnerDeserializedObject must be called before reading
   * fields.
   */
  public HiveToAvroLazyRecordWrapper(StructObjectInspector   structObjectInspector,
                                     Schema                  schema,
                                     String[]                fieldNames,
                                     Map<String, HiveToAvroInputFormat.AbstractTransformation>  fieldName2Transf,
                                     HiveToAvroInputFormat.AbstractTransformation defaultTransf)
  {
    this(null, structObjectInspector, schema, fieldNames, fieldName2Transf, defaultTransf);
  }
  public void             setInnerDeserializedObject(Object o)
  {
    m_deserializedInnerRecord = o;
  }

  @Override
  public Object get(String key)
  {
    HiveToAvroInputFormat.AbstractTransformation t = null;
    // An empty map skips the lookup and goes straight to the default transformation.
    if(!m_fieldName2Transf.isEmpty())
      t = m_fieldName2Transf.get(key);
    if (t == null)
      t = m_defaultTransf;
    return get(key, t);
  }
  /**
   * Resolves the struct field by name on every call, unlike get(int).
   */
  public Object get(String key, HiveToAvroInputFormat.AbstractTransformation transf)
  {
    return get(m_structObjectInspector.getStructFieldRef(key), transf);
  }
  public Object get(StructField sf, HiveToAvroInputFormat.AbstractTransformation transf)
  {
    // Raw field data is extracted only now; the transformation gets the field's own inspector to
    // interpret it.
    Object data = m_structObjectInspector.getStructFieldData(m_deserializedInnerRecord, sf);
    return transf.transform(sf.getFieldObjectInspector(), data);
  }
  /**
   * Writes are ignored; the wrapper only reads from the Hive row.
   */
  @Override
  public void             put(String key, Object v)
  {
  }

  public Object             getInnerRecordObject()
  {
    return m_deserializedInnerRecord;
  }

  public StructObjectInspector getObjectInspector()
  {
    return m_structObjectInspector;
  }
  /**
   * i indexes fieldNames, not the full Hive struct.
   */
  public Object              get(int i)
  {
    FieldInfo fi = m_FieldInfos[i];
    return get(fi.structField, fi.transformation);
  }
  @Override
  public void             put(int i, Object v)
  {
  }

  /**
   * Builds "name=value" pairs separated by ", ", evaluating every field through its
   * transformation, then appends a closing brace.
   */
  public String                toString() 
  {
    StringBuilder sb = new StringBuilder(123);
    String delimiter = "";
    for (FieldInfo fi : m_FieldInfos)
    {
      sb.append(delimiter).append(fi.structField.getFieldName()).append("=");
      sb.append(get(fi.structField, fi.transformation));
      delimiter = ", ";
    }
    sb.append('}');
    return sb.toString();
  }

  @Override
  public Schema                getSchema() 
  {
    return m_schema;
  }
}
