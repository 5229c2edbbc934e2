/*
 * Tests the balancer end to end on the local file system, using a generated input of one heavy
 * group of 4000 lines and twelve light groups of 50. Records are keyed by PairKey and sorted and
 * grouped by the raw comparators defined here. newJob writes the input under the temporary folder
 * and sets baseline balancer properties. balance samples, adds the plan to the configuration and
 * reads the plan back from the saved report. Each test then overrides some settings and checks the
 * plan, the reports, a real job run or the failure handling.
 */
package oracle.hadoop.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import oracle.hadoop.loader.OraLoaderPartitioner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BalancerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Must match setNumReduceTasks in newJob and the reducer count passed to getPartition.
   */
  private static final int REDUCERS = 4;
  private static final int HEAVY = 4000;
  private static final int LIGHT_GROUPS = 12;
  private static final int LIGHT = 50;

  /** Map output key: a group (what the grouping comparator compares) and an order within it. */
  public static class PairKey implements Writable
  {
    /**
     * g is the group the grouping comparator compares, and o is the order within that group.
     */
    int g;
    int o;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // The key is serialized as two 4-byte big-endian ints, so the raw comparators read g at
      // offset 0 and o at offset 4.
      out.writeInt(g);
      out.writeInt(o);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      g = in.readInt();
      o = in.readInt();
    }

    @Override
    public int hashCode()
    {
      // The hash is g alone, so HashPartitioner, which takes (hashCode & Integer.MAX_VALUE) %
      // reducers, sends an entire group to one reducer. That is what makes group 0 heavy.
      return g;
    }

    @Override
    public String toString()
    {
      return g + ":" + o;
    }
  }

  public static class GroupCmp implements RawComparator<PairKey>
  {
    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2)
    {
      // Only g is compared, so all orders of one group reach a single reduce call.
      return Integer.compare(WritableComparator.readInt(b1, s1), WritableComparator.readInt(b2, s2));
    }

    @Override
    public int compare(PairKey a, PairKey b)
    {
      return Integer.compare(a.g, b.g);
    }
  }

  public static class SortCmp implements RawComparator<PairKey>
  {
    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2)
    {
      // Compares by group first, then by order, matching the object compare below.
      int c = Integer.compare(WritableComparator.readInt(b1, s1), WritableComparator.readInt(b2, s2));
      return (c != 0) ? c
        : Integer.compare(WritableComparator.readInt(b1, s1 + 4), WritableComparator.readInt(b2, s2 + 4));
    }

    @Override
    public int compare(PairKey a, PairKey b)
    {
      return (a.g != b.g) ? Integer.compare(a.g, b.g) : Integer.compare(a.o, b.o);
    }
  }

  /** Turns a line "group,order,payload" into its key and the line. */
  public static class PairMapper extends Mapper<LongWritable, Text, PairKey, Text>
  {
    /**
     * One key instance is reused for every record; each write serializes the fields it has at that
     * moment.
     */
    private final PairKey key = new PairKey();

    @Override
    protected void map(LongWritable offset, Text line, Context context)
      throws IOException, InterruptedException
    {
      String[] f = line.toString().split(",");
      // A payload of "fail" makes the map task throw, which samplingFailureLeavesTheJobUnbalanced
      // relies on.
      if ("fail".equals(f[2]))
        throw new IllegalStateException("bad record " + line);
      key.g = Integer.parseInt(f[0]);
      key.o = Integer.parseInt(f[1]);
      // The whole line is the value, so the output files can be parsed back into g and o.
      context.write(key, line);
    }
  }

  /** One heavy group 0 and light groups 1..LIGHT_GROUPS, in random order, plus extra lines. */
  private Job newJob(String... extraLines) throws IOException
  {
    int[] sizes = new int[LIGHT_GROUPS + 1];
    Arrays.fill(sizes, LIGHT);
    sizes[0] = HEAVY;
    List<String> lines = new ArrayList<String>();
    for (int g = 0; g < sizes.length; g++)
      for (int i = 0; i < sizes[g]; i++)
        lines.add(g + "," + i + ",payload");
    // A fixed seed mixes the groups across the small splits and makes the input identical on every
    // run.
    Collections.shuffle(lines, new Random(7));
    // Extra lines go after the shuffle, at the end of the file.
    Collections.addAll(lines, extraLines);
    File in = tmp.newFolder("in");
    Files.write(new File(in, "data.txt").toPath(), lines, StandardCharsets.UTF_8);

    Job job = Job.getInstance(new Configuration());
    FileInputFormat.addInputPath(job, new Path(in.toURI()));
    FileOutputFormat.setOutputPath(job, new Path(new File(tmp.getRoot(), "out").toURI()));
    job.setMapperClass(PairMapper.class);
    job.setMapOutputKeyClass(PairKey.class);
    job.setMapOutputValueClass(Text.class);
    job.setSortComparatorClass(SortCmp.class);
    job.setGroupingComparatorClass(GroupCmp.class);
    // HashPartitioner is the partitioner the balancer replaces, and the test later expects it to
    // be recorded as the original partitioner.
    job.setPartitionerClass(HashPartitioner.class);
    job.setNumReduceTasks(REDUCERS);
    Configuration conf = job.getConfiguration();
    // These are baseline balancer settings, and the individual tests override some of them before
    // balancing.
    conf.setEnum(BalancerConf.Property.CHOPPING_STRATEGY.toString(),
                 BalancerConf.ChoppingStrategy.RANGE);
    // A 4096-byte split hint cuts the input of about 60 KB into many splits.
    conf.setLong(BalancerConf.Property.HINT_MAX_SPLIT_SIZE.toString(), 4096);
    conf.setInt(BalancerConf.Property.NUM_THREADS.toString(), 3);
    conf.setDouble(BalancerConf.Property.MAX_PCT_SAMPLES.toString(), 1.0);
    conf.setDouble(BalancerConf.Property.MAX_LOAD_FACTOR.toString(), 0.0);
    return job;
  }

  private static PartitionFile<PairKey, Text> balance(Configuration conf) throws Exception
  {
    // The order matters: create the balancer, wait for sampling, add the plan to conf, then read
    // the report from the path that conf now names.
    Balancer b = Balancer.createBalancer(conf);
    b.waitForCompletion();
    b.addBalancingPlan(conf);
    return readReport(conf).getPartitionFile();
  }

  private static BalancerReport readReport(Configuration conf) throws IOException
  {
    Path p = BalancerConf.getReportPath(conf);
    return BalancerReport.read(conf, p.getFileSystem(conf).open(p));
  }

  private static PairKey key(int g, int o)
  {
    PairKey k = new PairKey();
    k.g = g;
    k.o = o;
    return k;
  }

  /** Checks the plan of the test data: heavy group cut over all reducers, light ones whole. */
  private static void checkPlan(PartitionFile<PairKey, Text> pf)
  {
    Text v = new Text();
    // The heavy key is cut into one quantile per reducer.
    assertEquals(REDUCERS, pf.getNumQuantiles(key(0, 0), v));
    Set<Integer> heavyReducers = new HashSet<Integer>();
    long heavyBytes = 0;
    int last = -1;
    // Walks the heavy group in sort order. A change of reducer marks the start of the next chop.
    for (int o = 0; o < HEAVY; o++)
    {
      int r = pf.getPartition(key(0, o), v, REDUCERS);
      if (r != last)
      {
        // each chop is one contiguous range of the sort order on its own reducer
        assertTrue("reducer " + r + " gets two ranges", heavyReducers.add(r));
        // Each chop's sampled bytes are added once, when that chop is first seen.
        heavyBytes += pf.getNumQuantileSampledBytes(key(0, o), v);
        last = r;
      }
    }
    assertEquals(REDUCERS, heavyReducers.size());
    // 14 is the length of a heavy line with a four-digit order. The tolerance of 3 bytes per
    // record absorbs the shorter lines for orders below 1000 and other per-record differences.
    assertEquals(HEAVY * "0,1234,payload".length(), heavyBytes, HEAVY * 3);
    for (int g = 1; g <= LIGHT_GROUPS; g++)
    {
      assertEquals(1, pf.getNumQuantiles(key(g, 0), v));
      // A light group is not cut: its first and last orders go to the same reducer.
      assertEquals(pf.getPartition(key(g, 0), v, REDUCERS), pf.getPartition(key(g, LIGHT - 1), v, REDUCERS));
    }
  }

  @Test
  public void sampledPlanChopsTheHeavyKeyByRangeAndPacksLightKeys() throws Exception
  {
    Job job = newJob();
    Configuration conf = job.getConfiguration();
    PartitionFile<PairKey, Text> pf = balance(conf);

    checkPlan(pf);
    assertTrue(BalancerConf.jobIsBalanced(conf));
    assertEquals(HashPartitioner.class.getName(),
                 conf.get(BalancerConf.Property.ORIGINAL_PARTITIONER.toString()));
    File dir = new File(tmp.getRoot(), "out_balancer");
    assertEquals(new File(dir, BalancerConf.REPORT_FILE).toURI().getPath(),
                 BalancerConf.getReportPath(conf).toUri().getPath());
    // the load factors of the text report: no reducer carries much more than the mean
    List<String> text = Files.readAllLines(new File(dir, BalancerConf.REPORT_TEXT_FILE).toPath());
    // The per-reducer rows follow this exact header line, and their fourth whitespace-separated
    // field is the load factor.
    int header = text.indexOf("Reducer  Estimated records  Estimated load  Load factor");
    for (String line : text.subList(header + 1, header + 1 + REDUCERS))
      assertTrue(line, Double.parseDouble(line.trim().split("\\s+")[3]) < 1.05);
    // Balancing must not create the job's output directory, or the job itself could not start.
    assertFalse("the output directory must not exist before the job", new File(tmp.getRoot(), "out").exists());
  }

  /** The balanced job through the local job runner, counting what each reducer receives. */
  @Test
  public void balancedJobSendsEveryRecordToItsPlannedReducerInRangeOrder() throws Exception
  {
    Job job = newJob();
    Configuration conf = job.getConfiguration();
    PartitionFile<PairKey, Text> pf = balance(conf);
    // Configured before the job runs; saveAuto later writes the per-reducer counts this produces.
    Balancer.configureCountingReducer(conf);
    assertTrue(job.waitForCompletion(false));

    Text v = new Text();
    Map<Integer, TreeMap<Integer, Integer>> heavyByReducer = new HashMap<Integer, TreeMap<Integer, Integer>>();
    int records = 0;
    for (int r = 0; r < REDUCERS; r++)
    {
      // The local job runner writes one part-r-NNNNN file per reducer.
      File part = new File(tmp.getRoot(), String.format("out/part-r-%05d", r));
      for (String line : Files.readAllLines(part.toPath(), StandardCharsets.UTF_8))
      {
        // Each output line is the key, a tab, then the original input line; the fields are parsed
        // back from the line.
        String[] f = line.split("\t")[1].split(",");
        PairKey k = key(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
        assertEquals(line, pf.getPartition(k, v, REDUCERS), r);
        if (k.g == 0)
        {
          heavyByReducer.putIfAbsent(r, new TreeMap<Integer, Integer>());
          // Collects the heavy orders each reducer received. Only the TreeMap keys are used.
          heavyByReducer.get(r).put(k.o, r);
        }
        records++;
      }
    }
    assertEquals(HEAVY + LIGHT_GROUPS * LIGHT, records);
    // the heavy key's ranges do not overlap
    TreeMap<Integer, Integer> firstOrder = new TreeMap<Integer, Integer>();
    // Indexes each reducer's heavy range by its first order, so the ranges can be visited in sort
    // order.
    for (Map.Entry<Integer, TreeMap<Integer, Integer>> e : heavyByReducer.entrySet())
      firstOrder.put(e.getValue().firstKey(), e.getKey());
    int prevLast = -1;
    for (int first : firstOrder.keySet())
    {
      TreeMap<Integer, Integer> range = heavyByReducer.get(firstOrder.get(first));
      // Each range starts after the previous one ends and has no gaps, and the last range ends at
      // order HEAVY-1.
      assertTrue(first > prevLast);
      assertEquals(range.lastKey() - range.firstKey() + 1, range.size());
      prevLast = range.lastKey();
    }
    assertEquals(HEAVY - 1, prevLast);

    // a group the sample never saw goes to the original partitioner
    BalancerPartitioner<PairKey, Text> p = ReflectionUtils.newInstance(BalancerPartitioner.class, conf);
    // Group 99 is not in the sample, so the result is the hash partition 99 % 4 = 3.
    assertEquals(99 % REDUCERS, p.getPartition(key(99, 1), v, REDUCERS));

    Balancer.saveAuto(job, true);
    List<String> report = Files.readAllLines(
      new File(tmp.getRoot(), "out_balancer/" + BalancerConf.JOB_REPORT_FILE).toPath(), StandardCharsets.UTF_8);
    long counted = 0;
    // The first two report lines are headers. The third field of each row is a count, and the
    // counts must add up to the records written.
    for (String line : report.subList(2, report.size()))
      counted += Long.parseLong(line.trim().split("\\s+")[2]);
    assertEquals(records, counted);
  }

  @Test
  public void partialSampleIsScaledAndTheReportReadsBack() throws Exception
  {
    Job job = newJob();
    Configuration conf = job.getConfiguration();
    conf.setInt(BalancerConf.Property.NUM_THREADS.toString(), 1);
    conf.setInt(BalancerConf.Property.MIN_NUM_SPLITS.toString(), 2);
    conf.setDouble(BalancerConf.Property.MAX_PCT_SAMPLES.toString(), 0.2);
    Balancer b = Balancer.createBalancer(conf);
    b.addBalancingPlan(conf);

    BalancerReport report = readReport(conf);
    long input = new File(tmp.getRoot(), "in/data.txt").length();
    // it stops at the first split past 20% of the input, and the scale factor undoes that share
    double scale = report.getSampleScaleFactor();
    // Stopping exactly at 20% gives a scale of 5. One extra 4096-byte split lowers the scale
    // toward 1/(0.2+4096/input); for an input of 81920 bytes that is 1/0.25 = 4.
    assertTrue("scale " + scale, scale > 1 / (0.2 + 4096.0 / input) && scale <= 5.0);
    long estimated = 0;
    for (long r : report.getReducerRecords())
      estimated += r;
    // The scaled estimate must fall within 25% of the true 4600 records.
    assertEquals(HEAVY + LIGHT_GROUPS * LIGHT, estimated, 0.25 * (HEAVY + LIGHT_GROUPS * LIGHT));

    File bad = tmp.newFile("bad.bin");
    // Eight arbitrary bytes must be rejected with this exact message, not misread as a report.
    Files.write(bad.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
    try
    {
      BalancerReport.read(conf, new FileInputStream(bad));
      fail();
    }
    catch (IOException e)
    {
      assertEquals("not a balancer report", e.getMessage());
    }
  }

  @Test
  public void samplingStopsOnceReducerLoadsAreKnown() throws Exception
  {
    Job job = newJob();
    Configuration conf = job.getConfiguration();
    conf.setEnum(BalancerConf.Property.CHOPPING_STRATEGY.toString(), BalancerConf.ChoppingStrategy.NONE);
    conf.setInt(BalancerConf.Property.NUM_THREADS.toString(), 1);
    conf.setInt(BalancerConf.Property.MIN_NUM_SPLITS.toString(), 3);
    // With NONE and a looser load factor, sampling stops after the minimum of 3 splits, which the
    // text report states.
    conf.setDouble(BalancerConf.Property.MAX_LOAD_FACTOR.toString(), 0.5);
    PartitionFile<PairKey, Text> pf = balance(conf);

    String text = new String(Files.readAllBytes(
      new File(tmp.getRoot(), "out_balancer/" + BalancerConf.REPORT_TEXT_FILE).toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("reducer loads known within"));
    assertTrue(text, text.contains("sampled: 3 "));
    // without range chopping the heavy group stays whole
    assertEquals(1, pf.getNumQuantiles(key(0, 0), new Text()));
  }

  @Test
  public void distributedSamplingRunsAsJobs() throws Exception
  {
    Job job = newJob();
    Configuration conf = job.getConfiguration();
    // Distributed mode runs sampling as jobs, whose working directory _sampling0 must be gone
    // afterwards.
    conf.set(BalancerConf.Property.RUN_MODE.toString(), "distributed");
    // every split in the first round: one sampling job
    conf.setInt(BalancerConf.Property.MIN_NUM_SPLITS.toString(), 100);
    checkPlan(balance(conf));
    assertFalse(new File(tmp.getRoot(), "out_balancer/_sampling0").exists());
  }

  /** As OraLoader does it: a sampler error restores OraLoaderPartitioner and goes on. */
  @Test
  public void samplingFailureLeavesTheJobUnbalanced() throws Exception
  {
    // The extra failing line makes sampling throw, and OraLoaderPartitioner is the partitioner
    // that must survive.
    Job job = newJob("5,1,fail");
    job.setPartitionerClass(OraLoaderPartitioner.class);
    Configuration conf = job.getConfiguration();
    try
    {
      balance(conf);
      fail();
    }
    catch (IllegalStateException e)
    {
      // The mapper's exception reaches the caller of balance unchanged.
      assertEquals("bad record 5,1,fail", e.getMessage());
    }
    assertFalse(BalancerConf.jobIsBalanced(conf));
    assertEquals(OraLoaderPartitioner.class, job.getPartitionerClass());

    // writing the report fails: nothing set either
    Job job2 = Job.getInstance(new Configuration(conf));
    Configuration conf2 = job2.getConfiguration();
    File blocker = tmp.newFile("blocker");
    // The report directory is placed under a regular file, so it cannot be created.
    conf2.set(BalancerConf.Property.REPORT_DIR.toString(), new File(blocker, "dir").toURI().toString());
    // A two-line input without a failing record, so only the report write can fail.
    conf2.set(FileInputFormat.INPUT_DIR, new Path(tmp.newFolder("in2").toURI()).toString());
    Files.write(new File(tmp.getRoot(), "in2/d.txt").toPath(), "1,1,x\n2,2,y\n".getBytes(StandardCharsets.UTF_8));
    try
    {
      balance(conf2);
      fail();
    }
    catch (IOException e)
    {
      // the report directory cannot be made under a file
    }
    assertFalse(BalancerConf.jobIsBalanced(conf2));
    assertEquals(OraLoaderPartitioner.class, job2.getPartitionerClass());
    // After the failure, no report path is left in the configuration.
    assertEquals(null, conf2.get(BalancerConf.Property.REPORT_PATH.toString()));
  }
}
