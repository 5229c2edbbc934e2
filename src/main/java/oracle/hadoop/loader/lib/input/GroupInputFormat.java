/*
 * Wraps the input format named in the job configuration so that its input is grouped into at most
 * maxSplits GroupInputSplits, each read by one mapper. At setup, setInputFormat moves the
 * configured format class into an inner property and puts this class in its place; getSplits and
 * createRecordReader later read that inner class back. getSplits chooses how to list the input by
 * inner format: Avro files are listed directly, text input supplies no listing, Hive tables go
 * through Hive2AvroGlue, and any other format has its own splits wrapped under fake paths with
 * made-up file statuses. TargetCombineFileInputFormat combines the listing into CombineFileSplits,
 * and each one becomes a GroupInputSplit through a SplitMaker that turns paths and byte ranges
 * back into real splits.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.HiveUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.RCFileInputFormat;
import org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcInputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Split input files into sub-lists, each to be processed by an individual mapper.
 *
 * @see TargetCombineFileInputFormat for details
 */
public class GroupInputFormat<K,V> extends InputFormat<K, V>
{
  // sub-key for OraLoader input property
  protected final static String PROPERTY_BASE =
    "oracle.hadoop.loader.input.group";

  /**
   * Holds the class name of the wrapped format; written by setInnerInputFormat and read by
   * getInnerInputFormatClass.
   */
  public final static String PROPERTY_INNER_INPUTFORMAT_CLASS =
    PROPERTY_BASE + ".innerInputFormatClass";

  /**
   * Upper bound on the number of grouped splits; getMaxSplits rejects any value below 1.
   */
  public final static String PROPERTY_MAX_SPLITS =
    PROPERTY_BASE + ".maxSplits";

  protected static final Log LOG = LogFactory.getLog(GroupInputFormat.class);

  @Override
  public List<InputSplit> getSplits(JobContext context)
    throws IOException, InterruptedException
  {
    Configuration conf = context.getConfiguration();
    // Fails with an IOException before any listing work if the property is missing or below 1.
    int maxSplits = getMaxSplits(conf);
    if (LOG.isDebugEnabled())
      LOG.debug("MaxSplits = " + maxSplits);

    TargetCombineFileInputFormat.SplitMaker splitMaker;

    // Null when the inner property is unset or its class cannot be loaded; both cases end in the
    // RuntimeException below.
    InputFormat<K, V> inputFormat = getInnerInputFormat(conf);
    if (null == inputFormat)
      throw
        new RuntimeException(OraLoaderMessage.
                             getString(OraLoaderMessage.MSG.INTERNAL_ERROR,
                                       "input format not set"));

    TargetCombineFileInputFormat<K, V> tcif =
      TargetCombineFileInputFormat.getInstance();

    // list input files and their sizes, to be given to setListStatus
    List<FileStatus> listStatus;

    Class<? extends InputFormat> inputFormatClass = inputFormat.getClass();
    // Exact class comparison, so a subclass of AvroInputFormat does not take this branch, while
    // the TextInputFormat check below uses instanceof and does accept subclasses.
    if (inputFormatClass == AvroInputFormat.class)
    {
      listStatus = ((AvroInputFormat)inputFormat).listStatus(context);
      splitMaker = new TargetCombineFileInputFormat.FileSplitMaker();
    }
    else if (inputFormat instanceof TextInputFormat)
    {
      // No listing is supplied for text input; combined pieces are later cut into plain file
      // splits by FileSplitMaker.
      listStatus = null;
      splitMaker = new TargetCombineFileInputFormat.FileSplitMaker();
    }
    else if (inputFormatClass == HiveToAvroInputFormat.class)
    {
      // The same glue object both lists and makes splits, because makeSplit looks up the per-path
      // partition data that its listStatus call stored.
      Hive2AvroGlue glue = new Hive2AvroGlue();
      listStatus = glue.listStatus(context);
      splitMaker = glue;
    }
    else
    {
      // other input formats make their own splits; give each a fake path

      List<org.apache.hadoop.mapreduce.InputSplit> splits =
        inputFormat.getSplits(context);

      if (LOG.isDebugEnabled())
        LOG.debug("inner splits: " + splits);

      // map of fake path and its premade split
      Map<Path, org.apache.hadoop.mapreduce.InputSplit> map =
        new HashMap<Path, org.apache.hadoop.mapreduce.InputSplit>(splits.size());

      // list of fake path and its size
      listStatus = new ArrayList<FileStatus>(splits.size());

      // Each inner split stands in as one pseudo-file, so the combiner can group premade splits
      // the same way it groups files.
      for (org.apache.hadoop.mapreduce.InputSplit s: splits)
      {
        // map.size() is read before the put, so indices run 0, 1, 2 and so on; three inner splits
        // become fake_path_0.gz, fake_path_1.gz and fake_path_2.gz, which are unique within this
        // call.
        Path p = getFakeStatusPath(map.size());
        map.put(p, s);
        listStatus.add(getFakeStatus(p, s));
      }
      // Maps each fake path back to the premade split it stands for when the combined splits are
      // converted.
      splitMaker = new TargetCombineFileInputFormat.PremadeSplitMaker(map);
    }

    // The listing must be set before getSplits, which groups the statuses given here.
    tcif.setListStatus(listStatus);
    List<InputSplit> combineFileInputSplits = tcif.getSplits(context, maxSplits);
    // convert CombineFileSplit into GroupInputSplit
    List<InputSplit> groupInputSplits =
      new ArrayList<InputSplit>(combineFileInputSplits.size());
    for (InputSplit combineFileInputSplit : combineFileInputSplits)
    {
      // The cast relies on the combiner returning CombineFileSplit instances; splitMaker rebuilds
      // the real inner splits from each combined path and range.
      GroupInputSplit gis =
        TargetCombineFileInputFormat.
        makeInputSplitGroup(conf, (CombineFileSplit)combineFileInputSplit,
                            splitMaker);
      if (LOG.isDebugEnabled())
        LOG.debug("GroupInputSplit: " + gis);
      groupInputSplits.add(gis);
    }

    if (LOG.isDebugEnabled())
      LOG.debug("#GroupInputSplits: " + groupInputSplits.size());

    return groupInputSplits;
  } // getSplits


