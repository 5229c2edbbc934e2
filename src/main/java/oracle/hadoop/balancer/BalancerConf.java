package oracle.hadoop.balancer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.MRJobConfig;

/**
 * Properties of the balancer and the places of its report.
 * <p>
 * MAX_LOAD_FACTOR, LOAD_CI and MAX_PCT_SAMPLES are fractions: 0.05 allows a reducer's load to be
 * known within 5% of the mean reducer load, 0.95 is a 95% confidence level, and 0.01 samples at
 * most 1% of the input. MAX_SAMPLER_HEAP_BYTES of 0 or less sets no limit.
 */
public final class BalancerConf
{
  /**
   * Each constant's toString is its configuration key. Keys containing "._" are set by the
   * balancer, and BalancerReport.writeText leaves them out of its property list.
   */
  public enum Property
  {
    /** Jobs of the org.apache.hadoop.mapreduce API; the only kind the balancer samples. */
    USE_MAPREDUCE_API      ("oracle.hadoop.balancer.useMapreduceApi"),
    /** The KeyLoad class that measures the load of map output records. */
    KEYLOAD_CLASS          ("oracle.hadoop.balancer.keyLoad.class"),
    /** forceLocal: sample in this JVM with NUM_THREADS threads; distributed: as MapReduce jobs. */
    RUN_MODE               ("oracle.hadoop.balancer.runMode"),
    /** How a key group heavier than a reducer's share is cut (ChoppingStrategy). */
    CHOPPING_STRATEGY      ("oracle.hadoop.balancer.choppingStrategy"),
    MAX_LOAD_FACTOR        ("oracle.hadoop.balancer.maxLoadFactor"),
    LOAD_CI                ("oracle.hadoop.balancer.loadCI"),
    MAX_PCT_SAMPLES        ("oracle.hadoop.balancer.maxSamplesPct"),
    HINT_MAX_SPLIT_SIZE    ("oracle.hadoop.balancer.hintMaxSplitSize"),
    HINT_NUM_MAP_TASKS     ("oracle.hadoop.balancer.hintNumMapTasks"),
    NUM_THREADS            ("oracle.hadoop.balancer.numThreads"),
    MIN_NUM_SPLITS         ("oracle.hadoop.balancer.minSplits"),
    MAX_SAMPLER_HEAP_BYTES ("oracle.hadoop.balancer.maxSamplerHeapBytes"),
    /** Weights of KeyLoadLinear: load = recordWeight * records + byteWeight * bytes. */
    RECORD_WEIGHT          ("oracle.hadoop.balancer.keyLoadLinear.recordWeight"),
    BYTE_WEIGHT            ("oracle.hadoop.balancer.keyLoadLinear.byteWeight"),
    /** The report directory; by default the output directory's sibling with suffix _balancer. */
    REPORT_DIR             ("oracle.hadoop.balancer.reportDir"),
    /** Set by the balancer. */
    REPORT_PATH            ("oracle.hadoop.balancer._reportPath"),
    JOB_IS_BALANCED        ("oracle.hadoop.balancer._jobIsBalanced"),
    ORIGINAL_PARTITIONER   ("oracle.hadoop.balancer._originalPartitioner"),
    ORIGINAL_REDUCER       ("oracle.hadoop.balancer._originalReducer"),
    ORIGINAL_MAPPER        ("oracle.hadoop.balancer._originalMapper"),
    ORIGINAL_INPUT_FORMAT  ("oracle.hadoop.balancer._originalInputFormat"),
    NUM_REDUCERS           ("oracle.hadoop.balancer._numReducers"),
    SAMPLE_SPLITS          ("oracle.hadoop.balancer._sampleSplits");

    private final String m_name;

    private Property(String name)
    {
      m_name = name;
    }

    @Override
    public String toString()
    {
      return m_name;
    }
  }

  /** NONE keeps every key group on one reducer; RANGE cuts heavy groups by their sort order. */
  public enum ChoppingStrategy
  {
    NONE,
    RANGE
  }

  static final String REPORT_FILE = "balancer-report.bin";
  static final String REPORT_TEXT_FILE = "balancer-report.txt";
  static final String JOB_REPORT_FILE = "job-report.txt";

  private BalancerConf()
  {
  }

  /**
   * The balancer's report directory: REPORT_DIR, else the output directory with suffix
   * _balancer. It is outside the output directory (the output formats refuse an existing one)
   * and on its file system.
   */
  public static Path getJobReportDirPath(Configuration conf)
  {
    String dir = conf.get(Property.REPORT_DIR.toString());
    // A blank or all-space REPORT_DIR counts as unset. A set value is used trimmed.
    if (dir != null && !dir.trim().isEmpty())
      return new Path(dir.trim());
    // Defaulting to "" means that an absent and a blank output directory both end in the
    // exception.
    String out = conf.get("mapreduce.output.fileoutputformat.outputdir", "").trim();
    if (out.isEmpty())
      throw new IllegalStateException("no output directory to place the balancer report by; set "
                                      + Property.REPORT_DIR);
    // suffix appends to the last path name, so "/data/out" gives "/data/out_balancer", a sibling
    // of the output directory and not a child of it.
    return new Path(out).suffix("_balancer");
  }

  /** The report written by Balancer.addBalancingPlan. */
  public static Path getReportPath(Configuration conf)
  {
    String p = conf.get(Property.REPORT_PATH.toString());
    // An explicit REPORT_PATH wins. Otherwise the report is balancer-report.bin in the report
    // directory.
    return (p != null) ? new Path(p) : new Path(getJobReportDirPath(conf), REPORT_FILE);
  }

  /** True once addBalancingPlan has written the report and installed the partitioner. */
  public static boolean jobIsBalanced(Configuration conf)
  {
    // The flag alone is not enough. If the partitioner was replaced after balancing, the job no
    // longer counts as balanced.
    return conf.getBoolean(Property.JOB_IS_BALANCED.toString(), false)
      && BalancerPartitioner.class.getName().equals(conf.get(MRJobConfig.PARTITIONER_CLASS_ATTR));
  }

  static ChoppingStrategy getChoppingStrategy(Configuration conf)
  {
    // Unset gives NONE, so groups are not chopped unless RANGE is asked for.
    return conf.getEnum(Property.CHOPPING_STRATEGY.toString(), ChoppingStrategy.NONE);
  }
}
