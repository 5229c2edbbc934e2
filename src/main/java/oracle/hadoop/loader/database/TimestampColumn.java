package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.TIMESTAMP;

/**
 * TIMESTAMP column: the date and time fields as given, in the 7-byte form without and the
 * 11-byte form with a fraction of the second (the layout of the loader's TimestampColumn, which
 * encodes and decodes it). The fraction is rounded to the column's scale.
 */
public class TimestampColumn extends DateTimeColumn
{
  /** 10^0 to 10^9; a fraction of n digits becomes nanoseconds through POWER_OF_TEN[9 - n]. */
  static final int[] POWER_OF_TEN =
    { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

  protected TimestampColumn(DBContext context, IColumn column)
  {
    super(context, column, false, true);
  }

  @Override
  byte[] toBytes(Calendar cal, int nanos) throws OraLoaderException
  {
    // No buffer is passed, so the encoder picks the 7- or 11-byte form itself; TimestampTZColumn
    // passes its own 13-byte buffer instead.
    return oracle.hadoop.loader.TimestampColumn.toBytes(cal, nanos, null);
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    // A Calendar holds only milliseconds, so toCalendar returns the nanoseconds through this
    // one-element array.
    int[] nanos = new int[1];
    return format(toCalendar(value, null, nanos), nanos[0]);
  }

  @Override
  TIMESTAMP getDatumValue()
  {
    if (isNull())
      return null;
    TIMESTAMP d = new TIMESTAMP();
    d.setShareBytes(copyBytes(value));
    return d;
  }

  @Override
  Timestamp getTimestampValue()
  {
    // A TIMESTAMP stores no zone; without a calendar its fields are read in the default time zone.
    return isNull() ? null : toTimestamp(DBContext.getDefaultTimeZone());
  }

  @Override
  Timestamp getTimestampValue(Calendar calendar)
  {
    return isNull() ? null : toTimestamp(calendar.getTimeZone());
  }

  /**
   * Decodes a 7- or 11-byte DATE/TIMESTAMP value into gc (a GMT calendar when null) and its
   * nanoseconds into nanos[0].
   */
  static GregorianCalendar toCalendar(byte[] in, GregorianCalendar gc, int[] nanos)
  {
    return oracle.hadoop.loader.TimestampColumn.toCalendar(in, gc, nanos);
  }
}
