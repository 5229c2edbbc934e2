/*
 * Connects to a database, runs the stored call text read from the dbmeta.sql resource for one
 * schema and table, and writes the returned CLOB of table metadata to a new UTF-8 file. runMain
 * parses the command line, refuses an existing output file, builds a connection from the options
 * and system properties, splits and normalizes the table name, then streams the CLOB through
 * fetchMetadata into the file. The SQL text and the usage message are built on first use and kept
 * in static fields for later calls. The S_DEBUG flag controls both the step traces on stderr and
 * the line-break flag sent to the database call.
 */
package oracle.hadoop.loader.metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.CmdLineOption;
import oracle.hadoop.loader.utils.CmdLineParser;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.IOUtils;

/**
 * Gathers metadata and context from the database.
 */

public class OraLoaderMetadata
{
  public static final String INVALID_PATTERN = "invalid table name";
  /**
   * Resource name passed to getResource when loading the call text.
   */
  public static final String DBMETA_SQL = "dbmeta.sql";

  /****************************************************************************
   *
   * Public Methods
   *
   ****************************************************************************/
  public static InputStream getResource(final String resource)
  {
    // A relative name resolves against this class's package, and a resource that cannot be found
    // yields null rather than an exception.
    return OraLoaderMetadata.class.getResourceAsStream(resource);
  }

  public static void printUsage(PrintStream os)
  {
    // The message is assembled once and reused, so later calls print the same text.
    if (usageMsg == null)
    {
      usageMsg = new StringBuilder("Usage: java [-D<properties>] " + "oracle.hadoop.loader.metadata.OraLoaderMetadata <args>\nwhere properties include\n    -Doracle.net.wallet_location=path_to_wallet_dir\n    -Doracle.net.tns_admin=path_to_tnsnames.ora");
      usageMsg.append("\n\nwhere args include\n");
      usageMsg.append(String.format("    %1$-16s %2$-55s", "-table", "<[schema.]table> specify a table name"));
      usageMsg.append("\n").append(String.format("    %1$-16s %2$-55s", "-connection_url", "<jdbc:oracle:driver_type:@database_specifier>"));
      usageMsg.append("\n").append(String.format("    %1$-16s %2$-55s", " ", "specify driver type and database connection information"));
      usageMsg.append("\n").append(String.format("    %1$-16s %2$-55s", "-user", "<database user> specify a database user"));
      usageMsg.append("\n").append(String.format("    %1$-16s %2$-55s", "-output", "<filename>  specify a output file name"));
      usageMsg.append("\n").append("\n").append("Examples: Not using Oracle wallet");
      usageMsg.append("\n").append("    1. java oracle.hadoop.loader.metadata.OraLoaderMetadata -table HR.EMPLOYEES -connection_url jdbc:oracle:thin:@\"(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=example.com)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=example.example.com)))\" -user HR -output employees.xml").append("\n");
      usageMsg.append("\n").append("    2. java oracle.hadoop.loader.metadata.OraLoaderMetadata -table HR.EMPLOYEES -connection_url jdbc:oracle:thin:@example.com:1521/example.example.com -user HR -output employees.xml").append("\n");
      usageMsg.append("\n").append("Example 2: Using Oracle Wallet and TNS entry syntax");
      usageMsg.append("\n");
      usageMsg.append("    java -Doracle.net.wallet_location=mywallet_loc -Doracle.net.tns_admin=mytnsloc oracle.hadoop.loader.metadata.OraLoaderMetadata -table HR.EMPLOYEES -connection_url jdbc:oracle:thin:@example_tns_entry -output employees.xml");
    }
    os.println(usageMsg.toString());
  }

  private static String getMetadataSQL() throws IOException
  {
    // After one successful read, the cached text is returned with no further resource access.
    if (METADATA_SQL != null)
      return METADATA_SQL;

    StringBuilder sql = new StringBuilder();
    String line;
    BufferedReader in = null;
    try
    {
      in = IOUtils.newBufferedReader(IOUtils.newInputStreamReader(getResource(DBMETA_SQL)));
      line = in.readLine();
      while (line != null)
      {
        // Lines are joined with no separator, so wherever two tokens meet across a line boundary
        // in dbmeta.sql, one of those lines must carry the whitespace itself.
        sql.append(line);
        line = in.readLine();
      }
    }
    finally
    {
      if (in != null)
        IOUtils.close(in);
    }
    // The cache is set only after the whole resource has been read, so a failed read leaves it
    // null and the next call tries again.
    METADATA_SQL = sql.toString();
    return METADATA_SQL;
  }

