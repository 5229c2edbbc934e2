package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/*
 * TargetCombineFileInputFormat tries to create a specified number of splits.
 * It starts with splits constructed by the super getSplits() and splits larger
 * inputs splits into any needed number of Combined splits. That is:
 *
 *  - Input splits with two or more blocks are split into two combined splits
 *    until the desired number of combined splits has been reached.
 *  - Splits with a single block are never split further.
 *
 * The algorithm for splitting multi-block combined splits is as follows:
 *  loop for i over #split paths: {
 *    find largest unassigned path, assign it to group with smaller current size
 *  }
 */
abstract class TargetCombineFileInputFormat<K, V> extends CombineFileInputFormat<K, V> {
  /**
   * The cached file list is filled on the first listStatus call or by setListStatus, and is used
   * for every later call on this instance.
   */
  private static final Log LOG =
    LogFactory.getLog(TargetCombineFileInputFormat.class);
  List<FileStatus> inputFileStatusCache = null;

  // Extend CombineFilesInputFormat to add caching interface
  @Override
  protected List<FileStatus> listStatus(JobContext job) throws IOException {
    // Caching means the files are listed only once, even though both getTotalInputSize and
    // super.getSplits call listStatus.
    if (null == inputFileStatusCache) { // cache
      inputFileStatusCache = super.listStatus(job);
    }
    return inputFileStatusCache;
  }

