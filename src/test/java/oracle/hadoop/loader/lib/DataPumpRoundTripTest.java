/*
 * Round-trips rows of four columns through the Data Pump writer and its readers. write builds an
 * FS102DataPumpWriter from the metadata file and writes byte-array rows; read and readAll bring
 * them back as column bytes; assertRows compares them column by column. setUp gives each test a
 * fresh JobConf, the local FileSystem and its own temporary directory, so files with the same name
 * in different tests do not collide. The tests cover a full OraLoader job, granule and byte-range
 * splits, a subset of columns, a granule read from memory, conversion from plain and gzip input,
 * and a corrupted stream header.
 */
package oracle.hadoop.loader.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.input.DataPumpToTableRowInputFormat;
import oracle.hadoop.loader.lib.input.PathDPFileDesc;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums.DB_PROPERTY;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.NUMBER;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes Data Pump files with FS102DataPumpWriter, built as DataPumpOutputFormat builds it from
 * the offline metadata of SCOTT.EMP (examples/emp_dp_metadata.xml), and reads them back through
 * DataPumpToTableRowInputFormat, FSDataPumpReader and DataPumpFileConverter.
 */
public class DataPumpRoundTripTest
{
  /**
   * A new folder is made for each test and deleted after it, so the fixed file names used by write
   * do not clash between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private JobConf conf;
  private FileSystem fs;
  private Path dir;

  @Before
  public void setUp() throws IOException
  {
    // Shared by write, read and getSplits; tests change it by setting the input paths before they
    // call getSplits.
    conf = new JobConf();
    // The local file system lets corruptStreamHeaderIsRefused edit the same file directly through
    // RandomAccessFile and the path's URI.
    fs = FileSystem.getLocal(conf);
    dir = new Path(tmp.newFolder("dp").getAbsolutePath());
  }

  /** EMPNO, ENAME, HIREDATE, UPDATED as database datum bytes */
  private static byte[][] emp(int empno, String ename, int day, int micros)
  {
    byte[] date = { 119, (byte) 180, 12, (byte) day, 1, 1, 1 }; // 1980-12-<day> 00:00:00
    // Seven fixed bytes, then micros * 1000 as a big-endian int, 11 bytes in all; the largest
    // value tested, 999999, gives 999999000, which fits in an int.
    byte[] ts = ByteBuffer.allocate(11).put(new byte[] { 120, 120, 1, 2, 4, 5, 6 })
                .putInt(micros * 1000).array();                   // 2020-01-02 03:04:05.micros
    // A null ename makes a null column, and the readers must return it as null rather than as an
    // empty array.
    return new byte[][] { new NUMBER(empno).shareBytes(),
                          null == ename ? null : ename.getBytes(StandardCharsets.UTF_8),
                          date, ts };
  }

  /** Writes <em>rows</em> as DataPumpOutputFormat does, with or without the work file. */
  private Path write(String name, boolean useWorkFile, long granuleSize, List<byte[][]> rows)
    throws Exception
  {
    // The metadata is parsed again on each call, and the reader is closed as soon as parsing ends.
    DBMetadata md;
    try (FileReader r = new FileReader("examples/emp_dp_metadata.xml"))
    {
      md = new DBMetadata(r);
    }
    NLSContext nls = md.getNLSContext();
    Path file = new Path(dir, name);
    // The work file sits beside the output under the name plus ".tmp", and must be gone once the
    // writer has closed.
    Path work = new Path(dir, name + ".tmp");
    // Overwrite is false, so writing the same name twice in one test throws.
    try (DataOutputStream out = fs.create(file, false))
    {
      // granuleSize goes to MaxSizeGranuleMaker; the tests pass 300 or 400 to get many granules
      // and 10240000 to get a single one.
      FSDataPumpWriter w =
        new FS102DataPumpWriter(useWorkFile, out, conf, work, new MaxSizeGranuleMaker(granuleSize),
          nls.getDatabaseProperty(DB_PROPERTY.NLS_RDBMS_VERSION),
          NLSContext.getCharacterSet(
            Integer.parseInt(nls.getDatabaseProperty(DB_PROPERTY.NLS_CHARACTERSET_ID))),
          md.getDPStreamMetadata(md.getTable().getColumnsToLoad()),
          NLSContext.getSessionCalendar(),
          nls.getDatabaseProperty(DB_PROPERTY.NLS_CHARACTERSET),
          nls.getDatabaseProperty(DB_PROPERTY.PORT_STRING), "loader test header");
      for (byte[][] row : rows)
        w.write(row);
      // The second close checks that closing a writer that is already closed does not throw.
      w.close(false);
      w.close(false);
    }
    assertFalse(fs.exists(work));
    return file;
  }

