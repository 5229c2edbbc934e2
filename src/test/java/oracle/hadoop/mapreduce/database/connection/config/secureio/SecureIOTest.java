/*
 * Checks that connection settings travel from the driver to the tasks of a local-runner job
 * without staying in the job configuration. The driver loads them from a resource file, takes them
 * out with readAndClearHadoopConnectionConfig, and writes them into a secure container for the job
 * before submitting it. The driver reads them back with the client view, and the mapper reads them
 * with the cluster view and writes what it sees as one line. A second test shows that a container
 * never written cannot be read.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.loader.HadoopConnectionUtil;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Connection settings handed from the driver to the tasks of a local-runner job. */
public class SecureIOTest
{
  /**
   * Prefix of the connection property names used in the resource file and in the checks.
   */
  private static final String P = "oracle.hadoop.loader.connection.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Reports what a task sees: its cluster connection settings and the password property. */
  public static class SettingsMapper extends Mapper<LongWritable, Text, Text, NullWritable>
  {
    /**
     * Called once per input line; the input has one line, so the job output has exactly one line.
     */
    @Override
    protected void map(LongWritable key, Text value, Context context)
      throws IOException, InterruptedException
    {
      // Opens the container from the task context and builds the cluster view of the settings;
      // both are closed once the line is written.
      try (SecureInput in = SecureIOFactory.getClusterSecureContainerInput(context);
           ConnectionConfig cc = ConnectionConfigFactory.getClusterConnectionConfig(in.read()))
      {
        // Fields joined by |: user, password, TNS admin, wallet location, then the password
        // property as the task's configuration holds it, with empty as the default.
        context.write(new Text(cc.getUser() + "|" + new String(cc.getPassword()) + "|"
                               + cc.getTNSAdmin() + "|" + cc.getWalletLocation() + "|"
                               + context.getConfiguration().get(P + "password", "")),
                      NullWritable.get());
      }
    }
  }

  @Test
  public void driverWritesAndTaskReadsSettingsThroughCredentials() throws Exception
  {
    // The settings come from a resource file, as with -conf job.xml.
    File settings = tmp.newFile("conn.xml");
    // Both a client and a cluster tns_admin are given so the two views can be told apart; only the
    // client wallet_location is set.
    Files.write(settings.toPath(), ("<configuration>"
      + "<property><name>" + P + "user</name><value>scott</value></property>"
      + "<property><name>" + P + "password</name><value>tiger</value></property>"
      + "<property><name>" + P + "tns_admin</name><value>/client/tns</value></property>"
      + "<property><name>" + P + "cluster.tns_admin</name><value>/cluster/tns</value></property>"
      + "<property><name>" + P + "wallet_location</name><value>/client/wallet</value></property>"
      + "</configuration>").getBytes(StandardCharsets.UTF_8));
    File input = tmp.newFile("in.txt");
    Files.write(input.toPath(), "one line\n".getBytes(StandardCharsets.UTF_8));
    File work = tmp.newFolder("work");

    Configuration conf = new Configuration();
    conf.addResource(new Path(settings.toURI()));
    // Local runner on the local filesystem, with staging and local dirs inside the temporary work
    // folder, so the job needs no cluster and writes only there.
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    conf.set("mapreduce.jobtracker.staging.root.dir", new File(work, "staging").getPath());
    conf.set("mapreduce.cluster.local.dir", new File(work, "local").getPath());

    // Runs before Job.getInstance copies the Configuration, so the job's copy no longer holds the
    // password, as the next assertion checks; other settings such as tns_admin stay.
    HadoopConnectionConfig creds = HadoopConnectionUtil.readAndClearHadoopConnectionConfig(conf);
    Job job = Job.getInstance(conf);
    Configuration jobConf = job.getConfiguration();
    assertEquals("", jobConf.get(P + "password", ""));
    assertEquals("/client/tns", jobConf.get(P + "tns_admin"));

    job.setMapperClass(SettingsMapper.class);
    // With no reducers, the mapper's output is written directly as part-m-00000.
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    FileInputFormat.addInputPath(job, new Path(input.toURI()));
    File outDir = new File(work, "out");
    FileOutputFormat.setOutputPath(job, new Path(outDir.toURI()));

    // The settings are written before the job is submitted, and the container stays open until the
    // job finishes, so the task can read them.
    try (SecureOutput out = SecureIOFactory.getSecureContainerOutput(job))
    {
      out.write(creds);
      try (SecureInput in = SecureIOFactory.getClientSecureContainerInput(job);
           ConnectionConfig cc = ConnectionConfigFactory.getClientConnectionConfig(in.read()))
      {
        assertArrayEquals("tiger".toCharArray(), cc.getPassword());
        assertEquals("/client/tns", cc.getTNSAdmin());
      }
      // false suppresses progress output; the result is true only if the job succeeded.
      assertTrue(job.waitForCompletion(false));
    }

    List<String> lines = Files.readAllLines(new File(outDir, "part-m-00000").toPath());
    assertEquals(1, lines.size());
    // The task sees the cluster TNS admin in place of the client one, the client wallet location,
    // the password in clear, and an empty password property, so the cleared value never reached
    // the task configuration.
    assertEquals("scott|tiger|/cluster/tns|/client/wallet|", lines.get(0));
  }

  @Test
  public void missingSettingsAreAnIOException() throws Exception
  {
    // Configuration(false) and no write, so the job has no settings to read.
    Job job = Job.getInstance(new Configuration(false));
    try (SecureInput in = SecureIOFactory.getClientSecureContainerInput(job))
    {
      // Either opening or reading must throw IOException; a read that returns reaches fail.
      in.read();
      fail("read settings that were never written");
    }
    catch (IOException e)
    {
      // expected
    }
  }
}
