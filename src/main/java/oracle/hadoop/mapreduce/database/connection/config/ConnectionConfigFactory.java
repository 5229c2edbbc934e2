package oracle.hadoop.mapreduce.database.connection.config;

import oracle.hadoop.common.utils.BasicUtils;
import oracle.hadoop.database.connection.ConnectionConfig;

/**
 * Makes the connection configuration of the client (the driver) or of the cluster (the tasks).
 * Both use the same user, password, URL and TNS entry. The cluster's TNS admin directory and
 * wallet location fall back to the client's; a TNS admin directory that is still blank falls
 * back to the connection directory.
 */
public final class ConnectionConfigFactory
{
  private ConnectionConfigFactory()
  {
  }

  public static ConnectionConfig getClientConnectionConfig(HadoopConnectionConfig h)
  {
    // The client never uses the cluster-side values.
    return make(h, h.clientTNSAdmin, h.clientWalletLocation);
  }

  public static ConnectionConfig getClusterConnectionConfig(HadoopConnectionConfig h)
  {
    // Cluster TNS admin blank and client "/etc/tns": the tasks use "/etc/tns". If both are blank,
    // the connection directory is used.
    return make(h, orElse(h.clusterTNSAdmin, h.clientTNSAdmin),
                orElse(h.clusterWalletLocation, h.clientWalletLocation));
  }

  // The password is copied, so the result and h can be closed independently.
  private static ConnectionConfig make(HadoopConnectionConfig h, String tnsAdmin, String wallet)
  {
    return new ConnectionConfig(h.user, (h.password == null) ? null : h.password.clone(), h.url,
                                h.tnsEntry, orElse(tnsAdmin, h.connectionDirectory), wallet);
  }

  private static String orElse(String value, String fallback)
  {
    // A blank value counts as unset.
    return BasicUtils.isBlank(value) ? fallback : value;
  }
}
