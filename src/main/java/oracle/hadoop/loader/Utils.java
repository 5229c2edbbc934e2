package oracle.hadoop.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums.COL_TYPE;
import oracle.hadoop.loader.metadata.Enums.COMPRESSION_TYPE;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.log4j.PropertyConfigurator;

public final class Utils
{
  /** Log stream */
  static Log LOG = LogFactory.getLog(Utils.class.getName());

  public  static final String  UTF8               = "UTF-8";
  static final char DOT                           = '.';
  static final char DASH                          = '-';

  /** Name of the OJDBC session time zone property */
  public  static final String  SESSION_TIMEZONE           =
    "oracle.hadoop.loader.connection.sessionTimezone";
  public  static final String  SESSION_TIMEZONE_DEFAULT   = "LOCAL";

  /** Compression ratios */
  public  static final float   COMPRESSION_NONE           = (float)1.0;
  public  static final float   COMPRESSION_BASIC          = (float)5.0;
  public  static final float   COMPRESSION_OLTP           = (float)5.0;
  public  static final float   COMPRESSION_QUERY_LOW      = (float)10.0;
  public  static final float   COMPRESSION_QUERY_HIGH     = (float)10.0;
  public  static final float   COMPRESSION_ARCHIVE_LOW    = (float)10.0;
  public  static final float   COMPRESSION_ARCHIVE_HIGH   = (float)10.0;

  /**
   * Returns a jdbc connection.
   *
   * @param context A job context.
   *
   * @return A jdbc connection instance.
   */
  public static Connection getConnection(JobContext context) throws Exception
  {
    if (context == null)
      throw new IllegalArgumentException("null context");

    Connection dbconn = HadoopConnectionUtil.getConnection(context, false);
    Configuration conf = context.getConfiguration();
    // The session time zone comes from configuration and defaults to "LOCAL". It is applied right
    // after connecting, so every statement on this connection sees it.
    DBUtils.alterSessionTimezone(dbconn,
                                 NLSContext.getTimeZone(conf.get(SESSION_TIMEZONE,
                                                                 SESSION_TIMEZONE_DEFAULT)));
    // Return a connection
    return dbconn;
  }

  /**
   * Returns a cluster side jdbc connection.
   *
   * @param context A job context.
   *
   * @return A jdbc connection instance.
   */
  public static Connection getClusterConnection(JobContext context) throws Exception
  {
    if (context == null)
      throw new IllegalArgumentException("null context");

    // The true argument selects the cluster-side connection, as opposed to the client-side one
    // above.
    Connection dbconn = HadoopConnectionUtil.getConnection(context, true);
    Configuration conf = context.getConfiguration();
    DBUtils.alterSessionTimezone(dbconn,
                                 NLSContext.getTimeZone(conf.get(SESSION_TIMEZONE,
                                                                 SESSION_TIMEZONE_DEFAULT)));
    // Return a connection
    return dbconn;
  }

  /**
   * Returns a client side jdbc connection.
   *
   * @param conf A configuration object.
   *
   * @return A jdbc connection instance.
   */
  public static Connection getConnection(Configuration conf) throws SQLException, OraLoaderException
  {
    if (conf == null)
      throw new IllegalArgumentException("null conf");

    Connection dbconn = null;

    // The connection configs are closed when the block ends, but the connection itself is returned
    // open. The caller owns it and must close it.
    try (HadoopConnectionConfig hcc = HadoopConnectionUtil.readHadoopConnectionConfig(conf);
         ConnectionConfig cc = ConnectionConfigFactory.getClientConnectionConfig(hcc);
         ) {
      dbconn = ConnectionFactory.getConnection(cc);
      DBUtils.alterSessionTimezone(dbconn,
                                   NLSContext.getTimeZone(conf.get(SESSION_TIMEZONE,
                                                                   SESSION_TIMEZONE_DEFAULT)));
    }
    catch (OraLoaderException | SQLException ole) {
      throw ole;
    }
    catch (Exception ex) {
      throw new OraLoaderException(OraLoaderException.CODE.JDBC_ERROR,
                                   OraLoaderMessage.MSG.OLH_CONFIG_DB_CONN_ERROR,
                                   ex);
    }

    // Return a connection.
    return dbconn;
  }

  //
  // HDFS Util Methods
  //

  public static InputStream openInputStream(String filename,
                                            Configuration conf)
    throws URISyntaxException, IOException
  {
    URI uri = new URI(filename);
    FileSystem fs = FileSystem.get(uri, conf);
    Path path = new Path(uri.toString());
    return fs.open(path);
  }

