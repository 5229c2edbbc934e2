/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMP, written from the loader's callers: a
 * holder of the bytes the loader's own column code builds (the 7 DATE bytes, then 4 big-endian
 * bytes of nanoseconds when they are not zero).
 */
package oracle.sql;

public class TIMESTAMP extends Datum
{
  public TIMESTAMP()
  {
    super();
  }
}
