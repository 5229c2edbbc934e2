package oracle.hadoop.loader;

import static oracle.hadoop.loader.messages.OraLoaderMessage.getString;
import static oracle.hadoop.loader.utils.OraLoaderConf.PROPERTY.CACHE_TABLE_METADATA_FILE;
import static oracle.hadoop.loader.utils.OraLoaderConf.PROPERTY.TABLE_METADATA_FILE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException.CODE;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.OraLoaderMetadata;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.OraLoaderConf.PROPERTY;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.IOUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Contains the database table and column metadata information.
 */
public class LoaderMetadata
{
  private static final Log LOG = LogFactory.getLog(LoaderMetadata.class.getName());
  private final DBMetadata m_dbMetadata;

  /**
   * Gets the database metadata info.
   *
   * @return The loader metadata info.
   */
  public DBMetadata getDBMetadata()
  {
    return m_dbMetadata;
  }

  /**
   * Class constructor
   *
   * @param ctx The task attempt context.
   */
  public LoaderMetadata(TaskAttemptContext ctx) throws OraLoaderException
  {
    Configuration conf = ctx.getConfiguration();
    BufferedReader reader = null;
    LoaderMap loaderMap = LoaderMap.newLoaderMap(conf);

    /* Parse the metadata from the cache file */
    try
    {
      // On the task side the metadata comes only from the cache file the job wrote, and the
      // database is not contacted. The cache file is written in UTF-8, so it is read back as
      // UTF-8.
      reader = new BufferedReader(new InputStreamReader(
       OraLoaderConf.getCacheInputStream(ctx, 
                                         CACHE_TABLE_METADATA_FILE), "UTF-8"));
      m_dbMetadata = new DBMetadata(reader);
      // Fix the NLSContext to the session timezone
      TimeZone sessionTimezone = NLSContext.getTimeZone
         (conf.get("oracle.hadoop.loader.connection.sessionTimezone",
                   "LOCAL"));
      m_dbMetadata.getNLSContext().setSessionTimezone(sessionTimezone);
      LOG.debug("Got database metadata  from distributed cache");
      // The map is matched against the metadata before checkMetadata runs, because the load-target
      // flags set here are what checkMetadata inspects.
      correlateLoaderMap(conf, loaderMap);
    }
    catch (IOException e)
    {
      throw new OraLoaderException(CODE.IO_ERROR, e, MSG.IO_ERROR_FILE_READ,
                             CACHE_TABLE_METADATA_FILE.toString());
    }

    // The reader is never closed on this path; only a read failure is wrapped.
    checkMetadata();
  }