  public static OutputStream openOutputStream(String filename,
                                              Configuration conf,
                                              boolean overwrite)
    throws URISyntaxException, IOException
  {
    URI uri = new URI(filename);
    FileSystem fs = FileSystem.get(uri, conf);
    Path path = new Path(uri.toString());
    // The existence check gives a readable message. The create call below would still refuse to
    // overwrite on its own.
    if (fs.exists(path) &&
        overwrite == false)
    {
      throw new IOException(OraLoaderMessage.getString(OraLoaderMessage.MSG.IO_ERROR_FILE_EXISTS,
                                                       path.toUri().toString()));
    }
    return fs.create(path, overwrite);
  }

  /**
   * Returns a single character configuration value.
   *
   * @param conf      A configuration object.
   * @param property  Property name.
   * @param defValue  Default value if property is not set.
   *
   * @return A character.
   */
  public static Character getCharacter(Configuration  conf,
                                       String         property,
                                       Character      defValue)
    throws OraLoaderException
  {
    String value = conf.get(property, "");
    switch (value.length())
    {
      // An unset property and an empty value are treated alike, because the lookup defaults to "".
      case 0: // Not set, return default value
        return defValue;

      case 1: // A single character is allowed
        return Character.valueOf(value.charAt(0));

      default: // Valid only if it is in Unicode notation
        final String UEX = "\\u";
        final int offset = UEX.length();
        if (value.startsWith(UEX) && value.length() == (offset + 4))
        {
          int cp = 0;
          try
          {
            for (int i = offset; i < value.length(); i++)
            {
              cp = (cp << 4) + MiscUtils.hexDigitToByte(value.charAt(i));
            }
            return Character.valueOf((char)cp);
          }
          catch (NumberFormatException nfe)
          {
            // Invalid unicode value
            LOG.error("Invalid unicode value for " + property, nfe);
            throw new OraLoaderException(
              OraLoaderException.CODE.OLH_CONFIG, nfe,
              MSG.OLH_CONFIG_INVALID_PROPERTY, property);
          }
        }
        else
        {
          // Not in Unicode notation
          LOG.error("Value of " + property + " should be a single character" +
            ", or \\uHHHH for unicode notation");
          throw new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            MSG.OLH_CONFIG_INVALID_PROPERTY, property);
        }
    }
  }

  // ---- Compression ratios and other statics

  /** Compression factors */
  private static final Map<COMPRESSION_TYPE, Float> compressionFactors =
    Collections.synchronizedMap(
      new EnumMap<COMPRESSION_TYPE, Float>(COMPRESSION_TYPE.class));

  /**
   * Sets compression factors.
   *
   * @param conf A configuration object.
   */
  public static void setCompressionFactors(Configuration conf)
  {
    for (String item : OraLoaderConf.getCompressionFactors(conf))
    {
      final int sepIndex = item.indexOf('=');  // Value separator position.
      // Entries with no '=' or with nothing before it (index 0) are skipped without notice.
      if (sepIndex > 0)
      {
        String ctypeS = item.substring(0, sepIndex).trim();
        // When '=' is the last character, the factor string is left empty so that parseFloat
        // throws and the entry is skipped, the same as for any other bad value.
        String cfactorS = (sepIndex < (item.length() - 1)) ? item.substring(sepIndex + 1).trim() : "";
        try
        {
          // An unknown type name throws IllegalArgumentException, which the catch below swallows.
          // Bad entries therefore keep the earlier factor rather than failing the job.
          COMPRESSION_TYPE ctype = COMPRESSION_TYPE.valueOf(ctypeS);
          float cfactor = Float.parseFloat(cfactorS);
          // Valid only if factors are >= 1.0
          if (cfactor >= 1.0)
            compressionFactors.put(ctype, Float.valueOf(cfactor));
        }
        catch (Exception e)
        {
          // Invalid compression value, ignored.
        }
      }
    }
  }

  /**
   * Returns compression factor for the specified compression type.
   *
   * @param ctype Compression type.
   *
   * @return Compression factor.
   */
  public static float getCompressionFactor(COMPRESSION_TYPE ctype)
  {
    // Unboxing throws NullPointerException for a type with no entry. Only the seven types put in
    // the static block below are certain to be present, and setCompressionFactors never removes
    // one.
    return compressionFactors.get(ctype).floatValue();
  }

  static {

    // Defaults that setCompressionFactors may later override. The map is synchronized because
    // writes from that method can overlap with reads.
    compressionFactors.put(COMPRESSION_TYPE.NONE        , Float.valueOf(COMPRESSION_NONE));
    compressionFactors.put(COMPRESSION_TYPE.BASIC       , Float.valueOf(COMPRESSION_BASIC));
    compressionFactors.put(COMPRESSION_TYPE.OLTP        , Float.valueOf(COMPRESSION_OLTP));
    compressionFactors.put(COMPRESSION_TYPE.QUERY_LOW   , Float.valueOf(COMPRESSION_QUERY_LOW));
    compressionFactors.put(COMPRESSION_TYPE.QUERY_HIGH  , Float.valueOf(COMPRESSION_QUERY_HIGH));
    compressionFactors.put(COMPRESSION_TYPE.ARCHIVE_LOW , Float.valueOf(COMPRESSION_ARCHIVE_LOW));
    compressionFactors.put(COMPRESSION_TYPE.ARCHIVE_HIGH, Float.valueOf(COMPRESSION_ARCHIVE_HIGH));

  }

  // Format of base part of the output file name
  public static final  String OUTPUT_FILE_PREFIX = "oraloader";
  private static final NumberFormat NUMBER_FORMAT;
  static {
    NUMBER_FORMAT = NumberFormat.getInstance();
    // Pads the numeric part of file names to at least five digits, so task 7 becomes "00007" and
    // names sort in task order up to 99999. Larger ids keep all their digits.
    NUMBER_FORMAT.setMinimumIntegerDigits(5);
    // Grouping is turned off so that an id such as 12345 is not written as "12,345" in a file
    // name.
    NUMBER_FORMAT.setGroupingUsed(false);
  }

  /**
   * The name has the form prefix[-id]-dir[-name][.ext]. For example, ("00003", "part", "T1",
   * "xml") gives "oraloader-00003-part-T1.xml". The dir part is always added, even when it is
   * null. RegexPathFilter has to build the same layout for files to match.
   */
  public static String generateFileName(String id,
                                        String dir,
                                        String name,
                                        String extension)
  {

    StringBuilder fName = new StringBuilder();

    fName.append(OUTPUT_FILE_PREFIX);

    // Add the node number
    if (id != null && id.length() > 0)
      fName.append(DASH).append(id);

    // Add the subdirectory
    fName.append(DASH).append(dir);

    String str = (null == name)? "": name.trim();
    // Add the target name
    if (str.length() > 0)
      fName.append(DASH).append(str);

    // Append the extension
    if (extension != null && extension.length() > 0) {
      // Accepts the extension with or without its leading dot, so "xml" and ".xml" both give
      // ".xml".
      if(extension.charAt(0) == DOT)
        fName.append(extension);
      else
        fName.append(DOT).append(extension);
    }
    return fName.toString();
  }

  /**
   * Generate name for output file.
   *
   * @param id This is the major numeric part of the file
   *           name used to sort files
   * @param dir This is usually the input split id
   *            associated with the file
   * @param name This is usually the target table partition
   *             name or target table name
   * @param extension This is usually the extension.
   *                  Appended to the file name
   * @return The output file name
   */
  public static String generateFileName(int id,
                                        String dir,
                                        String name,
                                        String extension)
  {
    String str;
    // NumberFormat instances are not thread safe, so the shared formatter is locked for each call.
    synchronized(NUMBER_FORMAT) {
      str = NUMBER_FORMAT.format(id);
    }
    return generateFileName(str, dir, name, extension);
  }

  /**
   * Generate name for the output file based on task attempt context.
   *
   * @param ctx Task attempt context
   * @param dir This is usually the input split id
   *            associated with the file
   * @param name This is usually the target table partition
   *             name or target table name
   * @param extension This is usually the extension.
   *                  Appended to the file name
   * @return The output file name
   */
  public static String generateFileName(TaskAttemptContext ctx,
                                        String dir,
                                        String name,
                                        String extension)
  {
    // Uses the task number rather than the attempt number, so retried attempts of one task produce
    // the same file name.
    return generateFileName(ctx.getTaskAttemptID().getTaskID().getId(),
                            dir, name, extension);
  }

  /**
   * Matches names produced by generateFileName. anyId matches any run of digits for the id, and
   * anySuffix matches any dash-led suffix in place of the qualifier. The dir, id and extension are
   * inserted without quoting, so any regex metacharacters in them keep their regex meaning.
   */
  public static class RegexPathFilter implements PathFilter {

    private final Pattern pattern;

    public RegexPathFilter(String id,
                           boolean anyId,
                           String dir,
                           String qualifier,
                           boolean anySuffix,
                           String extension)
    {
      StringBuilder expr = new StringBuilder();

      expr.append('^').append(OUTPUT_FILE_PREFIX);

      // Add the node number
      if (anyId)
        expr.append("(?:").append(DASH).append("\\d+)");
      else if (id != null && id.length() > 0)
        expr.append(DASH).append(id);

      // Add the subdirectory
      expr.append(DASH).append(dir);

      // Append the suffix
      if (anySuffix)
        expr.append("(?:").append(DASH).append(".+)");
      else
      {
        String suffix = (null == qualifier)? "": qualifier.trim();
        if (suffix.length() > 0)
          expr.append(DASH).append(suffix);
      }

      // Append the extension
      if (extension != null && extension.length() > 0) {
        // The dot is escaped so that it matches a literal '.' and not any character.
        if(extension.charAt(0) == DOT)
          expr.append('\\').append(extension);
        else
          expr.append('\\').append(DOT).append(extension);
      }

      // \z anchors at the very end of input, so names with trailing text, even a newline, are
      // rejected.
      expr.append("\\z");

      this.pattern = Pattern.compile(expr.toString());
    }
    @Override
    public boolean accept(Path path)
    {
      // Only the last path component is tested, never the directory part.
      return pattern.matcher(path.getName()).matches();
    }

  }

  // Move a file from cache to OLH log directory.
  public static void moveFromCacheToLogsDir(Job job,
                                            OraLoaderConf.PROPERTY cacheFileProperty,
                                            String logsFileName)
    throws IOException
  {
    Configuration cacheConf = job.getConfiguration();
    String cacheFileName = cacheConf.get(cacheFileProperty.toString());
    if(null == cacheFileName)
      // Cached file does not exist; do nothing.
      return;
    // The cache file is resolved against the directory named by OLHCACHE_PATH_PROPERTY. That
    // property must be set, or the Path constructor fails.
    Path cacheFile = new Path(getOLHCachePath(cacheConf), cacheFileName);

    moveToLogsDir(cacheConf, cacheFile, logsFileName);
  }

  private static final Path OLH_LOGS_REL_PATH = new Path("_olh");

  // Move file to OLH log directory.
  public static void moveToLogsDir(Configuration moveConf,
                                   Path  file,
                                   String logsFileName)
    throws IOException
  {
    FileSystem srcFs  = file.getFileSystem(moveConf);
    Path logsDir      = getOlhLogsDir(moveConf);
    Path logsFile     = new Path(logsDir, logsFileName);
    FileSystem logsFs = logsDir.getFileSystem(moveConf);

    // Existence is checked on the logs filesystem even though the file belongs to the source
    // filesystem. When the two differ, this check may not see the source file.
    if(!logsFs.exists(file)) {
      LOG.warn("Can't move " + file + " to " + logsFile +
               "; file does not exist.");
      return;
    }
    // A rename is only possible within a single filesystem. Across filesystems the file is copied
    // and the source is deleted (deleteSource=true), without overwriting.
    if (srcFs.equals(logsFs)) {
      srcFs.rename(file, logsFile);
    }
    else {
      FileUtil.copy(srcFs, file, logsFs, logsFile, true, false, moveConf);
    }
  }

  // Return path for OLH log directory.
  public static Path getOlhLogsDir(Configuration conf,
                                   Path outputDir)
    throws IOException
  {
    Path logsDir = new Path(outputDir, OLH_LOGS_REL_PATH);
    FileSystem outFs = logsDir.getFileSystem(conf);
    // Creates the _olh directory on demand, so callers may write into it directly.
    if (!outFs.exists(logsDir))
      outFs.mkdirs(logsDir);
    return logsDir;
  }

  // Return path for OLH log directory.
  public static Path getOlhLogsDir(Configuration conf)
    throws IOException
  {
    return getOlhLogsDir(conf, new Path(OraLoaderConf.getOutputDir(conf)));
  }

  public static final String OLHCACHE_PATH_PROPERTY =
    "oracle.hadoop.loader.olhcachePath";
  private static final String OLH_BINARY_CACHE_SUBDIR_PREFIX = "lib";

  /**
   * Read a cache file from a task.
   * @param context The task context.
   * @param fileName the file name within OLH cache directory
   * @return Input stream for file name
   * @throws IOException if fails to read the cache file
   */
  public static InputStream readFromCache(TaskAttemptContext context,
                                          String fileName) throws IOException
  {
    if (context == null)
      throw new NullPointerException("Context is null");
    return readFromCache(context.getConfiguration(), fileName, true);
  }

  /**
   * Read a cache file from the job.
   * @param job The job context.
   * @param fileName the file name within OLH cache directory
   * @return Input stream for file name
   * @throws IOException if fails to read the cache file
   */
  public static InputStream readFromCache(Job job,
                                          String fileName)
    throws IOException
  {
    return readFromCache(job.getConfiguration(), fileName, false);
  }

  private static InputStream readFromCache(Configuration conf,
                                           String fileName,
                                           boolean inTask)
    throws IOException
  {
    return HadoopUtils.readFromCache(conf, fileName,
                                     new Path(conf.get(OLHCACHE_PATH_PROPERTY)),
                                     inTask);
  }

  /**
   * Open a writer to a cache file that will be read by tasks.
   * @param job The job context.
   * @param fileName the file name within OLH cache directory
   * @param property property passed on to the cache writer
   * @return Output stream for file name
   * @throws IOException if fails to write to the cache file
   */
  public static OutputStream getOutputStreamToCache(Job job,
                                                    String fileName,
                                                    String property)
    throws IOException
  {
    // Cache files must be written before the job starts, because tasks only read them.
    HadoopUtils.ensureJobNotStarted(job);
    Configuration conf = job.getConfiguration();
    return HadoopUtils.getOutputStreamToCache(conf, fileName, getOLHCachePath(conf),
                                              property, null);
  }

  private static Path getOLHCachePath(Configuration conf)
  {
    return new Path(conf.get(OLHCACHE_PATH_PROPERTY));
  }

  private static Path getBinaryCachePath(Configuration conf)
    throws IOException
  {
    return HadoopUtils.getPreCacheSubdir(conf, OraLoaderConf.PROPERTY.CACHE_BINARY_DIR.toString(),
                                         getOLHCachePath(conf),
                                         OLH_BINARY_CACHE_SUBDIR_PREFIX);
  }

  /**
   * Upload OLH jars and their dependent jars to the cache.
   *
   */
  public static void uploadOLHJarsToCache(Job job)
    throws IOException
  {
    Configuration conf = job.getConfiguration();
    HadoopUtils.uploadLocalJarsToCache(job, getBinaryCachePath(conf),
                                       OraLoaderConf.getLibjars(conf));
  }

  /**
   * Upload OLH Shared Libraries to the cache.
   *
   */
  public static void uploadOLHLibsToCache(Job job)
    throws IOException
  {
    Configuration conf = job.getConfiguration();
    HadoopUtils.uploadLocalLibsToCache(job, getBinaryCachePath(conf),
                                       OraLoaderConf.getSharedLibs(conf));
  }

  /**
   * Remove uploaded OLH binaires from cache.
   *
   * @param job Job definition
   *
   * @throws IOException if some files could not be cleaned up.
   */
  public static void removeUploadedOLHBinaries(Job job)
    throws IOException
  {
    final String property = OraLoaderConf.PROPERTY.CACHE_BINARY_DIR.toString();
    // Retrieve information whether binaires were uploaded and path
    Configuration conf = job.getConfiguration();
    // An unset property means no binaries were uploaded, so there is nothing to remove.
    if (conf.get(property) == null) {
      return;
    }
    HadoopUtils.deletePathFromPreCache(job, property, getOLHCachePath(conf));
  }

  public static void configureLog4j(Configuration conf) {
    PropertyConfigurator.configure(OraLoaderConf.getLog4jProperties(conf));
  }

  // ---- JAXB Util routines --------------------------------------------------

  /**
   * Write JAXB object to an XML file.
   *
   * @param ctx Task's context.
   * @param objectName Name of the object, used in the XML file name.
   * @param object JAXB object data.
   * @param jaxbContext JAXB context.
   */
  @SuppressWarnings("resource")
  public static void storeMetricsToXML(TaskInputOutputContext<?, ?, ?, ?> ctx,
                                       String objectName,
                                       Object object,
                                       JAXBContext jaxbContext)
    throws JAXBException, IOException
  {


    Configuration conf = ctx.getConfiguration();
    // Metrics go under the task's work path, not straight into the output directory. The committer
    // then promotes them only for the attempt that commits. The cast assumes the output committer
    // is a FileOutputCommitter.
    Path logsDir =
      getOlhLogsDir(conf,
                    ((FileOutputCommitter)ctx.getOutputCommitter()).getWorkPath());
    // Created with overwrite=false, so a second write of the same object by the same task attempt
    // fails rather than replacing the first.
    try (FSDataOutputStream out =
          logsDir.getFileSystem(conf)
          .create(new Path(logsDir, generateFileName(ctx, objectName, null, XML_EXTENSION)),
                  false);
    ) {
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      // Format output
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      jaxbMarshaller.marshal(object, out);
    }

  }

  /**
   * Write JAXB object to an XML file.
   *
   * @param ctx Task's context.
   * @param objectName Name of the object, used in the XML file name.
   * @param object JAXB object data.
   */
  public static void storeMetricsToXML(TaskInputOutputContext<?, ?, ?, ?> ctx,
                                       String objectName,
                                       Object object)
    throws JAXBException, IOException
  {
    storeMetricsToXML(ctx, objectName, object,
                      JAXBContext.newInstance(object.getClass()));
  }

  private static final String XML_EXTENSION               = "xml";

  /**
   * Loads task info from XML files.
   *
   * @param job
   * @param objectName Name of the object, used in the XML file name.
   * @param objectClass JAXB object data class.
   * @return List of deserialized objects.
   * @throws IOException
   */
  @SuppressWarnings({"resource", "unchecked"})
  public static <T> List<T> loadMetricsFromXML(Job job,
                                               String objectName,
                                               Class<T> objectClass)
    throws IOException, JAXBException
  {
    Configuration conf = job.getConfiguration();
    Path logsDir = getOlhLogsDir(conf);
    FileSystem fs = logsDir.getFileSystem(conf);
    // Picks up one XML file per task for this object name, whatever the task id. This only works
    // because storeMetricsToXML names files with the same prefix, dir and extension. Files are
    // returned in listing order.
    FileStatus[] outFiles =
      fs.listStatus(logsDir,
                    new RegexPathFilter(null,      // No fixed node ID
                                        true,         // Any node ID.
                                        objectName,
                                        null,         // No suffix
                                        false,        // Exact match for suffix
                                        XML_EXTENSION // Extension
                                        ));
    // Deserialize task data
    List<T> tasks = new ArrayList<T>(outFiles.length);
    // ----- Deserialize objects
    JAXBContext jaxbContext = JAXBContext.newInstance(objectClass);
    // One unmarshaller is reused for every file, in sequence, on this thread only.
    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
    for(FileStatus outFile : outFiles) {
      try (FSDataInputStream in = fs.open(outFile.getPath())) {
        tasks.add((T) jaxbUnmarshaller.unmarshal(in));
      }
    }
    return tasks;
  }

  /**
   * Create key for sorting loaded data rows.
   *
   * @param conf A job configuration object.
   *
   * @param tableMeta Table Metadata.
   *
   * @return Key columns used for sorting loaded data or null.
   */
  public static DBKey createSortingKey(Configuration conf,
                                       DBMetadata tableMeta)
    throws OraLoaderException
  {
    return createSortingKey(conf, tableMeta, false);
  }

  public static DBContext createDBContext(Configuration conf,
                                          DBMetadata metadata)
    throws IllegalArgumentException, SQLException
  {
    Properties props = metadata.getDBProps();
    // set the session timezone, it could be different than the DB value
    props.setProperty(DBContext.DB_PROPERTY.SessionTimezone.name(),
                      conf.get(SESSION_TIMEZONE, SESSION_TIMEZONE_DEFAULT));
    return DBContext.newContext(props);
  }

  /**
   * Creates an instance of TableRow which describes the relationship
   * between the target table columns and the input fields.
   * @param loaderMap Instance of LoaderMap.
   * @param metadata Table Metadata.
   * @return TableRow table row
   * @throws OraLoaderException if loader map doesn't match metadata
   */
  public static TableRow createTableRow(DBContext ctx,
                                        DBMetadata metadata,
                                        LoaderMap loaderMap)
    throws OraLoaderException
  {

    Table table = metadata.getTable();
    String tbl = table.getName();
    String owner = table.getOwner();
    String lmTbl = DBUtils.normalizeSQLName(loaderMap.getTableName());
    String lmOwner = DBUtils.normalizeSQLName(loaderMap.getSchemaName());
    String defaultDateFormat = loaderMap.getDefaultDateFormat();
    String defaultTimestampFormat = loaderMap.getDefaultTimeStampFormat();

    // Table names are compared after the loader map name is normalized. A mismatch is a
    // configuration error.
    if (!lmTbl.equals(tbl)) {
      LOG.error("table name in loader map does not match table metadata");
      throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                   MSG.OLH_CONFIG_LOADER_MAP_META_MISMATCH,
                                   lmTbl, tbl);
    }
    // An empty schema in the loader map means any owner is accepted. Only a schema that is given
    // must match.
    if (!lmOwner.isEmpty() && !lmOwner.equals(owner)) {
      LOG.error("schema name in loader map file does not match table metadata");
      throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                   MSG.OLH_CONFIG_LOADER_MAP_META_MISMATCH,
                                   lmOwner, owner);
    }

    TableRowBuilder rowBuilder;
    List<Column> cols = new ArrayList<Column>(table.getColumnCount());

    // For an automap, set the default properties for all the columns.
    if (loaderMap.getColumnCount() == 0) {
      cols.addAll(table.getColumns());
      ITable tableObj = TableBuilder.createTable(ctx, owner, tbl, cols.iterator());
      // Create a builder with no row specified.
      rowBuilder = new TableRowBuilder(ctx, tableObj);
      for (IColumn col : cols) {
        if (!colIsSupported(col)) {
          throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                       MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL,
                                       col.getName(), tbl);
        }
        String field = col.getName();
        rowBuilder.setFieldName(field, field);
        // A DATE column gets the default date format, and any other date/time type gets the
        // default timestamp format.
        if (col.isDateTimeType()) {
          // Database type number 12 is DATE
          if (col.getDataType() == COL_TYPE.DATE.getDatabaseTypeNum()) {
            rowBuilder.setDateFormat(field, defaultDateFormat);
          } else {
            rowBuilder.setDateFormat(field, defaultTimestampFormat);
          }
        }
        rowBuilder.setTrimInput(field, true); // automap always sets trim to true
        // set the map.default properties
        switch(loaderMap.getDefaultOnOverflow()) {
        case "error"    : rowBuilder.onOverflowError(field);    break;
        case "truncate" : rowBuilder.onOverflowTruncate(field); break;
        default:
          throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                      MSG.OLH_CONFIG_INVALID_PROPERTY,
                                      OraLoaderConf.PROPERTY.DEFAULT_ON_OVERFLOW.toString());
        }

        switch(loaderMap.getDefaultOnError()) {
        case "setnull" : rowBuilder.onErrorSetNull(field); break;
        case "reject"  : rowBuilder.onErrorReject(field);  break;
        default:
          throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                      MSG.OLH_CONFIG_INVALID_PROPERTY,
                                      OraLoaderConf.PROPERTY.DEFAULT_ON_ERROR.toString());
        }
      }
      return rowBuilder.createTableRow();
    }

    // Keyed by normalized column name. If a column is listed twice, the later entry wins.
    Map<String, LoaderColumn> map = new HashMap<String, LoaderColumn>();
    for (LoaderColumn loaderColumn : loaderMap.getColumns()) {
      String colName = DBUtils.normalizeSQLName(loaderColumn.getDBColumnName());
      if (table.getColumn(colName) == null) {
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                     MSG.OLH_CONFIG_LOAD_COL_NOT_FOUND,
                                     colName, tbl);
      }
      if (!colIsSupported(table.getColumn(colName))) {
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                     MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL,
                                     colName, tbl);
      }
      map.put(colName, loaderColumn);
    }

    // Walks the table's columns, not the map, so the target columns keep table order whatever
    // order the loader map lists them in.
    for (Column col : table.getColumns()) {
      if (map.containsKey(col.getName())) {
        cols.add(col);
      }
    }

    ITable tableObj = TableBuilder.createTable(ctx, owner, tbl, cols.iterator());
    rowBuilder = new TableRowBuilder(ctx, tableObj);

    for (IColumn column : cols) {
      String colName = column.getName();
      LoaderColumn lColumn = map.get(column.getName());
      String inputFieldName = lColumn.getInputFieldName();

      // An empty input field name falls back to the column name, as automap does.
      if (inputFieldName.length() == 0) {  // missing param
        inputFieldName = colName; // default field name to column name
      }

      rowBuilder.setFieldName(colName, inputFieldName);

      if (column.isDateTimeType()) {
        String dateFormat = lColumn.getInputFormat().trim();
        if (dateFormat.length() == 0) {   // missing param
          // If no input format was provided, get the default one based on the col type.
          if (column.getDataType() == COL_TYPE.DATE.getDatabaseTypeNum()) {
            dateFormat = defaultDateFormat;
          } else {
            dateFormat = defaultTimestampFormat;
          }
        }
        rowBuilder.setDateFormat(column.getName(), dateFormat);
      }

      rowBuilder.setTrimInput(colName, true);

      switch(lColumn.getOnOverflow()) {
      // An empty value leaves the builder's own default in place, unlike automap, where empty is
      // an error.
      case ""         : break;
      case "error"    : rowBuilder.onOverflowError(colName);    break;
      case "truncate" : rowBuilder.onOverflowTruncate(colName); break;
      default:
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                    MSG.OLH_CONFIG_INVALID_PROPERTY_FOR_COL,
                                    "oracle.hadoop.loader.loaderMap.",
                                    ".onOverflow", colName);
      }

      switch(lColumn.getOnError()) {
      case ""        : break;
      case "setnull" : rowBuilder.onErrorSetNull(colName); break;
      case "reject"  : rowBuilder.onErrorReject(colName);  break;
      // "replace" is accepted only per column. The map-wide default has no replace option.
      case "replace" : rowBuilder.onErrorReplace(colName,lColumn.getReplaceValue()); break;
      default:
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                    MSG.OLH_CONFIG_INVALID_PROPERTY_FOR_COL,
                                    "oracle.hadoop.loader.loaderMap.",
                                    ".onError", colName);
      }
    }

    return rowBuilder.createTableRow();
  }

  /**
   * LOB columns cannot be load targets in either mapped or automap mode.
   */
  static boolean colIsSupported(IColumn col) {
    return !col.isLobType();
  }

  static DBKey createSortingKey(Configuration conf,
                                DBMetadata tableMeta,
                                boolean verify)
    throws OraLoaderException
  {
    DBKey tableKey = null;

    // Returns null whenever sorted output is disabled, so callers must handle a null key.
    if (OraLoaderConf.getEnableSortedOutput(conf)) {
      // Retrieve table description
      Table table = tableMeta.getTable();

      // The sort key is specified.
      Collection<Column> keyColumns = null;
      List<String> columnNames = null;
      {
        try {
          columnNames = OraLoaderConf.getRawSortKeyNames(conf);
        }
        catch (ParseException pe) {
          throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG, pe,
                                       MSG.PARSE_ERROR_GENERIC,
                                       OraLoaderConf.PROPERTY.SORT_KEY.toString(),
                                       pe.getMessage(),
                                       pe.getErrorOffset());
        }
      }

      // A null list means no sort key was configured, so the primary key is used instead. An empty
      // list is different: it gives a key with no columns.
      if (columnNames != null)
      { // Sort key is explcitely specified by the user
        keyColumns = new ArrayList<Column>(columnNames.size());
        for(String name : columnNames)
        {
          String normName = DBUtils.normalizeSQLName(name);
          Column col = table.getColumn(normName);
          // Without verify, an unknown column name is added as null and is passed on to DBKey
          // unchecked.
          if (verify)
          {
            if (col == null) {
              throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                           MSG.OLH_CONFIG_SORTKEY_COL_NOT_FOUND,
                                           normName, table.getName());
            }
            // Verify that valid key column type is specified
            if (!DBKey.isValidKeyColumn(col.getColumnType()))
            throw new OraLoaderException(
              OraLoaderException.CODE.OLH_CONFIG,
              MSG.PART_INVALID_KEY_COL, col.getColumnType());
          }
          keyColumns.add(col);
        }
      }
      else
      { // Automatically use the table's primary key
        keyColumns = table.getPrimaryConstraintColumns();
      }

      // Applies to primary key columns too. Every key column must also be a load target, because
      // sorting uses the loaded values.
      if(verify) {
        // check if all keyColumns are also load target columns
        for (Column col : keyColumns) {
          if(!col.isLoadTarget())
            throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                         MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                                         "sort key", col.getName());
        }
      }
      tableKey = new DBKey(keyColumns.toArray(new Column[0]),
                             tableMeta.getNLSContext());
    }

    return tableKey;
  }
}