  /**
   * Row i has EMPNO 7000 + i, ENAME "EMP" + i, day 1 + i % 28 (always 1..28) and micros i; for
   * example, i = 30 gives 7030, "EMP30", day 3, micros 30.
   */
  private static List<byte[][]> emps(int n)
  {
    List<byte[][]> rows = new ArrayList<byte[][]>();
    for (int i = 0; i < n; i++)
      rows.add(emp(7000 + i, "EMP" + i, 1 + i % 28, i));
    return rows;
  }

  /** Reads every row of <em>split</em> as its column bytes. */
  private List<byte[][]> read(DataPumpToTableRowInputFormat format, InputSplit split, int[] refCols)
    throws IOException
  {
    // The reader is built directly so refCols can be passed; null reads all four columns, and {0}
    // leaves every column except EMPNO unset.
    RecordReader<NullWritable, TableRow> rr =
      new DataPumpToTableRowInputFormat.TableRowRecordReader(conf, split, Reporter.NULL, refCols);
    List<byte[][]> rows = new ArrayList<byte[][]>();
    try
    {
      // Progress is taken before the first next, so it shows where the split starts.
      float start = rr.getProgress();
      // One TableRow object is filled again by every next call.
      TableRow row = rr.createValue();
      while (rr.next(rr.createKey(), row))
      {
        byte[][] cols = new byte[4][];
        // Each column is cloned because the same row storage is refilled on the next call; without
        // the copy, earlier entries could change.
        for (int i = 0; i < 4; i++)
          cols[i] = row.isNull(i) ? null : row.getColumnStorage()[i].clone();
        rows.add(cols);
      }
      // A byte-range split can hold no granule start and return no rows, so the starting progress
      // is checked only when rows came back.
      if (!rows.isEmpty())
        assertEquals(0f, start, 0f); // progress counts from the split's first granule
      assertEquals(1f, rr.getProgress(), 0f);
    }
    finally
    {
      // Closed in finally so a failed assertion does not leave the file open.
      rr.close();
    }
    return rows;
  }

  private static void assertRows(List<byte[][]> expected, List<byte[][]> actual)
  {
    // Sizes are compared first so the index loop stays in range; assertArrayEquals counts two
    // nulls as equal.
    assertEquals(expected.size(), actual.size());
    for (int i = 0; i < expected.size(); i++)
      for (int c = 0; c < 4; c++)
        assertArrayEquals("row " + i + " col " + c, expected.get(i)[c], actual.get(i)[c]);
  }

  private List<byte[][]> readAll(FSDataPumpReader rdr) throws IOException
  {
    List<byte[][]> rows = new ArrayList<byte[][]>();
    // RefColDesc.All reads every column, and try-with-resources closes the iterator.
    try (DataPumpReader.PositionAwareIterator<DataPumpRowReader> it =
           rdr.iterator(new RefColDesc.All()))
    {
      while (it.hasNext())
      {
        DataPumpRowReader r = it.next();
        byte[][] cols = new byte[4][];
        // getColumn is called twice because bytes consumes the buffer it gets; a null column gives
        // a null entry.
        for (int c = 0; c < 4; c++)
          cols[c] = null == r.getColumn(c) ? null : bytes(r.getColumn(c));
        rows.add(cols);
      }
    }
    return rows;
  }