  /**
   * Set the list of files to process.
   * @param files List of files to process.
   */
  public void setListStatus(List<FileStatus> files) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("setListStatus to " + files);
    }
    inputFileStatusCache = files;
  }

  /**
   * Common base for input format configuration properties.
   */
  public static final String BASE = "oracle.hadoop.loader.input";

  /**
   * Target for the number of splits.
   */
  public static final String TARGET_SPLITS = BASE + ".targetSplits";

  /**
   * A missing or zero value leaves this format disabled; see isEnabled.
   */
  private static int getTargetSplits(Configuration config) {
    return config.getInt(TARGET_SPLITS, 0);
  }

  /**
   * Check to see if the rules of this InputFormat are enabled.
   * @param config Config object
   * @return true if enabled.
   */
  public static boolean isEnabled(Configuration config) {
    return getTargetSplits(config) > 0;
  }

  /**
   * {@inheritDoc}
   *
   * Divide inputs into splits of about equal size.
   */
  @Override
  public List<InputSplit> getSplits(JobContext job) throws IOException {
    Configuration config = job.getConfiguration();
    int targetSplits = getTargetSplits(config);
    return getSplits(job, targetSplits);
  }

  /**
   * Divide inputs into splits of about equal size.
   * @param job JobContext for this job
   * @param ts is int target suggestion for how many splits should be made. This is
   * only a suggestion, if super can't create this many then use super splits
   * @return List of InputSplit's
   * @throws IOException
   */
  public List<InputSplit> getSplits(JobContext job, int ts)
                                                    throws IOException {
    // Get input size and target split size
    if ( 0 >= ts ) {
      // A target of zero or less falls back to the plain CombineFileInputFormat splits.
      LOG.warn( "Ignoring invalid target for number of splits");
      return super.getSplits(job);
    }
    long inputSize = getTotalInputSize(job);
    // Rounds up so that ts splits of this size cover the whole input. For example, 1000 bytes with
    // ts 3 gives 334.
    long maxSplitSize = (long) Math.ceil(inputSize / (double) ts);
    if (LOG.isDebugEnabled())
      LOG.debug("targetSplits: " + ts
                + " inputSize: " + inputSize
                + " maxSplitSizeInitialValue: " + maxSplitSize);

    // Configure parent class to make the splits we want
    setMaxSplitSize(maxSplitSize);
    // The node and rack minimums are set to the same value as the maximum, so leftover blocks are
    // only merged per node or rack once they reach a full split size.
    setMinSplitSizeNode(maxSplitSize);
    setMinSplitSizeRack(maxSplitSize);

    // Generate original splits
    List<InputSplit> splits = super.getSplits(job);

    // Split splits until we reach target number of splits
    int splitCount = splits.size();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Original splits (maxSplitSize=" +
                maxSplitSize + "):");
      debugSplits(splits);
    }
    int blockCount = getBlockCount(splits);
    // Splitting stops at one block per split, so the target is capped at the total number of
    // blocks.
    ts = Math.min(ts, blockCount); //never make TS > block count
    if (LOG.isDebugEnabled()) LOG.debug("new ts:" + ts);
    // Splits are only ever divided here, never merged, so if super already made ts or more splits
    // they are returned unchanged.
    if (splitCount < ts) {
      PriorityQueue<CombineFileSplit> remainingSplits =
        new PriorityQueue<CombineFileSplit>(ts,
          new Comparator<CombineFileSplit>() {
              /**
               * Sort in descending order by size.
               */
              public int compare(CombineFileSplit s1, CombineFileSplit s2) {
                // The queue is ordered largest first, so poll always returns the biggest split
                // that can still be divided.
                return Long.compare(s2.getLength(), s1.getLength());
              }
            });
      ArrayList<CombineFileSplit> completedSplits =
        new ArrayList<CombineFileSplit>(ts);

      // Move splits to the appropriate collection
      for (InputSplit s : splits) addSplit((CombineFileSplit) s,
                                           remainingSplits,
                                           completedSplits);

      // Break up largest split into pieces to reach target splitCount
      for (int i = splitCount; i < ts; i++) {
        // Each pass turns one split into two, so the count grows by one per loop.
        CombineFileSplit s = remainingSplits.poll();
        // Every split that is left has a single path, so nothing more can be divided.
        if (null == s) break; // No more splits can be split
        split(s, remainingSplits, completedSplits);
      }

      // Finish creating the list of splits
      splits.clear();
      // The new list holds the single-path splits first, then the remaining multi-path splits in
      // no particular order.
      splits.addAll(completedSplits);
      splits.addAll(remainingSplits);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Final splits:");
        debugSplits(splits);
      }
    }
    return splits;
  }

  private void addSplit(CombineFileSplit s,
                        Collection<CombineFileSplit> remainingSplits,
                        Collection<CombineFileSplit> completedSplits) {
    // A split with fewer than two paths cannot be divided, so it goes straight to the completed
    // list.
    if (s.getNumPaths() < 2) {
      completedSplits.add(s);
    } else {
      remainingSplits.add(s);
    }
  }

  private void split(final CombineFileSplit s,
                     Collection<CombineFileSplit> remainingSplits,
                     Collection<CombineFileSplit> completedSplits
                     ) throws IOException {
    int numSlots = s.getNumPaths();
    boolean[] assignedSlots = new boolean[numSlots];
    // Holds path indexes, sorted by block length from largest to smallest.
    Integer[] slotsI = new Integer[numSlots]; //[0, 1, ... n]
    for (int i = 0; i < slotsI.length; ++i) slotsI[i] = i;
    Arrays.sort(slotsI, new Comparator<Integer>() {
        public int compare (Integer o1, Integer o2) {
          return Long.compare(s.getLength(o2), s.getLength(o1));
        }
      });

    // assign largest unassigned spot to smaller bucket
    int bin0count = 0;
    int bin1count = 0;
    long bin0size = 0;
    long bin1size = 0;
    for (int slot = 0; slot < slotsI.length; ++slot ) {
      int i = slotsI[slot];
      long currentSize = s.getLength(i);
      // This is a greedy balance: each block goes to the lighter bin, and a tie goes to bin 0. For
      // example, lengths 5, 4, 3 give bin 0 = 5 and bin 1 = 4+3. Bin 0 always gets the first
      // block, and bin 1 gets at least one block when there are two or more paths, so neither half
      // is empty.
      if (bin0size <= bin1size) {
        assignedSlots[i] = true;
        bin0size += currentSize;
        bin0count++;
      } else {
        assignedSlots[i] = false;
        bin1size += currentSize;
        bin1count++;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Spliting a " + s.getNumPaths() + "-block split ("
                + s.getLength() + ") into a " + bin0count + "-block split ("
                + bin0size + ") and a " + bin1count + "-block split ("
                + bin1size + ")");
    }

    Path[] aPaths = new Path[bin0count];
    Path[] bPaths = new Path[bin1count];
    long[] aStart = new long[bin0count];
    long[] bStart = new long[bin1count];
    long[] aSize = new long[bin0count];
    long[] bSize = new long[bin1count];
    int ai = 0;
    int bi = 0;
    // assignedSlots is indexed by the original path index, so the original path order is kept
    // within each half.
    for (int x = 0; x < slotsI.length; ++x) {
      if (assignedSlots[x]) {
        aPaths[ai] = s.getPath(x);
        aStart[ai] = s.getOffset(x);
        aSize[ai] = s.getLength(x);
        ai++;
      } else {
        bPaths[bi] = s.getPath(x);
        bStart[bi] = s.getOffset(x);
        bSize[bi] = s.getLength(x);
        bi++;
      }
    }

    // Both halves keep the host locations of the parent split. A half with two or more paths can
    // be divided again.
    addSplit(new CombineFileSplit(aPaths, aStart, aSize,
                                  s.getLocations()),
             remainingSplits, completedSplits);
    addSplit(new CombineFileSplit(bPaths, bStart,  bSize,
                                  s.getLocations()),
             remainingSplits, completedSplits);
  }

  private void debugSplit(String info, CombineFileSplit s) throws IOException {
    LOG.debug(info + ":\t" + "size=" + s.getLength() + "\t" + "blocks="
              + Arrays.toString(s.getLengths()) + "\t" + "hosts="
              + Arrays.toString(s.getLocations()));
  }

  private void debugSplits(List<? extends InputSplit> splits)
      throws IOException {
    int i = 0;
    for (InputSplit s : splits) {
      // The cast assumes every split is a CombineFileSplit.
      debugSplit("S" + i++, (CombineFileSplit) s);
    }
  }

  /**
   * Files are summed from the cached listing, so the total matches the files that super.getSplits
   * will use.
   */
  private long getTotalInputSize(JobContext job) throws IOException {
    // Sum the lengths of all input files
    long sum = 0;
    for (FileStatus fs : listStatus(job)) {
      sum += fs.getLen();
    }
    return sum;
  }

  /**
   * Find total number of blocks in this set of splits
   * @param splits Input splits
   * @return Number of total blocks.
   */
  public static int getBlockCount(List<InputSplit> splits) throws IOException {
    int blocks = 0;
    for (InputSplit s : splits) {
      // Each path of a combined split counts as one block.
      blocks += ((CombineFileSplit) s).getNumPaths();
    }
    return blocks;
  }


  /**
   * Factory to make a group input split from an input combine split.  One
   * child split is made by the split maker for every path of the combine
   * split.
   * @param conf Config object
   * @param split from which the GroupInputSplit should be made.
   * @param sm to make splits
   * @return the group split
   * @throws IOException
   */
  public static GroupInputSplit makeInputSplitGroup(final Configuration conf,
      CombineFileSplit split, SplitMaker<?> sm) throws IOException, InterruptedException {
    List<InputSplit> children = new ArrayList<InputSplit>(split.getNumPaths());
    for (int i = 0; i < split.getNumPaths(); i++) {
      // One child split is made for each path, in path order, with that path's offset and length.
      children.add(sm.makeSplit(split.getPath(i), split.getOffset(i),
                                                         split.getLength(i)));
    }
    return new GroupInputSplit(conf, children, split.getLocations());
  }

  /**
   * Interface for making a split.
   */
  public interface SplitMaker<S extends InputSplit> {
    /**
     * Make a split.
     * @param path Filename
     * @param offset Offset from start
     * @param size Size
     * @return the split
     * @throws IOException
     */
    S makeSplit(Path path, long offset, long size)
    throws IOException;
  }

  /**
   * Create CombineFileSplits with FileSplits.
   */
  public static class FileSplitMaker implements SplitMaker<FileSplit> {
    /**
     * Make FileSplit.
     * @param path Filename
     * @param offset Offset from start
     * @param size Size
     * @return FileSplit
     */
    public FileSplit makeSplit(Path path, long offset, long size) {
      // Location hosts are null. Locality comes from the group split's locations instead.
      return new FileSplit(path, offset, size, null);
    }
  }

  /**
   * CombineFileSplits with Premade Splits. Find the right ones by looking in
   * the map parameter.
   */
  public static class PremadeSplitMaker implements SplitMaker<InputSplit> {
    final Map<Path, InputSplit> pathToSplit;

    public PremadeSplitMaker(Map<Path, InputSplit> map) {
      pathToSplit = map;
    }

    public InputSplit makeSplit(Path path, long offset, long size) {
      // The offset and size are ignored. The lookup is by path only, so it returns null for an
      // unknown path, and each path can map to only one split.
      return pathToSplit.get(path);
    }
  }

  public static <K,V> TargetCombineFileInputFormat<K,V> getInstance() {
    return new TargetCombineFileInputFormat<K, V>() {

      // This instance is only for computing splits. It cannot read records.
      public RecordReader<K,V> createRecordReader(InputSplit split, TaskAttemptContext context) {
        throw new UnsupportedOperationException();
      }
    };
  }
}
