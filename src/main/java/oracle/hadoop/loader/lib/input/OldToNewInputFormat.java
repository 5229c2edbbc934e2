/*
 * Adapts an old mapred InputFormat to the new mapreduce API. getSplits asks the old format for
 * splits and wraps each in OldToNewInputSplit; createRecordReader unwraps such a split, obtains
 * the old reader and wraps it in OldToNewRecordReader. The old format class is read from the
 * configuration property, defaulting to TextInputFormat, and is instantiated once per wrapper
 * instance and then cached.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A generic wrapper for old InputFormats so that they can work seamlessly with
 * the new MapReduce API. The InputFormat to be wrapped is specified with
 * setOldInputFormat() or the configuration property
 * {@link #PROPERTY_OLD_INPUTFORMAT_CLASS}.
 *
 * @param <K>
 *          the key type
 * @param <V>
 *          the value type
 */
@SuppressWarnings("rawtypes")
public class OldToNewInputFormat<K, V> extends InputFormat<K, V> // wrapper
{
  /**
   * Created lazily from the first context seen; later calls reuse it whatever their configuration
   * says.
   */
  private org.apache.hadoop.mapred.InputFormat<K, V> innerOldInputFormat =
    null;

  /**
   * The base input format for this input format. Specified by
   * <code>oracle.hadoop.loader.input.oldInputFormatClass</code>.
   */
  public final static String PROPERTY_OLD_INPUTFORMAT_CLASS =
    "oracle.hadoop.loader.input.oldInputFormatClass";

  /**
   * Assume TextInputFormat by default.
   */
  public static final
  Class<? extends org.apache.hadoop.mapred.InputFormat>
  DEFAULT_OLD_INPUTFORMAT_CLASS =
    org.apache.hadoop.mapred.TextInputFormat.class;

  /**
   * The split must be an OldToNewInputSplit; the assert only runs when assertions are enabled,
   * otherwise a wrong type fails at the cast.
   */
  @SuppressWarnings("unchecked")
  public RecordReader<K, V> createRecordReader(
    InputSplit split,
    TaskAttemptContext context) throws IOException, InterruptedException
  {
    assert split instanceof OldToNewInputSplit;

    // The old reader gets a JobConf built from the context and the no-op Reporter, so it reports
    // no progress or counters through this path.
    return
      new OldToNewRecordReader<K, V>(
        (getOldInputFormat(context).getRecordReader(
          ((OldToNewInputSplit) split).getOldInputSplit(),
          getOldJobConfFromContext(context),
          getOldNullReporter())));
  }

  public List<InputSplit> getSplits(JobContext context)
  throws IOException, InterruptedException
  {
    JobConf conf = getOldJobConfFromContext(context);
    org.apache.hadoop.mapred.InputSplit[] oldSplits =
      getOldInputFormat(context).getSplits(conf, conf.getNumMapTasks());
    List<InputSplit> result =
      new ArrayList<InputSplit>(oldSplits.length);
    for (int i = 0; i < oldSplits.length; i++)
    {
      // Each wrapper receives the context's configuration so it can later resolve its inner split
      // class when deserialized.
      result.add(new OldToNewInputSplit(oldSplits[i], context.getConfiguration()));
    }
    return result;
  }

  /**
   * setClass checks that the class is an old mapred InputFormat before storing its name.
   */
  public static void setOldInputFormat(Configuration      conf,
                                       Class<? extends org.apache.hadoop.mapred.InputFormat> theClass)
  {
    conf.setClass(PROPERTY_OLD_INPUTFORMAT_CLASS,
      theClass,
      org.apache.hadoop.mapred.InputFormat.class);
  }

  @SuppressWarnings("unchecked")
  private org.apache.hadoop.mapred.InputFormat<K, V> getOldInputFormat(
    JobContext context)
  throws IOException
  {
    if (innerOldInputFormat == null)
    {
      Class oldInputFormatClass =
        context.getConfiguration().getClass(
        PROPERTY_OLD_INPUTFORMAT_CLASS,
          DEFAULT_OLD_INPUTFORMAT_CLASS,
        org.apache.hadoop.mapred.InputFormat.class);
      if (oldInputFormatClass == null)
      {
        throw new IOException(
          "Must specify old input format class in parameter=" + PROPERTY_OLD_INPUTFORMAT_CLASS);
      }
      else
      {
        innerOldInputFormat
          =
            (org.apache.hadoop.mapred.InputFormat<K, V>)
        ReflectionUtils.newInstance(
          oldInputFormatClass,
          context.getConfiguration());
      }
    }

    return innerOldInputFormat;
  }

  /**
   * A fresh JobConf is built from the context's configuration on each call.
   */
  private JobConf getOldJobConfFromContext(JobContext jobContext)
  {
    return new JobConf(jobContext.getConfiguration());
  }

  private Reporter getOldNullReporter()
  {
    return Reporter.NULL;
  }

}
