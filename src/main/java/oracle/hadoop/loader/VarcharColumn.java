package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

/**
 * Column for (N)VARCHAR2 database data type.
 *
 */
class VarcharColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.VARCHAR2.getDatabaseTypeNum();

  // Character set used until the column metadata is set
  private static final CharacterSet WE8DEC = CharacterSet.make(2);

  // Charset ID
  protected int    charsetId;
  // Length of the string in bytes
  protected int    maxByteLength;
  // Length of the string in unicode characters
  protected int    maxCharLength;
  // Charset form: CHAR_CS or NCHAR_CS
  protected int    charsetForm;

  /**
   * Creates an instance.
   **/

  VarcharColumn()
  {
    nind  = true;
    value = new CHAR(EMPTY_BYTES, WE8DEC);
  }

  protected void setMetadata(Column col)
  {
    charsetId     = col.getCharsetId();
    charsetForm   = col.getCharsetForm();
    maxByteLength = col.getLength();
    maxCharLength = col.getSpare3();

    // Get the character set
    CharacterSet cs =
      NLSContext.getCharacterSet(charsetId);

    // The current bytes are kept while the charset is switched. If the ID is unknown, the default
    // charset is used here, but parse still rejects the unknown ID.
    value = new CHAR(value.shareBytes(),
        (cs != null) ? cs : CHAR.DEFAULT_CHARSET);
  }

  int getType()
  {
    return ORATYPE;
  }

  /**
   * Empty text, or a NULL field, stores NULL. Values over maxCharLength characters or
   * maxByteLength encoded bytes fail with PARSE_ERROR.
   */
  void parse(InputField inputField, NLSContext nls, boolean blankPad)
    throws OraLoaderException
  {
    String inputValue = "";
    try
    {
      switch (inputField.getType())
      {
        case NULL:
          nind = true;
          return;

        case STRING:
          inputValue = inputField.getString();
          break;

        case BOOLEAN:
        case BYTE:
        case SHORT:
        case INTEGER:
        case LONG:
        case FLOAT:
        case DOUBLE:
          inputValue = numberToString(inputField);
          break;

        case BYTES:
          // Output as upper case hex
          inputValue = MiscUtils.toUpperHexString(inputField.getBytes());
          break;

        default:
          String emsg =
            "VarcharColumn" +
            "  unsupported input type " +  inputField.getValue().getClass();
          LOG.error(emsg);
          throw new OraLoaderException(
                  OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE, 
                  OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                  "VarcharColumn", inputField.getValue().getClass());
      }

      // Convert the string to char set
      int inputLength = inputValue.length();

      // Empty input is stored as NULL, including an empty STRING or an empty byte array shown as
      // hex.
      if (inputLength == 0)
      {
        // Empty strings are NULLs
        nind = true;
        return;
      }

      // Check character length
      if (inputLength > maxCharLength)
      {
        String emsg = "Value exceeds char length limit(" + maxCharLength + ") actual(" + inputLength + ")";
        LOG.error(emsg);
        throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT, "char", 
                maxCharLength, inputLength);
      }

      // Get the character set implementation
      CharacterSet cs = NLSContext.getCharacterSet(charsetId);
      if (cs == null)
      {
        String emsg =
          OraLoaderMessage.getString(
                  OraLoaderMessage.MSG.PARSE_ERROR_INVALID_CHARSET_ID,
                  charsetId);
        LOG.error(emsg);

        throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, emsg);
      }

      // Convert the input string to array of bytes
      byte[] inputBytes = cs.convertWithReplacement(inputValue);
      int byteLength = inputBytes.length;

      // Check byte length
      if (byteLength > maxByteLength)
      {
        String emsg = "Value exceeds byte length limit(" + maxByteLength + ") actual(" + byteLength + ")";
        LOG.error(emsg);
        throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT, "byte",
                maxByteLength, byteLength);
      }

      if (blankPad)
      {
        // Pad spaces to the buffer to the separately defined charlen limit at runtime
        inputBytes = nls.padToLength(inputBytes, inputLength, maxByteLength,
            maxCharLength, charsetForm);
        value.setShareBytes(inputBytes);
      }
      else
      {
        // Use array of raw bytes
        value.setShareBytes(inputBytes);
      }
      nind = false;
    }
    catch (Exception e)
    {
      if (e instanceof OraLoaderException)
        throw (OraLoaderException)e;

      throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          e, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, e.getMessage());
    }
  }

  void parse(InputField inputField, NLSContext nls) throws OraLoaderException
  {
    // No blank padding
    parse(inputField, nls, false);
  }

  public String getStringValue(NLSContext nls)
  {
    if (nind)
      return "";

    return ((CHAR)value).stringValue();
  }

}
