/*
 * Holds one BINARY_FLOAT value parsed from an input field, with nind as the NULL flag. parse
 * accepts float, string and boolean inputs and builds a fresh BINARY_FLOAT for each non-null one.
 * NULL input sets only the flag. Unsupported types and conversion errors both surface as
 * OraLoaderException.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.BINARY_FLOAT;

/**
 * Represents a column with an Oracle BINARY_FLOAT type.
 */
final class BinaryFloatColumn extends DBColumn
{

  /**
   * Cached type number that getType returns and that identifies this class in serialized data.
   */
  private final static int ORATYPE = 
          Enums.COL_TYPE.BINARY_FLOAT.getDatabaseTypeNum();

  /**
   * This column has no metadata to record.
   */
  @Override
  protected void setMetadata(Column mdc)
  {
  }

  BinaryFloatColumn()
  {
    // The initial state is NULL, with an empty datum kept ready for later byte loading.
    nind = true;
    value = new BINARY_FLOAT();
  }

  @Override
  int getType()
  {
    return ORATYPE;
  }

  @Override
  void parse(InputField itm, NLSContext nlsContext) throws OraLoaderException
  {
    try
    {
      switch (itm.getType())
      {
        case NULL:
        {
          // The old datum is not cleared, so its bytes remain until the next non-null parse.
          nind = true;
          break;
        }
        case FLOAT:
        {
          Float val = itm.getFloat();
          value = new BINARY_FLOAT(val.floatValue());
          nind = false;
          break;
        }
        case STRING:
        {
          // Whitespace is trimmed first, so " 2.25" parses to 2.25f; text that is not a float
          // throws and is reported as PARSE_ERROR.
          Float val = Float.parseFloat(itm.getTrimmedString());
          value = new BINARY_FLOAT(val.floatValue());
          nind = false;
          break;
        }
        case BOOLEAN:
        {
          // The boolean becomes 1.0f for true and 0.0f for false.
          float val = itm.getBoolean() ? 1.0f : 0.0f;
          value = new BINARY_FLOAT(val);
          nind = false;
          break;
        }
        default:
        {
          String msg = "BinaryFloatColumn "
                       + " unsupported input type " + itm.getValue().getClass();
          LOG.error(msg);
          throw new OraLoaderException(
            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
            "BinaryFloatColumn", itm.getValue().getClass());
        }
      }
    }
    catch (Exception ex)
    {
      // Rethrowing keeps the PARSE_ERROR_UNSUPPORTED_TYPE code from being replaced by PARSE_ERROR.
      if (ex instanceof OraLoaderException)
      {
        throw (OraLoaderException)ex;
      }

      throw new OraLoaderException(
        OraLoaderException.CODE.PARSE_ERROR, ex,
        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, ex.getMessage());
    }
  }

  @Override
  public String getStringValue(NLSContext nlsContext)
  {
    // A NULL column renders as the empty string rather than a number.
    if (nind)
      return EMPTY_STRING;

    return ((BINARY_FLOAT)value).stringValue();
  }

}
