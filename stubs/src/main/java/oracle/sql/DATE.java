/*
 * Stand-in for the vendor JDBC driver's oracle.sql.DATE, written from the loader's callers: a
 * holder of the bytes the loader's own column code builds (7 bytes: century+100, year+100, month,
 * day, hour+1, minute+1, second+1).
 */
package oracle.sql;

public class DATE extends Datum
{
  /**
   * Unlike the real DATE, which also has a byte[] constructor, only the empty one exists here;
   * bytes go in through setShareBytes or setBytes.
   */
  public DATE()
  {
    super();
  }
}
