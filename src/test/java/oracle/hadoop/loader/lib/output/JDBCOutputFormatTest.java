package oracle.hadoop.loader.lib.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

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
  private static final String P = "oracle.hadoop.loader.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown()
  {
    System.clearProperty("standin.db.dir");
  }

  /** Writes SMITH (7369) in the task attempt of <em>ctx</em>, executed as a batch of one row. */
  private static void writeRow(JDBCOutputFormat format, TaskAttemptContext ctx) throws Exception
  {
    RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable> w = format.getRecordWriter(ctx);
    LoaderMetadata meta = format.getRecordWriter().getMetadata();
    OraLoaderRecord rec = new OraLoaderRecord(
      meta.getDBMetadata().getTable().getColumnsToLoad().toArray(new Column[0]),
      meta.getDBMetadata().getNLSContext());
    Schema s = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"emp\",\"fields\":["
      + "{\"name\":\"EMPNO\",\"type\":\"string\"},{\"name\":\"ENAME\",\"type\":\"string\"},"
      + "{\"name\":\"HIREDATE\",\"type\":[\"null\",\"string\"]},{\"name\":\"UPDATED\",\"type\":[\"null\",\"string\"]}]}");
    GenericData.Record r = new GenericData.Record(s);
    r.put("EMPNO", "7369");
    r.put("ENAME", "SMITH");
    rec.parse(r);
    w.write(ReflectionUtils.newInstance(OraLoaderKey.class, ctx.getConfiguration()), rec.getWritable());
    w.close(ctx);
  }

  @Test
  public void abortedAttemptLeavesNoRowsCommittedAttemptLeavesItsRows() throws Exception
  {
    File db = tmp.newFolder("db");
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
    conf.setInt(P + "connection.defaultExecuteBatch", 1);
    conf.setBoolean(P + "sampler.loadByPartition", false);
    conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").toURI().toString());
    conf.set("mapreduce.job.outputformat.class", JDBCOutputFormat.class.getName());
    Job job = Job.getInstance(conf);
    File rows = new File(db, "SCOTT.EMP.rows");
    // The settings stay in the job's credentials while the job runs, as in OraLoader.run.
    try (SecureOutput out = HadoopConnectionUtil.newSecureOutput(job))
    {
      out.write(HadoopConnectionUtil.readAndClearHadoopConnectionConfig(job.getConfiguration()));
      new LoaderMetadata(job);

      JDBCOutputFormat failed = new JDBCOutputFormat();
      TaskAttemptContext ctx = new TaskAttemptContextImpl(job.getConfiguration(),
                                                          TaskAttemptID.forName("attempt_1_0001_m_000000_0"));
      OutputCommitter committer = failed.getOutputCommitter(ctx);
      writeRow(failed, ctx);
      committer.abortTask(ctx);
      assertFalse(rows.exists());

      JDBCOutputFormat done = new JDBCOutputFormat();
      ctx = new TaskAttemptContextImpl(job.getConfiguration(), TaskAttemptID.forName("attempt_1_0001_m_000001_0"));
      committer = done.getOutputCommitter(ctx);
      writeRow(done, ctx);
      committer.commitTask(ctx);
    }
    assertEquals(Arrays.asList("\tEMPNO=C24A46\tENAME=534D495448\tHIREDATE=\tUPDATED="),
                 Files.readAllLines(rows.toPath(), StandardCharsets.UTF_8));
  }
}