  /**
   * Returns false and leaves conf untouched when no input format is configured. The inner property
   * is written from the original value before that value is overwritten with this class, so the
   * order of the two sets matters.
   */
  @SuppressWarnings("unchecked")
  public static boolean setInputFormat(Configuration conf)
  {
    String ifClassName =
      conf.get(OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS.toString());
    if (MiscUtils.isNullOrEmpty(ifClassName))
    {
      LOG.debug("Input format class not set");
      return false;
    }
    setInnerInputFormat(conf, ifClassName);
    conf.set(OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS.toString(),
             GroupInputFormat.class.getName());
    return true;
  }
  
  @SuppressWarnings("unchecked")
  public static void setInnerInputFormat(Configuration conf, String ifClassName)
  {
    conf.set(PROPERTY_INNER_INPUTFORMAT_CLASS, ifClassName);
  }

  /**
   * Returns a new instance each call, created by ReflectionUtils, which also passes conf to
   * instances that are Configurable; null when the class is unknown.
   */
  @SuppressWarnings("unchecked")
  static <K,V> InputFormat<K,V> getInnerInputFormat(Configuration conf)
  {
    Class inputFormatClass = getInnerInputFormatClass(conf);
    if (null == inputFormatClass)
      return null;
    return (InputFormat<K,V>)
      ReflectionUtils.newInstance(inputFormatClass, conf);
  }
  
