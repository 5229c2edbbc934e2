package oracle.hadoop.balancer;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

/**
 * Measures the load that map output records put on a reducer. The balancer creates it with
 * ReflectionUtils.newInstance, which sets the configuration, and calls it from several sampling
 * threads (getValueLength) and from one thread at a time (getMinChopBytes, getLoad).
 */
public abstract class KeyLoad<K, V> implements Configurable
{
  /**
   * Protected so that subclasses can read their own properties. It is null until setConf.
   */
  protected Configuration conf;

  @Override
  public void setConf(Configuration conf)
  {
    this.conf = conf;
  }

  @Override
  public Configuration getConf()
  {
    return conf;
  }

  /** Whether this key load can work with the configuration; the balancer refuses INVALID. */
  public Balancer.ConfState validateConf(Configuration newConf)
  {
    // By default every configuration is accepted. Subclasses override this to refuse settings they
    // cannot use.
    return Balancer.ConfState.VALID;
  }

  /** Bytes one record adds to its key group's load. */
  public abstract long getValueLength(K key, V value);

  /**
   * The smallest piece, in getValueLength bytes of the whole input (not of the sample), a key
   * group may be chopped into; 0 for no minimum.
   */
  public abstract long getMinChopBytes(K key, KeyStats<K> stats);

  /** The load of the given records and bytes; it must add up over parts of a group. */
  public abstract double getLoad(long records, long bytes);
}
