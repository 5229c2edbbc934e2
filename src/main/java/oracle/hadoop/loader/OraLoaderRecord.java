/*
 * Holds one row of a load as a fixed set of typed database columns, in the order of the given
 * Column metadata. The constructor indexes the columns by column number. It also builds an
 * IndexedRecordWrapper over their input names and a writable with one DBColumn per column. parse
 * then fills those DBColumns from an Avro IndexedRecord, putting field i into column i. The nested
 * OraRecordWritable is the Hadoop-serializable storage; wrap swaps in another instance, such as
 * one just filled by readFields, and reapplies this record's metadata to it.
 */
package oracle.hadoop.loader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.Datum;

import org.apache.avro.generic.IndexedRecord;
import org.apache.hadoop.io.Writable;

/**
 * Represents a record which may have a subset of all columns,
 * where each column conforms to the metadata of the Oracle Database column type.
 * 
 */
public class OraLoaderRecord 
{
  /**
   * Maps a column's database column number to its position in m_columns, for lookups in
   * getSubRecord; if two columns share a number, the later position wins.
   */
  private Map<Integer, Integer> m_columnMap;
  protected Column[] m_columns;
  protected NLSContext m_nlsContext;
  protected OraRecordWritable m_writable;
  protected IndexedRecordWrapper m_inputWrapper;
  private InputField[] m_inputFieldArray;

  public OraLoaderRecord(Column[] columns, NLSContext nlsContext)
  {
    m_columns = columns;
    m_nlsContext = nlsContext;

    if (m_columns == null)
      throw new NullPointerException("Column array is null");
    if (m_columns.length == 0)
      throw new IllegalArgumentException("Column array is empty");
    if (m_nlsContext == null)
      throw new NullPointerException("NLSContext is null");

    m_columnMap = new HashMap<Integer, Integer>();
    String[] inputNames = new String[m_columns.length];
    for (int i = 0; i < m_columns.length; i++)
    {
      Column c = columns[i];
      m_columnMap.put(c.getColumnNum(), i);
      inputNames[i] = c.getInputName();
    }
    // The wrapper gets the input names in column order, so the i-th field it returns belongs to
    // column i in parse.
    m_inputWrapper = new IndexedRecordWrapper(inputNames);
    // Starts with a writable of fresh DBColumns so parse works without a prior wrap; wrap(null)
    // can later clear it, which is why getLength and toString check for null.
    m_writable = new OraRecordWritable(m_columns);
  }

  public NLSContext getNLSContext() { return m_nlsContext; }

  public Column[] getColumns() { return m_columns; }
  public int getColumnCnt() { return m_columns.length; }

  /**
   * Sums the stored lengths of the current columns, or returns 0 when no writable is wrapped.
   */
  public long getLength()
  {
    return m_writable == null 
          ? 0 
          : m_writable.getLength();
  }

  public OraRecordWritable getWritable() { return m_writable; }

  /**
   * Looks up each requested column by column number rather than position, so the requested order
   * may differ from this record's. The returned writable holds the same DBColumn objects as this
   * record, not copies. A column missing from this record raises an internal OraLoaderException.
   */
  OraRecordWritable getSubRecord(Column[] columns) throws OraLoaderException
  {
    OraRecordWritable output = new OraRecordWritable(columns);
    for (int i = 0; i < columns.length; i++)
    {
      int colNum = columns[i].getColumnNum();
      Integer index = m_columnMap.get(colNum);
      if (index == null)
      {
        throw new OraLoaderException(
            OraLoaderException.CODE.INTERNAL,
            OraLoaderMessage.MSG.INTERNAL_ERROR,
            "column " + columns[i].getName() + " not found in record");
      }
      output.setColumn(i, m_writable.getColumn(index));
    }
    return output;
  }

  /**
   * Parse a writable
   * @param w Writable
   * @deprecated
   */
  @Deprecated
  public void parse(OraRecordWritable w) throws OraLoaderException
  {
    wrap(w);
  }

  /**
   * Wrap a writable
   * @param w Writable
   */
  public void wrap(OraRecordWritable w) throws OraLoaderException
  {
    // A null writable is kept as is; otherwise it must have exactly as many columns as m_columns,
    // or setColumnMetadata throws.
    m_writable = w;
    if (m_writable != null)
    {
      m_writable.setColumnMetadata(m_columns);
    }
  }

  public void parse(IndexedRecord record) throws OraLoaderException
  {
    // One wrapper instance serves every record, so its contents are only valid until the next
    // call.
    m_inputWrapper.wrap(record);
    parse(m_inputWrapper);
  }

  public void parse(IndexedRecordWrapper record) throws OraLoaderException
  {
    // The array from the previous call is passed back in and the returned array is kept for the
    // next call; a writable must be present.
    m_inputFieldArray = record.getFieldValues(m_inputFieldArray);
    for (int i = 0; i < m_columns.length; i++)
    {
      m_writable.parse(i, m_inputFieldArray[i], m_nlsContext);
    }
  }

