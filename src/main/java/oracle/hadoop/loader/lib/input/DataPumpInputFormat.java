package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.hadoop.loader.lib.DataPumpReader;
import oracle.hadoop.loader.lib.FSDataPumpReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Base class for data pump input formats, with generic list of granules.
 *  
 * This abstract class generates granule splits by reading a Data Pump file.
 * The helper class FSDataPumpReader.java is used to read the file.
 * This class selects hosts by examining the file system blocks for data pump files.
 * Subclasses must implement the RecordReader.
 */
public abstract class DataPumpInputFormat<K, V> extends FileInputFormat<K, V> {
  
  private static final Log LOG = LogFactory.getLog(DataPumpInputFormat.class);
  
  /** Debugging method to print splits */
  protected static void logSplits(Path path, List<InputSplit> splits, BlockLocation[] blocks) {
    if (!LOG.isDebugEnabled()) return;
    List<String> listStr = new ArrayList<String>();
    // Each line starts with a 12-digit zero-padded offset, so sorting the strings orders split and
    // block boundaries by file position.
    final String format = "%012d\t%2$10s\t%3$2d\t%4$s";
    // Log splits
    int index = 0;
    for (InputSplit inputSplit : splits) {
      MapreduceGranuleSplit gs = (MapreduceGranuleSplit) inputSplit;
      // Paths are compared by reference, so only splits built with the same Path object as this
      // file are logged.
      if (gs.getPath() != path) // file name does not match
        continue;
      String key = "?";
      try {
        key = Arrays.toString(inputSplit.getLocations());
      } catch (IOException ignore) {} catch (InterruptedException ignore2) {}       
      final String start = String.format(format, gs.getStart(), "start GrSplit", index, key);
      final String end = String.format(format, gs.getStart()+gs.getLength(), "end   GrSplit", index, key);
      listStr.add(start); 
      listStr.add(end);
      ++index;
    }
    // Log blocks
    index = 0;
    for (BlockLocation block : blocks) {
      String key = "?";
      try {
        key = Arrays.toString(block.getHosts());
      } catch (IOException e) {
        // hosts unknown, keep "?"
      }
      final String start = String.format(format, block.getOffset(), "start Block", index, key);
      final String end = String.format(format, block.getOffset()+block.getLength(), "end   Block", index, key);
      listStr.add(start); 
      listStr.add(end);
      ++index;
    }
    LOG.debug("Procesing " + path);
    
    Collections.sort(listStr);
    for (String s : listStr)
      LOG.debug(s);
  }
  
