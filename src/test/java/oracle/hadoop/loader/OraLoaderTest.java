/*
 * Runs the OraLoader tool through ToolRunner on small input files in a temporary folder, with the
 * CSV output format, and checks the data files, scripts, metadata and reports it writes. job()
 * builds each configuration: map-only by default, with table metadata read from the examples
 * folder and input field names picked for the EMP or SALES table. Each test then overrides single
 * keys. The tests cover delimited, regex and Avro input, reducers writing one file per partition,
 * grouping of splits by the degree of parallelism, bad records and the reject limit, missing
 * configuration, log retention and post-job hooks.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each offline job of the loader run end to end under the local job runner into CSV files. */
public class OraLoaderTest
{
  /**
   * The folder is new for each test and deleted afterwards, so each test's input, output and
   * Hadoop scratch files start out empty.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String CSV_IN =
    "oracle.hadoop.loader.lib.input.DelimitedTextInputFormat";

  /** EMP input rows and the rows the loader must write for them. */
  private static final String[] EMP_IN = {
    "0042,SMITH,1980-12-17 00:00:00,2020-01-01 10:00:00.123456",
    "7499,ALLEN,1981-02-20 13:45:00,2020-01-02 11:30:00",
    "7521,WARD,1981-02-22 00:00:00,2020-01-03 12:45:30.5" };
  /**
   * The expected rows show how the loader normalizes values: 0042 becomes 42, every UPDATED value
   * gets six fraction digits (.5 becomes .500000 and a missing fraction becomes .000000), and each
   * row ends with a comma.
   */
  private static final List<String> EMP_OUT = Arrays.asList(
    "42,SMITH,1980-12-17 00:00:00,2020-01-01 10:00:00.123456,",
    "7499,ALLEN,1981-02-20 13:45:00,2020-01-02 11:30:00.000000,",
    "7521,WARD,1981-02-22 00:00:00,2020-01-03 12:45:30.500000,");

  private static final String[] REGIONS = { "EAST", "WEST", "NORTH", "SOUTH", "CENTRAL" };
  /** SALES partition of each region: P_EAST 1, P_WEST 2, P_NS 3, P_OTHER 4 (DEFAULT). */
  private static final int[] PART_OF_REGION = { 1, 2, 3, 3, 4 };

  private Configuration job(String table, String inputFormat, File input, File out)
  {
    Configuration c = new Configuration();
    // Puts the local runner's scratch files inside this test's folder.
    c.set("hadoop.tmp.dir", new File(tmp.getRoot(), "hadoop").getPath());
    // The working directory serves as the loader home, and the metadata file below is resolved
    // against it too, so the tests must run from the directory that holds examples.
    c.set("oracle.hadoop.loader.olh_home", new File(".").getAbsolutePath());
    c.set("mapreduce.job.inputformat.class", inputFormat);
    c.set("mapreduce.input.fileinputformat.inputdir", input.toURI().toString());
    c.set("mapreduce.job.outputformat.class", OraLoader.OUTPUT_FORMAT_CSV);
    c.set("mapreduce.output.fileoutputformat.outputdir", out.toURI().toString());
    c.set("oracle.hadoop.loader.loaderMap.targetTable", "SCOTT." + table);
    // For EMP this reads examples/emp_metadata.xml.
    c.set("oracle.hadoop.loader.tableMetadataFile",
          new File("examples/" + table.toLowerCase() + "_metadata.xml").toURI().toString());
    // Four names per table, in the order of the four comma-separated input fields.
    c.set("oracle.hadoop.loader.input.fieldNames", "EMP".equals(table)
          ? "EMPNO,ENAME,HIREDATE,UPDATED" : "SALE_ID,REGION,SALE_DATE,AMOUNT");
    // Zero reducers makes the job map-only; tests that need reducers or the default setting
    // replace or unset this key.
    c.setInt("mapreduce.job.reduces", 0);
    return c;
  }

