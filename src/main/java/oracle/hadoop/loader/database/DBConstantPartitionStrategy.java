package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;

/**
 * An implementation of {@link DBPartitionStrategy} that specifies a constant
 * destination partition id.
 */
class DBConstantPartitionStrategy implements DBPartitionStrategy
{
    final int partId;

    /**
     * Instantiate a new DBConstantPartitionStrategy with an associated
     * destination partition id.
     * @param partId The destination partition id.
     */
    public DBConstantPartitionStrategy(int partId)
    {
        this.partId = partId;
    }

    @Override
    public int getPartitionId(TableRow.RowKey rowKey)
            throws OraLoaderException
    {
        // Every row goes to the same partition, whatever its key; rowKey is never read, so null
        // does not matter here.
        return this.partId;
    }
}
