package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.balancer.BalancerConf;
import oracle.hadoop.balancer.BalancerReport;
import oracle.hadoop.balancer.PartitionFile;
import oracle.hadoop.common.utils.BasicUtils;
import oracle.hadoop.common.utils.SqlUtils;
import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.loader.HadoopConnectionUtil;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureInput;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Output format for writing data to the Oracle database using the Direct Path
 * load method supported by the Oracle Call Interface (OCI) Direct Path API.
 * The data is first partitions into database table partitions. In addition it
 * may be further partitioned into temporary files within a database partition
 * to do parallel Direct Path loads.
 * 
 *
 * Over ride: getRecordWriter(TaskAttemptContext)
 *            checkJobInput(Job, LoaderMetadata)
 *            checkOutputSpecs(JobContext)
 *            commitTask(TaskAttemptContext)
 *            abortTask(TaskAttemptContext)
 *
 * Methods: commit()
 *          logon()
 *          logoff()
 */

public final class OCIOutputFormat 
       extends DBOutputFormat
{

  private static final Log LOG = 
                           LogFactory.getLog(oracle.hadoop.loader.lib.output.OCIOutputFormat.class);

  private static final String DIRECT_PATH_BUFSIZE =
    "oracle.hadoop.loader.output.dirpathBufsize";

  private static final String  OLH_SHARED_LIB="olh19";
  private static final Map<Enums.COL_TYPE,Integer> SQLT_Map;
  private static boolean loadedOLHLib = false;

  // P_MIN_TEMPSEG_BYTES - Minimum temporary segment size. The minimum 
  // temporary segment size. Requests to load quantile segments that are 
  // smaller than this size are reset to this value.
  public static final String P_MIN_TEMPSEG_BYTES =
    "oracle.hadoop.loader.output.minTempSegment";
  public static final long DEFAULT_MIN_TEMPSEG_BYTES = 8L * 1024 * 1024;


  /**
   * Must stay sorted ascending, because computeExtentSize relies on Arrays.binarySearch.
   */
  private static final long[] MB = {1024L*1024L,
                                    2L*1024L*1024L,
                                    4L*1024L*1024L,
                                    8L*1024L*1024L,
                                    16L*1024L*1024L,
                                    32L*1024L*1024L,
                                    64L*1024L*1024L};

  //Max value of 64mb so should never overflow
  private static int computeExtentSize(final long minExtentSize)
  {
    // Arrays.binarySearch returns the index on an exact match, otherwise -(insertion point) - 1,
    // so a miss is turned into the index of the next larger size. For example, 3 MB misses with
    // -3, which becomes index 2, giving 4 MB. Anything at or below 1 MB, including zero or a
    // negative estimate, maps to index 0.
    int extentIndex = Arrays.binarySearch(MB, minExtentSize);
    if (extentIndex < 0)
      extentIndex = -extentIndex - 1;

    // Sizes above the last entry clamp to 64 MB. For example, a 100 MB request returns 64 MB, so
    // the int cast cannot overflow.
    return (int) MB[Math.min(extentIndex, MB.length - 1)];
  }

  /**
   * The RecordWriter that loads the records into the database using the
   * OCI Direct Path.
   */
  public class OCIRecordWriter 
         extends DBOutputFormat.DBRecordWriter 
  {
    protected boolean bindContext = false;
    protected BindData bindData = null;
    private final int dirpathBufsize;
    private final 
      PartitionFile<OraLoaderKey,
                      OraLoaderRecord.OraRecordWritable> pf;  // partition file used for sampling
    private double sampScaleFactor; // scaling for quantile segementaion

    /**
     * Only 0 (not interval partitioned), 1 (interval) or 3 (interval and composite) are possible.
     * The value is passed to the native prepare call as a byte.
     */
    private final int intPartFlag; // 0 if not interval partitioned, 1 interval, 2 added if also composite

    public OCIRecordWriter(TaskAttemptContext context,
                           Path output) throws IOException, OraLoaderException 
    {
      super(context, output);

      Configuration conf = context.getConfiguration();

      // A partition file and sample scale factor exist only for balanced jobs. Without them, every
      // load is prepared as non-parallel with 1 MB extents.
      if (BalancerConf.jobIsBalanced(conf))
      {
        Path reportPath = BalancerConf.getReportPath(conf);
        BalancerReport report =
          BalancerReport.read(conf,
                             reportPath.getFileSystem(conf).open(reportPath));
        sampScaleFactor = report.getSampleScaleFactor();
        pf = report.getPartitionFile();
      }
      else
      {
        pf = null;
      }

      Utils.setCompressionFactors(context.getConfiguration());

      dirpathBufsize = getDirpathBufSize(context.getConfiguration());

      // Calculate partitioning flag
      Table tbl = getMetadata().getDBMetadata().getTable();
      if ( tbl.isIntervalPartition() )
      {
        // Interval data.
        int intPartFlag = 1;
        if ( tbl.isCompositePartition() )
        {
          intPartFlag |= 2;
        }
        this.intPartFlag = intPartFlag;
      }
      else
      {
        this.intPartFlag = 0;
      }

      if (LOG.isInfoEnabled())
      {
        LOG.info("OCIDPRecordWriter: partFile: "+Boolean.toString(pf != null)+" intPartFlag: "+this.intPartFlag);
      }

    }

    @Override
    void openBindContext(OraLoaderKey key , 
        OraLoaderRecord value)
      throws OraLoaderException 
    {
      initBindContext();
      boolean isParallel = false;
      int fragNum = 0;
      int initExtentSize = 1024 * 1024;
      int nextExtentSize = initExtentSize;

      // fragNum and the quantile-based extent sizes are computed only when balancer data is
      // present.
      if(pf != null)
      {
        fragNum = key.getDBPartitionId();
        // Get the number of quantiles for the key. If >1
        // assume we are using parallel segments.
        int nqtl = pf.getNumQuantiles(key, value.getWritable());
        // More than one quantile for this key means the partition is loaded by several parallel
        // segments, so extents are sized from the quantile's share of the data.
        isParallel = nqtl > 1;
        if (isParallel) 
        {
          long qSize = pf.getNumQuantileSampledBytes(key, value.getWritable());
          // scale the quanile size by the quantile scale factor
          // to compensate for sampling.
          qSize = (long) (sampScaleFactor * qSize);
          long qSegmentSize = m_dbPpartition.getStorageEstimate(fragNum, 
              qSize, 
              false);
          // Need calculate the size returned from the 
          // getStorageEstimate() as a buffer size that is 
          // a multiple of the database block to pass down 
          // to OCI.
          initExtentSize = computeExtentSize(qSegmentSize);
          nextExtentSize = initExtentSize;  
          if (LOG.isDebugEnabled())
          {
            LOG.debug("openBindContext: parallel[" + isParallel
                + "] qSize[" + qSize 
                + "] segSize[" + qSegmentSize
                + "] initExtent[" + (long) initExtentSize 
                + "] nextExtent[" + (long) nextExtentSize
                + "]");
          }
        }
      }

      // For multi-dimensional partitions and range-list partitons pass 
      // in a place holder partName
      String partName = "*****";
      if ( intPartFlag == 0 )
        partName = MiscUtils.enquoteDouble(this.getPartName());

      if (LOG.isDebugEnabled())
      {
        LOG.debug("openBindContext: partName[" + partName + "] fragnum["
          + fragNum + "] intPartFlag[" + intPartFlag + "]");
      }
      // Add any interval literals
      if ( intPartFlag != 0 )
      {
        partName = addIntervalPartValues(
          new StringBuilder(64)).toString();
      }

      OCIOutputFormat.prepareDirectPath(partName, intPartFlag, isParallel,
        dirpathBufsize, initExtentSize, nextExtentSize);
      // Set only after prepareDirectPath returns. A failure there logs the session off and throws
      // before the context is marked bound.
      bindContext = true;
    }

    @Override
    void closeBindContext() throws OraLoaderException 
    {      
      bindContext = false;
    }

    @Override
    int executeBatch( int rowCount )
      throws OraLoaderException 
    {
      // Allocated once at the default batch size. executeDirectPathInsert rejects any rowCount
      // larger than this array.
      if( dmlErrors == null ) dmlErrors = new int[getDefaultBatchSize()];

      if( dmlErrMsg == null )
        dmlErrMsg = new StringBuilder(100);
      else
        dmlErrMsg.delete(0, dmlErrMsg.length() );
      
      // Column buffers are handed to the native side before the insert, so they must hold exactly
      // the rows added since the last reset.
      OCIOutputFormat.prepareColumnData(bindData);
      int errors = OCIOutputFormat.executeDirectPathInsert( rowCount,
                   dmlErrors,
                   dmlErrMsg);

      // The return value counts rows reported as errors. They are logged here and excluded from
      // the rows returned as loaded.
      if (errors > 0) 
        logBadRows(errors, dmlErrors, dmlErrMsg.toString());

      // Resets the write index and byte offsets so the next batch writes from the start of each
      // buffer. Per-row lengths are not cleared, because each new row overwrites its own slot.
      bindData.reset();
      return rowCount - errors;
    }

    @Override
    protected void setLoadByPartition(Configuration conf) 
    {      
      // Direct Path loads always go by partition, regardless of the configuration.
      m_loadByPartition = true;
    }

    /*
     *  Parse the buffer size and round it up to nearest increment
     *  of block size (assumed to be 8k) and ensure that it is 
     *  at least 64k
     */
    private int getDirpathBufSize(Configuration conf)
    {
      // Rounds up to a whole number of 8 KB blocks, then enforces a 64 KB floor. For example,
      // 100000 gives 12 blocks (98304), which is short, so it becomes 13 * 8192 = 106496. 40000
      // rounds to 40960 and is then raised to 65536. The 128 KB default is already aligned and
      // stays unchanged.
      int dirpathBufsize = conf.getInt(DIRECT_PATH_BUFSIZE, 128 * 1024);
      final int blockSize = 8 * 1024;
      // Round up to nearest blockSize factor if needed
      int blocks = dirpathBufsize / blockSize;
      if ( (blocks * blockSize) < dirpathBufsize )
        dirpathBufsize = (blocks + 1) * blockSize;

      // Enforce a minimum of 64k buffer
      if ( dirpathBufsize < 64*1024 )
        dirpathBufsize = 64 * 1024;
      return dirpathBufsize;
    }

    @Override
    void addRecordToBatch(OraLoaderRecord record)
      throws OraLoaderException 
    {        
      try {
        bindData.addRecord(record);
      } catch (Exception  e) {
        // Any failure while binding, including a full buffer or an oversize value, surfaces as an
        // OCI_ERROR.
        throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,e); 
      }

    }

    int[] dmlErrors = null;
    StringBuilder dmlErrMsg = null;

    /* If the context of the record writer is not bound to the record 
     * writer. bind it
     */
    void initBindContext() throws OraLoaderException 
    {      
      // The native load table is set up once per writer. Later partitions reuse the same BindData
      // and native column setup.
      if (bindData == null) 
      {
        Table table = getMetadata().getDBMetadata().getTable();
        // ToDo: Determine if we should be using columns to load or load columns
        Column[] columns = table.getColumnsToLoad().
                                 toArray(new Column[0]);
        int batchSize = getDefaultBatchSize();
        // Must run before any OCIPrepareColumnData call. It registers the same column order and
        // batch size that BindData uses for its buffers.
        OCIOutputFormat.setLoadTable(table.getOwner(), table.getName(),
            columns, batchSize);
          
        bindData = new BindData(columns,
                                batchSize);
      }
    }
  }

  /*
   *  The BindData class handles allocating gathering the data (i.e "binding") 
   *  and allocating buffers for a set of data ready to be inserted into the 
   *  database.
   */
  private static final class BindData
  {
    //capacity
    private final int rowCnt;
    private final int colCnt;

    //write index into
    private int rowIdx;

    private byte[][] data;
    //length of each datum, per column and row
    private short[][] lengths;
    //bytes used in each column buffer
    private int[] dataLength;

    /**
     * A zero-length entry is how a null, or a value that failed conversion, is bound.
     */
    private final byte[] EMPTY_BIND = new byte[0];

    // ToDo: getting data length/storage from the database, etc.
    // 22 length hard coded in OCI library.
    BindData(Column[] columns, int bufsize)
    {

      rowCnt = bufsize;
      colCnt = columns.length;      

      // Lengths are held per column, then per row, matching the per-column arrays passed to
      // OCIPrepareColumnData.
      lengths = new short[colCnt][rowCnt];

      data = new byte[colCnt][];    
      dataLength = new int[colCnt];
      for (int i = 0; i < colCnt; i++) 
      {
        // Each column gets a fixed buffer of rows times bind length. For example, 100 rows of a
        // NUMBER-bound column take 100 * 22 = 2200 bytes.
        data[i] = new byte[rowCnt * getBindLength(columns[i])];
      }      
      reset();    
    }

    private void reset()
    {
      rowIdx = 0;
      Arrays.fill(dataLength, 0);
    }

    private int rowsFree()
    {
      return rowCnt - rowIdx;
    }   

    private int rowsUsed()
    {
      return rowIdx;
    }    

    private int getColumnCnt()
    {
      return colCnt;
    }   

    private byte[] getColumnData(int column)
    {
      return data[column];
    }

    private short[] getDatumLengths(int column)
    {
      return lengths[column];
    }

    private int getDataLength(int column)
    {
      return dataLength[column];
    }

    private void addRecord(OraLoaderRecord rec)
    {
      Column[] cols = rec.getColumns();
      Datum val = null;
      // A full buffer is an error. The caller must execute the batch, which resets it, before
      // adding another row.
      if (rowsFree() == 0)
        throw new ArrayIndexOutOfBoundsException();

      for (int col = 0; col < colCnt; col++) 
      {
        // Stays empty for null columns. It also stays empty when conversion throws SQLException,
        // so that column of the row is bound as a zero-length value after a warning is logged.
        byte[] bb = EMPTY_BIND;
        if( !rec.isNull(col) )
        {
          val = rec.getDatum(col);
          Enums.COL_TYPE oraType = cols[col].getColumnType();

          // in case it is BINARY_FLOAT or BINARY_DOUBLE
          try   
          {
            // BINARY_FLOAT and BINARY_DOUBLE are re-encoded as NUMBER bytes, matching the
            // NUMBER-sized buffer from getBindLength.
            if (oraType == Enums.COL_TYPE.BINARY_FLOAT)
            {
              float f=((BINARY_FLOAT) val).floatValue();
              bb = new NUMBER(f).shareBytes();
            }
            else if (oraType == Enums.COL_TYPE.BINARY_DOUBLE)
            {
              double d = ((BINARY_DOUBLE) val).doubleValue();
              bb = new NUMBER(d).shareBytes();
            }
            else
              bb = val.shareBytes();
          }
          /*This might be a case of Data Truncation - SQLState: 22003*/
          catch (SQLException ex)   
          {
            String errMsg = "Error converting to NUMBER from "+cols[col].getName()+
              ":"+oraType.toString()+":"+rec.getStringValue(col);
            LOG.warn(errMsg);
          }
        }

        // Lengths are stored as short, so a datum must fit in 32767 bytes.
        lengths[col][rowIdx] = (short) bb.length;
        int offset = dataLength[col];
        // Values are packed end to end in the column buffer. A value longer than the buffer space
        // left throws from arraycopy before dataLength or rowIdx advance.
        System.arraycopy(bb, 0, data[col], offset, bb.length);           
        dataLength[col] = offset + bb.length;
      }

      // Advanced only after every column is written, so a failure mid-row leaves the row
      // uncounted.
      rowIdx++;
    }

    private int getBindLength(Column column)
    {         
      switch(column.getColumnType())
      {
        case BINARY_FLOAT:
        case BINARY_DOUBLE:
          // These types are bound in NUMBER form, so they need NUMBER_LEN bytes rather than their
          // declared length.
          return NUMBER_LEN;
        default:
          return column.getLength();        
      }
    }
  }



  /*
   *  OCIOutPutFormat native methods
   */
  private static native int 
    OCILogon(String user, 
             String pwd, 
             String ociSysDBA,
             String oraTNSAdmin) 
    throws Throwable;

  private static native int 
    OCILogoff(byte abrt) ;

  private static native int 
    OCIExecute(String sql) 
    throws  Throwable;

  private static native int 
    OCISetLoadTable(String owner,
        String table,
        int colCnt,
        int bindRowCnt )
    throws  Throwable;
  
  private static native int 
      OCISetLoadColumn(int idx,
          String column,
          int oraType,
          int bindLen,
          int charSet,
          int charsetForm,
          int dataScale)
      throws  Throwable;

  private static native int 
    OCIPrepareDirectPath(String partinstance,
                         byte ivpartitioned,
                         byte  parallel ,
                         int dp_stm_bufsize,
                         int initExtent,
                         int nextExtent) 
    throws  Throwable;

  private static native int 
    OCIPrepareColumnData(int idx,
         int rows,
         byte[] dataBuf,
         short[] dataLens,
         int dataLen)
    throws  Throwable;

  private static native int 
    OCIExecuteDirectPathInsert(int rowCnt,
                               int[] rowsLoaded,                                 
                               int[] errorRows) 
    throws  Throwable;
  
  private static native int 
      OCICommit() 
      throws  Throwable;
  
  private static native int 
      OCIRollback() 
      throws  Throwable;

  static
  {
    SQLT_Map = new HashMap<Enums.COL_TYPE,Integer>();

    // Both binary floating types share the NUMBER entry because addRecord converts them to NUMBER
    // bytes.
    SQLT_Map.put(Enums.COL_TYPE.BINARY_FLOAT,2); 
    SQLT_Map.put(Enums.COL_TYPE.BINARY_DOUBLE,2); 
    /*
     * Character types are bound as character strings. Requires encoding
     * in UTF-8 and not world-aware.
     */
    SQLT_Map.put(Enums.COL_TYPE.CHAR,1); 
    SQLT_Map.put(Enums.COL_TYPE.DATE,12); 
    SQLT_Map.put(Enums.COL_TYPE.INTERVALDS,190); 
    SQLT_Map.put(Enums.COL_TYPE.INTERVALYM,189); 
    SQLT_Map.put(Enums.COL_TYPE.NUMBER,2); 
    SQLT_Map.put(Enums.COL_TYPE.RAW,23); 
    SQLT_Map.put(Enums.COL_TYPE.TIMESTAMP, 187);       
    SQLT_Map.put(Enums.COL_TYPE.TIMESTAMPLTZ, 232);   
    SQLT_Map.put(Enums.COL_TYPE.TIMESTAMPTZ, 188); 
    SQLT_Map.put(Enums.COL_TYPE.VARCHAR2,1); 
  }

  /**
   * Native calls return these status codes. Any other value is treated as a failure by checkError.
   */
  private static final int OCI_SUCCESS = 0;
  private static final int OCI_SUCCESS_WITH_INFO = 1;
  private static int OCIErrorCode = 0;
  private static String OCIErrorMsg = "";

  private static final byte OCI_ABORT = 1;
  private static final byte OCI_NO_ABORT = 0;
  /**
   * NUMBER values are sent in internal form: 1 length byte plus up to 21 data bytes.
   */
  private static final int NUMBER_LEN = 22;

  /**
   * Loads the native library
   */
  private void loadNativeLib()
  {

    // The library is loaded at most once per JVM. The flag is static and shared by all instances.
    if (!loadedOLHLib)
    {
      String cfg = System.getProperty("java.library.path");
      LOG.info("loadNativeLib: java.library.path="+cfg);
      System.loadLibrary(OLH_SHARED_LIB);
      loadedOLHLib = true;
    }
  }

  @Override
  protected String getFormat() 
  {
    return "oci";
  }

  /**
   * Opens an OCI session and returns a RecordWriter for writing records 
   * to the database.
   */
  public RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable> 
    getRecordWriter(TaskAttemptContext context)
    throws IOException, InterruptedException 
  {
      
    try {
      loadNativeLib();
      // The work path is resolved before logon, so a committer problem fails before any session is
      // opened.
      Path outputPath = ((FileOutputCommitter)getOutputCommitter(context)).
                                                 getWorkPath();
      // The OCI session is held in native state shared by the whole JVM. commitTask or abortTask
      // must log it off.
      logon(context, true);
      LOG.info("OCIOutputFormat() logon successful");
      m_recordWriter = new OCIRecordWriter(context,outputPath);
      return m_recordWriter;
    } catch (OraLoaderException e) {
      throw new IOException(e);
    }
  }  

  /**
   * Verifies that the specified MapReduce job is valid.
   * A basic check is made before the Direct Path load task is executed.
   */
  @Override
  public void checkJobInput(Job job, LoaderMetadata metadata) 
    throws IOException 
  {
    super.checkJobInput(job, metadata);
    Configuration conf = job.getConfiguration();
    Table table = metadata.getDBMetadata().getTable();
    //Check if DirectPath compatible output, else fail fast
    if (table.isPartitioned() && 
        job.getNumReduceTasks() >= 1) 
    {
      if (table.hasPrimaryConstraint())
      {
        LOG.info("Table contains primary constraint. Ensure constraint is disabled for Direct Path load");
      }
      LOG.info("Setting "
        + OraLoaderConf.PROPERTY.LOAD_BY_PARTITION.toString() 
        + " to true");
      OraLoaderConf.setLoadByPartition(conf, true);

      //If we are doing parallel load set flag to do quantile sampling.
      conf.setBoolean(OraLoaderConf.PROPERTY.ENABLE_MIN_QUANT_BYTES.toString(),
                   true);

      Utils.setCompressionFactors(conf);
      
      LOG.info("Adding OCI libraries to distributed cache");
      // Task nodes load the native library via System.loadLibrary, so the libraries are shipped
      // with the job.
      Utils.uploadOLHLibsToCache(job);
    }    
    else
    {
      String errmsg = OraLoaderMessage.
        getString(OraLoaderMessage.MSG.OLH_CONFIG_DIRECT_PATH);
      LOG.error(errmsg);
      throw new IOException(errmsg);      
    }
  }

  /**
   * Tests the OCI logon if debugging is enabled.
   */
  @Override
  public void checkOutputSpecs(JobContext context) 
    throws IOException 
  {      
    super.checkOutputSpecs(context);
    // The client-side logon test runs only when debug logging is on. Otherwise a bad connection
    // shows up only in the tasks.
    if (LOG.isDebugEnabled())
    {
      Configuration conf = context.getConfiguration();

      LOG.debug("Testing OCILogon using " + 
                 OraLoaderConf.getConnectionOCIUrl(conf)  
                 );
      try
      {
        loadNativeLib();
        logon(context, false);
        logoff();
      }
      catch (Exception e) 
      {
        throw new IOException(e);
      }
    }
  }

  /**
   *  Commit the direct path load by sending a commit to the server.
   *  This commits all the tasks records to the database.
   */
  @Override
  void commitTask(TaskAttemptContext context)
                  throws OraLoaderException 
  {
    try 
    {
      // If commit fails, it has already logged off with abort. The finally block then calls logoff
      // again, and errors from that call are ignored.
      commit();
      if( LOG.isInfoEnabled() )
      {
        LOG.info("Committed work for task attempt " +
          context.getTaskAttemptID());
      }
    }
    finally 
    {
      logoff();
    }
  }

  /**
   *  Abort the work in a direct load task by sending a rollback to the server.
   */
  @Override
  void abortTask(TaskAttemptContext context) 
  {
    // Rollback errors are swallowed so that logoff in the finally block always runs.
    try 
    {
      if( LOG.isInfoEnabled() )
      {
        LOG.info("Aborting work for task attempt " + context.getTaskAttemptID());
      }
      //######### ToDo: Log aborted tasked in a audit table.########
      OCIRollback();
    }
    catch( Throwable e )
    {
      /*TODO: Log the error*/
    }
    
    finally 
    {
      logoff();
    }
  }

  /**
   * Parse the oracle OCI URL and returns the host:port:sid portion of the
   * URL. If the URL is "jdbc:oracle:thin:@my_db:1521:ORCL" then
   * my_db:1521:ORCL is the OCI URL.
   *
   * @param ociUrlProperty The TNS url in the configuration.
   * @param jdbcUrl The JDBC url in the configuration.
   *
   * @return A valid OCI connection url.
   */
  private String getOCIUrl(String ociUrlProperty, String jdbcUrl)
  {
    String ociCfgJdbcUrl = null;
    // A non-blank OCI URL property takes precedence over the connection's JDBC URL.
    if (!BasicUtils.isBlank(ociUrlProperty))
    {
      ociCfgJdbcUrl = ociUrlProperty;
    }
    else
    {
      ociCfgJdbcUrl = jdbcUrl;
    }

    if (ociCfgJdbcUrl == null)
      return null;

    // Everything after '@' is returned. If there is no '@', indexOf gives -1 and substring(0)
    // returns the whole string, so a bare TNS alias passes through unchanged.
    int idx = ociCfgJdbcUrl.indexOf('@'); // Indexes: '@'
    return ociCfgJdbcUrl.substring(idx + 1);
  }

  /**
   * Opens an OCI session using the user name, and password specified in the
   * specified MapReduce job.
   *
   * @param aContext The process context
   * @param isTaskSide The flag true for executors, false for clients
   */
  private void logon( JobContext aContext,
                      boolean isTaskSide)
    throws OraLoaderException 
  {
    try
    {
      Configuration conf = aContext.getConfiguration();

      try (SecureInput i = HadoopConnectionUtil.getSecureInput(aContext, isTaskSide);
           ConnectionConfig cc =
             HadoopConnectionUtil.getConnectionConfig(i, isTaskSide))
      {
        String user = SqlUtils.normalizeSQLName(cc.getUser());
        String url = getOCIUrl(conf.get(
                               OraLoaderConf.PROPERTY.CONNECTION_OCI_URL.toString()),
                               cc.getUrl());
        String oraTNSAdmin = cc.getTNSAdmin();

        if (BasicUtils.isBlank(user))
          LOG.warn("Username and TNS_ADMIN are empty, TNS_ADMIN should be set");

        //Prefer the configured URL over the TNS entry in the
        //connection config; use the TNS entry only if no URL is set
        if (BasicUtils.isBlank(url))
          url = cc.getTNSEntry();

        if (LOG.isDebugEnabled())
        {
          LOG.debug("User: " + user);
          LOG.debug("Url: " + url);
          LOG.debug("TNS_ADMIN: " + oraTNSAdmin);
        }

        OCIOutputFormat.logon(user, cc.getPassword(), url, oraTNSAdmin);

        String tz =
            NLSContext.
               getTimeZone(
                 conf.get("oracle.hadoop.loader.connection.sessionTimezone",
                     "LOCAL")
               ).getID().trim();

        //The TimeZone ID may be prepended with GMT,
        //e.g. GMT-07:00.
        if (tz.startsWith("GMT") && tz.length() > 3)
        {
          tz = tz.substring(3);
        }
        // Runs right after logon so that every load in this session uses the configured time zone.
        OCIOutputFormat.execute("alter session set time_zone = '" + tz + "'");
      }
    }
    catch (Exception e)
    {
      throw new OraLoaderException(
                                    OraLoaderException.CODE.HADOOP_CONFIG,
                                    OraLoaderMessage.MSG.OCI_ERROR,
                                    e);
    }
  }

  /**
   * Logon to session.
   *
   * @param username The user.
   * @param pass password
   * @param connectString The connect string (OCI URL)
   * @param tns TNS name
   *
   * @Throws OraLoaderException
   *  on failure.
   */
  private static void logon( String username,
                             char[] pass,
                             String connectString,
                             String tns)
    throws OraLoaderException
  {
      /* Need to enquote the user */
      username = ((username == null || username.length() == 0) ?
                    "" : MiscUtils.enquoteDouble(username));
      String password = pass == null ?  "" : new String(pass); 
      connectString = connectString == null ? "" : connectString;
      tns    = tns    == null ? "" : tns; 
            
      try
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Call OCILogon: [username=" + username
                    + "] [url=" +  connectString + "]" + " [tns=" +  tns + "]" );
        }
        OCIOutputFormat.checkError(OCIOutputFormat.OCILogon(username,
                                                            password,
                                                            connectString,
                                                            tns));
      }
      catch (Throwable e)
      {
        // A failed logon still calls logoff, so partially created native state is released before
        // the error propagates.
        OCIOutputFormat.logoff();
        if (e instanceof OraLoaderException)
          throw ((OraLoaderException) e);
        else 
          throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                       OraLoaderMessage.MSG.OCI_ERROR,e);
      }
  }

  /**
   * Logoff from session. Errors are ignored.
   */
  private static void logoff()
  {
    try
    {
      OCIOutputFormat.
      checkError(OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_NO_ABORT));
    }
    catch(Throwable e)
    {
      //TODO: Log this
    }
  }

  /**
   * Commit the session
   * @Throws OraLoaderException  on failure.
   */
  private static void commit()
    throws OraLoaderException
  {
    try
    {
      OCIOutputFormat.checkError(OCIOutputFormat.OCICommit());
    }
    catch (Throwable e)
    {
      //TODO:Log the error
      OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
      if (e instanceof OraLoaderException)
        throw ((OraLoaderException) e);
      else 
        throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                     OraLoaderMessage.MSG.OCI_ERROR,e);
    }
  }

  /**
   * Execute the given statement
   * @param stmnt The statement to execute
   * @Throws OraLoaderException  on failure.
   */
  private static void execute(String stmnt)
    throws OraLoaderException
  {        
    if (stmnt == null)
      throw new NullPointerException(OraLoaderMessage.getString(
                                     OraLoaderMessage.MSG.INTERNAL_ERROR,
                                     "null sql"));
    try
    {
      OCIOutputFormat.checkError(OCIOutputFormat.OCIExecute(stmnt));
    }
    catch (Throwable e)
    {
      // Every native failure in these helpers ends the session with abort. Later calls need a
      // fresh logon.
      OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
      if (e instanceof OraLoaderException)
        throw ((OraLoaderException) e);
      else 
        throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                     OraLoaderMessage.MSG.OCI_ERROR,e);
    }
  }

  /**
   * Prepares the table for data load.
   * @param owner  The owner
   * @param table  The table name
   * @param cols   The array of columns
   * @param bufSize The buffer size
   * @Throws OraLoaderException  on failure.
   */  
  private static void setLoadTable(String owner,
                                 String table, 
                                 Column[] cols, 
                                 int bufSize)
    throws OraLoaderException
  {
      int col = 0;
      // Arguments are checked before any native call, so bad input fails without touching the
      // session.
      if(owner == null)
        throw new NullPointerException(OraLoaderMessage.getString(
                           OraLoaderMessage.MSG.INTERNAL_ERROR,
                           "null owner"));
      if(table == null)
         throw new NullPointerException(OraLoaderMessage.getString(
                        OraLoaderMessage.MSG.INTERNAL_ERROR,
                        "null table name")); 
      if(cols == null || cols.length <= 0)
         throw new IllegalArgumentException(OraLoaderMessage.getString(
                        OraLoaderMessage.MSG.INTERNAL_ERROR,
                        "columns null or < 1")); 
     try
     {
       if (LOG.isDebugEnabled())
       {
         LOG.debug("Call OCISetLoadTable [owner=" + MiscUtils.enquoteDouble(owner)
                   + "] [tableName=" + MiscUtils.enquoteDouble(table)
                   + "] [batchSize=" + bufSize + "]");
       }
       OCIOutputFormat.checkError(OCIOutputFormat.OCISetLoadTable(
                                  MiscUtils.enquoteDouble(owner), 
                                  MiscUtils.enquoteDouble(table), 
                                  cols.length, 
                                  bufSize));
       // Column indexes are registered in array order, and BindData and prepareColumnData use the
       // same order.
       for ( col = 0; col < cols.length; col++)
       {
         Column c = cols[col];
         Enums.COL_TYPE type = c.getColumnType();
         int oraSize = c.getLength();

         /*
          * Numbers are sent in the DB internal representation, which
          * includes 1 byte for size and 21 for data.
          */
         if (type.isNumberType() )
         {
            oraSize = NUMBER_LEN;
         }

         // Character set values apply only to character types. Scale applies only to date-time
         // types. All other types send 0 for both.
         int charSet=0; //for all other type <> cjkv(character types)
         int charSetFrm=0;//for all other type <> cjhkv(character types)
         int scale = 0;
         if (type.isCharType() )
         {
           charSet=c.getCharsetId();
           charSetFrm=c.getCharsetForm();
         }
         else
         {
           if (type.isDateTimeType())
           {
             scale=c.getScale();
           }
         }

         if (LOG.isDebugEnabled())
         {
           LOG.debug("Call OCISetLoadColumn [colName=" + 
                      MiscUtils.enquoteDouble(c.getName())
                     + "] [colType=" +  SQLT_Map.get(type) 
                     + "] [maxSize=" +  oraSize 
                     + "] [csid=" + charSet
                     + "] [csform=" + charSetFrm 
                     + "] [scale=" + scale 
                                     + "]");
         }

         // A column type missing from SQLT_Map yields null. Unboxing it throws, and that is
         // wrapped as OCI_ERROR after an abort logoff.
         OCIOutputFormat.checkError(
             OCIOutputFormat.OCISetLoadColumn(col, 
                                              MiscUtils.enquoteDouble(c.getName()),
                                              SQLT_Map.get(type) , 
                                              oraSize, 
                                              charSet,
                                              charSetFrm,
                                              scale));
       }
     }
     catch (Throwable e)
     {
       OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
       if (e instanceof OraLoaderException)
         throw ((OraLoaderException) e);
       else 
         throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                      OraLoaderMessage.MSG.OCI_ERROR,e);
     }
  }

  /**
   * Prepare for the Direct Path load
   * @param partInstance  The partition instance
   * @param ivPartFlg     The Interval partition flag
   * @param parallel      The parallel flag
   * @param dp_stm_bufsize The direct path stream buffer size
   * @param initExt       The initial extent
   * @param nextExt       The next extent
   * @Throws OraLoaderException  on failure.
   */
  private static void prepareDirectPath( String partInstance, 
                                         int ivPartFlg,
                                         boolean parallel, 
                                         int dp_stm_bufsize,
                                         int initExt, 
                                         int nextExt)
    throws OraLoaderException
  {    
      try
      {
          OCIOutputFormat.checkError(OCIOutputFormat.OCIPrepareDirectPath(
                                     partInstance,
                                     (byte)ivPartFlg,
                                     (parallel ? (byte)1 : (byte)0),
                                      dp_stm_bufsize,
                                      initExt,
                                      nextExt
                                     ));
      }
      catch (Throwable e)
      {
        OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
        if (e instanceof OraLoaderException)
          throw ((OraLoaderException) e);
        else 
          throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                       OraLoaderMessage.MSG.OCI_ERROR,e);
      }

  }

  /**
   * Insert the data into the server
   * @param bindData  The data to load
   */
  private static void prepareColumnData(BindData bindData)
    throws OraLoaderException
  {
      try
      {
          int nCols = bindData.getColumnCnt();
          int nRows = bindData.rowsUsed();
          for(int col = 0; col < nCols; col++)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Call OCIPrepareColumnData [idx=" + col
                        + "] [rowCnt=" + nRows + "]");
            }
            // Sends each column's packed buffer, its per-row lengths and the bytes used, all for
            // the same nRows.
            OCIOutputFormat.checkError(
                   OCIOutputFormat.OCIPrepareColumnData(col,
                                                        nRows,
                                            bindData.getColumnData(col),
                                            bindData.getDatumLengths(col),
                                            bindData.getDataLength(col)
                                          ));
          }
      }
      catch(Throwable e)
      {
        OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
        if (e instanceof OraLoaderException)
          throw ((OraLoaderException) e);
        else 
          throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                       OraLoaderMessage.MSG.OCI_ERROR,e);
      }
  }

  /**
   * Execute the direct path insert
   * @param rowCount  The row count to load
   * @param errors The errors array
   * @param errorMessages The error messages
   */
  private static int executeDirectPathInsert(int rowCount, 
                                             final int[] errors,
                                             final StringBuilder errorMessages)
    throws OraLoaderException
  {
      int result = 0;

      // The error array must hold an entry per row, because the native insert writes per-row error
      // indexes into it.
      if(errors == null || errors.length < rowCount)
         throw new OraLoaderException(OraLoaderException.CODE.ILLEGAL_ARGUMENT,
                                   OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,
                                   "errors");
      try
      {
          int[] rowsLoaded = new int[] {0};
          int finalResult = OCIOutputFormat.OCIExecuteDirectPathInsert(rowCount,
                                                                       rowsLoaded,
                                                                       errors);
          // SUCCESS_WITH_INFO means the insert completed with some rows rejected. Its message is
          // kept for logging, and it is not treated as a failure.
          if (finalResult == OCI_SUCCESS_WITH_INFO)
             errorMessages.append(OCIOutputFormat.OCIErrorMsg);                            
          else if (finalResult != OCI_SUCCESS) 
            OCIOutputFormat.checkError(finalResult);
          // Cleared on every successful path, so a stale error code cannot make a later status
          // look like an OCI error.
          OCIOutputFormat.clearError();
          result = rowCount - rowsLoaded[0];
      }
      catch(Throwable e)
      {
        OCIOutputFormat.OCILogoff(OCIOutputFormat.OCI_ABORT);
        if (e instanceof OraLoaderException)
          throw ((OraLoaderException) e);
        else 
          throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                       OraLoaderMessage.MSG.OCI_ERROR,e);
      }

      return result;
  }

  /**
   *  Check the status and message returned from the OCI call.
   *
   * @param status The return value from the native OCI call.
   *
   * @throws OraLoaderException
   */
  private static void checkError( int status )
    throws OraLoaderException
  {
      // A non-zero status with OCIErrorCode still at success is reported as a generic C runtime
      // error, not an OCI error.
      if (OCI_SUCCESS != status)
      {
          if (OCI_SUCCESS != OCIErrorCode)
          {
              LOG.error(OraLoaderMessage.getString(
                                         OraLoaderMessage.MSG.OCI_ERROR,
                                         OCIErrorMsg));
              throw new OraLoaderException(OraLoaderException.CODE.OCI_ERROR,
                                           OraLoaderMessage.MSG.OCI_ERROR,
                                           OCIErrorMsg);
          }
          else
          {
            String runtimeError = "C Runtime error";
            LOG.error(runtimeError);
            throw new OraLoaderException(OraLoaderException.CODE.GENERIC,
                                         runtimeError);
          }
      }
  }

  /**
   * Clears the last error.
   */
  private static void clearError()
  {
    OCIErrorCode = OCI_SUCCESS;
    OCIErrorMsg = "";
  }
  
  /**
   * Utility class. Logs on to a session and logs off again.
   * Used to test the connection directly.
   */

  private static final class OCIOutputFormatTestTool 
                             extends Configured
                             implements Tool
  {
    @Override
    public int run(String[] args) throws Exception 
    {
      OraLoader.addOLHDefaultsToConf(getConf());
      Job job = Job.getInstance(getConf());        
      System.out.println("Entering run()");  
      int result = -1;
      try 
      {
        try (SecureOutput o = HadoopConnectionUtil.newSecureOutput(job))
        {
          // Moves the connection settings out of the configuration into the secure output, so that
          // logon reads them from there.
          o.write(HadoopConnectionUtil
                    .readAndClearHadoopConnectionConfig(
                       job.getConfiguration()));
          OCIOutputFormat instance = new OCIOutputFormat();
          instance.loadNativeLib();     
          System.out.println("Library loaded.");
          instance.logon(job, false);
          System.out.println("logged on.");
          OCIOutputFormat.logoff();      
          System.out.println("logged off.");   
          result = 0;
          System.out.println("test succeeded.");
        }
      } catch( Exception e ) 
      {
        e.printStackTrace();
        System.out.println("test failed!");
        result = 1;
      }    

      return result;
    }
  }

  /**
   * Main method. Logon to the session.
   *
   * @param args
   * @throws Exception 
   */
  public static void main(String[] args) throws Exception
  {
    System.out.print(Product.getBanner(""));
    System.out.print("\nStarting test for OCI library loading and OCI login...\n");

    ToolRunner.run(new OCIOutputFormatTestTool(), args);
  }
}
