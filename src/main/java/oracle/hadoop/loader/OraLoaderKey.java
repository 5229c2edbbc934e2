package oracle.hadoop.loader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.OraLoaderRecord.OraRecordWritable;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The class represents map key for Oracle Database load tasks.
 *
 * Object contains database partition information for row.
 */
public class OraLoaderKey extends Configured implements Writable
{
  /**
   * Default database partition.
   */
  private int m_dbPartId = 0;

  /**
   * Sorting key of this map key.
   */
  private SortingKey m_sortingKey = new SortingKey();

  /**
   * Sets the internal internal database partition id.
   *
   * @param partId Database partition id for key-value pair.
   *
   * @throws OraLoaderException An invalid value was specified.
   */
  void setDBPartitionId( int partId) throws OraLoaderException
  {
    // Ids must be non-negative. For non-negative ints, the unsigned byte comparison in
    // GroupingComparator gives the same order as comparing the ints.
    if( partId < 0 )
      throw new OraLoaderException(
                  OraLoaderException.CODE.INTERNAL,
                OraLoaderMessage.MSG.INTERNAL_ERROR,
                "Bad db partitionId value " + partId);

    m_dbPartId = partId;
  }

  /**
   * Returns the database partition id.
   *
   * @return partition id
   */
  public int getDBPartitionId()
  {
    return m_dbPartId;
  }

  /**
   * Comparator for the grouping key. This class is used to determine if
   * the input will be sent to the same reduce task.
   */
  static class GroupingComparator implements RawComparator<OraLoaderKey>
  {
    /** compares partition ids in two OraLoaderKey objects.
     *
     * @param firstKey   first key for comparison
     * @param secondKey  second key for comparison
     * @return int, result of comparison.
     *          0, if and only if the partition ids of the keys are equal.
     *          negative value, if partition id of first key is smaller than
     *                          the partition id of the second key.
     *          positive value, if partition id of first key is greater than
     *                          the partition id of the second key.
     */
    public int compare( OraLoaderKey firstKey,
                        OraLoaderKey secondKey )
    {
      // Only the partition id is compared and the sorting key is ignored, so all rows of one
      // database partition fall into the same group.
      return compare( firstKey.getDBPartitionId(),
                      secondKey.getDBPartitionId());
    }

    /** Compares the byte representation of two OraLoaderKey objects.
     *
     *  The method reads the partition IDs of the objects. These are
     *  the first four bytes of the byte representation of an object.
     *
     *  Bytes are compared by treating them as unsigned values.
     *
     * @param bytes1  first key byte representation
     * @param start1  start position of the partition ID in first key
     * @param length1 length of the key
     * @param bytes2  second key byte representation
     * @param start2  start position of the partition ID in second key
     * @param length2 length of the key
     * @return int, result of comparison.
     *          0, if and only if the partition ids of the keys are equal.
     *          negative value, if partition id of first key is smaller than
     *                          the partition id of the second key.
     *          positive value, if partition id of first key is greater than
     *                          the partition id of the second key.
     */
    public int compare( byte []bytes1, int start1, int length1,
                        byte []bytes2, int start2, int length2 )
    {
      int retVal     = 0;
      // The partition id takes four bytes, so a shorter key cannot hold a complete id.
      if( ( length1 < 4 ) || ( length2 < 4 ) )
        throw new IllegalArgumentException( "Not enough bytes for key" );

      int  partition1 = 0;
      int  partition2 = 0;
      // writeInt stores the id most significant byte first, so comparing bytes in order gives
      // numeric order. For example, 1 is 00 00 00 01 and 256 is 00 00 01 00, and the third byte
      // decides.
      for( int byteIndex = 0; byteIndex < 4; byteIndex++ )
      {
        // The mask maps each signed byte to 0..255 so that bytes of 0x80 and above do not compare
        // as negative.
        partition1 = bytes1[start1 + byteIndex] & 0xff;
        partition2 = bytes2[start2 + byteIndex] & 0xff;
        if( partition1 != partition2 )
        {
          retVal = partition1 < partition2 ? -1: 1;
          break;
        }
      }
      // Bytes after the first four hold the sorting key and are never read here. Equal ids
      // therefore return 0 whatever follows.
      return retVal;
    }

    /**
     * Compares two database partition ids.
     *
     * @param firstPartitionId     A database partition id.
     * @param secondPartitionId    Another database partition id.
     * @return 0 if both parameters are identical.
     *         < 0 if the first database partition id is smaller
     *         > 0 if the first database partition id is larger
     */
    private int compare( int firstPartitionId,
                          int secondPartitionId )
    {
      int retVal = 0;

      if( firstPartitionId != secondPartitionId )
        retVal = firstPartitionId < secondPartitionId ? -1 : 1;

      return retVal;
    }
  }

