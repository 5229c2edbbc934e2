package oracle.hadoop.loader;

import oracle.hadoop.loader.OraLoaderRecord.OraRecordWritable;

import org.apache.hadoop.mapreduce.Partitioner;

/**
 * Partitioner for Oracle Database load tasks.
 *
 * Generates partition id for OraLoaderKey key object.
 */
public class OraLoaderPartitioner
  extends Partitioner<OraLoaderKey, OraRecordWritable>
{

  private static final int HASH_CONSTANT = 29;
  private static final int HASH_TOTAL    = 41;
  /**
   * Takes a key-value pair and generates the reduce partition for the
   * database partition id of the key.
   *
   * @param dbPartitionKey key which contain partition id
   * @param value value object
   * @param numRedTsk number of partitions
   * @return int generated partition id
   */
  @Override
  public int getPartition( OraLoaderKey dbPartitionKey,
                           OraRecordWritable value,
                           int numRedTsk )
  {

    // 29 * 41 = 1189 is added to the id, the sign bit is cleared in case the sum overflows, and
    // the result is taken modulo the reducer count. With 4 reducers, id 3 gives 1192 % 4 = 0 and
    // id 4 goes to reducer 1. All rows of a partition reach one reducer.
    return (((HASH_CONSTANT * HASH_TOTAL)
            + dbPartitionKey.getDBPartitionId())
          & Integer.MAX_VALUE) % numRedTsk;

  }
}