  private File write(String name, String... lines) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    // Each line is written followed by the platform line separator.
    Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    return f;
  }

  private static List<String> read(File f) throws Exception
  {
    return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
  }

  private static File[] datFiles(File out)
  {
    // Sorting by name gives the loops and assertions a stable file order.
    File[] files = out.listFiles((d, n) -> n.endsWith(".dat"));
    Arrays.sort(files);
    return files;
  }

  private static int run(Configuration conf) throws Exception
  {
    // Each run uses a fresh OraLoader, and the result is the tool's exit code, which the tests
    // compare with 0 or with a specific EXIT_CODE value.
    return ToolRunner.run(conf, new OraLoader(), new String[0]);
  }

  /** SALES rows with SALE_IDs 1..n in shuffled order, regions cycling through REGIONS. */
  private File salesInput(int n) throws Exception
  {
    String[] lines = new String[n];
    for (int i = 0; i < n; i++)
    {
      // 17 shares no factor with 40 or 60, the sizes used here, so the ids form a permutation of
      // 1..n; for n = 40 the first ids are 1, 18, 35 and 12.
      int id = (i * 17) % n + 1;
      // The region comes from id % 5, so id 5 is EAST and id 1 is WEST, and the amount is the id
      // plus .25.
      lines[i] = id + "," + REGIONS[id % REGIONS.length] + ",2024-01-01 00:00:00," + id + ".25";
    }
    return write("sales.csv", lines);
  }

  private static List<String> expectedSales(int n)
  {
    List<String> rows = new ArrayList<String>();
    // Rows are built in id order with the same fields as salesInput, plus the trailing comma that
    // output rows carry.
    for (int id = 1; id <= n; id++)
      rows.add(id + "," + REGIONS[id % REGIONS.length] + ",2024-01-01 00:00:00," + id + ".25,");
    // Sorted as strings, the same way the tests sort the rows they read, so the order of output
    // across files does not matter.
    Collections.sort(rows);
    return rows;
  }

  @Test
  public void delimitedTextMapOnlyWritesRowsScriptsMetadataAndReport() throws Exception
  {
    File out = new File(tmp.getRoot(), "out");
    assertEquals(0, run(job("EMP", CSV_IN, write("emp.csv", EMP_IN), out)));

    // With one input file and no reducers, all rows land in this single file.
    assertEquals(EMP_OUT, read(new File(out, "oraloader-00000-csv-0.dat")));
    assertEquals(1, datFiles(out).length);
    // Scripts, metadata and the report go to the _olh folder inside the output directory.
    File olh = new File(out, "_olh");
    String ctl = new String(Files.readAllBytes(new File(olh, "oraloader-csv.ctl").toPath()),
                            StandardCharsets.UTF_8);
    assertTrue(ctl, ctl.contains("INTO TABLE \"SCOTT\".\"EMP\" APPEND"));
    String sql = new String(Files.readAllBytes(new File(olh, "oraloader-csv.sql").toPath()),
                            StandardCharsets.UTF_8);
    // The match is literal, including the two spaces after CREATE TABLE, and LOCATION must list
    // the one data file.
    assertTrue(sql, sql.contains("CREATE TABLE  \"SCOTT\".\"EXT_EMP\"")
               && sql.contains("LOCATION ('oraloader-00000-csv-0.dat')"));
    assertTrue(read(new File(olh, "tableMetadata.xml")).toString().contains("<NAME>EMP</NAME>"));
    assertTrue(read(new File(olh, "oraloader-report.txt")).toString().contains("\"SCOTT\".\"EMP\""));
  }

  @Test
  public void regexAndAvroInputGiveTheSameRows() throws Exception
  {
    File out = new File(tmp.getRoot(), "regex");
    Configuration conf = job("EMP", "oracle.hadoop.loader.lib.input.RegexInputFormat",
                             write("emp.txt", EMP_IN), out);
    // The first three groups stop at commas and the last takes the rest of the line, which gives
    // the same four fields as the delimited input.
    conf.set("oracle.hadoop.loader.input.regexPattern", "([^,]*),([^,]*),([^,]*),(.*)");
    assertEquals(0, run(conf));
    assertEquals(EMP_OUT, read(new File(out, "oraloader-00000-csv-0.dat")));

    // EMPNO is an int, so Integer.parseInt below has already turned 0042 into 42 before the loader
    // sees it; ENAME is a union with null.
    Schema schema = SchemaBuilder.record("EMP").fields()
      .requiredInt("EMPNO").optionalString("ENAME")
      .requiredString("HIREDATE").requiredString("UPDATED").endRecord();
    File avro = new File(tmp.getRoot(), "emp.avro");
    try (DataFileWriter<GenericRecord> w =
           new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema)))
    {
      w.create(schema, avro);
      for (String line : EMP_IN)
      {
        String[] f = line.split(",");
        GenericRecord r = new GenericData.Record(schema);
        // The value put here is the int 42, not the text 0042.
        r.put("EMPNO", Integer.parseInt(f[0]));
        r.put("ENAME", f[1]);
        r.put("HIREDATE", f[2]);
        r.put("UPDATED", f[3]);
        w.append(r);
      }
    }
    // The second job writes to a separate output directory.
    out = new File(tmp.getRoot(), "avro");
    conf = job("EMP", "oracle.hadoop.loader.lib.input.AvroInputFormat", avro, out);
    // With field names removed, the test relies on the Avro record's own field names, which match
    // the EMP columns.
    conf.unset("oracle.hadoop.loader.input.fieldNames");
    assertEquals(0, run(conf));
    assertEquals(EMP_OUT, read(new File(out, "oraloader-00000-csv-0.dat")));
  }

  @Test
  public void reducersRouteRowsToPartitionFilesSortedByPrimaryKey() throws Exception
  {
    File out = new File(tmp.getRoot(), "out");
    Configuration conf = job("SALES", CSV_IN, salesInput(40), out);
    // Two reducers share the SALES rows, and each output file holds one partition's rows.
    conf.setInt("mapreduce.job.reduces", 2);
    assertEquals(0, run(conf));

    String[] partNames = { null, "P_EAST", "P_WEST", "P_NS", "P_OTHER" };
    List<String> all = new ArrayList<String>();
    File[] dats = datFiles(out);
    // The 40 ids cover all five regions, so all four partitions receive rows and at least four
    // files exist.
    assertTrue(dats.length >= 4);
    for (File dat : dats)
    {
      String base = dat.getName().replace(".dat", "");
      // The name holds the reducer number 00000 or 00001, then a partition id from 1 to 4 as its
      // last character.
      assertTrue(base, base.matches("oraloader-0000[01]-csv-[1-4]"));
      // A digit character minus '0' gives its value, so '3' gives 3.
      int partId = base.charAt(base.length() - 1) - '0';
      int lastId = 0;
      for (String row : read(dat))
      {
        String[] f = row.split(",");
        // The row's region, looked up through REGIONS, must map to the partition in the file's
        // name.
        assertEquals(row, partId, PART_OF_REGION[Arrays.asList(REGIONS).indexOf(f[1])]);
        int id = Integer.parseInt(f[0]);
        // Strictly rising ids within each file show the sort by primary key; ids start at 1, so a
        // lastId of 0 lets the first row pass.
        assertTrue(dat + ": " + id + " after " + lastId, id > lastId);
        lastId = id;
        all.add(row);
      }
      String ctl = read(new File(out, "_olh/" + base + ".ctl")).toString();
      // Each data file has its own control file that names it and its partition; partNames[0] is
      // never used, since partition ids run from 1 to 4.
      assertTrue(ctl, ctl.contains("INFILE '" + dat.getName() + "'")
                 && ctl.contains("PARTITION (\"" + partNames[partId] + "\") APPEND"));
    }
    Collections.sort(all);
    // Together, the files must hold every input row exactly once.
    assertEquals(expectedSales(40), all);
  }

  @Test
  public void degreeOfParallelismGroupsSplitsIntoAtMostThatManyMapTasks() throws Exception
  {
    File out = new File(tmp.getRoot(), "out");
    File in = salesInput(60);
    Configuration conf = job("SALES", CSV_IN, in, out);
    // Removes the map-only setting that job() adds.
    conf.unset("mapreduce.job.reduces");
    conf.setLong("mapreduce.input.fileinputformat.split.maxsize", 200);
    // With splits of at most 200 bytes and more than 1000 bytes of input, there would be more than
    // five splits without grouping.
    assertTrue(in.length() > 5 * 200);
    // A degree of 2 has to merge those splits into at most two map tasks.
    conf.setInt("oracle.hadoop.loader.output.degreeOfParallelism", 2);
    conf.setBoolean("oracle.hadoop.loader.enableSorting", false);
    // With partition loading off, each file name carries partition 0, as the loop below asserts.
    conf.setBoolean("oracle.hadoop.loader.loadByPartition", false);
    assertEquals(0, run(conf));

    File[] dats = datFiles(out);
    // One or two files, one for each map task.
    assertTrue(Arrays.toString(dats), dats.length >= 1 && dats.length <= 2);
    List<String> all = new ArrayList<String>();
    for (File dat : dats)
    {
      assertTrue(dat.getName(), dat.getName().endsWith("-csv-0.dat"));
      all.addAll(read(dat));
    }
    Collections.sort(all);
    assertEquals(expectedSales(60), all);
  }

  @Test
  public void badRecordsAreSkippedCountedAndLoggedUntilTheRejectLimit() throws Exception
  {
    // Rows 2 and 4 are the bad ones, a HIREDATE of 12345 and an ENAME of KING-OF-THE-HILL; the
    // other three are EMP_IN, so the output must still equal EMP_OUT.
    String[] in = {
      EMP_IN[0],
      "7788,SCOTT,12345,2020-02-02 10:00:00",
      EMP_IN[1],
      "7839,KING-OF-THE-HILL,1981-11-17 00:00:00,2020-02-03 10:00:00",
      EMP_IN[2] };
    File input = write("emp_bad.csv", in);
    File out = new File(tmp.getRoot(), "out");
    Configuration conf = job("EMP", CSV_IN, input, out);
    conf.setBoolean("oracle.hadoop.loader.logBadRecords", true);
    // logs are kept on error
    conf.set("oracle.hadoop.loader.logRetentionPolicy", "ON_ERROR");
    // The loader is kept in a variable so its failed row count can be read after the run.
    OraLoader loader = new OraLoader();
    // Without a reject limit set, the two bad rows still give exit code 0.
    assertEquals(0, ToolRunner.run(conf, loader, new String[0]));
    assertEquals(2L, loader.getFailedRowCount());
    assertEquals(EMP_OUT, read(new File(out, "oraloader-00000-csv-0.dat")));
    // The bad-record log sits under _olh, is named per task, and records the field value that
    // failed.
    String bad = read(new File(out, "_olh/oraloader-00000-bad.log")).toString();
    assertTrue(bad, bad.contains("\"HIREDATE\": \"12345\"") && bad.contains("KING-OF-THE-HILL"));
    // Under ON_ERROR retention the report is kept once errors have occurred.
    assertTrue(new File(out, "_olh/oraloader-report.txt").exists());

    conf = job("EMP", CSV_IN, input, new File(tmp.getRoot(), "out2"));
    // A limit of 1 with two bad rows ends the run with ERROR_LIMIT_EXCEEDED as a return code, not
    // an exception.
    conf.setInt("oracle.hadoop.loader.rejectLimit", 1);
    assertEquals(OraLoader.EXIT_CODE.ERROR_LIMIT_EXCEEDED.getValue(), run(conf));

    conf = job("EMP", CSV_IN, input, new File(tmp.getRoot(), "out3"));
    // Without an output directory, run throws instead of returning a code, and the message names
    // the missing key.
    conf.unset("mapreduce.output.fileoutputformat.outputdir");
    try
    {
      run(conf);
      fail("a job without an output directory ran");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.OLH_CONFIG, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("mapreduce.output.fileoutputformat.outputdir"));
    }
  }

  @Test
  public void neverRetentionKeepsOnlyScriptsAndPostJobHooksRun() throws Exception
  {
    File out = new File(tmp.getRoot(), "out");
    Configuration conf = job("EMP", CSV_IN, write("emp.csv", EMP_IN), out);
    conf.set("oracle.hadoop.loader.logRetentionPolicy", "NEVER");
    // A lambda cannot assign a local variable, so the thread is kept in an AtomicReference.
    final AtomicReference<Thread> hookThread = new AtomicReference<Thread>();
    // The hook is registered in the configuration before the run.
    OraLoader.addPostJobHook(() -> hookThread.set(Thread.currentThread()), conf);
    assertEquals(0, run(conf));

    // The hook ran, and on the thread that called run.
    assertSame(Thread.currentThread(), hookThread.get());
    // .crc files are checksum sidecars written by Hadoop's local file system, so they are left out
    // of the comparison.
    String[] left = new File(out, "_olh").list((d, n) -> !n.endsWith(".crc"));
    Arrays.sort(left);
    // NEVER keeps only the control file and the SQL script; the metadata copy, the report and the
    // logs are gone.
    assertEquals(Arrays.asList("oraloader-csv.ctl", "oraloader-csv.sql"), Arrays.asList(left));
    // The data file is not affected, and its rows are still there.
    assertEquals(EMP_OUT, read(new File(out, "oraloader-00000-csv-0.dat")));
  }
}