  @SuppressWarnings("unchecked")
  static <K,V> Class<? extends InputFormat<K,V>>
    getInnerInputFormatClass(Configuration conf)
  {
    String ifClassName = conf.get(PROPERTY_INNER_INPUTFORMAT_CLASS);
    if (ifClassName == null)
    {
      LOG.debug("Inner input format class not set");
      return null;
    }

    // getClassByNameOrNull returns null instead of throwing, so an unloadable name is treated the
    // same as an unset one.
    Class c = conf.getClassByNameOrNull(ifClassName);
    if (c == null)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("Class " + ifClassName + " not found");
      return null;
    }
    return c;
  }

  @SuppressWarnings("unchecked")
  public static void setMaxSplits(Configuration conf, int maxSplits)
  {
    conf.setInt(PROPERTY_MAX_SPLITS, maxSplits);
  }

  @SuppressWarnings("unchecked")
  public static int getMaxSplits(Configuration conf) throws IOException
  {
    // The default of -1 makes a missing property fail the check below, as do 0 and negative
    // values.
    int maxSplits = conf.getInt(PROPERTY_MAX_SPLITS, -1);
    if (maxSplits < 1)
      throw new IOException(OraLoaderMessage.
                            getString(OraLoaderMessage.MSG.
                                      OLH_CONFIG_INVALID_PROPERTY,
                                      PROPERTY_MAX_SPLITS));
    return maxSplits;
  }

  @Override
  public RecordReader<K,V>
    createRecordReader(InputSplit split, TaskAttemptContext context)
    throws IOException, InterruptedException
  {
    // The inner class is resolved from the task configuration each call; the reader creates inner
    // format instances itself as it moves through the sub-splits.
    Class<? extends InputFormat<K, V>> inputFormatClass =
      getInnerInputFormatClass(context.getConfiguration());
    return new GroupRecordReader<K,V>(inputFormatClass);
  }

  /**
   * Builds a fake path, ending in .gz, for the given index.
   */
  private static Path getFakeStatusPath(Integer suffix)
  {
    // Builds a relative path, so suffix 3 gives "fake_path_3.gz".
    return new Path("fake_path_" + suffix + ".gz");
  }

  /**
   * Overload for new API splits; the one below takes old mapred splits, and both forward only
   * length and locations.
   */
  private static LocatedFileStatus getFakeStatus(Path p, InputSplit any)
    throws IOException, InterruptedException
  {
    return getFakeStatus(p, any.getLength(), any.getLocations());
  }

  @SuppressWarnings("unchecked")
  private static LocatedFileStatus getFakeStatus
    (Path p, org.apache.hadoop.mapred.InputSplit any)
    throws IOException, InterruptedException
  {
    return getFakeStatus(p, any.getLength(), any.getLocations());
  }

  private static LocatedFileStatus getFakeStatus
    (Path p, long length, String[] locations) throws IOException, InterruptedException
  {
    // Replication is the host count, but never below 1; hosts {a, b, c} give 3, while null or
    // empty hosts give 1.
    int replicationFactor = 1;
    if (locations != null)
      replicationFactor = Math.max(locations.length, 1);

    // Block size equals the length, so the fake file is a single block; its modification time is 0
    // and it is not a directory.
    FileStatus fileStatus =
      new FileStatus(length, false, replicationFactor, length, 0, p);

    // One block spanning the whole length, with no names and the split's hosts, so locality hints
    // from the premade split carry over to the combiner.
    BlockLocation blockLocation =
      new BlockLocation(null, locations, 0, length);

    return new LocatedFileStatus(fileStatus,
                                 new BlockLocation[] {blockLocation});
  }

  /**
   * Glue that lets HiveToAvroInputFormat's splits be combined by
   * TargetCombineFileInputFormat.
   */
  static class Hive2AvroGlue extends HiveToAvroInputFormat
    implements TargetCombineFileInputFormat.SplitMaker<HiveInputSplit>
  {
    /**
     * Maps every listed path, real or fake, to its partition data; makeSplit needs an entry for
     * each path it is given.
     */
    Map<Path, PartitionInfo> path2PartitionInfo;
    /**
     * Filled only for formats that keep their own splits, keyed by the fake path that stands for
     * each split.
     */
    Map<Path, org.apache.hadoop.mapred.InputSplit> fakePath2PremadeSplit;
    /**
     * Created fresh by listStatus, so addSplits can only append to it during a listStatus call.
     */
    List<FileStatus> fileStatusList;

    Hive2AvroGlue()
    {
      path2PartitionInfo = new HashMap<Path, PartitionInfo>();
      fakePath2PremadeSplit =
        new HashMap<Path, org.apache.hadoop.mapred.InputSplit>();

    }

    /**
     * Return the list of FileStatus collected while running getSplits().
     */
    List<FileStatus> listStatus(JobContext job)
      throws InterruptedException, IOException
    {
      fileStatusList = new ArrayList<FileStatus>();
      // The returned splits are discarded; only the statuses and maps filled by addSplits during
      // this call are kept.
      this.getSplits(job);
      return fileStatusList;
    }

    @Override
    public HiveInputSplit makeSplit(Path path, long offset, long length)
      throws IOException
    {
      // Regular formats get a FileSplit for exactly the combined byte range with no host list;
      // other formats ignore offset and length and reuse the premade split stored under the fake
      // path.
      PartitionInfo pi = path2PartitionInfo.get(path);

      org.apache.hadoop.mapred.InputSplit inputSplit;
      if (pi.canUseRegularFileSplits)
      {
        inputSplit = new FileSplit(path, offset, length, (String[]) null);
      }
      else
      {
        inputSplit = fakePath2PremadeSplit.get(path);
        if (null == inputSplit)
          throw new RuntimeException("internal error");
      }

      // Every split is wrapped with its partition's job, metastore objects and properties, so the
      // reader can handle each partition with its own settings.
      return new HiveInputSplit(pi.fakeMapredJob, pi.hiveMetaStorePartition,
                                    pi.hiveMetaStoreTable,
                                    pi.storageHandlerJobProperties, inputSplit);
    }

    @Override
    protected void addSplits(JobConf fakeMapredJob,
                             List<InputSplit> splits,
                             Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>>
                             mapredIFClass, Path[] paths, Partition part,
                             Table tab, Configuration hiveConf, int curDepth)
      throws IOException, InterruptedException
    {
      // Points the per-partition job at this partition's paths, so the listings below cover only
      // them.
      FileInputFormat.setInputPaths(fakeMapredJob, paths);
      // One PartitionInfo is shared by all paths of the partition; the flag set in each branch
      // applies to all of them.
      PartitionInfo pi = new PartitionInfo(fakeMapredJob, part, tab, hiveConf);

      if (LOG.isDebugEnabled())
        LOG.debug("mapredIFClass: " + mapredIFClass.getName());

      // formats whose files are read through regular file splits
      if (mapredIFClass == AvroContainerInputFormat.class
          || mapredIFClass == MapredParquetInputFormat.class
          || RCFileInputFormat.class.equals(mapredIFClass)
          || (mapredIFClass == OrcInputFormat.class
              // full ACID ORC tables use the inner format's own splits
              && !HiveUtils.isFullAcidTable(tab))
          )
      {
        pi.setCanUseRegularFileSplits(true);
        for (FileStatus fs:getMapredFileInputFormatListStatus(fakeMapredJob))
        {
          path2PartitionInfo.put(fs.getPath(), pi);
          fileStatusList.add(fs);
        }
      }
      else if (SequenceFileInputFormat.class.equals(mapredIFClass))
      {
        pi.setCanUseRegularFileSplits(true);
        FakeSequenceFileInputFormat sf = new FakeSequenceFileInputFormat();
        for (FileStatus fs : sf.listStatus(fakeMapredJob))
        {
          path2PartitionInfo.put(fs.getPath(), pi);
          fileStatusList.add(fs);
        }

      }
      else if (mapredIFClass == org.apache.hadoop.mapred.TextInputFormat.class)
      {
        pi.setCanUseRegularFileSplits(true);
        FakeTextInputFormat tf = new FakeTextInputFormat();
        for (FileStatus fs : tf.listStatus(fakeMapredJob))
        {
          path2PartitionInfo.put(fs.getPath(), pi);
          fileStatusList.add(fs);
        }
      }
      else
      {
        pi.setCanUseRegularFileSplits(false);
        // Any other format makes its own splits, with a hint of 1 split, and each split is kept
        // whole under a fake path.
        org.apache.hadoop.mapred.InputFormat<?, ?> mapredIF =
          ReflectionUtils.newInstance(mapredIFClass, fakeMapredJob);

        // keep the inner format's own splits, each under a fake path
        for (org.apache.hadoop.mapred.InputSplit s: mapredIF.getSplits(fakeMapredJob, 1))
        {
          // Indices come from the shared list size, which also counts real files and earlier
          // partitions; with 5 statuses already listed, the next path is fake_path_5.gz, so fake
          // paths never repeat within one listing.
          Path path = getFakeStatusPath(fileStatusList.size());
          path2PartitionInfo.put(path, pi);
          fakePath2PremadeSplit.put(path, s);
          fileStatusList.add(GroupInputFormat.getFakeStatus(path, s));
        }
      }
    }

    // should be unused
    @Override
    protected void addSplits(JobConf conf,
                             List<InputSplit> splits,
                             Class<? extends InputFormat<?, ?>> inputFormatClass,
                             String path,
                             Partition partition,
                             Table table,
                             Configuration configuration)
    {
      // This glue handles only the overload that takes a depth; this one throws if called.
      throw new RuntimeException("not supported");
    }

    /**
     * Conveniently have per partition information in one place.
     */
    private static class PartitionInfo
    {
      final JobConf fakeMapredJob;
      final Partition hiveMetaStorePartition;
      final Table hiveMetaStoreTable;
      final Configuration storageHandlerJobProperties;
      /**
       * Starts false; addSplits sets it in every branch before mapping any path to this object.
       */
      boolean canUseRegularFileSplits = false;

      PartitionInfo(JobConf fakeMapredJob,
                    Partition hiveMetaStorePartition,
                    Table hiveMetaStoreTable,
                    Configuration storageHandlerJobProperties)
      {
        this.fakeMapredJob = fakeMapredJob;
        this.hiveMetaStoreTable = hiveMetaStoreTable;
        this.hiveMetaStorePartition = hiveMetaStorePartition;
        this.storageHandlerJobProperties = storageHandlerJobProperties;
      }

      void setCanUseRegularFileSplits(boolean yes)
      {
        canUseRegularFileSplits = yes;
      }
    }

    /**
     * Lists the job's input paths using mapred FileInputFormat rules, which skip files whose names
     * start with "_" or ".".
     */
    static
    FileStatus[]
      getMapredFileInputFormatListStatus(JobConf job) throws IOException
    {
      // FileInputFormat.listStatus is protected
      FakeMapredFileInputFormat sf = new FakeMapredFileInputFormat();
      return sf.listStatus(job);
    }

    /**
     * Subclassed only to make listStatus public; getRecordReader returns null because this class
     * is never used to read.
     */
    private static class FakeMapredFileInputFormat
      extends org.apache.hadoop.mapred.FileInputFormat<Void, Void>
    {
      @Override
      public FileStatus[] listStatus(JobConf job) throws IOException
      {
        return super.listStatus(job);
      }

      @Override
      public org.apache.hadoop.mapred.RecordReader<Void, Void>
        getRecordReader(org.apache.hadoop.mapred.InputSplit split,
                        JobConf job, Reporter reporter)
        throws IOException
      {
        // not used
        return null;
      }
    } // FakeMapredFileInputFormat

    /**
     * Overriding here makes the protected listing reachable from Hive2AvroGlue, which is in the
     * same package.
     */
    private static class FakeSequenceFileInputFormat
      extends SequenceFileInputFormat<Void, Void>
    {
      @Override
      protected FileStatus[] listStatus(JobConf job) throws IOException
      {
        return super.listStatus(job);
      }
    } // FakeSequenceFileInputFormat

    private static class FakeTextInputFormat
      extends org.apache.hadoop.mapred.TextInputFormat
    {
      @Override
      protected FileStatus[] listStatus(JobConf job) throws IOException
      {
        return super.listStatus(job);
      }
    } // FakeTextInputFormat

  } // Hive2AvroGlue

} // GroupInputFormat
