package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;

/**
 * Represents a column with an Oracle CHAR type.
 */
final class CharColumn extends VarcharColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.CHAR.getDatabaseTypeNum();

  @Override
  int getType()
  {
    return ORATYPE;
  }

  /**
   * Parse the input field, and store the value.
   * @param dfield input field
   * @param nlsContext NLSContext handle
   * @throws OraLoaderException
   */
  @Override
  void parse(InputField dfield, NLSContext nlsContext) throws OraLoaderException
  {
    // Shares VarcharColumn parsing; the true flag is the only difference from a VARCHAR2 column.
    parse(dfield, nlsContext, true);
  }

}
