/*
 * Finds a row's range partition by binary search over the partitions' high bounds, which the
 * constructor decodes once into row keys. Bounds are exclusive, so a key equal to a bound belongs
 * to the next partition, except at a final MAXVALUE bound. Keys above every bound raise
 * PART_KEY_NOT_FOUND.
 */
package oracle.hadoop.loader.database;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DBStaticRangePartition implements DBPartitionStrategy
{
  private final static Log LOG
    = LogFactory.getLog(DBStaticRangePartition.class);

  private final  RangePartitionRecord[] partitionRecords;
  protected final RangePartitionRecordComparator comparator;

  /**
   * Pairs a high bound with its partition number; the same type also wraps the key being looked
   * up, with partition number -1.
   */
  protected static class RangePartitionRecord {
      TableRow.RowKey keyValue;
      int partNum;
      boolean isMaxValue = false;
      RangePartitionRecord(TableRow.RowKey kv,  int pn) {
          keyValue = kv;
          partNum = pn;
          isMaxValue = false;
          if (kv != null && kv.getKeyColCnt() > 0 && kv.isNull(0)) {
              isMaxValue = true; // null is the MAX value!
          }
      }
  }
  /**
   * Delegates entirely to RowKey.compareTo, so both bound order and MAXVALUE placement follow that
   * method.
   */
  protected static class RangePartitionRecordComparator implements Comparator<RangePartitionRecord> {
    public int compare(RangePartitionRecord o1, RangePartitionRecord o2) {
        return o1.keyValue.compareTo(o2.keyValue);
    }
  }

  /**
   * @param partitionColumns
   * @param context
   * @param partitions
   * @throws OraLoaderException
   */
  DBStaticRangePartition(Collection<? extends IColumn> partitionColumns,
                         DBContext context,
                         Collection<? extends TablePartitionInfo> partitions)
  throws OraLoaderException
  {
    TablePartitionInfo[] partsArray = partitions.toArray(new TablePartitionInfo [0]);
    comparator = new RangePartitionRecordComparator();
    int len = partsArray.length;
    partitionRecords = new RangePartitionRecord[len];
    // Records keep the collection order, so binarySearch is only correct when the partitions
    // arrive in ascending high-bound order.
    for (int i = 0; i < len; i++) {
      TablePartitionInfo partition = partsArray[i];
      Iterator <byte[]> decodedValues = DBPartition.decodeVariableLengthEncodedList(partition.getbHiboundVal());
      TableRow.RowKey partKey = DBPartition.createHiboundRowKey(context, partitionColumns, decodedValues);
      partitionRecords[i] = new RangePartitionRecord(partKey, partition.getPartNum());
    }
  }

  public int getPartitionId(TableRow.RowKey partKey)
    throws OraLoaderException {
      return getPartitionId(wrapInReusableRecord(partKey));
  }

  /**
   * Example with bounds 10, 20 and MAXVALUE for partitions 1, 2 and 3: key 15 gives insertion
   * point 1 and partition 2. Key 20 matches index 1, moves up and gives partition 3. Key 10
   * matches index 0 and gives partition 2.
   */
  protected int getPartitionId(RangePartitionRecord record)
    throws OraLoaderException
  {
   int i = Arrays.binarySearch(partitionRecords,
                               record,
                               comparator);
   if (i >= 0) {
       //the value we are looking for is exactly less than _the value_ in partsArray[i], so we go one place up
       if ( i != partitionRecords.length - 1 || false == partitionRecords[i].isMaxValue) {
           i++;
       }
       if (i >= partitionRecords.length) {
           LOG.warn(PART_KEY_NOT_FOUND);
           throw new OraLoaderException(
                                          OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                          OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
       }
   }
   else {
       //Getting here means partKey is not an exact bound, so the value is returned as a negative insertion point
         i = -i - 1;
         // An insertion point past the end means the key is above every bound.
         if (i >= partitionRecords.length) {
           LOG.warn(PART_KEY_NOT_FOUND);
           throw new OraLoaderException(
              OraLoaderException.CODE.PART_KEY_NOT_FOUND,
              OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
         }
   }

    return partitionRecords[i].partNum;
  }

  /**
   * One record is reused for every lookup, so a lookup on an instance must finish before the next
   * one starts.
   */
  private RangePartitionRecord _keyRecord = new RangePartitionRecord(null, -1);
  protected RangePartitionRecord wrapInReusableRecord(TableRow.RowKey key) {
      _keyRecord.keyValue = key;
      return _keyRecord;
  }
}
