/*
 * Stores one RAW column value. parse accepts null input, byte input, or a trimmed string converted
 * by MiscUtils.hexStringToByte. It rejects values longer than the metadata length and otherwise
 * wraps the bytes in a RAW datum.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.RAW;

/**
 * Represents a DB column of RAW type.
 *
 */
final class RawColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.RAW.getDatabaseTypeNum();

  /**
   * Stays 0 until setMetadata runs, so before then any non-empty value is rejected.
   */
  private int maxLength;

  RawColumn()
  {
    this.nind = true;
    this.value = new RAW();
  }

  @Override
  protected void setMetadata(final Column col)
  {
    // keep the maximum length of the raw column
    maxLength = col.getLength();
  }

  @Override
  int getType()
  {
    return ORATYPE;
  }

  @Override
  void parse(final InputField inputField, NLSContext nlsContext) throws OraLoaderException
  {
    byte[] bytes = EMPTY_BYTES;
    try
    {
      switch (inputField.getType())
      {
        case NULL:
          // Returns at once and leaves the previous value object in place.
          this.nind = true;
          return;
        case BYTES:
          bytes = inputField.getBytes();
          break;
        case STRING:
          bytes = MiscUtils.hexStringToByte(inputField.getTrimmedString());
          break;
        default:
          {
            final String msg = "RawColumn  unsupported input type " + inputField.getValue().getClass();
            LOG.error(msg);
            throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                         OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                         "RawColumn", inputField.getValue().getClass());
          }
      }
    }
    catch (Exception e)
    {
      // Loader exceptions, including the unsupported-type one thrown above, pass through
      // unchanged; any other failure is wrapped as PARSE_ERROR.
      if (e instanceof OraLoaderException)
        throw (OraLoaderException)e;
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, e,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, e.getMessage());
    }
    // An empty or null conversion result is stored as null, the same as NULL input.
    if (bytes == null || bytes.length == 0)
    {
      this.nind = true;
    }
    else
    {
      // For example, with a column length of 16, a 17-byte value throws PARSE_ERROR_CONSTRAINT.
      if (bytes.length > maxLength)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                     OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                     "raw", maxLength, bytes.length);
      this.value = new RAW(bytes);
      this.nind = false;
    }
  }

  @Override
  public String getStringValue(NLSContext nlsContext)
  {
    // A null column prints as an empty string.
    if (this.nind) return "";
    return ((RAW)value).stringValue();
  }

}
