package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;
import oracle.sql.INTERVALDS;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IntervalDS column - INTERVAL DAY TO SECOND
 */
public class IntervalDSColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(IntervalDSColumn.class);

  public static final int SIZE_INTERVALDS    = 11;
  public static final int DEFAULT_DAY_PRECISION = 2;
  public static final int DEFAULT_SEC_PRECISION = 6;
  /**
   * Nanoseconds per second; a rounded fraction that reaches this carries into the seconds.
   */
  static final int ONE_BILLION = 1000000000;

  /**
   * Maximum values for days component of a INTERVALDS value, indexed by the
   * column precision.
   */
  static final int[] MAX_VALUE_BY_PRECISION =
  {
    0,        // 0 - (unused)
    9,        // 1
    99,       // 2 (default)
    999,      // 3
    9999,     // 4
    99999,    // 5
    999999,   // 6
    9999999,  // 7
    99999999, // 8
    999999999 // 9
  };


  /**
   * Pre-initialized MathContexts used to round the fractional seconds.
   * They are indexed by the precision
   */
  protected static final MathContext[] S_MATHCTX =
    {
      new MathContext(1), new MathContext(2), new MathContext(3),
      new MathContext(4), new MathContext(5), new MathContext(6),
      new MathContext(7), new MathContext(8), new MathContext(9),
      new MathContext(10)
    };

  /**
   * RegEx string for parsing SQL date/time strings of the form:
   *
   * <table>
   *  <tr><td>"["['+'|'-']digit+spaces+digit ... '.' ... "'"]"</td><td/></tr>
   *  <tr><td colspan = "2">e.g.</td></tr>
   *  <tr><td>  '+11 22:33:44.12345678' or</td><td/></tr>
   *  <tr><td>  '-11 22:33:44.12345678'</td><td/></tr>
   * </table>
   *
   * where digit+spaces+digit denotes a digit, followed by any number of spaces
   * (zero or more) followed by another digit.
   *
   */
  private static final String PATTERN_SQL_DAY_TO_SECOND = "([+-]?) *([0-9]{1,9}) +([0-9]{1,2}) *: *([0-9]{1,2}) *: *([0-9]{1,2}) *(?:\\. *([0-9]{1,9}))?0*";

  private static final Pattern s_sqlDSPattern =
                                                Pattern.compile(PATTERN_SQL_DAY_TO_SECOND);

  /**
   * RegEx string for parsing ISO8601/XML date/time strings of the form:
   *
   * "['-']P"<br/>
   *  &nbsp;&nbsp;number<br/>
   *  &nbsp;&nbsp;['D']<br/>
   *  &nbsp;&nbsp;['T']<br/>
   *  &nbsp;&nbsp;['H']<br/>
   *  &nbsp;&nbsp;['M']<br/>
   *  &nbsp;&nbsp;['.'<br/>
   *  &nbsp;&nbsp;&nbsp;&nbsp;[number]<br/>
   *  &nbsp;&nbsp;&nbsp;&nbsp;['S']]
   *
   * e.g. 'P11DT22H33M44.12345678S'
   *
   * The pattern makes every component optional; the parser requires a days
   * component or a time component.
   */
  private static final String PATTERN_ISO_DAY_TO_SECOND =
    "(-)?P(?:([0-9]{1,9})D)?(T(?:([0-9]{1,9})H)?(?:([0-9]{1,9})M)?(?:([0-9]{1,9})?(\\.[0-9]{1,9}0*)?S)?)?";

  private static final Pattern s_isoDSPattern =
                                                Pattern.compile(PATTERN_ISO_DAY_TO_SECOND);

  private final int dayPrecision;
  private final int secPrecision;

  static final int INTERVAL_1BYTE_OFFSET = 60;
  static final int INTERVAL_4BYTE_OFFSET = -2147483648;

  /**
   * Constructs the INTERVALDS column information from IColumn object.
   *
   * @param dbContext Database connection context
   * @param colInfo column information
   */
  protected IntervalDSColumn(DBContext dbContext, IColumn colInfo)
  {
    super(dbContext, colInfo);

    // Precision indexes MAX_VALUE_BY_PRECISION and scale indexes S_MATHCTX, so they must be 0 to
    // 9.
    dayPrecision = colInfo.getPrecision();
    secPrecision = colInfo.getScale();
  }

  /**
   * Converts a string input value to the internal representation of the
   * INTERVAL DAY TO SECOND column
   *
   * @param o input field to be converted
   * @throws OraLoaderException
   */
  @Override
  void parse(InputField o) throws OraLoaderException
  {
    String inputStr = null;

    try
    {
      switch (o.getType())
      {
        case STRING:
          inputStr = o.getString();
          if (trimInput())
            inputStr = inputStr.trim();
          break;

        case TEXT:
          inputStr = o.getText().toString();
          if (trimInput())
            inputStr = inputStr.trim();
          break;

        case NULL:
          break;

        case ERROR:
          handleError(o);
          return;

        default:
          String msg = "IntervalDSColumn  unsupported input type " +
                       o.getValue().getClass();
          LOG.error(msg);
          throw new OraLoaderException(OraLoaderException.CODE.
                                        PARSE_ERROR_UNSUPPORTED_TYPE,
                                      OraLoaderMessage.MSG.
                                        PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                      "IntervalDSColumn",
                                      o.getValue().getClass());
      } // end - switch (o.getType()))

      // Empty or blank input, once trimmed, is stored as SQL NULL rather than being parsed.
      if (null != inputStr && inputStr.length() != 0)
      {
        value = toBytes(parseComponents(inputStr, dayPrecision, secPrecision));
      }
      else
        value = null;
    }
    catch (Exception e)
    {
      // Parse and conversion errors, including NumberFormatException and ArithmeticException, all
      // go to handleException.
      handleException(o, e);
    }
  }

  /**
   *
   * @return the interval as a string, or "" if the value is null
   */
  @Override
  String getStringValue()
  {
    if (isNull())
      return "";

    return INTERVALDS.toString(value);
  }

  /**
   *
   * @return oracle.sql.INTERVALDS
   */
  @Override
  INTERVALDS getDatumValue()
  {
    if (isNull())
      return null;

    return new INTERVALDS(copyBytes(value));
  }

  /**
   * Parse given string for days, hours, minutes, seconds and nanoseconds.
   *
   * <ul>
   *  <li>String formats:<br/>
   *    <ul>
   *      <li>[+|-]d hh:mi:ss[.nnnnnnnnn]
   *      <li>[-]PdDThHmMs[.nnnnnnnnn]S
   *    </ul>
   *    where:
   *    <ul>
   *      <li>d represents the digits of the days. The max number of digits can
   *          be limited by the Oracle column's day precision.
   *      <li>hh represents the digits of the hours (00-23)
   *      <li>mi represents the digits of the minutes (00-59)
   *      <li>ss represents the digits of the seconds (00-59).
   *      <li>nnnnnnnnn optionally represents the digits of the fractional
   *     seconds. The fractional seconds are rounded to the Oracle column's
   *     second precision.
   *    </ul>
   *  <li>In the ISO/XML format, if a component value (hours, minutes or
   *      seconds) exceeds the maximum allowed for that component, it is
   *      carried over into the next highest component (e.g. 26 hours is split
   *      into 1 day and 2 hours).
   * </ul>
   *
   * @param str input date/time string
   * @param dayPrecision Oracle column's day precision (to limit the min/max
   *                     values for the days component)
   * @param secPrecision Oracle columns's fractional seconds precision (to limit
   *                     the max number of digits in the nanosecond
   *                     component)
   * @return array of days, hours, minutes, seconds and nanoseconds
   * @throws OraLoaderException
   */
  private static int[] parseComponents(String str,
                                       int    dayPrecision,
                                       int    secPrecision)
                                       throws OraLoaderException
  {
    int days = 0;
    int hours = 0;
    int minutes  = 0;
    int seconds  = 0;
    int[] nanosP = {0};
    Matcher matcher;
    boolean usingISOPattern = false;
    int length = str.length();
    if (length > 0)
    {
      // A leading 'P' or "-P" picks the ISO format; every other string is tried against the SQL
      // pattern.
      switch (str.charAt(0))
      {
        case 'P':
          usingISOPattern = true; // ISO 8601
          break;

        case '-':
          if (length > 1 && str.charAt(1) == 'P')
            usingISOPattern = true; // ISO 8601
          break;
      }
    }
    if (usingISOPattern == false)
      matcher = s_sqlDSPattern.matcher(str);
    else
      matcher = s_isoDSPattern.matcher(str);

    if (matcher.matches() == false)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                  OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                  "invalid INTERVAL DAY TO SECOND");

    if (usingISOPattern == false)
    {
      // Pattern: ([+-]?) *([0-9]{1,9}) +([0-9]{1,2}) *: *([0-9]{1,2}) *: *([0-9]{1,2}) *(?:\. *([0-9]{1,9}))?0*
      days    = Integer.parseInt(matcher.group(2));
      hours   = Integer.parseInt(matcher.group(3));
      minutes = Integer.parseInt(matcher.group(4));
      seconds = Integer.parseInt(matcher.group(5));
      // The group holds the digits only, so the dot is added back because parseNanos expects to
      // start at a '.'.
      if (matcher.group(6) != null)
        parseNanos("." + matcher.group(6), 0, secPrecision, nanosP);

      // validate time components
      if (hours > 23)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_HOURS,
                                     0, 23);
      if (minutes > 59)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MINUTES,
                                     0, 59);
      if (seconds > 59)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_SECONDS,
                                     0, 59);
      // Rounding can carry one second up, for example 0.9999999 at scale 6 gives 1000000000, and
      // the carry may spread up to days.
      if (nanosP[0] == ONE_BILLION)      // rounded up to a full second => carry to seconds
      {
        nanosP[0] = 0;
        if (++seconds == 60)             // handle 60 seconds => carry to minutes
        {
          seconds = 0;
          if (++minutes == 60)           // handle 60 minutes => carry to hours
          {
            minutes = 0;
            if (++hours == 24)           // handle 24 hours => carry to days
            {
              hours = 0;
              days++;
            }
          }
        }
      }
    }
    else
    {
      // Pattern: (-)?P(?:([0-9]{1,9})D)?(T(?:([0-9]{1,9})H)?(?:([0-9]{1,9})M)?(?:([0-9]{1,9})?(\.[0-9]{1,9}0*)?S)?)?
      String daysStr = matcher.group(2);
      String tStr = matcher.group(3);
      String hoursStr = matcher.group(4);
      String minutesStr = matcher.group(5);
      String secondsStr = matcher.group(6);
      String secTStr = matcher.group(7);

      // The regex also matches a bare "P", so at least a days part or a 'T' part is required here.
      if (daysStr == null && tStr == null)
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                      OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                      "invalid INTERVAL DAY TO SECOND");

      if (tStr != null)
      {
        if (hoursStr == null && minutesStr == null && secondsStr == null)
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                        "invalid INTERVAL DAY TO SECOND");
        // Rejects a fraction with no whole seconds such as "PT.5S".
        if (secTStr != null && secondsStr == null)
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                        "invalid INTERVAL DAY TO SECOND");
      }
      // compute:
      // days
      if (daysStr != null)
        days = Integer.parseInt(daysStr);
      // hours
      if (hoursStr  != null)
        hours = Integer.parseInt(hoursStr);
      // minutes
      if (minutesStr  != null)
        minutes = Integer.parseInt(minutesStr);
      // seconds
      if (secondsStr  != null)
        seconds = Integer.parseInt(secondsStr);
      // nanos
      if (secTStr  != null)
        parseNanos(secTStr, 0, secPrecision, nanosP);
      // normalize the computed values (because the individual components
      // can be larger than range for the component, e.g. minutes > 59 )
      // nanos => seconds
      int nanos = nanosP[0];
      // An ISO value like "PT59.9999999S" at scale 6 rounds to a full second and is carried here.
      if (nanos >= ONE_BILLION)
      {
        seconds = seconds + nanos / ONE_BILLION;
        nanos   = nanos % ONE_BILLION;
        nanosP[0] = nanos;
      }
      // seconds => minutes, hours, and days
      if (seconds > 59)   // seconds 60, 61, 62 ... => minutes
      {
        minutes = minutes + (seconds / 60); // get minutes part of seconds
        seconds = seconds % 60;   // get seconds part of minutes
      }
      if (minutes > 59)  // minutes 60, 61, 62, ... => hours
      {
        hours    = hours   + (minutes / 60);  // get hours part of minutes
        minutes  = minutes % 60;              // get minutes part of hours
      }
      if (hours > 23)    // hours 24, 25, 26 => days
      {
        days  = days  + (hours / 24);  // get days part of hours
        hours = hours % 24;            // get hours part of days
      }
    }
    // validate days
    if (days > MAX_VALUE_BY_PRECISION[dayPrecision])
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                  OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION,
                                  Enums.COL_TYPE.INTERVALDS.toString(),
                                  "days");

    String signStr = matcher.group(1);
    // A minus sign negates every component, so each part of the interval has the same sign.
    if (signStr != null && signStr.equalsIgnoreCase("-"))
    {
      days  = -days;
      hours = -hours;
      minutes = -minutes;
      seconds = -seconds;
      nanosP[0] = -nanosP[0];
    }
    return new int[]{days, hours, minutes, seconds, nanosP[0]};
  }

  /**
   * Parses the ".nnnnnnnnn" fractional seconds part starting at the given
   * position and stores the value, rounded to the seconds precision, as
   * nanoseconds in nanosP[0].
   *
   * @param valueStr the string to parse
   * @param start position of the '.'
   * @param secPrecision fractional seconds precision
   * @param nanosP receives the nanoseconds
   * @return the position after the parsed digits
   */
  static int parseNanos(String valueStr, int start, int secPrecision, int[] nanosP)
  {
    // A null string returns 0 and leaves nanosP unchanged.
    if (valueStr == null)
      return 0;
    int length = valueStr.length();
    if (start < length)
    {
      if (valueStr.charAt(start) == '.')
      {
        boolean foundDigit = false;
        int idx = start + 1;

        // Reads at most nine fraction digits, for example ".123456789" but no tenth digit.
        int end = start + 10;
        if (end >= length)
          end = length;

        while (idx < end && Character.isDigit(valueStr.charAt(idx)))
        {
          idx++;
          foundDigit = true;
        }

        if (foundDigit)
        {
          // add one so the rounding precision counts the fraction digits
          String nanos = valueStr.substring(start, idx);
          // For ".12345678" at scale 6: 1.12345678 rounds to 7 digits, giving 1.123457, then
          // 1123457000 - 1000000000 = 123457000.
          nanosP[0] = new BigDecimal(nanos).add(BigDecimal.ONE).
                        round(S_MATHCTX[secPrecision]).
                        movePointRight(9).intValueExact() - ONE_BILLION;
        }
        else
          nanosP[0] = 0;
        return idx;
      }
    }
    else
      nanosP[0] = 0;
    return start;
  }

  /**
   * <p>Stores days, hours, minutes, seconds and nanos into the Oracle
   * INTERVALDS byte structure.</p>
   *
   * <p>Days and nanoseconds are stored as four bytes offset by one integer,
   * hours, minutes and seconds as one byte offset by 60.</p>
   *
   * <p><b>Big Endian Mode OracleMapping.</b></p>
   */
  private static byte[] toBytes(int[] dateTimeComps)
  {
    byte intervalBytes[] = new byte[SIZE_INTERVALDS];

    // The offset flips the sign bit, so days encoded big-endian sort as unsigned bytes; 0 days
    // gives 0x80000000.
    int days = dateTimeComps[0] + INTERVAL_4BYTE_OFFSET;
    intervalBytes[0] = (byte)((days >> 24) & 0xFF);
    intervalBytes[1] = (byte)((days >> 16) & 0xFF);
    intervalBytes[2] = (byte)((days >>  8) & 0xFF);
    intervalBytes[3] = (byte)( days        & 0xFF);
    // Hours, minutes and seconds lie within -59..59, so adding 60 keeps them in 1..119, within one
    // byte.
    intervalBytes[4] = (byte)(dateTimeComps[1] + INTERVAL_1BYTE_OFFSET);  // hours   - byte offset
    intervalBytes[5] = (byte)(dateTimeComps[2] + INTERVAL_1BYTE_OFFSET);  // minutes - byte offset
    intervalBytes[6] = (byte)(dateTimeComps[3] + INTERVAL_1BYTE_OFFSET);  // seconds - byte offset

    int nanos = dateTimeComps[4] + INTERVAL_4BYTE_OFFSET;
    intervalBytes[7]  = (byte)((nanos >> 24) & 0xFF);   // nanoseconds byte 1
    intervalBytes[8]  = (byte)((nanos >> 16) & 0xFF);   // nanoseconds byte 2
    intervalBytes[9]  = (byte)((nanos >>  8) & 0xFF);   // nanoseconds byte 3
    intervalBytes[10] = (byte)( nanos        & 0xFF);   // nanoseconds byte 4

    return intervalBytes;
  }
}
