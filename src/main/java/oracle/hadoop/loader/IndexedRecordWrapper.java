package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;

/**
 * Pulls a fixed list of named fields out of Avro records, caching their positions per schema so
 * repeated records can be read by index.
 */
public class IndexedRecordWrapper
{
  /** Canonical names of fields to use for identifying the field values
   * to extract from a wrapped record
   */
  private final String[] fieldNames;

  private IndexedRecord record;

  private Schema schema;

  /** Cached position of fields in a wrapped record matching
   * {@linkplain #fieldNames}
   */
  private int[] fieldPositions;

  /**
   * Constructs a wrapper that will extract the specified fields from
   * a wrapped {@code IndexedRecord}.
   *
   * @param fieldNames Canonical names of the fields to wrap
   * @throws NullPointerException if {@code fieldNames} is null
   * @throws IllegalArgumentException if {@code fieldNames} is empty
   */
  public IndexedRecordWrapper(String[] fieldNames)
  {
    if (fieldNames == null)
    {
      throw new NullPointerException("field name array is null");
    }
    if (fieldNames.length == 0)
    {
      throw new IllegalArgumentException("field name array is empty");
    }
    // The names are cloned so later changes to the caller's array do not affect the wrapper.
    this.fieldNames = fieldNames.clone();
    this.fieldPositions = new int[fieldNames.length];
  }

  /**
   * Looks the field up by name on each call instead of using the cached positions.
   */
  private Object get(String fieldName) throws OraLoaderException
  {
    final Schema.Field field = schema.getField(fieldName);
    if (field == null)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
                                   fieldName,
                                   getSchemaDescription(schema));
    }

    return record.get(field.pos());
  }

  private Object get(int fieldPosition) throws OraLoaderException
  {
    try
    {
      return record.get(fieldPosition);
    }
    catch (RuntimeException exc)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
                                   Integer.valueOf(fieldPosition),
                                   getSchemaDescription(schema));
    }
  }

  /**
   * Wraps the specified record. A subsequent retrieval of a field value
   * from this wrapper will be relative to the given {@code record} that
   * is to be wrapped.
   *
   * @param record The {@code IndexedRecord} to wrap
   *
   * @throws OraLoaderException If the schema of the given {@code record} does not
   * have fields that hosts the fields that need to be wrapped.
   */
  public void wrap(IndexedRecord record) throws OraLoaderException
  {
    if (record != null)
    {
      final Schema recordSchema = record.getSchema();
      // Positions are recomputed only when the schema changes, so a run of records with one schema
      // resolves names once.
      if (schema == null ||
          !schema.equals(recordSchema))
      {
        // New or different schema, be sure that the field locations are
        // updated; ideally (in most cases) this operation is performed once.
        final int nFields = fieldNames.length;
        final int[] positions = new int[nFields];
        for (int j = 0; j < nFields; j++)
        {
          try
          {
            // getField returns null for an unknown name, so the resulting NullPointerException is
            // caught and reported as a missing field.
            positions[j] = recordSchema.getField(fieldNames[j]).pos();
          }
          catch (RuntimeException exc)
          {
            throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                         OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
                                         fieldNames[j],
                                         getSchemaDescription(recordSchema));
          }
        }
        // The schema is saved only after every name resolves, so a failed lookup leaves the
        // earlier cache in place.
        fieldPositions = positions;
        schema = recordSchema;
      }
    }

    // From now on, field values are relative to the given record
    this.record = record;
  }

  /**
   * Returns the wrapped record.
   * @return The wrapped {@code IndexedRecord} record instance or
   * null if no record is wrapped (target record not set).
   */
  public IndexedRecord unwrap()
  {
    return record;
  }

  /**
   * Retrieves the value of the field with the given name from the
   * wrapped record.
   *
   * @param name Name of the field to retrieve
   * @return The {@code InputField} object that contains the cell value.
   *
   * @throws OraLoaderException If the target record is null, the field is
   * not part of the record's schema or its value cannot be set.
   */
  public InputField getField(String name) throws OraLoaderException
  {
    ensureWrappedRecord();

    InputField field = new InputField();
    try
    {
      field.setValue(get(name));
    }
    catch (InputFieldException exc)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   exc,
                                   OraLoaderMessage.MSG.PARSE_NAMED_FIELD_GENERIC_ERROR,
                                   name,
                                   exc.getMessage());
    }

    return field;
  }

  /**
   * Returns the field values associated with the fields to be wrapped.
   * The target record must have set the fields specified while creating this
   * instance. That is, fields that identify the value(s) to retrieve must
   * be a subset of the schema of this record.
   *
   * @param buf Buffer to store field values. It'll contain the result.
   * @return Returns {@code buf} filled with new values, or a new array if
   * {@code buf} is null or of the wrong length.
   *
   * @throws OraLoaderException If the target record is null.
   */
  public InputField[] getFieldValues(InputField[] buf) throws OraLoaderException
  {
    ensureWrappedRecord();

    InputField[] result = buf;

    final int nFields = fieldNames.length;

    // Create or resize this buffer if needed
    if (result == null ||
        result.length != nFields)
    {
      result = new InputField[nFields];
    }

    // Retrieve each field
    int j = 0;
    try
    {
      // j is declared outside the loop so the error report can name the field that failed.
      for (; j < nFields; j++)
      {
        InputField in = result[j];
        if (in == null)
        {
          in = new InputField();
          result[j] = in;
        }
        in.setValue(get(fieldPositions[j]));
      }
    }
    catch (InputFieldException exc)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   exc,
                                   OraLoaderMessage.MSG.PARSE_NAMED_FIELD_GENERIC_ERROR,
                                   fieldNames[j],
                                   exc.getMessage());
    }

    return result;
  }

  private void ensureWrappedRecord() throws OraLoaderException
  {
    if (record == null)
    {
      throw new OraLoaderException(OraLoaderException.CODE.INTERNAL,
                                   OraLoaderMessage.MSG.INTERNAL_ERROR,
                                   "No record wrapped");
    }
  }

  /**
   * Lists every field name of the schema in quotes, separated by commas, for use in error
   * messages.
   */
  private String getSchemaDescription(final Schema schema)
  {
    final StringBuilder fieldList = new StringBuilder(50);
    boolean hasEntry = false;
    for (final Schema.Field field : schema.getFields())
    {
      if (hasEntry)
      {
        fieldList.append(", ");
      }
      fieldList.append('"');
      fieldList.append(field.name());
      fieldList.append('"');
      hasEntry = true;
    }

    return fieldList.toString();
  }
}
