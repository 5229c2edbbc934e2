package oracle.hadoop.utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import oracle.hadoop.common.utils.BasicUtils;

import oracle.jdbc.OracleConnection;

import oracle.sql.CharacterSet;

/**
 * SQL name handling and database connection helpers.
 */
public final class DBUtils
{
  private DBUtils()
  {
  }

  /**
   * Turns a SQL name as written by a user into its data-dictionary form: trimmed, the double
   * quotes of a quoted name removed (its case kept), an unquoted name upper-cased. Null and ""
   * are returned as they are.
   */
  public static String normalizeSQLName(String name)
  {
    if (name == null)
      return null;
    String s = name.trim();
    int n = s.length();
    // "  \"MyTab\" " gives MyTab. A single '"' is too short to count as quoted and is upper-cased
    // unchanged.
    if (n >= 2 && s.charAt(0) == '"' && s.charAt(n - 1) == '"')
      return s.substring(1, n - 1);
    // Locale.ROOT keeps the result independent of the default locale, whose case rules can differ.
    return s.toUpperCase(Locale.ROOT);
  }

  /**
   * Splits {@code [schema.]table} at the dot outside double quotes. The parts keep their quotes.
   * @return {schema, table}; schema is null when the name has none
   * @throws ParseException for an empty part, an unbalanced or misplaced quote, or more than
   *         two parts
   */
  public static String[] splitTableName(String qualified) throws ParseException
  {
    if (qualified == null)
      throw new ParseException("Table name is missing", 0);
    List<String> parts = split(qualified, '.');
    // In "a.b.c" the error offset is that of the second dot.
    if (parts.size() > 2)
      throw new ParseException("Too many parts in table name " + qualified,
                               qualified.indexOf('.', qualified.indexOf('.') + 1));
    // "scott.\"Emp\"" gives {"scott", "\"Emp\""}. "emp" gives {null, "emp"}, not normalized.
    return (parts.size() == 1) ? new String[] { null, parts.get(0) }
                               : new String[] { parts.get(0), parts.get(1) };
  }

  /**
   * Splits a list of SQL names at {@code sep} outside double quotes and trims each name; the
   * names keep their quotes.
   * @return the names, or null for a null or blank list
   * @throws ParseException for an empty name or an unbalanced or misplaced quote
   */
  public static List<String> parseSQLIdentifiers(String list, char sep) throws ParseException
  {
    // A blank list gives null, not an empty list.
    if (BasicUtils.isBlank(list))
      return null;
    return split(list, sep);
  }

