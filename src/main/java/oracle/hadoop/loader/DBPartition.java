package oracle.hadoop.loader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.metadata.TableCompositePartition;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Oracle database partitioning and subpartitioning.
 */
public class DBPartition
{
  static final int MAX_PARTITION_CNT = 1048575;

  private static final Log LOG = LogFactory.getLog(DBPartition.class);

  private int m_partId = 0;
  private int m_subPartId = 0;
  private int m_absFragId = 0;

  private final DBPartitionStrategy topPartitionStrategy;
  private final Map<Integer, DBPartitionStrategy> subPartitionStrategyMap;
  private final DBPartitionStrategy defaultSubPartitionStrategy;
  private final PartitionFragOffsetRecord[] staticPartitionRecords;
  
  /**
   * One comparator instance is shared by all instances; it holds no state.
   */
  private static FragOffsetCompartor fragOffsetComparator  = 
    new FragOffsetCompartor();
  // fragment offset of each statically defined composite partition,
  // keyed by partition number
  private final Map<Integer, PartitionFragOffsetRecord> staticPartitionFragOffsetMap;
           
  final int subpartCountInDynamicPart;
  final int lastStaticallyDefinedPartNum;
  
  final int fragmentsInStaticPartitions;
  private final Table m_table;

  public DBPartition(DBMetadata metaData) throws OraLoaderException
  {
    m_table = metaData.getTable();
    
    if (m_table.isPartitioned())
    {
      if (m_table.isCompositePartition())
      {
        Collection<TableCompositePartition> tpartitions = 
          m_table.getCompositePartitions();       
        topPartitionStrategy = 
          getStrategy(metaData, 
                      m_table.getPartitionType(), m_table.isIntervalPartition(),
                      m_table.getPartitionColumns(), tpartitions);
        subPartitionStrategyMap = new HashMap<Integer, DBPartitionStrategy>();
        for (TableCompositePartition tpartition : tpartitions)
        {
          DBPartitionStrategy subPartitionStrategy =
            getStrategy(metaData, 
                        m_table.getSubpartitionType(), false, 
                        m_table.getSubpartitionColumns(), 
                        tpartition.getSubpartitions());
          subPartitionStrategyMap.put(Integer.valueOf(tpartition.getPartNum()),
                                      subPartitionStrategy);
        }

        DBPartitionStrategy dbps = null;
        // Number of subpartitions every interval-created partition gets; it drives the fragment
        // arithmetic for the dynamic part.
        int intervalSubpartCount = 0;
        
        // interval partitions are subpartitioned by the subpartition
        // template, or else by the default hash subpartition count
        if(m_table.isIntervalPartition())
        {
          Collection<? extends TablePartitionInfo> tte =
            m_table.getTemplateSubPartitions();
          intervalSubpartCount = tte.size();
          if(intervalSubpartCount > 0)
          {

            dbps = getStrategy(metaData,
                               m_table.getSubpartitionType(), false, 
                               m_table.getSubpartitionColumns(), 
                               tte);
          }
          else if(m_table.getSubpartitionType() == Enums.PARTITION_TYPE.HASH)
          {
            intervalSubpartCount = m_table.getDefSubpartitionCount();
            if(intervalSubpartCount == 1)
            {
              dbps = new DBConstantPartitionStrategy(1);
            }
            else
            {
              dbps = 
                  new DBHashPartition(m_table.getSubpartitionColumns(),
                                      metaData.getNLSContext(),
                                      intervalSubpartCount);
            }
          }
        }
        // Without a template or a hash default count, each dynamic partition is treated as having
        // exactly one subpartition, id 1.
        if(dbps == null)
        {
          intervalSubpartCount = 1;
          dbps = new DBConstantPartitionStrategy(1);
        }
        this.defaultSubPartitionStrategy = dbps;
        subpartCountInDynamicPart = intervalSubpartCount;
        
        // lookup structures for the statically defined partitions
        staticPartitionRecords = getPartitionFragOffsetRecords(tpartitions);
        staticPartitionFragOffsetMap = getSubPartitionFragOffsetMap(staticPartitionRecords);
        lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartNum(tpartitions);        
        fragmentsInStaticPartitions = getFragmentsInStaticPartitions(tpartitions);
      }
      else
      {
        Collection<? extends TablePartitionInfo> cpartitions =
          m_table.getPartitions();
        topPartitionStrategy = 
          getStrategy(metaData, m_table.getPartitionType(), 
                      m_table.isIntervalPartition(),
                      m_table.getPartitionColumns(), cpartitions);
        subPartitionStrategyMap = null;
        // Non-composite tables always report subpartition 0, which computeAbsoluteFragmentNum
        // requires for static partitions.
        defaultSubPartitionStrategy = new DBConstantPartitionStrategy(0);
        
        // no subpartition concept
        subpartCountInDynamicPart = 1;
        staticPartitionRecords = null;
        staticPartitionFragOffsetMap = null;
        lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartNum(cpartitions);
        fragmentsInStaticPartitions = getStaticallyDefinedPartitionCount(cpartitions);
      }
    }
    else
    {
      topPartitionStrategy = new DBConstantPartitionStrategy(0);
      subPartitionStrategyMap = null;
      defaultSubPartitionStrategy = topPartitionStrategy;
      subpartCountInDynamicPart = 0;
      staticPartitionRecords = null;
      staticPartitionFragOffsetMap = null;
      lastStaticallyDefinedPartNum = 0;
      fragmentsInStaticPartitions = 0;
    }
  }

