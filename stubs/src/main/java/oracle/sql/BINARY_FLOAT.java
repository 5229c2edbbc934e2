/*
 * Stand-in for the vendor JDBC driver's oracle.sql.BINARY_FLOAT, written from the loader's
 * callers: the database's 4-byte order-preserving form of an IEEE float (the big-endian bits with
 * the sign bit set for positive values, all bits inverted for negative ones), so unsigned byte
 * order is numeric order. -0.0 is stored as 0.0 and every NaN as the one canonical NaN.
 */
package oracle.sql;

public class BINARY_FLOAT extends Datum
{
  public BINARY_FLOAT()
  {
    super();
  }

  public BINARY_FLOAT(byte[] bytes)
  {
    super(bytes);
  }

  public BINARY_FLOAT(float value)
  {
    super(encode(value));
  }

  private static byte[] encode(float value)
  {
    int bits = Float.floatToIntBits(value == 0f ? 0f : value);
    bits = bits < 0 ? ~bits : bits ^ Integer.MIN_VALUE;
    return new byte[] { (byte)(bits >>> 24), (byte)(bits >>> 16), (byte)(bits >>> 8), (byte)bits };
  }

  public float floatValue()
  {
    byte[] b = shareBytes();
    int bits = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    return Float.intBitsToFloat(bits < 0 ? bits ^ Integer.MIN_VALUE : ~bits);
  }

  public String stringValue()
  {
    return Float.toString(floatValue());
  }
}
