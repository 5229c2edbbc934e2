/*
 * Drives a Hadoop MapReduce load job from configuration to exit code. run(String[]) merges bundled
 * defaults into the configuration, validates it in checkJob, writes the connection credentials
 * through a secure output, and hands the Job to run(Job). run(Job) decides on reducers, sorting
 * and partitioning, may run the sampling balancer, then submits the job and polls it in
 * monitorAndPrintJob. Polling updates the atomic progress and row-count fields read by the public
 * getters, and JobStopper instances can kill the job early. A finally block in run(String[]) then
 * runs the thread-local post-job hooks, applies the log retention policy and removes uploaded
 * jars, and main turns the result into a process exit code.
 */
package oracle.hadoop.loader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.hadoop.balancer.Balancer;
import oracle.hadoop.balancer.BalancerConf;
import oracle.hadoop.balancer.KeyLoad;
import oracle.hadoop.loader.lib.input.GroupInputFormat;
import oracle.hadoop.loader.lib.output.JobOutput;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.utils.FSLogger;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.loader.utils.Report;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Oracle Loader for Hadoop main driver.
 */
public class OraLoader extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(OraLoader.class);

  // Name of the OutputFormat implementations supported by this OraLoader
  public static final String OUTPUT_FORMAT_CSV =
    "oracle.hadoop.loader.lib.output.DelimitedTextOutputFormat";
  public static final String OUTPUT_FORMAT_JDBC =
    "oracle.hadoop.loader.lib.output.JDBCOutputFormat";
  public static final String OUTPUT_FORMAT_OCI =
    "oracle.hadoop.loader.lib.output.OCIOutputFormat";
  public static final String OUTPUT_FORMAT_DP =
    "oracle.hadoop.loader.lib.output.DataPumpOutputFormat";

  /**
   * Each of these four values is -1 until a job has been monitored: progress updates while the job
   * is polled, and the three counts are set once it completes. Being atomic, they can be read from
   * another thread while the driver is still polling.
   */
  private final AtomicInteger mPercentDone = new AtomicInteger(-1);
  private final AtomicLong mLoadedRowCount = new AtomicLong(-1L);
  private final AtomicLong mFailedRowCount = new AtomicLong(-1L);
  private final AtomicLong mPayloadSize = new AtomicLong(-1L);

  /**
   * Returns the percentage of completion (0-100) of the current job.
   * @return percentage of completion
   */
  public int percentDone() {
    return mPercentDone.get();
  }

  /**
   * Converts a 0..1 fraction to a truncated percentage; for example 0.456 becomes 45.
   */
  private void updatePercentDone(float percent) {
    mPercentDone.set((int) (percent * 100));
  }

  private void updateMRProgress(float mapProgress, float reduceProgress) {
    // Map and reduce phases count equally, so map 1.0 with reduce 0.5 gives 0.75, reported as 75.
    updatePercentDone((mapProgress + reduceProgress) / 2f);
  }

  private void updateMapOnlyProgress(float mapProgress) {
    updatePercentDone(mapProgress);
  }

  /**
   * Returns  the number of loaded bytes in the current/last job.
   * @return Payload size
   */
  public long getPayloadSize() {
    return mPayloadSize.get();
  }

  // Falls back to the loader's own counter when the task counter is zero.
  private void setPayloadSize(Counters counters) {
    // The loader's own MAP_OUTPUT_BYTES counter is read only when the Hadoop task counter is
    // exactly zero; a nonzero task counter always wins.
    long payload = counters.findCounter(TaskCounter.MAP_OUTPUT_BYTES).getValue();
    if (0 == payload) {
      payload = counters.findCounter(
        CounterManager.COUNTER.MAP_OUTPUT_BYTES.getGroupDisplayName(),
        CounterManager.COUNTER.MAP_OUTPUT_BYTES.getDisplayName()).getValue();
    }
    mPayloadSize.set(payload);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Payload: " + payload);
    }
  }

  /**
   * Provides number of rows successfully inserted into the target table
   * by the current/last job.
   * @return Number of rows inserted
   */
  public long getLoadedRowCount() {
    return mLoadedRowCount.get();
  }

  private void setLoadedRowCount(Counters counters, boolean mapOnly) {
    // The row count comes from whichever phase does the writing: map output records in a map-only
    // job, reduce output records otherwise.
    long loadedRowCount = mapOnly
      ? counters.findCounter(TaskCounter.MAP_OUTPUT_RECORDS).getValue()
      : counters.findCounter(TaskCounter.REDUCE_OUTPUT_RECORDS).getValue();
    mLoadedRowCount.set(loadedRowCount);
    if (LOG.isDebugEnabled()) {
      LOG.debug("LoadedRowCount " + loadedRowCount);
    }
  }

  /**
   * Provides number of rows that were skipped, rejected or in question.
   * @return Number of failed rows
   */
  public long getFailedRowCount() {
    return mFailedRowCount.get();
  }

  private void setFailedRowCount(Counters counters) {
    long skipped  =
      counters.findCounter(
        CounterManager.COUNTER.SKIPPED_RECORDS.getGroupDisplayName(),
        CounterManager.COUNTER.SKIPPED_RECORDS.getDisplayName()).getValue();
    long rejected =
      counters.findCounter(
        CounterManager.COUNTER.DBOF_ROWS_REJECTED.getGroupDisplayName(),
        CounterManager.COUNTER.DBOF_ROWS_REJECTED.getDisplayName()).getValue();
    long inquestion =
      counters.findCounter(
        CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getGroupDisplayName(),
        CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getDisplayName()).getValue();
    // Skipped, rejected and in-question rows are summed; for example 3 skipped, 2 rejected and 1
    // in question give 6.
    mFailedRowCount.set(skipped + rejected + inquestion);
    if (LOG.isDebugEnabled()) {
      LOG.debug("FailedRowCount " + mFailedRowCount.get());
    }
  }

  /**
   * Adds a hook that is run in the driver JVM after the OraLoader job has
   * completed.
   */
  public static void addPostMapPhaseHook(Runnable hook, Configuration conf) {
    // Another name for addPostJobHook; both add to the same per-thread list.
    addPostJobHook(hook, conf);
  }

  /**
   * Adds a hook that is run in the driver JVM after the OraLoader job has
   * completed.
   */
  public static void addPostJobHook(Runnable hook, Configuration conf) {
    if (LOG.isErrorEnabled()) {
      LOG.debug("addPostJobHook: " + MiscUtils.objectToString(hook));
    }
    // Hooks are kept per thread, so they only run if run(String[]) is later called on the thread
    // that added them; the conf argument plays no part in where they are stored.
    POST_JOB_HOOKS.get().add(hook);
  }

  private static Collection<Runnable> getPostJobHooks(Configuration conf) {
    // The read-only view still reflects the live list, so it must be iterated before
    // clearPostJobHooks empties it.
    return Collections.unmodifiableCollection(POST_JOB_HOOKS.get());
  }

  private static void clearPostJobHooks(Configuration conf) {
    POST_JOB_HOOKS.get().clear();
  }

  /**
   * Each thread gets its own list, created on first use with room for two hooks.
   */
  private static final ThreadLocal<Collection<Runnable>> POST_JOB_HOOKS =
    new ThreadLocal<Collection<Runnable>>() {
    @Override protected Collection<Runnable> initialValue() {
      return new ArrayList<Runnable>(2);
    }
  };

  /**
   * Returns the product version.
   * @return version string
   */
  public static String getProductVersion() {
    return Product.getProductVersion();
  }

  private boolean isOfflineMetadata(Configuration conf) {
    // A non-empty metadata file setting means table metadata is read from a file rather than from
    // a database connection.
    return OraLoaderConf.getMetadataFile(conf).length() > 0;
  }

  /**
   * Only the JDBC and OCI formats count as online; the CSV and DataPump formats write files.
   */
  private static boolean isOnlineOutputFormat(String outputFormatName) {
    return outputFormatName.equals(OUTPUT_FORMAT_JDBC)
      || outputFormatName.equals(OUTPUT_FORMAT_OCI);
  }

  private static boolean isSupportedOutputFormat(String outputFormatName) {
    return outputFormatName.equals(OUTPUT_FORMAT_JDBC)
      || outputFormatName.equals(OUTPUT_FORMAT_CSV)
      || outputFormatName.equals(OUTPUT_FORMAT_OCI)
      || outputFormatName.equals(OUTPUT_FORMAT_DP);
  }

  /**
   * Checks run in a fixed order and the first failure throws with the offending property name;
   * checkOlhHomeProperty runs before checkClasspath because the classpath check builds jar paths
   * from the home directory it may fill in.
   */
  private void checkJob(Configuration conf) throws OraLoaderException {
    String outputFormatClassName = OraLoaderConf.getOutputFormatClassName(conf);
    checkOlhHomeProperty(conf);
    checkClasspath(conf);
    if (!isSupportedOutputFormat(outputFormatClassName)) {
      String propName = OraLoaderConf.PROPERTY.OUTPUT_FORMAT_CLASS.toString();
      String msg = propName + " is invalid";
      LOG.error(msg);
      throw new OraLoaderException(
        OraLoaderException.CODE.OLH_CONFIG,
        OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    }
    if (OraLoaderConf.getOutputDir(conf).length() == 0) {
      String propName = OraLoaderConf.PROPERTY.OUTPUT_DIR.toString();
      LOG.error(propName + " is not set");
      throw new OraLoaderException(
        OraLoaderException.CODE.OLH_CONFIG,
        OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    }
    // Don't allow both metadata file and online output format
    if (isOfflineMetadata(conf) && isOnlineOutputFormat(outputFormatClassName)) {
      String msg = "Clearing " + OraLoaderConf.PROPERTY.TABLE_METADATA_FILE
        + " property, for: " + outputFormatClassName;
      LOG.info(msg);
      OraLoaderConf.setMetadataFile(conf, "");
    }
    // An unset session time zone defaults to LOCAL; a value that NLSContext rejects is reported
    // against this property.
    String timezone = conf.get("oracle.hadoop.loader.connection.sessionTimezone",
      "LOCAL");
    try {
      NLSContext.getTimeZone(timezone);
    } catch (IllegalArgumentException e) {
      throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
        OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
        "oracle.hadoop.loader.connection.sessionTimezone");
    }

    // Validate the EZConnect properties
    if ( !OraLoaderConf.getClusterTNSAdmin(conf).isEmpty() &&
         OraLoaderConf.getConnectionTNSAdmin(conf).isEmpty() ) {
      String propName = OraLoaderConf.PROPERTY.CONNECTION_TNS_ADMIN.toString();
      LOG.error(propName + " is not set");
      throw new OraLoaderException(
        OraLoaderException.CODE.OLH_CONFIG,
        OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    }

    // Same rule for wallets: a cluster wallet location is only accepted with a connection wallet
    // location.
    if ( !OraLoaderConf.getClusterWalletLocation(conf).isEmpty() &&
         OraLoaderConf.getConnectionWalletLocation(conf).isEmpty() ) {
      String propName = OraLoaderConf.PROPERTY.CONNECTION_WALLET_LOCATION.toString();
      LOG.error(propName + " is not set");
      throw new OraLoaderException(
        OraLoaderException.CODE.OLH_CONFIG,
        OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY, propName);
    }

    OraLoaderConf.checkDeprecations(conf);
  }

  private static void configureSorting(Job job, LoaderMetadata loaderMetadata)
    throws OraLoaderException {

    // This comparator is set even when sorting ends up disabled, so an unsorted job still orders
    // map output by the grouping key.
    job.setSortComparatorClass(OraLoaderKey.GroupingComparator.class);

    Configuration conf = job.getConfiguration();
    if (!OraLoaderConf.getEnableSortedOutput(conf)) { return; }

    // Automatically disable sorting if no reduce is defined
    if ( (OraLoaderConf.getDegreeOfParallelism(conf) == null) &&
         (job.getNumReduceTasks() == 0) ) {
      OraLoaderConf.setEnableSortedOutput(conf, false);
      String msg =
        OraLoaderConf.PROPERTY.ENABLE_SORTING
          + " disabled: "
          + OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_SORT_ERROR)
        ;
      LOG.info(msg);
      return;
    }

    // Without an explicit sort key the table's primary key constraint is needed; with neither,
    // sorting is switched off.
    if ((OraLoaderConf.getSortKey(conf).isEmpty()) &&
        (!loaderMetadata.getDBMetadata().getTable().hasPrimaryConstraint())) {
      OraLoaderConf.setEnableSortedOutput(conf, false);
      String msg =
        OraLoaderConf.PROPERTY.ENABLE_SORTING
          + " disabled, no sorting key provided";
      LOG.info(msg);
      return;
    }

    // Configure key sorting and grouping

    job.setSortComparatorClass(OraLoaderKey.SortingKeyComparator.class);
    job.setGroupingComparatorClass(OraLoaderKey.GroupingComparator.class);
  }

  @Override
  public int run(String[] args) throws Exception {

    // Defaults are merged and logging configured before anything reads the configuration, so later
    // lookups see the bundled default values.
    final Configuration job0Conf = getConf();
    addOLHDefaultsToConf(job0Conf);
    Utils.configureLog4j(job0Conf);

    final String PLACEHOLDER = "";
    LOG.info(Product.getBanner(PLACEHOLDER));
    LOG.info(Product.getBuildInfo());
    LOG.trace("Entering run()");
    OraLoaderConf.LOG_RETENTION_POLICY logRetentionPolicy =
      OraLoaderConf.getLogRetentionPolicy(job0Conf);

    EXIT_CODE driverExitCode = null;
    // Credentials are read and removed from the driver configuration before Job.getInstance copies
    // it, so the job configuration is built without them; they are then written through the
    // SecureOutput opened for the job.
    HadoopConnectionConfig hcCreds =
      HadoopConnectionUtil.readAndClearHadoopConnectionConfig(job0Conf);
    Job job = Job.getInstance(job0Conf);
    Configuration conf = job.getConfiguration();
    // checkJob runs before the try block, so a configuration error throws without running post-job
    // hooks, log retention or binary cleanup.
    checkJob(conf);

    try (SecureOutput out = HadoopConnectionUtil.newSecureOutput(job)) {
      out.write(hcCreds);

      // If run(job) throws, driverExitCode stays null; null is not SUCCESS, so the log retention
      // step below treats the job as failed.
      driverExitCode = run(job);
      return driverExitCode.getValue();

    } finally {
      Collection<Runnable> hooks = getPostJobHooks(job0Conf);
      LOG.info("Got " + hooks.size() + " postJobHook(s)");
      // Each hook runs in its own try block, so one failing hook is logged and the rest still run.
      for (Runnable postJobHook : hooks) {
        if (LOG.isErrorEnabled()) {
          LOG.debug("Running postJobHook: "
            + MiscUtils.objectToString(postJobHook));
        }
        try {
          postJobHook.run();
        } catch (Exception ex) {
          LOG.error("Failed to run post-job hook", ex);
        }
      }

      // Clearing the per-thread list keeps hooks from one run from running again in a later run on
      // the same thread.
      clearPostJobHooks(job0Conf);
      applyLogRetentionPolicy(
        logRetentionPolicy, job, driverExitCode != EXIT_CODE.SUCCESS);

      try {
        Utils.removeUploadedOLHBinaries(job);
      } catch(Exception ex) {
        if (LOG.isErrorEnabled()) {
          LOG.error("Failed cleaning uploaded binaries", ex);
        }
      }

      OraLoaderConf.logOLHDefaultNumReduceWarning(
        LOG,
        /*use final configuration object*/
        job.getConfiguration()
      );
    }
  }

  /**
   * Decides whether the loader's log directory is deleted: NEVER deletes it, ALWAYS keeps it, and
   * ON_ERROR keeps it only when the job failed or the counters show skipped, rejected or
   * in-question rows. Sample-only runs never delete anything. Any exception, including the
   * INTERNAL error for an unexpected policy value, is caught and logged, so retention problems
   * never change the exit code.
   */
  private static void applyLogRetentionPolicy(
    OraLoaderConf.LOG_RETENTION_POLICY logRetentionPolicy,
    Job job,
    boolean jobFailed) {

    try {
      if (OraLoaderConf.isRunModeSampleOnly(job.getConfiguration())) {
        return;
      }

      switch(logRetentionPolicy) {
      case NEVER:
        break;

      case ON_ERROR:
        if (jobFailed || anyErrors(job.getCounters())) {
          // do not delete
          return;
        }
        // delete
        break;

      case ALWAYS:
        return;

      default:
        throw new OraLoaderException(OraLoaderException.CODE.INTERNAL);
      }

      deleteLogs(job);

    } catch (Exception ex) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Failed cleaning logs", ex);
      }
    }
  }

  /**
   * For online output formats the whole log directory is deleted. For file formats, if any .sql or
   * .ctl file is present, every other entry is deleted and those files and the directory are kept;
   * if none is present, the directory is deleted. The balancer report directory is deleted in
   * every case, using the file system of the log path.
   */
  private static void deleteLogs(Job job) throws IOException {
    Configuration cfg = job.getConfiguration();
    Path logPath = Utils.getOlhLogsDir(cfg);
    FileSystem fs = logPath.getFileSystem(cfg);

    if (fs.exists(logPath)) {

      boolean nonLogsFiles = false;

      // Online formats skip the scan, leaving nonLogsFiles false, so the directory is removed as a
      // whole below.
      if (!isOnlineOutputFormat(OraLoaderConf.getOutputFormatClassName(cfg))){

        // do not delete logs if plaintext information exists
        FileStatus[] logContent = fs.listStatus(logPath);
        for (FileStatus fstatus : logContent) {
          String baseName = fstatus.getPath().getName();
          if (baseName.endsWith(".sql") || baseName.endsWith(".ctl")) {
            nonLogsFiles = true;
            break;
          }
        }

        // Delete all files unless they end with .sql or .ctl,
        // whenever a non-zero number of scripts is found.
        if (nonLogsFiles) {
          for (FileStatus fstatus : logContent) {
            Path filePath = fstatus.getPath();
            String baseName = filePath.getName();
            if (baseName.endsWith(".sql") ||
                baseName.endsWith(".ctl")) {
              // do not delete
            } else {
              if (LOG.isDebugEnabled()) {
                LOG.debug("deleting " + filePath);
              }
              fs.delete(filePath, true);
            }
          }
        }
      }

      // do not remove the directory if plaintext files exist
      if (!nonLogsFiles) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("deleting " + logPath + " recursively");
        }
        fs.delete(logPath, true);
      }
    }

    Path balancerLogFilePath = BalancerConf.getJobReportDirPath(cfg);
    fs.delete(balancerLogFilePath, true);
    if (LOG.isDebugEnabled()) {
      LOG.debug("deleting " + balancerLogFilePath + " recursively");
    }
  }

  /**
   * Missing counters count as errors, so under ON_ERROR the logs are kept when the outcome cannot
   * be checked. Each counter is tested in turn and the first positive one returns true.
   */
  private static boolean anyErrors(Counters counters) {
    if (null == counters) {
      LOG.info("Hadoop counters not available");
      return true;
    }

    long skippedRecords =
      counters.findCounter(
        CounterManager.COUNTER.SKIPPED_RECORDS.getGroupDisplayName(),
        CounterManager.COUNTER.SKIPPED_RECORDS.getDisplayName()).getValue();

    if (skippedRecords > 0) {
      return true;
    }

    long dbofRowsRejected =
      counters.findCounter(
        CounterManager.COUNTER.DBOF_ROWS_REJECTED.getGroupDisplayName(),
        CounterManager.COUNTER.DBOF_ROWS_REJECTED.getDisplayName()).getValue();

    if (dbofRowsRejected > 0) {
      return true;
    }

    long dbofRowsInQuestion =
      counters.findCounter(
        CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getGroupDisplayName(),
        CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getDisplayName())
        .getValue();

    if (dbofRowsInQuestion > 0) {
      return true;
    }

    return false;
  }

  /**
   * The steps depend on each other in order: partitioning and sorting decisions fix the reducer
   * count, the reducer count decides whether sampling can run, and the sampler must finish before
   * the job is submitted because it adds its balancing plan to the same configuration.
   */
  private EXIT_CODE run(final Job job)
    throws IOException, OraLoaderException, ClassNotFoundException,
    InterruptedException {
    LoaderMetadata loaderMetadata = new LoaderMetadata(job);

    LOG.trace("setting job properties");
    job.setJarByClass(OraLoader.class);

    job.setReducerClass(OraLoaderReducer.class);

    job.setMapOutputKeyClass(OraLoaderKey.class);
    job.setMapOutputValueClass(OraLoaderRecord.OraRecordWritable.class);

    job.setMapperClass(OraLoaderMapper.class);
    job.setPartitionerClass(OraLoaderPartitioner.class);

    // Loading by partition only applies to partitioned tables, so it is turned off here whatever
    // the user set.
    if (!loaderMetadata.getDBMetadata().getTable().isPartitioned()) {
      OraLoaderConf.setLoadByPartition(job.getConfiguration(), false);
      String msg = OraLoaderConf.PROPERTY.LOAD_BY_PARTITION +
        " is disabled because table: "
        + loaderMetadata.getDBMetadata().getTable().getName()
        + " is not partitioned";
      LOG.info(msg);
    }

    // Automatically disable partitioning if no reduce is defined
    if ( (OraLoaderConf.getDegreeOfParallelism(job.getConfiguration()) == null)
      && (job.getNumReduceTasks() == 0) ) {
      OraLoaderConf.setLoadByPartition(job.getConfiguration(), false);
      String msg = OraLoaderConf.PROPERTY.LOAD_BY_PARTITION +
        " is disabled because " + OraLoaderConf.PROPERTY.REDUCE_TASKS + "=0";
      LOG.info(msg);
    }

    configureSorting(job, loaderMetadata);

    configureProjection(job, loaderMetadata);

    // Set the number of reduce tasks
    if (OraLoaderConf.getEnableSortedOutput(job.getConfiguration())
      || OraLoaderConf.getLoadByPartition(job.getConfiguration())) {

      Integer reduce = OraLoaderConf.getDegreeOfParallelism(job.getConfiguration());
      if (reduce != null) {
        job.setNumReduceTasks(reduce);
      } else if (
        OraLoaderConf.hasClusterWideNumReducesBeenUsed(job.getConfiguration())
          && job.getNumReduceTasks() > 64) {
          job.setNumReduceTasks(64);
          LOG.info("Reduce tasks truncated to 64. "
            + "For a higher value, set property \""
            + OraLoaderConf.PROPERTY.REDUCE_TASKS
            + "\" explicitly (-D, -conf), or use property \""
            + OraLoaderConf.PROPERTY.OLH_DEGREE_OF_PARALLELISM + "\".");
      }
    } else {
      // No sorting and no partitioning gives a map-only job: the degree of parallelism then limits
      // the number of grouped input splits, and the reducer count is forced to 0.
      Integer dop =
        OraLoaderConf.getDegreeOfParallelism(job.getConfiguration());
      if (dop != null) {
        GroupInputFormat.setInputFormat(job.getConfiguration());
        GroupInputFormat.setMaxSplits(job.getConfiguration(), dop);
      }

      if (job.getNumReduceTasks() > 0) {
        job.setNumReduceTasks(0);
        LOG.info("Reduce tasks set to 0 because of no partitioning or sorting. "
          + "Loading will be done in the map phase.");
      }
    }

    createMapperObjects(job, loaderMetadata);

    // A separate instance of the output format is created only to call its JobOutput hooks:
    // checkJobInput before submission and generateJobOutput afterwards.
    OutputFormat<?, ?> outputFormat = ReflectionUtils.newInstance(
      job.getOutputFormatClass(),
      job.getConfiguration());
    if (outputFormat instanceof JobOutput) {
      JobOutput jobOutput = (JobOutput) outputFormat;
      jobOutput.checkJobInput(job, loaderMetadata);
    }

    Utils.uploadOLHJarsToCache(job);

    // Sampler

    EXIT_CODE exitCode = EXIT_CODE.SUCCESS;
    final Configuration conf = job.getConfiguration();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Number of reduce tasks: " + job.getNumReduceTasks());
    }

    // With less than two reducers, disable sampler.
    if (job.getNumReduceTasks() < 2) {
      OraLoaderConf.setEnableSampling(conf, false);

      if (LOG.isWarnEnabled()) {
        LOG.warn("Sampler is disabled because the number of reduce tasks"
          + " is less than two. Job will continue without sampled information."
          );
      }
    }

    if (OraLoaderConf.getEnableSampling(conf)) {

      // configureSampling returns the prior values of the properties it changes for sampling; the
      // finally block below puts them back, unsetting those that were null.
      Map<String,String> preTunedProperties = configureSampling(conf);

      // Drops java.util.logging records whose message contains the counter-initialization warning;
      // all other records pass.
      Filter qLogFilter = new Filter() {

        @Override
        public boolean isLoggable(LogRecord record) {
          if (record.getMessage().contains("Can not initialize counter")) {
            return false;
          } else {
            return true;
          }
        }
      };
      // parquet-mr loggers whose counter warnings are filtered out
      Logger[] qLoggers =
        { Logger.getLogger("parquet.hadoop.ParquetRecordReader"),
          Logger.getLogger("org.apache.parquet.hadoop.ParquetRecordReader") };
      Filter[] oldFilters = new Filter[qLoggers.length];
      // The existing filters are saved so the finally block can restore each logger exactly as it
      // was.
      for (int i = 0; i < qLoggers.length; i++) {
        oldFilters[i] = qLoggers[i].getFilter();
        qLoggers[i].setFilter(qLogFilter);
      }

      long timeCkpt = System.currentTimeMillis();

      try {
        Balancer balancer = Balancer.createBalancer(conf);
        balancer.waitForCompletion();
        balancer.addBalancingPlan(conf);

      } catch (Exception e) {
        if (OraLoaderConf.getShowSamplerError(conf)) {
          e.printStackTrace();
        }
        OraLoaderConf.setEnableSampling(conf, false);
        job.setPartitionerClass(OraLoaderPartitioner.class);
        if (LOG.isWarnEnabled()) {
          LOG.warn("Sampler error: " + e.getMessage()
            + ". Job will continue without sampled information.");
        }
        exitCode = EXIT_CODE.SAMPLER_FAILURE;

      } finally {
        // Restore
        for (Map.Entry<String, String> entry : preTunedProperties.entrySet()) {
          String key = entry.getKey();
          String val = entry.getValue();
          if (null == val) {
            conf.unset(key);
          } else {
            conf.set(key, val);
          }
        }

        // Logging is configured again after the restore so the logger levels changed for sampling
        // are undone.
        Utils.configureLog4j(conf);
        for (int i = 0; i < qLoggers.length; i++) {
          qLoggers[i].setFilter(oldFilters[i]);
        }

        // Sampling is still enabled here only if the balancer succeeded, so the time is logged
        // only for a successful run.
        if (OraLoaderConf.getEnableSampling(conf)) {
          timeCkpt = System.currentTimeMillis() - timeCkpt;
          LOG.info("Sampling time=" + MiscUtils.formatMilliseconds(timeCkpt)
            + " (" + timeCkpt + " ms)");
        }
      }
    }

    // Sample-only mode stops after sampling and returns its exit code without submitting the job.
    if (OraLoaderConf.isRunModeSampleOnly(job.getConfiguration())) {
      LOG.info("This job is sample-only, not submitting OraLoader job "
        + job.getJobName());
      return exitCode;
    }

    if (OraLoaderConf.getEnablePBJobReport(conf)) {
      Balancer.configureCountingReducer(conf);
    }

    // MR Job

    long timestampMRStart = System.currentTimeMillis();

    // OraLoader job
    EXIT_CODE jobExitCode = monitorAndPrintJob(job,
      getEnabledJobStoppers(job.getConfiguration()));

    // Report

    long timestampMREnd = System.currentTimeMillis();

    if (outputFormat instanceof JobOutput) {
      JobOutput jobOutput = (JobOutput) outputFormat;
      jobOutput.generateJobOutput(job, loaderMetadata);
    }

    // The balancer report is saved when a report was requested or sampling succeeded.
    if (OraLoaderConf.getEnablePBJobReport(conf)
        || OraLoaderConf.getEnableSampling(conf)) {
      Balancer.saveAuto(job, OraLoaderConf.getEnablePBJobReport(conf));
    }

    // A failure while writing the report is logged and swallowed, so it never changes the exit
    // code of the job.
    try {
      Report.writeFinalReport(job,
        loaderMetadata,
        timestampMRStart,
        timestampMREnd);
    } catch (Throwable t) {
      LOG.error("Error creating report file", t);
    }

    Utils.moveFromCacheToLogsDir(job, OraLoaderConf.PROPERTY.CACHE_TABLE_METADATA_FILE,
                                 "tableMetadata.xml");

    // cleanup
    FSLogger.cleanup(job);

    return jobExitCode;
  }

  /**
   * Prepares the configuration for the balancer: the MapReduce API, the loader's key-load class,
   * local run mode unless distributed is requested, range chopping when output is sorted, and
   * sampler limits copied from the loader's own properties. Only four properties are recorded for
   * restoring (the bad-record log flag, the log4j prefix and two reader logger levels); the
   * balancer settings stay in the configuration after sampling.
   */
  private Map<String,String> configureSampling(Configuration conf) {
    Map<String,String> preTunedProperties = new HashMap<String,String>();

    conf.setBoolean(BalancerConf.Property.USE_MAPREDUCE_API.toString(), true);

    conf.setClass(BalancerConf.Property.KEYLOAD_CLASS.toString(),
      OraLoaderKeyLoad.class, KeyLoad.class);

    String balancerRunMode = BalancerConf.Property.RUN_MODE.toString();
    // Any run mode other than distributed, including none, is replaced by forceLocal.
    if (!"distributed".equals(conf.get(balancerRunMode))) {
      conf.set(balancerRunMode, "forceLocal");
    }

    // Hide log file for bad records while sampling
    String logBadRecordsProp =
      OraLoaderConf.PROPERTY.LOG_BAD_RECORDS.toString();
    preTunedProperties.put(logBadRecordsProp,
      conf.get(logBadRecordsProp));
    conf.setBoolean(logBadRecordsProp, false);

    // OLR setup
    if (OraLoaderConf.getEnableSortedOutput(conf)) {
      conf.setEnum(BalancerConf.Property.CHOPPING_STRATEGY.toString(),
        BalancerConf.ChoppingStrategy.RANGE);
    }
    conf.set(BalancerConf.Property.MAX_LOAD_FACTOR.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_MAX_LOAD_FACTOR.toString()));
    conf.set(BalancerConf.Property.LOAD_CI.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_LOAD_CI.toString()));
    conf.set(BalancerConf.Property.MAX_PCT_SAMPLES.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_MAX_SAMPLES_PCT.toString()));
    conf.set(BalancerConf.Property.HINT_MAX_SPLIT_SIZE.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_HINT_SPLIT_SIZE.toString()));
    conf.set(BalancerConf.Property.HINT_NUM_MAP_TASKS.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_HINT_NUM_MAPS.toString()));
    conf.set(BalancerConf.Property.NUM_THREADS.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_NUM_THREADS.toString()));
    conf.set(BalancerConf.Property.MIN_NUM_SPLITS.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_MIN_SPLITS.toString()));
    conf.set(BalancerConf.Property.MAX_SAMPLER_HEAP_BYTES.toString(),
      conf.get(OraLoaderConf.PROPERTY.SAMPLER_MAX_HEAP_BYTES.toString()));

    // Balancer jars are removed from the application classpath before the sampler runs; that
    // change is not recorded for restoring.
    resetMrClasspath(conf);

    // Normalize logging properties.
    String log4jPropertyPrefix =
        OraLoaderConf.PROPERTY.LOG4J_PROPERTY_PREFIX.toString();
    preTunedProperties.put(log4jPropertyPrefix,
        conf.get(log4jPropertyPrefix));
    conf.set(log4jPropertyPrefix, "log4j.logger");

    final String loggerHiveParquet1 =
        "log4j.logger.org.apache.hadoop.hive.ql.io.parquet.read.ParquetRecordReaderWrapper";
    preTunedProperties.put(loggerHiveParquet1, conf.get(loggerHiveParquet1));
    conf.set(loggerHiveParquet1, "ERROR");

    final String loggerHiveParquet2 =
        "log4j.logger.org.apache.hadoop.hive.ql.io.parquet.ParquetRecordReaderBase";
    preTunedProperties.put(loggerHiveParquet2, conf.get(loggerHiveParquet2));
    conf.set(loggerHiveParquet2, "ERROR");

    Utils.configureLog4j(conf);
    return preTunedProperties;
  }

  /**
   * Splits the comma-separated application classpath and drops each entry whose trimmed text
   * matches the balancer jar pattern (a property, with a default pattern), keeping the other
   * entries untrimmed and in order. For example "a.jar,b.jar," with b.jar matching becomes
   * "a.jar,"; the trailing comma is appended again because split drops trailing empty entries. The
   * property is rewritten only when something was removed, and nothing happens if it is unset.
   */
  private static void resetMrClasspath(Configuration conf) {
    // Remove entries matching the balancer jar pattern from the
    // MR application classpath.
    String mrClasspathSaved = conf.get("mapreduce.application.classpath");
    if (null == mrClasspathSaved) {
      return;
    }
    String defPattern = "/opt/oracle/orabalancer.*/jlib/.*";
    String prop =
      OraLoaderConf.PROPERTY.BALANCER_JAR_PATTERN.toString();
    String balancerJarPattern = conf.get(prop, defPattern);
    boolean modified = false;
    boolean sep = false;
    StringBuilder mrClasspathModified =
      new StringBuilder(mrClasspathSaved.length());
    for (String entry : mrClasspathSaved.split(",")) {
      if (!entry.trim().matches(balancerJarPattern)) {
        // sep goes true after the first kept entry, so commas are only placed between kept entries
        // and a removed first entry leaves no leading comma.
        if (sep) {
          mrClasspathModified.append(',');
        } else {
          sep=true;
        }
        mrClasspathModified.append(entry);
      } else {
        modified = true;
      }
    }
    if (mrClasspathSaved.endsWith(",")) {
      mrClasspathModified.append(',');
    }
    String mrClasspathNew = mrClasspathModified.toString();
    if (modified) {
      String cfg = "mapreduce.application.classpath";
      conf.set(cfg, mrClasspathNew);
      LOG.info("Removing orabalancer jars from " + cfg);
      LOG.info("Old: " + mrClasspathSaved);
      LOG.info("New: " + mrClasspathNew);
    }
  }

  /**
   * Any failure while creating the mapper objects is rethrown as a configuration error, keeping
   * the original cause and message.
   */
  private void createMapperObjects(Job job, LoaderMetadata loaderMetadata)
      throws OraLoaderException {
    try {
      OraLoaderMapper.createMapperObjects(job, loaderMetadata);
    } catch (OraLoaderException ex) {
      throw new OraLoaderException(
        OraLoaderException.CODE.OLH_CONFIG,
        ex.getCause(),
        OraLoaderMessage.MSG.OLH_CONFIG_INITIALIZE,
        ex.getMessage());
    }
  }

  /**
   * Stores the input names of the columns to load, in the table's column order, as one
   * comma-joined list of referenced fields.
   */
  private void configureProjection(Job job, LoaderMetadata metadata) {
    Collection<Column> columnsToLoad = metadata.getDBMetadata().getTable().getColumnsToLoad();
    String [] inputNames = new String[columnsToLoad.size()];
    int i = 0;
    for (Column c : columnsToLoad) {
      inputNames[i++] = c.getInputName();
    }
    String names = StringUtils.arrayToString(inputNames);
    OraLoaderConf.setReferencedFields(job.getConfiguration(), names);
  }

  /**
   * Submits the job and polls it every second until it completes. While it is in PREP state
   * nothing is checked; after that each poll evaluates the stoppers until one fires, updates the
   * progress value, and logs progress only when the formatted text changes. Once complete, the
   * counters fill the payload, failed and loaded counts; if they are null, those values keep their
   * previous contents.
   */
  private EXIT_CODE monitorAndPrintJob(Job job, JobStopper[] jobStoppers)
    throws IOException, ClassNotFoundException, InterruptedException {
    EXIT_CODE exitCode = EXIT_CODE.SUCCESS;

    // Submit job

    LOG.info("Submitting OraLoader job " + job.getJobName());

    String lastReport = null;
    boolean stoppingCond = false;

    final boolean isMapOnlyJob = job.getNumReduceTasks() == 0;
    job.submit();
    boolean inPrepState = true;
    while (!job.isComplete()) {
      Thread.sleep(1000);

      // Skip polling while the job is still in PREP state; stop checking
      // once it has left it or the API is not available.
      if (inPrepState) {
        try {
          inPrepState = job.getStatus().getState() == JobStatus.State.PREP;
        } catch (NoSuchMethodError e) {
          inPrepState = false;
        }
      }
      if (inPrepState) { continue; }

      // Kill the job on the first stopping condition met
      if (jobStoppers.length > 0) {
        // Stoppers are evaluated only until the first one fires; after killJob the loop keeps
        // polling until the job reports completion, and the exit code of that stopper is kept.
        if (!stoppingCond) {
          Counters counters = job.getCounters();
          if (null != counters) {
            for (JobStopper stopper : jobStoppers) {
              if (stopper.evalStoppingCondition(counters, job)) {
                job.killJob();
                stoppingCond = true;
                exitCode = stopper.getExitCode();
                break;
              }
            }
          }
        }
      }
      float mapProgress = job.mapProgress();
      float reduceProgress = job.reduceProgress();
      if (isMapOnlyJob) {
        updateMapOnlyProgress(mapProgress);
      } else {
        updateMRProgress(mapProgress, reduceProgress);
      }
      String report = String.format("map %s reduce %s",
        StringUtils.formatPercent(mapProgress, 0),
        StringUtils.formatPercent(reduceProgress, 0));
      if (!report.equals(lastReport)) {
        lastReport = report;
        LOG.info(report);
      }
    }

    // Job complete, print job report

    LOG.info("Job complete: " + job.getJobName() + " (" + job.getJobID() + ")");
    Counters counters = job.getCounters();
    LOG.info(counters);

    if (counters != null) {
      setPayloadSize(counters);
      setFailedRowCount(counters);
      setLoadedRowCount(counters, isMapOnlyJob);
    }

    // In case there was not an error, and job was not killed, but MR failed
    if (exitCode == EXIT_CODE.SUCCESS && !job.isSuccessful()) {
      exitCode = EXIT_CODE.JOB_CLIENT_FAILURE;
    }

    return exitCode;
  }

  /**
   * Exit codes returned by run and passed to System.exit by main; the numeric values 0 to 4 are
   * the public contract.
   */
  public static enum EXIT_CODE {
    /**
     * Success, no errors.
     */
    SUCCESS(0, "success"),
    /**
     * MR job failure.
     */
    JOB_CLIENT_FAILURE(1, "MR job failure"),
    /**
     * The number of bad records exceeds the specified threshold.
     */
    ERROR_LIMIT_EXCEEDED(2, "number of bad records exceeded threshold"),
    /**
     * Sampler failure.
     */
    SAMPLER_FAILURE(3, "sampler failure"),
    /**
     * Uncaught exception from the OraLoader driver.
     */
    UNCAUGHT_EXCEPTION(4, "driver failure");

    EXIT_CODE(int value, String description) {
      this.value = value;
      this.description = description;
    }

    public int getValue() { return value; }

    /**
     * @param exitCode OraLoader exit code
     * @return a human description of this exit code
     */
    public static String getDescription(int exitCode) {
      String result = "unknown exit code";
      for (EXIT_CODE obj : values()) {
        if (exitCode == obj.value) {
          result = obj.description;
          break;
        }
      }
      return result;
    }

    final int value;
    final String description;
  }

  /**
   * A condition checked against running job counters. isEnabled is called once while the stoppers
   * are collected, before any call to evalStoppingCondition, so it can also read its settings from
   * the configuration.
   */
  public interface JobStopper {
    boolean isEnabled(Configuration conf);
    boolean evalStoppingCondition(Counters counters, Job job);
    EXIT_CODE getExitCode();
  }

  /**
   * Kills the job when bad records plus rejected records pass the reject limit. The limit is read
   * in isEnabled, so it must be called first, and a negative limit disables the stopper.
   */
  private static class RejectLimitJobStopper implements JobStopper {
    long rejectLimit;

    @Override
    public boolean isEnabled(Configuration conf) {
      rejectLimit = OraLoaderConf.getRejectLimit(conf);
      return rejectLimit >= 0;
    }

    @Override
    public boolean evalStoppingCondition(Counters counters, Job job) {
      if (null == counters) { return false; }
      long badRecordsCount = counters.findCounter(
        CounterManager.COUNTER.SKIPPED_RECORDS.getGroupDisplayName(),
        CounterManager.COUNTER.SKIPPED_RECORDS.getDisplayName()).getValue();
      long rejectedRecordsCount =
        counters.findCounter(
          CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getGroupDisplayName(),
          CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getDisplayName())
          .getValue();

      // Both the estimated and the counted rejected records are added to the total.
      rejectedRecordsCount +=
        counters.findCounter(
          CounterManager.COUNTER.REJECTED_RECORDS.getGroupDisplayName(),
          CounterManager.COUNTER.REJECTED_RECORDS.getDisplayName()).getValue();

      // The test is strictly greater: with limit 10, 4 skipped plus 3 estimated plus 3 rejected
      // makes 10 and the job continues, while with limit 0 a single bad record stops it.
      if ((badRecordsCount + rejectedRecordsCount) > this.rejectLimit) {
        LOG.error("RejectLimit exceeded. Aborting job " + job.getJobName() +
          " (" + job.getJobID() + ")");
        return true;
      }
      return false;
    }

    @Override
    public EXIT_CODE getExitCode() { return EXIT_CODE.ERROR_LIMIT_EXCEEDED; }
  }

  /**
   * The candidate list has a single stopper type; only those whose isEnabled returns true are
   * returned, so an empty array means no early stopping.
   */
  private JobStopper[] getEnabledJobStoppers(Configuration conf) {
    List<JobStopper> ret = new ArrayList<JobStopper>();
    for (JobStopper stopper : new JobStopper[] {
        new RejectLimitJobStopper() }) {
      if (stopper.isEnabled(conf)) { ret.add(stopper); }
    }
    return ret.toArray(new JobStopper[0]);
  }

  private static void checkOlhHomeProperty(final Configuration conf)
    throws OraLoaderException {
    // An empty configured home falls back to the trimmed OLH_HOME environment variable, and the
    // value found is written back into the configuration; an unset or blank variable throws.
    if (0 == OraLoaderConf.getOlhHome(conf).length()) {
      String olhHomeEnv = System.getenv("OLH_HOME");
      if (null != olhHomeEnv && 0 != olhHomeEnv.trim().length()) {
        OraLoaderConf.setOlhHome(conf, olhHomeEnv.trim());

      } else {
        LOG.error("OLH_HOME not specified in conf or environment");
        throw new OraLoaderException(
          OraLoaderException.CODE.OLH_CONFIG,
          OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
          OraLoaderConf.PROPERTY.OLH_HOME.toString()
        );
      }
    }
  }

  private static void checkClasspath(Configuration conf)
    throws OraLoaderException {
    // Enforcement is optional; when it is on, each of the three core classes must have been loaded
    // from its jar under the jlib directory of the loader home.
    if (!OraLoaderConf.getEnforceClasspath(conf)) {
      return;
    }
    // $OLH_HOME/jlib
    File olhJlibDir = new File(OraLoaderConf.getOlhHome(conf), "jlib");
    // Check for self
    checkClassComesFromJar(OraLoader.class, new File(olhJlibDir, "oraloader.jar"));
    // Check for ora-hadoop-common
    checkClassComesFromJar(MiscUtils.class, new File(olhJlibDir, "ora-hadoop-common.jar"));
    // Check for orabalancer.jar
    checkClassComesFromJar(Balancer.class, new File(olhJlibDir, "orabalancer.jar"));
  }

  /**
   * Compares the jar a class was loaded from with the expected jar file. A class with no jar
   * location counts as unexpected, an I/O error during the comparison becomes an IO_ERROR, and a
   * mismatch throws with the class name and both paths.
   */
  private static void checkClassComesFromJar(Class<?> clazz, File jar)
    throws OraLoaderException {
    File classJar = MiscUtils.getJarAsFile(clazz);
    /*
     * Check if jar came from where we expected it to come.
     */
    boolean unexpected;
    try {
      unexpected = classJar == null || !MiscUtils.isSameFile(classJar, jar);
    } catch (IOException e) {
      throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e);
    }
    if (unexpected) {
      /*
       * Jar did not come from where we expected it to come. Throw error
       * explaining the problem.
       */
      throw new OraLoaderException(
        OraLoaderException.CODE.GENERIC,
        OraLoaderMessage.MSG.OLH_CLASSPATH_UNEXPECTED_JAR_LOCATION,
        clazz.getName(),
        jar,
        classJar);
    }
  }

  /*
   * properties in destination without any previous setting will be allocated
   * default properties from "oraloader-conf.xml".
   */
  public static void addOLHDefaultsToConf(Configuration conf) {
    // The defaults object loads no Hadoop resources, so iterating it yields only the entries from
    // the bundled file, and setIfUnset lets every value already in conf win.
    Configuration defaults = new Configuration(false);    // no predefined core parameters
    defaults.addResource(OraLoader.class.getResource("oraloader-conf.xml"));
    for (Map.Entry<String, String> entry: defaults) {
      conf.setIfUnset(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Entry point for the driver.
   * @param args command-line arguments
   */
  public static void main(String[] args) {
    // Any Throwable, including one from ToolRunner argument parsing, is printed and mapped to
    // UNCAUGHT_EXCEPTION (4).
    int exitCode;
    try {
      System.out.print(Product.getBanner(""));

      // Set the Hadoop OLH default cluster-wide number of reduces
      final Configuration conf = new Configuration();
      // The loader's default reducer count is set before ToolRunner applies the command-line
      // options, so the user's -D values can still override it.
      OraLoaderConf.setOLHDefaultNumReduces(conf);
      exitCode = ToolRunner.run(conf, new OraLoader(), args);
    } catch (Throwable t) {
      t.printStackTrace();
      exitCode = EXIT_CODE.UNCAUGHT_EXCEPTION.getValue();
    }

    if (LOG.isInfoEnabled()) {
      LOG.info(
        "Oracle Loader for Hadoop exit code: "
          + exitCode
          + " ("
          + EXIT_CODE.getDescription(exitCode)
          + ")"
        );
    }
    // The process exits with the numeric value of the exit code, or with the int returned by run.
    System.exit(exitCode);
  }
}
