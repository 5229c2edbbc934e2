package oracle.hadoop.mapreduce.database.connection.config.reader;

import org.apache.hadoop.conf.Configuration;

public final class HadoopConnectionConfigReaderFactory
{
  private HadoopConnectionConfigReaderFactory()
  {
  }

  /**
   * A reader of the connection settings in {@code conf}, under the given property names.
   */
  public static HadoopConnectionConfigReader getConfigurationReader(Configuration conf,
                                                                    HadoopConnectionPropertyName names)
  {
    // Each call makes a new reader over the same conf. clear() on any such reader changes that
    // conf for every user of it.
    return new HadoopConnectionConfigReader(conf, names);
  }
}
