package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.ZONEIDMAP;

/**
 * Input parsing shared by the DATE and TIMESTAMP columns. Text is read in the field's date
 * format: jdbc (the default), xmlschema, or a Java date pattern. java.sql.Date and Timestamp
 * values are read in the JVM's default time zone, as JDBC reads them.
 */
abstract class DateTimeColumn extends DBColumn
{
  /** An optional time zone after the date and time: Z, [+|-]hh:mm or a region name. */
  private static final Pattern ZONE_SUFFIX =
    Pattern.compile("(.*\\d)(?:\\s*(Z|[+-]\\d{2}:\\d{2})|\\s+([A-Za-z][\\w/+-]*))");

  /** Fractional-second digits of the column: 0 to 9. */
  protected final int scale;
  /** Whether text may end with a time zone; text without one is then in the session time zone. */
  private final boolean zoneInText;
  /** Whether the fraction of the second is rounded to the column's scale. */
  private final boolean roundToScale;

  private DateTimeParser parser;
  private SimpleDateFormat javaFormat;
  private TimeZone parserZone;
  private FieldDescriptor.DateFormat parserFormat;
  private String parserPattern;

  protected DateTimeColumn(DBContext context, IColumn column, boolean zoneInText,
                           boolean roundToScale)
  {
    super(context, column);
    int s = column.getScale();
    // 6 is the default fractional-second precision of the timestamp types
    scale = (s >= 0 && s <= 9) ? s : 6;
    this.zoneInText = zoneInText;
    this.roundToScale = roundToScale;
  }

  @Override
  void parse(InputField input) throws OraLoaderException
  {
    if (input.getType() == InputField.TYPE.ERROR)
    {
      handleError(input);
      return;
    }
    try
    {
      // One-element array used as an out parameter for the nanoseconds.
      int[] nanos = new int[1];
      Calendar cal = parseInput(input, nanos);
      value = (cal == null) ? null : toBytes(cal, nanos[0]);
    }
    catch (Exception e)
    {
      handleException(input, e);
    }
  }

  /** Encodes the parsed date and time with its nanoseconds into the column's bytes. */
  abstract byte[] toBytes(Calendar cal, int nanos) throws OraLoaderException;

