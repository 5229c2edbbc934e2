package oracle.hadoop.loader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.ZONEIDMAP;

/**
 * Column for TIMESTAMP WITH TIME ZONE data type.
 *
 */

final class TimestampTZColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.TIMESTAMPTZ.getDatabaseTypeNum();

  // Scale part of the column type data 0-9
  private int scale;

  // Time zone of the session calendar used for parsing
  private TimeZone sessionZone  = null;

  // Data format defined by "xmlschema". It does not need conversion.
  private boolean xmlSchemaOnly = false;

  // Size of the internal data representation with TIME components, NANOS and 
  // time zone offset in hours and minutes.
  static final int SIZE_TIMESTAMPTZ = 13;

  /**
   * Milliseconds per hour and per minute, used to split a zone offset.
   */
  static final int HOUR_MILLISECOND   = 60 * 60 * 1000;
  static final int MINUTE_MILLISECOND = 60 * 1000;

  // Bias added to the encoded hour and minute offsets
  private static final int OFFSET_HOUR     = 20;
  private static final int OFFSET_MINUTE   = 60;

  /**
   * These limits allow raw offsets from -12:59 (-46740000 ms) to +14:59 (53940000 ms).
   */
  private static final int MIN_TZ_OFFSET   = -46740000;
  private static final int MAX_TZ_OFFSET   = 53940000;

  // Creates a new instance holding NULL
  TimestampTZColumn()
  {
    nind  = true;
    value = new TIMESTAMPTZ();
  }

  protected void setMetadata(Column col)
  {
    scale = col.getScale();

    sessionZone = NLSContext.getSessionCalendar().getTimeZone();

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
          if (stringValue.length() == 0)
          {
            nind = true;
            break;
          }

          // Convert JDBC timestamp text to the xmlschema format
          if (!xmlSchemaOnly)
            stringValue = jdbcTimestampToXMLdateTime(stringValue);

          int[] nanos = new int[1];
          GregorianCalendar calSrc =
            parseTimestamp(stringValue, sessionZone, scale, nanos);
          value.setShareBytes(toBytes(calSrc, nanos[0]));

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
      if (e instanceof OraLoaderException)
        throw (OraLoaderException)e;
      throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          e, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, e.getMessage());
    }
  }

  /**
   * Shared template calendar. Callers clone it and never change it directly, because it is a
   * shared static.
   */
  static final Calendar GMT_CAL =
    Calendar.getInstance(TimeZone.getTimeZone("GMT"), 
                               Locale.US);

  /**
   * Layout is 11 bytes of UTC timestamp followed by 2 zone bytes. Those zone bytes hold either a
   * region ID with the high bit of byte 11 set, or a biased hour and minute offset.
   */
  private byte[] toBytes(Calendar cal, int nanos)
    throws OraLoaderException
  {
    if (cal == null)
      return null;

    byte[] b = new byte[SIZE_TIMESTAMPTZ];

    int zoneRegion;
    TimeZone zone = cal.getTimeZone();
    int offset = 0;

    // Get ZoneId 
    zoneRegion = ZONEIDMAP.getID(zone.getID());

    if (!ZONEIDMAP.isValidID(zoneRegion))
    {
      offset = zone.getRawOffset();
      // Offset encoding: hours plus 20 and minutes plus 60. For example, -3:30 is -12600000 ms,
      // which gives -3+20=17 and -30+60=30.
      b[11] = (byte)(offset / HOUR_MILLISECOND + OFFSET_HOUR);
      b[12] = (byte)(offset % HOUR_MILLISECOND / MINUTE_MILLISECOND +
                OFFSET_MINUTE);

      // The bytes are filled before the range check so the error can name the offset in +HH:MM
      // form.
      if (offset < MIN_TZ_OFFSET || offset > MAX_TZ_OFFSET)
      {
        StringBuffer zoneName = formatTimezone(b[11], b[12], null);
        throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_OFFSET, zoneName);
      }
    }
    else
    {
      // Get offset by raw date. Adjust the offset when the date is in DST.
      offset = zone.getOffset(cal.getTimeInMillis());

      // Encode time zone ID
      b[11] = (byte) setHighOrderbits(zoneRegion);
      b[11] = (byte) (b[11] | REGIONIDBIT);
      b[12] = (byte) setLowOrderbits(zoneRegion);
    }

    // Adjust the calendar for time zone
    Calendar toconv = (Calendar) TimestampTZColumn.GMT_CAL.clone();
    toconv.clear();
    toconv.set(Calendar.ERA, cal.get(Calendar.ERA));
    toconv.set(Calendar.YEAR, cal.get(Calendar.YEAR));
    toconv.set(Calendar.MONTH, cal.get(Calendar.MONTH));
    toconv.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
    toconv.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
    toconv.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
    toconv.set(Calendar.SECOND, cal.get(Calendar.SECOND));
    toconv.add(Calendar.MILLISECOND, -offset);

    // b is 13 bytes long, so toBytes keeps zone bytes 11 and 12 and always writes the nanos bytes.
    return TimestampColumn.toBytes(toconv, nanos, b);
  }

  public int compareTo(Object obj)
  {
    throw new UnsupportedOperationException("TIMESTAMPTZ is not comparable");
  }

  /**
   * High bit of byte 11. When set, bytes 11 and 12 hold a region ID; when clear, they hold a
   * biased offset.
   */
  private static byte REGIONIDBIT = (byte) (0x0001 << 7);

  // Encode and decode the region ID held in bytes 11 and 12
  private static int setHighOrderbits(int a)
  {
    return (a & 0x1FC0) >> 6;
  }

  private static int setLowOrderbits(int a)
  {
    return (a & 0x003F) << 2;
  }

  private static int getHighOrderbits(int a)
  {
    return (a & 0x007F) << 6;
  }

  private static int getLowOrderbits(int a)
  {
    return (a & 0x00FC) >> 2;
  }

  public String getStringValue(NLSContext nls)
  {
    if (nind)
      return "";

    byte[] ts = value.shareBytes();
    int[] nanos = new int[1];
    // Get the date in GMT
    Calendar cal = TimestampColumn.toCalendar(ts, null, nanos);

    // A region-coded value is shown shifted by the session zone offset and not by the stored
    // region's offset, while the region name is still appended.
    if ((ts[11] & REGIONIDBIT) != 0)
    {
      // Get date in the current time zone.
      cal.add(Calendar.MILLISECOND,
              NLSContext.getSessionCalendar().getTimeZone().getOffset(cal.getTimeInMillis()));
    }
    else
    {
      cal.add(Calendar.HOUR, ts[11] - OFFSET_HOUR);
      cal.add(Calendar.MINUTE, ts[12] - OFFSET_MINUTE);
    }

    // Convert to string including fractions of a second
    StringBuffer sb =
      TimestampColumn.format(cal, nanos[0], scale, null);

    // An unknown region ID leaves the text with no zone suffix rather than failing.
    try
    {
      // Format with time zone/region name
      sb = formatTimezone(ts[11], ts[12], sb);
    }
    catch (OraLoaderException ex)
    {
      // Leave out an unknown region
    }

    return sb.toString();
  }

  private StringBuffer formatTimezone(int b1, int b2, StringBuffer sb)
    throws OraLoaderException
  {
    if (null == sb)
      sb = new StringBuffer();
    sb.append(' ');

    if ((b1 & REGIONIDBIT) != 0)
    {
      int regionId;
      int a = TimestampTZColumn.getHighOrderbits(b1);
      int b = TimestampTZColumn.getLowOrderbits(b2);
      regionId = a + b;
      if (ZONEIDMAP.isValidID(regionId))
      {
        sb.append(ZONEIDMAP.getRegion(regionId));
      }
      else
      {
        throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_REGION, regionId);
      }
    }
    else
    {
      // Removes the OFFSET_HOUR and OFFSET_MINUTE bias. The sign comes from hours only, so
      // a minutes-only negative offset prints with "+".
      int hours = b1 - OFFSET_HOUR;
      int mins = b2 - OFFSET_MINUTE;

      sb.append(hours < 0 ? '-' : '+');
      sb.append(MiscUtils.lpad(Integer.toString(Math.abs(hours)), 2, '0'));
      sb.append(':');
      sb.append(MiscUtils.lpad(Integer.toString(Math.abs(mins)), 2, '0'));
    }
    return sb;
  }
}
