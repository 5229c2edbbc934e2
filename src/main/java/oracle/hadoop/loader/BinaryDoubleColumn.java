/*
 * Holds one BINARY_DOUBLE value parsed from an input field, with nind marking SQL NULL. parse
 * turns doubles, trimmed strings and booleans into a new BINARY_DOUBLE and clears nind. Any other
 * input type, and any conversion failure, ends as an OraLoaderException. getStringValue renders
 * NULL as the empty string.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.BINARY_DOUBLE;

/**
 * Represents a column with an Oracle BINARY_DOUBLE type.
 */
final class BinaryDoubleColumn extends DBColumn
{

  /**
   * Computed once; getType returns it, and DBColumn.write puts it at the front of each serialized
   * column.
   */
  private final static int ORATYPE = 
          Enums.COL_TYPE.BINARY_DOUBLE.getDatabaseTypeNum();

  /**
   * This type needs no per-column metadata, so the hook does nothing.
   */
  @Override
  protected void setMetadata(Column mdc)
  {
  }

  BinaryDoubleColumn()
  {
    // A new column starts as NULL but with an empty datum, so readFields and setBytes have an
    // object to fill.
    nind = true;
    value = new BINARY_DOUBLE();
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
          // Only the indicator changes and the previously parsed value stays, so readers must
          // check isNull first.
          nind = true;
          break;
        }
        case DOUBLE:
        {
          Double val = itm.getDouble();
          value = new BINARY_DOUBLE(val.doubleValue());
          nind = false;
          break;
        }
        case STRING:
        {
          // For example, " 3.5 " trims to "3.5"; a malformed string throws NumberFormatException,
          // which the catch wraps as PARSE_ERROR.
          Double val = Double.parseDouble(itm.getTrimmedString());
          value = new BINARY_DOUBLE(val.doubleValue());
          nind = false;
          break;
        }
        case BOOLEAN:
        {
          // true maps to 1.0 and false to 0.0.
          double val = itm.getBoolean() ? 1.0d : 0.0d;
          value = new BINARY_DOUBLE(val);
          nind = false;
          break;
        }
        default:
        {
          String msg = "BinaryDoubleColumn "
                       + " unsupported input type " + itm.getValue().getClass();
          LOG.error(msg);
          throw new OraLoaderException(
            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
            "BinaryDoubleColumn", itm.getValue().getClass());
        }
      }
    }
    catch (Exception ex)
    {
      if (ex instanceof OraLoaderException)
      {
        // The unsupported-type error passes through unchanged, so it keeps its own code instead of
        // becoming a generic parse error.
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
    if (nind)
      return EMPTY_STRING;

    return ((BINARY_DOUBLE)value).stringValue();
  }

}
