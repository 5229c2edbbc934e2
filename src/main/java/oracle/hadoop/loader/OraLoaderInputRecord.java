package oracle.hadoop.loader;

import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;

/**
 * An input record which wraps an Avro IndexedRecord and gives access
 * to its fields by name or by registered field position.
 */
public class OraLoaderInputRecord extends AbstractInputRecord
{

  /**
   * Intermediate constructor which passes the array of field names
   * to the super class and allocates an array of matching size which
   * will be used to store positions of the fields in the schema
   * described by the Avro IndexedRecord.
   *
   * A null pointer exception is thrown if the field name array is null.
   * An illegal argument exception is thrown if the field name array is
   * empty.
   *
   * @param fldNameArray names of the fields expected in the input
   */
  public OraLoaderInputRecord( String fldNameArray[] )
  {
    // Java requires the super call first, so these checks run only after the super constructor has
    // been given the array.
    super( fldNameArray );
    if( fldNameArray == null )
      throw new NullPointerException( "field name array is null" );

    if( fldNameArray.length == 0 )
      throw new IllegalArgumentException( "field name array is empty" );

    // Slot i holds the schema position of registeredFieldNames[i]. wrap fills the slots, so they
    // are meaningful only after a record has been wrapped.
    m_fldPosition = new int[fldNameArray.length];
  }

  /**
   * Returns an object with a given field name.
   *
   * @param fldName
   * @return Object, field value
   * @throws oracle.hadoop.loader.database.InputFieldException
   */
  private Object getObj( String fldName )
    throws InputFieldException
  {
    // The Avro lookup is an exact, case-sensitive name match. An unknown name raises
    // InputFieldException, and its message lists every field name in the schema.
    Schema.Field field = m_schema.getField( fldName );
    if( field == null )
      throw new InputFieldException(
        OraLoaderMessage.getString( MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
          fldName, getSchemaDescription( m_schema )) );

    return m_record.get( field.pos() );
  }

  /**
   * Returns an object with a given field position.
   *
   * @param position zero base position of the field to be returned
   * @return Object, field value
   * @throws oracle.hadoop.loader.database.InputFieldException
   */
  private Object getObj( int position )
    throws InputFieldException
  {
    Object obj = null;
    try
    {
      // An out-of-range position makes the record throw a RuntimeException, which is turned into
      // InputFieldException here.
      obj = m_record.get( position );
    }
    catch( RuntimeException e )
    {
      throw new InputFieldException(
        OraLoaderMessage.getString( MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
          position, getSchemaDescription( m_schema) ));
    }
    return obj;
  }

  /**
   * Wraps an indexed record in the class. Resuses the internal array
   * of field positions if the schemas of the records are the same.
   *
   * Throws an exception if the schema of the record does not contain
   * one of the field names expected for this input format.
   *
   * @param record an Avro indexed schema containing a record
   * @throws OraLoaderException
   */
  public void wrap( IndexedRecord record )
    throws OraLoaderException
  {
    if( record != null )
    {
      Schema recordSchema = record.getSchema();
      // Schemas are compared with equals, not identity, so an equal schema from a different reader
      // reuses the cached positions without a lookup.
      if( m_schema == null || !m_schema.equals( recordSchema ) )
      {
        int  fldNum = 0;
        int[] positions = new int[registeredFieldNames.length];
        try
        {
          for( int count = registeredFieldNames.length;
               fldNum < count; fldNum++)
          {
            // getField returns null for a name the schema lacks, so pos() throws. fldNum has not
            // been incremented yet, so the catch block names the missing field.
            positions[fldNum] =
              recordSchema.getField( registeredFieldNames[fldNum]).pos();
          }
        }
        catch( RuntimeException e)
        {
          throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT,
                registeredFieldNames[fldNum],
                getSchemaDescription( recordSchema ));
        }
        // The schema is recorded only after every registered name has resolved.
        m_fldPosition = positions;
        m_schema = recordSchema;
      }
    }
    // A null record is accepted. It keeps the cached schema and positions, but later get calls
    // fail in ensureWrappedRecord.
    m_record = record;
  }

  /**
   * Returns the wrapped record.
   *
   * @return the wrapped IndexedRecord, or null if none
   */
  public IndexedRecord unwrap()
  {
    return m_record;
  }

  /**
   * Throws an exception if no record is wrapped.
   *
   * @throws oracle.hadoop.loader.database.InputFieldException
   */
  private void ensureWrappedRecord()
    throws InputFieldException
  {
    if( m_record == null )
      throw new InputFieldException(
                  OraLoaderMessage.getString( MSG.INTERNAL_ERROR,
                 "No record wrapped"));
  }

  /**
   *
   * @return String, a String containing a comma delimited list of
   *         field names
   */
  private String getSchemaDescription( Schema schema )
  {
    // For fields a and b the result is "a", "b", with each name in double quotes and joined by a
    // comma and a space.
    StringBuilder builder = new StringBuilder(50);
    boolean indicator = false;

    for( Schema.Field field : schema.getFields() )
    {
      // The separator goes before every field except the first.
      if( indicator)
      {
        builder.append(", ");
      }
      builder.append("\"").append( field.name()).append("\"");
      indicator = true;
    }
    return builder.toString();
  }

  /**
   * Returns a InputField which contains data from the field registered
   * at the given position.
   *
   * @param position zero base position of the registered field to be returned
   * @return an InputField object
   * @throws InputFieldException if no record is wrapped or the field
   *         cannot be read
   */
  @Override
  public InputField get( int position )
    throws InputFieldException
  {
    ensureWrappedRecord();

    InputField field = new InputField();
    // position indexes the registered names, not the schema; m_fldPosition translates it. A
    // position outside the registered range throws ArrayIndexOutOfBoundsException from this
    // lookup.
    field.setValue( getObj( m_fldPosition[position]));

    return field;
  }

  /**
   * Returns a InputField which contains data from the field with mapping
   * to the requested column. Field name match is case sensitive.
   *
   * @param colName a String which matches a field name in the record schema
   * @return an InputField with data mapping the requested column
   * @throws InputFieldException if no record is wrapped or the schema
   *         has no such field
   */
  @Override
  public InputField get( String colName )
    throws InputFieldException
  {
    ensureWrappedRecord();

    InputField field = new InputField();
    field.setValue( getObj( colName ));

    return field;
  }

  /**
   * True because the name lookup in getObj is an exact Avro match.
   */
  @Override
  public final boolean fieldNamesAreCaseSensitive()
  {
    return true;
  }

  @Override
  public List<String> getAvailableFieldNames()
  {
    // Lists the registered names, not the schema's fields. The list is a fixed-size view backed by
    // the array.
    return Arrays.asList(registeredFieldNames);
  }

  private Schema m_schema;
  private IndexedRecord m_record;
  private int[] m_fldPosition;
}
