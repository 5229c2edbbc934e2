/*
 * Runs the loader end to end and checks what it leaves behind. setUp builds a per-test db folder
 * holding the table metadata as SCOTT.SALES.xml and a users.properties logon list, and points the
 * standin.db.dir system property at it; tearDown clears that property. load drives OraLoader
 * through ToolRunner with -D settings built by args. The tests then read the committed rows from
 * db/SCOTT.SALES.rows and the per-task files under the output folder's _olh subfolder. The logon
 * test instead calls OCIOutputFormat.main with captured console streams and reads its static error
 * code by reflection.
 */
package oracle.hadoop.loader.lib.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.hadoop.loader.OraLoader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The direct-path load and the logon test program, through the native library olh19 (the build's
 * stand-in in target/native, on java.library.path) over a stand-in database directory holding
 * SCOTT.SALES (examples/sales_metadata.xml, list-partitioned).
 */
public class OCIOutputFormatTest
{
  /**
   * Prefix of every loader property name, joined to a suffix such as connection.user to build the
   * full key.
   */
  private static final String P = "oracle.hadoop.loader.";

  /**
   * JUnit makes a fresh temporary root for each test and deletes it afterwards, so the fixed names
   * in, out, db, olh and cache never collide between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by setUp; after the load, tests read the committed rows back from SCOTT.SALES.rows inside
   * it.
   */
  private File db;

  @Before
  public void setUp() throws Exception
  {
    db = tmp.newFolder("db");
    // The metadata is stored under the owner.table name SCOTT.SALES.xml, the same table the load
    // names in loaderMap.targetTable.
    Files.copy(Paths.get("examples/sales_metadata.xml"), new File(db, "SCOTT.SALES.xml").toPath());
    // One user per line as USER=password; the load logs on with these credentials, while the logon
    // test uses other ones and expects a refusal.
    Files.write(new File(db, "users.properties").toPath(), "SCOTT=tiger\n".getBytes(StandardCharsets.UTF_8));
    // A system property is JVM-wide, so tearDown must clear it to keep this folder from leaking
    // into later test classes.
    System.setProperty("standin.db.dir", db.getPath());
  }

  @After
  public void tearDown()
  {
    System.clearProperty("standin.db.dir");
  }

  /**
   * Turns each name=value into the pair -D, name=value, the generic-option form ToolRunner parses
   * into the job Configuration; args("a=1", "b=2") gives [-D, a=1, -D, b=2], and no arguments give
   * an empty array.
   */
  private static String[] args(String... props)
  {
    List<String> a = new ArrayList<String>();
    for (String p : props)
    {
      a.add("-D");
      a.add(p);
    }
    return a.toArray(new String[0]);
  }

  /** The direct-path load of the input into SCOTT.SALES, with four reducers; exit code 0. */
  private File load(File in) throws Exception
  {
    // Only named here, not created; the job fills it and the tests read its _olh subfolder.
    File out = new File(tmp.getRoot(), "out");
    // The olh and cache folders are made inside this call, and TemporaryFolder.newFolder throws
    // when a folder already exists, so load can run only once per test.
    int rc = ToolRunner.run(new Configuration(), new OraLoader(), args(
      P + "olh_home=" + tmp.newFolder("olh"),
      P + "olhcachePath=" + tmp.newFolder("cache").toURI(),
      P + "connection.url=jdbc:oracle:thin:@//localhost:1521/standin",
      P + "connection.user=SCOTT",
      P + "connection.password=tiger",
      P + "loaderMap.targetTable=SCOTT.SALES",
      P + "sharedLibs=" + new File("target/native/libolh19.so").getAbsolutePath(),
      P + "output.minTempSegment=1",
      "mapreduce.job.inputformat.class=oracle.hadoop.loader.lib.input.DelimitedTextInputFormat",
      "mapreduce.input.fileinputformat.inputdir=" + in.toURI(),
      P + "input.fieldNames=SALE_ID,REGION,SALE_DATE,AMOUNT",
      "mapreduce.job.outputformat.class=" + OCIOutputFormat.class.getName(),
      "mapreduce.output.fileoutputformat.outputdir=" + out.toURI(),
      "mapreduce.job.reduces=4"));
    // A nonzero exit code fails the test here, before any output is inspected.
    assertEquals(0, rc);
    return out;
  }

