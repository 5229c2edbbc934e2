/*
 * Estimates how a job's map output spreads over key groups by running the job's own mapper over
 * one input split and catching what it writes. sampleSplit puts the split's reader behind a
 * HaltingReader and hands it, with a Collector, to the mapper through a MapContext. It then turns
 * the Collector's counts into a SplitSample. Callers pass in a heap counter and a halt flag: in
 * the range strategy each kept key adds to the counter, and once it passes the limit the flag ends
 * reading. For a distributed run, SamplerInputFormat keeps the chosen splits, and SamplerMapper
 * samples its split and emits the SplitSample, which write and readFields carry between tasks.
 */
package oracle.hadoop.balancer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.MapContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.StatusReporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.map.WrappedMapper;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Samples one input split: runs the job's mapper over the split's records and collects what
 * it writes per key group. Used by the balancer's threads (forceLocal) and by the map tasks of
 * its sampling jobs (distributed).
 */
final class Sampler
{
  /** Heap taken by one kept sample besides its key bytes (array and object headers). */
  private static final int SAMPLE_OVERHEAD = 48;

  private Sampler()
  {
  }

  /** What one split gave: its length, the fraction of it read, and its key groups. */
  public static class SplitSample implements Writable
  {
    /**
     * Byte length the split reports, from split.getLength().
     */
    long length;
    /**
     * Share of the split read, from 0 to 1; it is 1 when the reader ran out by itself.
     */
    float fraction;
    /**
     * Records the mapper wrote, over every key group.
     */
    long records;
    /**
     * Sum of KeyLoad.getValueLength over those records.
     */
    long bytes;
    /**
     * One entry per key group; sampleSplit fills it in the grouping comparator's order.
     */
    List<KeyStats<Object>> groups = new ArrayList<KeyStats<Object>>();

    @Override
    public void write(DataOutput out) throws IOException
    {
      // Fields go out in the same order readFields reads them back: lengths and counts as
      // variable-length integers, then the group count followed by the groups.
      WritableUtils.writeVLong(out, length);
      out.writeFloat(fraction);
      WritableUtils.writeVLong(out, records);
      WritableUtils.writeVLong(out, bytes);
      WritableUtils.writeVInt(out, groups.size());
      for (KeyStats<Object> g : groups)
        g.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      length = WritableUtils.readVLong(in);
      fraction = in.readFloat();
      records = WritableUtils.readVLong(in);
      bytes = WritableUtils.readVLong(in);
      int n = WritableUtils.readVInt(in);
      // A fresh list sized to the count replaces any groups held before, so reusing one object for
      // many records keeps none of the earlier groups.
      groups = new ArrayList<KeyStats<Object>>(n);
      for (int i = 0; i < n; i++)
      {
        KeyStats<Object> g = new KeyStats<Object>();
        g.readFields(in);
        groups.add(g);
      }
    }
  }

  /**
   * Runs the mapper over the split. The reader is initialized and closed here when initialize
   * is set. Reading stops early once halt is set; the sample then covers the fraction of the
   * split the reader reports as its progress.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  static SplitSample sampleSplit(Configuration conf, TaskAttemptContext tac, InputSplit split,
                                 RecordReader<Object, Object> reader, boolean initialize,
                                 Class<?> mapperClass, KeyLoad<Object, Object> keyLoad,
                                 AtomicLong heap, long maxHeap, AtomicBoolean halt)
    throws IOException, InterruptedException
  {
    // Built only to get the job's grouping comparator from conf.
    JobContextImpl jc = new JobContextImpl(conf, tac.getJobID());
    boolean range = BalancerConf.getChoppingStrategy(conf) == BalancerConf.ChoppingStrategy.RANGE;
    Collector collector = new Collector((RawComparator<Object>) jc.getGroupingComparator(),
                                        keyLoad, range, heap, maxHeap, halt);
    HaltingReader haltingReader = new HaltingReader(reader, halt);
    // No output committer is given; the collector only counts in memory.
    MapContext mc = new MapContextImpl(conf, tac.getTaskAttemptID(), haltingReader, collector,
                                       null, new ContextReporter(tac), split);
    Mapper.Context ctx = new WrappedMapper().getMapContext(mc);
    try
    {
      // The reader gets the wrapped context. HaltingReader.initialize does nothing, so the inner
      // reader must be initialized here or by its owner before the mapper reads.
      if (initialize)
        reader.initialize(split, ctx);
      Mapper mapper = (Mapper) ReflectionUtils.newInstance(mapperClass, conf);
      // The mapper reads through haltingReader and writes each output pair into collector; once
      // halt is set, the next read reports end of input.
      mapper.run(ctx);
      SplitSample s = collector.m_sample;
      // Progress is read after the mapper ends. A reader reporting 0.4 when halted gives a
      // fraction of 0.4; values outside 0..1 are clamped, so 1.2 gives 1.
      s.fraction = haltingReader.m_exhausted ? 1f : Math.min(1f, Math.max(0f, reader.getProgress()));
      s.length = split.getLength();
      // TreeMap values, so the groups follow the grouping comparator's order.
      s.groups.addAll(collector.m_groups.values());
      return s;
    }
    finally
    {
      // Closed only when opened here; a reader passed in with initialize false is left open for
      // its caller.
      if (initialize)
        reader.close();
    }
  }

  /** Takes the mapper's output and counts it per key group. */
  private static class Collector extends RecordWriter<Object, Object>
  {
    /**
     * Keyed by serialized key bytes and compared with the grouping comparator, so keys that group
     * as equal share one entry, stored under the bytes of the first key seen.
     */
    private final TreeMap<byte[], KeyStats<Object>> m_groups;
    private final KeyLoad<Object, Object> m_keyLoad;
    private final boolean m_range;
    private final AtomicLong m_heap;
    private final long m_maxHeap;
    private final AtomicBoolean m_halt;
    /**
     * Reused for every key; its backing array can be longer than the data and is overwritten on
     * the next write.
     */
    private final DataOutputBuffer m_buf = new DataOutputBuffer();
    private final SplitSample m_sample = new SplitSample();

