/*
 * Stand-in for the database and its JDBC driver, which cannot be had: one session, the target of
 * a java.sql.Connection / oracle.jdbc.OracleConnection proxy. Rows inserted by executed batches
 * stay pending until commit (or close, the logoff) appends them to the <OWNER>.<TABLE>.rows files;
 * rollback drops them. Auto-commit is on by default, as JDBC wants.
 */
package standin.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class StandinConnection implements InvocationHandler
{
  final File dir;
  final String user;
  private String sessionTimeZone = TimeZone.getDefault().getID();
  private boolean autoCommit = true;
  private boolean closed = false;
  /** Row file -> rows executed in this transaction, not yet committed. */
  private final Map<File, List<String>> pending = new LinkedHashMap<>();

  StandinConnection(File dir, String user)
  {
    this.dir = dir;
    this.user = user;
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    String name = m.getName();
    int n = (args == null) ? 0 : args.length;
    switch (name)
    {
      case "toString":
        return "stand-in database connection of " + user + " on " + dir;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "close":
        // A logoff commits what the session left pending, as the database does.
        try
        {
          if (!closed)
            commit();
        }
        finally
        {
          closed = true;
        }
        return null;
      case "unwrap":
        if (((Class<?>)args[0]).isInstance(proxy))
          return proxy;
        throw new SQLException("stand-in database: not a wrapper for " + args[0]);
      default:
        break;
    }
    if (closed)
      throw new SQLException("Closed Connection");
    switch (name)
    {
      case "getUserName":
        return user;
      case "getSessionTimeZone":
        return sessionTimeZone;
      case "setSessionTimeZone":
        sessionTimeZone = (String)args[0];
        return null;
      case "setAutoCommit":
        if ((Boolean)args[0] && !autoCommit)
          commit();
        autoCommit = (Boolean)args[0];
        return null;
      case "commit":
        commit();
        return null;
      case "rollback":
        if (n == 0)
        {
          pending.clear();
          return null;
        }
        // Rollback to a savepoint is refused here, though a real connection supports savepoints.
        break;
      case "prepareStatement":
        if (n == 1)
          return StandinStatement.prepare(this, (String)args[0], false);
        break;
      case "prepareCall":
        if (n == 1)
          return StandinStatement.prepare(this, (String)args[0], true);
        break;
      case "createStatement":
        if (n == 0)
          return StandinStatement.prepare(this, null, false);
        break;
      default:
        break;
    }
    // Any other Connection method is refused here, including getMetaData and the prepareStatement
    // overloads with more arguments; a real connection supports them.
    throw new SQLFeatureNotSupportedException("stand-in database: Connection." + name + " is not supported");
  }

  /** Called by an executed batch: its rows join the transaction, committed at once in auto-commit. */
  void insert(File rowFile, List<String> rows) throws SQLException
  {
    pending.computeIfAbsent(rowFile, f -> new ArrayList<>()).addAll(rows);
    if (autoCommit)
      commit();
  }

  private void commit() throws SQLException
  {
    // One lock for every connection of the JVM, so that parallel tasks append whole transactions.
    synchronized (StandinConnection.class)
    {
      for (Map.Entry<File, List<String>> e : pending.entrySet())
      {
        StringBuilder sb = new StringBuilder();
        for (String row : e.getValue())
          sb.append(row).append('\n');
        try (OutputStream out = new FileOutputStream(e.getKey(), true))
        {
          out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
          throw new SQLException("stand-in database: cannot write " + e.getKey(), ex);
        }
      }
    }
    pending.clear();
  }
}