  static Reader fetchMetadata(final Connection conn,
                              final String schemaName,
                              final String tableName,
                              final boolean withLineBreaks)
    throws IOException, SQLException
  {
    Clob clob = fetchMetadataClob(conn, schemaName, tableName, withLineBreaks);
    // The caller owns the returned reader and closes it, as runMain does in its finally block.
    return new BufferedReader(clob.getCharacterStream());
  }

  public static Clob fetchMetadataClob(final Connection conn,
                                       final String schemaName,
                                       final String tableName,
                                       final boolean withLineBreaks)
    throws IOException, SQLException
  {
    CallableStatement cs=null;

    try
    {
      // Each call prepares a fresh statement from the cached text; it is closed in the finally
      // block below.
      cs = conn.prepareCall(getMetadataSQL());

      // Binding in this order must match the parameter positions in the dbmeta.sql call: schema
      // (SQL NULL when absent), table, banner text, line-break flag as 1 or 0, and the CLOB out parameter
      // 5.
      if (schemaName == null)
        cs.setNull(1, Types.VARCHAR);
      else
        cs.setString(1, schemaName);
      cs.setString(2, tableName);
      cs.setString(3, Product.getXMLCommentBanner());
      cs.setInt(4, withLineBreaks ? 1 : 0);

      cs.registerOutParameter(5, Types.CLOB);

      cs.execute();

      return cs.getClob(5);
    }
    finally
    {
      // A failure while closing is only reported on stderr, so it neither replaces the returned
      // CLOB nor hides an exception already thrown.
      try
      {
        if (cs != null)
          cs.close();
      }
      catch (Exception e)
      {
        System.err.println("fetchMetadata: CallableStatement close error: " + e.getMessage());
      }
    }
  }

  /****************************************************************************
   *
   * Command line driver
   *
   ****************************************************************************/
  static void runMain(final String[] args) throws SQLException, IOException, SecurityException, OraLoaderException
  {
    System.out.print(Product.getBanner(""));

    // With no arguments, the usage text is printed and the JVM exits with status 1 before any
    // option parsing.
    if (args.length == 0)
    {
      printUsage(System.out);
      System.exit(1);
    }

    if (S_DEBUG)
      System.err.println("Build command line options");

    String tableName=null;
    String outputFile=null;
    CmdLineParser parser = new CmdLineParser();
    CmdLineOption tableOpt = new CmdLineOption(ARG_TABLE, true, "database table name");
    CmdLineOption connOpt  = new CmdLineOption(ARG_CONNECTION_URL, true, "database connection URL");
    CmdLineOption outOpt   = new CmdLineOption(ARG_OUTPUT, true, "output file path name");

    parser.addOption(tableOpt);
    parser.addOption(connOpt);
    parser.addOption(outOpt);

    if (S_DEBUG)
      System.err.println("Parse command line options");

    try
    {
      // On a parse failure, usage is printed first, then the same exception is passed on to the
      // caller.
      parser.parse(args, true);
    }
    catch (OraLoaderException e)
    {
      printUsage(System.out);
      throw e;
    }

    final String fullTableName=parser.getOptionValue(ARG_TABLE);
    outputFile=parser.getOptionValue(ARG_OUTPUT);

    if (S_DEBUG)
    {
      System.err.println("done parsing command line options");
      System.err.println("output file exists check");
    }

    File outFile = new File(outputFile);
    // The existence check runs before any connection is opened, so an existing file stops the run
    // without database work.
    if (outFile.exists())
      throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR,
                                   OraLoaderMessage.MSG.IO_ERROR_FILE_EXISTS, outputFile);

