/*
 * Loads values into NumberColumn and checks the database number bytes it produces and what NUMBER
 * reads back from them. A table metadata document, built here as a string, is parsed once before
 * the tests, and its four columns are kept by name. Each load builds a fresh column, sets its
 * metadata and parses one InputField, so no parsed value carries over from one call to the next.
 * The tests cover text and binary inputs, the range limits, and rounding to precision and scale.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.sql.NUMBER;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Values through the loader's NUMBER column (the path of the record columns) into the database
 * number form, read back with NUMBER. The column metadata comes from a table metadata document.
 */
public class NumberColumnTest
{
  /**
   * All four columns are NUMBER columns that differ only in their PRECISION_NUM and SCALE items: N
   * has neither, N52 has precision 5 and scale 2, N3M2 has precision 3 and scale -2, and F10 has
   * precision 10 with no scale.
   */
  private static final String DOC =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATABASE><DB_PROPERTIES>" +
    prop("NLS_CHARACTERSET_ID", "873") + prop("NLS_NCHAR_CHARACTERSET_ID", "2000") +
    prop("DBTIMEZONE", "+00:00") +
    "</DB_PROPERTIES><ROWSET><ROW><TABLE_T><SCHEMA_OBJ><OWNER_NAME>T</OWNER_NAME>" +
    "<NAME>NUMS</NAME></SCHEMA_OBJ><COL_LIST>" +
    col(1, "N", "") + col(2, "N52", "<PRECISION_NUM>5</PRECISION_NUM><SCALE>2</SCALE>") +
    col(3, "N3M2", "<PRECISION_NUM>3</PRECISION_NUM><SCALE>-2</SCALE>") +
    col(4, "F10", "<PRECISION_NUM>10</PRECISION_NUM>") +
    "</COL_LIST></TABLE_T></ROW></ROWSET></DATABASE>";

  /**
   * readMetadata fills this map once, keyed by column name, and the tests only read it afterwards;
   * a name that is not in DOC yields null metadata.
   */
  private static final Map<String, Column> COLUMNS = new HashMap<String, Column>();

  private static String prop(String name, String value)
  {
    return "<DB_PROPERTY><PROPERTY_NAME>" + name + "</PROPERTY_NAME><PROPERTY_VALUE>" + value +
           "</PROPERTY_VALUE></DB_PROPERTY>";
  }

  private static String col(int num, String name, String extra)
  {
    return "<COL_LIST_ITEM><COL_NUM>" + num + "</COL_NUM><SEGCOL_NUM>" + num + "</SEGCOL_NUM>" +
           "<NAME>" + name + "</NAME><TYPE_NUM>2</TYPE_NUM><LENGTH>22</LENGTH>" + extra +
           "</COL_LIST_ITEM>";
  }

  @BeforeClass
  public static void readMetadata() throws Exception
  {
    for (Column c : new DBMetadata(new StringReader(DOC)).getTable().getColumns())
      COLUMNS.put(c.getName(), c);
  }

  private static NUMBER load(String column, InputField field) throws OraLoaderException
  {
    // A new column for each value, so an earlier parse cannot affect the next result; metadata has
    // to be set before parse is called.
    NumberColumn col = new NumberColumn();
    col.setColumnMetadata(COLUMNS.get(column));
    // Every call in this test passes null as the second parse argument.
    col.parse(field, null);
    return (NUMBER)col.getDatum();
  }

  private static NUMBER text(String column, String text) throws OraLoaderException
  {
    InputField field = new InputField();
    field.setString(text);
    return load(column, field);
  }

  private static byte[] bytes(int... b)
  {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      r[i] = (byte)b[i];
    return r;
  }

  private static void assertRejected(String column, InputField field)
  {
    try
    {
      load(column, field);
      // This line runs only when load returned normally, and the message names the value that got
      // through.
      fail(field.getValue() + " was loaded");
    }
    catch (OraLoaderException e)
    {
      // Only a parse error passes; any other exception propagates and fails the test.
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
    }
  }

  private static InputField field(String text)
  {
    InputField f = new InputField();
    f.setString(text);
    return f;
  }

