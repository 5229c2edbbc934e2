/*
 * Stand-in for the vendor JDBC driver's oracle.sql.INTERVALDS, written from the loader's callers:
 * the 11-byte interval day to second (days as a big-endian int plus 0x80000000; hours, minutes
 * and seconds plus 60; nanoseconds as a big-endian int plus 0x80000000), rendered as the SQL text
 * [+|-]DD HH:MI:SS[.fraction] with the fraction's trailing zeros dropped.
 */
package oracle.sql;

public class INTERVALDS extends Datum
{
  public INTERVALDS()
  {
    super();
  }

  public INTERVALDS(byte[] bytes)
  {
    super(bytes);
  }

  public String stringValue()
  {
    return toString(shareBytes());
  }

  public static String toString(byte[] b)
  {
    long days = int4(b, 0);
    int hours = (b[4] & 0xFF) - 60;
    int minutes = (b[5] & 0xFF) - 60;
    int seconds = (b[6] & 0xFF) - 60;
    int nanos = int4(b, 7);
    boolean negative = days < 0 || hours < 0 || minutes < 0 || seconds < 0 || nanos < 0;
    StringBuilder sb = new StringBuilder(String.format("%s%02d %02d:%02d:%02d",
        negative ? "-" : "+", Math.abs(days), Math.abs(hours), Math.abs(minutes),
        Math.abs(seconds)));
    if (nanos != 0)
    {
      String frac = String.format("%09d", Math.abs(nanos));
      int end = frac.length();
      while (frac.charAt(end - 1) == '0')
        end--;
      sb.append('.').append(frac, 0, end);
    }
    return sb.toString();
  }

  /** A big-endian int stored with its sign bit flipped. */
  static int int4(byte[] b, int off)
  {
    return ((b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 |
            (b[off + 3] & 0xFF)) ^ Integer.MIN_VALUE;
  }
}
