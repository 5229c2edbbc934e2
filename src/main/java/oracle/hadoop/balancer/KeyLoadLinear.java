package oracle.hadoop.balancer;

import org.apache.hadoop.conf.Configuration;

/**
 * A load linear in records and bytes: recordWeight * records + byteWeight * bytes, the weights
 * from BalancerConf.Property.RECORD_WEIGHT (default 0) and BYTE_WEIGHT (default 1). A record's
 * bytes are its display length, the length of its value's text form.
 */
public class KeyLoadLinear<K, V> extends KeyLoad<K, V>
{
  /**
   * These match the configuration defaults, so an instance used before setConf loads by bytes
   * alone.
   */
  private double m_recordWeight = 0.0;
  private double m_byteWeight = 1.0;

  public KeyLoadLinear()
  {
  }

  @Override
  public void setConf(Configuration conf)
  {
    super.setConf(conf);
    m_recordWeight = recordWeight(conf);
    m_byteWeight = byteWeight(conf);
  }

  @Override
  public Balancer.ConfState validateConf(Configuration newConf)
  {
    double r = recordWeight(newConf);
    double b = byteWeight(newConf);
    // Both weights must be non-negative and not both zero. Otherwise every load would be 0 or
    // could go negative.
    return (r >= 0 && b >= 0 && r + b > 0) ? Balancer.ConfState.VALID : Balancer.ConfState.INVALID;
  }

  @Override
  public long getValueLength(K key, V value)
  {
    // This is character length, not serialized size. IntWritable 12345 gives 5, and a null value
    // gives 4 ("null").
    return String.valueOf(value).length();
  }

  @Override
  public long getMinChopBytes(K key, KeyStats<K> stats)
  {
    // No minimum: any group may be chopped as finely as the plan wants.
    return 0L;
  }

  @Override
  public double getLoad(long records, long bytes)
  {
    // Weights 0.5 and 1 with 10 records and 200 bytes give 205. The sum is linear, so chop loads
    // add up to their group's load.
    return m_recordWeight * records + m_byteWeight * bytes;
  }

  private static double recordWeight(Configuration conf)
  {
    return conf.getDouble(BalancerConf.Property.RECORD_WEIGHT.toString(), 0.0);
  }

  private static double byteWeight(Configuration conf)
  {
    return conf.getDouble(BalancerConf.Property.BYTE_WEIGHT.toString(), 1.0);
  }
}
