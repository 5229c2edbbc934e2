/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.OraclePreparedStatement, written from the
 * loader's callers: the setters of the vendor's statement interface that bind the oracle.sql
 * datums. The stand-in database driver implements it.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public interface OraclePreparedStatement extends PreparedStatement
{
  /** Form of use of a national character set (NCHAR, NVARCHAR2) parameter. */
  short FORM_NCHAR = 2;

  /** Sets the form of use of a parameter; called before its setString. */
  void setFormOfUse(int parameterIndex, short formOfUse) throws SQLException;

  void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;

  void setDATE(int parameterIndex, DATE value) throws SQLException;

  void setRAW(int parameterIndex, RAW value) throws SQLException;

  void setBinaryFloat(int parameterIndex, BINARY_FLOAT value) throws SQLException;

  void setBinaryDouble(int parameterIndex, BINARY_DOUBLE value) throws SQLException;

  void setTIMESTAMP(int parameterIndex, TIMESTAMP value) throws SQLException;

  void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ value) throws SQLException;

  void setTIMESTAMPLTZ(int parameterIndex, TIMESTAMPLTZ value) throws SQLException;

  void setINTERVALYM(int parameterIndex, INTERVALYM value) throws SQLException;

  void setINTERVALDS(int parameterIndex, INTERVALDS value) throws SQLException;
}