  @Test
  public void loaderJobWritesDataPumpFilesThatReadBack() throws Exception
  {
    // The second line has empty ENAME and UPDATED fields, which the expected rows show as null.
    java.io.File in = tmp.newFile("emp.csv");
    java.nio.file.Files.write(in.toPath(), Arrays.asList(
      "7369,SMITH,1980-12-17 00:00:00,2020-01-01 10:00:00.5", "7499,,1981-02-20 00:00:00,"),
      StandardCharsets.UTF_8);
    Path out = new Path(dir, "out");
    Configuration job = new Configuration();
    job.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getPath());
    job.set("oracle.hadoop.loader.olh_home", new java.io.File(".").getAbsolutePath());
    job.set("mapreduce.job.inputformat.class", "oracle.hadoop.loader.lib.input.DelimitedTextInputFormat");
    job.set("mapreduce.input.fileinputformat.inputdir", in.toURI().toString());
    job.set("oracle.hadoop.loader.input.fieldNames", "EMPNO,ENAME,HIREDATE,UPDATED");
    job.set("mapreduce.job.outputformat.class", OraLoader.OUTPUT_FORMAT_DP);
    job.set("mapreduce.output.fileoutputformat.outputdir", out.toString());
    job.set("oracle.hadoop.loader.loaderMap.targetTable", "SCOTT.EMP");
    job.set("oracle.hadoop.loader.tableMetadataFile",
            new java.io.File("examples/emp_dp_metadata.xml").toURI().toString());
    // With no reducers the map output goes straight to the output format, which writes the
    // oraloader-00000-dp-0.dat file read below.
    job.setInt("mapreduce.job.reduces", 0);
    assertEquals(0, ToolRunner.run(job, new OraLoader(), new String[0]));
    // The job also writes a SQL file under _olh next to the data file.
    assertTrue(fs.exists(new Path(out, "_olh/oraloader-dp.sql")));