  /**
   * Generates splits for a list of files, building on the getSplits method
   * from FileInputFormat.
   * 
   * Each split has the following properties:
   *    split.path, which is a Data Pump file
   *    split.start, which is a byte offset in the file
   *    split.length, which is the length counted in bytes
   * Each split starts at the beginning of a granule and spans
   * an integral number of granules, using the granule sizes listed
   * in the granule directory.
   *    
   * The hosts of a split are those of the block holding the largest
   * part of the split.
   */
  public List<InputSplit> getSplits(JobContext context)
      throws IOException {

    long minSize = Math.max(getFormatMinSplitSize(), getMinSplitSize(context));
    long maxSize = getMaxSplitSize(context);

    //generate splits
    List<InputSplit> splits = new ArrayList<InputSplit>();
    List<FileStatus> files = listStatus(context);
    for (FileStatus file: files) {
      Path path = file.getPath();
      FileSystem fs = path.getFileSystem(context.getConfiguration());
      
      // Must close the underlying stream to avoid "too many opened files" errors.
      try (FSDataPumpReader dpReader = new FSDataPumpReader(path, context.getConfiguration())) {
      
        // block locations are needed for aligning MR splits with HDFS blocks
        long binLow = dpReader.getDataStreamRawOffset();
        long streamSize = dpReader.getDataStreamLength();

        BlockLocation[] blockLocations = fs.getFileBlockLocations(file, binLow, streamSize);
        if (blockLocations.length == 0) // zero blocks - possibly invalid file
          throw new IOException("Zero blocks.");

        int granuleCount = dpReader.getGranuleCount();

        // With one granule or a non-splittable file, a single split covers every granule, placed
        // on the hosts of the block holding the stream start.
        if (granuleCount == 1 || !isSplitable(context, path)) {
          // a single split holds all granules of the file
          int blockIndex = getBlockIndex(blockLocations, binLow);
          splits.add(new MapreduceGranuleSplit(dpReader.getGranuleDescriptor(0, granuleCount), blockLocations[blockIndex].getHosts()));
          continue;   // move on to  next file
        }

        // Complicated case - make splits containing one or more granules

        sort(blockLocations);  // sort in case block locations are out of order
        
        // The target size is derived from the first block's length.
        long blockSize = blockLocations[0].getLength(); // assume FS uses a constant block size
        long targetSize = computeSplitSize(blockSize, minSize, maxSize);

        // allow 10% of overhang so the remaining data does not end up in a small split
        long midSize = (long)(1.1*targetSize);

        // iSplitBase is the index of the first granule in the split
        // numgran is the number of granules in the split
        // iSplitOffset is the rawOffset into the file
        // iSplitLength is the length of the split
        // iSplitRem is the number of remaining bytes
        int iSplitBase = 0;
        int numgran = 0;
        long iSplitOffset = binLow;
        long iSplitLength = 0;
        long iSplitRem = streamSize;

        for (int igran = 0; igran < granuleCount; igran++) {
          long gransize = dpReader.getGranuleSize(igran);
          numgran++;
          iSplitLength += gransize;
          iSplitRem -= gransize;
          //split off
          if ((iSplitLength >= targetSize &&      //if we reach minimum splitsize
              (iSplitLength + iSplitRem) > midSize)    // AND if next split would not be tiny
              || iSplitRem == 0) {                     // OR the stream is used up
            int indexOfLargestBlock = getIndexOfLargestBlockInRange(
                blockLocations,
                iSplitOffset,
                iSplitLength);
  
            splits.add(new MapreduceGranuleSplit(dpReader.getGranuleDescriptor(iSplitBase, numgran), blockLocations[indexOfLargestBlock].getHosts()));
            // Granule indices and raw offsets advance together, so each split begins exactly where
            // the previous one ended.
            iSplitBase = igran + 1;  // this is the first granule in the next split
            iSplitOffset += iSplitLength;
            numgran = 0;
            iSplitLength = 0;
          }
        }
        logSplits(path, splits, blockLocations);
      }
      
    } // for each file 
    
    return splits;
  }
  
  /** 
   * Return the index of the block holding the largest part of the data at offset, with length span.
   * 
   * If the range covers three or more blocks, the second block is returned,
   * since it lies fully inside the range.
   */

  static int getIndexOfLargestBlockInRange(BlockLocation[] blocks, long offset, long span) {
    long start = offset;
    // end is inclusive: it is the offset of the last byte of the range, so it lies inside a block
    // even when the range ends exactly at the end of the stream.
    long end   = offset + span - 1;
    int iStart = getBlockIndexFaster(blocks, start);
    int iEnd   = getBlockIndexFaster(blocks, end);
    if (iStart == iEnd)
      return iStart;   // easiest case, data fully inside a single block
    // With 3 or more blocks touched, the block right after the start block lies wholly inside the
    // range and is assumed to be at least as large as any partial piece.
    if ((iEnd - iStart) > 1)
      return iStart + 1;   // of 3+ blocks, the second block is fully covered

    BlockLocation blockStart = blocks[iStart];

    // Length we assign to iStart
    long lenOverlap = blockStart.getLength();              // length of whole block
    // The overlap with the start block runs from the range start to that block's end. For example,
    // with block 0..128, offset 100 and span 60, the left part is 28 and the right part is 32, so
    // the end block wins.
    lenOverlap -= (start - blockStart.getOffset());   //   minus stuff before overlap
    long lenLeft = lenOverlap;
    long lenRight = span - lenLeft;

    return (lenLeft >= lenRight) ? iStart : iEnd;
  }
 
