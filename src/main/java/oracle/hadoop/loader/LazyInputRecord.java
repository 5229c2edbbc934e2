package oracle.hadoop.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

/** Wraps a record deserialized by a Hive SerDe
 */
public class LazyInputRecord extends AbstractInputRecord
{
    /** Provides the methods used to traverse the deserialized Hive object.
     */
    protected final StructObjectInspector m_structObjectInspector;

    /** Hive object produced by the {@link org.apache.hadoop.hive.serde2.Deserializer#deserialize}
     * method of the Hive SerDe class associated with the current Hive table.
     */
    protected Object m_deserializedInnerRecord;

    /** Map from field name to corresponding Hive {@link org.apache.hadoop.hive.serde2.objectinspector.StructField}
     * (use the {@link #getFieldRef} method to populate the cache)
     */
    private final Map<String, StructField> m_name2fieldRef;

    /** Map from Hive {@link org.apache.hadoop.hive.serde2.objectinspector.StructField}
     * (e.g., a column) to its corresponding transformation
     */
    private final Map<StructField, HiveToAvroInputFormat.AbstractTransformation> m_fieldRef2Transf;

    /** each object corresponds to a registered field
     * (i.e, an entry of the field names passed to the constructor)
     */
    private final FieldInfo[] m_registeredFieldInfo;

    /** Associates a Hive {@link org.apache.hadoop.hive.serde2.objectinspector.StructField}
     * with the transformation to apply to it in order to produce an {@link InputField}
     */
    private static class FieldInfo
    {
        final StructField fieldRef;
        final HiveToAvroInputFormat.AbstractTransformation transform;

        FieldInfo(final StructField fieldRef, final HiveToAvroInputFormat.AbstractTransformation transform)
        {
            this.fieldRef = fieldRef;
            this.transform = transform;
        }
    }

    /** Records the given regular fields and field transformations.
     * @param deserializedInnerRecord Hive object produced by a deserializer
     * @param structObjectInspector Hive object capable of traversing the deserialized record
     * @param fieldTransf transformations to be applied to specific fields
     * @param regularFields names of the fields to register
     */
    public LazyInputRecord(final Object deserializedInnerRecord, final StructObjectInspector structObjectInspector, final Map<String, ? extends HiveToAvroInputFormat.AbstractTransformation> fieldTransf, final String[] regularFields)
    {
        // The base constructor is expected to set registeredFieldNames, which the code below
        // reads.
        super(regularFields);
        setInnerDeserializedObject(deserializedInnerRecord);
        m_structObjectInspector = structObjectInspector;

        // Must be created before the loop below, because getFieldRef fills it.
        m_name2fieldRef = new HashMap<String,StructField>(fieldTransf.size());
        m_fieldRef2Transf = new HashMap<StructField,HiveToAvroInputFormat.AbstractTransformation>(fieldTransf.size());
        for (Map.Entry<String, ? extends HiveToAvroInputFormat.AbstractTransformation> e: fieldTransf.entrySet())
            m_fieldRef2Transf.put(getFieldRef(e.getKey()), e.getValue());
        final FieldInfo[] fieldInfo;
        if (null == registeredFieldNames)
            fieldInfo = null;
        else
            fieldInfo = new FieldInfo[registeredFieldNames.length];
        m_registeredFieldInfo = fieldInfo;
    }

    private StructField getFieldRef(final String fieldName)
    {
        StructField res = m_name2fieldRef.get(fieldName);
        if (null == res)
        {
            res = m_structObjectInspector.getStructFieldRef(fieldName);
            if (null == res)
                return null;
            m_name2fieldRef.put(fieldName, res);
        }
        return res;
    }

    /**
     * Reset this instance with a new value deserialized from the Hive table
     * @param deserializedInnerRecord new Hive object produced by a deserializer
     */
    public void setInnerDeserializedObject(final Object deserializedInnerRecord)
    {
        // This lets one instance be reused for every record; the cached field references stay
        // valid because the inspector stays the same.
        this.m_deserializedInnerRecord = deserializedInnerRecord;
    }

    @Override
    public InputField get(final String fieldName)
    throws InputFieldException
    {
        final StructField fieldRef = getFieldRef(fieldName);
        // Returns null for a name the struct does not have.
        if (null == fieldRef)
            return null;
        // A field with no transformation passes null here, and get will then fail when it calls
        // transform.
        return get(fieldRef, m_fieldRef2Transf.get(fieldRef));
    }

    /** Obtains the {@link InputField} created from (the application to the) given
     * record field of the specified transformation
     * @param fieldRef reference to Hive field within the Hive object
     * @param transform used to get the Java value corresponding to the field
     * @return the corresponding {@link InputField}
     * @throws oracle.hadoop.loader.database.InputFieldException
     */
    protected InputField get(final StructField fieldRef, final HiveToAvroInputFormat.AbstractTransformation transform)
    throws InputFieldException
    {
        final Object structFieldData = m_structObjectInspector.getStructFieldData(m_deserializedInnerRecord, fieldRef);
        final Object obj = transform.transform(fieldRef.getFieldObjectInspector(), structFieldData);
        return InputFieldHiveAdaptor.setInputField(obj, transform.getType(), null);
    }

    @Override
    public boolean fieldNamesAreCaseSensitive()
    {
        return false;
    }

    @Override
    public InputField get(final int fieldIdx)
    throws InputFieldException
    {
        // fieldIdx must be a valid index into the registered names, otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        if (null == m_registeredFieldInfo)
            throw new UnsupportedOperationException("no fields have been registered");
        final FieldInfo fieldInfo = m_registeredFieldInfo[fieldIdx];
        final StructField fieldRef;
        final HiveToAvroInputFormat.AbstractTransformation transform;
        if (null == fieldInfo)
        {
            // An unknown field name returns null and is not cached, so it is looked up again on
            // every call.
            if (null == registeredFieldNames)
                return null;
            final String fieldName = registeredFieldNames[fieldIdx];
            fieldRef = getFieldRef(fieldName);
            if (null == fieldRef)
                return null;
            transform = m_fieldRef2Transf.get(fieldRef);
            // The lookup result is cached so that later records skip the name lookups.
            m_registeredFieldInfo[fieldIdx] = new FieldInfo(fieldRef, transform);
        }
        else
        {
            fieldRef = fieldInfo.fieldRef;
            transform = fieldInfo.transform;
        }
        return get(fieldRef, transform);
    }

    @Override
    public List<String> getAvailableFieldNames()
    {
        final List<? extends StructField> l = m_structObjectInspector.getAllStructFieldRefs();
        final List<String> res = new ArrayList<String>(l.size());
        for (StructField fieldRef: l)
            res.add(fieldRef.getFieldName());
        return res;
    }

}
