package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.TIMESTAMPLTZ;

/**
 * TIMESTAMP WITH LOCAL TIME ZONE column: the instant stored as a TIMESTAMP in the database time
 * zone, and shown in the session time zone. Text without a zone is in the session time zone.
 */
public class TimestampLTZColumn extends DateTimeColumn
{
  protected TimestampLTZColumn(DBContext context, IColumn column)
  {
    super(context, column, true, true);
  }

  @Override
  byte[] toBytes(Calendar cal, int nanos) throws OraLoaderException
  {
    // The instant is expressed in the database time zone before encoding, since the stored fields
    // are in that zone; the zone of cal is not kept.
    GregorianCalendar db = dbContext.getDBCalendar();
    db.setTimeInMillis(cal.getTimeInMillis());
    return oracle.hadoop.loader.TimestampColumn.toBytes(db, nanos, null);
  }

  /** The value in the session time zone, followed by that zone. */
  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    Timestamp ts = getTimestampValue();
    // Stored in the database zone, shown in the session zone: the same instant with other field
    // values.
    GregorianCalendar session = dbContext.getSessionCalendar();
    session.setTimeInMillis(ts.getTime());
    return format(session, ts.getNanos()) + " " + zoneText(session.getTimeZone(), ts.getTime());
  }

  @Override
  TIMESTAMPLTZ getDatumValue()
  {
    if (isNull())
      return null;
    TIMESTAMPLTZ d = new TIMESTAMPLTZ();
    d.setShareBytes(copyBytes(value));
    return d;
  }

  /** The instant. */
  @Override
  Timestamp getTimestampValue()
  {
    // Same zone as toBytes, so a value reads back as the instant written.
    return isNull() ? null : toTimestamp(dbContext.getDBCalendar().getTimeZone());
  }
}
