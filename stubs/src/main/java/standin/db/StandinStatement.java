/*
 * Stand-in for the database and its JDBC driver, which cannot be had: the target of the
 * statement proxies (oracle.jdbc.OraclePreparedStatement, CallableStatement for prepareCall). It
 * accepts only the SQL the loader sends: the metadata block of dbmeta.sql (answered from the
 * <OWNER>.<TABLE>.xml catalog document, which the stand-in does not run), the ALL_TABLES existence
 * query, and INSERT INTO "O"."T" [PARTITION (...) | SUBPARTITION (...) | PARTITION FOR (...)]
 * ("C", ...) VALUES (?, ...) executed in batches. Any other SQL is refused.
 */
package standin.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.Datum;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class StandinStatement implements InvocationHandler
{
  private static final String DBMETA_SQL = "oracle/hadoop/loader/metadata/dbmeta.sql";
  private static final String TABLE_EXISTS_SQL = "select 1 from ALL_TABLES where OWNER = ? and table_name=?";
  private static final Pattern INSERT_HEAD = Pattern.compile(
    "\\s*INSERT\\s+INTO\\s+(\"[^\"]+\"|\\w+)(?:\\s*\\.\\s*(\"[^\"]+\"|\\w+))?\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern PARTITION = Pattern.compile(
    "(?:SUB)?PARTITION\\s*(?:FOR\\s*)?(?=\\()", Pattern.CASE_INSENSITIVE);
  private static final Pattern INSERT_TAIL = Pattern.compile(
    "\\s*\\(([^()]*)\\)\\s*VALUES\\s*\\(([?,\\s]*)\\)\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern NAME = Pattern.compile("\"[^\"]+\"|\\w+");
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private enum Kind { PLAIN, METADATA, TABLE_EXISTS, INSERT }

  private final StandinConnection conn;
  private final Kind kind;
  private final String sql;
  private final Map<Integer, Object> binds = new HashMap<>();
  private boolean closed = false;
  private int outIndex = 0;
  private SerialClob clob = null;
  // INSERT: target, partition clause ("" when none), columns, NOT NULL flags and the batch.
  private String owner, table, partition = "";
  private String[] columns;
  private Map<String, Boolean> notNull = null;
  private final List<byte[][]> batch = new ArrayList<>();

  private StandinStatement(StandinConnection conn, Kind kind, String sql)
  {
    this.conn = conn;
    this.kind = kind;
    this.sql = sql;
  }

  /** A statement proxy for sql (null: createStatement), or the refusal of sql. */
  static Object prepare(StandinConnection conn, String sql, boolean call) throws SQLException
  {
    Kind kind;
    if (sql == null)
      kind = Kind.PLAIN;
    else if (call)
    {
      // Only the exact text of dbmeta.sql, with its lines joined and no separator, is accepted as
      // a call, and any other SQL passed to prepareCall is refused; a real driver would send any
      // call text to the database.
      if (!sql.equals(metadataSql()))
        throw refuse(sql);
      kind = Kind.METADATA;
    }
    else if (sql.trim().equalsIgnoreCase(TABLE_EXISTS_SQL))
      kind = Kind.TABLE_EXISTS;
    else
      kind = Kind.INSERT;
    StandinStatement s = new StandinStatement(conn, kind, sql);
    if (kind == Kind.INSERT && !s.parseInsert())
      throw refuse(sql);
    Class<?>[] types = (kind == Kind.PLAIN) ? new Class<?>[] { Statement.class }
      : call ? new Class<?>[] { CallableStatement.class, OraclePreparedStatement.class }
      : new Class<?>[] { OraclePreparedStatement.class };
    return Proxy.newProxyInstance(StandinStatement.class.getClassLoader(), types, s);
  }

  private static SQLException refuse(String sql)
  {
    return new SQLException("stand-in database: unsupported SQL: " + sql);
  }

  /** dbmeta.sql as the loader sends it: its lines joined with no separator. */
  private static String metadataSql() throws SQLException
  {
    InputStream in = StandinStatement.class.getClassLoader().getResourceAsStream(DBMETA_SQL);
    if (in == null)
      throw new SQLException("stand-in database: resource " + DBMETA_SQL + " not found");
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
    {
      for (String line = r.readLine(); line != null; line = r.readLine())
        sb.append(line);
    }
    catch (java.io.IOException e)
    {
      throw new SQLException("stand-in database: cannot read " + DBMETA_SQL, e);
    }
    return sb.toString();
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    String name = m.getName();
    int n = (args == null) ? 0 : args.length;
    switch (name)
    {
      case "toString":
        return "stand-in database statement: " + sql;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "close":
        closed = true;
        batch.clear();
        return null;
      default:
        break;
    }
    if (closed)
      throw new SQLException("Closed Statement");
    if (kind == Kind.PLAIN && n > 0 && args[0] instanceof String)
      throw refuse((String)args[0]);
    // Bind positions are bounded by the statement's own shape: the INSERT's column count, 5 for
    // the metadata call and 2 for the existence query. Parameter 5 of the metadata call is the
    // only OUT parameter allowed.
    if (n == 2 && args[0] instanceof Integer && (name.startsWith("set") || name.equals("registerOutParameter")))
    {
      int idx = (Integer)args[0];
      int count = (kind == Kind.INSERT) ? columns.length : (kind == Kind.METADATA) ? 5 : 2;
      if (idx < 1 || idx > count)
        throw new SQLException("Invalid column index: " + idx);
      if (name.equals("registerOutParameter"))
      {
        if (kind != Kind.METADATA || idx != 5 || (Integer)args[1] != Types.CLOB)
          throw new SQLException("stand-in database: only parameter 5 of the metadata call is an OUT CLOB");
        outIndex = idx;
      }
      else if (name.equals("setNull"))
        binds.put(idx, null);
      else if (!name.equals("setFormOfUse"))   // strings are kept in UTF-8 whatever their form
        binds.put(idx, args[1]);
      return null;
    }
    switch (name + "/" + n)
    {
      case "execute/0":
        if (kind == Kind.METADATA)
        {
          clob = fetchMetadata();
          return false;
        }
        break;
      case "executeQuery/0":
        if (kind == Kind.TABLE_EXISTS)
        {
          // one row when the catalog holds the table; the loader only asks for the first
          final boolean[] row = { file(bound(1), bound(2), ".xml").isFile() };
          // The result set answers only next(), which gives true once when the catalog document
          // exists. Every other ResultSet method throws here, where a real result set would
          // support it.
          return Proxy.newProxyInstance(StandinStatement.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                                        (p, method, a) -> {
                                          if (!method.getName().equals("next"))
                                            throw new SQLFeatureNotSupportedException("stand-in database: ResultSet." + method.getName());
                                          boolean next = row[0];
                                          row[0] = false;
                                          return next;
                                        });
        }
        break;
      case "getClob/1":
        if (clob != null && (Integer)args[0] == outIndex)
          return clob;
        break;
      case "addBatch/0":
        if (kind == Kind.INSERT)
        {
          addBatch();
          return null;
        }
        break;
      case "executeBatch/0":
        if (kind == Kind.INSERT)
          return executeBatch();
        break;
      case "clearBatch/0":
        batch.clear();
        return null;
      case "clearParameters/0":
        binds.clear();
        return null;
      default:
        break;
    }
    throw new SQLFeatureNotSupportedException("stand-in database: " + m.getDeclaringClass().getSimpleName() + "." +
                                              name + " is not supported for: " + sql);
  }

  private String bound(int idx) throws SQLException
  {
    if (!binds.containsKey(idx))
      throw new SQLException("Missing IN or OUT parameter at index:: " + idx);
    Object v = binds.get(idx);
    return (v == null) ? null : v.toString();
  }

  private File file(String schema, String tab, String ext)
  {
    return new File(conn.dir, schema + "." + tab + ext);
  }

  /** The catalog document of (schema or the connected user, table), the banner as a comment on top. */
  private SerialClob fetchMetadata() throws Exception
  {
    String schema = bound(1);
    String tab = bound(2);
    String banner = bound(3);
    bound(4);   // the flag only asks the database for line breaks; the document is kept as it is
    if (outIndex != 5)
      throw new SQLException("Missing IN or OUT parameter at index:: 5");
    File doc = file((schema == null || schema.isEmpty()) ? conn.user : schema, tab, ".xml");
    if (!doc.isFile())
      throw StandinDriver.error(942, "42000", "table or view does not exist");
    String text = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8);
    String comment = "<!--" + (banner == null ? "" : banner) + "-->";
    // The banner becomes an XML comment placed just after the XML declaration, or at the very top
    // when there is none. The database does not produce the document; the file is returned as it
    // is stored.
    int at = text.startsWith("<?xml") ? text.indexOf("?>") + 2 : 0;
    text = (at > 0) ? text.substring(0, at) + "\n" + comment + text.substring(at) : comment + "\n" + text;
    return new SerialClob(text.toCharArray());
  }

  /** Parses the INSERT statement that JDBCOutputFormat builds; false when it is not one. */
  private boolean parseInsert()
  {
    Matcher m = INSERT_HEAD.matcher(sql);
    if (!m.lookingAt())
      return false;
    owner = (m.group(2) == null) ? conn.user : StandinDriver.normalize(m.group(1));
    table = StandinDriver.normalize((m.group(2) == null) ? m.group(1) : m.group(2));
    int p = m.end();
    Matcher k = PARTITION.matcher(sql).region(p, sql.length());
    if (k.lookingAt())
    {
      int end = closingParen(sql, k.end());
      if (end < 0)
        return false;
      partition = sql.substring(p, end + 1);
      p = end + 1;
    }
    Matcher t = INSERT_TAIL.matcher(sql).region(p, sql.length());
    if (!t.matches())
      return false;
    String[] cols = t.group(1).split(",");
    String marks = t.group(2).replaceAll("\\s", "");
    if (!marks.matches("\\?(,\\?)*") || marks.split(",").length != cols.length)
      return false;
    columns = new String[cols.length];
    for (int i = 0; i < cols.length; i++)
    {
      if (!NAME.matcher(cols[i].trim()).matches())
        return false;
      columns[i] = StandinDriver.normalize(cols[i]);
    }
    return true;
  }

  /** Index of the parenthesis closing the one at i, skipping quoted literals and names; -1 if none. */
  private static int closingParen(String s, int i)
  {
    int depth = 0;
    for (; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\'' || c == '"')
      {
        i = s.indexOf(c, i + 1);
        if (i < 0)
          return -1;
      }
      else if (c == '(')
        depth++;
      else if (c == ')' && --depth == 0)
        return i;
    }
    return -1;
  }

  private void addBatch() throws SQLException
  {
    byte[][] row = new byte[columns.length][];
    for (int i = 0; i < columns.length; i++)
    {
      bound(i + 1);
      Object v = binds.get(i + 1);
      if (v instanceof Datum)
        row[i] = ((Datum)v).getBytes();
      else if (v instanceof String)
        row[i] = ((String)v).getBytes(StandardCharsets.UTF_8);
      else if (v != null)
        throw new SQLException("stand-in database: cannot store a " + v.getClass().getName() + " bound at " + (i + 1));
      if (row[i] != null && row[i].length == 0)
        row[i] = null;   // an empty string is NULL in the database
    }
    batch.add(row);
  }

  /** Checks the batch against the catalog and hands its rows to the connection's transaction. */
  private int[] executeBatch() throws Exception
  {
    List<byte[][]> rows = new ArrayList<>(batch);
    batch.clear();
    File doc = file(owner, table, ".xml");
    if (!doc.isFile())
      throw StandinDriver.error(942, "42000", "table or view does not exist");
    if (notNull == null)
      notNull = readColumns(doc);
    for (String c : columns)
      if (!notNull.containsKey(c))
        throw StandinDriver.error(904, "42000", "\"" + c + "\": invalid identifier");
    List<String> lines = new ArrayList<>();
    for (byte[][] row : rows)
    {
      StringBuilder line = new StringBuilder(partition);
      for (int i = 0; i < columns.length; i++)
      {
        // NOT NULL is the only constraint checked here. Datatypes, lengths and the partition
        // clause, which the database itself would validate, are not checked; the clause is kept as
        // text at the start of each row line.
        if (row[i] == null && notNull.get(columns[i]))
          throw new BatchUpdateException(String.format("ORA-01400: cannot insert NULL into (\"%s\".\"%s\".\"%s\")",
                                                       owner, table, columns[i]), "23000", 1400, new int[0]);
        line.append('\t').append(columns[i]).append('=');
        if (row[i] != null)
          for (byte b : row[i])
            line.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
      }
      lines.add(line.toString());
    }
    conn.insert(file(owner, table, ".rows"), lines);
    int[] counts = new int[rows.size()];
    Arrays.fill(counts, 1);
    return counts;
  }

  /** Column NAME -> NOT_NULL != 0, from the COL_LIST of the document's (last) TABLE_T. */
  private static Map<String, Boolean> readColumns(File doc) throws Exception
  {
    Map<String, Boolean> cols = new HashMap<>();
    NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(doc).getElementsByTagName("TABLE_T");
    Node colList = (tables.getLength() == 0) ? null : child(tables.item(tables.getLength() - 1), "COL_LIST");
    for (Node c = (colList == null) ? null : colList.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (!"COL_LIST_ITEM".equals(c.getNodeName()))
        continue;
      Node nn = child(c, "NOT_NULL");
      cols.put(child(c, "NAME").getTextContent().trim(),
               nn != null && Integer.parseInt(nn.getTextContent().trim()) != 0);
    }
    return cols;
  }

  private static Node child(Node parent, String name)
  {
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
      if (name.equals(c.getNodeName()))
        return c;
    return null;
  }
}
