/*
 * Builds a two-column table, CHAR C and VARCHAR2 V, from a database context given as properties,
 * then sets text through TableRow and checks the stored bytes. Per-column actions such as
 * truncation on overflow are chosen on the row builder before createTableRow.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import oracle.hadoop.loader.OraLoaderException;

import org.junit.Test;

/**
 * CHAR and VARCHAR2 values in an AL32UTF8 database: blank padding, and the length limits with
 * and without the truncate overflow action.
 */
public class CharacterColumnTest
{
  private static TableRowBuilder builder() throws Exception
  {
    Properties p = new Properties();
    p.setProperty(DBContext.DB_PROPERTY.CharSetID.name(), "873");
    p.setProperty(DBContext.DB_PROPERTY.NCharSetID.name(), "2000");
    p.setProperty(DBContext.DB_PROPERTY.DBTimezone.name(), "+00:00");
    DBContext ctx = DBContext.newContext(p);
    ITable table = new TableBuilder(ctx, "SCOTT", "T").addChar("C", 5, 5).addVarchar2("V", 4, 4).createTable();
    return new TableRowBuilder(ctx, table);
  }

  private static void set(TableRow row, String col, String text) throws OraLoaderException
  {
    InputField f = new InputField();
    f.setString(text);
    row.setColumnValue(col, f);
  }

  @Test
  public void charIsBlankPaddedAndTruncationKeepsWholeCharacters() throws Exception
  {
    // Truncation is turned on only for V, and C is left as it is.
    TableRow row = builder().onOverflowTruncate("V").createTableRow();
    set(row, "C", "ab");
    // The two characters put into C are padded with three blanks to five bytes.
    assertArrayEquals("ab   ".getBytes(StandardCharsets.US_ASCII), row.getBytes("C"));
    assertEquals("ab   ", row.getStringValue("C"));
    // three 2-byte characters into 4 bytes: two whole characters remain
    set(row, "V", "\u00e4\u00f6\u00fc");
    assertArrayEquals("\u00e4\u00f6".getBytes(StandardCharsets.UTF_8), row.getBytes("V"));
  }

  @Test
  public void valueOverTheLimitIsRejectedWithoutTruncate() throws Exception
  {
    try
    {
      set(builder().createTableRow(), "V", "abcde");
      // Without onOverflowTruncate the value is refused, with PARSE_ERROR_CONSTRAINT rather than
      // the plain PARSE_ERROR of malformed input.
      fail("5 characters were loaded into VARCHAR2(4)");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT, e.getCode());
    }
  }
}
