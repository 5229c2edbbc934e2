/*
 * Tests LoaderMap.convert, which turns an XML loader map into a Hadoop configuration file. One
 * test checks the converted example map both through Configuration and in raw XML order. The other
 * two check that an existing output file and an invalid map are both refused with IO_ERROR and
 * produce no output.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** LoaderMap -convert: an XML loader map into a Hadoop configuration file. */
public class LoaderMapTest
{
  private static final String P = "oracle.hadoop.loader.loaderMap.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertExampleMap() throws Exception
  {
    File out = new File(tmp.getRoot(), "emp_map_conf.xml");
    // Converts the example map shipped with the project into a new file in the temporary folder.
    LoaderMap.convert("examples/emp_loadermap.xml", out.getPath());

    // With false, no default resources are loaded, so every value read back comes from the
    // converted file.
    Configuration conf = new Configuration(false);
    conf.addResource(out.toURI().toURL());
    assertEquals("SCOTT.EMP", conf.get(P + "targetTable"));
    assertEquals("EMPNO,ENAME,HIREDATE,UPDATED", conf.get(P + "columnNames"));
    assertEquals("F0", conf.get(P + "EMPNO.field"));
    assertEquals("F2", conf.get(P + "HIREDATE.field"));
    assertEquals("yyyy-MM-dd HH:mm:ss", conf.get(P + "HIREDATE.format"));
    assertEquals("jdbc", conf.get(P + "UPDATED.format"));

    // properties in the order they were set: table, column list, then each column in map order
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
    NodeList nl = d.getElementsByTagName("name");
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < nl.getLength(); i++)
      names.add(nl.item(i).getTextContent().trim().substring(P.length()));
    assertEquals("targetTable", names.get(0));
    assertEquals("columnNames", names.get(1));
    assertEquals("EMPNO.field", names.get(2));
    assertEquals("UPDATED.replaceValue", names.get(names.size() - 1));
    // Two table-level names, plus five properties for each of the four columns in columnNames,
    // gives 22.
    assertEquals(2 + 4 * 5, names.size());
  }

  @Test
  public void existingOutputFileRefused() throws Exception
  {
    // newFile creates an empty file, so its length staying 0 below shows it was not overwritten.
    File out = tmp.newFile("exists.xml");
    try
    {
      LoaderMap.convert("examples/emp_loadermap.xml", out.getPath());
      fail();
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.IO_ERROR, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
    }
    assertEquals(0, out.length());
  }

  @Test
  public void mapBreakingSchemaRefused() throws Exception
  {
    File map = tmp.newFile("bad_map.xml");
    // A map with a SCHEMA element and a single COLUMN must be rejected during conversion.
    Files.write(map.toPath(), ("<LOADER_MAP><SCHEMA>SCOTT</SCHEMA>"
                               + "<COLUMN field=\"F0\">EMPNO</COLUMN></LOADER_MAP>")
                .getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "bad_conf.xml");
    try
    {
      LoaderMap.convert(map.getPath(), out.getPath());
      fail();
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.IO_ERROR, e.getCode());
    }
    // A refused map must not leave a partial output file behind.
    assertTrue(!out.exists());
  }
}
