/*
 * Runs the loader as a Hadoop tool in sampler mode over 2000 generated CSV rows, then checks the
 * balancer report and the exit code. sampleOnly writes the input file, turns each property into a
 * "-D" pair for ToolRunner and returns the tool's exit code. The tests then look at the
 * "out_balancer" report directory beside the job's output path, and check that the output path
 * itself is never created.
 */
package oracle.hadoop.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.loader.OraLoader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The loader's sample-only run over the partitioned example table, its own mapper and keys. */
public class OraLoaderSamplingTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Call this at most once per test: TemporaryFolder.newFolder fails if a folder of that name
   * already exists, so a second call in one test would throw.
   */
  private int sampleOnly(String... extra) throws Exception
  {
    File in = tmp.newFolder("in");
    List<String> rows = new ArrayList<String>();
    // Ids with i % 10 below 8 are EAST, 1600 of the 2000 rows. The rest split by parity: i % 10 ==
    // 8 is even, so WEST (for example i=18), and i % 10 == 9 is odd, so NORTH (i=19). That gives
    // 200 rows each.
    for (int i = 1; i <= 2000; i++)
      rows.add(i + "," + ((i % 10 < 8) ? "EAST" : (i % 2 == 0) ? "WEST" : "NORTH")
               + ",2024-01-01 00:00:00," + i + ".25");
    Files.write(new File(in, "sales.csv").toPath(), rows, StandardCharsets.UTF_8);
    List<String> args = new ArrayList<String>();
    String[] props = {
      "oracle.hadoop.loader.olh_home=" + tmp.newFolder("olh"),
      "oracle.hadoop.loader.olhcachePath=" + tmp.newFolder("cache").toURI(),
      "oracle.hadoop.loader.tableMetadataFile=" + new File("examples/sales_metadata.xml").toURI(),
      "oracle.hadoop.loader.loaderMap.targetTable=SCOTT.SALES",
      "mapreduce.job.inputformat.class=oracle.hadoop.loader.lib.input.DelimitedTextInputFormat",
      "mapreduce.input.fileinputformat.inputdir=" + in.toURI(),
      "oracle.hadoop.loader.input.fieldNames=SALE_ID,REGION,SALE_DATE,AMOUNT",
      "mapreduce.job.outputformat.class=oracle.hadoop.loader.lib.output.DelimitedTextOutputFormat",
      "mapreduce.output.fileoutputformat.outputdir=" + new File(tmp.getRoot(), "out").toURI(),
      "mapreduce.job.reduces=4",
      "oracle.hadoop.loader._runMode=SAMPLER" };
    // ToolRunner's generic option parser reads each "-D key=value" pair into the Configuration
    // before OraLoader.run sees it.
    for (String p : props)
    {
      args.add("-D");
      args.add(p);
    }
    // Extra properties are appended after the fixed ones, so a test can add a setting such as the
    // report directory.
    for (String p : extra)
    {
      args.add("-D");
      args.add(p);
    }
    return ToolRunner.run(new Configuration(), new OraLoader(), args.toArray(new String[0]));
  }

  @Test
  public void sampleOnlyRunWritesThePlanAndLoadsNothing() throws Exception
  {
    assertEquals(0, sampleOnly());

    List<String> report = Files.readAllLines(
      new File(tmp.getRoot(), "out_balancer/" + BalancerConf.REPORT_TEXT_FILE).toPath(), StandardCharsets.UTF_8);
    // sorted output on the primary key: the EAST partition (80%) is cut into four ranges
    int eastChops = 0;
    for (String line : report)
    {
      // Counts the report lines whose trimmed text begins with that fixed column layout; on
      // failure the assertion message prints the whole report.
      if (line.trim().startsWith("1      4"))
        eastChops++;
    }
    assertEquals(report.toString(), 4, eastChops);
    // A sample-only run must leave the job's output directory uncreated.
    assertFalse(new File(tmp.getRoot(), "out").exists());
  }

  @Test
  public void sampleOnlyRunEndsWithTheSamplerFailureCode() throws Exception
  {
    // "blocker" is a plain file, so a report directory placed under it cannot be created. The run
    // must end with code 3 and leave no "out_balancer" directory.
    File blocker = tmp.newFile("blocker");
    assertEquals(3, sampleOnly("oracle.hadoop.balancer.reportDir=" + new File(blocker, "x").toURI()));
    assertFalse(new File(tmp.getRoot(), "out_balancer").exists());
  }
}