  /**
   * Builds the fragment offset of each static composite partition in declaration order, stopping
   * at the first dynamically created one. For example subpartition counts 3, 2, 4 give offsets 0,
   * 3, 5. The offsets ascend, which the binary search in getPartIds depends on.
   */
  private static PartitionFragOffsetRecord[] getPartitionFragOffsetRecords(
    Collection<TableCompositePartition> tsps)
  {
    int fragOffset = 0;
    List<PartitionFragOffsetRecord> records = new ArrayList<PartitionFragOffsetRecord>();
    for(TableCompositePartition tcp: tsps)
    {
      if(!tcp.isPartitionStaticallyDefined())
      {
        break;
      }
      PartitionFragOffsetRecord record = 
        new PartitionFragOffsetRecord(tcp.getPartNum(), fragOffset);
      records.add(record);
      fragOffset += tcp.getSubpartitions().size();
    }
    return records.toArray(new PartitionFragOffsetRecord[records.size()]);
  }
  
  private static Map<Integer,PartitionFragOffsetRecord> getSubPartitionFragOffsetMap(
    PartitionFragOffsetRecord[] records)
  {
    Map<Integer, PartitionFragOffsetRecord> result = 
      new HashMap<Integer, PartitionFragOffsetRecord>();
    for(PartitionFragOffsetRecord record : records)
    {
      result.put(record.partNum, record);
    }
    return result;
  }
        
  /**
   * Counts fragments (subpartitions) before the first dynamic partition; with counts 3, 2, 4 this
   * is 9.
   */
  private static int getFragmentsInStaticPartitions(
    Collection<TableCompositePartition> tsps)
  {
    int i = 0;
    for(TableCompositePartition tcp: tsps)
    {
      if(!tcp.isPartitionStaticallyDefined())
      {
        break;
      }
      i += tcp.getSubpartitions().size(); 
    }
    return i;
  }
  
  private static <TPI extends TablePartitionInfo>
  int getStaticallyDefinedPartitionCount(Collection<TPI> tps)
  {
    int i = 0;
    for(TPI tpi: tps)
    {
      if(!tpi.isPartitionStaticallyDefined())
      {
        break;
      }
      i++; 
    }
    return i;
  }
  
  /**
   * Assumes the first partition is statically defined; if none is, lastStaticPartition stays null
   * and the call throws.
   */
  private static <TPI extends TablePartitionInfo>
  int getLastStaticallyDefinedPartNum(Collection<TPI> tps)
  {
    TablePartitionInfo lastStaticPartition = null;
    for(TablePartitionInfo tpi: tps)
    {
      if(!tpi.isPartitionStaticallyDefined())
      {
        break;
      }
      lastStaticPartition = tpi; 
    }
    return lastStaticPartition.getPartNum();
  }
  
