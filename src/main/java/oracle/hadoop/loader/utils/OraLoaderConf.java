package oracle.hadoop.loader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderException.CODE;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public final class OraLoaderConf
{
  private static final Log LOG = LogFactory.getLog(OraLoaderConf.class);

  public static final String CONNECTION_DRIVER_TYPE = "thin";

  // Baseline loader configuration.
  /** Hadoop Configuration properties used by OLH. */
  public static enum PROPERTY
  {
    // Hadoop MapReduce job configuration properties
    /** Hadoop property to get/set OutputFormat class. */
    OUTPUT_FORMAT_CLASS("mapreduce.job.outputformat.class"),
    /** Hadoop property to get/set InputFormat class. */
    INPUT_FORMAT_CLASS("mapreduce.job.inputformat.class"),
    /** Hadoop property to get/set Reduce tasks output. */
    OUTPUT_DIR("mapreduce.output.fileoutputformat.outputdir"),
    /** Hadoop property to get/set speculative execution in map task. */
    MAP_SPECULATIVE_EXEC("mapreduce.map.speculative"),
    /** Hadoop property to get/set speculative execution in reduce task. */
    REDUCE_SPECULATIVE_EXEC("mapreduce.reduce.speculative"),
    /** Hadoop property to get/set number of reduce tasks. */
    REDUCE_TASKS("mapreduce.job.reduces"),

    // OraLoader configuration properties
    /** OLH base/prefix. */
    OLH_PROPERTY_BASE               ("oracle.hadoop.loader"),

    // 2 configs for configuring degree of parallelism (i.e., # of reducers)
    /** The 1st time the write code is run set the number of reduces to
        this amount for OLH. */
    OLH_DEFAULT_REDUCE_TASKS        ("oracle.hadoop.loader.default.reduces"),
    /** Holds the cluster-wide number of reduces. */
    OLH_CLUSTERWIDE_REDUCE_TASKS    ("oracle.hadoop.loader.clusterWide.reduces"),
    /** User config to explicitly set the degree of parallelism/number of reduces. */
    OLH_DEGREE_OF_PARALLELISM       ("oracle.hadoop.loader.output.degreeOfParallelism"),

    /** Home directory of Oracle Loader for Hadoop. */
    OLH_HOME                        ("oracle.hadoop.loader.olh_home"),
    /** If OLH should be run with an enforced (empty) classpath. */
    OLH_ENFORCE_CLASSPATH           ("oracle.hadoop.loader.enforceClasspath"),
    /** Comma-separated list of application jar file(s). */
    LIBJARS                         ("oracle.hadoop.loader.libjars"),
    /** Comma-separated list of shared library(s). */
    SHARED_LIBS                     ("oracle.hadoop.loader.sharedLibs"),
    /** Maximum number of error to allow when preprocessing input splits. */
    REJECT_LIMIT                    ("oracle.hadoop.loader.rejectLimit"),
    /** Log retention policy. */
    LOG_RETENTION_POLICY            ("oracle.hadoop.loader.logRetentionPolicy"),
    /** Database schema. */
    _SCHEMA                         ("oracle.hadoop.loader.database._schema"),
    /** Database table. */
    _TABLE                          ("oracle.hadoop.loader.database._table"),
    /** Target table in old property format. **DEPRECATED**.*/
    TARGET_TABLE_OLD                ("oracle.hadoop.loader.targetTable"),
    /** Target table. */
    TARGET_TABLE                    ("oracle.hadoop.loader.loaderMap.targetTable"),
    /**
     * The column names needed to generate a LoaderMap. The values are comma delimited
     * and either quoted or unquoted column names. e.g. "C1,C2,\"c,3\"".
     */
    LOADERMAP_COLNAMES              ("oracle.hadoop.loader.loaderMap.columnNames"),
    /** When processing the input, Explicitly mark the referenced fields. */
    REFERENCED_FIELDS               ("oracle.hadoop.loader.input.referencedFields"),
    /** Default date format when missing in the loaderMap config. */
    DEFAULT_DATE_FORMAT             ("oracle.hadoop.loader.defaultDateFormat"),
    /** Default behavior when a target column overflows. */
    DEFAULT_ON_OVERFLOW             ("oracle.hadoop.loader.defaultOnOverflow"),
    /** Default behavior when a insertion error an input field occurs. */
    DEFAULT_ON_ERROR                ("oracle.hadoop.loader.defaultOnError"),
    /** Path to the loaderMap configuration file. */
    LOADER_MAP_FILE                 ("oracle.hadoop.loader.loaderMapFile"),
    /** Table metadata file path. */
    TABLE_METADATA_FILE             ("oracle.hadoop.loader.tableMetadataFile"),
    /** Enable sampling feature. */
    ENABLE_SAMPLING                 ("oracle.hadoop.loader.sampler.enableSampling"),
    /** Enable sorting feature. */
    ENABLE_SORTING                  ("oracle.hadoop.loader.enableSorting"),
    /** Column Name list to sort on. */
    SORT_KEY                        ("oracle.hadoop.loader.sortKey"),
    /** Load by partition feature. */
    LOAD_BY_PARTITION               ("oracle.hadoop.loader.loadByPartition"),
    /** Directory to store external table staging files. */
    EXT_TAB_ORA_DIR                 ("oracle.hadoop.loader.extTabDirectoryName"),
    /** JDBC connection URL. */
    CONNECTION_URL                  ("oracle.hadoop.loader.connection.url"),
    /** OCI JDBC connection URL (Used on the database cluster). */
    CONNECTION_OCI_URL              ("oracle.hadoop.loader.connection.oci_url"),
    /** JDBC connection user. */
    CONNECTION_USER                 ("oracle.hadoop.loader.connection.user"),
    /** JDBC connection password. */
    CONNECTION_PASSWORD             ("oracle.hadoop.loader.connection.password"),
    /** File location for the Oracle Wallet. */
    CONNECTION_WALLET_LOCATION      ("oracle.hadoop.loader.connection.wallet_location"),
    /** File location for the Oracle Wallet on the database cluster. */
    CONNECTION_CLUSTER_WALLET_LOCATION
                                    ("oracle.hadoop.loader.connection.cluster.wallet_location"),
    /** Connection ID. */
    CONNECTION_SYSTEM_ID            ("oracle.hadoop.loader.connection.system.id"),
    /** The encrypted Oracle DB password. */
    CONNECTION_ENCRYPTED_PASSWORD   ("oracle.hadoop.loader.connection.encryptedPassword"),
    /** TNS entry name. */
    CONNECTION_TNS_ENTRY_NAME       ("oracle.hadoop.loader.connection.tnsEntryName"),
    /** TNS Admin directory from which to load tnsnames.ora file. */
    CONNECTION_TNS_ADMIN            ("oracle.hadoop.loader.connection.tns_admin"),
    /** TNS Admin directory from which to load tnsnames.ora file for use on the database cluster. */
    CONNECTION_CLUSTER_TNS_ADMIN    ("oracle.hadoop.loader.connection.cluster.tns_admin"),
    /**
     * The initial default number of rows to buffer while executing insert
     * statements during online load.
     */
    CONNECTION_DEFAULT_EXECUTE_BATCH("oracle.hadoop.loader.connection.defaultExecuteBatch"),
    /** Comma-separated list of Compression Factors. */
    COMPRESSION_FACTORS             ("oracle.hadoop.loader.commpressionFactors"),
    /** Log bad records. */
    LOG_BAD_RECORDS                 ("oracle.hadoop.loader.logBadRecords"),
    /** Bad record flush interval. */
    BAD_RECORD_FLUSH                ("oracle.hadoop.loader.badRecordFlushInterval"),
    /** To print the deprecation warnings. */
    PRINT_DEPRECATION_WARNINGS      ("oracle.hadoop.loader.printDeprecationWarnings"),
    /** Log4j property setting prefix. */
    LOG4J_PROPERTY_PREFIX           ("oracle.hadoop.loader.log4j.propertyPrefix"),
    /** The table metadata file to read from the DistributedCache. */
    CACHE_TABLE_METADATA_FILE       ("oracle.hadoop.loader.cache.tableMetadata"),
    /** The sampler partition file to read from the DistributedCache. */
    CACHE_SAMPLER_PARTITION_FILE    ("oracle.hadoop.loader.cache.samplerPartitionFile"),
    /** The OLH binaries to read from the DistributedCache. */
    CACHE_BINARY_DIR                ("oracle.hadoop.loader.cache.binaryDir"),
    /** Configuration property that points to the partition file report of the Sampler. */
    SAMPLER_PARTITION_FILE_REPORT   ("oracle.hadoop.loader.sampler.partitionFileReport"),
    /** Configuration property to set OLH or sampler job run mode. */
    RUNMODE                         ("oracle.hadoop.loader._runMode"),
    /** Configuration property to show the sampler error stack. */
    SHOW_SAMPLER_ERROR              ("oracle.hadoop.loader.showSamplerErrorStack"),
    /** The maximum partition load factor. */
    SAMPLER_MAX_LOAD_FACTOR         ("oracle.hadoop.loader.sampler.maxLoadFactor"),
    /** The shrink percentage for the confidence interval. */
    SAMPLER_LOAD_CI                 ("oracle.hadoop.loader.sampler.loadCI"),
    /** The sample percent limit. */
    SAMPLER_MAX_SAMPLES_PCT         ("oracle.hadoop.loader.sampler.maxSamplesPct"),
    /** The Hadoop split size. */
    SAMPLER_HINT_SPLIT_SIZE         ("oracle.hadoop.loader.sampler.hintMaxSplitSize"),
    /** The Hadoop number of splits. */
    SAMPLER_HINT_NUM_MAPS           ("oracle.hadoop.loader.sampler.hintNumMapTasks"),
    /** The Hadoop minimum number of splits. */
    SAMPLER_MIN_SPLITS              ("oracle.hadoop.loader.sampler.minSplits"),
    /** The sampler number of threads. */
    SAMPLER_NUM_THREADS             ("oracle.hadoop.loader.sampler.numThreads"),
    /** The sampler maximum Java heap usable by each mapper. */
    SAMPLER_MAX_HEAP_BYTES          ("oracle.hadoop.loader.sampler.maxHeapBytes"),
    /** Enable the minimum quantum size check. */
    ENABLE_MIN_QUANT_BYTES          ("oracle.hadoop.loader.sampler.enableMinQuantBytes"),
    /** Enable the job reporting at the beginning and end of the partition balancer. */
    ENABLE_PB_JOB_REPORT            ("oracle.hadoop.loader.enablePBJobReport"),
    /** Internal property used to pass the regex pattern of the partition balancer job jarfile. */
    BALANCER_JAR_PATTERN            ("oracle.hadoop.loader._balancer_jar_pattern"),
    /** TNS Admin directory from which to load the tnsnames.ora file. */
    CONNECTION_DIRECTORY            ("oracle.hadoop.loader.connection.directory"),
    /** The Cipher type used by OLH when encrypting the plain text password. */
    CIPHER_ALGO                     ("oracle.hadoop.loader.cipher.algorithm"),
    /** A clear text passkey used when encrypting and decrypting the password. */
    CIPHER_CLEAR_TEXT_KEY           ("oracle.hadoop.loader.cipher.open.value");

    private final String m_propertyString;

    private PROPERTY(String propertyString)
    {
      m_propertyString = propertyString;
    }

    @Override
    public String toString()
    {
      return m_propertyString;
    }
  }

  /**
   * Gets a reader to the contents of a DistributedCache item.
   */
  public static InputStream getCacheInputStream(Job job, PROPERTY property)
    throws IOException
  {
    ensureCachedFileProperty(property);
    return Utils.readFromCache(job, property.toString());
  }

  /**
   * Gets a reader to the contents of a DistributedCache item.
   */
  public static InputStream getCacheInputStream(TaskAttemptContext context,
                                                PROPERTY property)
    throws IOException
  {
    ensureCachedFileProperty(property);
    return Utils.readFromCache(context, property.toString());
  }

  /**
   * Gets a stream for adding an item to the DistributedCache.
   * @return stream to write to the item; the caller is responsible
   *         for closing the stream.
   */
  public static OutputStream getCacheOutputStream(Job job, PROPERTY property,
                                                  String fileName)
    throws IOException
  {
    ensureCachedFileProperty(property);
    return Utils.getOutputStreamToCache(job, property.toString(), fileName);
  }

  /**
   * Only the two DistributedCache file properties are accepted, so the cache helpers cannot be
   * used with an ordinary property name.
   */
  private static void ensureCachedFileProperty(PROPERTY property)
  {
    if (property != PROPERTY.CACHE_TABLE_METADATA_FILE &&
        property != PROPERTY.CACHE_SAMPLER_PARTITION_FILE)
    {
      throw new IllegalArgumentException("Cached file property expected");
    }
  }

  /** Expected values for OLH.RUNMODE. */
  private static enum RunMode
  {
    OLH,
    SAMPLER
  }

  private static final String  DEFAULT_RUNMODE                    = RunMode.OLH.name();
  private static final boolean DEFAULT_SHOW_SAMPLER_ERROR         = false;
  private static final boolean DEFAULT_ENABLE_MIN_QUANT_BYTES     = false;
  private static final boolean DEFAULT_ENABLE_PB_JOB_REPORT       = false;

  /** The value used when {@code OLH.EXT_TAB_ORA_DIR} is not set. */
  private static final String  DEFAULT_EXT_TAB_ORA_DIR            = "OLH_EXTTAB_DIR";

  /**
   * Gets the current run mode.
   */
  public static String getRunMode(Configuration conf)
  {
    return conf.get(PROPERTY.RUNMODE.toString(), DEFAULT_RUNMODE);
  }

  /**
   * Is the current mode sampling.
   */
  public static boolean isRunModeSampleOnly(Configuration conf)
  {
    // The comparison ignores case, so "sampler" and "SAMPLER" both select sample-only mode. Any
    // other value counts as OLH mode.
    return(getRunMode(conf).toUpperCase().equals(RunMode.SAMPLER.name()));
  }

  /**
   * Gets {@code oracle.hadoop.loader.showSamplerErrorStack} from the configuration.
   */
  public static boolean getShowSamplerError(Configuration conf)
  {
    return conf.getBoolean(PROPERTY.SHOW_SAMPLER_ERROR.toString(), DEFAULT_SHOW_SAMPLER_ERROR);
  }

  /**
   * Gets {@code oracle.hadoop.loader.sampler.enableMinQuantBytes} from the configuration.
   */
  public static boolean getEnableMinQuantBytes(Configuration conf)
  {
    return conf.getBoolean(PROPERTY.ENABLE_MIN_QUANT_BYTES.toString(), DEFAULT_ENABLE_MIN_QUANT_BYTES);
  }

  /**
   * Gets {@code oracle.hadoop.loader.enablePBJobReport} from the configuration.
   */
  public static boolean getEnablePBJobReport(Configuration conf)
  {
    return conf.getBoolean(PROPERTY.ENABLE_PB_JOB_REPORT.toString(), DEFAULT_ENABLE_PB_JOB_REPORT);
  }

  /**
   * Gets {@code oracle.hadoop.loader.extTabDirectoryName} from the configuration.
   * Returns {@link #DEFAULT_EXT_TAB_ORA_DIR} if the property is not a single SQL identifier.
   */
  public static String getExtTabOraDir(Configuration conf)
  {
    final String propName = PROPERTY.EXT_TAB_ORA_DIR.toString();
    // If the property is unset, the default itself goes through parsing and comes back quoted.
    final String rawVal = conf.get(propName, DEFAULT_EXT_TAB_ORA_DIR);

    try
    {
      // The value must parse as exactly one SQL identifier. Zero identifiers, several identifiers,
      // or a parse error all fall through to the default and log warnings.
      List<String> sqlIds = DBUtils.parseSQLIdentifiers(rawVal, ',');
      if (sqlIds.size() == 1)
      {
        // The normalized name is wrapped in double quotes. The default returned below is not
        // quoted.
        return MiscUtils.enquote(DBUtils.normalizeSQLName(sqlIds.get(0)), '\"');
      }
    }
    catch (ParseException ex)
    {
      LOG.warn(ex.toString());
    }

    // The property does not contain a single SQL identifier.
    final String logMsg = OraLoaderMessage.getString(MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    LOG.warn(logMsg);
    LOG.warn("Using default value instead.");

    return DEFAULT_EXT_TAB_ORA_DIR;
  }

  /**
   * Gets loaderMap file in the Hadoop configuration.
   * @return the trimmed LoaderMap file path
   */
  public static String getLoaderMapFile(Configuration conf)
  {
    return conf.get(PROPERTY.LOADER_MAP_FILE.toString(), "").trim();
  }

  /**
   * Sets the loaderMap file path in the Hadoop configuration.
   */
  public static void setLoaderMapFile(Configuration conf, String file)
  {
    conf.set(PROPERTY.LOADER_MAP_FILE.toString(), file);
  }

  /**
   * Gets table metadata file path in the Hadoop configuration.
   * @return the trimmed metadata file path
   */
  public static String getMetadataFile(Configuration conf)
  {
    return conf.get(PROPERTY.TABLE_METADATA_FILE.toString(), "").trim();
  }

  /**
   * Sets table metadata file path in the Hadoop configuration.
   */
  public static void setMetadataFile(Configuration conf, String file)
  {
    conf.set(PROPERTY.TABLE_METADATA_FILE.toString(), file);
  }

  // Default loader configuration.
  private static final String DEFAULT_LOG4J_PROP_PREFIX =
                                    "log4j.logger." + PROPERTY.OLH_PROPERTY_BASE;
  private static final boolean DEFAULT_ENABLE_SORTING = true;
  private static final boolean DEFAULT_ENABLE_SAMPLING = true;
  private static final long DEFAULT_REJECT_LIMIT = 1000;
  private static final boolean DEFAULT_LOAD_BY_PARTITION = true;
  public static final String LOADERMAP_PREFIX =
                               "oracle.hadoop.loader.loaderMap.";
  public static final String LOADERMAP_FIELDNAME_SUFFIX = ".field";
  public static final String LOADERMAP_FIELDFORMAT_SUFFIX = ".format";
  public static final String LOADERMAP_FIELDOVERFLOW_SUFFIX = ".onOverflow";
  public static final String LOADERMAP_FIELDERROR_SUFFIX = ".onError";
  public static final String LOADERMAP_FIELDREPLACE_SUFFIX = ".replaceValue";
  public static final String DEFAULT_DEFAULT_DATE_FORMAT =
                               "yyyy-MM-dd HH:mm:ss";
  public static final String TIMESTAMP_FORMAT_XML = "xmlschema";
  public static final String TIMESTAMP_FORMAT_JDBC = "jdbc";
  public static final String DEFAULT_DEFAULT_OVERFLOW = "error";
  public static final String DEFAULT_DEFAULT_ERROR = "reject";
  private static final boolean DEFAULT_LOG_BAD_RECORDS = false;
  private static final long DEFAULT_BAD_RECORD_FLUSH = 500;

  /**
   * Gets {@code oracle.hadoop.loader.log4j.propertyPrefix} from the
   * configuration.
   */
  public static String getLog4PropertyPrefix(Configuration conf)
  {
    return conf.get(PROPERTY.LOG4J_PROPERTY_PREFIX.toString(),
                    DEFAULT_LOG4J_PROP_PREFIX)
               .trim();
  }

  /**
   * Gets {@code oracle.hadoop.loader.enableSorting} from the
   * configuration.
   */
  public static boolean getEnableSortedOutput(Configuration conf)
  {
    return getBoolean(conf,
                      PROPERTY.ENABLE_SORTING.toString(),
                      DEFAULT_ENABLE_SORTING);
  }

  /**
   * Gets {@code oracle.hadoop.loader.sortKey} from the
   * configuration.
   */
  public static String getSortKey(Configuration conf)
  {
    return conf.get(PROPERTY.SORT_KEY.toString(), "").trim();
  }

  /**
   * Sets {@code oracle.hadoop.loader.sortKey} in the configuration.
   */
  public static void setSortKey(Configuration conf, String sortKey)
  {
    conf.set(PROPERTY.SORT_KEY.toString(), sortKey);
  }

  /**
   * Gets {@code oracle.hadoop.loader.sortKey} from the
   * configuration and returns it as List<String>.
   */
  public static List<String> getRawSortKeyNames(Configuration conf)
    throws ParseException
  {
    return DBUtils.parseSQLIdentifiers(OraLoaderConf.getSortKey(conf), ',');
  }

  /**
   * Sets {@code oracle.hadoop.loader.enableSorting} in the
   * configuration.
   */
  public static void setEnableSortedOutput(Configuration conf,
                                           boolean enable)
  {
    conf.setBoolean(PROPERTY.ENABLE_SORTING.toString(), enable);
  }

  /**
   * Gets {@code oracle.hadoop.loader.sampler.enableSampling} from the
   * configuration.
   */
  public static boolean getEnableSampling(Configuration conf)
  {
    return getBoolean(conf,
                      PROPERTY.ENABLE_SAMPLING.toString(),
                      DEFAULT_ENABLE_SAMPLING);
  }

  /**
   * Sets {@code oracle.hadoop.loader.sampler.enableSampling} in the
   * configuration.
   */
  public static void setEnableSampling(Configuration conf,
                                       boolean enable)
  {
    conf.setBoolean(PROPERTY.ENABLE_SAMPLING.toString(), enable);
  }

  /**
   * Gets {@code oracle.hadoop.loader.connection.defaultExecuteBatch} from the
   * configuration.
   */
  public static int getDefaultBatchSize(Configuration conf, int defaultSize)
  {
    return conf.getInt(PROPERTY.CONNECTION_DEFAULT_EXECUTE_BATCH.toString(),
                       defaultSize);
  }

  /**
   * Gets {@code oracle.hadoop.loader.rejectLimit} from the
   * configuration.
   */
  public static long getRejectLimit(Configuration conf)
  {
    return conf.getLong(PROPERTY.REJECT_LIMIT.toString(),
                        DEFAULT_REJECT_LIMIT);
  }

   /**
   * Gets {@code oracle.hadoop.loader.loadByPartition} from the
   * configuration.
   */
  public static boolean getLoadByPartition(Configuration conf)
  {
    return getBoolean(conf,
                      PROPERTY.LOAD_BY_PARTITION.toString(),
                      DEFAULT_LOAD_BY_PARTITION);
  }

  public static boolean getLoadByPartitionDefaultVal()
  {
    return DEFAULT_LOAD_BY_PARTITION;
  }

  /**
   * Sets {@code oracle.hadoop.loader.loadByPartition} in the
   * configuration.
   */
  public static void setLoadByPartition(Configuration conf,
                                        boolean enable)
  {
    conf.setBoolean(PROPERTY.LOAD_BY_PARTITION.toString(), enable);
  }

  /**
   * Gets the specified name of the output format class in the Hadoop
   * configuration.
   */
  public static String getOutputFormatClassName(Configuration conf)
  {
    return conf.get(PROPERTY.OUTPUT_FORMAT_CLASS.toString(), "").trim();
  }

  /**
   * Sets the name of the OLH OutputFormat class in the Hadoop configuration.
   */
  public static void setOutputFormatClassName(Configuration conf,
                                              String className)
  {
    conf.set(PROPERTY.OUTPUT_FORMAT_CLASS.toString(), className);
  }

  private static String getOldTargetTable(Configuration conf)
  {
    return conf.get(PROPERTY.TARGET_TABLE_OLD.toString(), "").trim();
  }

  /**
   * Gets the target table from the Hadoop configuration.
   */
  public static String getTargetTable(Configuration conf)
  {
    // The new property name wins. The deprecated property is read only when the new one is empty
    // after trimming.
    String tableName = conf.get(PROPERTY.TARGET_TABLE.toString(), "").trim();

    if (tableName.isEmpty())
    {
      tableName = getOldTargetTable(conf);
    }

    return tableName;
  }

  /**
   * Sets the name of the target table in the Hadoop configuration.
   */
  public static void setTargetTable(Configuration conf, String targetTable)
  {
    conf.set(PROPERTY.TARGET_TABLE.toString(), targetTable);
  }

  /*
  * Gets the unmodified column names for the LoaderMap property,
  * {@link PROPERTY#LOADERMAP_COLNAMES LOADERMAP_COLNAMES} in the Hadoop configuration.
  */
  public static Collection<String> getLoaderMapColumnNames(Configuration conf)
    throws OraLoaderException
  {
    final String propName = PROPERTY.LOADERMAP_COLNAMES.toString();
    // An empty or unset property is passed straight to the parser. Any parse failure becomes a
    // CONFIG error naming the property.
    final String rawVal   = conf.get(propName, "").trim();

    try
    {
      return DBUtils.parseSQLIdentifiers(rawVal, ',');
    }
    catch (ParseException ex)
    {
      throw new OraLoaderException(CODE.CONFIG, ex,
                                   MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   propName);
    }
  }

  /*
  * Sets LoaderMap Text config property,
  * {@link PROPERTY#LOADERMAP_COLNAMES LOADERMAP_COLNAMES} in the Hadoop configuration.
  */
  public static void setLoaderMapColumnNames(Configuration conf, String colNames)
  {
    conf.set(PROPERTY.LOADERMAP_COLNAMES.toString(), colNames);
  }

  /**
   * Loader map column name conf helper class expected by the
   * *ForloaderMapCol methods.
   */
  public static final class LoaderMapColNameConf
    extends HadoopUtils.SQLNameConf
  {
    public LoaderMapColNameConf(Configuration conf)
      throws HadoopUtils.ConfPropertyException
    {
      super(conf, LOADERMAP_PREFIX);
    }
  }

  /*
  * Gets the field name property,
  * {@link OLH#LOADERMAP_PREFIX + <column_name> + OLH#LOADERMAP_FIELDNAME_SUFFIX} corresponding to a column_name
  * in the Hadoop configuration.
  */
  public static String getFieldNameForLoaderMapCol(LoaderMapColNameConf conf, String columnName)
  {
    // Column names are resolved through LoaderMapColNameConf. The setters, by contrast, join the
    // raw column name directly between LOADERMAP_PREFIX and the suffix.
    return conf.get(columnName, LOADERMAP_FIELDNAME_SUFFIX, "");
  }

  /*
  * Sets the field name property,
  * {@link OLH#LOADERMAP_PREFIX + <column_name> + OLH#LOADERMAP_FIELDNAME_SUFFIX} for a column_name
  * in the Hadoop configuration.
  */
  public static void setFieldNameForLoaderMapCol(Configuration conf, String columnName, String fieldName)
  {
    conf.set(LOADERMAP_PREFIX + columnName + LOADERMAP_FIELDNAME_SUFFIX, fieldName);
  }

  /*
  * Gets the field format property,
  * {@link OLH#LOADERMAP_PREFIX + <column_name> + OLH#LOADERMAP_FIELDFORMAT_SUFFIX} corresponding to a column_name
  * in the Hadoop configuration.
  */
  public static String getFieldFormatForLoaderMapCol(LoaderMapColNameConf conf, String columnName)
  {
    return conf.get(columnName, LOADERMAP_FIELDFORMAT_SUFFIX, "");
  }

  /*
  * Sets the field format property,
  * {@link OLH#LOADERMAP_PREFIX + <column_name> + OLH#LOADERMAP_FIELDFORMAT_SUFFIX} corresponding to a column_name
  * in the Hadoop configuration.
  */
  public static void setFieldFormatForLoaderMapCol(Configuration conf, String columnName, String format)
  {
    conf.set(LOADERMAP_PREFIX + columnName + LOADERMAP_FIELDFORMAT_SUFFIX, format);
  }

  /*
  * Gets the default date format for text columns loaded into a Oracle DATE column
  */
  public static String getDefaultDateFormat(Configuration conf)
  {
    return conf.get(PROPERTY.DEFAULT_DATE_FORMAT.toString(),
                    DEFAULT_DEFAULT_DATE_FORMAT);
  }

  /*
  * Gets the default timestamp for text columns loaded into a Oracle TIMESTAMP column
  */
  public static String getDefaultTimestampFormat(Configuration conf)
  {
    final String dateFormat = getDefaultDateFormat(conf).trim();
    // Only "xmlschema", ignoring case and surrounding spaces, selects the XML format. Every other
    // date format, including the default, maps to the JDBC timestamp format.
    return TIMESTAMP_FORMAT_XML.equalsIgnoreCase(dateFormat)
      ? TIMESTAMP_FORMAT_XML
      : TIMESTAMP_FORMAT_JDBC;
  }

  /*
  * Gets the default behavior when a overflow occurs on a field loaded into a column.
  */
  public static String getDefaultOnOverflow(Configuration conf)
  {
    // trim() applies to the property name, not the value, so the returned value keeps any
    // surrounding whitespace.
    return conf.get(PROPERTY.DEFAULT_ON_OVERFLOW.toString().trim(),
                    DEFAULT_DEFAULT_OVERFLOW);
  }

  /*
  * Gets the default behavior when a field load error occurs when loading into a column.
  */
  public static String getDefaultOnError(Configuration conf)
  {
    return conf.get(PROPERTY.DEFAULT_ON_ERROR.toString().trim(),
                    DEFAULT_DEFAULT_ERROR);
  }

  /*
  * Gets the behavior when a overflow occurs on a field loaded into a column.
  */
  public static String getFieldOnOverflowForLoaderMapCol(LoaderMapColNameConf conf, String columnName)
  {
    return conf.get(columnName, LOADERMAP_FIELDOVERFLOW_SUFFIX, "");
  }

  /*
  * Sets the behavior when a overflow occurs on a field loaded into a column.
  */
  public static void setFieldOnOverflowForLoaderMapCol(Configuration conf, String columnName, String value)
  {
    conf.set(LOADERMAP_PREFIX + columnName + LOADERMAP_FIELDOVERFLOW_SUFFIX, value);
  }

  /*
  * Gets the behavior when a field load error occurs when loading into a column.
  */
  public static String getFieldOnErrorForLoaderMapCol(LoaderMapColNameConf conf, String columnName)
  {
    return conf.get(columnName, LOADERMAP_FIELDERROR_SUFFIX, "");
  }

  /*
  * Sets the behavior when a field load error occurs when loading into a column.
  */
  public static void setFieldOnErrorForLoaderMapCol(Configuration conf, String columnName, String value)
  {
    conf.set(LOADERMAP_PREFIX + columnName + LOADERMAP_FIELDERROR_SUFFIX, value);
  }

  /*
  * Gets the replacement string used when field load error occurs.
  */
  public static String getFieldReplaceValForLoaderMapCol(LoaderMapColNameConf conf, String columnName)
  {
    return conf.get(columnName, LOADERMAP_FIELDREPLACE_SUFFIX, "");
  }

  /*
  * Sets the replacement string used when field load error occurs.
  */
  public static void setFieldReplaceValForLoaderMapCol(Configuration conf, String columnName, String value)
  {
    conf.set(LOADERMAP_PREFIX + columnName + LOADERMAP_FIELDREPLACE_SUFFIX, value);
  }

  /*
   * Gets the database schema for the loaderMap from the Hadoop configuration.
   */
  public static String getLoaderMapSchema(Configuration conf)
  {
    return conf.get(PROPERTY._SCHEMA.toString(), "").trim();
  }

  /*
   * Sets the database schema for the loaderMap in the Hadoop configuration.
   */
  public static void setLoaderMapSchema(Configuration conf, String schema)
  {
    conf.set(PROPERTY._SCHEMA.toString(), schema);
  }

  /*
   * Gets the database table for the loaderMap from the Hadoop configuration.
   */
  public static String getLoaderMapTable(Configuration conf)
  {
    return conf.get(PROPERTY._TABLE.toString(), "").trim();
  }

  /*
   * Sets the database table for the loaderMap in the Hadoop configuration.
   */
  public static void setLoaderMapTable(Configuration conf, String table)
  {
    conf.set(PROPERTY._TABLE.toString(), table);
  }

  /*
   * Gets the database JDBC connection URL from the Hadoop configuration.
   */
  public static String getConnectionUrl(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_URL.toString(), "").trim();
  }

  /*
   * Sets the connection URL in the Hadoop configuration.
   */
  public static void setConnectionUrl(Configuration conf, String dbUrl)
  {
    conf.set(PROPERTY.CONNECTION_URL.toString(), dbUrl);
  }

  /*
  * Gets the database OCI JDBC connection URL from the Hadoop configuration.
  */
  public static String getConnectionOCIUrl(Configuration conf)
  {
    // Get the minimal JDBC OCI URL leaving out everything up to the '@'
    // and return just the suffix.
    final String dbConnectionUrl = getConnectionUrl(conf);
    // The OCI URL falls back to the trimmed JDBC URL when it is not set.
    final String dbOciConnectionUrl =
      conf.get(PROPERTY.CONNECTION_OCI_URL.toString(),
               dbConnectionUrl).trim();
    // Everything up to and including the first '@' is dropped. For example,
    // "jdbc:oracle:thin:@host:1521/svc" becomes "host:1521/svc". A URL without '@' comes back
    // whole, because indexOf gives -1 and substring(0) keeps the full string.
    return dbOciConnectionUrl.substring(1 + dbOciConnectionUrl.indexOf('@'));
  }

  /*
   * Sets the database OCI JDBC connection URL in the Hadoop configuration.
   */
  public static void setConnectionOCIUrl(Configuration conf, String dbOciUrl)
  {
    conf.set(PROPERTY.CONNECTION_OCI_URL.toString(), dbOciUrl);
  }

  /*
  * Gets the database encrypted JDBC connection password from the Hadoop configuration.
  */
  public static String getEncryptedConnPassword(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_ENCRYPTED_PASSWORD.toString(), "").trim();
  }

  /*
   * Sets the database encrypted JDBC connection password in the Hadoop configuration.
   */
  public static void setEncryptedConnPassword(Configuration conf, String passwd)
  {
    conf.set(PROPERTY.CONNECTION_ENCRYPTED_PASSWORD.toString(), passwd);
  }

  /*
   * Gets the database trimmed JDBC connection password from the Hadoop configuration.
   */
  public static String getTrimmedConnPassword(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_PASSWORD.toString(), "").trim();
  }

  /*
  * Gets the database raw JDBC connection password from the Hadoop configuration.
  */
  public static String getRawConnectionPassword(Configuration conf)
  {
    // This returns null when the property is unset. Unlike the trimmed getter, it never
    // substitutes an empty string.
    return conf.get(PROPERTY.CONNECTION_PASSWORD.toString());
  }

  /*
  * Sets the database JDBC connection password in the Hadoop configuration.
  */
  public static void setConnectionPassword(Configuration conf, String passwd)
  {
    conf.set(PROPERTY.CONNECTION_PASSWORD.toString(), passwd);
  }

  /*
   * Gets the database trimmed JDBC connection user from the Hadoop configuration.
   */
  public static String getConnectionUser(Configuration conf)
  {
    final String rawConnUser = conf.get(PROPERTY.CONNECTION_USER.toString(),"").trim();
    // The trimmed user name is normalized as an SQL name. The raw getter below skips both steps
    // and can return null.
    return DBUtils.normalizeSQLName(rawConnUser);
  }

  /*
  * Gets the database raw JDBC connection user from the Hadoop configuration.
  */
  public static String getRawConnectionUser(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_USER.toString());
  }

  /*
  * Sets the database JDBC connection user in the Hadoop configuration.
  */
  public static void setConnectionUser(Configuration conf, String userId)
  {
    conf.set(PROPERTY.CONNECTION_USER.toString(), userId);
  }

  /*
   * Gets the Oracle Wallet location from the Hadoop configuration.
   */
  public static String getConnectionWalletLocation(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_WALLET_LOCATION.toString(),"").trim();
  }

  /*
  * Sets the Oracle Wallet location in the Hadoop configuration.
  */
  public static void setConnectionWalletLocation(Configuration conf, String walletLoc)
  {
    conf.set(PROPERTY.CONNECTION_WALLET_LOCATION.toString(), walletLoc);
  }

  /*
   * Get the Oracle Wallet location for use on the database cluster.
   */
  public static String getClusterWalletLocation(Configuration conf)
  {
    // The cluster wallet location falls back to the client wallet location when it is not set.
    return conf.get(PROPERTY.CONNECTION_CLUSTER_WALLET_LOCATION.toString(),
                    getConnectionWalletLocation(conf)).trim();
  }

  /*
   * Gets the directory from which to load the tnsnames.ora file from the Hadoop configuration.
   */
  public static String getConnectionTNSAdmin(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_TNS_ADMIN.toString(),"").trim();
  }

  /*
  * Sets the directory from which to load the tnsnames.ora file in the Hadoop configuration.
  */
  public static void setConnectionTNSAdmin(Configuration conf, String tnsDirectory)
  {
    conf.set(PROPERTY.CONNECTION_TNS_ADMIN.toString(), tnsDirectory);
  }

  /*
   * Gets the directory, for use on the database cluster, from which to load the tnsnames.ora file.
   */
  public static String getClusterTNSAdmin(Configuration conf)
  {
    // The cluster TNS admin directory falls back to the client TNS admin directory when it is not
    // set.
    return conf.get(PROPERTY.CONNECTION_CLUSTER_TNS_ADMIN.toString(), getConnectionTNSAdmin(conf)).trim();
  }

  /*
   * Gets the tnsentry name from the Hadoop configuration.
   */
  public static String getConnectionTNSEntryName(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_TNS_ENTRY_NAME.toString(),"").trim();
  }

  /*
  * Sets the tnsentry name in the Hadoop configuration.
  */
  public static void setConnectionTNSEntryName(Configuration conf, String entryName)
  {
    conf.set(PROPERTY.CONNECTION_TNS_ENTRY_NAME.toString(), entryName);
  }

  /*
   * Gets flag if bad records should be logged.
   */
  public static boolean getLogBadRecords(Configuration conf)
  {
    return getBoolean(conf,
                      PROPERTY.LOG_BAD_RECORDS.toString(),
                      DEFAULT_LOG_BAD_RECORDS);
  }

  /*
   * Sets flag if bad records should be logged.
   */
  public static void setLogBadRecords(Configuration conf, boolean logBadRecords)
  {
    conf.setBoolean(PROPERTY.LOG_BAD_RECORDS.toString(), logBadRecords);
  }

  /*
   * Gets the frequency at which bad records should be flushed.
   */
  public static long getBadRecordFlushInterval(Configuration conf)
  {
    return conf.getLong(PROPERTY.BAD_RECORD_FLUSH.toString(),
                        DEFAULT_BAD_RECORD_FLUSH);
  }

  /*
   * Gets the job output directory.
   */
  public static String getOutputDir(Configuration conf)
  {
    return conf.get(PROPERTY.OUTPUT_DIR.toString(), "").trim();
  }

  /*
   * Sets the job output directory.
   */
  public static void setOutputDir(Configuration conf, String dir)
  {
    conf.set(PROPERTY.OUTPUT_DIR.toString(), dir);
  }

  /*
   * Gets the home directory of Oracle Loader for Hadoop.
   */
  public static String getOlhHome(Configuration conf)
  {
    return conf.get(PROPERTY.OLH_HOME.toString(), "").trim();
  }

  /*
   * Sets the home directory of Oracle Loader for Hadoop.
   */
  public static void setOlhHome(Configuration conf, String dir)
  {
    conf.set(PROPERTY.OLH_HOME.toString(), dir);
  }

  /*
   * Gets is OLH should be run with an enforced (empty) classpath.
   */
  public static boolean getEnforceClasspath(Configuration conf)
  {
    return getBoolean(conf, PROPERTY.OLH_ENFORCE_CLASSPATH.toString(), false);
  }

  /**
   * Gets the sampler partition file path on the HDFS.
   */
  public static String getCacheSamplerPartitionFile(Configuration conf)
  {
    return conf.get(PROPERTY.CACHE_SAMPLER_PARTITION_FILE.toString(),"").trim();
  }

  /**
   * Sets the sampler partition file path on the HDFS.
   */
  public static void setCacheSamplerPartitionFile(Configuration conf, String cacheSamplerPartitionFile)
  {
    conf.set(PROPERTY.CACHE_SAMPLER_PARTITION_FILE.toString(), cacheSamplerPartitionFile);
  }

  /*
   * Sets the referenced fields of the input.
   */
  public static void setReferencedFields(Configuration conf, String refFields)
  {
    conf.set(PROPERTY.REFERENCED_FIELDS.toString(),refFields);
  }

  /**
   * Gets the referenced fields of the input.
   */
  public static String getReferencedFields(Configuration conf)
  {
    return conf.get(PROPERTY.REFERENCED_FIELDS.toString(),"").trim();
  }

  /*
   * Sets the HDFS location of the cached table metadata file.
   */
  public static void setCacheTableMetadataFile(Configuration conf, String fileLoc)
  {
    conf.set(PROPERTY.CACHE_TABLE_METADATA_FILE.toString(), fileLoc);
  }

  /*
  * Gets the HDFS location of the cached table metadata file.
  */
  public static String getCacheTableMetadataFile(Configuration conf)
  {
    return conf.get(PROPERTY.CACHE_TABLE_METADATA_FILE.toString(), "").trim();
  }

  /*
  * Gets the HDFS location of the sampler partition file report.
  */
  public static String getSamplerPartitionFileReport(Configuration conf)
  {
    return conf.get(PROPERTY.SAMPLER_PARTITION_FILE_REPORT.toString(), "").trim();
  }

  /*
   * Sets the HDFS location of the sampler partition file report.
   */
  public static void setSamplerPartitionFileReport(Configuration conf, String report)
  {
    conf.set(PROPERTY.SAMPLER_PARTITION_FILE_REPORT.toString(), report);
  }

  /*
  * Gets a Collection of external jar files.
  */
  public static Collection<String> getLibjars(Configuration conf)
  {
    // Values are split on commas. An unset property gives an empty collection, not null.
    return conf.getStringCollection(PROPERTY.LIBJARS.toString());
  }

  /*
   * Gets a Collection of shared libraries.
   */
  public static Collection<String> getSharedLibs(Configuration conf)
  {
    return conf.getStringCollection(PROPERTY.SHARED_LIBS.toString());
  }

  /*
  * Gets a Collection of compression factors.
  */
  public static Collection<String> getCompressionFactors(Configuration conf)
  {
    return conf.getStringCollection(PROPERTY.COMPRESSION_FACTORS.toString());
  }

  /*
  * Sets the compression factors.
  */
  public static void setCompressionFactors(Configuration conf, String compressFactors)
  {
    conf.set(PROPERTY.COMPRESSION_FACTORS.toString(), compressFactors);
   }

  /** Task and job log retention policies. */
  public static enum  LOG_RETENTION_POLICY
  {
    ALWAYS,
    ON_ERROR,
    NEVER
  };

  private static LOG_RETENTION_POLICY DEFAULT_LOG_RETENTION_POLICY =
      LOG_RETENTION_POLICY.ALWAYS;

  public static LOG_RETENTION_POLICY getLogRetentionPolicy(Configuration conf)
    throws OraLoaderException
  {
    final String propName = PROPERTY.LOG_RETENTION_POLICY.toString();
    final String rawVal   = conf.get(propName,
                                     DEFAULT_LOG_RETENTION_POLICY.toString())
                                .trim();

    try
    {
      // Matching ignores case, so "on_error" is accepted. An unknown name is reported as a
      // configuration error rather than replaced by the default.
      return LOG_RETENTION_POLICY.valueOf(rawVal.toUpperCase());
    }
    catch (IllegalArgumentException ex)
    {
      throw new OraLoaderException(CODE.CONFIG,  ex,
                                   MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    }
  }

  /**
   * Sets MAP_SPECULATIVE_EXEC in the Hadoop configuration.
   */
  public static void setMapSpeculativeExecution(Configuration conf, boolean value)
  {
    conf.setBoolean(PROPERTY.MAP_SPECULATIVE_EXEC.toString(), value);
  }


  /**
   * Sets REDUCE_SPECULATIVE_EXEC in the Hadoop configuration.
   */
  public static void setReduceSpeculativeExecution(Configuration conf, boolean value)
  {
    conf.setBoolean(PROPERTY.REDUCE_SPECULATIVE_EXEC.toString(), value);
  }

  /**
   * This is the exact raw string written into the number of reduces. Equality with it is how the
   * redirect is detected, so the two must stay identical.
   */
  public static String OLH_DEFAULT_REDUCE_TASKS_RAW_VAL =
    "${" + PROPERTY.OLH_DEFAULT_REDUCE_TASKS + "}";

  public static String OLH_CLUSTERWIDE_REDUCE_TASKS_RAW_VAL =
    "${" + PROPERTY.OLH_CLUSTERWIDE_REDUCE_TASKS + "}";

  private static final boolean DEFAULT_PRINT_DEPRECATION_WARNINGS = true;

  /**
   * The number of reduces ends up read through one of two indirections. If the effective value is
   * anything other than "1", the property points at the cluster-wide property. If it is "1", the
   * property points at the OLH default property, so OLH can raise it later by setting that
   * property. The hasXxxBeenUsed checks recognise which indirection is in place by comparing raw
   * strings.
   */
  public static void setOLHDefaultNumReduces(Configuration conf)
  {
    final String PROP_NAME = PROPERTY.REDUCE_TASKS.toString();

    // Make sure the Hadoop Job class is 'touched' before reading the
    // number of reduces.
    try
    {
      // Loading the Job class first means any defaults it registers are in the configuration
      // before the raw value is read. A failure is ignored because the class may be absent.
      Class.forName(Job.class.getName());
    }
    catch (Exception e)
    {
      // swallow, the Job class may not be on the classpath
    }


    // Reads the raw value so a ${...} reference is seen unexpanded; an unset or empty value is
    // treated as one reducer.
    String howManyReducesClusterWide = conf.getRaw(PROP_NAME);

    if ((null == howManyReducesClusterWide) ||
        (howManyReducesClusterWide.isEmpty()))
    {
      // unset, pick 1
      howManyReducesClusterWide = "1";
    }

    // Redirect the number of reduces through the cluster-wide property
    conf.set(PROP_NAME, OLH_CLUSTERWIDE_REDUCE_TASKS_RAW_VAL);
    // The original value moves to the cluster-wide property, so reading the redirected property
    // still yields it. For example, a raw value of 4 leaves the job at 4 and the method returns
    // early.
    conf.set(PROPERTY.OLH_CLUSTERWIDE_REDUCE_TASKS.toString(), howManyReducesClusterWide);

    //If the user set >1 reduces cluster wide we don't change it
    if (!"1".equals(conf.get(PROP_NAME)))
    {
      return;
    }

    //At this point the user has not set '# of reduces' cluster wide
    // OLH will redirect PROP_NAME to another var
    // through which we can tamper with the value.
    conf.set(PROP_NAME, OLH_DEFAULT_REDUCE_TASKS_RAW_VAL);
    // From here on, reading the number of reduces resolves
    // ${oracle.hadoop.loader.default.reduces}. If that property stays unset, Hadoop's variable
    // expansion leaves the ${...} text in place.
    LOG.debug("redirected " + PROP_NAME);
  }

  public static boolean hasOLHDefaultNumReducesBeenUsed(Configuration conf)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("raw " + PROPERTY.REDUCE_TASKS.toString() +
                "="+ conf.getRaw(PROPERTY.REDUCE_TASKS.toString()));
    }
    // This holds only while the raw value is still exactly the redirect string that
    // setOLHDefaultNumReduces wrote. Any later explicit set of the number of reduces makes it
    // false.
    return OLH_DEFAULT_REDUCE_TASKS_RAW_VAL.equals(conf.getRaw(PROPERTY.REDUCE_TASKS.toString()));
  }

  public static boolean hasClusterWideNumReducesBeenUsed(Configuration conf)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("raw " + OraLoaderConf.PROPERTY.REDUCE_TASKS.toString() +
                "="+conf.getRaw(OraLoaderConf.PROPERTY.REDUCE_TASKS.toString()));
    }
    // This is true when setOLHDefaultNumReduces kept the cluster-wide value, meaning the value was
    // not "1", and nothing has overwritten it since.
    return OLH_CLUSTERWIDE_REDUCE_TASKS_RAW_VAL.equals(conf.getRaw(PROPERTY.REDUCE_TASKS.toString()));
  }

  public static void logOLHDefaultNumReduceWarning(Log log, Configuration conf)
  {
    // The warning prints the resolved OLH default, so it is meaningful only after that property
    // has been given a value.
    if (log.isWarnEnabled() && hasOLHDefaultNumReducesBeenUsed(conf))
    {
      log.warn("Oracle Loader for Hadoop detected the number of reducer tasks has not been changed from its default value of 1.");
      log.warn("Oracle Loader for Hadoop changed the number of reducer tasks from 1 to " +
               conf.get(PROPERTY.OLH_DEFAULT_REDUCE_TASKS.toString()) +
               " in an attempt to improve performance. Set \"" +
               OraLoaderConf.PROPERTY.OLH_DEGREE_OF_PARALLELISM +
               "\" (or set \""+ PROPERTY.REDUCE_TASKS +"\" explicitly) to disable this.");
    }
  }

  /**
   * returns OLH redefined DOP parameter
   * DOP is implemented in OLH by setting # of reduces a job can use
   * to a custom value
   * @return null if DOP has not been set
   */
  public static Integer getDegreeOfParallelism(Configuration conf)
    throws OraLoaderException
  {
    final String PROP_NAME = PROPERTY.OLH_DEGREE_OF_PARALLELISM.toString();
    String userSaysUseDegreeOfParallelism = conf.get(PROP_NAME);

    // An absent or empty property means no DOP was requested. Returning null lets callers tell
    // that apart from an explicit value.
    if ((null == userSaysUseDegreeOfParallelism) ||
        (userSaysUseDegreeOfParallelism.isEmpty()))
    {
      return null;
    }

    // A value that is present but not an integer fails parsing inside getInt. A value that parses
    // to zero or below is rejected here, so the DOP is always at least 1 when it is returned.
    int DegreeOfParallelism = conf.getInt(PROP_NAME,-1);

    if (DegreeOfParallelism <=0)
    {
      throw new OraLoaderException(CODE.OLH_CONFIG,
                                   MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   PROP_NAME);
    }

    return Integer.valueOf(DegreeOfParallelism);
  }

  public static void checkDeprecations(Configuration conf)
  {
    // Deprecation notices are printed only when they are enabled, which is the default, and when
    // INFO logging is on.
    if (getBoolean(conf, PROPERTY.PRINT_DEPRECATION_WARNINGS.toString(),
                   DEFAULT_PRINT_DEPRECATION_WARNINGS) &&
        LOG.isInfoEnabled())
    {
      if (getOldTargetTable(conf).length() > 0)
      {
        LOG.info(OraLoaderMessage.getString(MSG.OLH_CONFIG_DEPRECATED_PROP,
                                            PROPERTY.TARGET_TABLE_OLD.toString(),
                                            PROPERTY.TARGET_TABLE.toString()));
      }

      if (getLoaderMapFile(conf).length() > 0)
      {
        LOG.info(OraLoaderMessage.getString(MSG.OLH_CONFIG_DEPRECATED_PROP,
                                            PROPERTY.LOADER_MAP_FILE.toString(),
                                            LOADERMAP_PREFIX + "*"));
      }
    }
  }

  /*
   * Returns the boolean value for the property.
   * If the property does not exist in the configuration the
   * defaultValue is returned.
   */
  public static boolean getBoolean(Configuration conf,
                                   String propertyName,
                                   boolean defaultValue)
  {
    // The result leans toward the default. With default false, only a case-insensitive "true"
    // yields true. With default true, only "false" yields false. Values such as "yes" or ""
    // therefore return the default.
    String propValue = conf.get(propertyName, Boolean.toString(defaultValue));

    if (!defaultValue)
    {
      // False by default, any other string/otherwise is false
      return "true".equalsIgnoreCase(propValue);
    }
    else
    {
      // True by default, any other string/otherwise is true
      return !"false".equalsIgnoreCase(propValue);
    }
  }

  /** List of proprties that should not appear in the logs. */
  static final Collection<String> PROPERTIES_TO_OBFUSCATE =
    Arrays.asList(
      PROPERTY.CONNECTION_PASSWORD.toString(),
      PROPERTY.CONNECTION_ENCRYPTED_PASSWORD.toString(),
      PROPERTY.CIPHER_CLEAR_TEXT_KEY.toString(),
      PROPERTY.CONNECTION_USER.toString(),
      "oracle.hadoop.loader.input.hive.internalFilter");

  /** Obfuscated value (asterisks) for a property. */
  static final String OBFUSCATED_VAL = "******";

  /**
   * Extracts all OLH configuration properties from conf.
   *
   * @param props          the output properties container; can be null.
   * @param stripNameSpace if true remove the "oracle.hadoop.loader." prefix from
   *                       the names of all the properties that start with the prefix.
   * @return the filled container; a new one if props was null.
   */
  public static Map<Object, Object> getOLHProperties(Configuration conf,
                                                     Map<Object, Object> props,
                                                     boolean stripNameSpace,
                                                     boolean maskCredentials)
  {
    return getProperties(conf,
                         props,
                         PROPERTY.OLH_PROPERTY_BASE + ".",
                         stripNameSpace,
                         maskCredentials ? PROPERTIES_TO_OBFUSCATE : null);
  }

  /**
   * Extracts the OLH Log4j configuration properties from conf.
   * The Log4j configuration properties have the name space
   * <code>oracle.hadoop.loader.log4j.propertyPrefix</code> followed by a Log4j
   * specific property name.
   *
   * @return prop all log4j configuration properties.
   */
  public static Properties getLog4jProperties(Configuration conf)
  {
    Properties log4jprop = new Properties();
    // The prefix comes from configuration and defaults to "log4j.logger.oracle.hadoop.loader". No
    // value is masked, because Log4j needs every property as it is.
    OraLoaderConf.getProperties(conf,
                                log4jprop,
                                OraLoaderConf.getLog4PropertyPrefix(conf),
                                false, // Do not strip the name space prefix.
                                null); // All the properties are important for Log4j.

    return log4jprop;
  }

  /**
   * Extracts the configuration properties with the name space
   * {@code nameSpace} from {@code conf}.
   *
   * @param props  the output properties container; can be null.
   * @param stripNameSpace  if true remove the name space prefix from the
   *                        names of all the properties that start with the
   *                        name space.
   * @param propsToObfuscate properties to be obfuscated; can be null.
   * @return the filled container; a new one if props was null.
   */
  public static Map<Object, Object>
  getProperties(Configuration conf,
                Map<Object, Object> props,
                String nameSpace,
                boolean stripNameSpace,
                Collection<String> propsToObfuscate)
  {
    Map<Object, Object> newProps = props;
    if (newProps == null)
    {
      // A new map is created only when the caller passes none. Otherwise entries are added to, and
      // overwrite, the caller's map.
      newProps = new HashMap<Object, Object>(50);
    }

    Iterator<Map.Entry<String, String>> it = conf.iterator();

    while (it.hasNext())
    {
      Map.Entry<String, String> entry = it.next();

      String propName       = entry.getKey();
      String propValueLabel = entry.getValue();

      // The match is a plain prefix test. A namespace without a trailing dot would also match
      // longer sibling names.
      if (propName.startsWith(nameSpace))
      {

        // Masking applies to the full property name, before any stripping, and replaces only the
        // value. The key is still kept.
        if (propsToObfuscate != null &&
            propsToObfuscate.contains(propName))
        {
          propValueLabel = OBFUSCATED_VAL;
        }

        if (stripNameSpace)
        {
          // With stripping on, two names that differ only in the namespace cannot collide, because
          // every name kept starts with that same namespace.
          newProps.put(propName.substring(nameSpace.length()), propValueLabel);
        }
        else
        {
          newProps.put(propName, propValueLabel);
        }
      }
    }
    return newProps;
  }

  /**
   * Copies the supplied configuration to a new object.
   *
   * @param conf configuration object to be duplicated.
   * @return A new Configuration object with the same content as
   *         the supplied configuration.
   */
  public static Configuration cloneConf(Configuration conf)
  {
    // With false, no default resources are loaded, so the clone holds exactly the entries the
    // iterator yields.
    Configuration confClone = new Configuration(false);

    Iterator<Map.Entry<String, String>> it = conf.iterator();
    while (it.hasNext())
    {
      Map.Entry<String, String> entry = it.next();
      // Iteration returns values already resolved, so ${...} references are expanded in the clone.
      // That includes the reduce-task redirects.
      confClone.set(entry.getKey(), entry.getValue());
    }
    return confClone;
  }

  public static String getSystemId(Configuration conf)
  {
    return conf.get(PROPERTY.CONNECTION_SYSTEM_ID.toString(), "").trim();
  }

  public static void setSystemId(Configuration conf,String value)
  {
    conf.set(PROPERTY.CONNECTION_SYSTEM_ID.toString(), value);
  }
}