    Collector(final RawComparator<Object> groupCmp, KeyLoad<Object, Object> keyLoad,
              boolean range, AtomicLong heap, long maxHeap, AtomicBoolean halt)
    {
      m_groups = new TreeMap<byte[], KeyStats<Object>>(
        (a, b) -> groupCmp.compare(a, 0, a.length, b, 0, b.length));
      m_keyLoad = keyLoad;
      m_range = range;
      m_heap = heap;
      m_maxHeap = maxHeap;
      m_halt = halt;
    }

    @Override
    public void write(Object key, Object value) throws IOException
    {
      long len = m_keyLoad.getValueLength(key, value);
      m_buf.reset();
      ((Writable) key).write(m_buf);
      // Copies only the written bytes, since the buffer's array is reused; the copy serves as map
      // key, group key and kept sample.
      byte[] kb = Arrays.copyOf(m_buf.getData(), m_buf.getLength());
      KeyStats<Object> g = m_groups.get(kb);
      if (g == null)
      {
        g = new KeyStats<Object>(kb);
        m_groups.put(kb, g);
      }
      // In range mode each record's key bytes are kept as a sample; otherwise the group only
      // counts.
      g.add(len, m_range ? kb : null);
      m_sample.records++;
      m_sample.bytes += len;
      // Only kept samples are charged, so only the range strategy can halt. With maxHeap 1000 and
      // 12-byte keys, each record adds 60; the 17th brings the total to 1020 and sets halt, and
      // that record still counts. A maxHeap of 0 or less never halts. The counter may be shared,
      // so the total spans every caller using it.
      if (m_range && m_maxHeap > 0 && m_heap.addAndGet(kb.length + SAMPLE_OVERHEAD) > m_maxHeap)
        m_halt.set(true);
    }

    @Override
    public void close(TaskAttemptContext context)
    {
    }
  }

  /** Ends the input once halt is set, and tells whether the input ran out by itself. */
  private static class HaltingReader extends RecordReader<Object, Object>
  {
    private final RecordReader<Object, Object> m_in;
    private final AtomicBoolean m_halt;
    /**
     * False while records keep coming or after a halt; true only when the inner reader itself
     * returned false.
     */
    private boolean m_exhausted = false;

    HaltingReader(RecordReader<Object, Object> in, AtomicBoolean halt)
    {
      m_in = in;
      m_halt = halt;
    }

