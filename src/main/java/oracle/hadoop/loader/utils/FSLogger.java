package oracle.hadoop.loader.utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.Utils;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * A task's log of bad records, e.g. oraloader-00003-bad.log. It is written in the _olh directory
 * of the task attempt's work path, so the committer moves it to the job's log directory only for
 * the attempt that commits. There is one shared instance per task attempt and key: the record
 * readers of every split and the mapper append to the same file, and the mapper closes it. The
 * file is created with the first entry, so a task without bad records leaves no file.
 */
public class FSLogger
{
  /**
   * The map is keyed by task attempt id and logger key, so two attempts of one task in the same
   * JVM write separate files.
   */
  private static final Map<String, FSLogger> INSTANCES = new HashMap<String, FSLogger>();

  private final String instanceKey;
  private final JobID jobId;
  private final Path file;
  private final FileSystem fs;
  private final long flushInterval;
  private FSDataOutputStream stream;
  private Writer out;
  private long unflushed;
  private boolean closed;

  private FSLogger(String instanceKey, JobID jobId, Path file, FileSystem fs, long flushInterval)
  {
    this.instanceKey = instanceKey;
    this.jobId = jobId;
    this.file = file;
    this.fs = fs;
    // The interval is clamped to at least 1, which means flushing after every entry.
    this.flushInterval = Math.max(1, flushInterval);
  }

  /**
   * Returns the logger of this task attempt for loggerKey, creating it on first use.
   * flushInterval is the number of entries written between flushes.
   */
  public static FSLogger getInstance(TaskAttemptContext ctx, String loggerKey, long flushInterval)
    throws IOException
  {
    String key = ctx.getTaskAttemptID() + "/" + loggerKey;
    // Lookup and creation happen under one lock, so concurrent readers of the same attempt share
    // one logger and one file.
    synchronized (INSTANCES)
    {
      FSLogger logger = INSTANCES.get(key);
      if (logger == null)
      {
        Path workPath = new FileOutputCommitter(FileOutputFormat.getOutputPath(ctx), ctx).getWorkPath();
        Path dir = Utils.getOlhLogsDir(ctx.getConfiguration(), workPath);
        Path file = new Path(dir, Utils.generateFileName(ctx, loggerKey, null, "log"));
        logger = new FSLogger(key, ctx.getJobID(), file, dir.getFileSystem(ctx.getConfiguration()), flushInterval);
        INSTANCES.put(key, logger);
      }
      return logger;
    }
  }

  /**
   * Appends one entry, the concatenation of parts; source names the class writing it.
   */
  public synchronized void writeToLog(Class<?> source, String... parts) throws IOException
  {
    if (closed)
      throw new IOException("bad record log " + file + " is closed");
    if (out == null)
    {
      // The file is created on the first entry and overwrites any existing file at that path.
      stream = fs.create(file, true);
      out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    }
    // No separator is added between entries, so callers end each entry themselves.
    out.write("[" + source.getSimpleName() + "] ");
    for (String part : parts)
      out.write(String.valueOf(part));
    if (++unflushed >= flushInterval)
    {
      out.flush();
      // hflush pushes the buffered bytes out to the file system so readers can see them before
      // close. The writer flush alone only reaches the stream.
      stream.hflush();
      unflushed = 0;
    }
  }

  /**
   * Flushes and closes the file and releases the shared instance. Closing again does nothing.
   */
  public void close() throws IOException
  {
    synchronized (INSTANCES)
    {
      // The entry is removed first, so a later getInstance for this key creates a new logger
      // instead of returning this closed one.
      INSTANCES.remove(instanceKey);
    }
    synchronized (this)
    {
      if (closed)
        return;
      closed = true;
      // Closing the writer flushes it and closes the underlying stream.
      if (out != null)
        out.close();
    }
  }

  /**
   * Called by the driver when the job is over: closes the loggers of the job's task attempts
   * that are still open in this JVM (tasks of the local job runner that did not close them).
   */
  public static void cleanup(Job job) throws IOException
  {
    // Loggers are collected under the lock and closed afterwards. Closing one removes it from
    // INSTANCES, which would break iteration over the map.
    List<FSLogger> open = new ArrayList<FSLogger>();
    synchronized (INSTANCES)
    {
      for (FSLogger logger : INSTANCES.values())
        if (logger.jobId.equals(job.getJobID()))
          open.add(logger);
    }
    IOException first = null;
    for (FSLogger logger : open)
    {
      try
      {
        logger.close();
      }
      catch (IOException e)
      {
        // Every logger is closed even if one fails, and the first failure is rethrown at the end.
        if (first == null)
          first = e;
      }
    }
    if (first != null)
      throw first;
  }
}