  /**
   * Return index in block list for the offset.
   * @param blocks  orderd sequence of blocks
   * @param offset  target offset in file
   * @return        block index such that block onset <= offset < onset of next block
   * @throws IllegalArgumentException if offset is incorrect.
   */
  static int getBlockIndexFaster(BlockLocation[] blocks, long offset) {
    // estimate the index from the size of the first block
    BlockLocation bl0 = blocks[0];
    long estimateOffset = offset - bl0.getOffset();
    // The estimate assumes blocks of equal length and sorted order. The estimate is not searched
    // further; an offset whose block does not match it is rejected.
    int estimate = (int) (estimateOffset / bl0.getLength());
    if (0 <= estimate && estimate < blocks.length) {
      BlockLocation e = blocks[estimate];
      long e_offset = e.getOffset();
      if (e_offset <= offset && offset < e_offset + e.getLength()) 
        return estimate;
    }
    throw new IllegalArgumentException("Offset "+offset+" is outside data stream");  
  }


  /**
   * BlockLocationOffsetComparator - compare block location by offset, for sorting
   */

  private static final BlockLocationOffsetComparator BL_COMPARATOR = new BlockLocationOffsetComparator();  
  private static class BlockLocationOffsetComparator implements Comparator<BlockLocation> {
    public int compare(BlockLocation left, BlockLocation right) {
      long l = left.getOffset();
      long r = right.getOffset();
      return (l < r) ? -1 : ((l == r) ? 0 : 1);
    }
  }

  /**
   * Check whether block locations are sorted, and sort if needed.
   */
  static void sort(BlockLocation[] blocks) {
    // Sorting happens only when an out-of-order pair is found, so already-sorted arrays are left
    // untouched.
    long lastOffset = -1;
    for (BlockLocation block : blocks) {
      long thisOffset = block.getOffset();
      if (thisOffset < lastOffset) {
        Arrays.sort(blocks, BL_COMPARATOR);  // sort if out of sequence 
        return;
      }
      lastOffset = thisOffset;
    }
  }

  /**
   * MapReduce Granule Split - description of a split.
   * This is a FileSplit with a GranDesc object attached.
   * 
   */
  protected static class MapreduceGranuleSplit extends FileSplit {

    private DataPumpReader.GranDesc<DataInput, DataOutput, Configuration> granDesc;    
    
    
    /** Create a new granule split, attached to range of file and list of hosts.
     *
     * @param gr    granule descriptor giving file, start and length
     * @param hosts hosts of the split
     */ 
    public MapreduceGranuleSplit(DataPumpReader.GranDesc<DataInput, DataOutput, Configuration> gr, String[] hosts) {
      // The split's start and length are the raw byte range of the granules.
      super(((PathDPFileDesc) gr.getFileDesc()).getPath(), gr.getRawStartingOffset(), gr.getRawSize(), hosts);
      this.granDesc = gr;
    }
    
    /** Constructor for writable.
     */
    public MapreduceGranuleSplit() {
      // This no-arg constructor is used by Hadoop when deserializing splits. All fields are filled
      // in afterwards by readFields.
      super((Path)null, (long)0, (long)0, (String[])null);
    }
    
    
    /** Write to a data stream.
     * This calls super.write, which writes file, start and length.
     * It then saves the granule descriptor.
     * 
     */
    public void write(DataOutput out) throws IOException {
      super.write(out);  // write path, start and length
      // The granule descriptor is written after the FileSplit fields, and readFields must read
      // them back in the same order.
      DataPumpReader.GranDesc.saveGranDesc(granDesc, out);
    }
    

    /** Read the fields of an existing split from a data stream.
     * This calls super class to read file, start and length.
     * It then reads the granule descriptor.
     * 
     */
    public void readFields(DataInput in) throws IOException {
      super.readFields(in);  // read path, start and length
      granDesc = DataPumpReader.GranDesc.readGranDesc(in);
    }
    

  }  
  
}
