/*
 * Stand-in for the vendor JDBC driver's oracle.sql.RAW, written from the loader's callers: raw
 * bytes, rendered as upper-case hexadecimal text.
 */
package oracle.sql;

public class RAW extends Datum
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  public RAW()
  {
    super();
  }

  public RAW(byte[] bytes)
  {
    super(bytes);
  }

  public String stringValue()
  {
    byte[] b = shareBytes();
    char[] out = new char[b.length * 2];
    for (int i = 0; i < b.length; i++)
    {
      out[2 * i] = HEX[(b[i] >> 4) & 0xF];
      out[2 * i + 1] = HEX[b[i] & 0xF];
    }
    return new String(out);
  }
}
