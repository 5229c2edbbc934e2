package oracle.hadoop.loader;

import java.io.IOException;
import java.util.Iterator;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.RawComparator;

/**
 * This class represents a key for each database record.
 * A key is composed of key columns and for each column, the equivalent binary
 * value is extracted and stored in the key.
 *
 */
public final class DBKey
  extends OraLoaderRecord
{
  /**
   * Constructor
   * @param pColumns list of key column(s)
   * @param pContext NLS context
   * @throws OraLoaderException
   */
  public DBKey(Column[] pColumns, NLSContext pContext) throws OraLoaderException 
  {
    super(pColumns, pContext);

    // Every key column is checked up front, so the first TIMESTAMPTZ or unsupported column fails
    // construction rather than failing per record.
    for(Column column: pColumns)
    {
      if(!isValidKeyColumn(column.getColumnType()))
      {
        throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR,
            OraLoaderMessage.MSG.PART_INVALID_KEY_COL, 
            column.getColumnType());
      }
    }
  } // DBKey
  
  /**
   * TIMESTAMPTZ cannot be partition key
   * @param colType column type
   * @return true if the column type is valid for partitioning.
   */
  public static boolean isValidKeyColumn(Enums.COL_TYPE colType) 
  {
      return (colType != Enums.COL_TYPE.TIMESTAMPTZ && 
          colType != Enums.COL_TYPE.UNSUPPORTED);
  }

  /**
   * Parse the key columns out of a DBRecord
   * @param pDBRecord source record
   * @throws OraLoaderException
   */
  public void parse(OraLoaderRecord pDBRecord) throws OraLoaderException
  {
    // This reassigns m_writable rather than filling the current writable.
    m_writable = pDBRecord.getSubRecord(m_columns);
  }

  /**
   * Parse the highbound list and make a DBRecord of columns from
   * the highbound list.
   *
   * @param hiBoundVal bytes
   * @throws OraLoaderException
   */

  public void parseHiboundVal(byte[] hiBoundVal) throws OraLoaderException
  {
    m_writable = new OraLoaderRecord.OraRecordWritable(m_columns);

    Iterator<byte[]> itr = DBPartition.decodeVariableLengthEncodedList(hiBoundVal);

    // The encoded list must hold exactly one value per key column. For 2 columns, 1 value fails
    // inside the loop and 3 values fail after it.
    for (int colIndex = 0; colIndex < m_columns.length; colIndex++)
    {
      if(!itr.hasNext())
      {
        throw new OraLoaderException(OraLoaderException.CODE.INTERNAL,
            OraLoaderMessage.MSG.INTERNAL_ERROR, "Hiboundval " +
            "list length is " + colIndex + " instead of " + m_columns.length);
      }
      m_writable.getColumn(colIndex).setBytes(itr.next());
    }

    if(itr.hasNext())
    {
      throw new OraLoaderException(OraLoaderException.CODE.INTERNAL,
          OraLoaderMessage.MSG.INTERNAL_ERROR, "Hiboundval list length is" +
          " larger than " + m_columns.length);
    }
  }

  /**
   * Comparator class
   */
  public static class DBKeyComparator
  implements RawComparator<OraRecordWritable>
  {
    /**
     * Comparison on OraRecordWritable object
     * @param t1 the first object to be compared
     * @param t2 the second object to be compared
     * @return less than 0 if t1 < t2
     *         greater than 0 if t1 > t2,
     *         0 if t1 = t2
     */
    

    @Override
    public int compare(OraRecordWritable t1, OraRecordWritable t2)
    {
      int result = 0;
      int columnCount = t1.getColumnCnt();
      int index;

      // compare cannot throw checked exceptions, so the mismatch is wrapped in a RuntimeException.
      if (columnCount != t2.getColumnCnt())
      {
        throw new RuntimeException(new OraLoaderException(OraLoaderException.CODE.INTERNAL,
                                                          OraLoaderMessage.MSG.INTERNAL_ERROR,
                                                          "Keys are not the same length"));
      }

      // Columns are compared in key order, and the first unequal column decides.
      for (index = 0; (result == 0) && (index < columnCount); index++)
      {
        result = t1.getColumn(index).compareTo(t2.getColumn(index));
      }

      return result;
    } // end compare

    /**
     * These reused buffers make the comparator stateful: one instance must not run compare on two
     * threads at once.
     */
    private final DataInputBuffer dib1 = new DataInputBuffer();
    private final DataInputBuffer dib2 = new DataInputBuffer();
    /**
     * Compare two items in byte arrays, each item has the format:
     *
     * [short] number of columns, then for each column
     * [short] column type, [byte] null flag and, if not null,
     * [short] length and [bytes] column value
     *
     * @param b1 first byte array
     * @param s1 start of the first item
     * @param l1 length of the first item
     * @param b2 second byte array
     * @param s2 start of the second item
     * @param l2 length of the second item
     * @return less than 0, 0 or greater than 0 if the first item is less,
     *         equal or greater than the second
     */
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2)
    {
      try
      {
        // Each call may stop reading early; resetting both buffers on every call means leftover
        // positions never matter.
        dib1.reset(b1, s1, l1);
        dib2.reset(b2, s2, l2);

        short numCol1 = dib1.readShort();
        short numCol2 = dib2.readShort();
        if (numCol1 != numCol2) throw new IllegalArgumentException("Keys have different column counts");
        short len1 = 0;
        short len2 = 0;
        int min = 0;
        for(short i=0; i< numCol1; i++)
        {
          int colType1 = dib1.readShort();
          int colType2 = dib2.readShort();

          if (colType1 != colType2) throw new IllegalArgumentException("Keys have different column types");
          boolean null1 = dib1.readByte() != 0;
          boolean null2 = dib2.readByte() != 0;
          // A null column sorts after a non-null one. Two nulls are equal and carry no length or
          // bytes, so nothing more is read for them.
          if (null1 != null2) 
            return null1 ? 1 : -1;
          if(!null1 && !null2){
            len1 = dib1.readShort();
            len2 = dib2.readShort();
            min = Math.min(len1, len2);
            //compare one by one
            int ch1, ch2;
            // Bytes compare unsigned, so 0x80 sorts above 0x7F. When one value is a prefix of the
            // other, the shorter sorts first: {1} comes before {1, 0}.
            for(short j=0; j < min; j++)
            {
              ch1 = dib1.readUnsignedByte();
              ch2 = dib2.readUnsignedByte();
              if(ch1 != ch2)
                return (ch1>ch2)?1:-1;
            }
            if(len1 != len2)
              return (len1>len2)?1:-1;
          }
        }
        return 0;
      } catch (IOException ex)
      {
        // A truncated item makes the reads throw EOFException, an IOException, which is rethrown
        // unchecked here.
        throw new RuntimeException(ex);
      } 
      
    }
  } // end DBKeyComparator
} // end DBKey