  private static List<String> split(String s, char sep) throws ParseException
  {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    int openQuote = -1;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // A separator inside quotes belongs to the name. In "a""b" the quotes close and reopen, and
      // sqlName then rejects the name as misplaced.
      if (c == '"')
        openQuote = (openQuote < 0) ? i : -1;
      else if (c == sep && openQuote < 0)
      {
        parts.add(sqlName(s, start, i));
        start = i + 1;
      }
    }
    // openQuote is the index of the unmatched quote and serves as the error offset.
    if (openQuote >= 0)
      throw new ParseException("Unbalanced double quote in " + s, openQuote);
    // The part after the last separator. A trailing separator leaves it empty, which sqlName
    // rejects.
    parts.add(sqlName(s, start, s.length()));
    return parts;
  }

  // One trimmed name of s[from, to): either fully quoted or free of quotes, and not empty.
  private static String sqlName(String s, int from, int to) throws ParseException
  {
    String t = s.substring(from, to).trim();
    int n = t.length();
    // Fails for "a,,b", for "a," and for the empty quoted name "\"\"".
    if (n == 0 || t.equals("\"\""))
      throw new ParseException("Empty SQL name in " + s, from);
    int q = t.indexOf('"');
    // Quotes must be exactly the first and last character. ab"c and "ab"c are rejected, with the
    // offset of the part's first quote.
    if (q >= 0 && (q != 0 || t.indexOf('"', 1) != n - 1))
      throw new ParseException("Misplaced double quote in " + s, s.indexOf('"', from));
    return t;
  }

  /**
   * Sets the session time zone of a database connection; a leading GMT of an offset id is
   * dropped ("GMT-07:00" becomes "-07:00").
   */
  public static void alterSessionTimezone(Connection conn, TimeZone tz) throws SQLException
  {
    String id = tz.getID();
    // "GMT" alone is kept. "GMT+05:30" gives "+05:30". Region ids are passed unchanged.
    if (id.startsWith("GMT") && id.length() > 3)
      id = id.substring(3);
    // unwrap reaches the driver connection behind a wrapping connection.
    OracleConnection oconn = (conn instanceof OracleConnection) ? (OracleConnection)conn
                                                                : conn.unwrap(OracleConnection.class);
    oconn.setSessionTimeZone(id);
  }

  /**
   * The database character set with the given id.
   * @throws IllegalArgumentException if the id is not supported
   */
  public static CharacterSet makeCharacterSet(int id)
  {
    CharacterSet cs = CharacterSet.make(id);
    // A null result and a set with a different id are both rejected.
    if (cs == null || cs.getOracleId() != id)
      throw new IllegalArgumentException("Unsupported character set id: " + id);
    return cs;
  }

  /**
   * Opens a JDBC connection from the settings its subclass supplies. The URL is used if set,
   * else {@code jdbc:oracle:thin:@<TNS entry>}. User and password are passed only when a user is
   * set (without one the wallet supplies them); the TNS admin directory and the wallet location
   * are passed as the connection properties {@code oracle.net.tns_admin} and
   * {@code oracle.net.wallet_location}. The connection comes back with auto-commit off.
   */
  public static abstract class ConnectionBuilder
  {
    protected abstract String getUser();

    protected abstract String getPassword();

    protected abstract String getUrl();

    protected abstract String getTNSEntry();

    protected abstract String getTNSAdmin();

    protected abstract String getWalletLocation();

    public Connection getConnection() throws SQLException
    {
      String url = getUrl();
      if (BasicUtils.isBlank(url))
      {
        String tnsEntry = getTNSEntry();
        if (BasicUtils.isBlank(tnsEntry))
          throw new SQLException("Neither a connection URL nor a TNS entry name is set");
        // TNS entry "orcl " gives "jdbc:oracle:thin:@orcl".
        url = "jdbc:oracle:thin:@" + tnsEntry.trim();
      }
      Properties props = new Properties();
      String user = getUser();
      // Without a user, no password is sent even when one is set.
      if (!BasicUtils.isBlank(user))
      {
        props.setProperty("user", user.trim());
        String password = getPassword();
        // Properties cannot hold a null value, so a null password is left out.
        if (password != null)
          props.setProperty("password", password);
      }
      String tnsAdmin = getTNSAdmin();
      if (!BasicUtils.isBlank(tnsAdmin))
        props.setProperty("oracle.net.tns_admin", tnsAdmin.trim());
      String wallet = getWalletLocation();
      if (!BasicUtils.isBlank(wallet))
        props.setProperty("oracle.net.wallet_location", wallet.trim());

      // The URL is trimmed also when it was set directly.
      Connection conn = DriverManager.getConnection(url.trim(), props);
      try
      {
        // If auto-commit cannot be turned off, the connection is closed so it is not left open,
        // and the original exception is rethrown.
        conn.setAutoCommit(false);
      }
      catch (SQLException e)
      {
        conn.close();
        throw e;
      }
      return conn;
    }

    /**
     * Prompts for the password on the console, or on standard input when there is no console.
     */
    protected String getConsolePassword()
    {
      Console console = System.console();
      if (console != null)
      {
        char[] pw = console.readPassword("Password: ");
        // readPassword gives null at end of input.
        return (pw == null) ? null : new String(pw);
      }
      // The prompt goes to standard error, so standard output carries no prompt.
      System.err.print("Password: ");
      System.err.flush();
      try
      {
        // readLine gives null at end of input.
        return new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())).readLine();
      }
      catch (IOException e)
      {
        // Rethrown unchecked because the method declares no checked exception.
        throw new UncheckedIOException(e);
      }
    }
  }
}
