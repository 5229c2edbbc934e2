/*
 * Column type whose value is only read back as text: parsing input and building a datum both throw
 * UnsupportedOperationException.
 */
package oracle.hadoop.loader.database;

import java.nio.charset.StandardCharsets;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.Datum;

public class RowIDColumn extends DBColumn
{
  static final int UROWID_LENGTH = 4000;
  static final int ROWID_LENGTH = 10;

  protected RowIDColumn(DBContext dbContext, IColumn col) {
    super(dbContext, col);
  }

  @Override
  void parse(InputField fld) throws OraLoaderException {
    throw new UnsupportedOperationException();
  }

  @Override
  String getStringValue() {
    if (isNull()) {
      return "";
    }

    // The stored bytes are decoded as US-ASCII; a null value gives an empty string.
    return new String(value, StandardCharsets.US_ASCII);
  }

  @Override
  Datum getDatumValue() {
    throw new UnsupportedOperationException();
  }

}
