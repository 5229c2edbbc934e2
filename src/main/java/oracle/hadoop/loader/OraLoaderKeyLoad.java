/*
 * Estimates per-key load for the balancer on top of a linear key-load model: value length is the
 * record's serialized length, and the minimum chop size comes from a per-partition storage
 * estimate. That path is gated by a configuration flag and builds its partition helper once,
 * reusing it on later calls.
 */
package oracle.hadoop.loader;

import oracle.hadoop.balancer.Balancer;
import oracle.hadoop.balancer.KeyLoadLinear;
import oracle.hadoop.balancer.KeyStats;
import oracle.hadoop.loader.OraLoaderRecord.OraRecordWritable;
import oracle.hadoop.loader.lib.output.OCIOutputFormat;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

/**
 * OraLoaderKeyLoad estimates the load of loader map output keys for
 * the balancer.
 *
 * @see Balancer
 */
public class OraLoaderKeyLoad
       extends KeyLoadLinear<OraLoaderKey, OraRecordWritable>
{
  /**
   * Stays null until the first getMinChopBytes call that passes the flag check.
   */
  private DBPartition m_dbPartition = null;

  public Balancer.ConfState validateConf( Configuration newConf )
  {
    return Balancer.ConfState.VALID;
  }

  @Override
  public long getValueLength( OraLoaderKey key,
                              OraRecordWritable value )
  {
    // Use actual serialization length instead of display length.
    return value.getLength();
  }

  @Override
  public long getMinChopBytes( OraLoaderKey key,
                               KeyStats<OraLoaderKey> stats )
  {
    // When disabled, returns 0 without reading any database metadata.
    if (!OraLoaderConf.getEnableMinQuantBytes(conf))
      return 0L;

    // Lazily create the partition helper on first use.
    if (m_dbPartition == null)
    {
      try
      {
        LoaderMetadata metadata = new LoaderMetadata(Job.getInstance(conf));
        m_dbPartition = new DBPartition(metadata.getDBMetadata());
      }
      catch (Exception e)
      {
        // Rethrown unchecked because this overriding method declares no checked exceptions.
        throw new RuntimeException("Failed to create DBPartition: " +
                                   e.getMessage(), e);
      }
    }

    // The default, DEFAULT_MIN_TEMPSEG_BYTES, is 8 * 1024 * 1024 bytes, 8 MiB.
    long minQuantBytes = conf.getLong(OCIOutputFormat.P_MIN_TEMPSEG_BYTES,
                                      OCIOutputFormat.DEFAULT_MIN_TEMPSEG_BYTES);

    // Never below the configured minimum; for example, a 2 MiB estimate with the 8 MiB default
    // yields 8 MiB.
    return Math.max(m_dbPartition.getStorageEstimate(key.getDBPartitionId(), minQuantBytes, true),
                    minQuantBytes);
  }
}