  private static DBPartitionStrategy getStrategy(DBMetadata dbMetaData, 
                                    Enums.PARTITION_TYPE partType, 
                                    boolean isInterval,
                                    Collection<Column> partColumns, 
                                    Collection< ? extends TablePartitionInfo>
                                      partitions) 
  throws OraLoaderException
  {       
    switch(partType)
    {
    case RANGE:
      {
        if(isInterval)
        {
          return 
            new DBIntervalRangePartition(dbMetaData.getTable(), 
                                         partColumns, dbMetaData.getNLSContext(), 
                                         partitions);
        }
        else
        {
          return 
            new DBStaticRangePartition(partColumns, dbMetaData.getNLSContext(), partitions);
        }
      }
    case HASH:
      {
        return new DBHashPartition(partColumns, dbMetaData.getNLSContext(), 
                                   partitions);
      }
    case LIST:
      {
        return new DBListPartition(partColumns, dbMetaData.getNLSContext(), 
                                   partitions);
      }
    default:
      throw new 
        OraLoaderException(OraLoaderException.CODE.PART_ERROR, 
                           OraLoaderMessage.MSG.PART_UNSUPPORTED_PARTITION_TYPE);
    }
  }

  /**
   * Fields are cleared first so that a failure partway leaves no ids from the previous record.
   */
  public void computePartition(final OraLoaderRecord inputRecord)
    throws OraLoaderException
  {
    // reset DB partition and subpartition IDs
    resetPartitionIds();
    
    int partId = topPartitionStrategy.getPartitionId(inputRecord);
    setPartitionId(partId);

    DBPartitionStrategy subPartitionStrategy = null;
    if (subPartitionStrategyMap != null)
    {
      subPartitionStrategy = 
          subPartitionStrategyMap.get(Integer.valueOf(partId));
    }
    if(subPartitionStrategy == null)
    {
      subPartitionStrategy = defaultSubPartitionStrategy;
    }
    try
    {
      int subPartId = subPartitionStrategy.getPartitionId(inputRecord);
      setSubPartitionId(subPartId);
      setAbsoluteFragmentNum(computeAbsoluteFragmentNum(partId, subPartId));
      // Check if the calculated fragment is valid.
      // Could be invalid if the maximum
      // number of subpartitions has been exceeded
      checkORA14299(partId, subPartId);
    }
    catch(OraLoaderException e)
    {
      // For interval tables a missing subpartition key is reported as the partition limit being
      // exceeded, since the target partition was never created.
      if(topPartitionStrategy instanceof DBIntervalRangePartition
         && e.getCode() == OraLoaderException.CODE.PART_KEY_NOT_FOUND)
      {
        // The target partition has not been created because
        // the total number of partitions exceeds 1048575
        LOG.warn(e);
        throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED, e, 
                       OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * Rejects a dynamic fragment whose absolute number would pass MAX_PARTITION_CNT. The long cast
   * keeps the product from overflowing int.
   */
  private void checkORA14299(int partitionId, int subpartitionId)
    throws OraLoaderException
  {
    boolean error = true;
    // First we check whether the error is encountered
    if(partitionId <= lastStaticallyDefinedPartNum) 
    {
      error = false;
    }
    else if(subpartitionId == 0) // zero is not correct at this point
                                 // but by adding 1 the result will be correct
    {
      error = false;
    }
    else if(fragmentsInStaticPartitions +
      ((long)partitionId - lastStaticallyDefinedPartNum) * subpartCountInDynamicPart
      <= MAX_PARTITION_CNT)
    {
      error = false;
    }
    
    if(error)
    {
      // set absolute fragment to 0 
      setAbsoluteFragmentNum(0);
      throw new OraLoaderException(OraLoaderException.CODE.PART_TOTAL_SUBPART_EXCEEDS_MAX, 
              OraLoaderMessage.MSG.PART_TOTAL_SUBPART_EXCEEDS_MAX);
    }
  }
  
  /**
   * Fragments are numbered from 1: static partitions use their offsets, and dynamic partitions
   * follow in blocks of subpartCountInDynamicPart. For example with 9 static fragments, last
   * static part 3 and 4 subparts per dynamic partition, part 5 subpart 2 gives 9 + (5-3-1)*4 + 2 =
   * 15.
   */
  private long computeAbsoluteFragmentNum(int partitionId, int subpartitionId)
  {
    long result = 0L;
    // Decide whether we are in the static or the dynamic part
    if(partitionId <= lastStaticallyDefinedPartNum) 
    {
      // Static part
      if(staticPartitionFragOffsetMap != null)
      {
        PartitionFragOffsetRecord so = staticPartitionFragOffsetMap.get(partitionId);
        return so.fragNumOffset + subpartitionId; 
      }
      else
      {
        // we have a simple list or range partitioning in DB
        if(subpartitionId != 0)
        {
          throw new IllegalStateException("SubpartId should be 0 when table is not composite-partitioned");
        }
        return partitionId;
      }
    }
    
    // Dynamic part
    
    // all static partitions and subpartitions are allocated
    result += fragmentsInStaticPartitions;
    
    result += ((long)partitionId - lastStaticallyDefinedPartNum - 1) * subpartCountInDynamicPart;
    // if the subpartitionId == 0 the calculated fragment will not be valid
    // to avoid problems we pretend that subpartId will be 1
    if(subpartitionId == 0) subpartitionId = 1;
    result += subpartitionId;
    
    return result;
  }
  
 
  /**
   * Inverse of computeAbsoluteFragmentNum; returns {partId, subpartId}. With the numbers above,
   * fragment 15 gives index 6, partition 3 + ceil(6/4) = 5 and subpartition 6 % 4 = 2.
   */
  private int[] getPartIds(int fragId) throws OraLoaderException
  {
    checkId(fragId, "Fragment");
    
    if(fragId < 1)
    {
      throw new IllegalArgumentException(
        "Expecting strictly positive argument");
    }
    int partId = -1;
    int subpartId = -1;
    // Determine whether partition or subpartition belongs to the
    // static or the dynamic part
    if(fragId > fragmentsInStaticPartitions)
    {
      // Fragment is in the dynamic part
      // get dynamic part distance from the first dynamic partition
      int dynamicPartitionIndex =  fragId - fragmentsInStaticPartitions;
      // compute partition ID and subpartition IDs
      partId = lastStaticallyDefinedPartNum + 
        (int)Math.ceil((double)dynamicPartitionIndex / subpartCountInDynamicPart);
      if(staticPartitionRecords == null)
      {
        // There is no composite partitioning in DB
        subpartId = 0;
      }
      else
      {
        subpartId = dynamicPartitionIndex % subpartCountInDynamicPart;
        // A zero remainder means the last subpartition of the block, not subpartition 0.
        if(subpartId == 0) subpartId = subpartCountInDynamicPart;
      }
    }
    else
    {
      // the absolute fragment number is in the static part
      if(staticPartitionRecords == null)
      {
        // There is no composite partitioning in DB
        partId = fragId;
        subpartId = 0;
      }
      else 
      {
        // Find partition record that corresponds to the fragmentId.
        // The attributes of the search record are
        // 1) partition number, which will be ignored
        // 2) fragment offset, which is the search key 
        PartitionFragOffsetRecord searchRecord = 
          new PartitionFragOffsetRecord(-1, fragId);
        // The search key is fragId, while offsets are zero-based. An exact hit at index res means
        // fragId equals the start of record res, which is the last fragment of the record before
        // it, hence res - 1. With offsets 0, 3, 5, fragment 3 hits index 1, giving partition
        // record 0 and subpartition 3.
        int res = Arrays.binarySearch(this.staticPartitionRecords, 
                                      searchRecord, fragOffsetComparator);
        PartitionFragOffsetRecord partitionRecord;
        if(res > 0)
        {
          partitionRecord = staticPartitionRecords[res - 1];
        }
        else
        {
          // -res - 1 would give the position at which
          // the SearchRecord could be inserted in the sorted array.
          // The record that precedes it (at insertPos - 1) is what 
          // we are looking for
          res = -res - 1 - 1;
          partitionRecord = staticPartitionRecords[res];
        }
        // the offset from the first subpartition
        partId = partitionRecord.partNum;
        subpartId = fragId - partitionRecord.fragNumOffset;
      }
    }
    return new int[]{partId, subpartId};
  }

  
  /**
   * Gets the partition name of the target fragment.
   *
   * @param fragId 1-based global index target fragment
   * (1 for the first table partition, 2 for the second, etc). 
   *
   * @return Partition name.
   */
  public String getPartitionName(int fragId) throws OraLoaderException
   {
     String partNameOrSubPartName = null;
     // Interval-partitioned tables return null because their partition names are not resolved
     // here.
     if (!m_table.isIntervalPartition())
     {
       // for regular partitioning
       if (m_table.isCompositePartition())
       {
         // The fragment just computed by computePartition can reuse the stored ids instead of
         // being decoded again.
         if (fragId == m_absFragId)
         {
           int partId    = getPartitionId();
           int subPartId = getSubPartitionId();
           partNameOrSubPartName = 
             m_table.getSubPartitionName(partId, subPartId);
         }
         else
         {
           int[] ids = getPartIds(fragId);
           int partId    = ids[0];
           int subPartId = ids[1];
           partNameOrSubPartName = 
             m_table.getSubPartitionName(partId, subPartId);
         }
       }
       else if (m_table.isPartitioned())
       {
         partNameOrSubPartName = m_table.getPartitionName(fragId);
       }
     }

     return partNameOrSubPartName;
   }

  /**
   * Gets storage size for the named table or partition
   *
   * @param defaultSize Default table size in bytes if the table is not partitioned or
   *                    there is an error
   * @param fragId 1-based global index target fragment
   * (1 for the first table partition, 2 for the second, etc). 
   * @param explicitTrace Enable explicit tracing
   *
   * @return Size in bytes.
   */
  public long getStorageEstimate(int fragId, long defaultSize, boolean explicitTrace)
  {
    long partSize = defaultSize;
    if (m_table.isCompositePartition())
    {
      if (fragId == m_absFragId)
      {
        int partId = getPartitionId();
        int subPartId = getSubPartitionId();
        partSize = m_table.getSubPartitionStorageEstimate(partId, subPartId, defaultSize, explicitTrace);
      }
      else
      {
        try
        {
          int[] ids = getPartIds(fragId);
          int partIndex = ids[0];
          int subPartIndex = ids[1];
          partSize = m_table.getSubPartitionStorageEstimate(partIndex, subPartIndex, defaultSize, explicitTrace);
        }
        catch(OraLoaderException e)
        {
          // Decoding failures are logged and the default size is returned instead.
          LOG.warn("getStorageEstimate: getPartIds: " + e);
        }
      }
    }
    else if (m_table.isPartitioned())
    {
      partSize = m_table.getPartitionStorageEstimate(fragId, defaultSize, explicitTrace);
    }

    return partSize;
  }

  private void setPartitionId(int partId) throws OraLoaderException {
    checkId(partId, "Partition");
    if (LOG.isDebugEnabled ())
    {
      LOG.debug("Setting DB partition ID " + partId);
    }
    m_partId = partId;
  }

  private void setSubPartitionId(int subPartId) throws OraLoaderException {
    checkId(subPartId, "Subpartition");
    
    if (LOG.isDebugEnabled ())
    {
      LOG.debug("Setting DB subpartition ID " + subPartId);
    }
    
    m_subPartId = subPartId;
  }

  private void setAbsoluteFragmentNum(long fragId) throws OraLoaderException {
    checkId(fragId, "Fragment");

    if (LOG.isDebugEnabled ())
    {
      LOG.debug("Setting DB Fragment# " + fragId);
    }
    
    // checkId bounds the value to MAX_PARTITION_CNT, so the int cast cannot truncate.
    m_absFragId = (int)fragId;
  }

  /**
   * Valid ids lie in 0..MAX_PARTITION_CNT; negatives are internal errors, while larger ids report
   * the partition limit.
   */
  private void checkId(long id, String kind)
    throws OraLoaderException
  {
    if (id < 0)
    {
      String errorMsg =
        "Invalid DB " + kind + " ID " + id;
      LOG.error(errorMsg);
      throw new OraLoaderException(OraLoaderException.CODE.INTERNAL,
                                   OraLoaderMessage.MSG.INTERNAL_ERROR, errorMsg);
    }
    else if(id > MAX_PARTITION_CNT)
    {
      String errorMsg = 
        kind + " exceeds maximum number of partitions.";
      LOG.warn(errorMsg);
      throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED, 
                                   OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
    }
  }

  public int getDBPartitionId()
  {
    return m_absFragId;
  }

  private int getPartitionId()
  {
    return m_partId;
  }

  private int getSubPartitionId()
  {
    return m_subPartId;
  }

  private void resetPartitionIds ()
  {
    m_partId    = 0;
    m_subPartId = 0;
    m_absFragId = 0;
  }
  
  static 
  Iterator<byte[]> decodeVariableLengthEncodedList(byte[] _encoded)
  {
    return new VarLenDecoderIterator(_encoded);
  }

  /**
   * Iterates length-prefixed tokens: a byte below 0x80 is the length itself, bytes 0x80 up to 0xFA
   * start a two-byte length, and the reserved markers from 0xFB upward yield an empty token with
   * no payload.
   */
  private static class VarLenDecoderIterator implements Iterator<byte[]>
  {
      final ByteBuffer bb;
      static final int KKPAMKEYLMAX  = 4096; // filter off tokens longer than 4096 bytes. this is the definied limit on key length.
      static final int KDKLBLEN      = 0x80; 
      static final int KDKLRSRV      = 0xFB; /* NULL or MAXValue is omitted for RANGE */
      static final int KDKLTERM      = 0xFE;
      static final int KDKLNULL      = 0xFF;
      static final int ONE_BYTE_MASK = 0xFF;
      
      private int getNextUnignedByte()
      {
        // Converts the signed byte to 0..255.
        return (ONE_BYTE_MASK + 1 + this.bb.get()) & ONE_BYTE_MASK;
      }
      
      private int parseNextLength()
      {
        int lenOrByte = getNextUnignedByte();
        int len = 0;
        if(lenOrByte < KDKLBLEN)
        {
          len = lenOrByte;
        } 
        else if(lenOrByte < KDKLRSRV)
        {
          /*
           * KDKLBLEN <= lenOrByte < KDKLRSRV
           * Two-byte length: the first byte minus KDKLBLEN is
           * the high byte, the next byte is the low byte.
           */
          len          = ((lenOrByte - KDKLBLEN ) << 8 ); // subtract KDKLBLEN from lenOrByte
          len         +=  getNextUnignedByte();
          // The two-byte form can reach about 31k, so the limit guards allocation on malformed
          // input.
          if(len > KKPAMKEYLMAX)
          {
            // Precautionary check; also prevents allocating a large
            // buffer if the list is encoded wrongly.
            throw new IllegalStateException("Token length exceeds " + KKPAMKEYLMAX);
          }
        }
        else 
          /*
           * NULL or MAXValue is omitted for RANGE
           */
          len = 0; /* empty partition key value */
        return len;
      }
  
      public VarLenDecoderIterator(byte[] bytes)
      {
        this(ByteBuffer.wrap(bytes));
      }
  
      public VarLenDecoderIterator(ByteBuffer bb)
      {
        this.bb = bb;
      }

    @Override
    public boolean hasNext()
    {
      return this.bb.hasRemaining();
    }

    @Override
    public byte[] next()
    {
      if(!hasNext())
      {
        throw new IllegalStateException("Call to next() after !hasNext()");
      }
      int bytesNeeded = parseNextLength();
      // Zero-length tokens share one empty array rather than allocating.
      byte[] result = DBColumn.EMPTY_BYTES;
      if(bytesNeeded != 0)
      {
        result = new byte[bytesNeeded];
        this.bb.get(result);
      } 
      return result;
    }
    
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Data structure to remember the fragment offset
   * of each composite partition.
   * The fragment offset is what's left to add to the  
   * subpartition position in the subpartition position 
   * in order to calculate the absolute fragment id.
   */
  private static class PartitionFragOffsetRecord
  {
    final int partNum;
    final int fragNumOffset;

    public PartitionFragOffsetRecord(int partNum, int fragNumOffset)
    {
      this.partNum = partNum;
      this.fragNumOffset = fragNumOffset;
    }
  }

  /**
   * Fragment offset comparator
   */
  private static class FragOffsetCompartor
    implements Comparator<PartitionFragOffsetRecord>
  {
    @Override
    public int compare(PartitionFragOffsetRecord hr1, PartitionFragOffsetRecord hr2)
    {
      if(hr1.fragNumOffset > hr2.fragNumOffset)
      {
        return 1;
      }
      else if(hr1.fragNumOffset < hr2.fragNumOffset)
      {
        return -1;
      }
      else
      {
        return 0;
      }
    }
  }

}
