/*
 * Runs loads into a database directory named by the standin.db.dir system property, into which the
 * tests copy each table's metadata XML and a users.properties file, and checks the .rows files
 * that appear there. One test drives task attempts by hand: connection settings moved into a
 * SecureOutput, metadata fetched through LoaderMetadata, an aborted attempt, then a committed one.
 * The others run OraLoader through ToolRunner with loadJob's settings, checking partitioning with
 * reducers, that the password appears in no file but users.properties, a failed row in a batch and
 * a failed logon.
 */
package oracle.hadoop.loader.lib.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.hadoop.loader.HadoopConnectionUtil;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Task attempts of the JDBC output into SCOTT.EMP (examples/emp_metadata.xml) of a stand-in
 * database directory, after the driver's steps: connection settings into the job's credentials,
 * metadata fetched online and cached.
 */
public class JDBCOutputFormatTest
{
  /**
   * Prefix of the loader's property names.
   */
  private static final String P = "oracle.hadoop.loader.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown()
  {
    // System properties are shared by the whole JVM, so the folder of one test must not stay set
    // for the next.
    System.clearProperty("standin.db.dir");
  }

  /** Writes SMITH (7369) in the task attempt of <em>ctx</em>, executed as a batch of one row. */
  private static void writeRow(JDBCOutputFormat format, TaskAttemptContext ctx) throws Exception
  {
    RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable> w = format.getRecordWriter(ctx);
    // Columns to load and the NLS context come from the metadata, and OraLoaderRecord is built
    // from them.
    LoaderMetadata meta = format.getRecordWriter().getMetadata();
    OraLoaderRecord rec = new OraLoaderRecord(
      meta.getDBMetadata().getTable().getColumnsToLoad().toArray(new Column[0]),
      meta.getDBMetadata().getNLSContext());
    // HIREDATE and UPDATED are nullable unions left unset, so they go in as null, which the
    // expected line shows as empty values.
    Schema s = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"emp\",\"fields\":["
      + "{\"name\":\"EMPNO\",\"type\":\"string\"},{\"name\":\"ENAME\",\"type\":\"string\"},"
      + "{\"name\":\"HIREDATE\",\"type\":[\"null\",\"string\"]},{\"name\":\"UPDATED\",\"type\":[\"null\",\"string\"]}]}");
    GenericData.Record r = new GenericData.Record(s);
    r.put("EMPNO", "7369");
    r.put("ENAME", "SMITH");
    rec.parse(r);
    // The key is made through ReflectionUtils so it gets the task's configuration.
    w.write(ReflectionUtils.newInstance(OraLoaderKey.class, ctx.getConfiguration()), rec.getWritable());
    // The writer is closed before the committer aborts or commits the attempt.
    w.close(ctx);
  }

  @Test
  public void abortedAttemptLeavesNoRowsCommittedAttemptLeavesItsRows() throws Exception
  {
    File db = tmp.newFolder("db");
    // Table metadata is found by the name SCOTT.EMP.xml, and each users line is user=password.
    Files.copy(Paths.get("examples/emp_metadata.xml"), new File(db, "SCOTT.EMP.xml").toPath());
    Files.write(new File(db, "users.properties").toPath(), "SCOTT=tiger\n".getBytes(StandardCharsets.UTF_8));
    System.setProperty("standin.db.dir", db.getPath());

    Configuration conf = new Configuration();
    OraLoader.addOLHDefaultsToConf(conf);
    conf.set("fs.defaultFS", "file:///");
    conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getPath());
    conf.set(P + "connection.url", "jdbc:oracle:thin:@//localhost:1521/standin");
    conf.set(P + "connection.user", "SCOTT");
    conf.set(P + "connection.password", "tiger");
    conf.set(P + "loaderMap.targetTable", "SCOTT.EMP");
    // A batch size of 1 executes the single row as its own batch.
    conf.setInt(P + "connection.defaultExecuteBatch", 1);
    // Loading by partition is turned off.
    conf.setBoolean(P + "sampler.loadByPartition", false);
    conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").toURI().toString());
    conf.set("mapreduce.job.outputformat.class", JDBCOutputFormat.class.getName());
    Job job = Job.getInstance(conf);
    File rows = new File(db, "SCOTT.EMP.rows");
    // The settings stay in the job's credentials while the job runs, as in OraLoader.run.
    try (SecureOutput out = HadoopConnectionUtil.newSecureOutput(job))
    {
      // Reads the connection settings, removes them from the configuration and writes them to the
      // secure output.
      out.write(HadoopConnectionUtil.readAndClearHadoopConnectionConfig(job.getConfiguration()));
      // The result is dropped; the call is made for its effect on the job, here fetching the
      // metadata.
      new LoaderMetadata(job);

      JDBCOutputFormat failed = new JDBCOutputFormat();
      TaskAttemptContext ctx = new TaskAttemptContextImpl(job.getConfiguration(),
                                                          TaskAttemptID.forName("attempt_1_0001_m_000000_0"));
      OutputCommitter committer = failed.getOutputCommitter(ctx);
      writeRow(failed, ctx);
      // After the abort, no rows file may exist, so the aborted attempt's row was never kept.
      committer.abortTask(ctx);
      assertFalse(rows.exists());

      JDBCOutputFormat done = new JDBCOutputFormat();
      ctx = new TaskAttemptContextImpl(job.getConfiguration(), TaskAttemptID.forName("attempt_1_0001_m_000001_0"));
      committer = done.getOutputCommitter(ctx);
      writeRow(done, ctx);
      // Only the committed attempt's row reaches SCOTT.EMP.rows.
      committer.commitTask(ctx);
    }
    // Each line starts with the partition part, empty here, then tab-separated COLUMN=hex pairs;
    // null columns have empty values.
    assertEquals(Arrays.asList("\tEMPNO=C24A46\tENAME=534D495448\tHIREDATE=\tUPDATED="),
                 Files.readAllLines(rows.toPath(), StandardCharsets.UTF_8));
  }

  /** A stand-in directory with both example tables, and a job loading <em>input</em> into <em>table</em>. */
  private Configuration loadJob(String table, String fields, String outputFormat, String... input)
    throws Exception
  {
    File db = tmp.newFolder("db");
    Files.copy(Paths.get("examples/emp_metadata.xml"), new File(db, "SCOTT.EMP.xml").toPath());
    // Both tables are provided so one helper serves the EMP and SALES loads.
    Files.copy(Paths.get("examples/sales_metadata.xml"), new File(db, "SCOTT.SALES.xml").toPath());
    Files.write(new File(db, "users.properties").toPath(), "SCOTT=tiger\n".getBytes(StandardCharsets.UTF_8));
    System.setProperty("standin.db.dir", db.getPath());
    File in = tmp.newFile("in.csv");
    // Each input string becomes one line of the CSV file.
    Files.write(in.toPath(), Arrays.asList(input), StandardCharsets.UTF_8);
    Configuration conf = new Configuration();
    conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getPath());
    conf.set(P + "olh_home", new File(".").getAbsolutePath());
    conf.set("mapreduce.job.inputformat.class", "oracle.hadoop.loader.lib.input.DelimitedTextInputFormat");
    conf.set("mapreduce.input.fileinputformat.inputdir", in.toURI().toString());
    conf.set(P + "input.fieldNames", fields);
    conf.set("mapreduce.job.outputformat.class", outputFormat);
    conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").toURI().toString());
    conf.set(P + "loaderMap.targetTable", "SCOTT." + table);
    conf.set(P + "connection.url", "jdbc:oracle:thin:@//localhost:1521/standin");
    conf.set(P + "connection.user", "SCOTT");
    conf.set(P + "connection.password", "tiger");
    // No reducers by default; the SALES test sets two.
    conf.setInt("mapreduce.job.reduces", 0);
    return conf;
  }

  @Test
  public void onlineMetadataLoadKeepsThePasswordOutOfTheJobFiles() throws Exception
  {
    Configuration conf = loadJob("EMP", "EMPNO,ENAME,HIREDATE,UPDATED", OraLoader.OUTPUT_FORMAT_CSV,
                                 "7369,SMITH,1980-12-17 00:00:00,2020-01-01 10:00:00");
    assertEquals(0, ToolRunner.run(conf, new OraLoader(), new String[0]));
    File out = new File(tmp.getRoot(), "out");
    // UPDATED is written with six fractional digits.
    assertEquals(Arrays.asList("7369,SMITH,1980-12-17 00:00:00,2020-01-01 10:00:00.000000,"),
                 Files.readAllLines(new File(out, "oraloader-00000-csv-0.dat").toPath()));
    String metadata = new String(Files.readAllBytes(new File(out, "_olh/tableMetadata.xml").toPath()),
                                 StandardCharsets.UTF_8);
    assertTrue(metadata, metadata.contains("<!--"));
    // Every regular file under the temporary root is searched for the password.
    try (Stream<java.nio.file.Path> files = Files.walk(tmp.getRoot().toPath()))
    {
      // Read as ISO-8859-1 so any bytes decode, one char per byte; users.properties is skipped
      // because it defines the password.
      for (java.nio.file.Path f : files.filter(Files::isRegularFile).collect(Collectors.toList()))
        if (!f.getFileName().toString().equals("users.properties"))
          assertFalse(f.toString(), new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("tiger"));
    }
  }

  @Test
  public void jdbcLoadWithReducersWritesEveryRowWithItsPartition() throws Exception
  {
    Configuration conf = loadJob("SALES", "SALE_ID,REGION,SALE_DATE,AMOUNT", OraLoader.OUTPUT_FORMAT_JDBC,
                                 "1,EAST,2024-01-01 00:00:00,1.5", "2,WEST,2024-01-02 00:00:00,2",
                                 "3,NORTH,2024-01-03 00:00:00,3", "4,CENTRAL,2024-01-04 00:00:00,4");
    // Two reducers write separate logs and reports, 00000 and 00001, checked below.
    conf.setInt("mapreduce.job.reduces", 2);
    OraLoader loader = new OraLoader();
    assertEquals(0, ToolRunner.run(conf, loader, new String[0]));
    List<String> rows = Files.readAllLines(Paths.get(System.getProperty("standin.db.dir"), "SCOTT.SALES.rows"));
    // Sorted because two reducers write rows in no fixed order; each line starts with its
    // partition clause.
    rows.sort(null);
    assertEquals(Arrays.asList(
      "PARTITION (\"P_EAST\")\tSALE_ID=C102\tREGION=45415354\tSALE_DATE=787C0101010101\tAMOUNT=C10233",
      "PARTITION (\"P_NS\")\tSALE_ID=C104\tREGION=4E4F525448\tSALE_DATE=787C0103010101\tAMOUNT=C104",
      "PARTITION (\"P_OTHER\")\tSALE_ID=C105\tREGION=43454E5452414C\tSALE_DATE=787C0104010101\tAMOUNT=C105",
      "PARTITION (\"P_WEST\")\tSALE_ID=C103\tREGION=57455354\tSALE_DATE=787C0102010101\tAMOUNT=C103"), rows);
    File olh = new File(tmp.getRoot(), "out/_olh");
    assertTrue(new File(olh, "oraloader-00000-jdbc.log").exists() && new File(olh, "oraloader-00001-jdbc.xml").exists());
    assertEquals(4, loader.getLoadedRowCount());
  }

  @Test
  public void nullInNotNullColumnFailsItsBatchAndAWrongPasswordFailsTheJob() throws Exception
  {
    // The second row has no EMPNO; with one row per batch only that batch fails, two rows are
    // stored, one is counted as failed, and the job still returns 0.
    Configuration conf = loadJob("EMP", "EMPNO,ENAME,HIREDATE,UPDATED", OraLoader.OUTPUT_FORMAT_JDBC,
                                 "7369,SMITH,,", ",NOBODY,,", "7499,ALLEN,,");
    conf.setInt(P + "connection.defaultExecuteBatch", 1);
    OraLoader loader = new OraLoader();
    assertEquals(0, ToolRunner.run(conf, loader, new String[0]));
    assertEquals(2, Files.readAllLines(Paths.get(System.getProperty("standin.db.dir"), "SCOTT.EMP.rows")).size());
    assertEquals(1, loader.getFailedRowCount());
    String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "out/_olh/oraloader-00000-jdbc.log").toPath()),
                            StandardCharsets.UTF_8);
    assertTrue(log, log.contains("1400"));

    // A new output directory, because the first run's output directory already exists.
    conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out2").toURI().toString());
    // With a wrong password the run must throw, and its message must contain "1017";
    // String.valueOf also covers a null message.
    conf.set(P + "connection.password", "wrong");
    try
    {
      ToolRunner.run(conf, new OraLoader(), new String[0]);
      fail("logon with a wrong password");
    }
    catch (Exception e)
    {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("1017"));
    }
  }
}
