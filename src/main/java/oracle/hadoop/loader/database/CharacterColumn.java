package oracle.hadoop.loader.database;

import java.util.Arrays;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.NUMBER;

/**
 * CHAR, VARCHAR2 and CLOB columns: the text encoded in the column's character set. CHAR and
 * VARCHAR2 values are limited to the column's length in bytes and characters (truncated when the
 * overflow action says so); CHAR values are blank-padded to the column's length.
 */
public class CharacterColumn extends DBColumn
{
  /**
   * Compared with column.getDataType() to pick the one type that is blank-padded.
   */
  private static final int CHAR_TYPE = 96;

  private final CharacterSet charset;
  /** Byte limit; no limit for a CLOB. */
  private final int maxBytes;
  /** Character limit; 0 when the column has none. */
  private final int maxChars;
  /** The pad character for CHAR, null for the other types. */
  private final byte[] padBytes;

  protected CharacterColumn(DBContext context, IColumn column)
  {
    super(context, column);
    int id = column.getCharsetId();
    // A charset id of 0 means the context's character set for the column's charset form is used.
    charset = CharacterSet.make((id != 0) ? id : context.getCharsetID(column.getCharsetForm()));
    maxBytes = column.isLobType() ? Integer.MAX_VALUE : column.getLength();
    // A negative character length is treated as no character limit.
    maxChars = column.isLobType() ? 0 : Math.max(0, column.getCharLength());
    padBytes = (column.getDataType() == CHAR_TYPE) ? context.getPadBytes(column.getCharsetForm()) : null;
  }

  @Override
  void parse(InputField input) throws OraLoaderException
  {
    try
    {
      String text;
      switch (input.getType())
      {
        case NULL:
          value = null;
          return;
        case STRING:
          text = input.getString();
          break;
        case TEXT:
          text = input.getText().toString();
          break;
        case BOOLEAN:
          // Booleans and numbers are stored as the text of their NUMBER form.
          text = NUMBER.toString(NUMBER.toBytes(input.getBoolean().booleanValue()));
          break;
        case BYTE:
        case SHORT:
        case INTEGER:
        case LONG:
          text = NUMBER.toString(NUMBER.toBytes(input.getNumber().longValue()));
          break;
        case FLOAT:
          text = NUMBER.toString(NUMBER.toBytes(input.getFloat().floatValue()));
          break;
        case DOUBLE:
          text = NUMBER.toString(NUMBER.toBytes(input.getDouble().doubleValue()));
          break;
        case BIGDECIMAL:
          text = NUMBER.toString(NUMBER.toBytes(input.getBigDecimal()));
          break;
        case BYTES:
          // Bytes become uppercase hex text, two characters per byte.
          text = MiscUtils.toUpperHexString(input.getBytes());
          break;
        case ERROR:
          handleError(input);
          return;
        default:
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       "CharacterColumn", input.getValue().getClass());
      }
      // Trimming comes before the emptiness test, so a blank field becomes NULL when trimming is
      // on.
      if (trimInput())
        text = text.trim();
      // an empty string is NULL
      value = text.isEmpty() ? null : encode(text);
    }
    catch (Exception e)
    {
      handleException(input, e);
    }
  }

  private byte[] encode(String text) throws OraLoaderException
  {
    // Counts code points, so a surrogate pair counts as one character.
    int chars = text.codePointCount(0, text.length());
    byte[] b = charset.convertWithReplacement(text);
    boolean tooManyChars = maxChars > 0 && chars > maxChars;
    if (tooManyChars || b.length > maxBytes)
    {
      // Only the truncate action cuts the value. When both limits are exceeded, the error reports
      // the character limit.
      if (fieldDescriptor.getOverflowAction() != FieldDescriptor.OverflowAction.truncate)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                     OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                     tooManyChars ? "char" : "byte",
                                     tooManyChars ? maxChars : maxBytes,
                                     tooManyChars ? chars : b.length);
      // keep the longest run of whole characters that fits
      if (tooManyChars)
        chars = maxChars;
      do
      {
        // Drops one code point per pass until the bytes fit. For example, with maxBytes 5, "ab€c"
        // in UTF-8 is 6 bytes; the second pass keeps "ab€" at 5 bytes.
        text = text.substring(0, text.offsetByCodePoints(0, chars--));
        b = charset.convertWithReplacement(text);
      }
      while (b.length > maxBytes);
      // The post-decrement leaves chars one below the kept count; this restores it (3 in that
      // example).
      chars++;
    }
    if (padBytes == null)
      return b;
    // CHAR: pad to the column's length in characters, within its length in bytes
    int pads = Math.min(((maxChars > 0) ? maxChars : maxBytes) - chars, (maxBytes - b.length) / padBytes.length);
    // A value that already fills the column is returned as it is.
    if (pads <= 0)
      return b;
    byte[] padded = Arrays.copyOf(b, b.length + pads * padBytes.length);
    for (int i = 0; i < pads; i++)
      System.arraycopy(padBytes, 0, padded, b.length + i * padBytes.length, padBytes.length);
    return padded;
  }

  @Override
  String getStringValue()
  {
    // A NULL value reads as an empty string.
    return isNull() ? "" : new CHAR(value, charset).stringValue();
  }

  @Override
  CHAR getDatumValue()
  {
    // CLOB values are rejected here even though parse accepts them.
    if (column.isLobType())
      throw new UnsupportedOperationException("can not return CLOB as Datum");
    return isNull() ? null : new CHAR(copyBytes(value), charset);
  }
}
