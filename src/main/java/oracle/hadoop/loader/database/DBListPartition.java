package oracle.hadoop.loader.database;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Implementation of DBPartitionStrategy for computing the partition identifier
 * for LIST partitions.
 *
 */
final class DBListPartition implements DBPartitionStrategy
{
    // logger
    private static final Log LOG =
            LogFactory.getLog(DBListPartition.class);

    // list partition record: the key values of a partition and its number
    private static class ListPartitionRecord
    {
        /**
         * Holds every value of a partition's value list, as comparable row keys, for constant-time
         * lookup.
         */
        final Set<TableRow.RowKeyWritable> valueSet;
        final int partNum;

        ListPartitionRecord(final int num)
        {
            this.partNum   = num;
            this.valueSet  = new HashSet<>();
        }
    }

    private final ListPartitionRecord[] partitionRecords;
    /**
     * -1 means there is no DEFAULT partition; keys that match no list then raise an error.
     */
    private final int defaultPartNum;
    private TableRow.RowKeyWritable reusedRowKeyWritable = null;

    /**
     * Constructs (and initializes a new instance of) a list partition.
     *
     * @param keyColumns        the partition key columns.
     * @param context           the database context
     * @param partitions        the array of partitions that uses this key.
     *
     * @throws OraLoaderException if an error occured while parsing
     *                            partition key values.
     */
    DBListPartition(final Collection<? extends IColumn> keyColumns,
                    final DBContext context,
                    final Collection<? extends TablePartitionInfo> partitions)
            throws OraLoaderException
    {
        // array for list
        final TablePartitionInfo partArray[] =
                partitions.toArray(new TablePartitionInfo[0]);

        int numParts = partArray.length;

        // a DEFAULT partition is the last one
        if (partArray[numParts - 1].isDEFAULT())
        {
            // The DEFAULT partition gets no value set; it is only used when no list matches. An
            // empty partition collection would fail here.
            defaultPartNum = partArray[--numParts].getPartNum();
        }
        else
            defaultPartNum = -1;

        // initialize partition records (for non-default partitions)
        this.partitionRecords = new ListPartitionRecord[numParts];


        // builds the set of key values of each non-default partition
        for(int i = 0; i < numParts; i++)
        {
            // current partition info record
            final TablePartitionInfo currPart = partArray[i];

            final ListPartitionRecord record =
                    new ListPartitionRecord(currPart.getPartNum());

            // store partition list record
            this.partitionRecords[i] = record;

            final Iterator<byte[]> keyColIt =
                    DBPartition.decodeVariableLengthEncodedList(currPart.getbHiboundVal());

            // add values to set
            while (keyColIt.hasNext())
            {
                final byte[] byteVal = keyColIt.next();
                final TableRow.RowKey rowKeyList =
                        DBPartition.createHiboundRowKey(context,
                                                        keyColumns,
                                                        Arrays.asList(byteVal).iterator());
                // Each value is turned into its own single-value row key, so lookups compare whole
                // keys against list values.
                record.valueSet.add(rowKeyList.unwrap(null));
            }
        }
    }

    /**
     * Returns the partition identifier (partition_number) for the specified
     * key.
     *
     * @param key   the partition key.
     *
     * @return partition identifier
     *
     * @throws OraLoaderException if an error occurs while computing the
     *                            partition identifier.
     */
    @Override
    public int getPartitionId(TableRow.RowKey key) throws OraLoaderException
    {
        // go through loop of partitions
        for(int partitionNum=0;
            partitionNum<this.partitionRecords.length;
            partitionNum++)
        {
            // Records are searched in partition order, so the first partition whose list holds the
            // key wins.
            final ListPartitionRecord record = this.partitionRecords[partitionNum];

            // check if row key belongs in the partion
            this.reusedRowKeyWritable = key.unwrap(this.reusedRowKeyWritable);
            if (record.valueSet.contains(this.reusedRowKeyWritable))
                return record.partNum;
        }

        // use default
        if (this.defaultPartNum < 0)
        {
            // No list matched and there is no DEFAULT partition, so the row cannot be placed.
            LOG.warn(PART_KEY_NOT_FOUND);
            throw new OraLoaderException(OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                         OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);
        }

        return this.defaultPartNum;
    }
}
