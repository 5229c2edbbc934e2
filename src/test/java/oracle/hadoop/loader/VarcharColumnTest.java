/*
 * Parses a table metadata document with three VARCHAR2 columns that differ in character set id and
 * form, then loads text into VarcharColumn. It checks the encoded bytes, the byte length and the
 * text decoded back. Each load builds a new column from the shared metadata, so results do not
 * carry over between calls.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text through the loader's VARCHAR2 column into the bytes of the column's database character
 * set, and back through the column's text form.
 */
public class VarcharColumnTest
{
  /**
   * Column UTF8 has the document's database character set id and form 1, UTF16 has its national
   * character set id and form 2, and LATIN1 has a third, single-byte id.
   */
  private static final String DOC =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATABASE><DB_PROPERTIES>" +
    prop("NLS_CHARACTERSET_ID", "873") + prop("NLS_NCHAR_CHARACTERSET_ID", "2000") +
    prop("DBTIMEZONE", "+00:00") +
    "</DB_PROPERTIES><ROWSET><ROW><TABLE_T><SCHEMA_OBJ><OWNER_NAME>T</OWNER_NAME>" +
    "<NAME>TEXTS</NAME></SCHEMA_OBJ><COL_LIST>" +
    col(1, "UTF8", 873, 1) + col(2, "UTF16", 2000, 2) + col(3, "LATIN1", 31, 1) +
    "</COL_LIST></TABLE_T></ROW></ROWSET></DATABASE>";

  private static final Map<String, Column> COLUMNS = new HashMap<String, Column>();

  private static String prop(String name, String value)
  {
    return "<DB_PROPERTY><PROPERTY_NAME>" + name + "</PROPERTY_NAME><PROPERTY_VALUE>" + value +
           "</PROPERTY_VALUE></DB_PROPERTY>";
  }

  private static String col(int num, String name, int charset, int form)
  {
    return "<COL_LIST_ITEM><COL_NUM>" + num + "</COL_NUM><SEGCOL_NUM>" + num + "</SEGCOL_NUM>" +
           "<NAME>" + name + "</NAME><TYPE_NUM>1</TYPE_NUM><LENGTH>100</LENGTH>" +
           "<CHARSETID>" + charset + "</CHARSETID><CHARSETFORM>" + form + "</CHARSETFORM>" +
           "<SPARE3>50</SPARE3></COL_LIST_ITEM>";
  }

  @BeforeClass
  public static void readMetadata() throws Exception
  {
    for (Column c : new DBMetadata(new StringReader(DOC)).getTable().getColumns())
      COLUMNS.put(c.getName(), c);
  }

  private static VarcharColumn load(String column, String text) throws OraLoaderException
  {
    VarcharColumn col = new VarcharColumn();
    col.setColumnMetadata(COLUMNS.get(column));
    InputField field = new InputField();
    field.setString(text);
    col.parse(field, null);
    return col;
  }

  /**
   * Mixes two-byte and three-byte UTF-8 characters with a surrogate pair, a code point that takes
   * four bytes in UTF-8 and two UTF-16 units.
   */
  private static final String MULTIBYTE = "Grüße, 東京 \uD83D\uDE00";

  @Test
  public void multibyteTextRoundTripsThroughAL32UTF8AndAL16UTF16() throws Exception
  {
    VarcharColumn utf8 = load("UTF8", MULTIBYTE);
    // The AL32UTF8 bytes must equal Java's UTF-8 encoding, surrogate pair included.
    assertArrayEquals(MULTIBYTE.getBytes(StandardCharsets.UTF_8), utf8.getBytes());
    assertEquals(MULTIBYTE, utf8.getStringValue(null));
    VarcharColumn utf16 = load("UTF16", MULTIBYTE);
    // AL16UTF16 is big-endian UTF-16 without a byte-order mark
    assertArrayEquals(MULTIBYTE.getBytes(StandardCharsets.UTF_16BE), utf16.getBytes());
    assertEquals(MULTIBYTE, utf16.getStringValue(null));
  }

  @Test
  public void unmappableCharacterIsReplacedInSingleByteSet() throws Exception
  {
    // é has a single-byte code in this set, and Ω has none.
    VarcharColumn latin1 = load("LATIN1", "café Ω");
    // Six characters give six bytes, so the unmappable Ω is replaced by one byte, not dropped.
    assertEquals(6, latin1.getLength());
    // Decoding shows the replacement byte as a question mark.
    assertEquals("café ?", latin1.getStringValue(null));
  }
}
