package oracle.hadoop.loader;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.INTERVALDS;

/**
 * INTERVALDS column.
 */
final class IntervalDSColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.INTERVALDS.getDatabaseTypeNum();

  private int dayPrecision;
  private int secPrecision;

  /* regex pattern for SQL INTERVAL DAY TO SECOND string
   *   [+-] days hours minutes seconds[.fraction]0*
   * Group 1: [+-]
   * Group 2: days
   * Group 3: hours
   * Group 4: minutes
   * Group 5: seconds
   * Group 6: fraction
   */
  private static final String PATTERN_SQL_DAY_TO_SECOND =
    "([+-]?) *([0-9]{1,9}) +([0-9]{1,2}) *: *([0-9]{1,2}) *: *([0-9]{1,2}) *(?:\\. *([0-9]{1,9}))?0*";
  /**
   * Matches the whole trimmed value; leading days are 1 to 9 digits, hours, minutes and seconds 1
   * or 2 digits, and the fraction at most 9 digits followed only by trailing zeros.
   */
  private static final Pattern s_sqlDSPattern = Pattern.compile(PATTERN_SQL_DAY_TO_SECOND);

  /* regex pattern for ISO INTERVAL DAY TO SECOND string
   *   [-]Pdays Thours Mminutes S seconds[.fraction]0*
   * Group 1: sign of first part
   * Group 2: days
   * Group 3: time portion
   * Group 4: hours
   * Group 5: minutes
   * Group 6: seconds
   * Group 7: fraction
   */
  private static final String PATTERN_ISO_DAY_TO_SECOND =
    "(-)?P(?:([0-9]{1,9})D)?(T(?:([0-9]{1,9})H)?(?:([0-9]{1,9})M)?(?:([0-9]{1,9})?(\\.[0-9]{1,9}0*)?S)?)?";
  /**
   * The pattern also matches "P" or "PT" with nothing else, so the caller must reject a match that
   * has no day and no time component.
   */
  private static final Pattern s_isoDSPattern = Pattern.compile(PATTERN_ISO_DAY_TO_SECOND);

  private static final int INTERVALDSMAXLENGTH = 11;
  /*
   * Offset added to each 1-byte field (hour, minute, second) so that the
   * stored values are non-negative. The 4-byte fields (days, nanos) get
   * Integer.MIN_VALUE added, which inverts their sign bit.
   */
  static final int INTERVAL_1BYTE_OFFSET = 3600/60;
  /**
   * Adding Integer.MIN_VALUE flips the sign bit: days 0 becomes 0x80000000 and days -1 becomes
   * 0x7FFFFFFF, so the stored bytes sort in numeric order.
   */
  static final int INTERVAL_4BYTE_OFFSET = Integer.MIN_VALUE;
    
  
  /**
   * Starts out null until parse stores a value.
   */
  IntervalDSColumn()
  {
    nind = true;
    value = new INTERVALDS();
  }

  @Override
  protected void setMetadata(Column col)
  {
    // The precision of the day field and the scale of the seconds field drive the range check and
    // the rounding in parseComponents.
    dayPrecision = col.getPrecisionNum();
    secPrecision = col.getScale();
  }

  @Override
  int getType()
  {
    return ORATYPE;
  }

  @Override
  void parse(InputField input, NLSContext nls) throws OraLoaderException
  {
    switch (input.getType())
    {
    case NULL:
      nind = true;
      break;
    case STRING:
      try
      {
        // A value that is empty after trimming is loaded as null rather than rejected.
        String v = input.getTrimmedString();
        if (v.length() == 0)
        {
          nind = true;
        }
        else
        {
          int[] comps = parseComponents(v, dayPrecision, secPrecision);
          byte[] bytes = toBytes(comps);
          // The new bytes are shared with the value, so each call allocates a fresh array.
          value.setShareBytes(bytes);
          nind = false;
        }
      }
      catch (Exception e)
      {
        /*
         * wrap and clean bad JDK exceptions
         */
        if (e instanceof OraLoaderException)
        {
          throw (OraLoaderException)e;
        }
        else
        {
          // Any other exception, such as a NumberFormatException or an ArithmeticException from
          // rounding, is wrapped as a parse error that keeps the cause.
          throw new OraLoaderException(
                                OraLoaderException.CODE.PARSE_ERROR,
                                e,
                                OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                e.getMessage());
        }
      }
      break;
    default:
      {
        // Only NULL and STRING inputs are accepted; all other types fail here.
        Class<?> inputClass = input.getValue().getClass();
        String errmsg = new StringBuilder().append("IntervalDSColumn ")
                          .append(" unsupported input type ")
                          .append(inputClass)
                          .toString();
        LOG.error(errmsg);
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                     OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                     "IntervalDSColumn",
                                     inputClass);
      }
    }
  }

  /**
   * Parse the components of a interval day to second string.
   * Components: days hours minutes seconds nanos
   * Accept SQL and ISO representations of interval day to second.
   * @param s string
   * @param dp day precision
   * @param sp seconds precision
   * @return integer array
   */
  private static int[] parseComponents(String s, int dp, int sp) throws OraLoaderException
  {
    int day = 0;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int[] nanos = new int[]{0};

    // determine which regex to use
    boolean iso = false;
    int len = s.length();
    if (len > 0)
    {
      // A leading "P" or "-P" selects the ISO pattern; everything else goes to the SQL pattern, so
      // a value such as "+P1D" fails.
      switch (s.charAt(0))
      {
      case '-':
        if (len > 1 && s.charAt(1) == 'P')
        {
          iso = true;
        }
        break;
      case 'P':
        iso = true;
        break;
      default:
      }
    }
    Matcher m = null;
    if (iso == false)
    {
      // SQL (maximum string: -DDDDDDDDD HH:MM:SS.FFFFFFFFF)
      m = s_sqlDSPattern.matcher(s);
    }
    else
    {
      // ISO format
      m = s_isoDSPattern.matcher(s);
    }
    if (m.matches() == false)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                   "invalid INTERVAL DAY TO SECOND");
    }
    if (iso == false)
    {
      // SQL format matched
      day = Integer.parseInt(m.group(2));
      hour = Integer.parseInt(m.group(3));
      minute = Integer.parseInt(m.group(4));
      second = Integer.parseInt(m.group(5));

      // if fraction, reformat and parse
      if (m.group(6) != null)
      {
        // Group 6 holds digits only; the dot is put back because parseNanos expects the fraction
        // to start with '.'.
        parseNanos("." + m.group(6), 0, sp, nanos);
      }
      // range checks
      if (hour > 23)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_HOURS,
                                     0, 23);
      }
      if (minute > 59)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MINUTES,
                                     0, 59);
      }
      if (second > 59)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_SECONDS,
                                     0, 59);
      }
      // handle potential rounding problem with seconds
      if (nanos[0] == ONE_BILLION)
      {
        nanos[0] = 0;
        second++;
        if (second == 60)
        {
          second = 0;
          minute++;
          if (minute == 60)
          {
            minute = 0;
            hour++;
            if (hour == 24)
            {
              hour = 0;
              day++;
            }
          }
        }
      }
    }
    else
    {
      // ISO format matched
      String sday = m.group(2);
      String stime = m.group(3);
      // either a day or time component must be present
      if (sday == null && stime == null)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     "invalid INTERVAL DAY TO SECOND");
      }

      String shour = m.group(4);
      String sminute = m.group(5);
      String ssecond = m.group(6);
      // Group 7 includes the leading dot and any trailing zeros, which is the form parseNanos
      // expects.
      String sfrac = m.group(7);

      // ensure hours, or minutes, or seconds is present
      if (stime != null && shour == null && sminute == null && ssecond == null)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     "invalid INTERVAL DAY TO SECOND");
      }

      // a fractional part requires whole seconds
      if (ssecond == null && sfrac != null)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     "invalid INTERVAL DAY TO SECOND");
      }

      if (sday != null)
      {
        day = Integer.parseInt(sday);
      }
      if (shour != null)
      {
        hour = Integer.parseInt(shour);
      }
      if (sminute != null)
      {
        minute = Integer.parseInt(sminute);
      }
      if (ssecond != null)
      {
        second = Integer.parseInt(ssecond);
      }
      if (sfrac != null)
      {
        parseNanos(sfrac, 0, sp, nanos);
      }

      // "normalize" overflow values to other time components
      int val = nanos[0];
      if (val >= ONE_BILLION)
      {
        second += val / ONE_BILLION;
        nanos[0] = val % ONE_BILLION;
      }
      if (second > 59)
      {
        minute += second / 60;
        second %= 60;
      }
      if (minute > 59)
      {
        hour += minute / 60;
        minute %= 60;
      }
      if (hour > 23)
      {
        day += hour / 24;
        hour %= 24;
      }
    }
    // magnitude check on days
    if (day > MAX_VALUE_BY_PRECISION[dp])
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION,
                                   Enums.COL_TYPE.INTERVALDS.toString(),
                                   "days");
    }

    // negate day, hour, minute, second and nanos if first sign is '-'
    String s1 = m.group(1);
    // The sign applies to every component, which keeps them all with the same sign as the stored
    // interval expects.
    if (s1 != null && s1.equalsIgnoreCase("-"))
    {
      day = -day;
      hour = -hour;
      minute = -minute;
      second = -second;
      nanos[0] = -nanos[0];
    }
    return new int[]{day, hour, minute, second, nanos[0]};
  }

  /**
   * Parse the nanos sub-component of a interval day to second string.
   * At most 9 fraction digits are read. One is added to the fraction
   * before rounding to the seconds scale and subtracted again after
   * scaling to nanoseconds.
   * @param s input string
   * @param index index of start of nanos
   * @param sp scale of seconds
   * @param nanos array holding nanos
   * @return index of end of nanos in input or start index if none
   */
  static int parseNanos(String s, int index, int sp, int[] nanos)
  {
    if (s == null)
    {
      return 0;
    }
    int len = s.length();
    if (index < len)
    {
      if (s.charAt(index) == '.')
      {
        index++;  // skip .
        // Reads at most 9 digits; a 10th digit or anything beyond it is left unread and ignored.
        int lim = index + 9;
        lim = lim < len ? lim : len;
        int i = index;
        while (i < lim && Character.isDigit(s.charAt(i)))
        {
          i++;
        }
        if (i > index)
        {
          // (1.fraction rounded to scale).movePointRight(9) less one second
          BigDecimal fsec = new BigDecimal(s.substring(index - 1, i));
          // Adding 1 makes the precision count whole digits, so rounding to sp significant digits
          // past the leading 1 keeps sp fractional digits. For example, with sp=2 ".456" becomes
          // 1.456, then 1.46, then 1460000000, and minus 10^9 gives 460000000.
          fsec = fsec.add(BigDecimal.ONE);
          fsec = fsec.round(S_MATHCTX[sp]);
          fsec = fsec.movePointRight(9);
          // Can reach 1000000000 when rounding carries; callers handle that carry.
          nanos[0] = fsec.intValueExact() - ONE_BILLION;
        }
        else
        {
          nanos[0] = 0;
        }
        return i;
      }
    }
    else
    {
      nanos[0] = 0;
    }
    return index;
  }

  /**
   * Convert INTERVALDS components to a 11-byte array.
   * Offsets are added to the day, hour, minute, second and nanos components
   * so that the on-disk representations are non-negative.
   * @param comps INTERVALDS components
   * @return 11-byte array containing INTERVALDS value
   */
  private static byte[] toBytes(int[] comps)
  {
    byte[] bytes = new byte[INTERVALDSMAXLENGTH];
    // Days are stored big-endian in bytes 0 to 3, with the sign bit flipped.
    int val = comps[0] + INTERVAL_4BYTE_OFFSET;
    bytes[0] = (byte)((val >> 24) & 0xFF);  // most sig byte
    bytes[1] = (byte)((val >> 16) & 0xFF);
    bytes[2] = (byte)((val >>  8) & 0xFF);
    bytes[3] = (byte)((val >>  0) & 0xFF);  // least sig byte
    // The 1-byte fields are assumed to be in range after parsing, so each byte value stays within
    // 0 to 255 once the offset is added.
    bytes[4] = (byte)(comps[1] + INTERVAL_1BYTE_OFFSET);
    bytes[5] = (byte)(comps[2] + INTERVAL_1BYTE_OFFSET);
    bytes[6] = (byte)(comps[3] + INTERVAL_1BYTE_OFFSET);
    // Nanoseconds are stored big-endian in bytes 7 to 10, with the sign bit flipped.
    val = comps[4] + INTERVAL_4BYTE_OFFSET;
    bytes[7] = (byte)((val >> 24) & 0xFF);  // most sig byte
    bytes[8] = (byte)((val >> 16) & 0xFF);
    bytes[9] = (byte)((val >>  8) & 0xFF);
    bytes[10] = (byte)((val >>  0) & 0xFF); // least sig byte
    return bytes;
  }

  /**
   * Get column value as string.
   * @param nls NLS session parameters
   * @return String value
   */
  @Override
  public String getStringValue(NLSContext nls)
  {
    // A null value is returned as the empty string.
    String s = "";
    if (!nind)
    {
      s = ((INTERVALDS)value).stringValue();
    }
    return s;
  }

}
