/*
 * Reads a GroupInputSplit by chaining record readers: for each inner split in order, it creates a
 * new instance of the inner format on a copied task context, then creates and initializes that
 * format's reader. nextKeyValue drains the current reader, closes it and moves to the next one. A
 * null currentInnerRR means every inner split is done. Progress adds the count of finished inner
 * splits to the current reader's fraction and divides by the total.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.StatusReporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads the inner splits of a GroupInputSplit one after another.
 */
public class GroupRecordReader<K,V> extends RecordReader<K, V>
{

  /**
   * Set in initialize and copied again for every inner split.
   */
  TaskAttemptContext m_context;

  private final Class<? extends InputFormat<K, V>> innerInputFormatClass;

  // there is one reader per split file currently
  private RecordReader<K,V> currentInnerRR;

  /**
   * Walks the inner splits in order; numSplits and numSplitsCompleted feed getProgress.
   */
  private Iterator<InputSplit> iis;
  private int numSplits;
  private int numSplitsCompleted;

  protected static final Log LOG =
    LogFactory.getLog(GroupRecordReader.class);

  public GroupRecordReader(Class<? extends InputFormat<K, V>> innerInputFormatClass)
  {
    this.innerInputFormatClass = innerInputFormatClass;
  }

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
    throws IOException, InterruptedException
  {
    m_context = context;
    GroupInputSplit gis = (GroupInputSplit)split;
    List<InputSplit> splits = gis.innerSplits;
    // With an empty list, no reader is opened, so nextKeyValue returns false at once and
    // getProgress reports 1.0.
    numSplits = splits.size();
    numSplitsCompleted = 0;
    iis = splits.iterator();

    // The first inner reader is opened here, so a failure in it surfaces during initialize.
    advanceToNextRecordReader();
  } // initialize

  @SuppressWarnings("unchecked")
  private void advanceToNextRecordReader() throws InterruptedException, IOException
  {
    RecordReader<K, V> rr = null;
    InputSplit nextIS;

    try
    {
      if (iis.hasNext())
      {
        nextIS = iis.next();
        LOG.info("Processing sub-split: " + nextIS);
        // Each inner split gets its own copy of the configuration and credentials, so changes an
        // inner format makes do not reach the task context or later inner splits.
        TaskAttemptContext taskAttemptContext = copyTaskAttemptContext(m_context);
        Configuration conf = taskAttemptContext.getConfiguration();
        InputFormat<K, V> inputFormat =
          ReflectionUtils.newInstance(innerInputFormatClass, conf);
        rr = inputFormat.createRecordReader(nextIS, taskAttemptContext);
        rr.initialize(nextIS, taskAttemptContext);
      }
    }
    finally
    {
      // Runs even on failure, so the previous reader, already closed by nextKeyValue, is never
      // kept; a reader that failed in initialize is kept, so close still closes it.
      currentInnerRR = rr;
    }
  } // advanceToNextRecordReader

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException
  {
    // Loops so that inner splits with no records are skipped; it returns as soon as any reader
    // yields a record.
    while (null != currentInnerRR)
    {
      if (currentInnerRR.nextKeyValue())
        return true;
      
      currentInnerRR.close();
      // Counted only after the reader is closed, so getProgress treats this split as fully done.
      numSplitsCompleted++;

      advanceToNextRecordReader();
    }
    return false;
  }

  @Override
  public K getCurrentKey() throws IOException, InterruptedException
  {
    // Valid only after nextKeyValue returned true; once all inner splits are done, currentInnerRR
    // is null.
    return currentInnerRR.getCurrentKey();
  }

  @Override
  public V getCurrentValue() throws IOException, InterruptedException
  {
    return currentInnerRR.getCurrentValue();
  }

  @Override
  public float getProgress() throws IOException, InterruptedException
  {
    // Covers both the end of input and an empty group.
    if (null == currentInnerRR)
      return 1.0f;

    // With 4 inner splits, 1 completed and the current reader at 0.5, progress is (1 + 0.5) / 4 =
    // 0.375.
    return ((float)numSplitsCompleted + currentInnerRR.getProgress()) / numSplits;
  }

  @Override
  public void close() throws IOException
  {
    if (null != currentInnerRR)
      currentInnerRR.close();
  } // close

  /**
   * Copies a {@link TaskAttemptContext} with its own JobConf and credentials,
   * forwarding status calls to the given context.
   *
   * @param context the context to be copied.
   * @return a new context for the inner input formats.
   */
  private static TaskAttemptContext copyTaskAttemptContext(TaskAttemptContext context)
  {
    // A new JobConf and a new Credentials object are built from the originals, so changes on the
    // copy stay with the copy.
    JobConf conf = new JobConf(context.getConfiguration());
    conf.setCredentials(new Credentials(context.getCredentials()));

    TaskAttemptContext taskAttemptContext =
      new TaskAttemptContextImpl(
        conf,
        context.getTaskAttemptID(),
        new StatusReporter()
        {
          @Override
          public Counter getCounter(Enum<?> name)
          {
            return context.getCounter(name);
          }

          @Override
          public Counter getCounter(String group, String name)
          {
            return context.getCounter(group, name);
          }

          @Override
          public float getProgress()
          {
            return context.getProgress();
          }

          @Override
          public void progress()
          {
            context.progress();
          }

          @Override
          public void setStatus(String status)
          {
            context.setStatus(status);
          }
        });

    return taskAttemptContext;
  } // copyTaskAttemptContext

} // GroupRecordReader