  /**
   * Class constructor
   *
   * @param job The entire job configuration.
   */
  public LoaderMetadata(Job job) throws OraLoaderException
  {
    final Configuration conf = job.getConfiguration();
    LoaderMap loaderMap = LoaderMap.newLoaderMap(conf);
    // The loader map is written to the configuration before the tasks start, so the task-side
    // constructor can rebuild the same map from the configuration.
    loaderMap.writeToConf(conf);

    // Store normalized schema and table names for MR tasks
    final String schemaName = DBUtils.normalizeSQLName(loaderMap.getSchemaName());
    final String tableName = DBUtils.normalizeSQLName(loaderMap.getTableName());
    OraLoaderConf.setLoaderMapSchema(conf, schemaName);
    OraLoaderConf.setLoaderMapTable(conf, tableName);

    LOG.debug(" get database metadata");

    Reader reader = null;
    Connection con = null;

    /* get database connection to talk to Oracle */
    try
    {
      con = Utils.getConnection(job);
    }
    catch (Exception ex)
    {
      /* check for offline metadata to use if unable to talk to database */
      class ConnectionErrorHandler
      {
        Reader handleEx(Exception e) throws OraLoaderException
        {
          String zipFile = OraLoaderConf.getMetadataFile(conf);
          // An empty metadata file property means there is no offline fallback, so the original
          // connection failure is reported as a configuration error.
          if (zipFile.length() == 0)
          {
            LOG.error("missing/invalid property: " +
                       TABLE_METADATA_FILE.toString());
            throw new OraLoaderException(CODE.OLH_CONFIG, e,
            MSG.OLH_CONFIG_DB_CONN_ERROR, e.getMessage());
          }

          // The reader passed here is consumed and closed by writeToCache, so a second reader is
          // opened below for parsing.
          writeToCache(job,
                       getZipReader(zipFile, job, "UTF-8"),
                       CACHE_TABLE_METADATA_FILE, "tableMetadata");

          // This second reader is parsed by the caller and closed in its finally block.
          return getZipReader(zipFile, job, "UTF-8");
        }
      }

      reader = new ConnectionErrorHandler().handleEx(ex);
    }

    try
    {
      // The reader is non-null only when the connection failed and offline metadata was opened
      // instead; in that case no database fetch is done.
      if (null == reader)
      {
        /* Get metadata information from database */
        Clob metadata = OraLoaderMetadata.fetchMetadataClob(con,
                                                            schemaName,
                                                            tableName,
                                                            LOG.isDebugEnabled());
        // The CLOB stream is read twice: once to copy it into the cache and once to parse it, so
        // each use opens its own character stream.
        writeToCache(job, new BufferedReader(metadata.getCharacterStream()),
                     CACHE_TABLE_METADATA_FILE, "tableMetadata");
        reader = new BufferedReader(metadata.getCharacterStream());
      }

      LOG.debug("Got database metadata from Job");

      /* Parse the metadata */
      m_dbMetadata = new DBMetadata(reader);
      // Fix the NLSContext to the session timezone
      TimeZone sessionTimezone = NLSContext.getTimeZone
         (conf.get("oracle.hadoop.loader.connection.sessionTimezone",
                   "LOCAL"));
      m_dbMetadata.getNLSContext().setSessionTimezone(sessionTimezone);
      LOG.debug("done parsing database metadata");

      correlateLoaderMap(conf, loaderMap);
    }
    catch (IOException | SQLException e)
    {
      throw new OraLoaderException(CODE.IO_ERROR, e,
                             MSG.IO_ERROR_FETCH_METADATA,
                             MiscUtils.enquoteDouble(schemaName) + "." +
                                 MiscUtils.enquoteDouble(tableName));
    }
    finally
    {
      // This also closes the offline-metadata reader opened by the connection error handler.
      if(null != reader)
        IOUtils.close(reader);

      try
      {
        if (con != null)
          con.close();
      }
      catch (SQLException e)
      {
        // A close failure is only logged, so it cannot hide a metadata error already being thrown.
        LOG.warn("Error closing database connection", e);
      }
    }

    checkMetadata();
  }

  /**
   * Returns a reader for the specified metadata file
   * @param oracleZip Path of the metadata file
   * @param job The entire job configuration.
   * @param charset If null, the platform default charset is used, otherwise UTF-8
   * @return A reader object for the metadata file
   * @throws oracle.hadoop.loader.OraLoaderException
   */
  private Reader getZipReader(String oracleZip, Job job, String charset)
          throws OraLoaderException
  {
    final Configuration conf = job.getConfiguration();
    try
    {
      /* Open a stream reader to parse the metadata */
      if (null == charset)
      {
        return new BufferedReader(new InputStreamReader(
                                  Utils.openInputStream(oracleZip, conf)));
      }
      else
      {
        return new BufferedReader(new InputStreamReader(Utils.openInputStream(
        oracleZip, conf), "UTF-8"));
      }
    }
    catch (URISyntaxException e)
    {
      throw new OraLoaderException(CODE.IO_ERROR, e,
                             MSG.IO_ERROR_FILE_READ,
                             oracleZip);
    }
    catch (IOException e)
    {
      throw new OraLoaderException(CODE.IO_ERROR, e,
                             MSG.IO_ERROR_FILE_READ,
                             oracleZip);
    }
  }

