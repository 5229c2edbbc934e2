/*
 * Stand-in for the vendor JDBC driver's oracle.sql.TIMESTAMPTZ, written from the loader's callers:
 * a holder of the bytes the loader's own column code builds (11 TIMESTAMP bytes of the UTC
 * instant, then 2 bytes of zone offset or region id).
 */
package oracle.sql;

public class TIMESTAMPTZ extends Datum
{
  public TIMESTAMPTZ()
  {
    super();
  }
}
