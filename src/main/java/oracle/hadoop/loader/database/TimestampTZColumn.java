package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.ZONEIDMAP;

/**
 * TIMESTAMP WITH TIME ZONE column, 13 bytes: the instant as an 11-byte UTC timestamp, then the
 * zone, either a region id (high bit of byte 11 set; 7 bits in byte 11 and 6 in byte 12) or the
 * offset as hours + 20 and minutes + 60. Text without a zone is in the session time zone.
 */
public class TimestampTZColumn extends DateTimeColumn
{
  static final int SIZE_TIMESTAMPTZ = 13;
  private static final int REGION_ID_BIT = 0x80;
  private static final int OFFSET_HOUR = 20;
  private static final int OFFSET_MINUTE = 60;
  private static final int HOUR_MILLIS = 3600000;
  private static final int MINUTE_MILLIS = 60000;
  /** Offsets from -12:59 to +14:59. */
  private static final int MIN_TZ_OFFSET = -46740000;
  /**
   * In milliseconds, 46,740,000 is 12 h 59 min and 53,940,000 is 14 h 59 min.
   */
  private static final int MAX_TZ_OFFSET = 53940000;

  protected TimestampTZColumn(DBContext context, IColumn column)
  {
    super(context, column, true, true);
  }

  @Override
  byte[] toBytes(Calendar cal, int nanos) throws OraLoaderException
  {
    byte[] b = new byte[SIZE_TIMESTAMPTZ];
    TimeZone zone = cal.getTimeZone();
    long instant = cal.getTimeInMillis();
    int region = ZONEIDMAP.getID(zone.getID());
    if (ZONEIDMAP.isValidID(region))
    {
      // A region id has 13 bits: the top 7 go below the flag in byte 11, the low 6 into bits 7 to
      // 2 of byte 12. Region 300 gives 0x84 and 0xB0.
      b[11] = (byte) (REGION_ID_BIT | ((region & 0x1FC0) >> 6));
      b[12] = (byte) ((region & 0x3F) << 2);
    }
    else
    {
      // The offset in force at this instant, so a zone with daylight saving time is stored with
      // the offset of that date.
      int offset = zone.getOffset(instant);
      if (offset < MIN_TZ_OFFSET || offset > MAX_TZ_OFFSET)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_OFFSET,
                                     zoneText(zone, instant));
      // Division and remainder truncate toward zero, so hours and minutes share the sign: -05:30
      // is -19,800,000 ms, stored as 15 and 30; +14:59 as 34 and 119.
      b[11] = (byte) (offset / HOUR_MILLIS + OFFSET_HOUR);
      b[12] = (byte) (offset % HOUR_MILLIS / MINUTE_MILLIS + OFFSET_MINUTE);
    }
    // Bytes 0 to 10 hold the instant in UTC; the zone lives only in bytes 11 and 12.
    GregorianCalendar utc = DBContext.getUTCCalendar();
    utc.setTimeInMillis(instant);
    // b is 13 bytes long, so the nanos are always written and the zone bytes are kept
    return oracle.hadoop.loader.TimestampColumn.toBytes(utc, nanos, b);
  }

  /** The zone stored in bytes 11 and 12. */
  private TimeZone getZone()
  {
    int b11 = value[11] & 0xFF;
    int b12 = value[12] & 0xFF;
    if ((b11 & REGION_ID_BIT) != 0)
    {
      // Inverse of the packing in toBytes: 0x84 and 0xB0 give 4 << 6 | 44 = 300.
      String region = ZONEIDMAP.getRegion(((b11 & 0x7F) << 6) | (b12 >> 2));
      if (region == null)
        throw new IllegalStateException("unknown time zone region id in " + getColumn().getName());
      return TimeZone.getTimeZone(region);
    }
    // Bytes 15 and 30 give -300 - 30 = -330 minutes, i.e. GMT-05:30.
    int minutes = (b11 - OFFSET_HOUR) * 60 + (b12 - OFFSET_MINUTE);
    return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%c%02d:%02d", (minutes < 0) ? '-' : '+',
                                              Math.abs(minutes) / 60, Math.abs(minutes) % 60));
  }

  /** The value in its own time zone, e.g. 2024-03-01 10:15:00.250000 Europe/Paris. */
  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    Timestamp ts = getTimestampValue();
    TimeZone zone = getZone();
    GregorianCalendar cal = new GregorianCalendar(zone, Locale.US);
    cal.setTimeInMillis(ts.getTime());
    return format(cal, ts.getNanos()) + " " + zoneText(zone, ts.getTime());
  }

  @Override
  TIMESTAMPTZ getDatumValue()
  {
    if (isNull())
      return null;
    TIMESTAMPTZ d = new TIMESTAMPTZ();
    d.setShareBytes(copyBytes(value));
    return d;
  }

  /** The instant. */
  @Override
  Timestamp getTimestampValue()
  {
    // Bytes 0 to 10 are UTC, so they are read in UTC whatever zone bytes 11 and 12 hold.
    return isNull() ? null : toTimestamp(DBContext.getUTCCalendar().getTimeZone());
  }
}