  /**
   * Check whether the specified column is null.
   * @param columnIndex column index
   */
  public boolean isNull(int columnIndex)
  {
    return m_writable.isNull(columnIndex);
  }

  /**
   * Get the Datum value of the specified column.
   * @param columnIndex column index
   */
  public Datum getDatum(int columnIndex)
  {
    return m_writable.getDatum(columnIndex);
  }

  /**
   * Get the string representation of the specified column.
   * @param columnIndex column index
   */
  public String getStringValue(int columnIndex)
  {
    return m_writable.getStringValue(columnIndex, m_nlsContext);
  }

  /**
   * Get the value of the specified column as a SQL literal for a partition extension clause.
   * @param fieldNumber column number
   */
  public String getPartitionExtensionValue(int fieldNumber)
  {
    // fieldNumber is a position in m_columns, not a database column number. Examples: a VARCHAR2
    // value O'Brien becomes 'O''Brien', an NCHAR one becomes TO_NCHAR('O''Brien'), a DATE becomes
    // TO_DATE('value','pattern') using the database date pattern, and any number type is returned
    // bare.
    if (m_writable.isNull(fieldNumber))
      return "NULL";

    String value = getStringValue(fieldNumber);

    final Column col = m_columns[fieldNumber];
    if (col.isNumberType())
      return value;

    final StringBuilder str = new StringBuilder(128);
    final Enums.COL_TYPE colType = col.getColumnType();

    // Non-number types not listed below throw UnsupportedOperationException.
    switch (colType)
    {
      case DATE:
        str.append("TO_DATE('").append(value).append("','").append(m_nlsContext.getDatabaseDateTimeFormatPattern()).append("')");
        break;
      case TIMESTAMPTZ:
        str.append("TO_TIMESTAMP_TZ('").append(value).append("','").append(NLSContext.getDatabaseTimestampTZFormat()).append("')");
        break;
      case TIMESTAMPLTZ:
        str.append("TIMESTAMP '").append(value).append("'");
        break;
      case INTERVALDS:
        str.append("TO_DSINTERVAL('").append(value).append("')");
        break;
      case INTERVALYM:
        str.append("TO_YMINTERVAL('").append(value).append("')");
        break;
      case TIMESTAMP:
        str.append("TO_TIMESTAMP('").append(value).append("','").append(NLSContext.getDatabaseTimestampFormat()).append("')");
        break;
      // RAW text is quoted exactly as getStringValue returns it, without doubling quotes.
      case RAW:
        str.append('\'').append(value).append('\'');
        break;
      case CHAR:
      case VARCHAR2:
        // double up any single quote characters in the value
        final String escapedValue = value.replace("'", "\'\'");
        if (col.isNChar())
        {
          str.append("TO_NCHAR(");
        }
        str.append('\'').append(escapedValue).append('\'');
        if (col.isNChar())
        {
          str.append(')');
        }
        break;
      default:
        throw new UnsupportedOperationException("Unsupported column type " + colType.name());
    }

    return str.toString();
  }

  /**
   * Represent this record as a string.
   */
  @Override
  public String toString()
  {
    // Joins each column's string form with commas, so three columns give a,b,c; the result is
    // empty when no writable is wrapped.
    StringBuilder str = new StringBuilder("");
    if (m_writable != null)
    {
      final int cnt = m_writable.getColumnCnt();
      for (int i = 0; i < cnt; i++)
      {
        if (i > 0) str.append(',');
        str.append(getStringValue(i));
      }
    }
    return str.toString();
  }

  private static final int HASH_CONSTANT = 13;
  private static final int HASH_TOTAL = 67;
  
  @Override
  public boolean equals(Object that)
  {
    if (this == that) return true;
    if (!(that instanceof OraLoaderRecord)) return false;
    Column[] thatColumns = ((OraLoaderRecord)that).m_columns;
    // Records are equal only when their metadata arrays are element-wise equal and their writables
    // are equal or both absent.
    if (!Arrays.equals(m_columns, thatColumns)) return false;
    OraRecordWritable thatWritable = ((OraLoaderRecord)that).m_writable;
    if (m_writable != null)
      return m_writable.equals(thatWritable);
    else
      return thatWritable == null;
  }

  @Override
  public int hashCode()
  {
    // Folds the same fields that equals compares, starting at 67 and multiplying by 13 at each
    // step, so equal records get equal hashes.
    int hashCode = HASH_TOTAL;
    for (int i = 0; i < m_columns.length; i++)
    {
      hashCode = HASH_CONSTANT * hashCode + m_columns[i].hashCode();
    }

    if (m_writable != null)
      hashCode = HASH_CONSTANT * hashCode + m_writable.hashCode();
    return hashCode;
  }
  
  /**
   * The Writable for OraLoaderRecord.
   * 
   */
  public static class OraRecordWritable implements Writable
  {
    /**
     * One storage object per column, in the same order as the owning record's Column array.
     */
    private DBColumn[] m_dbColumns;

