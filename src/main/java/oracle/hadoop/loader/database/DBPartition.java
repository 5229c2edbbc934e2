/*
 * Maps a row's partition key and subpartition key to the table's partition number, subpartition
 * number and a 1-based absolute fragment number, and maps a fragment number back to a partition
 * name or a storage estimate. The constructor picks one top-level strategy from the partition
 * type. For composite tables it also builds one subpartition strategy per listed partition, plus a
 * default for partition numbers missing from that map, and it precomputes fragment offsets for the
 * leading run of statically defined partitions. computePartition must run for a row before
 * getDBPartitionId reads its result. The same stored IDs also serve as a shortcut in
 * getPartitionName and getStorageEstimate.
 */
package oracle.hadoop.loader.database;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.metadata.TableCompositePartition;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBPartition
{
  private final static Log LOG = LogFactory.getLog(DBPartition.class);

  /**
   * These three hold the result of the latest computePartition call and are zeroed at its start;
   * m_absFragId is what getDBPartitionId returns.
   */
  private int m_partId     = 0; // Partition ID
  private int m_subPartId  = 0; // Sub-Partition ID
  private int m_absFragId  = 0; // Absolute Fragment Number

  private DBContext m_dbContext;

  /**
   * Inclusive upper bound that checkId enforces on partition, subpartition and fragment numbers;
   * checkORA14299 also applies it to the full fragment block of a dynamic partition.
   */
  static final int MAX_PARTITION_CNT        = 1048575;

  /**
   * subPartitionStrategyMap is null unless the table is composite, and defaultSubPartitionStrategy
   * covers any partition number with no entry in it.
   */
  private final DBPartitionStrategy topPartitionStrategy;
  private final Map<Integer, DBPartitionStrategy> subPartitionStrategyMap;
  private final DBPartitionStrategy defaultSubPartitionStrategy;
  /**
   * @param metadata
   * @throws OraLoaderException
   */
  public DBPartition(DBMetadata metadata, DBContext dbContext)
  throws OraLoaderException
  {
    m_table = metadata.getTable();
    m_dbContext = dbContext;
    if(m_table.isPartitioned()) {
      if (m_table.isCompositePartition()) {
        Collection<TableCompositePartition> compositeParts = m_table.getCompositePartitions();
        topPartitionStrategy = getStrategy(metadata,
                                           m_table.getPartitionType(),
                                           m_table.isIntervalPartition(),
                                           m_table.getPartitionColumns(),
                                           compositeParts);
        subPartitionStrategyMap = new HashMap<Integer, DBPartitionStrategy>();
        for (TableCompositePartition tcp : compositeParts) {
            // Subpartition strategies are never interval-based, so false is passed, and each is
            // built only from that partition's own subpartition list.
            DBPartitionStrategy subpartitionStrategy = getStrategy (metadata,
                                                                    m_table.getSubpartitionType(),
                                                                    false,
                                                                    m_table.getSubpartitionColumns(),
                                                                    tcp.getSubpartitions());
            // Keyed by partition number, which is the partId that computePartition looks up.
            subPartitionStrategyMap.put(tcp.getPartNum(), subpartitionStrategy);
        }
        DBPartitionStrategy defSubpartStrategy = null;
        int subpartCont = 0;
        // Only interval tables can produce partitions past the listed ones. For them the default
        // prefers the template subpartitions, then a HASH default count, and otherwise falls
        // through to a single constant subpartition.
        if(m_table.isIntervalPartition()) {
          Collection<? extends TablePartitionInfo> dynamicDefSubparts = m_table.getTemplateSubPartitions();
          subpartCont = dynamicDefSubparts.size();
          if (subpartCont > 0) {
             defSubpartStrategy = getStrategy(metadata,
                                              m_table.getSubpartitionType(),
                                              false,
                                              m_table.getSubpartitionColumns(),
                                              dynamicDefSubparts);
          }
          else {
              if (m_table.getSubpartitionType() == Enums.PARTITION_TYPE.HASH) {
                  subpartCont = m_table.getDefSubpartitionCount();
                  // A count of 1 needs no hashing, so a constant strategy built with 1 is used
                  // instead.
                  if (subpartCont == 1) {
                      defSubpartStrategy = new DBConstantPartitionStrategy(1);
                  }
                  else {
                      defSubpartStrategy = new DBHashPartition(m_table.getSubpartitionColumns(), m_dbContext, subpartCont);
                  }
              }
          }
        }
        // Every case not handled above, including every non-interval composite table, ends here
        // with a subpartition count of 1.
        if (defSubpartStrategy == null) {
            subpartCont = 1;
            defSubpartStrategy = new DBConstantPartitionStrategy(1);
        }
        defaultSubPartitionStrategy = defSubpartStrategy;

        // Fragment stride of each partition past the static ones, used by
        // computeAbsoluteFragmentNum, getPartIds and checkORA14299.
        subpartCountInDynamicPart = subpartCont;

        // All four values depend only on the leading run of statically defined partitions, taken
        // in collection order.
        staticPartitionRecords = getPartitionFragOffsetRecords(compositeParts);
        staticPartitionFragOffsetMap = getSubPartitionFragOffsetMap(staticPartitionRecords);
        lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartNum(compositeParts);
        fragmentsInStaticPartitions =  getFragmentsInStaticPartitions(compositeParts);
      }
      else {
        Collection<? extends TablePartitionInfo> parts = m_table.getPartitions();
        topPartitionStrategy = getStrategy(metadata,
                                           m_table.getPartitionType(),
                                           m_table.isIntervalPartition(),
                                           m_table.getPartitionColumns(),
                                           parts);
        subPartitionStrategyMap = null;
        defaultSubPartitionStrategy = new DBConstantPartitionStrategy(0);
        // With stride 1, each partition past the static ones is one fragment, and
        // fragmentsInStaticPartitions is just the count of leading static partitions.
        subpartCountInDynamicPart = 1;
        staticPartitionRecords = null;
        staticPartitionFragOffsetMap = null;
        lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartNum(parts);
        fragmentsInStaticPartitions =  getStaticallyDefinedPartitionCount(parts);
      }
    }
    else {
      // A non-partitioned table shares one strategy for both levels and has zero counts, so
      // computeAbsoluteFragmentNum always takes its static branch with no offset map.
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
   * Walks partitions in collection order up to the first one that is not statically defined,
   * recording for each the number of fragments before it. For example, partitions with 3 and 2
   * subpartitions get offsets 0 and 3, so the offsets ascend as the binary search in getPartIds
   * needs.
   */
  private static PartitionFragOffsetRecord[] getPartitionFragOffsetRecords(Collection<TableCompositePartition> parts) {
    List<PartitionFragOffsetRecord> partitionRecords = new ArrayList<PartitionFragOffsetRecord>();
    int fragNumOffset = 0;
    for (TableCompositePartition ctp : parts) {
      if (ctp.isPartitionStaticallyDefined()) {
        partitionRecords.add(new PartitionFragOffsetRecord(ctp.getPartNum(), fragNumOffset));
        fragNumOffset += ctp.getSubpartitions().size();
      }
      else {
        // we may encounter some non-static partitions at the end
        break;
      }
    }
    return partitionRecords.toArray(new PartitionFragOffsetRecord[partitionRecords.size()]);
  }

  /**
   * Indexes the same records by partition number, so computeAbsoluteFragmentNum can fetch an
   * offset directly without searching.
   */
  private static Map<Integer, PartitionFragOffsetRecord> getSubPartitionFragOffsetMap(PartitionFragOffsetRecord[] staticPartitionRecords) {
      Map<Integer, PartitionFragOffsetRecord> result = new HashMap<Integer, PartitionFragOffsetRecord>();
      for (PartitionFragOffsetRecord recoed : staticPartitionRecords) {
          result.put(recoed.partNum, recoed)  ;
      }
      return result;
  }

  /**
   * Total subpartitions across the leading static partitions; for the 3 and 2 example this is 5,
   * which is also the last static fragment number.
   */
  private static int getFragmentsInStaticPartitions(Collection<TableCompositePartition> parts) {
    int fragNumOffset = 0;
    for (TableCompositePartition ctp : parts) {
      if (ctp.isPartitionStaticallyDefined()) {
        fragNumOffset += ctp.getSubpartitions().size();
      }
      else {
        // we may encounter some non-static partitions at the end
        break;
      }
    }
    return fragNumOffset;
  }

  /**
   * Non-composite counterpart of getFragmentsInStaticPartitions: one fragment per leading static
   * partition.
   */
  private static <TPI extends TablePartitionInfo> int getStaticallyDefinedPartitionCount(Collection<TPI> parts) {
    int count = 0;
    for (TPI ctp : parts) {
      if (ctp.isPartitionStaticallyDefined()) {
        count++;
      }
      else {
        // we may encounter some non-static partitions at the end
        break;
      }
    }
    return count;
  }

  /**
   * Returns the part number of the last partition before the first non-static one; partition
   * numbers above it are treated as dynamic everywhere else in this class.
   */
  private static <TPI extends TablePartitionInfo> int getLastStaticallyDefinedPartNum(Collection<TPI> parts) {
    TablePartitionInfo lastPartition = null;
      for (TablePartitionInfo ctp : parts) {
        if (ctp.isPartitionStaticallyDefined()) {
          lastPartition = ctp;
        }
        else {
          // we may encounter some non-static partitions at the end
          break;
        }
      }
      return lastPartition.getPartNum();
  }
  private final Table m_table;

  /**
   * Create partition strategy
   * @throws OraLoaderException
   */
  private DBPartitionStrategy getStrategy(DBMetadata metadata,
                                          Enums.PARTITION_TYPE partType,
                                          boolean isInterval,
                                          Collection<? extends IColumn> partitionColumns,
                                          Collection<? extends TablePartitionInfo> parts)
  throws OraLoaderException
  {

    DBPartitionStrategy partition = null;

    // Only RANGE has an interval variant; any type other than RANGE, HASH or LIST raises
    // PART_UNSUPPORTED_PARTITION_TYPE.
    switch (partType) {
    case RANGE:
      if (isInterval) {
        partition = new DBIntervalRangePartition(metadata.getTable(), partitionColumns, m_dbContext, parts);
      }
      else {
        partition = new DBStaticRangePartition(partitionColumns, m_dbContext, parts);
      }
      break;
    case HASH:
      partition = new DBHashPartition(partitionColumns, m_dbContext, parts);
      break;
    case LIST:
      partition = new DBListPartition(partitionColumns, m_dbContext, parts);
      break;
    default:
      throw new OraLoaderException(
        OraLoaderException.CODE.PART_ERROR,
        OraLoaderMessage.MSG.PART_UNSUPPORTED_PARTITION_TYPE);
    }
    return partition;
  }

  final int subpartCountInDynamicPart;
  final int lastStaticallyDefinedPartNum;
  final int fragmentsInStaticPartitions;
  private final PartitionFragOffsetRecord[] staticPartitionRecords;
  /**
   * Holds no state, so one shared instance serves every DBPartition.
   */
  private static FragOffsetCompartor fragOffsetComparator = new FragOffsetCompartor();
  private final Map<Integer, PartitionFragOffsetRecord> staticPartitionFragOffsetMap;

  /**
   * Resolves both partitioning levels for one row and stores the partition, subpartition and
   * fragment numbers. Whenever this throws, m_absFragId is left at 0, because it is reset first,
   * checkId throws before assigning, and checkORA14299 clears it before throwing.
   */
  public void computePartition(TableRow.RowKey partKey, TableRow.RowKey subpartKey)
  throws OraLoaderException
  {
    // Reset partition IDs
    resetPartitionIds();

    // Get Partition ID
    int partId = topPartitionStrategy.getPartitionId(partKey);
    setPartitionId(partId);

    // Get SubPartition ID
    // find proper strategy for subpartition
    DBPartitionStrategy subPartitionStrategy = null;
    // Listed composite partitions use their own subpartition strategy; any other partition number,
    // including every one on non-composite or non-partitioned tables, falls back to the default.
    if (subPartitionStrategyMap != null) {
        subPartitionStrategy = subPartitionStrategyMap.get(partId);
    }
    if (subPartitionStrategy == null) {
        subPartitionStrategy = defaultSubPartitionStrategy;
    }
    int subPartId = 0;
    try {
        subPartId = subPartitionStrategy.getPartitionId(subpartKey);
    }
    catch(OraLoaderException oe) {
        // Partition has reached its maximum number of partitions, so exeception may easily happen on interval range partitioning
        if (topPartitionStrategy instanceof DBIntervalRangePartition) {
            // Only a missing key under an interval top-level strategy is translated to
            // PART_MAX_PARTITION_EXCEEDED, with the original kept as cause; every other failure
            // propagates unchanged.
            if (OraLoaderException.CODE.PART_KEY_NOT_FOUND  == oe.getCode()) {
                LOG.warn(oe);
                throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                                             oe,
                                             OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
            }
        }
        //else re throw original exeption
        throw oe;
    }
    setSubPartitionId(subPartId);

    // Compute absolute fragment #
    long fragmentNum = computeAbsoluteFragmentNum(partId, subPartId);
    setAbsoluteFragmentNum(fragmentNum);

    checkORA14299(partId, subPartId);
  }

  /**
   * Rejects a row in a dynamic subpartitioned partition whose full fragment block would pass
   * MAX_PARTITION_CNT, even when the row's own fragment does not. For example, 10 static
   * fragments, last static partition 5, stride 4 and partition 7 give 10 + 2 * 4 = 18, the last
   * fragment of partition 7.
   */
  private void checkORA14299(int partId, int subPartId) throws OraLoaderException {
      // make sure we don't exceed MAX_PARTITION_CNT partitions/subpartitions limit
      // essentially, we need to check whether we are jumping over MAX limit into dynamic partitioning space
      if (partId > lastStaticallyDefinedPartNum) {
          // Subpartition 0 means a non-composite table, whose single fragment per partition equals
          // this block end and was already checked by setAbsoluteFragmentNum.
          if (subPartId != 0) {
              long finalFragNum = fragmentsInStaticPartitions + (long)(partId - lastStaticallyDefinedPartNum) * subpartCountInDynamicPart;
              if (finalFragNum > MAX_PARTITION_CNT) {
                  // Clears the stored fragment so getDBPartitionId does not report the rejected
                  // one.
                  setAbsoluteFragmentNum(0);
                  throw  new OraLoaderException(
                      OraLoaderException.CODE.PART_TOTAL_SUBPART_EXCEEDS_MAX,
                      OraLoaderMessage.MSG.PART_TOTAL_SUBPART_EXCEEDS_MAX);
              }
          }
      }
  }


  /**
   * Returns a 1-based fragment number; dynamic partitions follow all static fragments in blocks of
   * subpartCountInDynamicPart. For example, 10 static fragments, last static partition 5, stride
   * 4, and partition 7 with subpartition 3 give 10 + 1 * 4 + 3 = 17.
   */
  private long computeAbsoluteFragmentNum(int partId, int subPartId) {
    // Return Oracle fragment number starting with 1
    long fragNum = 0;
    if (partId > lastStaticallyDefinedPartNum) {
        // dynamically created partition
        fragNum = fragmentsInStaticPartitions + (long)(partId - lastStaticallyDefinedPartNum - 1) * subpartCountInDynamicPart;
        // For a non-composite table with 5 static partitions, partition 7 becomes 5 + 1 * 1 + 1 =
        // 7.
        if (subPartId == 0) {
            // partitioned table (non-subpartitioned), add default subpartition value
            subPartId = 1;
        }
    }
    else {
      // static partition
      if (staticPartitionFragOffsetMap == null) {
        // non-subpartitioned partitioned table
        fragNum = partId;
        // Static partitions of a non-composite table, and the non-partitioned case, use the
        // partition number itself as the fragment number.
        if (subPartId != 0) {
           throw new IllegalStateException("SubpartId should be 0 when table is not composite-partitioned");
        }
      }
      else {
        // Static composite partition: its offset plus the 1-based subpartition number, so offset 3
        // with subpartition 2 gives fragment 5.
        PartitionFragOffsetRecord partitionOffsetRecord = staticPartitionFragOffsetMap.get(partId);
        fragNum = partitionOffsetRecord.fragNumOffset;
      }
    }
    return fragNum + subPartId;
  }

  /**
   * Inverse of computeAbsoluteFragmentNum, returning {partition, subpartition}; checkId rejects
   * negative and too large values first, then 0 is rejected here.
   */
  private int[] getPartIds(int fragId)
  throws OraLoaderException {
      checkId(fragId, "Fragment");
      if (fragId < 1) {
          throw new IllegalArgumentException("Expecting strictly positive argument");
      }
      int partId = 0;
      int subPartId = 0;
      if (fragId > this.fragmentsInStaticPartitions) {
          fragId -= this.fragmentsInStaticPartitions;
          // Ceiling division puts remaining fragments 1 to 4 in the first dynamic partition when
          // the stride is 4. For example, fragment 17 after 10 static fragments leaves 7, giving
          // partition 5 + 2 = 7.
          partId = lastStaticallyDefinedPartNum + (int)Math.ceil( (double)fragId / (double)subpartCountInDynamicPart);
          if (staticPartitionRecords == null) {
              subPartId = 0;
          }
          else {
              // A remainder of 0 is the last subpartition of the block: 7 % 4 gives 3, while 8
              // maps to 4.
              subPartId = fragId % subpartCountInDynamicPart;
              if (subPartId == 0) {
                  subPartId  = subpartCountInDynamicPart;
              }
          }
      }
      else {
          if (staticPartitionRecords == null) {
              partId = fragId;
              subPartId = 0;
          }
          else {
              // The probe carries only an offset, since the comparator ignores partNum.
              PartitionFragOffsetRecord lookFor = new PartitionFragOffsetRecord(-1, fragId);
              int searchResult = Arrays.binarySearch(staticPartitionRecords, lookFor, fragOffsetComparator);
              PartitionFragOffsetRecord partitionOffsetRecord = null;
              // A hit at index i means fragId equals the offset of record i, which is the last
              // fragment of the previous partition: with offsets [0, 3], fragment 3 resolves to
              // the first partition, subpartition 3. Index 0 cannot hit, because its offset is 0.
              // A miss uses the record before the insertion point: fragment 4 has insertion point
              // 2, giving the second partition, subpartition 4 - 3 = 1.
              if (searchResult > 0)  { 
                  // Fragment is an offset
                  partitionOffsetRecord = staticPartitionRecords[searchResult -1];
              }
              else {
                  // Fragmnt is strictly within partition range
                  partitionOffsetRecord = staticPartitionRecords[  - searchResult - 1 - 1];
              }
              partId = partitionOffsetRecord.partNum;
              subPartId = fragId - partitionOffsetRecord.fragNumOffset;
          }
      }
      return new int[] {partId, subPartId};
  }
  
  /**
   * Returns null for interval and non-partitioned tables. On composite tables, a fragment equal to
   * the latest computePartition result reuses the stored IDs and skips the search in getPartIds;
   * on other partitioned tables the fragment number is passed straight through as the partition
   * number.
   */
  public String getPartitionName(int fragNum)
  throws OraLoaderException {
      if (m_table.isIntervalPartition()) {
          return null;
      }
      if (m_table.isCompositePartition()) {
          if (fragNum == m_absFragId) {
              return  m_table.getSubPartitionName(getPartitionId(), getSubPartitionId());              
          }
          else {
              int[] partIds = getPartIds(fragNum);
              return m_table.getSubPartitionName(partIds[0], partIds[1]);   
          }
      }
      else if (m_table.isPartitioned())  {
          return m_table.getPartitionName(fragNum);        
      }
      return null;
  }
  
  /**
   * Same lookup as getPartitionName but without the interval case; an OraLoaderException from
   * getPartIds, such as for a negative or too large fragment, is logged and defaultValue is
   * returned.
   */
  public long getStorageEstimate(int fragNum, long defaultValue, boolean curr) {
      if (m_table.isCompositePartition()) {
          if (fragNum == m_absFragId) {
              return m_table.getSubPartitionStorageEstimate(getPartitionId(), getSubPartitionId(), defaultValue, curr);
          }
          try {
              int[] partIds = getPartIds(fragNum);
              return m_table.getSubPartitionStorageEstimate(partIds[0], partIds[1], defaultValue, curr);
          }
          catch (OraLoaderException oe) {
              LOG.warn("getStorageEstimate: getPartIds: " + oe);
              return defaultValue;
          }
      }
      else if (m_table.isPartitioned())  {
          return m_table.getPartitionStorageEstimate(fragNum, defaultValue, curr);        
      }
      return defaultValue;
  }

  /**
   * Set partition ID.
   * @param partId
   * @throws OraLoaderException
   */
  private void setPartitionId(int partId)
  throws OraLoaderException
  {
    checkId(partId, "Partition");

    if (LOG.isDebugEnabled()) {
      LOG.debug(
        "Setting DB partition ID " + Integer.toString(partId));
    }

    m_partId = partId;
  }

  /**
   * Set subpartition ID.
   * @param subPartId
   * @throws OraLoaderException
   */
  private void setSubPartitionId(int subPartId)
  throws OraLoaderException
  {
    checkId(subPartId, "Subpartition");

    if (LOG.isDebugEnabled()) {
      LOG.debug(
        "Setting DB subpartition ID " + Integer.toString(subPartId));
    }

    m_subPartId = subPartId;
  }

  /**
   * Set Absolute Fragment #.
   * @param fragNum
   * @throws OraLoaderException
   */
  private void setAbsoluteFragmentNum(long fragNum)
  throws OraLoaderException
  {
    // Checked as a long before the int cast, so any value that passes fits in an int unchanged.
    checkId(fragNum, "Fragment");

    if (LOG.isDebugEnabled()) {
      LOG.debug("Setting DB Fragment# " + fragNum);
    }

    m_absFragId = (int)fragNum;
  }

  /**
   * Check ID.
   * @param id
   * @throws OraLoaderException
   */
  private void checkId(long id, String msgKey)
  throws OraLoaderException
  {
    // Valid IDs run from 0 to MAX_PARTITION_CNT inclusive; negatives are internal errors, while
    // values above the limit get the same partition-limit code that computePartition raises.
    if (id < 0) {
      String sMesg = "Invalid DB " + msgKey + " ID " + id;
      LOG.error(sMesg);

      throw new OraLoaderException(OraLoaderException.CODE.INTERNAL,
                                   OraLoaderMessage.MSG.INTERNAL_ERROR,
                                   sMesg);
    }
    if (id > MAX_PARTITION_CNT) {
        String sMesg = msgKey+" exceeds maximum number of partitions.";
        LOG.warn(sMesg);
        
        throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                                     OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
    }
  }

  /**
   * Get Oracle Fragment Number.
   * @return int
   */
  public int getDBPartitionId()
  {
    return m_absFragId;
  }

  /**
   * Get Partition ID.
   * @return int
   */
  private int getPartitionId()
  {
    return m_partId;
  }

  /**
   * Get Subpartition ID.
   * @return int
   */
  private int getSubPartitionId()
  {
    return m_subPartId;
  }

  /**
   * Runs at the start of each computePartition call, so nothing from the previous row carries into
   * the new one.
   */
  private void resetPartitionIds()
  {
    m_partId    = 0;
    m_subPartId = 0;
    m_absFragId = 0;
  }

   /**
    * Builds a row key over the given columns by creating a throwaway table whose only key,
    * partKey, spans every column, then filling one row and reading that key back. Fewer values
    * than columns raises INTERNAL, extra values are ignored, and empty or null values are stored
    * as null.
    */
   static TableRow.RowKey createHiboundRowKey(DBContext dbc, Collection<? extends IColumn> columns,
           Iterator<byte[]> decodedValues) throws OraLoaderException
   {
     Map<String,IKey> mkeys = new HashMap<String,IKey>(1);
     List<IColumn> cols = new ArrayList<IColumn>(columns.size());
     cols.addAll(columns);
     mkeys.put("partKey", new KeyImpl(cols));
     TableImpl table = new TableImpl(dbc, null, null, cols, mkeys);
     TableRow tr = new TableRowBuilder(dbc, table).createTableRow();
     TableRow.TableRowWritable trw = tr.unwrap(null);
     int colNum = columns.size();
     for (int i = 0 ; i < colNum; i++) {
         if (!decodedValues.hasNext()) {
             throw new OraLoaderException(
                                            OraLoaderException.CODE.INTERNAL,
                                            OraLoaderMessage.MSG.INTERNAL_ERROR,
                                            "Hiboundval list length is " + i + " instead of " + colNum);
         }
         byte[] value = decodedValues.next();
         trw.setBytes(i, !isNull(value) ? value : null);
     }
     tr.wrap(trw);
     return tr.getRowKey("partKey");
   }

   /**
   *
   * @param bytes null or byte[] with 0 length represents NULL value in an OracleIndex
   * @return true if bytes is used to represent a NULL value in an OracleIndex
   */
  private static boolean isNull(byte [] bytes) {
    return null == bytes || 0 == bytes.length;
  }

    /**
     * Splits a length-prefixed byte list into one token per next() call, reading forward from the
     * buffer's current position until no bytes remain; it cannot be restarted.
     */
    private static class VarLenDecoderIterator implements Iterator<byte[]> {
        static final int KKPAMKEYLMAX = 4096; //Max. Key/Value token length == maximum PAR key length
        
        static final int KDKLBLEN = 128; //big token denominator in first byte
        static final int KDKLRSRV = 251; //reserved for future use
        static final int KDKLTERM = 254; //terminal/skiptokens denominator
        static final int KDKLNULL = 255; //null-token denominator

        final static int ONE_BYTE_MASK = 0xff;

        final ByteBuffer buffer;
        public VarLenDecoderIterator(ByteBuffer buf) {
            buffer = buf;
        }

        public VarLenDecoderIterator(byte[] ba) {
            this(ByteBuffer.wrap(ba));
        }

        // reads the next byte as an unsigned value
        private int getNextUnignedByte() {
            //no offset, as the buffer is already sliced
            return (0x100 + (int)buffer.get()) & ONE_BYTE_MASK;
        }

        /**
         * Bytes are read as values 0 to 255, so signed -127 becomes 129. First bytes below 128 are
         * the length; 128 to 250 hold the high bits of a two-byte length, so 0x81 0x02 gives (1 <<
         * 8) + 2 = 258, capped at KKPAMKEYLMAX. 251 and above give length 0 and consume only that
         * byte.
         */
        private int parseNextLength() {
            int tmp = getNextUnignedByte();
            if (tmp < (KDKLBLEN)) {
                return tmp;
            } else if (tmp < KDKLRSRV) {
                /* append first byte to first several bits of the next byte */
                tmp = ((tmp - KDKLBLEN) << 8) + getNextUnignedByte();
                if (tmp > KKPAMKEYLMAX) {
                    throw new IllegalStateException("Token length exceeds " + KKPAMKEYLMAX);
                } 
            } else { // normal token but we do not support other tokens
                tmp = 0;
            }
            return tmp;
        }

        public boolean hasNext() {
            // True while bytes remain; a buffer that ends mid-token surfaces as a
            // BufferUnderflowException from next, not here.
            return buffer.hasRemaining();
        }

        public byte[] next() {
            if (!hasNext()) {
                throw new IllegalStateException("Call to next() after !hasNext()");
            }
            int length = parseNextLength();
            if (0 != length) {
                byte[] result = new byte[length];
                buffer.get(result);
                return result;
            }
            else {
                // Zero-length, null and unsupported tokens all return the same
                // DBColumn.EMPTY_BYTES instance, which createHiboundRowKey treats as null.
                return DBColumn.EMPTY_BYTES;
            }
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
    }

    static Iterator<byte[]> decodeVariableLengthEncodedList(byte [] encodedList) {
        // ByteBuffer.wrap shares the array, so writes to encodedList before iteration ends are
        // visible to the iterator.
        return new VarLenDecoderIterator(encodedList);
    }

    /**
     * fragNumOffset counts the fragments in all earlier static partitions, so subpartition n of
     * this partition is fragment fragNumOffset + n.
     */
    static private class PartitionFragOffsetRecord {
        final int partNum;
        final int fragNumOffset;
        public PartitionFragOffsetRecord(int parNum, int offset) {
            partNum = parNum;
            fragNumOffset = offset;
        }
    }

    /**
     * Orders records by fragNumOffset alone, which lets getPartIds search with a probe whose
     * partNum is -1.
     */
    static private class FragOffsetCompartor implements Comparator<PartitionFragOffsetRecord> {
        @SuppressWarnings("boxing")
        public int compare(PartitionFragOffsetRecord o1, PartitionFragOffsetRecord o2) {
            if (o1.fragNumOffset > o2.fragNumOffset) {
                return 1;
            }
            else if (o1.fragNumOffset < o2.fragNumOffset) {
                return -1;
            }
            return 0;
        }
    }

}