    /**
     * Does nothing: sampleSplit initializes the wrapped reader itself when asked.
     */
    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
    {
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException
    {
      // Checked before reading, so a halt drops no record already read and leaves the input marked
      // as not exhausted.
      if (m_halt.get())
        return false;
      boolean more = m_in.nextKeyValue();
      m_exhausted = !more;
      return more;
    }

    @Override
    public Object getCurrentKey() throws IOException, InterruptedException
    {
      return m_in.getCurrentKey();
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException
    {
      return m_in.getCurrentValue();
    }

    @Override
    public float getProgress() throws IOException, InterruptedException
    {
      return m_in.getProgress();
    }

    /**
     * Does nothing; sampleSplit closes the wrapped reader only when it initialized it.
     */
    @Override
    public void close()
    {
    }
  }

  /** The input of a sampling map task, read through its context. */
  private static class ContextReader extends RecordReader<Object, Object>
  {
    /**
     * Context of the running map task. The framework sets up its reader, so sampleSplit is called
     * with initialize false.
     */
    private final MapContext<Object, Object, ?, ?> m_ctx;

    ContextReader(MapContext<Object, Object, ?, ?> ctx)
    {
      m_ctx = ctx;
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
    {
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException
    {
      return m_ctx.nextKeyValue();
    }

    @Override
    public Object getCurrentKey() throws IOException, InterruptedException
    {
      return m_ctx.getCurrentKey();
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException
    {
      return m_ctx.getCurrentValue();
    }

    @Override
    public float getProgress()
    {
      return m_ctx.getProgress();
    }

    @Override
    public void close()
    {
    }
  }

  /** Counters and status of the sampled mapper go to the given context. */
  private static class ContextReporter extends StatusReporter
  {
    private final TaskAttemptContext m_ctx;

    ContextReporter(TaskAttemptContext ctx)
    {
      m_ctx = ctx;
    }

    @Override
    public Counter getCounter(Enum<?> name)
    {
      return m_ctx.getCounter(name);
    }

    @Override
    public Counter getCounter(String group, String name)
    {
      return m_ctx.getCounter(group, name);
    }

    @Override
    public void progress()
    {
      m_ctx.progress();
    }

    @Override
    public float getProgress()
    {
      return m_ctx.getProgress();
    }

    @Override
    public void setStatus(String status)
    {
      m_ctx.setStatus(status);
    }
  }

  /**
   * Input format of a sampling job: the job's own format, of whose splits only those listed in
   * SAMPLE_SPLITS (the total count first, then the indexes) are kept.
   */
  public static class SamplerInputFormat extends InputFormat<Object, Object>
  {
    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException
    {
      Configuration conf = context.getConfiguration();
      List<InputSplit> all = inner(conf).getSplits(context);
      // Example: "10,3,7" requires the inner format to give 10 splits and keeps splits 3 and 7, in
      // that order.
      String[] sel = conf.getStrings(BalancerConf.Property.SAMPLE_SPLITS.toString());
      // A different count means the indexes may name other splits than those chosen, so the job
      // fails instead.
      if (all.size() != Integer.parseInt(sel[0]))
        throw new IOException("the input splits changed while sampling: " + all.size()
                              + " instead of " + sel[0]);
      List<InputSplit> splits = new ArrayList<InputSplit>();
      for (int i = 1; i < sel.length; i++)
        splits.add(all.get(Integer.parseInt(sel[i])));
      return splits;
    }

    @Override
    public RecordReader<Object, Object> createRecordReader(InputSplit split,
                                                           TaskAttemptContext context)
      throws IOException, InterruptedException
    {
      return inner(context.getConfiguration()).createRecordReader(split, context);
    }

    @SuppressWarnings("unchecked")
    private static InputFormat<Object, Object> inner(Configuration conf)
    {
      // A new instance of the ORIGINAL_INPUT_FORMAT class on each call, configured with conf.
      return ReflectionUtils.newInstance(
        conf.getClass(BalancerConf.Property.ORIGINAL_INPUT_FORMAT.toString(), null,
                      InputFormat.class), conf);
    }
  }

  /**
   * Mapper of a sampling job: samples its split with the job's own mapper, which sees the job's
   * reducer count, and writes the SplitSample.
   */
  public static class SamplerMapper extends Mapper<Object, Object, NullWritable, SplitSample>
  {
    /**
     * run is replaced, so map is never called; the whole split is read inside sampleSplit.
     */
    @Override
    public void run(Context context) throws IOException, InterruptedException
    {
      // A copy, so the reducer count set here leaves the task's own configuration unchanged.
      Configuration conf = new Configuration(context.getConfiguration());
      // The sampled mapper sees NUM_REDUCERS, or 0 if it is unset, as the job's reducer count.
      conf.setInt(MRJobConfig.NUM_REDUCES,
                  conf.getInt(BalancerConf.Property.NUM_REDUCERS.toString(), 0));
      // Defaults to -1 when unset, which the Collector treats as no limit.
      long maxHeap = conf.getLong(BalancerConf.Property.MAX_SAMPLER_HEAP_BYTES.toString(), -1L);
      // A fresh counter and flag, so the heap limit applies to this task alone. The mapper class
      // defaults to Mapper, which writes each input pair unchanged.
      SplitSample s = sampleSplit(conf, context, context.getInputSplit(), new ContextReader(context),
        false, conf.getClass(BalancerConf.Property.ORIGINAL_MAPPER.toString(), Mapper.class),
        Balancer.newKeyLoad(conf), new AtomicLong(), maxHeap, new AtomicBoolean());
      // One SplitSample per task, under a NullWritable key.
      context.write(NullWritable.get(), s);
    }
  }
}