    DataPumpToTableRowInputFormat format = new DataPumpToTableRowInputFormat();
    FileInputFormat.setInputPaths(conf, new Path(out, "oraloader-00000-dp-0.dat"));
    List<String> rows = new ArrayList<String>();
    for (InputSplit split : format.getSplits(conf, 1))
    {
      RecordReader<NullWritable, TableRow> rr = format.getRecordReader(split, conf, Reporter.NULL);
      TableRow row = rr.createValue();
      // getStringValue gives the loader's text form; the UPDATED value ".5" comes back as
      // ".500000".
      while (rr.next(rr.createKey(), row))
        rows.add(row.getStringValue(0) + "|" + (row.isNull(1) ? null : row.getStringValue(1)) + "|" + row.getStringValue(2)
                 + "|" + (row.isNull(3) ? null : row.getStringValue(3)));
      rr.close();
    }
    assertEquals(Arrays.asList("7369|SMITH|1980-12-17 00:00:00|2020-01-01 10:00:00.500000",
                               "7499|null|1981-02-20 00:00:00|null"), rows);
  }

  @Test
  public void writerToInputFormat() throws Exception
  {
    List<byte[][]> rows = new ArrayList<byte[][]>();
    rows.add(emp(7369, "SMITH", 17, 123456));
    rows.add(emp(7499, null, 20, 0));
    char[] longName = new char[70000]; // more than a fast row piece holds: slow row pieces
    Arrays.fill(longName, 'x');
    rows.add(emp(7521, new String(longName), 22, 999999));
    rows.add(emp(7566, "JONES", 2, 1));
    // The large granule size keeps all four rows, including the long one, in one granule, so one
    // split is expected.
    write("oraloader-00000-dp-0.dat", true, 10240000, rows);

    DataPumpToTableRowInputFormat format = new DataPumpToTableRowInputFormat();
    // The whole directory is given; FileInputFormat skips hidden names starting with '.', such as
    // the local file system's .crc files.
    FileInputFormat.setInputPaths(conf, dir);
    InputSplit[] splits = format.getSplits(conf, 1);
    assertEquals(1, splits.length);
    List<byte[][]> read = read(format, splits[0], null);
    assertRows(rows, read);
  }

  @Test
  public void granulesCoverEveryRowOnce() throws Exception
  {
    List<byte[][]> rows = emps(200);
    // With 300-byte granules, the 200 rows spread over many granules, and 40 is passed as the
    // split-count hint.
    Path file = write("oraloader-00000-dp-0.dat", true, 300, rows);
    DataPumpToTableRowInputFormat format = new DataPumpToTableRowInputFormat();
    FileInputFormat.setInputPaths(conf, dir);
    InputSplit[] splits = format.getSplits(conf, 40);
    // More than two splits are needed because splits[1] is read again below.
    assertTrue(splits.length > 2);

    List<byte[][]> read = new ArrayList<byte[][]>();
    // Reading the splits in order must give every row once and in the original order.
    for (InputSplit split : splits)
      read.addAll(read(format, split, null));
    assertRows(rows, read);

    // byte-range splits: each takes the granules that start inside it
    long len = fs.getFileStatus(file).getLen();
    read.clear();
    // The stride len / 3 + 1 gives at most three ranges that cover the file; for len = 1000 the
    // starts are 0, 334 and 668, with lengths 334, 334 and 332.
    for (long start = 0; start < len; start += len / 3 + 1)
      read.addAll(read(format, new FileSplit(file, start, Math.min(len / 3 + 1, len - start),
                                             (String[]) null), null));
    assertRows(rows, read);

    // a subset of columns: only EMPNO is set
    List<byte[][]> empnos = read(format, splits[1], new int[] { 0 });
    assertTrue(empnos.size() > 0);
    // Only ENAME is checked, as a sample of the columns left unread.
    for (byte[][] r : empnos)
      assertNull(r[1]);

    // a granule read from memory gives the rows the file gives
    try (FSDataPumpReader rdr = new FSDataPumpReader(file, conf))
    {
      // At least 11 granules, so granule 1 is an inner granule and not the whole file.
      assertTrue(rdr.getGranuleCount() > 10);
      // The granule's size and absolute offset from the reader locate its raw bytes, which are
      // copied into memory.
      byte[] granule = new byte[(int) rdr.getGranuleSize(1)];
      try (DataInputStream in = fs.open(file))
      {
        IOUtils.skipFully(in, rdr.getGranuleAbsoluteOffset(1));
        in.readFully(granule);
      }
      List<Integer> fromMemory = new ArrayList<Integer>();
      // The static iterator decodes the granule bytes with no file behind them.
      DataPumpReader.PositionAwareIterator<DataPumpRowReader> it =
        DataPumpReader.iterator(granule, new RefColDesc.All());
      // NUMBER.toInt turns the EMPNO bytes back into the int given to emp.
      while (it.hasNext())
        fromMemory.add(NUMBER.toInt(bytes(it.next().getColumn(0))));
      List<Integer> fromFile = new ArrayList<Integer>();
      // This file read, iterator(1, 1, ...), is compared with the in-memory read of granule 1.
      it = rdr.iterator(1, 1, new RefColDesc.All());
      while (it.hasNext())
        fromFile.add(NUMBER.toInt(bytes(it.next().getColumn(0))));
      it.close();
      // More than one row, so the comparison checks the order of rows as well as a value.
      assertTrue(fromFile.size() > 1);
      assertEquals(fromFile, fromMemory);
    }
  }

  /**
   * Copies the buffer's remaining bytes and moves its position to the limit, so a second call on
   * the same buffer returns an empty array.
   */
  private static byte[] bytes(ByteBuffer b)
  {
    byte[] a = new byte[b.remaining()];
    b.get(a);
    return a;
  }

  @Test
  public void converterTurnsTrailerLayoutIntoFlat() throws Exception
  {
    List<byte[][]> rows = emps(50);
    // Written without the work file; readAll first checks that this file reads back before it is
    // converted.
    Path trailer = write("trailer.dat", false, 400, rows);
    try (FSDataPumpReader rdr = new FSDataPumpReader(trailer, conf))
    {
      assertRows(rows, readAll(rdr));
    }

    Path flat = new Path(dir, "flat.dat");
    try (PositionableDataInputStream in = new PathDPFileDesc(trailer).open(conf);
         OutputStream out = fs.create(flat))
    {
      new DataPumpFileConverter.ExtUncompressedFileConverter(in, out, 4096).convert();
    }
    try (FSDataPumpReader rdr = new FSDataPumpReader(flat, conf))
    {
      assertRows(rows, readAll(rdr));
    }
    // the file identity (GUID, at byte 15 of the KupfHeader) is kept
    ByteBuffer flatBytes = ByteBuffer.wrap(readBytes(flat));
    // The two longs at offsets 15 and 23 are the 16 GUID bytes; they must match the GUID that
    // KupfHeader parses from the flat file.
    assertEquals(new UUID(flatBytes.getLong(15), flatBytes.getLong(23)), guid(flat));
    assertEquals(guid(trailer), guid(flat));

    // the same conversion from a compressed copy
    final Path gz = new Path(dir, "trailer.dat.gz");
    // The GZIPOutputStream must be closed, which writes the gzip trailer, before the copy is read
    // back.
    try (InputStream in = fs.open(trailer); OutputStream out = new GZIPOutputStream(fs.create(gz)))
    {
      // false leaves both streams open; the try block closes them.
      IOUtils.copyBytes(in, out, 4096, false);
    }
    Path flat2 = new Path(dir, "flat2.dat");
    try (OutputStream out = fs.create(flat2))
    {
      // The subclass supplies the decompressed input; since a gzip stream cannot seek,
      // restartInputStream reopens the file from its start whenever the converter asks to begin
      // again.
      new DataPumpFileConverter.ExtCompressedFileConverter(out, 4096)
      {
        // Opened when the anonymous converter is built, before convert runs.
        InputStream in = new GZIPInputStream(fs.open(gz));

        protected InputStream getUncompressedInputStream()
        {
          return in;
        }

        protected void restartInputStream() throws IOException
        {
          // The old stream is closed before a new one replaces it, so reopened streams are not
          // left open.
          in.close();
          in = new GZIPInputStream(fs.open(gz));
        }
      }.convert();
    }
    // Both conversions must produce the same bytes, one for one.
    assertArrayEquals(readBytes(flat), readBytes(flat2));
  }

  private UUID guid(Path file) throws IOException
  {
    try (DataInputStream in = fs.open(file))
    {
      // The cast requires a V1_1 header; any other header class throws ClassCastException.
      return ((KupfHeader.V1_1) KupfHeader.getKupfHeader(in)).getGUID();
    }
  }

  private byte[] readBytes(Path file) throws IOException
  {
    // The whole file is read into memory, so its length must fit in an int.
    byte[] b = new byte[(int) fs.getFileStatus(file).getLen()];
    try (DataInputStream in = fs.open(file))
    {
      in.readFully(b);
    }
    return b;
  }

  @Test
  public void corruptStreamHeaderIsRefused() throws Exception
  {
    // Three rows and a large granule make a small file with one granule.
    Path file = write("oraloader-00000-dp-0.dat", true, 10240000, emps(3));
    // The local file system checks reads against the .crc file; deleting it lets the edited byte
    // reach the stream header check instead of failing the checksum first.
    fs.delete(new Path(dir, ".oraloader-00000-dp-0.dat.crc"), false);
    try (RandomAccessFile raf = new RandomAccessFile(file.toUri().getPath(), "rw"))
    {
      raf.seek(DataPumpUtils.BLOCK_SIZE + 20); // inside the metadata start of the KupdcHeader
      raf.write(0x7F);
    }
    FileInputFormat.setInputPaths(conf, dir);
    try
    {
      // getSplits already reads the stream header, so the corruption is reported here, before any
      // record reader opens; fail runs only if no exception comes.
      new DataPumpToTableRowInputFormat().getSplits(conf, 1);
      fail();
    }
    catch (IOException e)
    {
      assertEquals("Invalid direct path stream header checksum", e.getMessage());
    }
  }
}
