/*
 * Stand-in for the vendor JDBC driver's oracle.sql.NUMBER, written from the loader's callers: a
 * decimal number in the database's canonical internal form. Byte 0 is the base-100 exponent e
 * (-65..62): 193 + e for positive values, 62 - e for negative ones. Up to 20 base-100 digits
 * follow without trailing zero digits, stored as d + 1 when positive and 101 - d when negative;
 * a negative number with fewer than 20 digits ends in 102. Zero is the single byte 0x80, plus
 * infinity 0xFF 0x65 and minus infinity 0x00. Unsigned byte order is numeric order.
 * Values beyond 40 digits are truncated, as the loader's own encoder does (database/NumberColumn);
 * the results of arithmetic and rounding are rounded half away from zero.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;

import oracle.core.lmx.CoreException;

public class NUMBER extends Datum
{
  private static final byte[] ZERO = { (byte)0x80 };
  private static final byte[] POS_INF = { (byte)0xFF, 101 };
  private static final byte[] NEG_INF = { 0 };

  public NUMBER()
  {
    super();
  }

  /** Wraps the bytes without copying or checking them. */
  public NUMBER(byte[] bytes)
  {
    super(bytes);
  }

  public NUMBER(int value)
  {
    super(exact(value));
  }

  public NUMBER(long value)
  {
    super(exact(value));
  }

  public NUMBER(float value) throws SQLException
  {
    super(toBytes(value));
  }

  public NUMBER(double value) throws SQLException
  {
    super(toBytes(value));
  }

  public static NUMBER zero()
  {
    return new NUMBER(ZERO.clone());
  }

  // ---------------------------------------------------------------------
  // Encoding

  public static byte[] toBytes(long value)
  {
    return exact(value);
  }

  public static byte[] toBytes(boolean value)
  {
    return value ? new byte[] { (byte)0xC1, 2 } : ZERO.clone();
  }

  /** The shortest decimal that reads back as the float. */
  public static byte[] toBytes(float value) throws SQLException
  {
    if (Float.isInfinite(value))
      return value > 0 ? POS_INF.clone() : NEG_INF.clone();
    if (Float.isNaN(value))
      throw new SQLException("NaN cannot be converted to NUMBER");
    return encode(new BigDecimal(Float.toString(value)), RoundingMode.DOWN);
  }

  /** The shortest decimal that reads back as the double. */
  public static byte[] toBytes(double value) throws SQLException
  {
    if (Double.isInfinite(value))
      return value > 0 ? POS_INF.clone() : NEG_INF.clone();
    if (Double.isNaN(value))
      throw new SQLException("NaN cannot be converted to NUMBER");
    return encode(new BigDecimal(Double.toString(value)), RoundingMode.DOWN);
  }

  /** Digits beyond the 40 the format holds are truncated. */
  public static byte[] toBytes(BigDecimal value) throws SQLException
  {
    return encode(value, RoundingMode.DOWN);
  }

  private static byte[] exact(long value)
  {
    try
    {
      return encode(BigDecimal.valueOf(value), RoundingMode.UNNECESSARY);
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Encodes a value, keeping as many digits as fit in 20 base-100 digits (40, or 39 when the
   * leading base-100 digit has one decimal digit), cut off with the given rounding mode.
   * Underflow and overflow throw the messages of CoreException codes 2 and 3.
   */
  private static byte[] encode(BigDecimal value, RoundingMode mode) throws SQLException
  {
    if (value.signum() == 0)
      return ZERO.clone();
    value = value.stripTrailingZeros();
    int keep = ((value.precision() - value.scale() - 1) & 1) != 0 ? 40 : 39;
    if (value.precision() > keep)
      value = value.round(new MathContext(keep, mode)).stripTrailingZeros();
    int dexp = value.precision() - value.scale() - 1;   // decimal exponent of the first digit
    int exp = Math.floorDiv(dexp, 2);
    if (exp > 62)
      throw new SQLException(CoreException.getMessage((byte)3));
    if (exp < -65)
      throw new SQLException(CoreException.getMessage((byte)2));
    String digits = value.unscaledValue().abs().toString();
    if ((dexp & 1) == 0)
      digits = "0" + digits;
    if ((digits.length() & 1) != 0)
      digits = digits + "0";
    int n = digits.length() / 2;
    boolean negative = value.signum() < 0;
    byte[] b = new byte[1 + n + (negative && n < 20 ? 1 : 0)];
    b[0] = (byte)(negative ? 62 - exp : 193 + exp);
    for (int i = 0; i < n; i++)
    {
      int d = (digits.charAt(2 * i) - '0') * 10 + digits.charAt(2 * i + 1) - '0';
      b[i + 1] = (byte)(negative ? 101 - d : d + 1);
    }
    if (negative && n < 20)
      b[n + 1] = 102;
    return b;
  }

  // ---------------------------------------------------------------------
  // Decoding and checks

  private static boolean isInf(byte[] b)
  {
    return (b.length == 1 && b[0] == 0) || (b.length == 2 && b[0] == (byte)0xFF && b[1] == 101);
  }

  public boolean isInf()
  {
    return isInf(shareBytes());
  }

  /** True when the bytes are a finite number in canonical form. */
  public static boolean isValid(byte[] b)
  {
    if (b == null || b.length == 0 || b.length > 21)
      return false;
    if (b.length == 1)
      return b[0] == (byte)0x80;
    boolean negative = (b[0] & 0x80) == 0;
    int end = negative && b[b.length - 1] == 102 ? b.length - 1 : b.length;
    if (end < 2 || (negative && end == b.length && b.length != 21))
      return false;
    for (int i = 1; i < end; i++)
    {
      int d = negative ? 101 - b[i] : b[i] - 1;
      if (d < 0 || d > 99 || (d == 0 && (i == 1 || i == end - 1)))
        return false;
    }
    return true;
  }

  /** The exact value; infinity has none. */
  public static BigDecimal toBigDecimal(byte[] b) throws SQLException
  {
    if (isInf(b))
      throw new SQLException("Infinity cannot be converted to a decimal");
    if (b.length == 1 && b[0] == (byte)0x80)
      return BigDecimal.ZERO;
    boolean negative = (b[0] & 0x80) == 0;
    int exp = negative ? 62 - b[0] : (b[0] & 0xFF) - 193;
    int end = negative && b[b.length - 1] == 102 ? b.length - 1 : b.length;
    BigInteger unscaled = BigInteger.ZERO;
    for (int i = 1; i < end; i++)
      unscaled = unscaled.multiply(BigInteger.valueOf(100))
          .add(BigInteger.valueOf(negative ? 101 - b[i] : b[i] - 1));
    BigDecimal v = new BigDecimal(negative ? unscaled.negate() : unscaled,
                                  2 * (end - 2 - exp));
    return v.stripTrailingZeros();
  }

  private BigDecimal big() throws SQLException
  {
    return toBigDecimal(shareBytes());
  }

  public static String toString(byte[] b)
  {
    if (isInf(b))
      return b.length == 1 ? "-Infinity" : "Infinity";
    try
    {
      BigDecimal v = toBigDecimal(b);
      String plain = v.toPlainString();
      return plain.length() <= 40 ? plain : v.toString();
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Plain decimal text; exponent notation when the plain text is longer than 40 characters. */
  public String stringValue()
  {
    return toString(shareBytes());
  }

  @Override
  public String toString()
  {
    return stringValue();
  }

  public static double toDouble(byte[] b)
  {
    return isInf(b) ? (b.length == 1 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY)
                    : Double.parseDouble(toString(b));
  }

  public static float toFloat(byte[] b)
  {
    return isInf(b) ? (b.length == 1 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY)
                    : Float.parseFloat(toString(b));
  }

  /** Truncated toward zero; a value out of the long range is an error. */
  public static long toLong(byte[] b) throws SQLException
  {
    return integral(b, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  public static int toInt(byte[] b) throws SQLException
  {
    return (int)integral(b, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  public static short toShort(byte[] b) throws SQLException
  {
    return (short)integral(b, Short.MIN_VALUE, Short.MAX_VALUE);
  }

  public static byte toByte(byte[] b) throws SQLException
  {
    return (byte)integral(b, Byte.MIN_VALUE, Byte.MAX_VALUE);
  }

  private static long integral(byte[] b, long min, long max) throws SQLException
  {
    BigInteger v = toBigDecimal(b).toBigInteger();
    if (v.compareTo(BigInteger.valueOf(min)) < 0 || v.compareTo(BigInteger.valueOf(max)) > 0)
      throw new SQLException("Numeric overflow: " + toString(b) + " is out of range");
    return v.longValue();
  }

  /** Truncated toward zero. */
  public int intValue() throws SQLException
  {
    return toInt(shareBytes());
  }

  // ---------------------------------------------------------------------
  // Arithmetic and rounding

  public NUMBER add(NUMBER other) throws SQLException
  {
    return rounded(big().add(other.big()));
  }

  public NUMBER sub(NUMBER other) throws SQLException
  {
    return rounded(big().subtract(other.big()));
  }

  public NUMBER mul(NUMBER other) throws SQLException
  {
    return rounded(big().multiply(other.big()));
  }

  /** Decimal division, not integer division; dividing by zero is an error. */
  public NUMBER div(NUMBER other) throws SQLException
  {
    BigDecimal divisor = other.big();
    if (divisor.signum() == 0)
      throw new SQLException("Division by zero");
    return rounded(big().divide(divisor, new MathContext(42, RoundingMode.DOWN)));
  }

  public NUMBER negate() throws SQLException
  {
    byte[] b = shareBytes();
    if (isInf(b))
      return new NUMBER(b.length == 1 ? POS_INF.clone() : NEG_INF.clone());
    return rounded(big().negate());
  }

  /** Numeric order, which is the unsigned byte order of the canonical forms. */
  public int compareTo(NUMBER other)
  {
    byte[] a = shareBytes();
    byte[] b = other.shareBytes();
    for (int i = 0; i < a.length && i < b.length; i++)
      if (a[i] != b[i])
        return (a[i] & 0xFF) - (b[i] & 0xFF);
    return a.length - b.length;
  }

  /** Rounds to the given number of significant decimal digits (FLOAT precision). */
  public NUMBER floatingPointRound(int precision) throws SQLException
  {
    if (isInf())
      return this;
    return rounded(big().round(new MathContext(precision, RoundingMode.HALF_UP)));
  }

  /**
   * Rounds to {@code scale} digits after the decimal point (before it when negative) and sets
   * exceeded[0] when the result needs more than {@code left} digits before the point.
   */
  public NUMBER scale(int left, int scale, boolean[] exceeded) throws SQLException
  {
    BigDecimal r = big().setScale(scale, RoundingMode.HALF_UP);
    exceeded[0] = r.signum() != 0 && r.precision() - r.scale() > left;
    return rounded(r);
  }

  private static NUMBER rounded(BigDecimal value) throws SQLException
  {
    return new NUMBER(encode(value, RoundingMode.HALF_UP));
  }
}
