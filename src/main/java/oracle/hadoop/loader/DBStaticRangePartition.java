/*
 * Maps a record's key to a range partition number by binary search over the partitions' upper
 * bounds. The constructor parses each high bound through the shared DBKey into a record and keeps
 * the records in input order; the search needs that order to ascend under the key comparator.
 * getPartitionId parses the record into the same DBKey, wraps the resulting key in one reusable
 * record, and searches. Subclasses can call the protected search overload with their own record.
 */
package oracle.hadoop.loader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DBStaticRangePartition implements DBPartitionStrategy {

  private static final Log LOG =
    LogFactory.getLog(DBStaticRangePartition.class);

  private final RangePartitionRecord[] partitionRecords;
  private final Column[] keyColumns;
  protected final DBKey       dbKey;
  protected final RangePartitionRecordComparator comparator;


  DBStaticRangePartition(Collection<Column> keyColumns, NLSContext nlsCntx,
                         Collection< ? extends TablePartitionInfo>
                         inputPartitions) throws OraLoaderException {
    this.keyColumns = keyColumns.toArray(new Column[0]);
    this.dbKey = new DBKey(this.keyColumns, nlsCntx);
    TablePartitionInfo[] partitions =
      inputPartitions.toArray(new TablePartitionInfo[0]);
    this.comparator = new RangePartitionRecordComparator();
    int partitionCount = partitions.length;
    this.partitionRecords = new RangePartitionRecord[partitionCount];

    for(int i = 0; i < partitionCount; i++) {
      TablePartitionInfo tpi = partitions[i];
      byte[] hiboundBytesIncludingLength = tpi.getbHiboundVal();
      this.dbKey.parseHiboundVal(hiboundBytesIncludingLength);
      RangePartitionRecord rpr =
        new RangePartitionRecord(this.dbKey.getWritable(),
                                 tpi.getPartNum());
      this.partitionRecords[i] = rpr;
    }
  }

  @Override
  public int getPartitionId(OraLoaderRecord avroRecord)
    throws OraLoaderException {
    this.dbKey.parse(avroRecord);
    RangePartitionRecord searchRecord =
      wrapInReusableRecord(this.dbKey.getWritable());
    return getPartitionId(searchRecord);
  }

  protected int getPartitionId(RangePartitionRecord searchRecord)
    throws OraLoaderException {
    // Needs partitionRecords sorted ascending by bound; otherwise the result is undefined.
    int pos =
      Arrays.binarySearch(this.partitionRecords, searchRecord,
                          this.comparator);
    // An exact hit means the key equals a bound, and bounds are exclusive, so the key belongs to
    // the next partition. With bounds 10, 20 and MAXVALUE for parts 1, 2 and 3, a key of 10 hits
    // pos 0 and moves to pos 1, giving part 2. The exception is a MAXVALUE last bound, which holds
    // the key itself.
    if (pos >= 0) {
      if (pos == this.partitionRecords.length - 1 &&
          this.partitionRecords[pos].isMaxValue)
      {
        // the last partition is MAXVALUE and holds this key
      }
      else
      {
        // go to the one that lists this key as an upper limit
        pos = pos + 1;
      }
      if(pos >= this.partitionRecords.length) {
        LOG.warn(PART_KEY_NOT_FOUND);
        throw new OraLoaderException(OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                     OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
      }
    } else {
      // The insertion point is the first bound greater than the key. A key of 15 gives insertion
      // point 1, so part 2. A point past the end means the key is above every bound.
      pos = -pos - 1;
      if(pos >= this.partitionRecords.length) {
        LOG.warn(PART_KEY_NOT_FOUND);
        throw new OraLoaderException(OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                     OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
      }
    }
    return this.partitionRecords[pos].partNum;
  }

  static protected class RangePartitionRecord {
    OraLoaderRecord.OraRecordWritable keyValue;
    int partNum;
    /**
     * Set when the bound's first column is null, which is how a MAXVALUE bound arrives.
     */
    boolean isMaxValue = false;

    RangePartitionRecord(OraLoaderRecord.OraRecordWritable keyValue,
                         int partNum)
    {
      this.keyValue = keyValue;
      this.partNum  = partNum;
      isMaxValue = false;
      // A null keyValue is allowed for the reusable search record.
      if (keyValue != null &&
          keyValue.getColumnCnt() > 0 &&
          keyValue.isNull(0))
      {
        isMaxValue = true;
      }
    }
  }

  static protected class RangePartitionRecordComparator
    implements Comparator<RangePartitionRecord> {
    DBKey.DBKeyComparator keyCmp =
      new DBKey.DBKeyComparator();

    @Override
    public int compare(RangePartitionRecord hr1, RangePartitionRecord hr2) {
      return this.keyCmp.compare(hr1.keyValue,
                                 hr2.keyValue);
    }
  }

  /**
   * A single search record shared by every lookup; its partNum of -1 is never returned because it
   * is never stored in partitionRecords.
   */
  private RangePartitionRecord _keyRecord =
    new RangePartitionRecord(null, -1);


  /**
   * Returns the same instance on each call, so a wrapped key is valid only until the next call.
   */
  protected RangePartitionRecord
    wrapInReusableRecord(OraLoaderRecord.OraRecordWritable boundaryValue)
  {
    this._keyRecord.keyValue = boundaryValue;
    return this._keyRecord;
  }
}