  /**
   * Creates the cache metadata file from the specified reader.
   *
   * @param job       - Job's configuration
   * @param reader    - XML Metadata reader
   * @param fileLoc   - Specifies the cache file location property.
   * @param cacheName - Name of the cache file
   * @throws oracle.hadoop.loader.OraLoaderException
   */
  private void writeToCache(Job job, Reader reader,
                            PROPERTY        fileLoc, String cacheName)
                  throws OraLoaderException
  {
    final char[] buf = new char[4096];
    final String tag = fileLoc.toString();
    BufferedWriter writer = null;

    /* write metadata information to file */
    try
    {
      writer = IOUtils.newBufferedWriter(IOUtils.newOutputStreamWriter(
                 OraLoaderConf.getCacheOutputStream(job,fileLoc, cacheName),
                                                       "UTF-8"));

      // Characters are copied as they are, 4096 at a time; an empty reader produces an empty cache
      // file.
      int len = -1;
      while((len = reader.read(buf)) != -1)
        writer.write(buf, 0, len);

      if (LOG.isDebugEnabled())
        LOG.debug("done caching file for: " + fileLoc.toString());
    }
    catch (IOException e)
    {
      throw new OraLoaderException(CODE.IO_ERROR, e,
                             MSG.IO_ERROR_FILE_WRITE,
                             tag);
    }
    finally
    {
      try
      {
        // The input reader is closed here even though the caller supplied it, so callers must not
        // reuse it.
        if(null != reader)
          reader.close();
      }
      catch (IOException e)
      {
        LOG.warn("Error closing xml reader for " + fileLoc.toString(), e);
      }

      try
      {
        if(null != writer)
          writer.close();
      }
      catch (IOException e)
      {
        LOG.warn("Error closing cache writer for " + fileLoc.toString(), e);
      }
    }
  }

  /**
   * Checks to see if the table information in the job configuration correlates
   * with the database metadata.
   *
   * @param conf - Job's configuration
   * @param map Input mapping employed by the loader
   * @throws oracle.hadoop.loader.OraLoaderException
   */
  private void correlateLoaderMap(Configuration conf, LoaderMap map)
              throws OraLoaderException
  {
    LOG.debug("enter correlateLoaderMap");

    Table table = m_dbMetadata.getTable();
    String metaTableName = table.getName();
    String metaSchemaName = table.getOwner();
    String tableName = DBUtils.normalizeSQLName(map.getTableName());
    String schemaName = DBUtils.normalizeSQLName(map.getSchemaName());

    /* check if table name for input is same as metdadata */
    if (!tableName.equals(metaTableName))
    {
      LOG.error("table name in loader map does not match table metadata");
      throw new OraLoaderException(CODE.OLH_CONFIG,
        MSG.OLH_CONFIG_LOADER_MAP_META_MISMATCH, tableName, metaTableName);
    }

    /* check if schema name for input is same as metdadata */
    if (!schemaName.isEmpty() && !schemaName.equals(metaSchemaName))
    {
      LOG.error("schema name in loader map file does not match table metadata");
      throw new OraLoaderException(CODE.OLH_CONFIG,
        MSG.OLH_CONFIG_LOADER_MAP_META_MISMATCH, schemaName, metaSchemaName);
    }

    String defDateFormat = OraLoaderConf.getDefaultDateFormat(conf);
    String defTimestampFormat = OraLoaderConf.getDefaultTimestampFormat(conf);

    /* If the loader map file is not provides all the columns are associated
       with the input fields of the same name and the default date/time format
       strings are used by the 'DateColumn' objects the operate on those
       columns. */
    if(0 == map.getColumnCount())
    {
      table.setDefaultDateTimeFormats(defDateFormat, defTimestampFormat);
      LOG.debug("leave correlateLoaderMap");
      return;
    }

    /* Mark all of the table columns as not being targets of the load job. This
       is needed since the loader map file that was previously parsed only has
       a subset of all of the columns referenced by the job. */
    table.unsetAllColsAsLoadTargets();

    for (LoaderColumn col : map.getColumns())
    {
      /* get the table column object based on the input name */
      String colName = DBUtils.normalizeSQLName(col.getDBColumnName());
      Column dbcol = table.getColumn(colName);

      if (null == dbcol)
        throw new OraLoaderException(CODE.OLH_CONFIG,
          MSG.OLH_CONFIG_LOAD_COL_NOT_FOUND, colName, metaTableName);

      /* Set the input field name associated with the table column. If one was
         not specified, then assume it has the same name as the table column. */
      String fieldName = col.getInputFieldName();
      // An empty field name defaults to the normalized column name, not the name as it was written
      // in the map.
      if(0 == fieldName.length())
        fieldName = colName;

      dbcol.setInputFieldName(fieldName);

      /* Set the input field format string. If no format string was provided
         and this column represents a date time type, then user the default
         value. */
      String itemFormat = col.getInputFormat();
      // A default format is filled in only for date/time columns; other types keep an empty
      // format.
      if(dbcol.isDateTimeType() && (0 == itemFormat.length()))
      {
        // Only DATE uses the date format. Every other date/time type gets the timestamp format.
        if(Enums.COL_TYPE.DATE == dbcol.getColumnType())
          itemFormat = defDateFormat;
        else
          itemFormat = defTimestampFormat;
      }

      dbcol.setInputFormat(itemFormat);

      /* Set the column as a load target since one was mapped to the input
         field for that column by the xml mapping file. */
      dbcol.setLoadTarget(true);
    }

    LOG.debug("leave correlateLoaderMap");
  }

