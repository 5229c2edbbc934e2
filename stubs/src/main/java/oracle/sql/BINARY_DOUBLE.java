/*
 * Stand-in for the vendor JDBC driver's oracle.sql.BINARY_DOUBLE, written from the loader's
 * callers: the database's 8-byte order-preserving form of an IEEE double (the big-endian bits
 * with the sign bit set for positive values, all bits inverted for negative ones), so unsigned
 * byte order is numeric order. -0.0 is stored as 0.0 and every NaN as the one canonical NaN.
 */
package oracle.sql;

public class BINARY_DOUBLE extends Datum
{
  public BINARY_DOUBLE()
  {
    super();
  }

  public BINARY_DOUBLE(byte[] bytes)
  {
    super(bytes);
  }

  public BINARY_DOUBLE(double value)
  {
    super(encode(value));
  }

  private static byte[] encode(double value)
  {
    long bits = Double.doubleToLongBits(value == 0d ? 0d : value);
    bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
    byte[] b = new byte[8];
    for (int i = 7; i >= 0; i--, bits >>>= 8)
      b[i] = (byte)bits;
    return b;
  }

  public double doubleValue()
  {
    long bits = 0;
    for (byte x : shareBytes())
      bits = bits << 8 | (x & 0xFF);
    return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
  }

  public String stringValue()
  {
    return Double.toString(doubleValue());
  }
}
