package oracle.hadoop.database.connection;

import java.sql.Connection;

import oracle.hadoop.utils.DBUtils;

/**
 * Opens database connections from a {@link ConnectionConfig}, in the same way as
 * {@link DBUtils.ConnectionBuilder}.
 */
public final class ConnectionFactory
{
  private ConnectionFactory()
  {
  }

  /**
   * Opens a connection through {@link java.sql.DriverManager}; it does not depend on the
   * configuration once returned.
   * @throws Exception if no URL or TNS entry is set, or the driver fails to connect
   */
  public static Connection getConnection(final ConnectionConfig cc) throws Exception
  {
    // The getters are read while getConnection runs, so cc must not be closed before this method
    // returns.
    return new DBUtils.ConnectionBuilder()
    {
      @Override
      protected String getUser()
      {
        return cc.getUser();
      }

      @Override
      protected String getPassword()
      {
        // Each call makes a new String from the array; ConnectionConfig.close() wipes only the
        // array, not these Strings.
        char[] pw = cc.getPassword();
        return (pw == null) ? null : new String(pw);
      }

      @Override
      protected String getUrl()
      {
        return cc.getUrl();
      }

      @Override
      protected String getTNSEntry()
      {
        return cc.getTNSEntry();
      }

      @Override
      protected String getTNSAdmin()
      {
        return cc.getTNSAdmin();
      }

      @Override
      protected String getWalletLocation()
      {
        return cc.getWalletLocation();
      }
    }.getConnection();
  }
}
