/*
 * Inserts loader records into a database table from Hadoop map or reduce tasks and reports how the
 * load went. Each task's DBRecordWriter wraps incoming records and groups them into batches, per
 * database partition when load-by-partition is on. It hands binding, batching and execution to
 * subclass methods for an interface such as JDBC or OCI. Per-partition Counter objects track rows,
 * bytes, batches and errors, roll up into a task total and feed Hadoop counters; at close they go
 * into a text error log and an XML metrics file. At job level, checkOutputSpecs checks that the
 * loader map table exists, and writeReportSection reads every task's XML metrics back to print
 * summary and detailed tables.
 */
package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.hadoop.loader.CounterManager;
import oracle.hadoop.loader.DBKey;
import oracle.hadoop.loader.DBPartition;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.utils.DocumentWriter;
import oracle.hadoop.utils.MiscUtils;
import oracle.hadoop.utils.TextDocumentWriter;
import oracle.jdbc.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * An abstract OutputFormat class for the record writers
 * that insert records into the database.
 */
public abstract class DBOutputFormat
  extends FileOutputFormat<OraLoaderKey, OraLoaderRecord.OraRecordWritable>
  implements JobOutput
{
  //===========================================================
  // Constants
  //===========================================================

  private static final Log LOG = LogFactory.getLog(DBOutputFormat.class);

  //===========================================================
  // Additional class fields and members
  //===========================================================

  /** Default batch size */
  public static final int DEF_BATCH_SIZE = 100;

  /**
   * When getFormat() returns JDBC, the task log's metrics table titles the rejection column
   * Records In Question, and the job summary table does too; otherwise it is Records Rejected.
   */
  protected static final String JDBC = "jdbc";
  protected static final String OCI = "oci";

  /**
   * Created on the first getOutputCommitter call and reused for every later call on this instance.
   */
  private DBOutputCommitter m_committer = null;
  /**
   * Read by getRecordWriter; nothing in this class assigns it, so it stays null until something
   * else does.
   */
  protected DBRecordWriter m_recordWriter = null;

  /**
   * @return the name of the output format, used in the names of the
   * log and metrics files
   */
  protected abstract String getFormat();

  /**
   * Database Record writer
   */
  protected abstract class DBRecordWriter extends RecordWriter<OraLoaderKey,
                                                               OraLoaderRecord.OraRecordWritable>
  {
    /**
     * Task number taken from the attempt ID, so all attempts of one task share it; it identifies
     * the XML metrics and appears in the log's Task Information.
     */
    private final int taskId;
    private final Configuration conf;         // Job configuration.
    private final Path logDir;                // Job log directory
    /**
     * Loader metadata built from the task context; the table, its columns to load and the NLS
     * context all come from it.
     */
    private final LoaderMetadata m_meta;
    /**
     * Resolves partition numbers to names for counter names and error headers.
     */
    protected final DBPartition m_dbPpartition;
    /**
     * One reusable record view; each write() rewraps it around the incoming value, so it only ever
     * reflects the current row.
     */
    private final OraLoaderRecord m_oraLoaderRec;

    // For interval partitioned table
    protected final DBKey m_keyIntervalPart;

    /**
     * Initial value only; the constructor overwrites it through setLoadByPartition.
     */
    protected boolean m_loadByPartition =
      OraLoaderConf.getLoadByPartitionDefaultVal();  // load by partition mode
    /**
     * Starting at -1 makes the first record in load-by-partition mode open a new partition,
     * whenever that record's partition id is not -1.
     */
    private int m_currentPartition = -1;               // i.e. no current part
    protected String m_partName = null;                // ie. no current part

    /**
     * Rows per batch before write() flushes; setDefaultBatchSize always leaves it at 1 or more.
     */
    protected int m_defaultBatchSize = 0;

    /**
     * Holds every finished partition counter plus the running task total; saved as XML in close().
     */
    private final DBOutputMetrics dboMetrics;
    /**
     * Counter for the partition being loaded; on each partition change it is closed, added to
     * dboMetrics and replaced.
     */
    private Counter currentCounter = null;

    /**
     * Job-wide Hadoop counters for exact and estimated rejected rows; every Counter this writer
     * creates increments these same two.
     */
    private final org.apache.hadoop.mapreduce.Counter hCounter;
    private final org.apache.hadoop.mapreduce.Counter hCounterEst;

    /**
     * Order matters: conf and logDir must be set before openLogFile uses them, and writePrologue
     * runs last so the log opens with the banner and error section heading.
     */
    public DBRecordWriter(TaskAttemptContext context, Path output)
      throws IOException, OraLoaderException
    {
      taskId = context.getTaskAttemptID().getTaskID().getId();
      this.conf = context.getConfiguration();
      this.logDir = Utils.getOlhLogsDir(conf, output);
      this.logWriter = openLogFile(context);

      hCounter =
        context.getCounter(CounterManager.COUNTER.REJECTED_RECORDS.getGroupDisplayName(),
                           CounterManager.COUNTER.REJECTED_RECORDS.getDisplayName());
      hCounterEst =
        context.getCounter(CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getGroupDisplayName(),
                           CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getDisplayName());

      dboMetrics = new DBOutputMetrics(taskId);
      // The total must be set before any add(), because add() accumulates into it.
      dboMetrics.setTotalCounter(new Counter("Total", hCounter, hCounterEst));
      // Unnamed first counter: without load-by-partition it collects every row of the task; with
      // it, it stays empty and didWork() drops it from the tables.
      currentCounter = new Counter("", hCounter, hCounterEst);

      m_meta = new LoaderMetadata(context);
      DBMetadata dbMetadata = m_meta.getDBMetadata();
      m_dbPpartition = new DBPartition(dbMetadata);

      Table table = dbMetadata.getTable();
      Column[] columns = table.getColumnsToLoad().toArray(new Column[0]);
      m_oraLoaderRec = new OraLoaderRecord(columns,
                                           dbMetadata.getNLSContext());

      // Overridable setters called from the constructor, so an override runs before the subclass's
      // own fields are initialized.
      setDefaultBatchSize(conf);
      setLoadByPartition(conf);

      // Create m_keyIntervalPart if needed for interval partitioned table
      if (table.isIntervalPartition())
      {
        // Interval partitions are keyed by the partition columns, followed by the subpartition
        // columns for composite partitioning; addIntervalPartValues prints values in this order.
        List l = new ArrayList<Column>();
        l.addAll(table.getPartitionColumns());
        if (table.isCompositePartition())
          l.addAll(table.getSubpartitionColumns());

        // Built only for interval partitioning; otherwise it is null and addIntervalPartValues
        // must not be called.
        m_keyIntervalPart = new DBKey(
          (Column[])l.toArray(new Column[0]), dbMetadata.getNLSContext());
      }
      else
        m_keyIntervalPart = null;

      // Debug
      if (LOG.isInfoEnabled())
      {
        LOG.info("conf prop: defaultExecuteBatch: " + m_defaultBatchSize);
        LOG.info("conf prop: loadByPartition: " + m_loadByPartition);
      }

      writePrologue();
    }

    /**
     * Write a record to the database
     * @param key  Does not have to be filled
     * @param value
     */
    public synchronized void write(OraLoaderKey key,
                                   OraLoaderRecord.OraRecordWritable value)
      throws IOException, InterruptedException
    {
      // A null key or value is skipped silently and not counted.
      if (null == key || null == value)
        return;

      try
      {
        // Rewrap the shared record view first; the bind context, the batch and the byte count all
        // read it.
        m_oraLoaderRec.wrap(value);

        boolean isNewPartition = false;
        int dbPartitionId = 0;
        // Without load-by-partition isNewPartition stays false, so the whole task uses one counter
        // and one bind context.
        if (m_loadByPartition)
        {
          dbPartitionId = key.getDBPartitionId();
          isNewPartition = (m_currentPartition != dbPartitionId);
        }

        // On a partition change, flush the old partition's remaining rows and close its bind
        // context before switching, so no batch mixes partitions. This also runs for the first
        // record, when the batch is empty and no bind context has been opened yet.
        if (isNewPartition)
        {
          // checkpoint
          executeBatch(true);
          closeBindContext();

          m_currentPartition = dbPartitionId;

          // Finish the old counter and fold it into the task total before the new one starts.
          currentCounter.setEndTime();
          dboMetrics.add(currentCounter);

          // A null name, which a failed lookup produces, falls back to the numeric partition id as
          // the counter name, e.g. "7"; a known name is double-quoted.
          m_partName = getPartitionName(m_currentPartition);

          String currentName =
            ((m_partName != null)
               ? MiscUtils.enquoteDouble(m_partName).toString()
               : m_currentPartition + "");
          currentCounter = new Counter(currentName, hCounter, hCounterEst);
        }

        // rowsProcessed reaching 1 marks the first row of this counter, i.e. of this partition, so
        // the bind context is opened once per partition with that row's key.
        currentCounter.process();
        if (currentCounter.rowsProcessed == 1)
          this.openBindContext(key, m_oraLoaderRec); // Open with first row

        // The wrapped record's length is added to bytesProcessed for the throughput figures.
        this.addRecordToBatch(m_oraLoaderRec);
        currentCounter.addToBatch(m_oraLoaderRec.getLength());

        // Flushes only when the batch has reached the configured size; with size 100, the 100th
        // pending row triggers execution.
        this.executeBatch(false);
      }
      catch (OraLoaderException e)
      {
        // Loader errors reach the framework as IOException.
        LOG.debug("DBRecordWriter.write(): " + e);
        throw new IOException(e);
      }                                 // end try/catch
    }                                     // end method write()

    public synchronized void close(final TaskAttemptContext context)
            throws IOException, InterruptedException
    {
      try
      {
        // Flush whatever is left, whatever the batch size.
        this.executeBatch(true);

        // The last counter is closed and added here, since no partition change will do it.
        currentCounter.setEndTime();
        dboMetrics.add(currentCounter);

        // The total's end time marks the task's end for the log's elapsed time and the XML
        // metrics.
        dboMetrics.getTotalCounter().setEndTime();
        long rowsRejected = dboMetrics.getTotalCounter().getRowsRejected();
        // Job counters for rejected and in-question rows are only touched when the task's count is
        // non-zero.
        if (rowsRejected != 0)
          context
            .getCounter(CounterManager.COUNTER.DBOF_ROWS_REJECTED
                          .getGroupDisplayName(),
                        CounterManager.COUNTER.DBOF_ROWS_REJECTED
                          .getDisplayName())
            .increment(rowsRejected);

        long rowsInQuestion = dboMetrics.getTotalCounter().getRowsInQuestion();
        if (rowsInQuestion != 0)
          context
            .getCounter(CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION
                          .getGroupDisplayName(),
                        CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION
                          .getDisplayName())
            .increment(rowsInQuestion);
      }
      catch (OraLoaderException e)
      {
        throw new IOException(e);
      }
      finally
      {
        // Cleanup runs even if the final flush failed; a bind-context error is only logged, so the
        // log and the metrics are still written.
        try
        {
          this.closeBindContext();
        }
        catch (Exception e)
        {
          // ignore exceptions
          LOG.warn("close(): error in finally: ", e);
        }

        // Close the log and write the Task Information section.
        if (logWriter != null)
        {
          // Setting logWriter to null keeps a repeated close from writing the epilogue twice or
          // closing the stream again.
          writeEpilogue();
          logWriter.close();
          logWriter = null;
        }

        // Save metrics in XML format
        if (context instanceof TaskInputOutputContext)
          storeInXML((TaskInputOutputContext <?, ?, ?, ?>)context);
      }
    } // end method close

    // -----------------------------------------------------------
    // Protected, DBRecordWriter implements JDBC/OCI
    // -----------------------------------------------------------

    /**
     * Open a bind context
     * @param key
     * @param record
     * @throws OraLoaderException
     */
    abstract void openBindContext(OraLoaderKey key, OraLoaderRecord record)
      throws OraLoaderException;

    /**
     * Close bind context
     * @throws OraLoaderException
     */
    abstract void closeBindContext() throws OraLoaderException;

    /**
     * Add a new record to batch
     * @param c
     * @throws OraLoaderException
     */
    abstract void addRecordToBatch(OraLoaderRecord c) throws OraLoaderException;

    /**
     * Execute batch and return rows that are loaded successfully
     * @return rows inserted
     * @throws OraLoaderException
     */
    abstract int executeBatch(int batchSize) throws OraLoaderException;

    /**
     * Execute batch
     * @throws OraLoaderException
     */
    private void executeBatch(boolean force) throws OraLoaderException
    {
      // Runs a batch only when rows are pending and the call is forced or at least
      // m_defaultBatchSize rows are waiting. rowsInBatch is reset only after the subclass
      // executeBatch returns, so code running inside it still sees the batch's size, which
      // logBadBatch and logBadRows rely on.
      if (currentCounter.rowsInBatch > 0
          && (force || currentCounter.rowsInBatch >= m_defaultBatchSize))
      {
        int inserted = executeBatch(currentCounter.rowsInBatch);
        currentCounter.executeBatch(inserted);
      }
    }

    // -----------------------------------------------------------
    // Protected
    // -----------------------------------------------------------

    String getPartName()
    {
      // Name of the current partition; null before any partition change or when the lookup failed.
      return m_partName;
    }

    /**
     * Set default batch size
     * @param conf {@link Configuration}
     */
    protected void setDefaultBatchSize(Configuration conf)
    {
      // Values below 1 are replaced by DEF_BATCH_SIZE with a warning, e.g. 0 becomes 100.
      int defExecuteBatch =
        OraLoaderConf.getDefaultBatchSize(conf, DEF_BATCH_SIZE);
      if (defExecuteBatch < 1)
      {
        String msg = "Invalid " +
          OraLoaderConf.PROPERTY.CONNECTION_DEFAULT_EXECUTE_BATCH +
          " value, resetting to default value: " + DEF_BATCH_SIZE;

        LOG.warn(msg);
        defExecuteBatch = DEF_BATCH_SIZE;
      }

      m_defaultBatchSize = defExecuteBatch;
    }

    int getDefaultBatchSize()
    {
      return m_defaultBatchSize;
    }

    /**
     * Set load by partition
     * @param conf {@link Configuration}
     */
    protected void setLoadByPartition(Configuration conf)
    {
      m_loadByPartition = OraLoaderConf.getLoadByPartition(conf);
    }

    // -----------------------------------------------------------
    // Package methods
    // -----------------------------------------------------------

    LoaderMetadata getMetadata()
    {
      return m_meta;
    }

    // -----------------------------------------------------------
    // Private
    // -----------------------------------------------------------

    // Appends partition column values of current row to sbValues
    protected StringBuilder addIntervalPartValues(StringBuilder sbValues)
      throws OraLoaderException
    {
      // Requires an interval-partitioned table and a current row already wrapped by write().
      // Values are appended comma-separated in key column order, e.g. two key columns give
      // "v0,v1"; the first goes in without a comma because the key has at least one column.
      m_keyIntervalPart.parse(m_oraLoaderRec);

      // Column cnt must be >= 1
      sbValues.append(m_keyIntervalPart.getPartitionExtensionValue(0));
      for (int i = 1, columnCnt = m_keyIntervalPart.getColumnCnt(); i < columnCnt; i++)
        sbValues.append(',').
                 append(m_keyIntervalPart.getPartitionExtensionValue(i));

      return sbValues;
    }

    /*
     * Returns the name of the given partition, or null if it
     * cannot be determined.
     */
    private String getPartitionName(int partNum)
    {
      // Lookup failures are logged and returned as null, so a missing name never stops the load.
      String partName = null;

      try
      {
        partName = m_dbPpartition.getPartitionName(partNum);
      }
      catch (OraLoaderException ex)
      {
        LOG.error(null, ex);
      }

      return partName;
    }

    //---------------------------------------------------------------------
    // Error Counting and Reporting
    //
    //---------------------------------------------------------------------
    private TextDocumentWriter logWriter = null;

    /**
     * Log the failure of a batch execution. The batch is not
     * "rejected", rather it is "in question". (We know that
     * something failed, but we don't know which rows were
     * or were not loaded.)
     */
    synchronized void logBadBatch(String message)
    {
      // Row numbers count within the current counter: with 250 rows processed and 50 in the failed
      // batch, it reports failure between rows 200 and 250, then adds those 50 rows to
      // rowsInQuestion.
      printErrorHeader();
      logWriter.writeVerbatim(message);

      int firstErrorRow = currentCounter.rowsProcessed -
        currentCounter.rowsInBatch;

      StringBuilder p = new StringBuilder(100);
      p.append("Failure between rows ").append(firstErrorRow);
      p.append(" and ").append(currentCounter.rowsProcessed);
      p.append(". Insert status for ").append(currentCounter.rowsInBatch);
      p.append(" rows is unknown.");
      logWriter.writeParagraph(p);

      // Counts one batch error and adds half the batch, rounded down, to the estimated-rejects
      // Hadoop counter.
      currentCounter.batchError();
    }

    /*
     * If the name of the partition is known, print it.
     */
    private void printErrorHeader()
    {
      // The unnamed initial counter prints no header.
      if (currentCounter.name != null && currentCounter.name.length() > 0)
        logWriter.writeParagraph("Partition: " + currentCounter.name);
    }

    /*
     * Log rejected records after the fact, by their status
     * in the batch.
     */
    synchronized void logBadRows(int errRows, int[] status, String message)
    {
      printErrorHeader();
      if (!(message == null || message.length() == 0))
        logWriter.writeVerbatim(message);

      // status is indexed by position in the batch; a non-zero entry is that row's error code,
      // logged as row batchRow0 + i, e.g. index 3 with batchRow0 200 gives row 203. rowsRejected
      // grows by errRows, not by the number of non-zero entries.
      int batchRow0 = currentCounter.rowsProcessed - currentCounter.rowsInBatch;
      for (int i = 0; i < status.length; ++i)
      {
        if (status[i] != 0)
        {
          int row = batchRow0 + i;
          StringBuilder p = new StringBuilder();
          p.append("Failure with error code ").append(status[i]);
          p.append(" at row ").append(row).append(".\n");
          logWriter.writeVerbatim(p.toString());
        }
      }

      currentCounter.batchError(errRows);
    }

    /*
     * Write the standard report title block.
     */
    private synchronized void writePrologue()
    {
      // Runs once from the constructor, so each log starts with the banner and the Insertion
      // Errors section that later logBad* calls write into.
      logWriter.writeVerbatim(Product.getBanner(""));
      logWriter.startSection("Insertion Errors", 1);
    }

    /*
     * Write the standard report Task Information section.
     */
    private synchronized void writeEpilogue()
    {
      // Task information
      logWriter.startSection("Task Information", 1);

      //
      // Compute elapsed time
      //
      long elapsedMs = dboMetrics.totalCounter.getElapsedTime();
      // Splits milliseconds into h:m:s.ms; 3,725,042 ms gives 1 h, 2 min, 5 s and 42 ms, printed
      // as 01:02:05.42 by the two-digit formatter.
      long secs = elapsedMs / 1000;
      long ms = elapsedMs % 1000;
      long mins = secs / 60;
      secs = secs % 60;
      long hrs = mins / 60;
      mins = mins % 60;

      // Begin and end stamps use the JVM's default locale and time zone.
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                             DateFormat.LONG);
      DecimalFormat numFormatter = new DecimalFormat("00");

      logWriter.startList();
        logWriter.addListItem(
          new StringBuffer("Task Id          ").append(taskId));
        logWriter.addListItem(
          new StringBuffer("Run began on     ").
                append(dateFormat.format(new Date(dboMetrics.totalCounter.
                                                             beginTime))));
        logWriter.addListItem(
          new StringBuffer("Run ended on     ").
                append(dateFormat.format(new Date(dboMetrics.totalCounter.
                                                             endTime))));
        logWriter.addListItem(
          new StringBuffer("Elapsed time was ").append(numFormatter.format(hrs)).
                append(':').append(numFormatter.format(mins)).
                append(':').append(numFormatter.format(secs)).
                append('.').append(numFormatter.format(ms)));
      logWriter.endList();

      //
      // Summary counts table
      //
      String recordsLabel = "Records processed";
      // The label and the partition column depend on load-by-partition; this table has no task id
      // column.
      String recordsLabelF = (m_loadByPartition)
                               ? recordsLabel + " by partition:"
                               : recordsLabel + ":";
      logWriter.writeParagraph(recordsLabelF);

      String partColTitle = (m_loadByPartition) ? "Partition Name" : null;
      int tableWidth = logWriter.getTableWidth();
      logWriter.startTable(DBOutputFormat.getMetricsTableHead(null,
                                                              partColTitle,
                                                              getFormat() == JDBC,
                                                              tableWidth));

        // Counters that processed no rows, such as the unused initial one, are left out; the total
        // row follows a horizontal rule.
        for (Counter counter : dboMetrics.getCounterList())
          if (counter.didWork())
            addTableLine(logWriter, null, m_loadByPartition, counter);

        logWriter.addTableHLine();
        addTableLine(logWriter, null, m_loadByPartition,
                                      dboMetrics.getTotalCounter());
        
      logWriter.endTable();

      // System Information
      logWriter.startSection("System Information", 1);
      logWriter.startList();
        // Lists every system property of the task's JVM, then the default time zone and the host.
        Properties p = System.getProperties();
        for (String key : p.stringPropertyNames())
          logWriter.addListItem(key, p.getProperty(key));
        logWriter.addListItem("Default timezone", TimeZone.getDefault().getID());
        logWriter.addListItem("Host", MiscUtils.getSimpleHostName());
      
        // Adds the Repository-Id and Built-Against entries read from the
        // OLH jar.
        final String KEYS[] =
          { "Repository-Id", "Built-Against" };
        // Null data skips these entries; data with fewer values than KEYS throws, while extra
        // values are ignored.
        String[] data = MiscUtils
          .getInfoFromJar(DBOutputFormat.class, null, KEYS);
        if (null != data)
        {
          int limit = Math.min(KEYS.length, data.length);
          if (limit != KEYS.length)
            throw new IllegalStateException("Internal error: getInfoFromJar "
                                          + KEYS.length + " " + data.length);
          for (int i = 0; i < limit; i++)
            logWriter.addListItem("OLH " + KEYS[i], data[i]);
        }

      logWriter.endList();
    } // end method writeEpilogue

    /*
     * Store the task metrics as an xml file.
     */
    private void storeInXML(final TaskInputOutputContext<?, ?, ?, ?> context)
      throws IOException
    {
      try
      {
        // JAXB failures are rethrown as IOException out of close().
        Utils.storeMetricsToXML(context, getFormat(), dboMetrics);
      }
      catch (JAXBException e)
      {
        throw new IOException(e);
      }
    }

    // -----------------------------------------------------------
    // Private, Error log file
    // -----------------------------------------------------------

    protected String getExtension()
    {
      // Subclasses can override this to change the log file's extension.
      return "log";
    }

    private String generateLogFileName(final TaskAttemptContext context)
    {
      // Name built from the task context, the format name and the extension; openLogFile places it
      // under logDir.
      return Utils.generateFileName(context, getFormat(), null, getExtension());
    }

    private TextDocumentWriter openLogFile(final TaskAttemptContext context)
      throws IOException
    {
      FileSystem fs = logDir.getFileSystem(conf);
      Path d = new Path(logDir, generateLogFileName(context));
      // Created with overwrite off, so an existing file of the same name makes this throw.
      return new TextDocumentWriter(new PrintStream(fs.create(d, false)));
    }
  }                                         // end internal class DBRecordWriter

  // -----------------------------------------------------------
  // Public
  // -----------------------------------------------------------

  @Override
  public void checkJobInput(final Job job, final LoaderMetadata meta)
    throws IOException
  {
    // Turns off speculative execution for the phase that writes: maps in a map-only job, otherwise
    // reduces, so no second concurrent attempt inserts the same rows.
    Configuration conf = job.getConfiguration();
    String outputFormatClassName = OraLoaderConf.getOutputFormatClassName(conf);
    if (job.getNumReduceTasks() == 0)
    {
      LOG.info("Setting map tasks"+
            " speculative execution to false for : " + outputFormatClassName);
            
      OraLoaderConf.setMapSpeculativeExecution(conf, false);
    }
    else
    {
      LOG.info("Setting reduce tasks"+
            " speculative execution to false for : " + outputFormatClassName);
            
      OraLoaderConf.setReduceSpeculativeExecution(conf, false);
    }

  }

  /**
   * Nothing is produced at job level; the tasks' record writers insert the rows.
   */
  @Override
  public void generateJobOutput(final Job job, final LoaderMetadata meta)
    throws IOException
  {
  }

  @Override
  public OutputCommitter getOutputCommitter(
                            TaskAttemptContext context)
    throws IOException
  {
    // Built lazily once and cached; later contexts get the same committer.
    if (m_committer == null)
      m_committer = new DBOutputCommitter(this, getOutputPath(context), context);

    return m_committer;
  }

  DBRecordWriter getRecordWriter()
  {
    return m_recordWriter;
  }

  /**
   * Subclass hooks for task commit and abort; DBOutputCommitter receives this format instance when
   * it is built.
   */
  abstract void commitTask(TaskAttemptContext taskContext)
    throws OraLoaderException;
  abstract void abortTask(TaskAttemptContext taskContext);
  
  /**
   * Check for validity of the output-specification for the job,
   * then query the database for the loader map table.
   *
   * @param job job context.
   * @throws IOException when output should not be attempted
   */  
  @Override
  public void checkOutputSpecs(JobContext job)
    throws IOException 
  {
    // FileOutputFormat's own check runs first and throws if the output directory is unset or
    // already exists.
    super.checkOutputSpecs(job);

    if (LOG.isDebugEnabled())
      LOG.debug("enter checkOutputSpecs()");

    Configuration conf = job.getConfiguration();
  
    // An empty schema is replaced below by the connection's user name.
    String loaderMapSchema = OraLoaderConf.getLoaderMapSchema(conf);
    String loaderMapTable = OraLoaderConf.getLoaderMapTable(conf);
    
    Connection conn = null;
   
    try
    {
      conn = Utils.getConnection(job);
      
      // The cast requires the connection to be an Oracle JDBC connection.
      if (loaderMapSchema.isEmpty())
        loaderMapSchema = ((OracleConnection)conn).getUserName();
      
      if (LOG.isDebugEnabled())
        LOG.debug("Got DB Connection");
    
      PreparedStatement ps = null;
      try
      {
        // Bind variables carry the schema and table name; the query returns a row only if
        // ALL_TABLES lists that table for the connecting user.
        ps = conn.prepareStatement("select 1 from ALL_TABLES where OWNER = ? and table_name=?");
    
        ps.setString(1, loaderMapSchema);
        ps.setString(2, loaderMapTable);
    
        // A query that matches no rows, or a SQLException such as a missing view or failed
        // prepare, is reported as a missing table.
        if (!ps.executeQuery().next())
          throw new SQLException("Table not found in ALL_TABLES");
        if (LOG.isDebugEnabled())
          LOG.debug("Verified destination table exists: "+
            MiscUtils.enquoteDouble(loaderMapSchema) + "." + MiscUtils.enquoteDouble(loaderMapTable));
      }
      catch (SQLException ex)
      {
        // Logged at fatal level and rethrown; the outer catch wraps it in another IOException.
        LOG.fatal("Destination table does not exist:"+ 
            MiscUtils.enquoteDouble(loaderMapSchema) + "." + MiscUtils.enquoteDouble(loaderMapTable), ex);
        throw new IOException(ex);
      }
      finally
      {
        try
        {
          // Errors closing the statement are ignored so they cannot replace the check's outcome.
          if (ps != null)
            ps.close();
        }
        catch (Exception ex)
        {
          // ignore exceptions in finally block
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including getting the connection, becomes an IOException and stops job
      // submission.
      throw new IOException(ex);
    }
    finally
    {  
      try
      {
        // The connection is closed whenever one was obtained, and errors on close are ignored.
        if (conn != null)
          conn.close();
      }
      catch (Exception ex)
      {
        // ignore exceptions in finally block
      }
    }
  }
    
  //------------------------------------------------------------------
  // Task metrics
  //------------------------------------------------------------------

  public void writeReportSection(DocumentWriter w, Job job)
    throws IOException, JAXBException
  {
    // One DBOutputMetrics per task, read back from the XML files that the record writers' close()
    // stored under this format's name.
    List<DBOutputMetrics> metricsList =
      Utils.loadMetricsFromXML(job, getFormat(), DBOutputMetrics.class);

    // With no metrics the section is not written at all.
    if (metricsList.size() == 0)
      return;

    w.startSection("Output Format Metrics", 2);

    // Table by task.
    w.writeParagraph("Summary table by task:");
    // 120 characters, unless the writer is a text writer with its own width.
    int tableWidth = 120;
    if (w instanceof TextDocumentWriter)
        tableWidth = ((TextDocumentWriter)w).getTableWidth();

    // The id column is labeled for the phase that wrote: reducers when the job has any, else
    // mappers.
    String idName = (job.getNumReduceTasks() > 0)  ? "Reducer Id" : "Mapper Id";

    w.startTable(getMetricsTableHead(idName, null, getFormat() == JDBC, tableWidth));
    for (DBOutputMetrics metrics : metricsList)
      addTableLine(w, metrics.getTaskId() + "", false, metrics.getTotalCounter());

    // A fresh counter starts with begin at MAX and end at MIN, so accumulateDuration yields the
    // earliest begin and latest end across tasks; the Total duration is that span, not the sum of
    // task durations.
    Counter totalCounter = new Counter();
    for (DBOutputMetrics metrics : metricsList)
      totalCounter.accumulateDuration(metrics.getTotalCounter());
    w.addTableHLine();
    addTableLine(w, "Total", false, totalCounter);

    w.endTable();

    // Detailed table.
    boolean needDetailedTable = true;
    // The detailed per-partition table is skipped for map-only jobs and for a single reducer
    // without load-by-partition.
    if (job.getNumReduceTasks() == 1 && !OraLoaderConf.getLoadByPartition(job.getConfiguration()))
      needDetailedTable = false;
    if (job.getNumReduceTasks() == 0)
      needDetailedTable = false;
    if (needDetailedTable)
    {
      w.writeParagraph("Detailed table:");
      // Partition column titled DB Partition; the rejection column is titled Records Rejected here
      // in every format, since jdbcFormat is false.
      w.startTable(getMetricsTableHead(idName, "DB Partition", false, tableWidth));

        // Lists every counter that processed rows, under its task id.
        for (DBOutputMetrics metrics : metricsList)
          for (Counter c : metrics.getCounterList())
            if (c.didWork())
              addTableLine(w, metrics.getTaskId() + "", true, c);
          
      w.endTable();
    }
  }

  // Strings in this DocumentWriter table are either field names or entirely numeric. 
  // Set the alignment of the fields accordingly.
  protected static DocumentWriter.ColumnInfo[] getMetricsTableHead(String idName, String partColTitle, boolean jdbcFormat, int tableWidth)
  {
    // The id and partition columns are optional. Each one dropped removes one column and one entry
    // from nnumericColumns, so ncolumns - nnumericColumns stays 6, the number of columns sized by
    // numericPerColWidth.
    boolean showPartColumn = partColTitle != null;
    boolean showIdColumn = idName != null;
    
    int ncolumns = 10;
    int nnumericColumns = 4;
    float idColumnWidth = 8f;
    float partColWidth = 24f;
    float smallnNumericColWidth = 10f;
    float lNumericPerColWidth = 15f;
    
    if (!showIdColumn)
    {
      idColumnWidth = 0f;
      --ncolumns;
      --nnumericColumns;
    }
    if (!showPartColumn)
    {
      partColWidth = 0;
      --ncolumns;
      --nnumericColumns;
    }
    // Width left after the fixed-width columns, less a further ncolumns - 1, is split over the six
    // shared-width columns; width 120 with both id and partition gives (120 - 24 - 15 - 8 - 10 -
    // 10 + 1) / 6 = 9.
    float numericPerColWidth = (tableWidth - partColWidth - lNumericPerColWidth - idColumnWidth - smallnNumericColWidth - ncolumns + 1f) / (ncolumns - nnumericColumns);
    
    DocumentWriter.ColumnInfo w[] = new DocumentWriter.ColumnInfo[ncolumns];
    
    int i=0;
    if (showIdColumn)
      w[i++] = new DocumentWriter.ColumnInfo(idName, idColumnWidth, DocumentWriter.ALIGNMENT.LEFT);
    // The partition column is left-aligned when it comes first and right-aligned after an id
    // column.
    if (showPartColumn)
      w[i++] = new DocumentWriter.ColumnInfo(partColTitle, partColWidth, showIdColumn ?
        DocumentWriter.ALIGNMENT.RIGHT : DocumentWriter.ALIGNMENT.LEFT);
    
    w[i++] = new DocumentWriter.ColumnInfo("Duration (seconds)", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("Bytes Processed", lNumericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("MBytes per sec", smallnNumericColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("Records Processed", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("Records Inserted", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo(jdbcFormat ? "Records In Question" : "Records Rejected", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("Batch Count", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    w[i++] = new DocumentWriter.ColumnInfo("Batch Errors", numericPerColWidth, DocumentWriter.ALIGNMENT.RIGHT);
    return w;
  }

  /**
   * DecimalFormat is not thread-safe, so uses of this shared instance are synchronized; it prints
   * at most one decimal, e.g. 2.54 becomes 2.5.
   */
  private static final NumberFormat mbNumberFormat = new DecimalFormat("####.#");

  /**
   * Cell order must match getMetricsTableHead: id, partition name, then the eight metric columns;
   * rejected and in-question rows share one column as their sum.
   */
  protected static void addTableLine(DocumentWriter w, String id, boolean addPart, Counter c)
  {
    if (id != null)
      w.addTableItem(id);
    if (addPart)
      w.addTableItem(c.getName());
    w.addTableItem(c.getElapsedTimeInSeconds());
    w.addTableItem(c.getBytesProcessed() + "");
    String mbpersec;
    synchronized (mbNumberFormat)
    {
      mbpersec = mbNumberFormat.format(c.getThruputMB());
    }
    w.addTableItem(mbpersec);
    w.addTableItem(c.getRowsProcessed() + "");
    w.addTableItem(c.getRowsInserted() + "");
    w.addTableItem(c.getRowsRejected() + c.getRowsInQuestion() + "");
    w.addTableItem(c.getBatchCount() + "");
    w.addTableItem(c.getBatchErrors() + "");
  }

  /**
   * <p>Java class for DBOutputMetrics complex type.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "counterList", "totalCounter" })
  @XmlRootElement(name = "DBOutputMetrics")
  private static class DBOutputMetrics
  {

    // Finished counters in the order they were closed; getCounterList creates the list on demand,
    // so an object read back from XML with no entries still yields an empty list.
    protected List<Counter> counterList;
    @XmlElement(required = true)
    protected Counter totalCounter;
    @XmlAttribute
    protected int taskId;

    // No-arg constructor needed for JAXB unmarshalling.
    public DBOutputMetrics()
    {
    }

    public DBOutputMetrics(int taskId)
    {
      this();
      this.setTaskId(taskId);
    }

    // Adds counter
    public void add(Counter counter)
    {
      // Needs totalCounter set first; only the counter's counts and bytes, not its times, go into
      // the total.
      getCounterList().add(counter);
      getTotalCounter().accumulate(counter);
    }

    /**
     * Gets the value of the counterList property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the counterList property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCounterList().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Counter }
     */
    public List<Counter> getCounterList()
    {
      if (counterList == null)
      {
        counterList = new ArrayList<>();
      }
      return this.counterList;
    }

    /**
     * Gets the value of the totalCounter property.
     *
     * @return possible object is
     * {@link Counter }
     */
    public Counter getTotalCounter()
    {
      return totalCounter;
    }

    /**
     * Sets the value of the totalCounter property.
     *
     * @param value allowed object is
     * {@link Counter }
     */
    public void setTotalCounter(Counter value)
    {
      this.totalCounter = value;
    }

    /**
     * Gets the value of the taskId property.
     */
    public int getTaskId()
    {
      return taskId;
    }

    /**
     * Sets the value of the taskId property.
     */
    public void setTaskId(int value)
    {
      this.taskId = value;
    }
  }

  /**
   * <p>Java class for Counter complex type.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "Counter")
  private static class Counter
  {

    /**
     * Quoted partition name, partition number, "Total", empty for the initial counter, or null for
     * report totals.
     */
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected long beginTime;
    @XmlAttribute
    protected long endTime;
    @XmlAttribute
    protected long bytesProcessed;
    @XmlAttribute
    protected int rowsProcessed = 0;
    @XmlAttribute
    protected int rowsInserted = 0;
    @XmlAttribute
    protected int batchCount = 0;
    /**
     * Rows added since the last executed batch; executeBatch resets it to 0.
     */
    @XmlAttribute
    protected int rowsInBatch = 0;
    @XmlAttribute
    protected int batchErrors = 0;
    /**
     * Exact rejects from per-row statuses; rowsInQuestion instead counts rows of batches whose
     * outcome is unknown.
     */
    @XmlAttribute
    protected int rowsRejected;
    @XmlAttribute
    protected int rowsInQuestion = 0;
    /**
     * Not serialized, so counters read back from XML have no Hadoop counters; batchError is only
     * called on currentCounter, which is always built with both.
     */
    @XmlTransient
    protected org.apache.hadoop.mapreduce.Counter hCounter;
    @XmlTransient
    protected org.apache.hadoop.mapreduce.Counter hCounterEst;

    /**
     * Begin at MAX and end at MIN are neutral for the min and max in accumulateDuration; JAXB also
     * uses this constructor.
     */
    public Counter()
    {
      rowsRejected = 0;
      beginTime = Long.MAX_VALUE;
      endTime = Long.MIN_VALUE;
      bytesProcessed = 0;
    }

    /**
     * Starts timing now; elapsed time is 0 until setEndTime.
     */
    private Counter(String name,
                    org.apache.hadoop.mapreduce.Counter hCounter,
                    org.apache.hadoop.mapreduce.Counter hCounterEst)
    {
      this();
      this.setName(name);
      this.hCounter = hCounter;
      this.hCounterEst = hCounterEst;
      
      beginTime = System.currentTimeMillis();
      endTime = beginTime;
    }

    private void process()
    {
      ++rowsProcessed;
    }

    // Add content of a row to batch
    private void addToBatch(long bytes)
    {
      ++rowsInBatch;
      bytesProcessed += bytes;
    }

    // Execute a batch
    private void executeBatch(int inserted)
    {
      // Counts the batch even when inserted is 0, then clears the pending-row count.
      rowsInserted += inserted;
      ++batchCount;
      rowsInBatch = 0;                  // Reset
    }

    // Log a batch error, number of rejected rows is unknown
    private void batchError()
    {
      ++batchErrors;
      this.rowsInQuestion += rowsInBatch;
      // The estimate assumes half the batch failed, rounded down: a 7-row batch adds 3.
      hCounterEst.increment(rowsInBatch / 2);
    }

    // Log a batch error
    private void batchError(int rows)
    {
      ++batchErrors;
      rowsRejected += rows;
      hCounter.increment(rows);
    }

    /**
     * Sums counts and bytes only; name, times and rowsInBatch stay as they are. A null value is
     * ignored.
     */
    private void accumulate(Counter value)
    {
      if (value != null)
      {
        rowsProcessed += value.rowsProcessed;
        rowsInserted += value.rowsInserted;
        batchCount += value.batchCount;
        batchErrors += value.batchErrors;
        rowsInQuestion += value.rowsInQuestion;
        rowsRejected += value.rowsRejected;
        bytesProcessed += value.bytesProcessed;
      }
    }

    // Merge value's counts and duration into this counter, but not its name.
    private void accumulateDuration(Counter value)
    {
      if (value != null)
      {
        accumulate(value);
        beginTime = Math.min(beginTime, value.beginTime);
        endTime = Math.max(endTime, value.endTime);
      }
    }

    // Set end time
    private void setEndTime()
    {
      endTime = System.currentTimeMillis();
    }

    // Duration in millisecond
    private long getElapsedTime()
    {
      return getEndTime() - getBeginTime();
    }

    private String getElapsedTimeInSeconds()
    {
      // Rounded to whole seconds: 1,499 ms gives 1, 1,500 ms gives 2.
      double d = (1.0 * (endTime - beginTime)) / 1000;
      long l = Math.round(d);
      return "" + l;
    }

    private double getThruput()
    {
      long time = getElapsedTime();
      double thruput = 0.0;
      // Bytes per second; a zero or negative duration gives 0 instead of a division. 5,242,880
      // bytes in 2,000 ms gives 2,621,440 B/s, which getThruputMB reports as 2.5.
      if (time > 0)
        thruput = (double) (1000L * bytesProcessed) / time;

      return thruput;
    }

    private double getThruputKb()
    {
      return getThruput() / 1024;
    }

    private double getThruputMB()
    {
      return getThruput() / (1024 * 1024);
    }

    private double getMBProcessed()
    {
      return (bytesProcessed / (1024.0 * 1024));
    }

    // This partition did work?
    private boolean didWork()
    {
      // Counters with no rows, such as an empty initial or partition counter, are left out of the
      // tables.
      return rowsProcessed > 0;
    }

    public String getName()
    {
      return name;
    }

    public void setName(String value)
    {
      this.name = value;
    }

    public long getBeginTime()
    {
      return beginTime;
    }

    public long getEndTime()
    {
      return endTime;
    }

    /**
     * Gets the value of the bytesProcessed property.
     */
    public long getBytesProcessed()
    {
      return bytesProcessed;
    }

    /**
     * Gets the value of the rowsProcessed property.
     */
    public int getRowsProcessed()
    {
      return rowsProcessed;
    }

    /**
     * Gets the value of the rowsInserted property.
     */
    public int getRowsInserted()
    {
      return rowsInserted;
    }

    /**
     * Gets the value of the batchCount property.
     */
    public int getBatchCount()
    {
      return batchCount;
    }

    /**
     * Gets the value of the batchErrors property.
     */
    public int getBatchErrors()
    {
      return batchErrors;
    }

    /**
     * Gets the value of the rowsRejected property.
     */
    public int getRowsRejected()
    {
      return rowsRejected;
    }

    public int getRowsInQuestion()
    {
      return this.rowsInQuestion;
    }
  }

}                                           // end class DBOutputFormat
