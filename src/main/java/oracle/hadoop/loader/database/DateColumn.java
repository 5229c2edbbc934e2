package oracle.hadoop.loader.database;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.DATE;

/**
 * DATE column: date and time to the second in the 7-byte form of the loader's DateColumn, which
 * encodes it. A fraction of the second is dropped.
 */
public class DateColumn extends DateTimeColumn
{
  protected DateColumn(DBContext context, IColumn column)
  {
    // Text carries no time zone, and the fraction is not rounded because the stored form has no
    // fraction.
    super(context, column, false, false);
  }

  @Override
  byte[] toBytes(Calendar cal, int nanos) throws OraLoaderException
  {
    // nanos is ignored, so 12:00:00.999 is stored as 12:00:00.
    return oracle.hadoop.loader.DateColumn.toBytes(cal, null);
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    // -1 leaves the fraction out of the text.
    return format(TimestampColumn.toCalendar(value, null, null), -1);
  }

  @Override
  DATE getDatumValue()
  {
    if (isNull())
      return null;
    DATE d = new DATE();
    d.setShareBytes(copyBytes(value));
    return d;
  }

  @Override
  Date getDateValue()
  {
    // The stored fields are read in the JVM's default time zone, the same zone used to read date
    // inputs.
    return isNull() ? null : new Date(toTimestamp(DBContext.getDefaultTimeZone()).getTime());
  }

  @Override
  Timestamp getTimestampValue()
  {
    return isNull() ? null : toTimestamp(DBContext.getDefaultTimeZone());
  }

  @Override
  Timestamp getTimestampValue(Calendar calendar)
  {
    return isNull() ? null : toTimestamp(calendar.getTimeZone());
  }
}
