/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.OracleConnection, written from the loader's
 * callers: the members of the vendor's connection interface that the loader calls. The stand-in
 * database driver implements it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** The session time zone: an offset [+|-]hh:mm or a region name; never null. */
  String getSessionTimeZone() throws SQLException;

  void setSessionTimeZone(String zone) throws SQLException;

  /** The user (schema) the connection is logged in as. */
  String getUserName() throws SQLException;
}