  /**
   * Checks the load target, not null and partition key columns of the
   * table metadata.
   *
   * @throws oracle.hadoop.loader.OraLoaderException
   */
  private void checkMetadata() throws OraLoaderException
  {
    LOG.debug("checking table metadata");

    Table dbTable = getDBMetadata().getTable();
    Collection<Column> cols = dbTable.getColumns();
    int loadTargets = 0;
    for (Column col : cols)
    {
      /* Look for any column that are not supported but are targets of the
         load. */
      if(col.isLoadTarget())
      {
        loadTargets++;

        // LOB and unsupported columns cannot be load targets, and the first such column aborts the
        // job.
        if(col.isUnsupported() || col.isLob())
        {
          LOG.error(getString(MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL,
                                col.getName()));
          throw new OraLoaderException(CODE.TABLE_CONFIG,
                    MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL, col.getName());
        }
        else if(col.isVirtualColumn())
        {
        	 LOG.error(getString(MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL,
                     col.getName()));
        	String errorMessage = col.getName()+" - virtual column";
        	 throw new OraLoaderException(CODE.TABLE_CONFIG,
        			 MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL, errorMessage);
        }
      }
      /* not null columns that are not load targets are only reported */
      else if (col.isNotNull() && !col.isLoadTarget())
      {
        LOG.info(getString(MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                             "not null", col.getName()));
      }
    }

    /* The loader must be able to map at least one input field
       to a column in the target table. */
    if(loadTargets == 0)
    {
      LOG.error(getString(MSG.OLH_CONFIG_NO_COLS_TO_LOAD));
      throw new OraLoaderException(CODE.OLH_CONFIG, 
                                   MSG.OLH_CONFIG_NO_COLS_TO_LOAD);
    }

    /* All partition key columns must be target of the load */
    Collection<Column> keyCols = dbTable.getPartitionColumns();
    // A null collection means the table has no partition key, so nothing is checked.
    if (keyCols != null)
    {
      for (Column column : keyCols)
      {
        if (!column.isLoadTarget())
        {
          LOG.error(getString(MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                              "partition key", column.getName()));
          throw new OraLoaderException(
                      CODE.TABLE_CONFIG,
                      MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                      "partition key", column.getName());
        }
      }
    }

    /* All sub-partition key columns must be target of the load */
    keyCols = dbTable.getSubpartitionColumns();
    if (keyCols != null)
    {
      for (Column column : keyCols)
      {
        if (!column.isLoadTarget())
        {
          LOG.error(getString(MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                              "subpartition key", column.getName()));
          throw new OraLoaderException(
                      CODE.TABLE_CONFIG,
                      MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL,
                      "subpartition key", column.getName());
        }
      }
    }
  }
}
