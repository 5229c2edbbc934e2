/*
 * Checks how ConnectionFactory opens JDBC connections, using a fake driver registered with
 * DriverManager for the whole class. CaptureDriver claims only "jdbc:capture:" URLs and records
 * the URL, the Properties and the last setAutoCommit argument of its most recent connect call.
 * Because the single DRIVER instance is shared, each assertion reads whatever the latest
 * getConnection call left there.
 */
package oracle.hadoop.database.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionFactoryTest
{
  /** Accepts jdbc:capture: URLs and records what it was given. */
  static class CaptureDriver implements Driver
  {
    /**
     * These fields are overwritten by every successful connect, so they always describe the most
     * recent call.
     */
    String url;
    Properties info;
    Boolean autoCommit;
    Connection conn;

    @Override
    public Connection connect(String url, Properties info)
    {
      // Per the JDBC Driver contract, returning null for a foreign URL lets DriverManager move on
      // to other registered drivers.
      if (!acceptsURL(url))
        return null;
      this.url = url;
      this.info = info;
      // A dynamic proxy stands in for the connection: its handler returns null for every method
      // and records only the argument passed to setAutoCommit.
      conn = (Connection)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { Connection.class },
        (proxy, m, args) -> {
          if (m.getName().equals("setAutoCommit"))
            autoCommit = (Boolean)args[0];
          return null;
        });
      return conn;
    }

    @Override
    public boolean acceptsURL(String url)
    {
      return url.startsWith("jdbc:capture:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
      return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
      return 1;
    }

    @Override
    public int getMinorVersion()
    {
      return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
      return false;
    }

    @Override
    public Logger getParentLogger()
    {
      return Logger.getGlobal();
    }
  }

  /**
   * A static instance, so that register and deregister in the class hooks act on the same object
   * that the tests inspect.
   */
  private static final CaptureDriver DRIVER = new CaptureDriver();

  @BeforeClass
  public static void register() throws SQLException
  {
    DriverManager.registerDriver(DRIVER);
  }

  @AfterClass
  public static void deregister() throws SQLException
  {
    DriverManager.deregisterDriver(DRIVER);
  }

  @Test
  public void connectsThroughDriverManagerWithTheConfiguredProperties() throws Exception
  {
    ConnectionConfig cc = new ConnectionConfig("scott", "tiger".toCharArray(), "jdbc:capture:db",
                                               null, "/tns", "/wallet");
    Connection conn = ConnectionFactory.getConnection(cc);
    assertSame(DRIVER.conn, conn);
    assertEquals("jdbc:capture:db", DRIVER.url);
    assertEquals("scott", DRIVER.info.getProperty("user"));
    assertEquals("tiger", DRIVER.info.getProperty("password"));
    assertEquals("/tns", DRIVER.info.getProperty("oracle.net.tns_admin"));
    assertEquals("/wallet", DRIVER.info.getProperty("oracle.net.wallet_location"));
    // The factory must switch auto-commit off on each connection it returns.
    assertEquals(Boolean.FALSE, DRIVER.autoCommit);

    // Without a user the wallet supplies the credentials: no user or password is passed.
    ConnectionFactory.getConnection(new ConnectionConfig(" ", "x".toCharArray(), "jdbc:capture:db",
                                                         null, null, null));
    // The user " " is blank, so the factory must omit both the user and password keys even though
    // a password was given.
    assertFalse(DRIVER.info.containsKey("user"));
    assertFalse(DRIVER.info.containsKey("password"));
  }

  @Test
  public void failsAtOnceWithoutUrlOrTnsEntry() throws Exception
  {
    try
    {
      // A blank URL together with a null fourth argument must throw SQLException before any
      // connection is returned.
      ConnectionFactory.getConnection(new ConnectionConfig("scott", null, " ", null, null, null));
      fail("connected without a URL or TNS entry");
    }
    catch (SQLException e)
    {
      // expected
    }
  }
}
