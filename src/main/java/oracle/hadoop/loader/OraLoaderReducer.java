/*
 * Runs the reduce phase. Each reduce call writes every record under its key unchanged and logs one
 * per-key entry: the database partition id, start and end times, byte total and record count.
 * cleanup stores the task's entries through Utils.storeMetricsToXML. The static writeReportSection
 * later loads all reducers' entries under the same file name component and renders a per-reducer
 * summary table with a totals row, then a per-key detail table. Durations and throughput come from
 * millisecond timestamps.
 */
package oracle.hadoop.loader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.hadoop.loader.OraLoaderRecord.OraRecordWritable;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.utils.DocumentWriter;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;

/**
 * The reducer.  Writes the map output records of each key and collects per-key metrics.
 *
 */
public final class OraLoaderReducer extends
  Reducer<OraLoaderKey, OraLoaderRecord.OraRecordWritable, OraLoaderKey, OraLoaderRecord.OraRecordWritable>
{
  private final static Log LOG = LogFactory.getLog(OraLoaderReducer.class);

  /**
   * Created in setup with this task's id; reduce appends to it and cleanup writes it out, so setup
   * must run first.
   */
  private ReducerMetrics metrics;

  @Override
  public void setup(Context context) throws IOException, InterruptedException
  {
    Utils.configureLog4j(context.getConfiguration());
    LOG.trace("entering setup()");
    final TaskAttemptID taskAttemptID = context.getTaskAttemptID();
    final TaskID taskID = taskAttemptID.getTaskID();
    
    metrics = new ReducerMetrics(taskID.getId());
    LOG.trace("exiting setup()");
  }

  @Override
  public void cleanup(Context context) throws IOException, InterruptedException
  {
    LOG.debug("entering cleanup()");

    try
    {
      metrics.writeToXML(context);
    }
    catch (JAXBException e)
    {
      // JAXB failures are rethrown as IOException to fit the cleanup signature.
      throw new IOException(e);
    }

    LOG.debug("exiting cleanup()");
  }

  @Override
  public void reduce(OraLoaderKey key, Iterable<OraRecordWritable> values, Context context)
      throws IOException, InterruptedException
  {
    if (LOG.isDebugEnabled())
      LOG.debug("beginning reduce() for key: " + key.toString());

    // The begin time is taken here, before the first value, and the end time after the last, so
    // the duration covers writing all values of the key.
    ReducerMetrics.Key k = new ReducerMetrics.Key(key.getDBPartitionId());
    long bytes = 0L;
    long records = 0L;

    for (OraRecordWritable v : values)
    {
      context.write(key, v);
      records++;
      // Bytes are the columns' stored lengths, not their serialized size.
      bytes += v.getLength();
    }
    k.setEndTime(System.currentTimeMillis());
    k.setBytes(bytes);
    k.setRecords(records);
    metrics.getKeyList().add(k);

    if (LOG.isDebugEnabled())
      LOG.debug("finished reduce() for key: " + key.toString());
  }

  /**
   * Used for both storing and loading, so the report finds the files the reducers wrote.
   */
  private static String XML_FILE_NAME_FORMAT_COMPONENT = "r";

  /**
   * JAXB root element with one reducer's id, host and per-key entries; fields are bound directly
   * rather than through getters.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {"key"})
  @XmlRootElement(name = "ReducerMetrics")
  private static class ReducerMetrics
  {
    @XmlAttribute
    protected int reducerId;
    @XmlAttribute
    protected String host;
    @XmlElement(name = "Key")
    protected List<Key> key;

    // No-arg constructor used by JAXB when unmarshalling.
    public ReducerMetrics()
    {
      super();
    }

    public ReducerMetrics(final int id)
    {
      this();
      this.reducerId = id;
      this.host = MiscUtils.getSimpleHostName();
    }

    public void writeToXML(TaskInputOutputContext<?, ?, ?, ?> context) throws IOException, JAXBException
    {
      Utils.storeMetricsToXML(context, XML_FILE_NAME_FORMAT_COMPONENT, this);
    }

    // Folds every key entry into a fresh aggregate: bytes, records and key count are summed, and
    // the span runs from the earliest begin time to the latest end time.
    public KeyMetricsAggregate getKeyAggregate()
    {
      KeyMetricsAggregate aggr = new KeyMetricsAggregate();
      for (Key t : getKeyList())
      {
        aggr.aggregate(t);
      }
      return aggr;
    }

    // Creates the list lazily, so an instance unmarshalled without Key elements still returns an
    // empty list.
    public List<Key> getKeyList()
    {
      if (key == null)
      {
        key = new ArrayList<Key>();
      }
      return this.key;
    }

    public int getReducerId()
    {
      return reducerId;
    }

    public String getReducerHost()
    {
      return host;
    }

    /** An aggregate of per-key metrics. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    private static class KeyMetricsAggregate
    {
      @XmlAttribute
      protected long bytes;
      @XmlAttribute
      protected long records;
      @XmlAttribute
      protected long beginTime;
      @XmlAttribute
      protected long endTime;
      /**
       * 1 for each Key, and summed by aggregate into the number of keys.
       */
      protected int keyCount;

      public KeyMetricsAggregate()
      {
        keyCount = 0;
        beginTime = Long.MAX_VALUE;
        endTime = Long.MIN_VALUE; // this way the variables are set on 1st call to aggregate()
      }

      /**
       * Adds bytes, records and key count and widens the time span. For example, spans 100..400
       * and 300..900 give 100..900, so a total duration is wall-clock span, not a sum of
       * durations.
       */
      public void aggregate(KeyMetricsAggregate sub)
      {
        bytes += sub.bytes;
        records += sub.records;
        beginTime = Math.min(beginTime, sub.beginTime);
        endTime = Math.max(endTime, sub.endTime);
        keyCount += sub.keyCount;
      }

      public long getElapsedTime()
      {
        return getEndTime() - getBeginTime();
      }

      public long getBytes()
      {
        return bytes;
      }

      public void setBytes(long value)
      {
        bytes = value;
      }

      public long getRecords()
      {
        return records;
      }

      public void setRecords(long value)
      {
        records = value;
      }

      public long getBeginTime()
      {
        return beginTime;
      }

      public long getEndTime()
      {
        return endTime;
      }

      public void setEndTime(long value)
      {
        endTime = value;
      }

    }

    /**
     * The metrics of a single key processed by the reducer.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    private static class Key extends KeyMetricsAggregate
    {
      @XmlAttribute(name = "KeyId")
      protected int keyId;

      /**
       * JAXB also uses this constructor, so every loaded Key counts as one key.
       */
      public Key()
      {
        super();
        keyCount = 1;
      }

      /**
       * Records the begin time; the end time, bytes and records are set by the caller after
       * processing.
       */
      public Key(final int keyId, long beginTime)
      {
        this();
        this.keyId = keyId;
        this.beginTime = beginTime;
      }

      public Key(int keyId)
      {
        this(keyId, System.currentTimeMillis());
      }

      @Override
      public void aggregate(KeyMetricsAggregate sub)
      {
        // Disable this method for Key because it does not make 
        // sense to call this method
        throw new UnsupportedOperationException();
      }

      public int getKeyId()
      {
        return keyId;
      }
    }
  }

  public static void writeReportSection(DocumentWriter doc, Job job, final DBMetadata metadata)
    throws IOException, JAXBException, OraLoaderException
  {
    // Writes nothing when no reducer stored metrics.
    List<ReducerMetrics> reducerMetricsList = Utils.loadMetricsFromXML(job, XML_FILE_NAME_FORMAT_COMPONENT, ReducerMetrics.class);
    if (reducerMetricsList.size() == 0)
      return;

    doc.startSection("Reduce Phase Metrics", 2);

    final String[] summaryHeaders = { "Reducer Id", "Host", "Number of Keys", "Duration (seconds)", "Bytes",
                                   "MBytes per sec", "Records" };

    final DocumentWriter.ColumnInfo[] colHeader1 =
      new DocumentWriter.ColumnInfo[] {
        new DocumentWriter.ColumnInfo(summaryHeaders[0], 1.0f, DocumentWriter.ALIGNMENT.LEFT),
        new DocumentWriter.ColumnInfo(summaryHeaders[1], 1.0f, DocumentWriter.ALIGNMENT.LEFT),
        new DocumentWriter.ColumnInfo(summaryHeaders[2], 1.0f, DocumentWriter.ALIGNMENT.RIGHT),
        new DocumentWriter.ColumnInfo(summaryHeaders[3], 1.0f, DocumentWriter.ALIGNMENT.RIGHT),
        new DocumentWriter.ColumnInfo(summaryHeaders[4], 1.0f, DocumentWriter.ALIGNMENT.RIGHT),
        new DocumentWriter.ColumnInfo(summaryHeaders[5], 1.0f, DocumentWriter.ALIGNMENT.RIGHT),
        new DocumentWriter.ColumnInfo(summaryHeaders[6], 1.0f, DocumentWriter.ALIGNMENT.RIGHT) };

    doc.writeParagraph("Summary table:");
    doc.startTable(colHeader1);

    // Accumulates all reducers for the Total row, while each reducer's own aggregate fills its own
    // row.
    final ReducerMetrics.KeyMetricsAggregate aggr = new ReducerMetrics.KeyMetricsAggregate();
    for (ReducerMetrics metrics : reducerMetricsList)
    {
      final ReducerMetrics.KeyMetricsAggregate aggr2 = metrics.getKeyAggregate();
      aggr.aggregate(aggr2);
      long elapsedTime = aggr2.getElapsedTime();
      doc.addTableItem(metrics.getReducerId() + "");
      doc.addTableItem(metrics.getReducerHost());
      doc.addTableItem(aggr2.keyCount + "");
      doc.addTableItem(getDurationInSeconds(elapsedTime));
      doc.addTableItem(aggr2.getBytes() + "");
      doc.addTableItem(getThruputMBs(aggr2.getBytes(), elapsedTime));
      doc.addTableItem(aggr2.getRecords() + "");
    }
    
    doc.addTableHLine();

    // Write the totals
    doc.addTableItem("Total");
    doc.addTableItem("");
    doc.addTableItem(aggr.keyCount + "");
    long elapsedTime = aggr.getElapsedTime();
    long bytes = aggr.getBytes();
    doc.addTableItem(getDurationInSeconds(elapsedTime));
    doc.addTableItem(bytes + "");
    doc.addTableItem(getThruputMBs(bytes, elapsedTime));
    doc.addTableItem(aggr.getRecords() + "");    
    doc.endTable();

    final String[] detailHeaders = { "Reducer Id", "DB Partition", "Duration (seconds)", "Bytes", "MBytes per sec", "Records" };
    // Reuses the summary column definitions for id, duration, bytes, throughput and records.
    final DocumentWriter.ColumnInfo[] colHeader2 =
      new DocumentWriter.ColumnInfo[] {
        colHeader1[0],
        new DocumentWriter.ColumnInfo(detailHeaders[1], 1.0f, DocumentWriter.ALIGNMENT.RIGHT),
        colHeader1[3],
        colHeader1[4],
        colHeader1[5],
        colHeader1[6] };

    doc.writeParagraph("Detailed table:");
    doc.startTable(colHeader2);

    DBPartition partition = new DBPartition(metadata);

    for (ReducerMetrics metrics : reducerMetricsList)
    {
      for (ReducerMetrics.Key key : metrics.getKeyList())
      {
        long duration = key.getEndTime() - key.getBeginTime();
        doc.addTableItem(metrics.getReducerId() + "");
        // A key id that DBPartition maps to a name is shown as that name passed through
        // MiscUtils.enquoteDouble; otherwise the numeric id is shown.
        String partitionName = partition.getPartitionName(key.getKeyId());
        String output;
        if (partitionName != null)
          output = MiscUtils.enquoteDouble(partitionName);
        else
          output = key.getKeyId() + "";
        doc.addTableItem(output);
        doc.addTableItem(getDurationInSeconds(duration));
        doc.addTableItem(key.getBytes() + "");
        doc.addTableItem(getThruputMBs(key.getBytes(), duration));
        doc.addTableItem(key.getRecords() + "");
      }
    }
    doc.endTable();
  }
  
  /**
   * The pattern prints at most one fractional digit and drops a zero fraction. It is shared by all
   * callers, so uses are synchronized because DecimalFormat is not thread-safe.
   */
  private static final NumberFormat MB_FORMAT = new DecimalFormat("####.#");
  
  /**
   * Converts bytes over milliseconds to MiB per second. For example, 3145728 bytes in 2000 ms give
   * 1572864 bytes per second, which is 1.5 and prints as 1.5. A zero or negative duration prints
   * 0.
   */
  private static String getThruputMBs(long bytes, long duration)
  {
    String result;
    double megaBytesPerSecond = 0.0;
    if (duration > 0)
    {
      double throughPutBytesPerSecond = ((double)(bytes * 1000)) / duration;
      megaBytesPerSecond = throughPutBytesPerSecond / (1024 * 1024);
    }
    synchronized (MB_FORMAT)
    {
      result = MB_FORMAT.format(megaBytesPerSecond); 
    }
    return result;
  }
  
  /**
   * Rounds milliseconds to whole seconds with Math.round; for example, 1499 gives 1 and 1500 gives
   * 2.
   */
  private static String getDurationInSeconds(long duration)
  {
    double durationInSeconds = duration / 1000.0;
    long durationInWholeSeconds = Math.round(durationInSeconds);
    return durationInWholeSeconds + "";
  }
}