  /**
   * Writes the partition ID and, if sorting is enabled, the sorting key
   * to the output stream.
   *
   * @param output  output stream
   * @throws IOException
   */
  @Override
  public void write( DataOutput output )
    throws IOException
  {
    // The id must come first as exactly four bytes, because both raw comparators read it at the
    // start offset.
    output.writeInt( m_dbPartId );
    // The static flag must have the same value in the writing and reading JVMs, or the sorting key
    // bytes would be left unread or read past the record.
    if (m_enableSorting)
    {
      m_sortingKey.write( output );
    }
  }

  /**
   * Reads the partition ID and, if sorting is enabled, the sorting key
   * from the given DataInput object into this object.
   *
   * @param input  input stream
   * @throws IOException
   */
  @Override
  public void readFields( DataInput input )
    throws IOException
  {
    // The read order mirrors write: the id first, then the sorting key only when sorting is
    // enabled.
    m_dbPartId = input.readInt();
    if (m_enableSorting)
    {
      m_sortingKey.readFields(input);
    }
  }

  /**
   * Determines if two OraLoaderKey instances have the same content.
   *
   * @param otherObj  another OraLoaderKey object
   * @return boolean, true if and only if the objects have the same DBPartitonId and
   * key components.
   */
  @Override
  public boolean equals( Object otherObj )
  {
    if( this == otherObj )
      return true;
    if (!(otherObj instanceof OraLoaderKey))
      return false;

    OraLoaderKey otherOraLoaderObj = (OraLoaderKey) otherObj;
    boolean resultFlag = (m_dbPartId == otherOraLoaderObj.m_dbPartId);
    // With sorting disabled the sorting key is ignored, matching compare and hashCode.
    if (resultFlag && m_enableSorting)
    {
      resultFlag = getSortingKey().equals(otherOraLoaderObj.getSortingKey());
    }
    return resultFlag;
  }

  /**
   * Returns the Java hash code of this object.
   *
   * The hash code of the partition id is calculated
   * from the hash values of the database partition id and key.
   *
   * @return int, hash code for object
   */
  @Override
  public int hashCode()
  {
    // Example: id 5 with sorting off gives 17 * 37 + 5 = 634. Only the fields used by equals are
    // hashed, so equal keys hash alike.
    int result = (HASH_CONSTANT * HASH_TOTAL) + m_dbPartId;
    if (m_enableSorting && m_sortingKey != null)
    {
      result = (result * HASH_CONSTANT) +
               m_sortingKey.hashCode();
    }
    return result;
  }

  /**
   * Returns the mapper generated key as a readable string.
   *
   * @return String, the database partition id
   */
  @Override
  public String toString()
  {
    // Shows only the partition id, even when a sorting key is present.
    return m_dbPartId + "";
  }

  /**
   *
   * Sets the configuration.
   *
   * @param conf
   *
   */
  @Override
  public void setConf( Configuration conf)
  {
    super.setConf( conf );
    if( conf != null )
    {
      // A null conf leaves the flag unchanged. The flag is static, so this call changes it for
      // every key and comparator in the JVM.
      m_enableSorting = OraLoaderConf.getEnableSortedOutput(conf);
    }
  }

  private static final int HASH_CONSTANT = 17;
  private static final int HASH_TOTAL =  37;
  /**
   * This is one value per JVM, shared by all instances. It is set only through setConf.
   */
  private static boolean m_enableSorting = false;

  /**
   * Writable holder of the sorting key.
   */
  static class SortingKey implements Writable
  {

    void setSortingKey(OraRecordWritable sortingKey)
    {
      // Stores the given object itself, so later changes to that object are seen by this key.
      m_dbKeyWC = sortingKey;
    }
    OraRecordWritable getSortingKey()
    {
      return m_dbKeyWC;
    }

    /** The writable version of a DBKey. The writable key can be
     * serialized by the mapreduce framework unlike other forms of DBKey.
     */
    protected OraRecordWritable m_dbKeyWC = new OraRecordWritable();

    /**
     * Writes the content of the sorting key to the output stream.
     *
     * @param output  output stream
     * @throws IOException
     */
    @Override
    public void write(DataOutput output) throws IOException
    {
      m_dbKeyWC.write(output);
    }
    /**
     * Reads the content from the given DataInput object
     * and set the content of this object.
     *
     * @param input  input stream
     * @throws IOException
     */
    @Override
    public void readFields(DataInput input) throws IOException
    {
      m_dbKeyWC.readFields(input);
    }
    @Override
    public int hashCode()
    {
      // hashCode and equals both delegate to the wrapped OraRecordWritable, so they agree with
      // each other.
      return m_dbKeyWC.hashCode();
    }

