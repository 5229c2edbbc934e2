/*
 * Tests two configuration helpers against a Configuration that holds only the properties each test
 * sets. The first writes a cache file with OraLoaderConf into the directory named by the loader's
 * cache path property. It then reads the file back through the file name that the write recorded
 * in the job configuration. The second checks that HadoopUtils.SQLNameConf finds per-column
 * properties by normalised SQL name, and that it rejects two properties that name the same column.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The loader's cache round trip: written by the driver, read back by its property. */
  @Test
  public void cacheFileIsReadBackByTheNameInItsProperty() throws Exception
  {
    // Passing false loads no default resources, so only the properties set below are visible.
    Configuration conf = new Configuration(false);
    conf.set(Utils.OLHCACHE_PATH_PROPERTY, tmp.getRoot().toURI().toString());
    Job job = Job.getInstance(conf);
    OraLoaderConf.PROPERTY prop = OraLoaderConf.PROPERTY.CACHE_TABLE_METADATA_FILE;

    try (OutputStream out = OraLoaderConf.getCacheOutputStream(job, prop, "tableMetadata"))
    {
      out.write("<metadata/>".getBytes(StandardCharsets.UTF_8));
    }
    // The write stores the generated file name under the property's name; that name starts with
    // the given prefix, and the file lies directly in the cache directory.
    String name = job.getConfiguration().get(prop.toString());
    assertNotNull(name);
    assertTrue(name, name.startsWith("tableMetadata"));
    assertTrue(new java.io.File(tmp.getRoot(), name).isFile());

    // The read finds the file through the recorded name, so it works only after the write above.
    try (InputStream in = OraLoaderConf.getCacheInputStream(job, prop))
    {
      // Eleven is the byte length of "<metadata/>"; the later -1 shows nothing more was written.
      byte[] b = new byte[11];
      IOUtils.readFully(in, b, 0, b.length);
      assertEquals("<metadata/>", new String(b, StandardCharsets.UTF_8));
      assertEquals(-1, in.read());
    }
  }

  @Test
  public void sqlNameConfFindsQuotedAndUnquotedNamesAndRejectsConflicts() throws Exception
  {
    final String p = "oracle.hadoop.loader.loaderMap.";
    Configuration conf = new Configuration(false);
    conf.set(p + "targetTable", "EMP");
    conf.set(p + "ename.field", "F1");
    conf.set(p + "\"c,3.x\".format", "yyyy");
    // Unquoted "ename" normalises to ENAME, while quoted "c,3.x" keeps its case, so a lookup by
    // "C,3.X" misses and returns the default.
    HadoopUtils.SQLNameConf names = new HadoopUtils.SQLNameConf(conf, p);
    assertEquals("F1", names.get("ENAME", ".field", ""));
    assertEquals("yyyy", names.get("c,3.x", ".format", ""));
    assertEquals("dflt", names.get("C,3.X", ".format", "dflt"));

    // Quoted "ENAME" and unquoted ename name the same column, so building the helper again must
    // throw with both property names.
    conf.set(p + "\"ENAME\".field", "F2");
    try
    {
      new HadoopUtils.SQLNameConf(conf, p);
      fail("conflicting properties accepted");
    }
    catch (HadoopUtils.ConfPropertyException e)
    {
      // Sorting makes the check independent of the order in which the exception lists the
      // properties.
      java.util.Arrays.sort(e.culpritProperties);
      assertArrayEquals(new String[] { p + "\"ENAME\".field", p + "ename.field" }, e.culpritProperties);
    }
  }
}
