/*
 * Runs the metadata export program through runMain and checks the file it writes or the error it
 * raises. setUp makes a db folder with the table document as SCOTT.EMP.xml and a users.properties
 * logon list, and points standin.db.dir at it. export feeds the password on System.in and passes
 * table, connection URL, user and output path as options. tearDown restores System.in and clears
 * the property.
 */
package oracle.hadoop.loader.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.hadoop.loader.utils.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The metadata export program (runMain) against a stand-in database directory holding SCOTT.EMP
 * (examples/emp_metadata.xml) and the user SCOTT/tiger; the password is typed on standard input.
 */
public class OraLoaderMetadataTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Captured when the test instance is made, before export replaces System.in, so tearDown can put
   * the real stream back.
   */
  private final InputStream stdin = System.in;

  @Before
  public void setUp() throws Exception
  {
    File db = tmp.newFolder("db");
    Files.copy(Paths.get("examples/emp_metadata.xml"), new File(db, "SCOTT.EMP.xml").toPath());
    Files.write(new File(db, "users.properties").toPath(), "SCOTT=tiger\n".getBytes(StandardCharsets.UTF_8));
    System.setProperty("standin.db.dir", db.getPath());
  }

  @After
  public void tearDown()
  {
    System.setIn(stdin);
    System.clearProperty("standin.db.dir");
  }

  private static void export(String password, File out) throws Exception
  {
    // The trailing newline ends the password line for a line-based read.
    System.setIn(new ByteArrayInputStream((password + "\n").getBytes(StandardCharsets.UTF_8)));
    // The table is given in lower case while the document is stored as SCOTT.EMP.xml; the first
    // test still expects the export to succeed.
    OraLoaderMetadata.runMain(new String[] { "-table", "scott.emp",
                                             "-connection_url", "jdbc:oracle:thin:@//localhost:1521/standin",
                                             "-user", "SCOTT", "-output", out.getPath() });
  }

  @Test
  public void exportsTheTableDocument() throws Exception
  {
    File out = new File(tmp.getRoot(), "emp.xml");
    export("tiger", out);
    String doc = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    // The written document must carry the product banner as an XML comment.
    assertTrue(doc, doc.contains("<!--" + Product.getXMLCommentBanner() + "-->"));
    // Parsing the output back with DBMetadata checks that it is a readable table document, not
    // just a file with the right text.
    DBMetadata md = new DBMetadata(new StringReader(doc));
    assertEquals("SCOTT.EMP", md.getTable().getOwner() + "." + md.getTable().getName());
    assertTrue(md.getTable().getColumn("EMPNO").isNotNull());
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception
  {
    File out = new File(tmp.getRoot(), "emp.xml");
    try
    {
      export("lion", out);
      fail("logged on with a wrong password");
    }
    catch (SQLException e)
    {
      // Both the error code 1017 and the full message text are fixed here.
      assertEquals(1017, e.getErrorCode());
      assertEquals("ORA-01017: invalid username/password; logon denied", e.getMessage());
    }
    // A refused logon must leave no output file behind.
    assertFalse(out.exists());
  }
}
