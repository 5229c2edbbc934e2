/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPLTZ, written from the loader's
 * callers: a holder of the bytes the loader's own column code builds (the TIMESTAMP form of the
 * value as wall time of the database time zone).
 */
package oracle.sql;

public class TIMESTAMPLTZ extends Datum
{
  public TIMESTAMPLTZ()
  {
    super();
  }
}