  @Test
  public void textLoadsInCanonicalFormAndReadsBack() throws Exception
  {
    NUMBER pos = text("N", "123.45");
    assertArrayEquals(bytes(194, 2, 24, 46), pos.shareBytes());
    assertEquals("123.45", pos.stringValue());
    // The leading and trailing blanks show that surrounding spaces are accepted in text input.
    NUMBER neg = text("N", " -123.45 ");
    assertArrayEquals(bytes(61, 100, 78, 56, 102), neg.shareBytes());
    assertEquals(-123.45, NUMBER.toDouble(neg.shareBytes()), 0);
    assertArrayEquals(bytes(0x80), text("N", "-0.00").shareBytes());
    // BigDecimal.equals compares scale as well as value, so the value read back must carry scale
    // 6.
    assertEquals(new BigDecimal("0.000001"), NUMBER.toBigDecimal(text("N", "1e-6").shareBytes()));
  }

  @Test
  public void extremeExponentsAndDigitLimit() throws Exception
  {
    assertArrayEquals(bytes(255, 11), text("N", "1e125").shareBytes());
    assertArrayEquals(bytes(128, 2), text("N", "1e-130").shareBytes());
    // Below the smallest magnitude the value loads as zero; above the largest it is refused.
    assertArrayEquals(bytes(0x80), text("N", "-1e-131").shareBytes());
    assertRejected("N", field("1e126"));
    // 44 digits keep their first 40 (cut, not rounded); a full-length negative number has no
    // 102 terminator.
    NUMBER big = text("N", "-12345678901234567890123456789012345678906789");
    assertEquals(21, big.shareBytes().length);
    assertEquals(0, new BigDecimal("-1234567890123456789012345678901234567890E4")
                        .compareTo(NUMBER.toBigDecimal(big.shareBytes())));
  }

  @Test
  public void binaryAndIntegralInputs() throws Exception
  {
    InputField f = new InputField();
    // The same InputField is reused, and each setter replaces the value that the next load sees.
    f.setDouble(0.1d);
    // 0.1d has no exact binary value, and the two expected bytes show it is not stored as its full
    // binary expansion.
    assertArrayEquals(bytes(192, 11), load("N", f).shareBytes());
    f.setFloat(-2.5f);
    assertEquals("-2.5", load("N", f).stringValue());
    f.setDouble(Double.MIN_VALUE);
    // Double.MIN_VALUE lies far below the smallest magnitude, so it loads as zero, like -1e-131 in
    // the previous test.
    assertArrayEquals(bytes(0x80), load("N", f).shareBytes());
    f.setLong(Long.MIN_VALUE);
    assertArrayEquals(bytes(53, 92, 79, 68, 29, 98, 33, 47, 24, 43, 93, 102),
                      load("N", f).shareBytes());
    f.setBoolean(true);
    // A boolean true loads as the number 1.
    assertEquals(1, NUMBER.toInt(load("N", f).shareBytes()));
    f.setDouble(1e200d);
    // 1e200 is beyond 1e125, the largest power of ten accepted earlier, so this double is refused
    // just as the text 1e126 is.
    assertRejected("N", f);
  }

  @Test
  public void precisionAndScaleRoundHalfAwayFromZeroOrReject() throws Exception
  {
    // N52 keeps two decimals and three integer digits, so 123.456 rounds to 123.46.
    assertEquals("123.46", text("N52", "123.456").stringValue());
    // -0.005 is exactly a half and goes away from zero to -0.01, not to zero.
    assertEquals("-0.01", text("N52", "-0.005").stringValue());
    // 1234.5 needs four integer digits, while 5 - 2 = 3 are allowed.
    assertRejected("N52", field("1234.5"));
    // 999.996 rounds to 1000.00 and only then goes over the three integer digits, so the check
    // runs after rounding.
    assertRejected("N52", field("999.996"));
    // A scale of -2 rounds to hundreds, and -1250, a half, becomes -1300.
    assertEquals("-1300", text("N3M2", "-1250").stringValue());
    // 99950 rounds to 100000, which has six integer digits, one more than the 3 + 2 = 5 allowed.
    assertRejected("N3M2", field("99950"));
    // F10 keeps four significant digits here: 123456.789 becomes 1235 followed by two zeros.
    assertEquals("123500", text("F10", "123456.789").stringValue());
  }
}
