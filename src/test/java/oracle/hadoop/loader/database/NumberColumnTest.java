/*
 * Builds NumberColumn directly from ColumnImpl.newNUMBER with a precision and a scale, parses the
 * input, and checks the datum bytes, the values read back through NUMBER, rounding, the range
 * limits and the order compareTo gives. Precision 0 with NO_SCALE serves as the unconstrained
 * column here, and each load makes a new column.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.NUMBER;

import org.apache.hadoop.io.Text;
import org.junit.Test;

/**
 * Text through the loader's NUMBER column into the database number form, read back with NUMBER.
 */
public class NumberColumnTest
{
  private static final int NO_SCALE = NumberColumn.NO_SCALE;

  /**
   * Text input arrives as a Hadoop Text, and the InputField overload below serves the int and long
   * cases.
   */
  private static NumberColumn load(int precision, int scale, String text) throws OraLoaderException
  {
    InputField field = new InputField();
    field.setText(new Text(text));
    return load(precision, scale, field);
  }

  private static NumberColumn load(int precision, int scale, InputField field) throws OraLoaderException
  {
    NumberColumn col = new NumberColumn(null, ColumnImpl.newNUMBER(null, "N", precision, scale));
    col.parse(field);
    return col;
  }

  private static NUMBER number(int precision, int scale, String text) throws OraLoaderException
  {
    return load(precision, scale, text).getDatumValue();
  }

  private static byte[] bytes(int... b)
  {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      r[i] = (byte)b[i];
    return r;
  }

  private static void assertRejected(int precision, int scale, String text)
  {
    try
    {
      load(precision, scale, text);
      fail(text + " was loaded");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
    }
  }

  @Test
  public void textLoadsInCanonicalFormAndReadsBack() throws Exception
  {
    // Blanks around the number are accepted.
    NUMBER pos = number(0, NO_SCALE, " 123.45 ");
    assertArrayEquals(bytes(194, 2, 24, 46), pos.shareBytes());
    assertEquals("123.45", pos.stringValue());
    NUMBER neg = number(0, NO_SCALE, "-123.45");
    assertArrayEquals(bytes(61, 100, 78, 56, 102), neg.shareBytes());
    assertEquals(new BigDecimal("-123.45"), NUMBER.toBigDecimal(neg.shareBytes()));
    // A negative zero with a scale loads as the same single zero byte as 0.
    NUMBER zero = number(0, NO_SCALE, "-0.000");
    assertArrayEquals(bytes(0x80), zero.shareBytes());
    assertEquals("0", load(0, NO_SCALE, "0").getStringValue());
    // Long.MIN_VALUE, whose magnitude has no positive long, comes back exactly through
    // getLongValue.
    assertEquals(Long.valueOf(-9223372036854775808L),
                 load(0, NO_SCALE, "-9223372036854775808").getLongValue());
  }

  @Test
  public void extremeExponentsAndDigitLimit() throws Exception
  {
    assertArrayEquals(bytes(255, 11), number(0, NO_SCALE, "1e125").shareBytes());
    // An upper-case E is accepted too, and the value reads back as the double 1e125.
    assertEquals(1e125, NUMBER.toDouble(number(0, NO_SCALE, "1E125").shareBytes()), 0);
    assertArrayEquals(bytes(128, 2), number(0, NO_SCALE, "1e-130").shareBytes());
    // The smallest magnitude also loads when negative, taking three bytes.
    assertArrayEquals(bytes(127, 100, 102), number(0, NO_SCALE, "-1e-130").shareBytes());
    // Below the smallest magnitude the value loads as zero; above the largest it is refused.
    assertArrayEquals(bytes(0x80), number(0, NO_SCALE, "1e-131").shareBytes());
    assertRejected(0, NO_SCALE, "1e126");
    // 44 digits keep their first 40 (cut, not rounded); a full-length negative number has no
    // 102 terminator.
    NUMBER big = number(0, NO_SCALE, "-12345678901234567890123456789012345678906789");
    assertEquals(21, big.shareBytes().length);
    // The expected value keeps 40 digits and turns the dropped digits 6789 into E4; rounding would
    // have made the last kept 0 into a 1.
    assertEquals(0, new BigDecimal("-1234567890123456789012345678901234567890E4")
                        .compareTo(NUMBER.toBigDecimal(big.shareBytes())));
  }

  @Test
  public void precisionAndScaleRoundHalfAwayFromZeroOrReject() throws Exception
  {
    // NUMBER(5,2)
    assertEquals("123.46", number(5, 2, "123.456").stringValue());
    // -0.005 is exactly a half and rounds away from zero.
    assertEquals("-0.01", number(5, 2, "-0.005").stringValue());
    // 1234.5 needs four integer digits, while 5 - 2 = 3 are allowed.
    assertRejected(5, 2, "1234.5");
    // 999.996 first rounds to 1000.00 and only then goes over the limit.
    assertRejected(5, 2, "999.996");
    // NUMBER(3,-2) rounds to hundreds and allows five integer digits
    assertEquals("12300", number(3, -2, "12345.6").stringValue());
    // 12345.6 rounds to 12300 above, and 123456.7 rounds to 123500, which has six integer digits,
    // one more than 3 + 2 = 5.
    assertRejected(3, -2, "123456.7");
    // FLOAT(10): ten binary digits are four decimal significant digits
    assertEquals("123500", number(10, NO_SCALE, "123456.789").stringValue());
    // Four significant digits turn -0.000123456 into -0.0001235.
    assertEquals("-0.0001235", number(10, NO_SCALE, "-0.000123456").stringValue());
  }

  @Test
  public void integersWithAsManyDigitsAsTheNegativeScaleRoundUp() throws Exception
  {
    // NUMBER(3,-2): 50 rounds half away from zero to 100, through the int and the long input
    InputField f = new InputField();
    f.setInteger(50);
    // 50 is exactly half of 100, so it rounds up, which shows that integer input gets the same
    // rounding as text.
    assertEquals("100", load(3, -2, f).getDatumValue().stringValue());
    f.setLong(-50L);
    assertEquals("-100", load(3, -2, f).getDatumValue().stringValue());
    f.setInteger(49);
    // 49 is below the half and rounds to 0.
    assertEquals("0", load(3, -2, f).getDatumValue().stringValue());
  }

  @Test
  public void scaledValuesSortByTheirBytes() throws Exception
  {
    // After rounding to two decimals, -0.994 becomes -0.99 and 0.006 becomes 0.01, so the list
    // stays strictly ascending; 99999999.99 has eight integer digits, the most that 10 - 2 allows.
    String[] ascending = { "-100.5", "-1.01", "-1.0", "-0.994", "0.0", "0.006", "1.0", "1.01",
                           "99999999.99" };
    NumberColumn prev = null;
    for (String text : ascending)
    {
      NumberColumn col = load(10, 2, text);
      // Each column must compare below the next one.
      if (prev != null)
        assertTrue(text, prev.compareTo(col) < 0);
      prev = col;
    }
  }
}