  /** Reads the input into a calendar and nanos[0]; returns null for a null or empty input. */
  private Calendar parseInput(InputField input, int[] nanos)
    throws OraLoaderException, ParseException
  {
    // text without a zone of its own: the session time zone where text may carry a zone; else UTC,
    // which keeps the fields exactly, having no daylight saving gaps
    TimeZone textZone = zoneInText ? dbContext.getSessionCalendar().getTimeZone()
                                   : DBContext.getUTCCalendar().getTimeZone();
    Calendar cal;
    switch (input.getType())
    {
      case NULL:
        return null;
      case DATE:
        cal = DBContext.getDefaultCalendar();
        cal.setTime(input.getDate());
        nanos[0] = 0;
        break;
      case TIMESTAMP:
        Timestamp ts = input.getTimestamp();
        cal = DBContext.getDefaultCalendar();
        cal.setTimeInMillis(ts.getTime());
        // getNanos holds the whole fraction, including the milliseconds that getTime already
        // carries.
        nanos[0] = ts.getNanos();
        break;
      case STRING:
      case TEXT:
        String text = (input.getType() == InputField.TYPE.STRING) ? input.getString()
                                                                   : input.getText().toString();
        if (trimInput())
          text = text.trim();
        // Text that is empty after optional trimming is NULL.
        if (text.isEmpty())
          return null;
        cal = parseText(text, textZone, zoneInText, nanos);
        break;
      default:
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                     OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                     getClass().getSimpleName(), input.getValue().getClass());
    }
    // Rounds half up to the column's scale. For example, scale 3 has a unit of 1000000, so
    // 123500000 becomes 124000000, and 999600000 carries into the next second. At scale 9 the
    // value is kept as it is.
    if (roundToScale && scale < 9)
    {
      int unit = TimestampColumn.POWER_OF_TEN[9 - scale];
      int n = (nanos[0] + unit / 2) / unit * unit;
      if (n >= TimestampColumn.POWER_OF_TEN[9])
      {
        // the rounded fraction is a full second
        cal.add(Calendar.SECOND, 1);
        n = 0;
      }
      nanos[0] = n;
    }
    return cal;
  }

  private Calendar parseText(String text, TimeZone zone, boolean zoneInText, int[] nanos)
    throws ParseException
  {
    FieldDescriptor.DateFormat format = fieldDescriptor.getDateFormat();
    if (format == null)
      format = FieldDescriptor.DateFormat.jdbc;
    // Java patterns handle zones themselves, so the suffix is stripped only for jdbc and
    // xmlschema, and only when the whole text matches.
    if (zoneInText && format != FieldDescriptor.DateFormat.java)
    {
      Matcher m = ZONE_SUFFIX.matcher(text);
      if (m.matches())
      {
        text = m.group(1);
        String z = (m.group(2) != null) ? m.group(2) : m.group(3);
        zone = "Z".equals(z) ? TimeZone.getTimeZone("UTC") : DBContext.getTimeZone(z);
      }
    }
    String pattern = fieldDescriptor.getDatePattern();
    // The parser is cached per column and rebuilt only when the format, zone or pattern changes; a
    // zone taken from the text can force a rebuild per row.
    if (format != parserFormat || !zone.equals(parserZone)
        || (pattern == null ? parserPattern != null : !pattern.equals(parserPattern)))
    {
      parser = null;
      javaFormat = null;
      if (format == FieldDescriptor.DateFormat.java)
      {
        // Locale.US fixes the month and day names. Non-lenient parsing rejects out-of-range fields
        // such as month 13.
        javaFormat = new SimpleDateFormat(pattern, Locale.US);
        javaFormat.setTimeZone(zone);
        javaFormat.setLenient(false);
      }
      else if (format == FieldDescriptor.DateFormat.xmlschema)
        parser = new DateTimeParser.XMLDateTimeParser(zone);
      else
        parser = new DateTimeParser.JDBCDateTimeParser(zone);
      parserFormat = format;
      parserZone = zone;
      parserPattern = pattern;
    }
    GregorianCalendar cal = new GregorianCalendar(zone, Locale.US);
    if (javaFormat != null)
    {
      ParsePosition pos = new ParsePosition(0);
      Date d = javaFormat.parse(text, pos);
      // The pattern must consume the whole text; trailing characters are an error. The error index
      // is the larger value because getErrorIndex is -1 when parsing simply stopped early.
      if (d == null || pos.getIndex() != text.length())
        throw new ParseException("\"" + text + "\" does not match the date format \"" + pattern + "\"",
                                 Math.max(pos.getErrorIndex(), pos.getIndex()));
      cal.setTime(d);
      // Java patterns give milliseconds only, so .123 becomes 123000000 nanoseconds.
      nanos[0] = cal.get(Calendar.MILLISECOND) * 1000000;
    }
    else
    {
      parser.parse(text, 0, text.length());
      cal.setTimeInMillis(parser.getTime());
      nanos[0] = parser.getNanos();
    }
    return cal;
  }

  /**
   * Reads the stored date and time fields in the given time zone as a Timestamp.
   */
  Timestamp toTimestamp(TimeZone zone)
  {
    int[] nanos = new int[1];
    GregorianCalendar cal = TimestampColumn.toCalendar(value, new GregorianCalendar(zone, Locale.US), nanos);
    Timestamp ts = new Timestamp(cal.getTimeInMillis());
    ts.setNanos(nanos[0]);
    return ts;
  }

  /**
   * Formats the calendar's fields as [-]YYYY-MM-DD HH24:MI:SS[.F...] with scale fraction digits;
   * negative nanos leave out the fraction.
   */
  String format(Calendar cal, int nanos)
  {
    return oracle.hadoop.loader.TimestampColumn.format(cal, nanos, scale, null).toString();
  }

  /**
   * The zone as the text accepts it: its region name when the region has an id, else its offset
   * at the instant as [+|-]hh:mm.
   */
  static String zoneText(TimeZone zone, long instant)
  {
    int id = ZONEIDMAP.getID(zone.getID());
    if (ZONEIDMAP.isValidID(id))
      return ZONEIDMAP.getRegion(id);
    // The offset is in effect at the instant, so daylight saving is included. The absolute value
    // is taken before splitting into hours and minutes, so -330 minutes gives "-05:30".
    int minutes = zone.getOffset(instant) / 60000;
    return String.format(Locale.ROOT, "%c%02d:%02d", (minutes < 0) ? '-' : '+', Math.abs(minutes) / 60,
                         Math.abs(minutes) % 60);
  }
}