    // The builder's overrides read their values only when it asks for them: user and URL come from
    // the parsed options, the password from getConsolePassword, no TNS entry is given, and TNS
    // admin and wallet location come from trimmed system properties that default to empty strings.
    DBUtils.ConnectionBuilder cb = new DBUtils.ConnectionBuilder()
    {
      @Override
      protected String getUser()
      {
        return parser.getOptionValue(ARG_USER);
      }

      @Override
      protected String getPassword()
      {
        if (S_DEBUG)
          System.err.println("Prompt for password");

        return getConsolePassword();
      }

      @Override
      protected String getUrl()
      {
        return parser.getOptionValue(ARG_CONNECTION_URL);
      }

      @Override
      protected String getTNSEntry()
      {
        return null;
      }

      @Override
      protected String getTNSAdmin()
      {
        return System.getProperty("oracle.net.tns_admin", "").trim();
      }

      @Override
      protected String getWalletLocation()
      {
        return System.getProperty("oracle.net.wallet_location", "").trim();
      }
    };

    Connection conn = null;
    Reader in = null;
    BufferedWriter out = null;

    try
    {
      if (S_DEBUG)
        System.err.println("Get JDBC connection");

      conn = cb.getConnection();

      if (S_DEBUG)
      {
        System.err.println("Got JDBC connection");
        System.err.println("Get metadata from database");
      }

      String schemaName = null;
      String[] nameArray;

      try
      {
        // The result is used as schema at index 0 and table at index 1; a ParseException is turned
        // into a configuration error about the table name.
        nameArray = DBUtils.splitTableName(fullTableName);
      }
      catch (ParseException ex)
      {
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG, ex,
                                     OraLoaderMessage.MSG.OLH_CONFIG_INVALID_TABLE_NAME);
      }

      // Both parts are normalized before binding; fetchMetadataClob binds SQL NULL when the schema
      // comes back null.
      schemaName = DBUtils.normalizeSQLName(nameArray[0]);
      tableName = DBUtils.normalizeSQLName(nameArray[1]);

      if (S_DEBUG)
      {
        System.err.println("splitTableName schema: " + nameArray[0]);
        System.err.println("splitTableName table: " + nameArray[1]);
        System.err.println("schemaName: " + schemaName);
        System.err.println("tableName: " + tableName);
      }

      in = fetchMetadata(conn, schemaName, tableName, S_DEBUG);

      if (S_DEBUG)
      {
        System.err.println("Got metadata stream from database");
        System.err.println("Write metadata to output file: " + outputFile);
      }

      // The file is written as UTF-8 whatever the platform default encoding is.
      out = IOUtils.newBufferedWriter(IOUtils.newOutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));

      char[] buffer = new char[1024];
      int charsRead = -1;
      // Copies in chunks of up to 1024 characters until read returns -1, writing only the count
      // actually read each time.
      while ((charsRead = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, charsRead);
      }

      if (S_DEBUG)
        System.err.println("done writing metadata");
    }
    finally
    {
      // Reader, connection and writer share one try, so a throw from an earlier close skips the
      // later ones, and any Throwable raised here is discarded.
      try
      {
        if (in != null)
          in.close();
        if (conn != null)
          conn.close();
        if (out != null)
          out.close();
      }
      catch (Throwable fe)
      {
        // Ignore errors within the final execution block
        if (S_DEBUG)
          System.err.println("Exception in finally block: " + fe.getMessage());
      }
    }
  }

  public static void main(final String[] args)
    throws SQLException, IOException, SecurityException, OraLoaderException
  {
    runMain(args);
  }

  /**
   * When true, step traces go to stderr and the metadata call is made with line breaks enabled.
   */
  private static boolean S_DEBUG = false;
  /**
   * Text of the call loaded from dbmeta.sql; null until getMetadataSQL has read it fully.
   */
  private static String METADATA_SQL = null;

  /**
   * Usage text built by printUsage on its first call and reused afterwards.
   */
  static StringBuilder usageMsg = null;

  /**
   * Option names registered with the parser and later used as keys to look up their values.
   */
  public static final String ARG_TABLE = "-table";
  public static final String ARG_CONNECTION_URL = "-connection_url";
  public static final String ARG_USER = "-user";
  public static final String ARG_OUTPUT = "-output";
}