  @Test
  public void balancedLoadOfAPartitionedTableCommitsEveryRowOnceWithItsPartition() throws Exception
  {
    // 80% EAST, so that the sampler cuts that partition between the reducers.
    File in = tmp.newFolder("in");
    List<String> rows = new ArrayList<String>();
    // i % 10 below 8 gives EAST for 8 of every 10 rows; of the rest, 8 is even and goes to WEST, 9
    // is odd and goes to NORTH, so 2000 rows split 1600, 200 and 200. For example, i = 17, 18, 19
    // give EAST, WEST, NORTH. AMOUNT is i plus .25.
    for (int i = 1; i <= 2000; i++)
      rows.add(i + "," + ((i % 10 < 8) ? "EAST" : (i % 2 == 0) ? "WEST" : "NORTH") + ",2024-01-01 00:00:00," + i + ".25");
    Files.write(new File(in, "sales.csv").toPath(), rows, StandardCharsets.UTF_8);
    File out = load(in);

    // Each row once, in the clause the JDBC output names its partition with; SALE_ID 1 is C102.
    Map<String, Integer> perPartition = new TreeMap<String, Integer>();
    Set<String> ids = new HashSet<String>();
    // Each committed row is one tab-separated line: field 0 is the partition clause and field 1
    // the SALE_ID column as NAME=value, the forms the assertions below match.
    List<String> lines = Files.readAllLines(new File(db, "SCOTT.SALES.rows").toPath(), StandardCharsets.UTF_8);
    for (String line : lines)
    {
      String[] f = line.split("\t");
      perPartition.merge(f[0], 1, Integer::sum);
      // A set collapses duplicates, so 2000 distinct ids together with 2000 lines means no row was
      // loaded twice and none was lost.
      ids.add(f[1]);
    }
    assertEquals(2000, lines.size());
    assertEquals(2000, ids.size());
    assertTrue(ids.contains("SALE_ID=C102"));
    // TreeMap keeps its keys sorted, giving a fixed string; NORTH rows are expected under P_NS,
    // and only three keys means no row landed in any other partition.
    assertEquals("{PARTITION (\"P_EAST\")=1600, PARTITION (\"P_NS\")=200, PARTITION (\"P_WEST\")=200}",
                 perPartition.toString());

    // The balanced plan (sampled with the output format's key load) loads P_EAST from several tasks.
    int eastLoaders = 0;
    // Counts per-task files named oraloader-, five digits, -oci.xml whose text names P_EAST with
    // its quotes escaped as &quot;. listFiles returns null if _olh is missing, which makes the
    // loop throw and the test fail.
    for (File f : new File(out, "_olh").listFiles())
      if (f.getName().matches("oraloader-\\d{5}-oci\\.xml")
          && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("&quot;P_EAST&quot;"))
        eastLoaders++;
    // Only one such file would mean the whole partition went to a single task; the message reports
    // the count found.
    assertTrue("P_EAST loaded by " + eastLoaders + " task(s)", eastLoaders > 1);
  }

  @Test
  public void rowWithANullInANotNullColumnIsRejectedAndTheOthersLoad() throws Exception
  {
    File in = tmp.newFolder("in");
    // The second line leaves its first field, SALE_ID, empty, while the other two rows are
    // complete.
    Files.write(new File(in, "sales.csv").toPath(),
                ("1,EAST,2024-01-01 00:00:00,1.25\n,WEST,2024-01-01 00:00:00,2.25\n"
                 + "3,WEST,2024-01-01 00:00:00,3.25\n").getBytes(StandardCharsets.UTF_8));
    File out = load(in);

    List<String> lines = Files.readAllLines(new File(db, "SCOTT.SALES.rows").toPath(), StandardCharsets.UTF_8);
    // Natural order makes the assertions independent of which task wrote first; lines begin with
    // the partition clause, so the P_EAST row sorts before the P_WEST row.
    lines.sort(null);
    // the row after the rejected one keeps its own values: SALE_ID 3, WEST, 3.25
    assertEquals(2, lines.size());
    // The trailing tab pins the whole SALE_ID value, so a longer value that starts the same way
    // does not match.
    assertTrue(lines.toString(), lines.get(0).contains("SALE_ID=C102\t"));
    assertTrue(lines.toString(), lines.get(1).matches(".*SALE_ID=C104\tREGION=57455354\t.*AMOUNT=C1041A"));
    String logs = "";
    // The rejection is logged by whichever task received the row, so the logs of all tasks are
    // concatenated before searching.
    for (File f : new File(out, "_olh").listFiles((d, n) -> n.endsWith("-oci.log")))
      logs += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    // Only the database error and the failure line after it are checked; the row number that
    // follows is left open.
    assertTrue(logs, logs.contains("ORA-01400: cannot insert NULL into (\"SCOTT\".\"SALES\".\"SALE_ID\")\n"
                                   + "Failure with error code 1400 at row "));
    String report = new String(Files.readAllBytes(new File(out, "_olh/oraloader-report.txt").toPath()),
                               StandardCharsets.UTF_8);
    // (?s) lets . cross newlines. The count must be exactly 1 followed by a newline, so 10 or 11
    // would fail, while any number of spaces may come before it.
    assertTrue(report, report.matches("(?s).*Rows rejected by the database +1\n.*"));
  }

  @Test
  public void wrongPasswordFailsTheLogonTestWithTheDatabaseError() throws Exception
  {
    // Saved so the finally block can restore the console even when main throws.
    PrintStream stdout = System.out, stderr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    // Autoflush and UTF-8, matching the decoding used in the assertions below.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try
    {
      // User and password differ in case from the SCOTT=tiger entry; the test expects the logon to
      // be refused with ORA-01017.
      OCIOutputFormat.main(args(P + "connection.url=jdbc:oracle:thin:@//localhost:1521/standin",
                                P + "connection.user=scott",
                                P + "connection.password=TIGER"));
    }
    finally
    {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("test failed!"));
    assertTrue(err.toString("UTF-8"),
               err.toString("UTF-8").contains("ORA-01017: invalid username/password; logon denied"));
    // OCIErrorCode is a private static field, so it is made accessible and read with null as the
    // instance.
    Field code = OCIOutputFormat.class.getDeclaredField("OCIErrorCode");
    code.setAccessible(true);
    assertEquals(1017, code.getInt(null));
  }
}
