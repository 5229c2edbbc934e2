/*
 * Estimates how a MapReduce job's map output spreads over its reducers, then rewrites the job
 * configuration so that it partitions by a plan built from that sample. createBalancer fixes every
 * setting from the configuration, shuffles the split order once and hands sample to a daemon
 * thread. That thread alone changes the sample: it merges each finished SplitSample and asks
 * stopReason after each merge or round. Callers then call waitForCompletion or addBalancingPlan,
 * which waits first and only afterwards reads the sample to plan, so the sample fields need no
 * lock. The static configureCountingReducer and saveAuto act on a job before and after it runs and
 * use no Balancer instance.
 */
package oracle.hadoop.balancer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import oracle.hadoop.balancer.BalancerConf.Property;
import oracle.hadoop.balancer.Sampler.SplitSample;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The sampler and reducer load balancer of a MapReduce job. createBalancer lists the job's input
 * splits and starts sampling them in random order: the job's own input format and mapper run
 * over each chosen split, in this JVM on NUM_THREADS threads (RUN_MODE forceLocal) or as
 * MapReduce jobs (distributed), and the map output is measured per key group with the KEYLOAD
 * class. Sampling stops once every reducer's load is known within MAX_LOAD_FACTOR of the mean
 * reducer load at confidence LOAD_CI, or once MAX_PCT_SAMPLES of the input is sampled, but not
 * before MIN_NUM_SPLITS splits; it stops at once when the kept sample outgrows
 * MAX_SAMPLER_HEAP_BYTES. addBalancingPlan assigns the key groups to the reducers, heaviest first
 * onto the least loaded reducer; with RANGE chopping a group heavier than a reducer's share is
 * cut into ranges of its sort order that fill the least loaded reducers up to one level, one
 * reducer each, none smaller than KeyLoad.getMinChopBytes.
 */
public class Balancer
{
  private static final Log LOG = LogFactory.getLog(Balancer.class);

  /**
   * Result of KeyLoad.validateConf; newKeyLoad refuses a KeyLoad that returns anything but VALID.
   */
  public enum ConfState
  {
    VALID,
    INVALID
  }

  /**
   * A JobConf copy of the caller's configuration carrying the split-size and map-count hints, so
   * the constructor leaves the caller's object unchanged.
   */
  private final Configuration m_conf;
  private final KeyLoad<Object, Object> m_keyLoad;
  private final Class<?> m_inputFormatClass;
  private final Class<?> m_mapperClass;
  private final Class<?> m_keyClass;
  private final RawComparator<Object> m_groupCmp;
  private final RawComparator<Object> m_sortCmp;
  private final int m_numReducers;
  private final boolean m_range;
  private final boolean m_distributed;
  private final double m_maxLoadFactor;
  private final double m_loadCI;
  private final double m_maxPct;
  private final int m_minSplits;
  private final int m_numThreads;
  private final long m_maxHeap;
  private final Path m_reportDir;
  private final List<InputSplit> m_splits;
  /**
   * A random permutation of split indexes; both sampling modes take splits in this order, so the
   * sample is a random subset of the splits.
   */
  private final int[] m_order;
  /**
   * Sum of all split lengths; when it is zero, sampled fractions are counted in splits instead of
   * bytes.
   */
  private long m_inputBytes = 0;

  // The sample, changed by the sampling thread only.
  private final TreeMap<byte[], KeyStats<Object>> m_groups;
  /**
   * One entry per merged split, holding that split's own key groups; loadsKnown treats each entry
   * as one observation when estimating variance.
   */
  private final List<List<KeyStats<Object>>> m_splitGroups = new ArrayList<List<KeyStats<Object>>>();
  private int m_doneSplits = 0;
  /**
   * Bytes read, each split weighted by the fraction of it that was sampled.
   */
  private double m_sampledLength = 0;
  private double m_sampledSplits = 0;
  private long m_records = 0;
  private long m_bytes = 0;
  private long m_millis = 0;
  /**
   * Stays null while sampling should go on; the first non-null value ends sampling and goes into
   * the report.
   */
  private String m_stopReason = null;
  /**
   * Sample bytes held across all sampler threads, shared with Sampler.sampleSplit together with
   * m_maxHeap and m_halt.
   */
  private final AtomicLong m_heap = new AtomicLong();
  /**
   * Tells running split samplers to stop; it is set on a failed split and on interruption, and
   * stopReason reports a set flag as the heap limit being reached.
   */
  private final AtomicBoolean m_halt = new AtomicBoolean();
  /**
   * Created by createBalancer; waitForCompletion waits on it and rethrows its failure.
   */
  private FutureTask<Void> m_task;

