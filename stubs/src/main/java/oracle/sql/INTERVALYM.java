/*
 * Stand-in for the vendor JDBC driver's oracle.sql.INTERVALYM, written from the loader's callers:
 * the 5-byte interval year to month (years as a big-endian int plus 0x80000000, then months plus
 * 60), rendered as the SQL text [+|-]YY-MM.
 */
package oracle.sql;

public class INTERVALYM extends Datum
{
  public INTERVALYM()
  {
    super();
  }

  public INTERVALYM(byte[] bytes)
  {
    super(bytes);
  }

  public String stringValue()
  {
    byte[] b = shareBytes();
    int years = INTERVALDS.int4(b, 0);
    int months = (b[4] & 0xFF) - 60;
    return String.format("%s%02d-%02d", years < 0 || months < 0 ? "-" : "+",
                         Math.abs((long)years), Math.abs(months));
  }
}
