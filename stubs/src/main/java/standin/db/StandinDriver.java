/*
 * Stand-in for the database and its JDBC driver, which cannot be had: a JDBC driver for
 * jdbc:oracle: URLs that keeps its data in a directory (env STANDIN_DB_DIR, system property
 * standin.db.dir overrides it) and never contacts the URL's host. The directory holds
 * <OWNER>.<TABLE>.xml table metadata documents (the catalog), users.properties (USER=password) and
 * the committed rows in <OWNER>.<TABLE>.rows.
 */
package standin.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

public final class StandinDriver implements Driver
{
  static final String URL_PREFIX = "jdbc:oracle:";

  static
  {
    try
    {
      DriverManager.registerDriver(new StandinDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The data directory: system property standin.db.dir, else env STANDIN_DB_DIR. */
  static File dataDir() throws SQLException
  {
    String d = System.getProperty("standin.db.dir");
    if (d == null || d.isEmpty())
      d = System.getenv("STANDIN_DB_DIR");
    if (d == null || d.isEmpty() || !new File(d).isDirectory())
      throw new SQLException("stand-in database: no data directory (set STANDIN_DB_DIR or -Dstandin.db.dir): " + d);
    return new File(d);
  }

  /** An unquoted name is upper-cased, a double-quoted one is taken as written. */
  static String normalize(String name)
  {
    name = name.trim();
    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
      return name.substring(1, name.length() - 1);
    return name.toUpperCase(Locale.ROOT);
  }

  static SQLException error(int code, String state, String text)
  {
    return new SQLException(String.format("ORA-%05d: %s", code, text), state, code);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    File dir = dataDir();
    // Credentials come only from info. A user/password written in the URL, which the vendor driver
    // accepts, is not read here.
    String user = info.getProperty("user");
    String password = info.getProperty("password");
    Properties users = new Properties();
    File f = new File(dir, "users.properties");
    if (f.isFile())
    {
      try (InputStream in = new FileInputStream(f))
      {
        users.load(in);
      }
      catch (IOException e)
      {
        throw new SQLException("stand-in database: cannot read " + f, e);
      }
    }
    String schema = (user == null || user.trim().isEmpty()) ? null : normalize(user);
    if (schema == null || password == null || !password.equals(users.getProperty(schema)))
      throw error(1017, "72000", "invalid username/password; logon denied");
    return (Connection)Proxy.newProxyInstance(StandinDriver.class.getClassLoader(),
                                              new Class<?>[] { OracleConnection.class },
                                              new StandinConnection(dir, schema));
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info.getProperty("user")),
                                      new DriverPropertyInfo("password", null) };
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
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("stand-in database: no java.util.logging");
  }
}