  /**
   * Reads and checks every setting and lists the splits; any failure throws here, before a
   * sampling thread exists.
   */
  @SuppressWarnings("unchecked")
  private Balancer(Configuration conf)
    throws IOException, InterruptedException, ClassNotFoundException
  {
    if (!conf.getBoolean(Property.USE_MAPREDUCE_API.toString(), true))
      throw new IllegalArgumentException("the balancer samples org.apache.hadoop.mapreduce jobs only");
    String mode = conf.get(Property.RUN_MODE.toString(), "forceLocal");
    if (!"forceLocal".equals(mode) && !"distributed".equals(mode))
      throw new IllegalArgumentException(Property.RUN_MODE + "=" + mode
                                         + " is neither forceLocal nor distributed");
    m_distributed = "distributed".equals(mode);
    m_conf = new org.apache.hadoop.mapred.JobConf(conf);
    // A positive hint caps the split size, which gives more and smaller splits to sample; a value
    // of 0 or less leaves the input format's own setting.
    long splitSize = m_conf.getLong(Property.HINT_MAX_SPLIT_SIZE.toString(), -1L);
    if (splitSize > 0)
      m_conf.setLong(FileInputFormat.SPLIT_MAXSIZE, splitSize);
    int maps = m_conf.getInt(Property.HINT_NUM_MAP_TASKS.toString(), -1);
    if (maps > 0)
      m_conf.setInt(MRJobConfig.NUM_MAPS, maps);
    m_keyLoad = newKeyLoad(m_conf);
    m_maxLoadFactor = m_conf.getDouble(Property.MAX_LOAD_FACTOR.toString(), 0.05);
    m_loadCI = m_conf.getDouble(Property.LOAD_CI.toString(), 0.95);
    m_maxPct = m_conf.getDouble(Property.MAX_PCT_SAMPLES.toString(), 0.01);
    m_minSplits = m_conf.getInt(Property.MIN_NUM_SPLITS.toString(), 5);
    // At least one thread, even when NUM_THREADS is 0 or negative.
    m_numThreads = Math.max(1, m_conf.getInt(Property.NUM_THREADS.toString(), 5));
    m_maxHeap = m_conf.getLong(Property.MAX_SAMPLER_HEAP_BYTES.toString(), -1L);
    m_range = BalancerConf.getChoppingStrategy(m_conf) == BalancerConf.ChoppingStrategy.RANGE;

    JobContextImpl jc = new JobContextImpl(m_conf, new JobID("balancer", 0));
    m_numReducers = jc.getNumReduceTasks();
    if (m_numReducers < 2)
      throw new IllegalArgumentException("balancing needs two or more reducers, not "
                                         + m_numReducers);
    m_inputFormatClass = jc.getInputFormatClass();
    m_mapperClass = jc.getMapperClass();
    m_keyClass = jc.getMapOutputKeyClass();
    final RawComparator<Object> groupCmp = (RawComparator<Object>) jc.getGroupingComparator();
    m_groupCmp = groupCmp;
    m_sortCmp = (RawComparator<Object>) jc.getSortComparator();
    // Groups are keyed on serialized keys and ordered by the job's grouping comparator, so keys
    // that compare equal under it share one KeyStats.
    m_groups = new TreeMap<byte[], KeyStats<Object>>(
      (a, b) -> groupCmp.compare(a, 0, a.length, b, 0, b.length));
    Path dir = BalancerConf.getJobReportDirPath(conf);
    m_reportDir = dir.getFileSystem(conf).makeQualified(dir);

    InputFormat<?, ?> inf = (InputFormat<?, ?>) ReflectionUtils.newInstance(m_inputFormatClass, m_conf);
    m_splits = new ArrayList<InputSplit>(inf.getSplits(jc));
    if (m_splits.isEmpty())
      throw new IOException("the job has no input splits to sample");
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < m_splits.size(); i++)
    {
      order.add(i);
      m_inputBytes += m_splits.get(i).getLength();
    }
    // Collections.shuffle uses its default random source, so each run samples a different split
    // order.
    Collections.shuffle(order);
    m_order = new int[order.size()];
    for (int i = 0; i < m_order.length; i++)
      m_order[i] = order.get(i);
  }

  /** Checks the configuration, lists the input splits and starts sampling. */
  public static Balancer createBalancer(Configuration conf)
    throws IOException, InterruptedException, ClassNotFoundException
  {
    final Balancer b = new Balancer(conf);
    b.m_task = new FutureTask<Void>(() -> {
      b.sample();
      return null;
    });
    // A daemon thread, so unfinished sampling does not keep the JVM alive.
    Thread t = new Thread(b.m_task, "balancer");
    t.setDaemon(true);
    t.start();
    return b;
  }

  /** Waits until sampling ends; a sampling failure is thrown here. */
  public void waitForCompletion() throws IOException, InterruptedException
  {
    try
    {
      get(m_task);
    }
    catch (InterruptedException e)
    {
      // Before the interruption is passed on, the split samplers are told to stop and the task
      // thread is interrupted.
      m_halt.set(true);
      m_task.cancel(true);
      throw e;
    }
  }

  /**
   * Plans the reducers from the sample, writes the report into the report directory, then sets
   * the report path, installs BalancerPartitioner in place of the job's partitioner (kept as
   * ORIGINAL_PARTITIONER for keys the sample never saw) and marks the job balanced, in that
   * order, so that a failure leaves the job as it was.
   */
  public void addBalancingPlan(Configuration conf) throws IOException, InterruptedException
  {
    // Any sampling failure throws here, before the report or the configuration is touched.
    waitForCompletion();
    double[] loads = new double[m_numReducers];
    // makePlan fills loads with each reducer's planned load, which the report and the log line
    // below read back.
    PartitionFile<Object, Object> pf = makePlan(loads);
    BalancerReport report = new BalancerReport(scale(), m_splits.size(), m_doneSplits, m_inputBytes,
                                               sampledFraction(), m_records, m_bytes, m_millis,
                                               m_stopReason, loads, pf);
    FileSystem fs = m_reportDir.getFileSystem(conf);
    Path bin = new Path(m_reportDir, BalancerConf.REPORT_FILE);
    try (OutputStream out = fs.create(bin, true))
    {
      report.write(out);
    }
    // makePlan builds pf's groups from m_groups.values() in this same iteration order, so names[i]
    // labels group i of the plan.
    String[] names = new String[pf.getNumGroups()];
    int i = 0;
    for (KeyStats<Object> g : m_groups.values())
      names[i++] = String.valueOf(key(g));
    try (Writer w = new OutputStreamWriter(fs.create(new Path(m_reportDir, BalancerConf.REPORT_TEXT_FILE), true),
                                           StandardCharsets.UTF_8))
    {
      report.writeText(w, names, m_conf);
    }

    conf.set(Property.REPORT_PATH.toString(), bin.toString());
    String partitioner = conf.get(MRJobConfig.PARTITIONER_CLASS_ATTR, HashPartitioner.class.getName());
    // When BalancerPartitioner is already set, as on a second call, the earlier recorded original
    // is kept, so the balancer never records itself as its own fallback.
    if (!BalancerPartitioner.class.getName().equals(partitioner))
      conf.set(Property.ORIGINAL_PARTITIONER.toString(), partitioner);
    conf.setClass(MRJobConfig.PARTITIONER_CLASS_ATTR, BalancerPartitioner.class, Partitioner.class);
    conf.setBoolean(Property.JOB_IS_BALANCED.toString(), true);

    // Loads 3, 1 and 2 give a mean of 2 and a max of 3, which is logged as 1.500.
    double max = 0;
    double mean = 0;
    for (double l : loads)
    {
      max = Math.max(max, l);
      mean += l / loads.length;
    }
    LOG.info(String.format(Locale.ROOT, "Balancer report %s: %d key groups on %d reducers, "
                           + "estimated heaviest reducer load %.3f times the mean", m_reportDir,
                           pf.getNumGroups(), m_numReducers, (mean > 0) ? max / mean : 0.0));
  }

  /**
   * Makes the job's reducers count what they receive (records and shuffle bytes), for the job
   * report saveAuto writes.
   */
  public static void configureCountingReducer(Configuration conf)
  {
    String reducer = conf.get(MRJobConfig.REDUCE_CLASS_ATTR, Reducer.class.getName());
    // As with the partitioner, a second call does not record CountingReducer as the original
    // reducer.
    if (!CountingReducer.class.getName().equals(reducer))
      conf.set(Property.ORIGINAL_REDUCER.toString(), reducer);
    conf.setClass(MRJobConfig.REDUCE_CLASS_ATTR, CountingReducer.class, Reducer.class);
  }

  /**
   * After the job: writes job-report.txt into the report directory with each reducer's
   * estimated records (balanced jobs) and, with pbJobReport, the records and shuffle bytes it
   * received. Never fails: any error is logged.
   */
  public static void saveAuto(Job job, boolean pbJobReport)
  {
    try
    {
      Configuration conf = job.getConfiguration();
      boolean balanced = BalancerConf.jobIsBalanced(conf);
      // Nothing is written when there is neither an estimate nor actual counts.
      if (!balanced && !pbJobReport)
        return;
      Path dir = BalancerConf.getJobReportDirPath(conf);
      FileSystem fs = dir.getFileSystem(conf);
      long[] estimated = new long[0];
      if (balanced)
      {
        Path p = BalancerConf.getReportPath(conf);
        estimated = BalancerReport.read(conf, fs.open(p)).getReducerRecords();
      }
      Path report = new Path(dir, BalancerConf.JOB_REPORT_FILE);
      try (PrintWriter out = new PrintWriter(new OutputStreamWriter(fs.create(report, true),
                                                                    StandardCharsets.UTF_8)))
      {
        out.println("Balancer job report: " + job.getJobName() + " " + job.getJobID());
        out.println("Reducer  Estimated records  Actual records  Actual shuffle bytes");
        for (int r = 0; r < job.getNumReduceTasks(); r++)
        {
          String actual = "-  -";
          // Each reducer's counts file holds two numbers, records then shuffle bytes; when the
          // file is missing, or pbJobReport is off, the line shows "-  -".
          Path counts = new Path(new Path(dir, CountingReducer.DIR), CountingReducer.fileName(r));
          if (pbJobReport && fs.exists(counts))
          {
            try (Scanner in = new Scanner(fs.open(counts), "UTF-8"))
            {
              actual = in.nextLong() + "  " + in.nextLong();
            }
          }
          // A reducer beyond the report's estimate array prints "-".
          out.println(r + "  " + ((r < estimated.length) ? estimated[r] : "-") + "  " + actual);
        }
      }
      LOG.info("Balancer job report saved to " + report);
    }
    catch (Exception e)
    {
      LOG.warn("Balancer job report not saved: " + e);
    }
  }

  @SuppressWarnings("unchecked")
  static KeyLoad<Object, Object> newKeyLoad(Configuration conf)
  {
    KeyLoad<Object, Object> kl = ReflectionUtils.newInstance(
      conf.getClass(Property.KEYLOAD_CLASS.toString(), KeyLoadLinear.class, KeyLoad.class), conf);
    // validateConf lets the KeyLoad class reject settings it cannot work with.
    if (kl.validateConf(conf) != ConfState.VALID)
      throw new IllegalArgumentException(kl.getClass().getName()
                                         + " does not accept the balancer configuration");
    return kl;
  }

  private void sample() throws IOException, InterruptedException
  {
    long start = System.currentTimeMillis();
    if (m_distributed)
      sampleDistributed();
    else
      sampleLocal();
    m_millis = System.currentTimeMillis() - start;
    LOG.info(String.format(Locale.ROOT, "Balancer sampled %d of %d input splits (%.2f%% of the "
                           + "input) in %d ms: %d records, %d bytes, %d key groups; %s",
                           m_doneSplits, m_splits.size(), 100 * sampledFraction(), m_millis,
                           m_records, m_bytes, m_groups.size(), m_stopReason));
  }

  private void sampleLocal() throws IOException, InterruptedException
  {
    // Daemon threads, so a leftover sampler cannot keep the JVM alive.
    ExecutorService pool = Executors.newFixedThreadPool(m_numThreads, r -> {
      Thread t = new Thread(r, "balancer-sampler");
      t.setDaemon(true);
      return t;
    });
    CompletionService<SplitSample> cs = new ExecutorCompletionService<SplitSample>(pool);
    int next = 0;
    int running = 0;
    double inFlight = 0;
    boolean ok = false;
    try
    {
      while (true)
      {
        // Keeps at most m_numThreads splits in flight, and stops submitting once the finished and
        // in-flight reads would already reach the percentage target, so no extra split is started.
        while (m_stopReason == null && running < m_numThreads && next < m_order.length
               && !pctReached(inFlight, running))
        {
          inFlight += m_splits.get(m_order[next]).getLength();
          submit(cs, m_order[next++]);
          running++;
        }
        // No split is running and none can be submitted, so sampling ends.
        if (running == 0)
          break;
        // take yields samples in completion order, not submission order, and get rethrows a
        // split's failure.
        SplitSample s = get(cs.take());
        running--;
        inFlight -= s.length;
        merge(s);
        // Once a stop reason is set no new split starts, but splits still running are awaited and
        // merged.
        if (m_stopReason == null)
          m_stopReason = stopReason();
      }
      if (m_stopReason == null)
        m_stopReason = stopReason();
      ok = true;
    }
    finally
    {
      // A failed split stops the others.
      if (!ok)
        m_halt.set(true);
      // shutdownNow interrupts any sampler still running after a failure.
      pool.shutdownNow();
    }
  }

  private void submit(CompletionService<SplitSample> cs, final int index)
  {
    final InputSplit split = m_splits.get(index);
    cs.submit(() -> {
      // Each split gets its own Configuration copy and input format instance because splits run in
      // parallel threads.
      Configuration conf = new Configuration(m_conf);
      TaskAttemptContext tac =
        new TaskAttemptContextImpl(conf, new TaskAttemptID("balancer", 0, TaskType.MAP, index, 0));
      @SuppressWarnings("unchecked")
      InputFormat<Object, Object> inf =
        (InputFormat<Object, Object>) ReflectionUtils.newInstance(m_inputFormatClass, conf);
      RecordReader<Object, Object> rr = inf.createRecordReader(split, tac);
      return Sampler.sampleSplit(conf, tac, split, rr, true, m_mapperClass, m_keyLoad, m_heap,
                                 m_maxHeap, m_halt);
    });
  }

  /** Rounds of sampling jobs: MIN_NUM_SPLITS splits first, then each round doubles the sample. */
  private void sampleDistributed() throws IOException, InterruptedException
  {
    int next = 0;
    for (int round = 0; m_stopReason == null; round++)
    {
      // The first round takes MIN_NUM_SPLITS splits (at least one) and later rounds take as many
      // as are already done; with a minimum of 5, rounds of 5, 5, 10 and 20 bring the totals to 5,
      // 10, 20 and 40.
      int want = Math.max(1, (m_doneSplits == 0) ? m_minSplits : m_doneSplits);
      double inBatch = 0;
      List<Integer> batch = new ArrayList<Integer>();
      // A batch also stops growing once it would reach the percentage target.
      while (next < m_order.length && batch.size() < want && !pctReached(inBatch, batch.size()))
      {
        inBatch += m_splits.get(m_order[next]).getLength();
        batch.add(m_order[next++]);
      }
      for (SplitSample s : runSamplingJob(batch, round))
        merge(s);
      m_stopReason = stopReason();
    }
  }

  private List<SplitSample> runSamplingJob(List<Integer> batch, int round)
    throws IOException, InterruptedException
  {
    Job job = Job.getInstance(m_conf, "balancer sampling " + round);
    Configuration c = job.getConfiguration();
    // SAMPLE_SPLITS holds the total split count followed by the chosen indexes, for example
    // "12,7,3,9" for splits 7, 3 and 9 of 12.
    StringBuilder sel = new StringBuilder().append(m_splits.size());
    for (int i : batch)
      sel.append(',').append(i);
    c.set(Property.SAMPLE_SPLITS.toString(), sel.toString());
    c.set(Property.ORIGINAL_INPUT_FORMAT.toString(), m_inputFormatClass.getName());
    c.set(Property.ORIGINAL_MAPPER.toString(), m_mapperClass.getName());
    c.setInt(Property.NUM_REDUCERS.toString(), m_numReducers);
    job.setInputFormatClass(Sampler.SamplerInputFormat.class);
    job.setMapperClass(Sampler.SamplerMapper.class);
    // A map-only job in which each map writes its split's SplitSample to a sequence file.
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    job.setOutputKeyClass(NullWritable.class);
    job.setOutputValueClass(SplitSample.class);
    job.setJarByClass(Balancer.class);
    Path out = new Path(m_reportDir, "_sampling" + round);
    FileSystem fs = out.getFileSystem(c);
    // Clears any leftover output of the same round first.
    fs.delete(out, true);
    FileOutputFormat.setOutputPath(job, out);
    try
    {
      if (!job.waitForCompletion(false))
        throw new IOException("balancer sampling job " + job.getJobID() + " failed");
      List<SplitSample> samples = new ArrayList<SplitSample>();
      for (FileStatus st : fs.globStatus(new Path(out, "part-*")))
      {
        try (SequenceFile.Reader r = new SequenceFile.Reader(c, SequenceFile.Reader.file(st.getPath())))
        {
          SplitSample s = new SplitSample();
          // A fresh SplitSample for each record, because next fills the object it is given.
          while (r.next(NullWritable.get(), s))
          {
            samples.add(s);
            s = new SplitSample();
          }
        }
      }
      // Each chosen split must yield exactly one sample.
      if (samples.size() != batch.size())
        throw new IOException("balancer sampling job " + job.getJobID() + " gave "
                              + samples.size() + " samples for " + batch.size() + " splits");
      return samples;
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
    finally
    {
      // The output is deleted whether the job succeeded or not.
      fs.delete(out, true);
    }
  }

  private void merge(SplitSample s)
  {
    m_doneSplits++;
    // A 64 MB split read to fraction 0.25 adds 16 MB.
    m_sampledLength += s.length * (double) s.fraction;
    m_sampledSplits += s.fraction;
    m_records += s.records;
    m_bytes += s.bytes;
    for (KeyStats<Object> g : s.groups)
    {
      // A key that groups with an earlier one merges into that entry even when its bytes differ.
      KeyStats<Object> all = m_groups.get(g.getKeyBytes());
      if (all == null)
      {
        all = new KeyStats<Object>(g.getKeyBytes());
        m_groups.put(g.getKeyBytes(), all);
      }
      all.merge(g);
    }
    m_splitGroups.add(s.groups);
  }

  private double sampledFraction()
  {
    // When the splits report no length, the fraction is counted in splits.
    return (m_inputBytes > 0) ? m_sampledLength / m_inputBytes : m_sampledSplits / m_splits.size();
  }

  /**
   * Whether the sample, with the given splits still being read, has at least MIN_NUM_SPLITS
   * splits and MAX_PCT_SAMPLES of the input.
   */
  private boolean pctReached(double lengthInFlight, int splitsInFlight)
  {
    // With 1000 bytes of input, 80 sampled and 30 in flight, f is 0.11.
    double f = (m_inputBytes > 0) ? (m_sampledLength + lengthInFlight) / m_inputBytes
                                  : (m_sampledSplits + splitsInFlight) / m_splits.size();
    // Both conditions must hold; the split floor is at least one, even when MIN_NUM_SPLITS is 0 or
    // negative.
    return m_doneSplits + splitsInFlight >= Math.max(1, m_minSplits) && f >= m_maxPct;
  }

  private double scale()
  {
    double f = sampledFraction();
    // Factor from the sample to the whole input: a 2% sample gives 50, and an empty sample gives
    // 1.
    return (f > 0) ? 1 / f : 1.0;
  }

  private String stopReason() throws IOException
  {
    // The checks run in priority order: heap halt, all splits done, minimum not reached,
    // percentage cap, then load precision; null means keep sampling.
    if (m_halt.get())
      return "stopped at " + Property.MAX_SAMPLER_HEAP_BYTES + "=" + m_maxHeap;
    if (m_doneSplits == m_splits.size())
      return "every input split sampled";
    if (m_doneSplits < m_minSplits)
      return null;
    if (pctReached(0, 0))
      return "stopped at " + Property.MAX_PCT_SAMPLES + "=" + m_maxPct;
    if (loadsKnown())
      return "reducer loads known within " + Property.MAX_LOAD_FACTOR + "=" + m_maxLoadFactor
        + " at " + Property.LOAD_CI + "=" + m_loadCI;
    return null;
  }

  /**
   * Whether every reducer's share of the load under the plan, estimated over the sampled splits
   * as a ratio estimator, has a confidence half-width (at LOAD_CI) of at most MAX_LOAD_FACTOR /
   * reducers. The records of a chopped group count on the reducer of their own chop.
   */
  private boolean loadsKnown() throws IOException
  {
    // Two or more split observations are needed for the sample variance, which divides by n - 1
    // below.
    int n = m_splitGroups.size();
    if (n < 2)
      return false;
    int numReducers = m_numReducers;
    // Loads are judged under the plan the current sample would give.
    PartitionFile<Object, Object> plan = makePlan(null);
    double[][] x = new double[n][numReducers];
    double[] y = new double[n];
    double sy = 0;
    for (int s = 0; s < n; s++)
    {
      for (KeyStats<Object> g : m_splitGroups.get(s))
      {
        int gi = plan.findGroup(g.getKeyBytes(), g.getKeyBytes().length);
        PartitionFile.Chop[] chops = plan.getChops(gi);
        double load = m_keyLoad.getLoad(g.getRecords(), g.getBytes());
        // An unchopped group adds its whole load to its one reducer, while a chopped group adds
        // each sampled record to the reducer of its chop; y always takes the group's whole load.
        if (chops.length == 1)
          x[s][chops[0].reducer] += load;
        for (int i = 0; chops.length > 1 && i < g.getNumSamples(); i++)
        {
          byte[] k = g.getSampleKey(i);
          x[s][chops[plan.findChop(gi, k, k.length)].reducer] += m_keyLoad.getLoad(1, g.getSampleLength(i));
        }
        y[s] += load;
      }
      sy += y[s];
    }
    // With no load in the sample there is nothing to estimate, so the loads count as known.
    if (sy <= 0)
      return true;
    double ybar = sy / n;
    // Finite population correction: sampling 10 of 40 splits gives 0.75, and it is 0 once every
    // split is sampled.
    double fpc = 1.0 - (double) n / m_splits.size();
    // Two-sided critical value: a LOAD_CI of 0.95 gives p = 0.975 and z of about 1.96.
    double z = normalQuantile((1 + m_loadCI) / 2);
    for (int r = 0; r < numReducers; r++)
    {
      double sx = 0;
      for (int s = 0; s < n; s++)
        sx += x[s][r];
      // p is reducer r's ratio-estimated share of the total load.
      double p = sx / sy;
      double ss = 0;
      for (int s = 0; s < n; s++)
        ss += (x[s][r] - p * y[s]) * (x[s][r] - p * y[s]);
      // Standard error of the ratio estimate: the residual variance over n, times the correction,
      // divided by the mean per-split load.
      double se = Math.sqrt(fpc * ss / (n - 1) / n) / ybar;
      // With 10 reducers and a factor of 0.05, each reducer's share must be known to within 0.005.
      if (z * se * numReducers > m_maxLoadFactor)
        return false;
    }
    return true;
  }

  /** Quantile of the standard normal distribution for p in [0.5, 1) (Abramowitz-Stegun 26.2.23). */
  static double normalQuantile(double p)
  {
    // Because of 1 - p, p = 0.5 gives t = sqrt(2 ln 2) and a result near 0; p must stay below 1 to
    // keep the log finite.
    double t = Math.sqrt(-2 * Math.log(1 - p));
    return t - (2.515517 + 0.802853 * t + 0.010328 * t * t)
      / (1 + 1.432788 * t + 0.189269 * t * t + 0.001308 * t * t * t);
  }

  /**
   * The plan: key groups whole, heaviest first, each onto the least loaded reducer; then, with
   * RANGE chopping, each group heavier than a reducer's share, heaviest first, fills the least
   * loaded reducers up to one common level, one chop per reducer, as many chops as reducers,
   * samples and KeyLoad.getMinChopBytes allow, cut at the sampled keys' sort order.
   * reducerLoads, when given, receives the planned loads.
   */
  PartitionFile<Object, Object> makePlan(double[] reducerLoads) throws IOException
  {
    // gi indexes this list, the load, keys and chops arrays alike.
    List<KeyStats<Object>> groups = new ArrayList<KeyStats<Object>>(m_groups.values());
    int numReducers = m_numReducers;
    final double[] load = new double[groups.size()];
    double total = 0;
    Integer[] byLoad = new Integer[groups.size()];
    for (int gi = 0; gi < load.length; gi++)
    {
      load[gi] = m_keyLoad.getLoad(groups.get(gi).getRecords(), groups.get(gi).getBytes());
      total += load[gi];
      byLoad[gi] = gi;
    }
    // byLoad holds group indexes, heaviest first.
    Arrays.sort(byLoad, (a, b) -> Double.compare(load[b], load[a]));
    // share is one reducer's part of a perfect split: a total of 100 over 4 reducers gives 25.
    double share = total / numReducers;
    final double[] loads = (reducerLoads != null) ? reducerLoads : new double[numReducers];
    byte[][] keys = new byte[groups.size()][];
    PartitionFile.Chop[][] chops = new PartitionFile.Chop[groups.size()][];
    List<Integer> heavy = new ArrayList<Integer>();
    for (int gi : byLoad)
    {
      KeyStats<Object> g = groups.get(gi);
      keys[gi] = g.getKeyBytes();
      // Only a group with more than one sampled key can be range-chopped; such groups wait until
      // every whole group is placed.
      if (m_range && load[gi] > share && g.getNumSamples() > 1)
      {
        heavy.add(gi);
        continue;
      }
      // Each whole group goes onto the currently least loaded reducer, the lowest number on ties.
      Integer[] rs = byReducerLoad(loads);
      // A null bound marks a group's last chop; here it is the only chop, so it takes every key.
      chops[gi] = new PartitionFile.Chop[] { new PartitionFile.Chop(g.getRecords(), g.getBytes(), null) };
      chops[gi][0].reducer = rs[0];
      loads[rs[0]] += load[gi];
    }
    for (int gi : heavy)
    {
      KeyStats<Object> g = groups.get(gi);
      // The smallest chop size the KeyLoad accepts, compared below with the chop's bytes scaled to
      // the whole input.
      long minChop = m_keyLoad.getMinChopBytes(key(g), g);
      Integer[] rs = byReducerLoad(loads);
      double[] fractions = null;
      // Tries the most reducers first and drops one each time the smallest chop would fall under
      // minChop; k == 1 always passes, so the loop ends.
      for (int max = Math.min(numReducers, g.getNumSamples()); fractions == null; max--)
      {
        // the most reducers, up to max, that a common level above their loads can reach
        int k = 1;
        double sum = loads[rs[0]];
        // Worked example: a group load of 30 over reducers loaded 10, 20 and 50 gives k = 2, since
        // 40 > 20 but 30 is not above 50; the level is 30 and the fractions are 20/30 and 10/30.
        while (k < max && (load[gi] + sum) / k > loads[rs[k]])
          sum += loads[rs[k++]];
        double level = (load[gi] + sum) / k;
        // The most loaded of the k chosen reducers gets the smallest chop.
        double smallest = (level - loads[rs[k - 1]]) / load[gi];
        if (k == 1 || minChop <= 0 || smallest * g.getBytes() * scale() >= minChop)
        {
          fractions = new double[k];
          for (int i = 0; i < k; i++)
            fractions[i] = (level - loads[rs[i]]) / load[gi];
        }
      }
      // rangeChops may return fewer chops than fractions; they go to the least loaded reducers in
      // order.
      chops[gi] = rangeChops(g, fractions);
      for (int i = 0; i < chops[gi].length; i++)
      {
        chops[gi][i].reducer = rs[i];
        // Reducer loads grow by each chop's sampled records and bytes, not by the planned
        // fractions.
        loads[rs[i]] += m_keyLoad.getLoad(chops[gi][i].records, chops[gi][i].bytes);
      }
    }
    return new PartitionFile<Object, Object>(numReducers, keys, chops, m_groupCmp, m_sortCmp);
  }

  /** Reducers from the least loaded (on equal loads, the lowest number first). */
  private static Integer[] byReducerLoad(final double[] loads)
  {
    Integer[] rs = new Integer[loads.length];
    for (int r = 0; r < rs.length; r++)
      rs[r] = r;
    // Arrays.sort on objects is stable, so equal loads keep reducer-number order.
    Arrays.sort(rs, (a, b) -> Double.compare(loads[a], loads[b]));
    return rs;
  }

  /**
   * Cuts the group's sampled records, in sort order, into ranges holding about the given
   * fractions of its load. A bound is a sampled key, never inside a run of equal keys (so
   * there may be fewer ranges); a chop holds the keys below its bound and at or above the
   * previous one.
   */
  private PartitionFile.Chop[] rangeChops(final KeyStats<Object> g, double[] fractions)
  {
    int m = g.getNumSamples();
    Integer[] idx = new Integer[m];
    double total = 0;
    for (int i = 0; i < m; i++)
    {
      idx[i] = i;
      total += m_keyLoad.getLoad(1, g.getSampleLength(i));
    }
    // Sample indexes sorted by the job's sort comparator.
    Arrays.sort(idx, (a, b) -> compare(g.getSampleKey(a), g.getSampleKey(b)));
    List<byte[]> bounds = new ArrayList<byte[]>();
    double cum = 0;
    int passed = 0;
    double target = fractions[0] * total;
    // A cut falls before sample k only when cum has reached the current target and the keys
    // differ; passed then skips every target already reached. With four samples of load 1 each and
    // fractions 0.5 and 0.5, the target is 2, the third key becomes the bound, and each chop gets
    // two records.
    for (int k = 1; k < m && passed < fractions.length - 1; k++)
    {
      cum += m_keyLoad.getLoad(1, g.getSampleLength(idx[k - 1]));
      if (cum >= target && compare(g.getSampleKey(idx[k - 1]), g.getSampleKey(idx[k])) != 0)
      {
        bounds.add(g.getSampleKey(idx[k]));
        while (passed < fractions.length - 1 && cum >= target)
          target += fractions[++passed] * total;
      }
    }
    PartitionFile.Chop[] chops = new PartitionFile.Chop[bounds.size() + 1];
    for (int i = 0; i < chops.length; i++)
      chops[i] = new PartitionFile.Chop(0, 0, (i < bounds.size()) ? bounds.get(i) : null);
    int c = 0;
    // Each sample is counted into the first chop whose bound is above it; samples at or past the
    // last bound go to the final, unbounded chop.
    for (int k = 0; k < m; k++)
    {
      byte[] s = g.getSampleKey(idx[k]);
      while (c < bounds.size() && compare(s, bounds.get(c)) >= 0)
        c++;
      chops[c].records++;
      chops[c].bytes += g.getSampleLength(idx[k]);
    }
    return chops;
  }

  private int compare(byte[] a, byte[] b)
  {
    return m_sortCmp.compare(a, 0, a.length, b, 0, b.length);
  }

  /** The group's representative key, deserialized on first use. */
  private Object key(KeyStats<Object> g) throws IOException
  {
    if (g.getKey() == null)
    {
      Object k = ReflectionUtils.newInstance(m_keyClass, m_conf);
      ((Writable) k).readFields(new DataInputStream(new ByteArrayInputStream(g.getKeyBytes())));
      g.setKey(k);
    }
    return g.getKey();
  }

  private static <T> T get(Future<T> f) throws IOException, InterruptedException
  {
    try
    {
      return f.get();
    }
    catch (ExecutionException e)
    {
      // Unwraps a task's failure so callers see the original IOException, interruption, runtime
      // exception or error; any other cause is wrapped in an IOException.
      Throwable c = e.getCause();
      if (c instanceof IOException)
        throw (IOException) c;
      if (c instanceof InterruptedException)
        throw (InterruptedException) c;
      if (c instanceof RuntimeException)
        throw (RuntimeException) c;
      if (c instanceof Error)
        throw (Error) c;
      throw new IOException(c);
    }
  }
}
