package oracle.hadoop.balancer;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The partitioner of a balanced job (installed by Balancer.addBalancingPlan): sends a record to
 * the reducer the balancer's plan gives its key group, or the chop of its group that holds its
 * key, and the records of groups the sample never saw to the job's original partitioner.
 */
public class BalancerPartitioner<K, V> extends Partitioner<K, V> implements Configurable
{
  private Configuration m_conf;
  private PartitionFile<K, V> m_plan;
  private Partitioner<K, V> m_original;

  /**
   * Reads the report once per instance. A missing or unreadable report fails the task instead of
   * falling back to the original partitioner.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void setConf(Configuration conf)
  {
    m_conf = conf;
    Path report = BalancerConf.getReportPath(conf);
    try
    {
      m_plan = BalancerReport.read(conf, report.getFileSystem(conf).open(report)).getPartitionFile();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("cannot read the balancer report " + report, e);
    }
    // With no ORIGINAL_PARTITIONER recorded, unplanned records go to HashPartitioner.
    m_original = ReflectionUtils.newInstance(
      conf.getClass(BalancerConf.Property.ORIGINAL_PARTITIONER.toString(), HashPartitioner.class,
                    Partitioner.class), conf);
  }

  @Override
  public Configuration getConf()
  {
    return m_conf;
  }

  @Override
  public int getPartition(K key, V value, int numPartitions)
  {
    int p = m_plan.getPartition(key, value, numPartitions);
    // -1 covers both unplanned groups and a numPartitions different from the plan's reducer count.
    // In both cases the original partitioner decides.
    return (p >= 0) ? p : m_original.getPartition(key, value, numPartitions);
  }
}
