/*
 * Maps a record's partitioning key to a list partition number. The constructor decodes each
 * partition's encoded bound list into a set of key writables, except a trailing DEFAULT partition,
 * whose number is kept aside as the fallback. getPartitionId parses the record into the one reused
 * DBKey, checks partitions in their input order, and returns the first whose set holds the key. If
 * none matches, it returns the default partition, or throws when there is none.
 */
package oracle.hadoop.loader;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class DBListPartition implements DBPartitionStrategy
{
  private static final Log LOG =
    LogFactory.getLog(DBListPartition.class);

  /**
   * Holds one entry per non-default partition, in input order, which is also the order of lookup.
   */
  private final ListPartitionRecord[] partitionRecords;
  private final Column[] keyColumns;
  private final DBKey dbKey;
  private final int defaultPartNum;

  static private class ListPartitionRecord
  {
    ListPartitionRecord(int _partNum)
    {
      partNum = _partNum;
      valueSet = new HashSet<OraLoaderRecord.OraRecordWritable>();
    }
    final Set<OraLoaderRecord.OraRecordWritable> valueSet;
    final int partNum;
  }

  DBListPartition(Collection<Column> keyColumns, NLSContext nlsCntx,
                  Collection< ? extends TablePartitionInfo> inputPartitions)
    throws OraLoaderException
  {
    this.keyColumns = keyColumns.toArray(new Column[0]);
    this.dbKey = new DBKey(this.keyColumns, nlsCntx);
    TablePartitionInfo[] partitions =
      inputPartitions.toArray(new TablePartitionInfo[0]);

    // check for default partitions
    int lastPartition = partitions.length;
    // Requires at least one partition; an empty collection fails here on index -1. With three
    // partitions and the last marked DEFAULT, lastPartition becomes 2 and only two value sets are
    // built.
    if(partitions[lastPartition - 1].isDEFAULT())
    {
      // the last one is a default list partition
      lastPartition--;
      this.defaultPartNum = partitions[lastPartition].getPartNum();
    }
    else
    {
      // A value of -1 means there is no DEFAULT partition; getPartitionId tests for a negative
      // value before throwing.
      this.defaultPartNum = -1;
    }
    this.partitionRecords = new ListPartitionRecord[lastPartition];
    for(int i = 0; i < lastPartition; i++)
    {
      TablePartitionInfo tpi = partitions[i];
      ListPartitionRecord lpr = new ListPartitionRecord(tpi.getPartNum());
      this.partitionRecords[i] = lpr;

      // Yields one byte array per encoded list value; a reserved length byte yields an empty
      // array.
      Iterator<byte[]> it =
        DBPartition.decodeVariableLengthEncodedList(tpi.getbHiboundVal());
      while(it.hasNext())
      {
        byte[] keyPart = it.next();
        OraLoaderRecord.OraRecordWritable rec =
          new OraLoaderRecord.OraRecordWritable(this.keyColumns);
        // Each decoded value is stored as column 0 of a writable built over all the key columns.
        rec.setColumnBytes(0, keyPart);
        // Duplicate values collapse. Lookup through contains depends on the writable's equals and
        // hashCode.
        lpr.valueSet.add(rec);
      }
    }
  }

  @Override
  public int getPartitionId(OraLoaderRecord oraRecord)
    throws OraLoaderException
  {
    dbKey.parse(oraRecord);
    OraLoaderRecord.OraRecordWritable keyRecord = dbKey.getWritable();

    // When a key is listed under several partitions, the earliest one wins.
    for(int i = 0; i < this.partitionRecords.length; i++)
    {
      ListPartitionRecord lpr = this.partitionRecords[i];
      if(lpr.valueSet.contains(keyRecord))
      {
        return lpr.partNum;
      }
    }
    if(this.defaultPartNum < 0)
    {
      LOG.warn(PART_KEY_NOT_FOUND);
      throw new OraLoaderException(OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                   OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
    }
    return this.defaultPartNum;
  }

}
