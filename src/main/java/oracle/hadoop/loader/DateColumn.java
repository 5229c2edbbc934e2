/*
 * Converts input fields into seven-byte database DATE values for one loader column, and converts
 * them back to text. setMetadata must run first. It builds a Java DateFormat from the column's
 * input format, or, for the xmlschema format, leaves it null and keeps the session time zone for
 * the timestamp parser. parse fills a Calendar, toBytes packs it into the shared value, and nind
 * marks null.
 */
package oracle.hadoop.loader;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.DATE;

public final class DateColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.DATE.getDatabaseTypeNum();

  /**
   * Null before setMetadata runs or when the column uses the xmlschema format; parse uses that
   * null to pick the timestamp parser.
   */
  private DateFormat dateFormat = null;

  private TimeZone sessionZone = null;

  static final int SIZE_DATE = 7;

  private static final int MIN_YEAR = -4712;
  private static final int MAX_YEAR = 9999;

  DateColumn()
  {
    super();
    // A fresh column reads as null until parse stores a value.
    nind = true;
    value = new DATE();
  }

  @Override
  protected void setMetadata(Column col)
  {
    final String fmt = col.getInputFormat();

    if ( !fmt.equalsIgnoreCase("xmlschema"))
    {
      // determine the date format
      dateFormat = NLSContext.getJavaDateFormat(fmt);
      if (dateFormat == null)
      {
        String msg = OraLoaderMessage.getString(
          OraLoaderMessage.MSG.OLH_CONFIG_INVALID_DATE_FORMAT,
          fmt,
          col.getName());
        LOG.error(msg);
        throw new IllegalArgumentException(msg);
      }

      // set the session calendar
      dateFormat.setCalendar(NLSContext.getSessionCalendar());
    }
    else
    {
      dateFormat = null;
      sessionZone = NLSContext.getSessionCalendar().getTimeZone();
    }
  }

  @Override
  int getType()
  {
    return ORATYPE;
  }

  @Override
  void parse(InputField input, NLSContext nls) throws OraLoaderException
  {
    try
    {
      switch (input.getType())
      {
        case NULL:
          nind = true;
          break;

        case STRING:
        {
          String in = input.getString();
          if (in.length() == 0)
          {
            nind = true;
            break;
          }
          Calendar cal;
          if (dateFormat == null)
          {
            cal = parseTimestamp(in, sessionZone, -1, null);
          }
          else
          {
            // The returned Date is ignored; the fields are read back from the formatter's own
            // calendar, which this parse fills.
            dateFormat.parse(in);
            cal = dateFormat.getCalendar();

            // set year and month if not set
            if (!cal.isSet(Calendar.YEAR))
            {
              Calendar defCal = Calendar.getInstance();
              if (!cal.isSet(Calendar.MONTH))
              {
                cal.set(Calendar.MONTH, defCal.get(Calendar.MONTH));
              }
              cal.set(Calendar.YEAR, defCal.get(Calendar.YEAR));
            }
            // Covers a pattern with a year but no month, which takes the current month.
            if (!cal.isSet(Calendar.MONTH))
            {
              cal.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
            }
          }
          // Passing null makes toBytes allocate a new seven-byte array for each row.
          value.setShareBytes(toBytes(cal, null));
          nind = false;
          break;
        }
        default:
          // invalid input type
          String msg = "DateColumn unsupported input type " +
                       input.getValue().getClass();
          LOG.error(msg);
          throw new OraLoaderException(
                     OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                     OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                     "DateColumn",
                     input.getValue().getClass());
      }
    }
    catch (Exception e)
    {
      // Loader exceptions, including the invalid-year error from toBytes, pass through unchanged.
      // Any other failure, such as a parse error from the formatter, is wrapped as PARSE_ERROR
      // with its message.
      if (e instanceof OraLoaderException)
      {
        throw (OraLoaderException)e;
      }
      else
      {
        throw new OraLoaderException(
                    OraLoaderException.CODE.PARSE_ERROR,
                    e,
                    OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                    e.getMessage());
      }
    }
  }

  @Override
  public String getStringValue(NLSContext nls)
  {
    if (nind)
    {
      return "";
    }

    Calendar cal =
      TimestampColumn.toCalendar(value.shareBytes(), null, null);

    return TimestampColumn.format(cal, -1, 0, null).toString();
  }

  /**
   * Returns null for a null calendar. Otherwise it fills buf if buf holds at least seven bytes, or
   * else a new array. The bytes are century and year-of-century each plus 100, month counted from
   * 1, day, and hour, minute and second each plus 1. For example, 15 March 2023 14:05:09 gives
   * 120, 123, 3, 15, 15, 6, 10.
   */
  public static byte[] toBytes(Calendar cal, byte[] buf)
    throws OraLoaderException
  {
    if (cal == null)
    {
      return null;
    }
    if (buf == null || buf.length < SIZE_DATE)
    {
      buf = new byte[SIZE_DATE];
    }

    int year = cal.get(Calendar.YEAR);
    // Calendar reports BC years as positive, so 45 BC becomes -45 here; Java's truncating division
    // then stores it as 100 and 55.
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
    {
      year = -year;
    }

    if (year < MIN_YEAR || year > MAX_YEAR)
    {
      String msg = "Invalid year: " + year;
      LOG.error(msg);
      throw new OraLoaderException(
        OraLoaderException.CODE.PARSE_ERROR,
        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, msg);
    }

    buf[0] = (byte)((year / 100) + 100);
    buf[1] = (byte)(year % 100 + 100);
    buf[2] = (byte)(cal.get(Calendar.MONTH) + 1);
    buf[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
    buf[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY) + 1);
    buf[5] = (byte)(cal.get(Calendar.MINUTE) + 1);
    buf[6] = (byte)(cal.get(Calendar.SECOND) + 1);

    return buf;
  }
}