  @Override
    public boolean equals(Object other)
    {
      if (this == other)
        return true;
      if (!(other instanceof SortingKey))
        return false;
      SortingKey otherOraSortingKey = (SortingKey) other;

      return m_dbKeyWC.equals(otherOraSortingKey.m_dbKeyWC);
    }
  }

  /**
   * @return OraRecordWritable the object containing the sorting key.
   */
  public OraRecordWritable getSortingKey()
  {
    return m_sortingKey.getSortingKey();
  }

  /** Sets the sorting key in the class
   * @param dbKeyWritable OraRecordWritable object containing the key
   *                      or null if no sorting key is required.
   */
  void setSortingKey(OraRecordWritable dbKeyWritable)
  {
    m_sortingKey.setSortingKey(dbKeyWritable);
  }

  /**
   * Comparator used for sorting records mapper keys which include a
   * DBKey implementation. This class uses the OraLoaderKey.GroupingCompartor
   * to increase the likelihood that keys are grouped together then uses
   * a DBKey implementaiton to sort keys with the same key value.
   */
  static class SortingKeyComparator extends Configured
                                    implements RawComparator<OraLoaderKey>
  {
    /** Comparison implementation for SortingKey objects. The implementation
     * defers comparison to a GroupingComparator instance then uses a DBKey
     * to compare records when the key objects are in the same group.
     *
     * @param k1 OraLoaderKey object
     * @param k2 OraLoaderKey object
     * @return a negative integer, 0, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     */
    @Override
    public int compare(OraLoaderKey k1, OraLoaderKey k2)
    {
      // The partition id decides first, and the database key only breaks ties. Rows therefore end
      // up grouped by partition and ordered within it.
      int cmp = groupingComparator.compare(k1, k2);
      if (cmp != 0)
      {
        return cmp;
      }
      if (!m_enableSorting)
      {
        // Sorting not enabled so these keys are the same.
        return 0;
      }
      return dbKeyComparator.compare(k1.getSortingKey(),k2.getSortingKey());
    }

    /**
     * A public no-argument constructor lets the framework create the comparator reflectively.
     */
    public SortingKeyComparator()
    {

    }

    /** Compares the byte representation of two objects. The implementation
     * uses a GroupingComparator to compare the byte offset which represent
     * the database partition id. When the keys generate the same result we
     * determine that the keys are equivalent unless sorting is enabled.
     * If sorting is enabled the remainder of the comparison is handled by
     * a DBKey instance.
     *
     * @param b1 byte array holding a OraLoaderKey object
     * @param s1 start offset of a OraLoderKey object in b1
     * @param l1 length of a OraLoderKey object in b1
     * @param b2 byte array holding a OraLoderKey object
     * @param s2 start offset of a OraLoderKey object in b2
     * @param l2 length of a OraLoderKey object in b2
     * @return a negative integer, 0, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     */
    @Override
    public int compare( byte [] b1,
                        int s1,
                        int l1,
                        byte [] b2,
                        int s2,
                        int l2 )
    {
      int cmp = this.groupingComparator.compare(b1, s1, l1, b2, s2, l2);
      if (cmp != 0)
      {
        return cmp;
      }
      if (!m_enableSorting)
      {
        // Sorting not enabled so these keys are the same.
        return 0;
      }
      // Skips the four id bytes, leaving the bytes written by SortingKey.write. Both lengths are
      // at least 4, because the grouping comparison above checked them.
      return dbKeyComparator.compare(b1,s1+4,l1-4,b2,s2+4,l2-4);
    }

    @Override
    public void setConf( Configuration conf )
    {
      super.setConf( conf );
      // ReflectionUtils.newInstance calls setConf on each new key, which sets the static sorting
      // flag in the JVM where this comparator runs.
      k1 = ReflectionUtils.newInstance(
                  OraLoaderKey.class, conf);
      k2 = ReflectionUtils.newInstance(
                  OraLoaderKey.class, conf);
    }

    private final GroupingComparator groupingComparator =
                                      new GroupingComparator();
    private final DBKey.DBKeyComparator dbKeyComparator =
                                      new DBKey.DBKeyComparator();
    protected final DataInputBuffer buffer = new DataInputBuffer();
    protected OraLoaderKey k1;
    protected OraLoaderKey k2;
  }
}
