/*
 * Converts timestamp text to the database's 7- or 11-byte timestamp encoding and back. setMetadata
 * must run first, because parse relies on the scale, session zone and input-format flag it
 * captures. parse trims the input, rewrites JDBC text into xmlschema form unless the column's
 * format is "xmlschema", parses it in the session zone and stores the result of toBytes.
 * getStringValue decodes with toCalendar into a GMT calendar and renders with format. The static
 * toBytes, toCalendar and format are also called by the zone-aware timestamp columns.
 */
package oracle.hadoop.loader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMP;

/**
 * Column for TIMESTAMP database data type.
 *
 */
public final class TimestampColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.TIMESTAMP.getDatabaseTypeNum();

  // Scale part of the column type data 0-9
  private int scale;

  // Time zone of the session calendar used for parsing
  private TimeZone sessionZone  = null;

  // Data format defined by "xmlschema". It does not need conversion.
  private boolean xmlSchemaOnly = false;

  // Size of the internal data representation with TIME components and NANOS
  private static final int SIZE_TIMESTAMP       = 11;
  // Size of the internal data representation with TIME components and no NANOS
  private static final int SIZE_TIMESTAMP_NOFRAC = 7;

  /**
   * Range of valid nanoseconds, checked in toBytes.
   */
  private static final int MIN_NANOS            = 0;
  private static final int MAX_NANOS           = 999999999;

  // Creates a new instance holding NULL
  TimestampColumn()
  {
    // A new column stays NULL until parse stores a value.
    nind  = true;
    value = new TIMESTAMP();
  }

  protected void setMetadata(Column col)
  {
    scale = col.getScale();

    sessionZone = NLSContext.getSessionCalendar().getTimeZone();

    // The match ignores case, so "XMLSCHEMA" also skips the JDBC text conversion.
    xmlSchemaOnly = col.getInputFormat().equalsIgnoreCase("xmlschema");
  }

  int getType()
  {
    return ORATYPE;
  }

  void parse(InputField inputField, NLSContext nls)
    throws OraLoaderException
  {
    try
    {
      switch (inputField.getType())
      {
        case NULL:
          nind = true;
          break;

        case STRING:
          String stringValue = inputField.getTrimmedString();
          // Text that is blank after trimming is stored as NULL, just like NULL input.
          if (stringValue.length() == 0)
          {
            nind = true;
            break;
          }

          // Convert JDBC timestamp text to the xmlschema format
          if (!xmlSchemaOnly)
            stringValue = jdbcTimestampToXMLdateTime(stringValue);

          // One-element array so parseTimestamp can return nanoseconds alongside the calendar.
          int[] nanos = new int[1];

          GregorianCalendar calSrc =
            parseTimestamp(stringValue, sessionZone, scale, nanos);
          // Passing no buffer makes toBytes allocate one, sized by whether nanos is zero.
          value.setShareBytes(
              toBytes(calSrc, nanos[0], null));
          nind = false;
          break;

        default:
          throw new OraLoaderException(
            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
            getClass().getSimpleName(), inputField.getValue().getClass());
      }
    }
    catch (Exception e)
    {
      // Loader exceptions, including the unsupported-type one above, pass through unchanged; only
      // other exceptions are wrapped as a parse error.
      if (e instanceof OraLoaderException)
        throw (OraLoaderException)e;
      throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          e, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, e.getMessage());
    }
  }

  public String getStringValue(NLSContext nls)
  {
    if (nind)
      return "";

    int[] nanos = new int[1];

    // Convert to string including fractions of a second
    GregorianCalendar cal =
      toCalendar(value.shareBytes(), null, nanos);

    return format(cal, nanos[0], scale, null).toString();
  }

  public static StringBuffer format(
      Calendar cal, int nanos, int scale, StringBuffer sb)
  {
    if (null == sb)
      sb = new StringBuffer();

    // In the Gregorian calendar YEAR is positive within its era, so BC years need an explicit
    // minus sign.
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      sb.append('-');

    // The year is padded to at least four digits, e.g. year 987 gives "0987".
    sb.append(MiscUtils.lpad(Integer.toString(cal.get(Calendar.YEAR)), 4, '0'));
    sb.append('-').append(
              MiscUtils.lpad(Integer.toString(cal.get(Calendar.MONTH) + 1), 2, '0'));
    sb.append('-').append(
              MiscUtils.lpad(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), 2, '0'));
    sb.append(' ').append(
              MiscUtils.lpad(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)), 2, '0'));
    sb.append(':').append(
              MiscUtils.lpad(Integer.toString(cal.get(Calendar.MINUTE)), 2, '0'));
    sb.append(':').append(
              MiscUtils.lpad(Integer.toString(cal.get(Calendar.SECOND)), 2, '0'));

    // Append fractions of the second 
    if (nanos >= 0 && scale > 0)
    {
      // Nanos are padded to nine digits and then cut to scale digits, which truncates rather than
      // rounds: nanos 5000000 with scale 3 gives "005000000" and then "005".
      String frac =
        MiscUtils.lpad(Integer.toString(nanos), 9, '0').substring(0, scale);
      sb.append('.').append(frac);
    }
    return sb;
  }

  public static GregorianCalendar toCalendar(
      byte[] ts, GregorianCalendar calOut, int[] nanos)
  {
    GregorianCalendar cal = calOut;
    if (cal == null)
      cal = (GregorianCalendar)TimestampTZColumn.GMT_CAL.clone();
    cal.clear();

    // Parse year, month, day
    int year = 100 * ((0xff & ts[0]) - 100) + ((0xff & ts[1]) - 100);
    if (year < 0)
    {
      cal.set(Calendar.ERA, GregorianCalendar.BC);
      year = -year;
    }
    else
    {
      cal.set(Calendar.ERA, GregorianCalendar.AD);
    }
    // The month byte is 1-based, while Calendar months are 0-based.
    int month = ts[2] - 1;
    int day   = ts[3];

    // Parse time
    int hour  = ts[4] - 1;
    int min   = ts[5] - 1;
    int sec   = ts[6] - 1;

    // Parse nanos
    if (nanos != null && nanos.length > 0)
    {
      // Only the 11-byte form carries nanos; the 7-byte form yields zero.
      nanos[0] = (ts.length >= SIZE_TIMESTAMP) ? getNanos(ts, 7) : 0;
    }

    // Set the value in the calendar
    cal.set(year, month, day, hour, min, sec);

    return cal;
  }

  static final int getNanos(byte[] ts, int offset)
  {
    // Reads four bytes starting at offset as a big-endian int, the layout toBytes writes.
    return (ts[offset] & 0xff) << 24 | (ts[offset + 1] & 0xff) << 16 |
           (ts[offset + 2] & 0xff) << 8 | (ts[offset + 3] & 0xff) & 0xff;
  }

  // Get the Oracle internal representation of a timestamp
  public static byte[] toBytes(Calendar cal, int nanos, byte[] valueOut)
    throws OraLoaderException
  {
    if (cal == null)
      return null;

    // Zero nanos selects the shorter 7-byte form, which has no fraction bytes.
    int valueLength = (nanos == 0) ? SIZE_TIMESTAMP_NOFRAC : SIZE_TIMESTAMP;
    byte[] value = valueOut;
    // A supplied buffer is reused only if it is large enough, so a caller can pre-fill bytes
    // beyond the timestamp.
    if (value == null || value.length < valueLength)
      value = new byte[valueLength];

    // Get date bytes
    byte[] dateBytes = DateColumn.toBytes(cal, value);

    // Validate nanos
    if (nanos < MIN_NANOS || nanos > MAX_NANOS)
    {
      // This check runs after DateColumn.toBytes has already written into the buffer.
      throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR, 
          OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NANOS, nanos);
    }
    // Nanos go into bytes 7 to 10 big-endian, only when the array has room past the 7 date bytes.
    if (dateBytes.length > SIZE_TIMESTAMP_NOFRAC)
    {
      dateBytes[7] = (byte) (nanos >> 24);
      dateBytes[8] = (byte)((nanos >> 16) & 0xff);
      dateBytes[9] = (byte)((nanos >> 8) & 0xff);
      dateBytes[10] = (byte)(nanos & 0xff);
    }

    return dateBytes;
  }
}
