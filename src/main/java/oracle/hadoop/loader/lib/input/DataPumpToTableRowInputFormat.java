/*
 * Reads Data Pump export files as Hadoop input and yields one TableRow per exported row, always
 * with a NullWritable key. getSplits opens each file with FSDataPumpReader and groups consecutive
 * granules of its data stream into GranuleSplit objects of about the computed split size. Each
 * split carries the hosts that hold its byte range. getRecordReader builds a TableRowRecordReader.
 * It reads the file's metadata to build an ITable and an offline DBContext, then walks the rows of
 * its split. It copies column bytes into one reused TableRowWritable, either for every column or
 * only for a chosen subset.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.lib.DPColumnOrder;
import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpReader;
import oracle.hadoop.loader.lib.DataPumpRowReader;
import oracle.hadoop.loader.lib.FSDataPumpReader;
import oracle.hadoop.loader.lib.RefColDesc;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.net.NetworkTopology;

public class DataPumpToTableRowInputFormat
    extends FileInputFormat<NullWritable, TableRow> {

  private static final Log LOG =
      LogFactory.getLog(DataPumpToTableRowInputFormat.class);

  public DataPumpToTableRowInputFormat() {
  }

  @Override
  public RecordReader<NullWritable, TableRow> getRecordReader(
      InputSplit split, JobConf job, Reporter reporter)
      throws IOException {

    return new TableRowRecordReader(job, split,
        reporter);

  }

  /**
   * Sorts and dedupes refCols, then checks that every index lies in 0..maxRefColVal, throwing
   * IOException otherwise. The duplicate count from MiscUtils sizes the new array: a sorted
   * {1,3,3} with one duplicate becomes {1,3}. An empty array is returned at once, so the bounds
   * check below never reads refCols[0] of an empty array.
   */
  private static int[] ensureValidAndSorted(
      int[] refCols, int maxRefColVal)
      throws IOException {

    if (refCols.length == 0) {
      return refCols;
    }

    int nsame =
        MiscUtils.ensureSortedAndFindDuplicates(refCols);

    if (nsame > 0) {
      int[] refColsNoDup = new int[refCols.length - nsame];
      // The first element is always kept. The loop then keeps a value only if it differs from its
      // predecessor, which removes every duplicate because equal values sit next to each other
      // after sorting.
      refColsNoDup[0] = refCols[0];
      int nidx = 1;
      for (int ctr = 1; ctr < refCols.length; ctr++) {
        if (refCols[ctr] != refCols[ctr - 1]) {
          refColsNoDup[nidx++] = refCols[ctr];
        }
      }
      refCols = refColsNoDup;
    }
    // Once the array is sorted, the smallest and largest indices sit at its two ends, so checking
    // them bounds every element.
    int minval = refCols[0];
    int maxval = refCols[refCols.length - 1];

    if (minval < 0 || maxval > maxRefColVal) {

      throw new IOException(
          String.format(
              "invalid ref column list %s :out of bound index detected!",
              Arrays.toString(refCols)));

    }

    return refCols;
  }

  public static class TableRowRecordReader
      implements RecordReader<NullWritable, TableRow> {

    private final DataPumpReader.PositionAwareIterator<DataPumpRowReader> dpRowIterator;
    private final DPColumnOrder dpColumnOrder;
    private TableRow.TableRowWritable trw;
    private final ITable table;
    private final TableRowBuilder trb;
    /**
     * Column indices in metadata order that next() copies; null means every column is copied.
     */
    private final int[] refColArr;

    public TableRowRecordReader(
        JobConf conf, InputSplit split, Reporter reporter)
        throws IOException {
      this(conf, split, reporter, null);
    }

    /**
     * Takes the path from a GranuleSplit or a plain FileSplit; any other split type fails the
     * cast. refCols may be null, which selects all columns.
     */
    public TableRowRecordReader(
        JobConf conf, InputSplit split, Reporter reporter, int[] refCols)
        throws IOException {

      final boolean withGranuleSplits =
          split instanceof GranuleSplit;

      final Path path =
          withGranuleSplits
          ? ((GranuleSplit) split).getPath()
          : ((FileSplit) split).getPath();

      DPMetadata dpMetadata;

      // This stream is opened only to read the metadata. It is closed when this block ends, before
      // the row iterator below is created.
      try (FSDataInputStream dpInputStream
          = path.getFileSystem(conf).open(path)) {

        dpMetadata = DPMetadata.getDPMetadata(dpInputStream);

        DBContext db_context;

        try {

          db_context =
              DataPumpToTableRowInputFormat.getOfflineDBContext(dpMetadata);

          this.table =
              DataPumpToTableRowInputFormat.getITable(dpMetadata, db_context);

        } catch (IllegalArgumentException | SQLException ex) {

          if (LOG.isDebugEnabled()) {
            LOG.debug(
                ex.getMessage(), ex);
          }
          // Wraps the context and table errors in IOException so they fit the RecordReader
          // constructor's throws clause; with debug logging on, the cause is logged first.
          throw new IOException(ex);
        }

        this.trb =
            new TableRowBuilder(db_context, table);

        this.trw = new TableRow.TableRowWritable(table);

      }

      dpColumnOrder =
          DPColumnOrder.getInstance(this.table);

      int[] refColArrMeta = null;
      int[] refColArrData = null;

      if (null != refCols) {

        // Cloning keeps the caller's array out of any in-place conversion or sorting. The upper
        // bound is the last valid column index, getColumnCnt() - 1.
        refColArrData =
            ensureValidAndSorted(
                dpColumnOrder.convertToDataColumnIndices(refCols.clone()),
                this.table.getColumnCnt() - 1);

        // When the column order is the identity, both index orders match, so one array serves both
        // uses.
        if (dpColumnOrder.isIdentity()) {
          refColArrMeta = refColArrData;
        } else {
          refColArrMeta =
              dpColumnOrder.convertToMetadataColumnIndices(
                  refColArrData.clone());
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("ref cols (mo):" + Arrays.toString(refColArrMeta));
        LOG.debug("ref cols (do):" + Arrays.toString(refColArrData));
      }

      // next() indexes columns in metadata order, while the RefColDesc handed to the reader below
      // uses data-order indices.
      this.refColArr = refColArrMeta;

      final RefColDesc refColDesc =
          RefColDesc.getInstance(refColArrData);

      // A GranuleSplit iterates over its own granule descriptor. A plain FileSplit is read by its
      // path, start and length instead.
      if (withGranuleSplits) {
        this.dpRowIterator =
            ((GranuleSplit) split).iterator(conf, refColDesc);
      } else {
        this.dpRowIterator =
            GranuleSplit.iterator(
                (FileSplit) split, conf, refColDesc);
      }
    }

    /**
     * Returns false once the iterator is null or exhausted. Otherwise it fills the shared trw from
     * the current row and wraps it into value. With a subset chosen, columns outside refColArr are
     * not written in this call.
     */
    @Override
    public boolean next(NullWritable key, TableRow value)
        throws IOException {

      if ((dpRowIterator != null) && dpRowIterator.hasNext()) {

        final DataPumpRowReader rowReader =
            dpRowIterator.next();

        if (this.refColArr == null) {

          for (int ctr = 0; ctr < value.getTable().getColumnCnt(); ctr++) {
            trw.setBytes(ctr,
                dpColumnOrder.getColumn(rowReader, ctr));
          }

        } else {

          for (int ctr : refColArr) {
            trw.setBytes(ctr,
                dpColumnOrder.getColumn(rowReader, ctr));
          }
        }

        value.wrap(trw);

        return true;
      }

      return false;
    }

    @Override
    public NullWritable createKey() {
      return NullWritable.get();
    }

    /**
     * OraLoaderException is rethrown unchecked because createValue cannot declare checked
     * exceptions.
     */
    @Override
    public TableRow createValue() {
      try {
        return trb.createTableRow();
      } catch (OraLoaderException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Position, progress and close all delegate to the row iterator, so they reflect its reading
     * of the split.
     */
    @Override
    public long getPos()
        throws IOException {

      return dpRowIterator.getPos();
    }

    @Override
    public void close()
        throws IOException {
      dpRowIterator.close();
    }

    @Override
    public float getProgress()
        throws IOException {

      return dpRowIterator.getProgress();
    }
  }

  /**
   * Reads the metadata from the stream's current position and builds the table with the offline
   * context derived from that same metadata.
   */
  static
  public ITable getITable(FSDataInputStream dpInputStream)
      throws IOException, SQLException {

    DPMetadata dpMetadata = DPMetadata.getDPMetadata(dpInputStream);

    return DataPumpToTableRowInputFormat
        .getITable(
            dpMetadata,
            DataPumpToTableRowInputFormat.getOfflineDBContext(dpMetadata));
  }

  /**
   * The table takes its owner, name and column list from the metadata.
   */
  private static ITable getITable(DPMetadata dpMetadata, DBContext db_context) {

    return TableBuilder.createTable(
        db_context,
        dpMetadata.getOwner_name(),
        dpMetadata.getName(),
        dpMetadata.getColumns().iterator());
  }

  /**
   * Builds a context only from properties taken from the metadata: the database time zone, plus
   * the character set and national character set IDs, which are stored as decimal strings. No
   * connection settings are supplied.
   */
  private static DBContext getOfflineDBContext(DPMetadata dpMetadata)
      throws IllegalArgumentException, SQLException {

    Properties dbProps = new Properties();

    dbProps.setProperty(
        DBContext.DB_PROPERTY.DBTimezone.name(),
        dpMetadata.getDbtimezone());

    dbProps.setProperty(
        DBContext.DB_PROPERTY.CharSetID.name(),
        "" + DBContext.getCharSetId(dpMetadata.getCharset()));

    dbProps.setProperty(
        DBContext.DB_PROPERTY.NCharSetID.name(),
        "" + DBContext.getCharSetId(dpMetadata.getNcharset()));

    return DBContext.newContext(dbProps);
  }

  @Override
  public InputSplit[] getSplits(final JobConf job, final int numSplits)
      throws IOException {
    // Every listed entry must be a plain file. Their summed length divided by numSplits gives
    // goalSize, with zero splits treated as one. For example, 1000 bytes with numSplits 4 gives
    // 250.
    FileStatus[] files = listStatus(job);

    // Save the number of input files
    job.setLong(NUM_INPUT_FILES, files.length);
    long totalSize = 0;                           // compute total size
    for (FileStatus file : files) {               // check we have valid files
      if (file.isDirectory()) {
        throw new IOException("Not a file: " + file.getPath());
      }
      totalSize += file.getLen();
    }

    long goalSize = totalSize / (numSplits == 0 ? 1 : numSplits);
    // The minimum split size is the larger of the configured SPLIT_MINSIZE (default 1) and this
    // class's minSplitSize.
    long minSize = Math.max(job.getLong(org.apache.hadoop.mapreduce.lib.input.
        FileInputFormat.SPLIT_MINSIZE, 1), minSplitSize);

    ArrayList<FileSplit> splits = new ArrayList<FileSplit>(numSplits);
    NetworkTopology clusterMap = new NetworkTopology();
    for (FileStatus file : files) {
      Path path = file.getPath();
      FileSystem fs = path.getFileSystem(job);

      // Each file is opened to find where its data stream lies. Block locations are asked for only
      // over that range, unless the status already carries them.
      try (FSDataPumpReader rdr = new FSDataPumpReader(path, job);) {
        long ds_offset = rdr.getDataStreamRawOffset();
        long ds_len = rdr.getDataStreamLength();

        BlockLocation[] blkLocations;
        if (file instanceof LocatedFileStatus) {
          blkLocations = ((LocatedFileStatus) file).getBlockLocations();
        } else {
          blkLocations = fs.getFileBlockLocations(file, ds_offset, ds_len);
        }
        if (blkLocations.length == 0) {
          throw new IOException("Zero blocks.");
        }

        // Sort in increasing start offset.
        DataPumpInputFormat.sort(blkLocations);

        final int gcount = rdr.getGranuleCount();

        // A single granule, or a file that may not be split, gives one split holding all granules
        // over the whole data stream.
        if (gcount == 1 || !isSplitable(fs, path)) {
          String[] splitHosts =
              getSplitHosts(
                  blkLocations, ds_offset, ds_len, clusterMap);

          splits.add(
              new GranuleSplit(
                  rdr.getGranuleDescriptor(0, gcount), splitHosts));

        } else {

          // Hadoop's computeSplitSize returns max(minSize, min(goalSize, blockSize)). For example,
          // goal 250MB, min 1 and block 128MB give 128MB, and the threshold is then about 140.8MB.
          final long splitSize =
              computeSplitSize(goalSize, minSize, blkLocations[0].getLength());

          final long splitSizeThres =
              (long) (splitSize * 1.1);

          long off = ds_offset;
          long size = 0;
          int gfirst = 0;
          int grcount = 0;
          long ds_remaining = ds_len;

          for (int gidx = 0; gidx < gcount; gidx++) {
            final long gsize =
                rdr.getGranuleSize(gidx);

            grcount++;
            size += gsize;
            ds_remaining -= gsize;

            // A split closes once it reaches splitSize, unless the split plus everything left
            // would still fit within the 1.1x threshold; in that case the tail is folded in. With
            // splitSize 100 and granules 60,60,45, the splits are 120 and 45. With granules
            // 60,45,5, 105+5=110 is not above 110, so one split of 110 results.
            if ((size >= splitSize && size + ds_remaining > splitSizeThres)
                || (ds_remaining == 0)) {

              String[] splitHosts =
                  getSplitHosts(blkLocations, off, size, clusterMap);

              splits.add(
                  new GranuleSplit(
                      rdr.getGranuleDescriptor(gfirst, grcount),
                      splitHosts));

              // The next split starts at the granule after this one, and its byte offset moves
              // past the granules just emitted.
              gfirst = gidx + 1;
              off += size;
              grcount = 0;
              size = 0;
            }
          }

          // Receives the splits of all files so far; logSplits keeps only those for this path.
          logSplits(path, splits, blkLocations);

        }//gcount==1
      }
    }

    LOG.debug("Total # of splits: " + splits.size());

    // The array is typed as FileSplit but holds GranuleSplit instances.
    return splits.toArray(new FileSplit[splits.size()]);
  }

  /**
   * A copy of the minimum split size, kept in step by setMinSplitSize so getSplits can read it.
   */
  protected long minSplitSize = 1;

  @Override
  protected void setMinSplitSize(long minSplitSize) {
    this.minSplitSize = minSplitSize;
    super.setMinSplitSize(minSplitSize);
  }

  /**
   * Does nothing unless debug logging is on. It writes start and end lines for each split of the
   * path and for each block, then sorts them so splits and blocks interleave by offset.
   */
  protected static void logSplits(
      Path path, List<FileSplit> splits, BlockLocation[] blkLocations) {

    if (!LOG.isDebugEnabled()) {
      return;
    }

    List<String> msgs = new ArrayList<String>();

    // The offset is zero-padded to 12 digits, so a string sort matches numeric order for
    // non-negative offsets below 10^12.
    String fmt = "%012d\t%2$10s\t%3$2d\t%4$s";

    int fsplitidx = 0;

    for (FileSplit fsplit : splits) {

      if (fsplit.getPath() != path) {
        continue;
      }

      String hosts;
      try {
        hosts = Arrays.toString(fsplit.getLocations());
      } catch (IOException ex) {
        hosts = "?";
      }

      msgs.add(String.format(
          fmt, fsplit.getStart(), "start GrSplit", fsplitidx, hosts));

      msgs.add(String.format(
          fmt, fsplit.getStart() + fsplit.getLength(), "end   GrSplit", fsplitidx, hosts));

      fsplitidx++;
    }

    for (int idx = 0; idx < blkLocations.length; idx++) {

      final BlockLocation bl = blkLocations[idx];

      String hosts;
      try {
        hosts = Arrays.toString(bl.getHosts());
      } catch (IOException ex) {
        hosts = "?";
      }

      msgs.add(String.format(
          fmt, bl.getOffset(), "start Block", idx, hosts));

      msgs.add(String.format(
          fmt, bl.getOffset() + bl.getLength(), "end   Block", idx, hosts));

    }

    LOG.debug("Procesing " + path);
    Collections.sort(msgs);

    for (String msg : msgs) {
      LOG.debug(msg);
    }
  }

  /**
   * Overrides the block lookup that FileInputFormat uses to find the block containing an offset
   * when choosing split hosts.
   */
  protected int getBlockIndex(BlockLocation[] blkLocations, long offset) {
    return DataPumpInputFormat.getBlockIndexFaster(blkLocations, offset);
  }
}