    /**
     * No-arg form for Hadoop, which instantiates a Writable before calling readFields; it starts
     * with zero columns.
     */
    public OraRecordWritable()
    {
      m_dbColumns = new DBColumn[0];
    }

    /**
     * Creates an empty DBColumn of the matching kind for each metadata entry, keeping positions
     * aligned.
     */
    protected OraRecordWritable(final Column[] columns)
    {
      m_dbColumns = new DBColumn[columns.length];
      for (int i = 0; i < columns.length; i++)
      {
        DBColumn dbColumn = DBColumn.newDBColumn(columns[i]);
        m_dbColumns[i] = dbColumn;
      }
    }

    /**
     * Checks that the counts match before handing each Column to the DBColumn at the same
     * position.
     */
    void setColumnMetadata(Column[] columns) throws OraLoaderException
    {
      if (m_dbColumns.length != columns.length)
        throw new OraLoaderException(
            OraLoaderException.CODE.INTERNAL,
            OraLoaderMessage.MSG.INTERNAL_ERROR,
            "column storage length != column metadata length " + m_dbColumns.length + " != " + columns.length);

      for (int i = 0; i < columns.length; i++)
      {
        m_dbColumns[i].setColumnMetadata(columns[i]);
      }
    }

    void parse(final int columnIndex, final InputField inputField, NLSContext nlsContext) throws OraLoaderException
    {
      m_dbColumns[columnIndex].parse(inputField, nlsContext);
    }

    DBColumn getColumn(final int columnIndex)
    {
      return m_dbColumns[columnIndex];
    }

    void setColumn(final int columnIndex, final DBColumn column)
    {
      m_dbColumns[columnIndex] = column;
    }

    int getColumnCnt()
    {
      return m_dbColumns.length;
    }

    /**
     * Sum of the columns' own lengths; it leaves out the count prefix included by
     * getSerializationSize.
     */
    public long getLength()
    {
      long length = 0L;
      for (int i = 0; i < m_dbColumns.length; i++)
      {
        length += m_dbColumns[i].getLength();
      }
      return length;
    }

    boolean isNull(final int columnIndex)
    {
      return m_dbColumns[columnIndex].isNull();
    }

    byte[] getBytes(final int columnIndex)
    {
      return m_dbColumns[columnIndex].getBytes();
    }

    /**
     * Set the bytes of the specified column.
     * @param columnIndex column index
     * @param b column bytes
     */
    void setColumnBytes(final int columnIndex, final byte[] b)
    {
      m_dbColumns[columnIndex].setBytes(b);
    }

    Datum getDatum(final int columnIndex)
    {
      return m_dbColumns[columnIndex].getDatum();
    }

    /**
     * Get column as a string.
     * @param columnIndex column index
     * @param nlsContext NLS context used for DB formatting
     */
    String getStringValue(final int columnIndex, NLSContext nlsContext)
    {
      return m_dbColumns[columnIndex].getStringValue(nlsContext);
    }
    @Override
    public void readFields(DataInput in) throws IOException
    {
      // Reads the 16-bit count written by write and reallocates the array only when the count
      // differs, then reads each column with DBColumn.newDBColumn(in). This method does not call
      // setColumnMetadata; wrap does that.
      final short length = in.readShort();
      if (length != m_dbColumns.length)
      {
        m_dbColumns = new DBColumn[length];
      }
      for (int i = 0; i < length; i++)
      {
        m_dbColumns[i] = DBColumn.newDBColumn(in);
      }
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
      // The count goes out as a short to match readShort in readFields, followed by each column in
      // order.
      out.writeShort(m_dbColumns.length);
      for (DBColumn dbColumn : m_dbColumns)
      {
        dbColumn.write(out);
      }
    }

    /**
     * Get the serialization size of this writable in bytes.
     */
    public long getSerializationSize()
    {
      // Starts at 2 for the short column count; for example, three columns of 10 serialized bytes
      // each give 32.
      long length = 2;
      for (DBColumn dbColumn : m_dbColumns)
      {
        length += dbColumn.getSerializationSize();
      }
      return length;
    }

    private static final int HASH_CONSTANT = 23;
    private static final int HASH_TOTAL = 31;

    @Override
    public boolean equals(Object o)
    {
      if (o == null) return false;
      if (!(o instanceof OraRecordWritable)) return false;
      OraRecordWritable that = (OraRecordWritable) o;
      DBColumn[] thatColumns = that.m_dbColumns;
      // Equal when the DBColumn arrays are element-wise equal.
      return Arrays.equals(m_dbColumns, thatColumns);
    }

    @Override
    public int hashCode()
    {
      // Starts at 31 and folds in each column's hash with multiplier 23, over the same array that
      // equals compares.
      int hashCode = HASH_TOTAL;
      for (int i = 0; i < m_dbColumns.length; i++)
      {
        hashCode = HASH_CONSTANT * hashCode + m_dbColumns[i].hashCode();
      }
      return hashCode;
    }
  }
}
